package com.dalvivik.connect.util;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * A client certificate request and its answer. The requester fills the accepted certificate
 * authorities (Base64 DER names) and whether the request comes from an EPC check; the manager
 * fills the alias, key and chain the user picked (alias stays null when none was) and then calls
 * the Callback.
 */
public class ClientCertificate {

    /**
     * Called once the request is answered, whether or not a certificate was found.
     */
    public interface Callback {
        void onClientCertificate();
    }

    private List<String> mCertificateAuthorities = null;
    private boolean mEpc = false;
    private String mAlias = null;
    private PrivateKey mPrivateKey = null;
    private X509Certificate[] mCertificateChain = null;

    public List<String> getCertificateAuthorities() {
        return mCertificateAuthorities;
    }

    public void setCertificateAuthorities(List<String> certificateAuthorities) {
        mCertificateAuthorities = certificateAuthorities;
    }

    public boolean isEpc() {
        return mEpc;
    }

    public void setEpc(boolean epc) {
        mEpc = epc;
    }

    public String getAlias() {
        return mAlias;
    }

    public void setAlias(String alias) {
        mAlias = alias;
    }

    public PrivateKey getPrivateKey() {
        return mPrivateKey;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        mPrivateKey = privateKey;
    }

    public X509Certificate[] getCertificateChain() {
        return mCertificateChain;
    }

    public void setCertificateChain(X509Certificate[] certificateChain) {
        mCertificateChain = certificateChain;
    }
}
