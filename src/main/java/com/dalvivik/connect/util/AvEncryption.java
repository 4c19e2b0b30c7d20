/*
 * Encrypts and decrypts strings or bytes with AES-128 in CBC mode with PKCS5 padding, deriving the
 * key and IV from the caller's key bytes through EVP_BytesToKey with SHA-1 and a fixed eight-byte
 * salt. String methods convert text to UTF-8 and ciphertext to Base64, then delegate to the byte
 * methods, which build the cipher. The long overloads first turn the number into eight bytes. Both
 * directions derive the key and IV identically, so only the same key bytes reverse a ciphertext.
 * Empty input and cipher failures yield null.
 */
package com.dalvivik.connect.util;

import android.util.Base64;

import com.dalvivik.mobileconnect.logging.Logger;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AvEncryption {
    private final static String TAG = "AvEncryption";
    private final static Logger mLogger = Logger.getInstance();

    /**
     * Positions in the pair returned by EVP_BytesToKey, which fills slot 0 with the key and slot 1
     * with the IV.
     */
    private final static int INDEX_KEY = 0;
    private final static int INDEX_IV = 1;
    /**
     * With one iteration the rehash loop in EVP_BytesToKey never runs, so each round is a single
     * SHA-1 digest.
     */
    private final static int ITERATIONS = 1;
    private final static int KEY_SIZE_BITS = 128;

    public static String encryptAES128(String plaintext, long key) {
        // Bytes follow the device's native order, so the same long gives different key bytes on
        // little- and big-endian platforms, and ciphertext decrypts only where the order matches.
        return encryptAES128(plaintext, ByteBuffer.allocate(Long.SIZE / Byte.SIZE).order(ByteOrder.nativeOrder()).putLong(key).array());
    }

    public static String encryptAES128(String plaintext, byte[] key) {
        String ciphertext = null;

        if (plaintext != null && plaintext.length() != 0) {
            byte[] ciphertextBytes = null;

            byte[] plaintextBytes;
            try {
                plaintextBytes = plaintext.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                plaintextBytes = plaintext.getBytes();
            }

            ciphertextBytes = encryptAES128(plaintextBytes, key);
            if (ciphertextBytes != null) {
                // Base64.DEFAULT breaks long output into lines and ends it with a newline;
                // decryptAES128 decodes with the same flag.
                ciphertext = Base64.encodeToString(ciphertextBytes, Base64.DEFAULT);
            }
        }

        return ciphertext;
    }

    public static byte[] encryptAES128(byte[] input, byte[] key) {
        byte[] encrypted = null;

        if (input == null || input.length == 0) {
            return encrypted;
        }

        byte[] salt = { 0, 0, 0, 0, 0, 0, 0, 0 };
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            int cipherBlockSize = cipher.getBlockSize();
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // 128 / 8 gives a 16-byte key, and the IV takes the 16-byte AES block size, so 32
            // bytes are drawn from chained SHA-1 digests.
            byte[][] keyAndIv = EVP_BytesToKey(KEY_SIZE_BITS / Byte.SIZE, cipherBlockSize, md, salt, key, ITERATIONS);

            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyAndIv[INDEX_KEY], "AES"), new IvParameterSpec(keyAndIv[INDEX_IV]));

            encrypted = cipher.doFinal(input);
        } catch (Exception e) {
            mLogger.logError(TAG, "Error encrypting password: " + e.toString());
            mLogger.logError(TAG, e);
            // Callers must check for null, since every exception is logged and swallowed here.
            return null;
        }

        return encrypted;
    }

    public static String decryptAES128(String ciphertext, long key) {
        return decryptAES128(ciphertext, ByteBuffer.allocate(Long.SIZE / Byte.SIZE).order(ByteOrder.nativeOrder()).putLong(key).array());
    }

    public static String decryptAES128(String ciphertext, byte[] key) {
        String plaintext = null;

        if (ciphertext != null && ciphertext.length() != 0) {
            // Base64.decode throws IllegalArgumentException on malformed text, and that exception
            // is not caught here.
            byte[] inputBytes = Base64.decode(ciphertext, Base64.DEFAULT);

            byte[] outputBytes = null;

            outputBytes = decryptAES128(inputBytes, key);
            if (outputBytes != null) {
                try {
                    plaintext = new String(outputBytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    plaintext = new String(outputBytes);
                }
            }
        }

        return plaintext;
    }

    public static byte[] decryptAES128(byte[] input, byte[] key) {
        byte[] decrypted = null;

        if (input == null || input.length == 0) {
            return decrypted;
        }

        byte[] salt = { 0, 0, 0, 0, 0, 0, 0, 0 };
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            int cipherBlockSize = cipher.getBlockSize();
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[][] keyAndIv = EVP_BytesToKey(KEY_SIZE_BITS / Byte.SIZE, cipherBlockSize, md, salt, key, ITERATIONS);

            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyAndIv[INDEX_KEY], "AES"), new IvParameterSpec(keyAndIv[INDEX_IV]));

            // A wrong key usually makes doFinal fail on padding, which is caught below and
            // returned as null.
            decrypted = cipher.doFinal(input);
        } catch (Exception e) {
            mLogger.logError(TAG, "Error decrypting password: " + e.toString());
            mLogger.logError(TAG, e);
            return null;
        }

        return decrypted;
    }

    /**
     * Fills the key first, then the IV, from digest rounds. Round 0 hashes data then salt, and
     * each later round hashes the previous digest, data and salt, with count - 1 rehashes after
     * each round. For example, with keyLen 16, ivLen 16 and 20-byte digests, round 0 gives the key
     * 16 bytes and the IV 4, and round 1 gives the IV 12, discarding 8.
     */
    public static byte[][] EVP_BytesToKey(int keyLen, int ivLen, MessageDigest md, byte[] salt, byte[] data, int count) {
        byte[][] both = new byte[2][];
        byte[] key = both[0] = new byte[keyLen];
        byte[] iv = both[1] = new byte[ivLen];
        if (data == null) {
            return both;
        }

        int key_ix = 0;
        int iv_ix = 0;
        byte[] md_buf = null;
        for (int i = 0;; ++i) {
            md.reset();
            if (i > 0) {
                md.update(md_buf);
            }
            md.update(data);
            if (null != salt) {
                // Reads exactly eight bytes, so a non-null salt shorter than eight throws.
                md.update(salt, 0, 8);
            }

            md_buf = md.digest();
            for (int j = 1; j < count; ++j) {
                md.reset();
                md.update(md_buf);
                md_buf = md.digest();
            }

            int nBufIndex = 0;
            if (keyLen > 0) {
                while (0 != keyLen && nBufIndex != md_buf.length) {
                    key[key_ix] = md_buf[nBufIndex];
                    ++key_ix;
                    --keyLen;
                    ++nBufIndex;
                }
            }
            if (ivLen > 0 && (nBufIndex != md_buf.length)) {
                while (0 != ivLen && nBufIndex != md_buf.length) {
                    iv[iv_ix] = md_buf[nBufIndex];
                    ++iv_ix;
                    --ivLen;
                    ++nBufIndex;
                }
            }
            if (0 == keyLen && 0 == ivLen) {
                break;
            }
        }
        // Overwrites the last digest so its copy of derived bytes does not linger; the returned
        // arrays are untouched.
        for (int i = 0; i < md_buf.length; ++i) {
            md_buf[i] = 0;
        }

        return both;
    }
}
