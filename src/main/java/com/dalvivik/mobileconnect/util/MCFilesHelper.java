package com.dalvivik.mobileconnect.util;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Storage of the files browser. Downloaded files are kept encrypted in the cache directory and
 * decrypted into plain copies in the temp directory, which MCFilesProvider serves to viewers.
 *
 * A cache file starts with a plain header: the remote size (long), the remote timestamp (long),
 * the PBKDF2 salt and the AES IV; the file content follows, AES/CBC encrypted with a key derived
 * from the password.
 */
public class MCFilesHelper {

    private static final String CACHE_DIR = "mcfiles_cache";
    private static final String TEMP_DIR = "mcfiles_temp";

    private static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final int KEY_ITERATIONS = 10000;
    private static final int KEY_BITS = 256;
    private static final int SALT_BYTES = 16;
    private static final int IV_BYTES = 16;

    // Files handed to MCFilesProvider, by the token of their URI.
    private static final Map<String, String> sOpeningFiles = new HashMap<String, String>();

    public static String getCacheDirectory(Context context) {
        return new File(context.getFilesDir(), CACHE_DIR).getAbsolutePath();
    }

    private static File getTempDirectory(Context context) {
        return new File(context.getCacheDir(), TEMP_DIR);
    }

    public static String getCacheFilePath(Context context, String fileName) {
        return new File(getCacheDirectory(context), fileName).getAbsolutePath();
    }

    /**
     * Returns the path of a plain temp copy of fileName, or null when the temp directory has less
     * than neededBytes free.
     */
    public static String getTempFilePath(Context context, String fileName, long neededBytes) {
        File dir = getTempDirectory(context);
        dir.mkdirs();
        if (dir.getUsableSpace() < neededBytes) {
            return null;
        }
        return new File(dir, fileName).getAbsolutePath();
    }

    /**
     * True when the cache holds fileName written for the same size and timestamp.
     */
    public static boolean isFileCached(Context context, String fileName, long size, long timestamp) {
        File f = new File(getCacheFilePath(context, fileName));
        if (!f.isFile()) {
            return false;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            return in.readLong() == size && in.readLong() == timestamp;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes the header for size and timestamp to out and returns a stream that encrypts what is
     * written to it into out. Closing it writes the last block.
     */
    public static CipherOutputStream encryptOutputStream(char[] password, long size, long timestamp, OutputStream out)
            throws IOException, NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeySpecException {
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[SALT_BYTES];
        byte[] iv = new byte[IV_BYTES];
        random.nextBytes(salt);
        random.nextBytes(iv);

        DataOutputStream header = new DataOutputStream(out);
        header.writeLong(size);
        header.writeLong(timestamp);
        header.write(salt);
        header.write(iv);
        header.flush();

        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(password, salt), new IvParameterSpec(iv));
        return new CipherOutputStream(out, cipher);
    }

    /**
     * Reads the header written by encryptOutputStream from in and returns a stream of the plain
     * content.
     */
    public static CipherInputStream decryptInputStream(char[] password, InputStream in)
            throws IOException, NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeySpecException {
        DataInputStream header = new DataInputStream(in);
        header.readLong();
        header.readLong();
        byte[] salt = new byte[SALT_BYTES];
        byte[] iv = new byte[IV_BYTES];
        header.readFully(salt);
        header.readFully(iv);

        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, salt), new IvParameterSpec(iv));
        return new CipherInputStream(in, cipher);
    }

    private static SecretKey deriveKey(char[] password, byte[] salt)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        PBEKeySpec spec = new PBEKeySpec(password, salt, KEY_ITERATIONS, KEY_BITS);
        byte[] key = SecretKeyFactory.getInstance(KEY_ALGORITHM).generateSecret(spec).getEncoded();
        spec.clearPassword();
        return new SecretKeySpec(key, "AES");
    }

    /**
     * Registers path to be served by MCFilesProvider and returns the token that names it in the
     * provider's URI.
     */
    public static String recordOpeningFile(String path) {
        String token = UUID.randomUUID().toString();
        synchronized (sOpeningFiles) {
            sOpeningFiles.put(token, path);
        }
        return token;
    }

    /**
     * The path recorded under token, or null.
     */
    static String getOpeningFile(String token) {
        synchronized (sOpeningFiles) {
            return sOpeningFiles.get(token);
        }
    }

    public static int getCachedFilesCount(Context context) {
        File[] files = new File(getCacheDirectory(context)).listFiles();
        return files == null ? 0 : files.length;
    }

    public static void clearTempDirectory(Context context) {
        deleteFiles(getTempDirectory(context));
    }

    public static void clearCacheDirectory(Context context) {
        deleteFiles(new File(getCacheDirectory(context)));
    }

    private static void deleteFiles(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
