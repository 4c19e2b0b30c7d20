/*
 * Checks that KeyPair derives the expected public keys from one private key parsed from hex and
 * one from Base64, and that Curve25519.eval on a given scalar and u-coordinate writes the expected
 * 32 bytes. It runs on plain JUnit, without Robolectric.
 */
package com.dalvivik.wireguard.crypto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Public keys derived through Curve25519 (RFC 7748 sections 5.2 and 6.1). */
public class KeyTest {
    @Test
    public void publicKeysAndSharedValueFollowRfc7748() throws Exception {
        KeyPair alice = new KeyPair(Key.fromHex("77076d0a7318a57d3c16c17251b26645df4c2f87ebc0992ab177fba51db92c2a"));
        KeyPair bob = new KeyPair(Key.fromBase64("XasIfmJKikt54X+Lg4AO5m87sSkmGLb9HC+LJ/+I4Os="));
        assertEquals("8520f0098930a754748b7ddcb43ef75a0dbf3a0d26381af4eba4a98eaa9b4e6a", alice.getPublicKey().toHex());
        assertEquals("de9edb7d7b7dc1b4d35b61c2ece435373f8343c85b78674dadfc7e146f882b4f", bob.getPublicKey().toHex());

        // A u-coordinate with its top bit set: the bit is ignored.
        byte[] out = new byte[32];
        // eval writes its 32-byte result into out from offset 0, computed from the two 32-byte
        // inputs.
        Curve25519.eval(out, 0, Key.fromHex("4b66e9d4d1b4673c5ad22691957d6af5c11b6421e0ea01d42ca4169e7918ba0d").getBytes(),
                Key.fromHex("e5210f12786811d3f4b7959d0538ae2c31dbe7106fc03c3efc4cd549c715a493").getBytes());
        assertEquals("95cbde9476e8907d7aade45cb4b873f88b595a68799fa152e6f8f7647aac7957", Key.fromBytes(out).toHex());
    }
}
