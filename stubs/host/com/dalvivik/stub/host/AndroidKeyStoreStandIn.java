/*
 * Stand-in for the device's "AndroidKeyStore" security provider (Robolectric 4.18 has none, and the platform's own
 * provider needs the keystore2 system service). It registers a provider of that name before the app is created
 * (a Robolectric lifecycle plugin, listed in src/test/resources/META-INF/services), offering what the app asks of
 * it (util/KeyStoreHelper): KeyPairGenerator "RSA" initialised with a KeyPairGeneratorSpec or KeyGenParameterSpec,
 * which makes a real RSA key pair and a self-signed certificate for its alias, and KeyStore "AndroidKeyStore",
 * which holds those entries for the life of the device (this JVM). Keys never leave it, as on a device.
 */
package com.dalvivik.stub.host;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers an AndroidKeyStore provider in place of any provider already under that name, with two
 * services. Its RSA key pair generator reads the alias, subject, serial, validity and key size
 * from either spec kind, makes a SunRsaSign pair and a self-signed SHA256withRSA certificate, and
 * files both under the alias. Its key store reads those entries back. Every Store reads one static
 * map, so entries outlive any single KeyStore object for the life of the JVM.
 */
public final class AndroidKeyStoreStandIn extends Provider {
    /** alias -> private key and its certificate chain */
    private static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new ConcurrentHashMap<>();

    /** Registers the provider before Robolectric creates the app. */
    public static final class Plugin implements TestEnvironmentLifecyclePlugin {
        @Override
        public void onSetupApplicationState() {
            Security.removeProvider("AndroidKeyStore");
            Security.addProvider(new AndroidKeyStoreStandIn());
        }
    }

    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "Stand-in for the device's AndroidKeyStore");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new Generator();
            }
        });
    }

    static final class Generator extends KeyPairGeneratorSpi {
        private String alias;
        private String subject;
        private BigInteger serial;
        private Date start;
        private Date end;
        private int keySize = 2048;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore needs a KeyPairGeneratorSpec or KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (params instanceof KeyPairGeneratorSpec) {
                KeyPairGeneratorSpec spec = (KeyPairGeneratorSpec) params;
                alias = spec.getKeystoreAlias();
                subject = spec.getSubjectDN().getName();
                serial = spec.getSerialNumber();
                start = spec.getStartDate();
                end = spec.getEndDate();
                if (spec.getKeySize() > 0) {
                    keySize = spec.getKeySize();
                }
            } else if (params instanceof KeyGenParameterSpec) {
                KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
                alias = spec.getKeystoreAlias();
                subject = spec.getCertificateSubject().getName();
                serial = spec.getCertificateSerialNumber();
                start = spec.getCertificateNotBefore();
                end = spec.getCertificateNotAfter();
                if (spec.getKeySize() > 0) {
                    keySize = spec.getKeySize();
                }
            } else {
                throw new InvalidAlgorithmParameterException("Unsupported spec: " + params);
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // The private key comes from SunRsaSign, so its getEncoded gives the key bytes,
                // whereas a key made by the platform's AndroidKeyStore gives null.
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                kpg.initialize(keySize);
                KeyPair pair = kpg.generateKeyPair();
                ENTRIES.put(alias, new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] {selfSigned(pair)}));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        private Certificate selfSigned(KeyPair pair) throws Exception {
            AlgorithmIdentifier sha256WithRsa = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
            V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
            tbs.setSerialNumber(new ASN1Integer(serial));
            tbs.setIssuer(new X500Name(subject));
            tbs.setSubject(new X500Name(subject));
            tbs.setStartDate(new Time(start));
            tbs.setEndDate(new Time(end));
            tbs.setSignature(sha256WithRsa);
            tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
            TBSCertificate tbsCert = tbs.generateTBSCertificate();
            Signature signer = Signature.getInstance("SHA256withRSA", "SunRsaSign");
            signer.initSign(pair.getPrivate());
            signer.update(tbsCert.getEncoded());
            ASN1EncodableVector cert = new ASN1EncodableVector();
            cert.add(tbsCert);
            cert.add(sha256WithRsa);
            cert.add(new DERBitString(signer.sign()));
            return CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(new DERSequence(cert).getEncoded()));
        }
    }

    static final class Store extends KeyStoreSpi {
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            return ENTRIES.get(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.PrivateKeyEntry e = ENTRIES.get(alias);
            return e == null ? null : e.getPrivateKey();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.PrivateKeyEntry e = ENTRIES.get(alias);
            return e == null ? null : e.getCertificateChain();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.PrivateKeyEntry e = ENTRIES.get(alias);
            return e == null ? null : e.getCertificate();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // No creation date is recorded, so every alias gives null here; the platform's
            // keystore reports when the entry was made.
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            ENTRIES.put(alias, new KeyStore.PrivateKeyEntry((PrivateKey) key, chain));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            // Trusted certificate entries are refused here, and engineIsCertificateEntry is always
            // false, while the platform's AndroidKeyStore can store them.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, KeyStore.PrivateKeyEntry> e : ENTRIES.entrySet()) {
                if (e.getValue().getCertificate().equals(cert)) {
                    return e.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
