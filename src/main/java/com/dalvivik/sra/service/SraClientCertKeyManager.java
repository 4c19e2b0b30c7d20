/*
 * Hands a TLS client handshake one certificate chain and private key, both loaded from the Android
 * KeyChain under a single alias. fromAlias looks up both and turns any KeyChain failure or missing
 * half into a CertificateException. During a handshake, chooseClientAlias records the issuer names
 * the server asked for in a static field, readable through clientCertIssuers, and returns the
 * stored alias. The chain and key getters return the stored values whatever alias is passed. The
 * alias-listing and server-side methods throw UnsupportedOperationException.
 */
package com.dalvivik.sra.service;

import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainException;

import com.dalvivik.mobileconnect.logging.Logger;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509ExtendedKeyManager;

public class SraClientCertKeyManager extends X509ExtendedKeyManager {

    private static final String TAG = "SraClientCertKeyManager";
    private static final Logger logger = Logger.getInstance();

    /**
     * Static and shared by every instance; it keeps the first non-null key any fromAlias call
     * returned, because the assignment only runs while it is still null.
     */
    private static PrivateKey mPrivateKeyRef = null;

    /**
     * Written by chooseClientAlias on each handshake of any instance and read through
     * clientCertIssuers; it is null when the server named no issuers.
     */
    private static volatile Principal[] mClientCertIssuers = null;

    private final String mClientAlias;
    private final X509Certificate[] mCertificateChain;
    private final PrivateKey mPrivateKey;

    public static Principal[] clientCertIssuers() {
        return mClientCertIssuers;
    }

    public static SraClientCertKeyManager fromAlias(Context context, String alias)
            throws CertificateException {
        // With a missing context or alias, the manager holds a null alias, chain and key, so
        // chooseClientAlias returns null and the handshake goes on without a client certificate.
        if (context == null || alias == null) {
            return new SraClientCertKeyManager(null, null, null);
        }

        X509Certificate[] certificateChain;
        PrivateKey privateKey;

        try {
            certificateChain = KeyChain.getCertificateChain(context, alias);
        } catch (KeyChainException e) {
            logger.logError(TAG, "certificate error: " + alias);
            e.printStackTrace();
            throw new CertificateException(e);
        } catch (InterruptedException e) {
            logger.logError(TAG, "certificate error: " + alias);
            e.printStackTrace();
            throw new CertificateException(e);
        }

        try {
            privateKey = KeyChain.getPrivateKey(context, alias);

            // Keep a reference to the first private key obtained.
            if (mPrivateKeyRef == null) {
                mPrivateKeyRef = privateKey;
            }
        } catch (KeyChainException e) {
            logger.logError(TAG, "private key error: " + alias);
            e.printStackTrace();
            throw new CertificateException(e);
        } catch (InterruptedException e) {
            logger.logError(TAG, "private key error: " + alias);
            e.printStackTrace();
            throw new CertificateException(e);
        }

        // Either lookup can return null without throwing; both halves are required, so a missing
        // one also becomes a CertificateException.
        if (certificateChain == null || privateKey == null) {
            throw new CertificateException("Can't access certificate from keystore" + alias);
        }

        return new SraClientCertKeyManager(alias, certificateChain, privateKey);
    }

    private SraClientCertKeyManager(String alias, X509Certificate[] chain, PrivateKey key) {
        this.mClientAlias = alias;
        this.mCertificateChain = chain;
        this.mPrivateKey = key;
    }

    @Override
    public String[] getClientAliases(String s, Principal[] principals) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String chooseClientAlias(String[] strings, Principal[] principals, Socket socket) {
        // Cleared first so that a request naming no issuers does not leave the previous server's
        // list in place; the copy keeps later changes to the caller's array out of the stored
        // list.
        mClientCertIssuers = null;
        if (principals != null) {
            Principal[] issuers = new Principal[principals.length];
            System.arraycopy(principals, 0, issuers, 0, principals.length);
            mClientCertIssuers = issuers;
        }
        return mClientAlias;
    }

    @Override
    public String[] getServerAliases(String s, Principal[] principals) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String chooseServerAlias(String s, Principal[] principals, Socket socket) {
        throw new UnsupportedOperationException();
    }

    @Override
    public X509Certificate[] getCertificateChain(String s) {
        return mCertificateChain;
    }

    @Override
    public PrivateKey getPrivateKey(String s) {
        return mPrivateKey;
    }
}
