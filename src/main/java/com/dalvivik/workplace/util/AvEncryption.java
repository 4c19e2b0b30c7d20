/*
 * Encrypts and decrypts strings with AES using two separate schemes. The 256-named pair uses the
 * key's raw UTF-8 bytes with CFB8 and a fresh random 16-byte IV, and writes hex of IV followed by
 * ciphertext; decryption splits that prefix off again. The 128-named pair hashes the key with
 * SHA-1, truncates it to 16 bytes, and uses CBC with PKCS5 padding, the shared IV field and Base64
 * text. When input or key is null or empty, the input comes back unchanged; any exception is
 * logged and yields "".
 */
package com.dalvivik.workplace.util;

import android.util.Base64;

import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.util.ByteUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AvEncryption {
	private static final Logger mLogger = Logger.getInstance();
	private static final String TAG = "AvEncryption";

	public static final String CHARSET = "UTF-8";
	public static final int AES_BLOCK_SIZE = 16;
	public static final int AES_128_KEY_SIZE = 16;
	/**
	 * Shared by encryptAES128 and decryptAES128, so text only round-trips while both use these
	 * same bytes.
	 */
	private static byte[] IV = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };


	/** Encrypt a String using a key, with AES-256 algorithm, returns a String (hex representation) */
	public static String encryptAES256(String data, String key) {
		if (data == null || data.length() == 0 || key == null || key.length() == 0) {
			return data;
		}

		try {
			// Generate a IV / seed
			byte[] seed = createAES128KeyRandom();			
			// The key bytes go in unhashed, so the key's UTF-8 length must be 16, 24 or 32 bytes;
			// a 10-character ASCII key fails in init and the method returns "".
			SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(CHARSET), "AES");
			IvParameterSpec ivSpec = new IvParameterSpec(seed);
			Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
			// CFB8 without padding keeps ciphertext as long as plaintext; a 5-byte input gives 32
			// hex characters of IV plus 10 of ciphertext, 42 in all.
			byte[] cipherData = cipher.doFinal(data.getBytes(CHARSET));

			// Output will include the seed + cipher data
			return ByteUtil.toHexString(seed) + ByteUtil.toHexString(cipherData);

		} catch (Exception e) {
            mLogger.logError(TAG, "Error encrypting password: " + e.toString());
			e.printStackTrace();
			return "";
		}
	}
	
	/** Decrypt a hex String (IV + cipher data) using a key, with AES-256 algorithm, returns the clear String */
	public static String decryptAES256(String encryptedDataString, String key) {
		if (encryptedDataString == null || encryptedDataString.length() == 0 || key == null || key.length() == 0) {
			return encryptedDataString;
		}

		try {
	
			byte[] encryptedData = ByteUtil.arrayFromHexString(encryptedDataString);
			SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(CHARSET), "AES");
			// The first AES_BLOCK_SIZE bytes are the IV written by encryptAES256 and the rest is
			// ciphertext; input under 16 bytes makes copyOfRange throw, so the result is "".
			IvParameterSpec ivSpec = new IvParameterSpec(Arrays.copyOf(encryptedData, AES_BLOCK_SIZE));
			Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);
			byte[] clearData = cipher.doFinal(Arrays.copyOfRange(encryptedData, AES_BLOCK_SIZE, encryptedData.length));
	
			return new String(clearData, CHARSET);

		} catch (Exception e) {
            mLogger.logError(TAG, "Error decrypting password: " + e.toString());
			e.printStackTrace();
			return "";
		}
	}
	
		
	public static String encryptAES128(String data, String key) {
		if (data == null || data.length() == 0 || key == null || key.length() == 0) {
			return data;
		}

		try {
			// Any non-empty key string hashes down to a 16-byte AES-128 key, so its length never
			// makes init fail here.
			SecretKeySpec secretKeySpec = new SecretKeySpec(createAES128Key(key), "AES");
			IvParameterSpec ivSpec = new IvParameterSpec(IV);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
			byte[] cipherData = cipher.doFinal(data.getBytes(CHARSET));
			// Base64.DEFAULT inserts line breaks, which the matching decode in decryptAES128
			// accepts.
			return Base64.encodeToString(cipherData, Base64.DEFAULT);
	
		} catch (Exception e) {
            mLogger.logError(TAG, "Error encrypting password: " + e.toString());
			e.printStackTrace();
			return "";
		}

	}
	
	public static String decryptAES128(String data, String key) {
		if (data == null || data.length() == 0 || key == null || key.length() == 0) {
			return data;
		}

		try {
	
			SecretKeySpec secretKeySpec = new SecretKeySpec(createAES128Key(key), "AES");
			IvParameterSpec ivSpec = new IvParameterSpec(IV);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);
			// CBC unpadding runs inside doFinal, so a padding mismatch throws and the method
			// returns "".
			byte[] cipherData = cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
	
			return new String(cipherData, CHARSET);

		} catch (Exception e) {
            mLogger.logError(TAG, "Error decrypting password: " + e.toString());
			e.printStackTrace();
			return "";
		}
	}

	
	/** Creates a byte array containing random data that has AES-128 bit length (16 bytes)*/
	public static byte[] createAES128KeyRandom() {
		// encryptAES256 uses these 16 bytes as its IV, matching AES_BLOCK_SIZE.
		return new SecureRandom().generateSeed(AES_128_KEY_SIZE);
	}
	
	
	/** 
	 * Create a key from a string.
	 * Returns 16 byte long array SHA-1 digest of the input string.
	 * */
	public static byte[] createAES128Key(String keyString) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		if (keyString == null) {
			return null;
		}

		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		sha.update(keyString.getBytes(CHARSET));
		// SHA-1 yields 20 bytes; sanitizeKey keeps the first 16.
		return sanitizeKey(sha.digest());
	}
	
	
	/** Force a long array to 16 bytes */
	private static byte[] sanitizeKey(byte[] longKey) {
		// copyOf drops bytes past 16 and would pad a shorter array with zeros.
		return Arrays.copyOf(longKey, AES_128_KEY_SIZE);
	}
}
