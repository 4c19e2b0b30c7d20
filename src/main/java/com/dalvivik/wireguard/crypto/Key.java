/*
 * Holds a 32-byte key, converts it to and from Base64, hex and raw bytes, and creates new private
 * keys and their public keys. The parsing factories check the length first. They then decode every
 * character without branching on its value, OR-ing a failure flag that is tested only after the
 * whole input is read, so a bad character raises KeyFormatException with CONTENTS. Each Key copies
 * its bytes in and out, so its contents never change after construction. Format supplies the
 * lengths every method sizes its arrays by.
 */
package com.dalvivik.wireguard.crypto;

import com.dalvivik.wireguard.util.NonNullForAll;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

@NonNullForAll
public final class Key {
    private final byte key[];

    /**
     * Copies the array so later writes to the caller's array do not reach this key.
     */
    private Key(final byte key[]) {
        this.key = Arrays.copyOf(key, key.length);
    }

    /**
     * Decodes four characters into a 24-bit value, with the first character in the top six bits.
     * For each range, the two differences are both negative only when c lies inside it, so the
     * shifted AND becomes a mask that lets that range's offset through. For example, 'A' (65)
     * gives 65-64 = 1, and the leading -1 turns that into 0. A character in no range leaves only
     * -1, which sets the sign bit of the result, and callers test bit 31 for that.
     */
    private static int decodeBase64(final char src[], final int srcOffset) {
        int val = 0;
        for (int i = 0; i < 4; ++i) {
            int c = src[i + srcOffset];
            val |= (-1
                    + ((((('A' - 1) - c) & (c - ('Z' + 1))) >>> 8) & (c - 64))
                    + ((((('a' - 1) - c) & (c - ('z' + 1))) >>> 8) & (c - 70))
                    + ((((('0' - 1) - c) & (c - ('9' + 1))) >>> 8) & (c + 5))
                    + ((((('+' - 1) - c) & (c - ('+' + 1))) >>> 8) & 63)
                    + ((((('/' - 1) - c) & (c - ('/' + 1))) >>> 8) & 64)
            ) << (18 - 6 * i);
        }
        return val;
    }

    /**
     * Splits three bytes into four 6-bit values and maps each to a character by adding 'A' plus
     * corrections picked by sign masks. For example, value 26 makes 25-26 negative, so 6 is added:
     * 65+26+6 = 97, which is 'a'.
     */
    private static void encodeBase64(final byte src[], final int srcOffset, final char dest[], final int destOffset) {
        final byte input[] = {
                (byte) ((src[srcOffset] >>> 2) & 63),
                (byte) ((((src[srcOffset] << 4) | ((src[srcOffset + 1] & 0xff) >>> 4))) & 63),
                (byte) ((((src[srcOffset + 1] << 2) | ((src[srcOffset + 2] & 0xff) >>> 6))) & 63),
                (byte) (src[srcOffset + 2] & 63)
        };
        for (int i = 0; i < 4; ++i) {
            dest[i + destOffset] = (char) (input[i] + 'A'
                    + (((25 - input[i]) >>> 8) & 6)
                    - (((51 - input[i]) >>> 8) & 75)
                    - (((61 - input[i]) >>> 8) & 15)
                    + (((62 - input[i]) >>> 8) & 3));
        }
    }

    /**
     * Requires exactly 44 characters ending in '='. Ten full groups give bytes 0-29 from
     * characters 0-39, and the last group supplies bytes 30 and 31.
     */
    public static Key fromBase64(final String base64) throws KeyFormatException {
        final char input[] = base64.toCharArray();
        if (input.length != Format.BASE64.getLength() || input[Format.BASE64.getLength() - 1] != '=')
            throw new KeyFormatException(Format.BASE64, KeyFormatException.Type.LENGTH);
        final byte key[] = new byte[Format.BINARY.getLength()];
        int i;
        int val;
        int ret = 0;
        for (i = 0; i < key.length / 3; ++i) {
            val = decodeBase64(input, i * 4);
            // Bit 31 is set only when decodeBase64 met a character outside the alphabet.
            ret |= val >>> 31;
            key[i * 3 + 0] = (byte) ((val >>> 16) & 0xff);
            key[i * 3 + 1] = (byte) ((val >>> 8) & 0xff);
            key[i * 3 + 2] = (byte) (val & 0xff);
        }
        // The last group has three real characters, so 'A' pads the fourth with a zero value. The
        // low byte must then be zero, so any leftover low bits in the 43rd character make the key
        // invalid.
        val = decodeBase64(new char[]{input[i * 4], input[i * 4 + 1], input[i * 4 + 2], 'A'}, 0);
        ret |= val >>> 31;
        key[i * 3 + 0] = (byte) ((val >>> 16) & 0xff);
        key[i * 3 + 1] = (byte) ((val >>> 8) & 0xff);
        ret |= (val >>> 0) & 0xff;
        if (ret != 0)
            throw new KeyFormatException(Format.BASE64, KeyFormatException.Type.CONTENTS);
        return new Key(key);
    }

    public static Key fromBytes(final byte[] bytes) throws KeyFormatException {
        if (bytes.length != Format.BINARY.getLength())
            throw new KeyFormatException(Format.BINARY, KeyFormatException.Type.LENGTH);
        return new Key(bytes);
    }

    /**
     * Each byte comes from two characters, high nibble first. Digits are found from c ^ 48 being
     * below 10, and letters from (c & ~32) - 55 landing in 10..15, so both cases work. For
     * example, 'b' (98) & ~32 = 66, and 66 - 55 = 11. A character matching neither test sets bits
     * in ret.
     */
    public static Key fromHex(final String hex) throws KeyFormatException {
        int c;
        int c_acc;
        int c_alpha0;
        int c_alpha;
        int c_num0;
        int c_num;
        int c_val;
        int ret = 0;
        final char input[] = hex.toCharArray();
        if (input.length != Format.HEX.getLength())
            throw new KeyFormatException(Format.HEX, KeyFormatException.Type.LENGTH);
        final byte key[] = new byte[Format.BINARY.getLength()];
        for (int i = 0; i < key.length; ++i) {
            c = input[i * 2];
            c_num = c ^ 48;
            c_num0 = ((c_num - 10) >>> 8) & 0xff;
            c_alpha = (c & ~32) - 55;
            c_alpha0 = (((c_alpha - 10) ^ (c_alpha - 16)) >>> 8) & 0xff;
            ret |= ((c_num0 | c_alpha0) - 1) >>> 8;
            c_val = (c_num0 & c_num) | (c_alpha0 & c_alpha);
            c_acc = c_val * 16;
            c = input[i * 2 + 1];
            c_num = c ^ 48;
            c_num0 = ((c_num - 10) >>> 8) & 0xff;
            c_alpha = (c & ~32) - 55;
            c_alpha0 = (((c_alpha - 10) ^ (c_alpha - 16)) >>> 8) & 0xff;
            ret |= ((c_num0 | c_alpha0) - 1) >>> 8;
            key[i] = (byte) (c_acc | (c_num0 & c_num) | (c_alpha0 & c_alpha));
        }
        if (ret != 0)
            throw new KeyFormatException(Format.HEX, KeyFormatException.Type.CONTENTS);
        return new Key(key);
    }

    /**
     * Fills 32 random bytes, then clamps them as X25519 private keys are clamped: the low three
     * bits of the first byte are cleared, and in the last byte the top bit is cleared and the bit
     * below it is set.
     */
    static Key generatePrivateKey() {
        final SecureRandom secureRandom = new SecureRandom();
        final byte[] privateKey = new byte[Format.BINARY.getLength()];
        secureRandom.nextBytes(privateKey);
        privateKey[0] &= 0xf8;
        privateKey[31] = (byte) ((privateKey[31] & 0x7f) | 0x40);
        return new Key(privateKey);
    }

    /**
     * publicKey starts as 32 zero bytes; it is passed to Curve25519.eval with the private key's
     * bytes and a null last argument, then wrapped as a Key.
     */
    static Key generatePublicKey(final Key privateKey) {
        final byte[] publicKey = new byte[Format.BINARY.getLength()];
        Curve25519.eval(publicKey, 0, privateKey.getBytes(), null);
        return new Key(publicKey);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this)
            return true;
        if (obj == null || obj.getClass() != getClass())
            return false;
        final Key other = (Key) obj;
        // Compares the two byte arrays by content.
        return MessageDigest.isEqual(key, other.key);
    }

    public byte[] getBytes() {
        return Arrays.copyOf(key, key.length);
    }

    @Override
    public int hashCode() {
        // XORs eight groups of four bytes and reads only key contents, so equal keys give equal
        // hashes.
        int val = 0;
        for (int i = 0; i < key.length / 4; ++i)
            val ^= key[i * 4] + (key[i * 4 + 1] >> 8) + (key[i * 4 + 2] >> 16) + (key[i * 4 + 3] >> 24);
        return val;
    }

    /**
     * Ten full groups fill 40 characters. The last two bytes are encoded with a zero third byte,
     * and the final character of that group is then overwritten with '=' to make 44.
     */
    public String toBase64() {
        final char base64[] = new char[Format.BASE64.getLength()];
        int i;
        for (i = 0; i < key.length / 3; ++i)
            encodeBase64(key, i * 3, base64, i * 4);
        encodeBase64(new byte[]{key[i * 3 + 0], key[i * 3 + 1], 0}, 0, base64, i * 4);
        base64[base64.length - 1] = '=';
        return new String(base64);
    }

    /**
     * Writes lowercase hex, high nibble first. For 10..15, 87 plus the nibble gives 'a'..'f'. For
     * 0..9, the negative mask adds ~38, which is -39, so 3 gives 87+3-39 = 51, which is '3'.
     */
    public String toHex() {
        final char hex[] = new char[Format.HEX.getLength()];

        for (int i = 0; i < key.length; ++i) {
            hex[i * 2] = (char) (87 + (((key[i] >> 4) & 0xf) + ((((((key[i] >> 4) & 0xf) - 10) >> 8) & ~38))));
            hex[i * 2 + 1] = (char) (87 + ((key[i] & 0xf) + (((((key[i] & 0xf) - 10) >> 8) & ~38))));
        }

        return new String(hex);
    }

    /**
     * Length of a key in each encoding: 44 Base64 characters ending in one '=', 32 raw bytes, or
     * 64 hex digits.
     */
    public enum Format {
        BASE64(44),
        BINARY(32),
        HEX(64);

        private final int length;

        Format(final int length) {
            this.length = length;
        }

        public int getLength() {
            return length;
        }
    }
}
