/*
 * Encrypts strings to bytes and back with AES under a 16-byte key, and makes such keys either at
 * random or from a SHA-1 digest of a string. Both cipher methods pass the key through sanitizeKey,
 * so a key of any length is accepted and fitted to 16 bytes. The two methods must use the same
 * transformation for round trips to work. Every failure in them, including a null argument, comes
 * out wrapped in EncryptionException or DecryptionException.
 */
package com.dalvivik.sra.authentication;

import com.dalvivik.mobileconnect.exception.DecryptionException;
import com.dalvivik.mobileconnect.exception.EncryptionException;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SraEncryption {
    /**
     * 16 bytes, that is 128 bits, the length that every key is cut or padded to.
     */
    public static final int AES_128_KEY_SIZE = 16;

    public static byte[] encryptAES128(String input, byte[] key) throws EncryptionException {
        byte[] inputBytes;
        SecretKeySpec keySpec;
        Cipher cipher;

        try {
            // we must have valid parameters
            if (input == null) {
                throw new IllegalArgumentException("encryptAES128 input cannot be null");
            }

            if (key == null) {
                throw new IllegalArgumentException("encryptAES128 key cannot be null");
            }

            // get the bytez
            inputBytes = input.getBytes("UTF-8");

            // create key spec
            keySpec = new SecretKeySpec(sanitizeKey(key), "AES");

            // create cipher
            cipher = Cipher.getInstance("AES");

            // encrypt dat shit yo
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            return cipher.doFinal(inputBytes);
        } catch (Throwable t) {
            throw new EncryptionException(t);
        }
    }

    public static String decryptAES128(byte[] encryptedBytes, byte[] key) throws DecryptionException {
        SecretKeySpec keySpec;
        Cipher cipher;
        byte[] decryptedBytes;

        try {
            // we must have valid parameters
            if (encryptedBytes == null) {
                throw new IllegalArgumentException("decryptAES128 input cannot be null");
            }

            if (key == null) {
                throw new IllegalArgumentException("decryptAES128 key cannot be null");
            }

            // create key spec
            keySpec = new SecretKeySpec(sanitizeKey(key), "AES");

            // create cipher
            cipher = Cipher.getInstance("AES");

            // decrypt dat shit yo
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            decryptedBytes = cipher.doFinal(encryptedBytes);
            // The bytes are read back as UTF-8, matching how encryptAES128 encoded its input.
            return new String(decryptedBytes, "UTF-8");
        } catch (Throwable t) {
            throw new DecryptionException(t);
        }
    }

    public static byte[] createAES128KeyRandom() {
        SecureRandom secureRandom;

        secureRandom = new SecureRandom();
        // Draws 16 bytes from the seed generator, one key's worth.
        return secureRandom.generateSeed(AES_128_KEY_SIZE);
    }

    public static byte[] createAES128Key(String data) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest digest;

        if (data == null) {
            // Null input gives a null key, which the cipher methods then reject.
            return null;
        }

        digest = MessageDigest.getInstance("SHA-1");
        digest.update(data.getBytes("UTF-8"));

        // SHA-1 yields 20 bytes, and sanitizeKey keeps the first 16.
        return sanitizeKey(digest.digest());
    }

    // truncate or zero-pad the key to 16 bytes
    private static byte[] sanitizeKey(byte[] key) {
        // For example, a 20-byte digest keeps its first 16 bytes, and a 10-byte key gets 6 zero
        // bytes appended; the input array is left unchanged.
        return Arrays.copyOf(key, AES_128_KEY_SIZE);
    }
}
