/*
 * Pairs a private key with the public key derived from it at construction. The no-argument
 * constructor first generates a random clamped private key.
 */
package com.dalvivik.wireguard.crypto;

import com.dalvivik.wireguard.util.NonNullForAll;

@NonNullForAll
public class KeyPair {
    private final Key privateKey;
    private final Key publicKey;

    public KeyPair() {
        this(Key.generatePrivateKey());
    }

    public KeyPair(Key privateKey) {
        this.privateKey = privateKey;
        this.publicKey = Key.generatePublicKey(privateKey);
    }

    public Key getPrivateKey() {
        return privateKey;
    }

    public Key getPublicKey() {
        return publicKey;
    }
}
