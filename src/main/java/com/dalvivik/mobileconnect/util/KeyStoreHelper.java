package com.dalvivik.mobileconnect.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.dalvivik.mobileconnect.logging.Logger;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStore.Entry;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

/**
 * We generate a keypair and store it in Android keystore using aliases (keys) associated with them. The keypair is
 * used to sign data (using the private key) and to encrypt / decrypt data. The signature is base64 encoded.
 * <p>
 * For verification, we use the certificate of the keypair stored in the keystore.
 * <p>
 * If the keys do not match up, verification will fail
 * <p>
 * We use AndroidKeyStore, you may want to use JCEKS or one of those keystores in Java. AndroidKeystores are private.
 * They are not portable. You cannot copy them to other machines and expect them to function as before.
 */
public class KeyStoreHelper {
    public static final String TAG = "KeyStoreHelper";

    private final Logger mLogger;

    private static KeyStoreHelper mInstance;

    //Signature key
    private static final String KEY_NAME = "pwdKey";

    //Biometrics Fingerprint encryption
    private static final String FINGERPRINT_KEY_NAME = "fingerprintKey";

    private static final String PKEY = "pKey";
    private static final String PUBKEY = "pubKey";

    private KeyPair mKeyPair = null;

    private KeyStoreHelper() {
        mLogger = Logger.getInstance();
    }

    /**
     * Lazy singleton. Only creation is synchronized; the instance methods are not.
     */
    public synchronized static KeyStoreHelper getInstance() {
        if (mInstance == null)
            mInstance = new KeyStoreHelper();

        return mInstance;
    }

    public void initKeys(Context ctx) throws Exception {
        createKeys(ctx);

        if (Util.isFingerprintAvailable()) {
            // A missing key, or one that can no longer be initialised (for example after it has
            // been invalidated), is replaced by a new key, and the old credentials are dropped
            // with it. A keystore error while loading the key is thrown and keeps the old key.
            if (!isFingerprintKeyUsable()) {
                createFingerprintKeys(ctx);
            }
        }
    }

    /**
     * Creates a public and private key and stores it using the Android Key Store, so that only
     * this application will be able to access the keys.
     *
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws InvalidAlgorithmParameterException
     */
    public void createKeys(Context ctx) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        // Create new key if needed
        try {
            // Loads an already created keypair stored in the AndroidKeyStore
            PrivateKeyEntry pke = getPrivateKeyEntry(KEY_NAME);

            // A lookup that finds no entry falls through and generates a new pair under KEY_NAME,
            // which replaces any existing key. Earlier ciphertexts and signatures then stop working.
            // A lookup that throws skips generation, so an existing key is kept.
            if (pke != null) {
                mLogger.logDebug(TAG, "Loaded PrivateKeyEntry from Android Key Store");
                return;
            }
        } catch (Exception e) {
            mLogger.logError(TAG, "Failed to load PrivateKeyEntry from Android Key Store", e);
            return;
        }

        // The self-signed certificate is valid from now until exactly one year later.
        Calendar start = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        end.add(Calendar.YEAR, 1);

        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(ctx)
                .setAlias(KEY_NAME)
                .setSubject(new X500Principal("CN=" + KEY_NAME))
                .setSerialNumber(BigInteger.valueOf(1337))
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();

        KeyPairGenerator kpGenerator = KeyPairGenerator
                .getInstance("RSA", "AndroidKeyStore");
        kpGenerator.initialize(spec);

        kpGenerator.generateKeyPair();
    }

    /**
     * KeyGenParameterSpec needs API level 23. The annotation only silences lint, so callers must
     * not reach this method on older releases.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void createFingerprintKeys(Context ctx) throws NoSuchProviderException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException {

        // Generating a new pair under FINGERPRINT_KEY_NAME replaces the old one, so anything
        // encrypted with the old key can no longer be decrypted. The stored biometric credentials
        // are deleted first for that reason.
        Util.deleteBiometricCreds(ctx);

        KeyGenParameterSpec spec;

        KeyPairGenerator kpGenerator = KeyPairGenerator
                .getInstance("RSA", "AndroidKeyStore");

        // The private key can only be used after the user authenticates. The padding set here must
        // match the "RSA/ECB/PKCS1PADDING" transformation used by fingerprintEncrypt and
        // initFingerprintCipher, or cipher init fails.
        spec = new KeyGenParameterSpec.Builder(FINGERPRINT_KEY_NAME,
                KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                .setUserAuthenticationRequired(true)
                .setEncryptionPaddings(
                        KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .build();

        kpGenerator.initialize(spec);
        kpGenerator.generateKeyPair();

    }

    /**
     * We sign the data using KEY_NAME PrivateKey
     *
     * @param data an arbitrary string
     * @return base64 encoded signature of the data
     * @throws KeyStoreException
     * @throws UnrecoverableEntryException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws SignatureException
     * @throws IOException
     * @throws CertificateException
     */
    public String signData(String data) throws KeyStoreException, UnrecoverableEntryException,
            NoSuchAlgorithmException, InvalidKeyException, SignatureException, IOException, CertificateException {
        // Here we must create a signature. First we compute the hash of the data and then we encode the hash

        byte[] dataBytes = data.getBytes();

        PrivateKeyEntry pke = getPrivateKeyEntry(KEY_NAME);
        if (pke == null) {
            mLogger.logWarn(TAG, "No key found under alias: " + KEY_NAME);
            mLogger.logWarn(TAG, "Exiting signData()...");
            return null;
        }

        Signature sign = Signature.getInstance("SHA256withRSA");
        sign.initSign(pke.getPrivateKey());
        sign.update(dataBytes);
        byte[] signature = sign.sign();
        // Base64.DEFAULT inserts line breaks. For a 2048-bit key the 256-byte signature becomes
        // 344 characters plus newlines. Decoding with DEFAULT accepts them.
        String signatureEncoded = Base64.encodeToString(signature, Base64.DEFAULT);

        return signatureEncoded;
    }

    /**
     * Here we verify the data against the signature using the certificate assigned to KEY_NAME
     *
     * @param signature base64 encoded
     * @throws KeyStoreException
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws UnrecoverableEntryException
     * @throws InvalidKeyException
     * @throws SignatureException
     */
    public boolean verifyData(String data, String signature) throws KeyStoreException,
            CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableEntryException, InvalidKeyException, SignatureException {

        // data is dereferenced before any check, so a null data throws even when the signature is
        // null.
        byte[] dataBytes = data.getBytes();

        byte[] signatureBytes;

        if (signature == null) {
            mLogger.logWarn(TAG, "Invalid signature.");
            mLogger.logWarn(TAG, "Exiting verifyData()...");
            return false;
        }

        try {
            // Malformed base64 is reported as a failed verification instead of an exception.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException iae) {
            return false;
        }

        PrivateKeyEntry pke = getPrivateKeyEntry(KEY_NAME);
        if (pke == null) {
            mLogger.logWarn(TAG, "No key found under alias: " + KEY_NAME);
            mLogger.logWarn(TAG, "Exiting verifyData()...");
            return false;
        }

        Signature si = Signature.getInstance("SHA256withRSA");
        // The certificate belongs to the same keystore entry, so only signatures made by this
        // device's KEY_NAME key verify.
        si.initVerify(pke.getCertificate());
        si.update(dataBytes);

        boolean result = si.verify(signatureBytes);

        return result;
    }

    /**
     * This method encrypts the given text.
     * <p>
     * Encryption is done using RSA (KEY_NAME)
     * <p>
     * The same key that is used in the signData() and verifyData() methods is used here to encrypt / decrypt the
     * data.
     *
     * @return the base64 encoded cipher text
     * @throws Exception
     */
    public String encrypt(String uncipherText) throws Exception {
        // Empty input and a missing key both return null, so callers cannot tell the two apart.
        if (uncipherText == null || uncipherText.length() == 0)
            return null;

        PrivateKeyEntry pke = getPrivateKeyEntry(KEY_NAME);
        if (pke == null) {
            mLogger.logWarn(TAG, "No key found under alias: " + KEY_NAME);
            mLogger.logWarn(TAG, "Exiting encrypt()...");
            return null;
        }

        PublicKey key = pke.getCertificate().getPublicKey();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS#1 v1.5 padding limits the input to the modulus size minus 11 bytes, so a 2048-bit
        // key takes at most 245 bytes. Longer text makes doFinal throw. getBytes() and new
        // String() in decrypt both use the default charset and must stay matched.
        String ciphertext = Base64.encodeToString(cipher.doFinal(uncipherText.getBytes()), Base64.DEFAULT);

        return ciphertext;
    }

    /**
     * This method decrypts the given text using the keypair associated with KEY_NAME
     * <p>
     * The same key that is used in the signData() and verifyData() methods is used here to encrypt / decrypt the
     * data.
     *
     * @throws Exception
     */
    public String decrypt(String ciphertextBase64) throws Exception {
        if (ciphertextBase64 == null || ciphertextBase64.length() == 0)
            return null;

        PrivateKeyEntry pke = getPrivateKeyEntry(KEY_NAME);
        if (pke == null) {
            mLogger.logWarn(TAG, "No key found under alias: " + KEY_NAME);
            mLogger.logWarn(TAG, "Exiting decrypt()...");
            return null;
        }

        PrivateKey key = pke.getPrivateKey();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
        cipher.init(Cipher.DECRYPT_MODE, key);

        byte[] ciphertextBytes = Base64.decode(ciphertextBase64, Base64.DEFAULT);
        byte[] utf8Bytes = cipher.doFinal(ciphertextBytes);
        String plaintext = new String(utf8Bytes);

        return plaintext;
    }


    public Cipher initFingerprintCipher() {
        try {
            PrivateKeyEntry pke = getPrivateKeyEntry(FINGERPRINT_KEY_NAME);

            if (pke != null) {
                mLogger.logDebug(TAG, "Loaded PrivateKeyEntry from Android Key Store");

                // Generate Cipher
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
                // An invalidated key (KeyPermanentlyInvalidatedException) is a subclass of
                // InvalidKeyException, so it is caught by the first handler and the method returns
                // null.
                cipher.init(Cipher.DECRYPT_MODE, pke.getPrivateKey());
                return cipher;
            }
        } catch (InvalidKeyException e) {
            mLogger.logError(TAG, e);
        } catch (Exception e) {
            mLogger.logError(TAG, "Failed to load PrivateKeyEntry from Android Key Store", e);
        }

        return null;
    }


    /**
     * Encrypt the data using {@value #FINGERPRINT_KEY_NAME}. Fingerprint has its own key (different from
     * {@value #KEY_NAME}).
     *
     * @throws Exception
     */
    public String fingerprintEncrypt(String password) throws Exception {
        if (password == null || password.length() == 0)
            return null;

        PrivateKeyEntry pke = getPrivateKeyEntry(FINGERPRINT_KEY_NAME);
        if (pke == null) {
            mLogger.logWarn(TAG, "No key found under alias: " + FINGERPRINT_KEY_NAME);
            mLogger.logWarn(TAG, "Exiting encrypt()...");
            return null;
        }

        String ciphertext;

        PublicKey key = pke.getCertificate().getPublicKey();
        // The public key is rebuilt from its encoded bytes so that this copy is not tied to
        // AndroidKeyStore. Encrypting then needs no user authentication, while decrypting with the
        // private key still does.
        PublicKey dupKey = KeyFactory.getInstance(key.getAlgorithm())
                .generatePublic(new X509EncodedKeySpec(key.getEncoded()));

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
        cipher.init(Cipher.ENCRYPT_MODE, dupKey);
        ciphertext = Base64.encodeToString(cipher.doFinal(password.getBytes()), Base64.DEFAULT);

        return ciphertext;
    }

    /**
     * Fingerprint will always be decrypted as {@value #FINGERPRINT_KEY_NAME}
     *
     * @throws Exception
     */
    public String fingerprintDecrypt(String ciphertextBase64, Cipher cipher) throws Exception {
        // The cipher must be the one returned by initFingerprintCipher, used after the user has
        // authenticated. Otherwise doFinal throws.
        if (ciphertextBase64 == null || ciphertextBase64.length() == 0 || cipher == null)
            return null;

        byte[] ciphertextBytes = Base64.decode(ciphertextBase64, Base64.DEFAULT);
        byte[] utf8Bytes = cipher.doFinal(ciphertextBytes);

        return new String(utf8Bytes);
    }


    private boolean isFingerprintKeyUsable() throws Exception {
        PrivateKeyEntry pke = getPrivateKeyEntry(FINGERPRINT_KEY_NAME);
        if (pke == null)
            return false;

        try {
            Cipher.getInstance("RSA/ECB/PKCS1PADDING").init(Cipher.DECRYPT_MODE, pke.getPrivateKey());
            return true;
        } catch (InvalidKeyException e) {
            mLogger.logError(TAG, e);
            return false;
        }
    }

    private PrivateKeyEntry getPrivateKeyEntry(String alias) throws KeyStoreException,
            UnrecoverableEntryException, NoSuchAlgorithmException, IOException, CertificateException {
        PrivateKeyEntry entry = null;

        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded before use. It takes no stream or password, hence null.
        ks.load(null);

        // AndroidKeyStore entries carry no protection parameter, so null is passed.
        Entry keyEntry = ks.getEntry(alias, null);

        if (keyEntry == null) {
            mLogger.logWarn(TAG, "No key found under alias: " + alias);
            mLogger.logWarn(TAG, "Exiting getPrivateKeyEntry()...");

            return null;
        }

        // An entry of another type under the alias is treated as absent. createKeys would then
        // generate over it.
        if (!(keyEntry instanceof PrivateKeyEntry)) {
            mLogger.logWarn(TAG, "Not an instance of a PrivateKeyEntry");
            mLogger.logWarn(TAG, "Exiting getPrivateKeyEntry()...");

            return null;
        }

        entry = (PrivateKeyEntry) keyEntry;

        return entry;
    }

}
