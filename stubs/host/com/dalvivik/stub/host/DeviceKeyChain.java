/*
 * Stand-in for the device's KeyChain (android.security.KeyChain; Robolectric 4.18 has no shadow of it, and the
 * platform's needs the KeyChain system app): the credentials the user installed on the device (install(), from a
 * PKCS#12 file), the system's certificate chooser that choosePrivateKeyAlias opens (asking() tells whether it is
 * open; choose() is the user's pick, handed to the app's callback on another thread as the system does), and the
 * key and chain of an installed alias (getPrivateKey, getCertificateChain). Listed in robolectric.properties.
 */
package com.dalvivik.stub.host;

import android.app.Activity;
import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(KeyChain.class)
public class DeviceKeyChain {
    private static final Map<String, KeyStore.PrivateKeyEntry> installed = new ConcurrentHashMap<>();
    private static volatile KeyChainAliasCallback chooser;

    /** The user installs the PKCS#12 file's credential under its own alias. */
    public static void install(Path p12, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(p12)) {
            store.load(in, password.toCharArray());
        }
        String alias = store.aliases().nextElement();
        installed.put(alias, (KeyStore.PrivateKeyEntry) store.getEntry(alias,
                new KeyStore.PasswordProtection(password.toCharArray())));
    }

    /** Whether the certificate chooser is open. */
    public static boolean asking() {
        return chooser != null;
    }

    /** The user picks this alias in the chooser (null: cancels it). */
    public static void choose(String alias) {
        KeyChainAliasCallback callback = chooser;
        chooser = null;
        new Thread(() -> callback.alias(alias)).start();
    }

    @Resetter
    public static void reset() {
        installed.clear();
        chooser = null;
    }

    @Implementation
    protected static void choosePrivateKeyAlias(Activity activity, KeyChainAliasCallback response, String[] keyTypes,
            Principal[] issuers, String host, int port, String alias) {
        chooser = response;
    }

    @Implementation
    protected static PrivateKey getPrivateKey(Context context, String alias) {
        KeyStore.PrivateKeyEntry entry = installed.get(alias);
        return entry == null ? null : entry.getPrivateKey();
    }

    @Implementation
    protected static X509Certificate[] getCertificateChain(Context context, String alias) {
        KeyStore.PrivateKeyEntry entry = installed.get(alias);
        if (entry == null) {
            return null;
        }
        Certificate[] chain = entry.getCertificateChain();
        return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
    }
}
