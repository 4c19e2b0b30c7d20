/*
 * Decides whether a TLS server is trusted and whether its certificate fits the host name that was
 * asked for. checkServerTrusted first asks the platform's default trust store through
 * isServerTrustedBySystem. If that refuses, it still accepts the leaf certificate when CertDetails
 * says the leaf is accepted for any server, and it keeps the details of an accepted leaf for
 * getTrustedServerCertDetails. On rejection it throws a CertificateException whose cause carries
 * the host and port given to setServerHost along with the parsed leaf. The same object also serves
 * as a HostnameVerifier, where verify defers to the static verifyHost with the listener given to
 * setListener.
 */
package com.dalvivik.mobileconnect.util;

import com.dalvivik.connect.util.CertDetails;
import com.dalvivik.mobileconnect.exception.ServerCertTrustException;
import com.dalvivik.mobileconnect.logging.Logger;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class MCX509TrustManager
        implements X509TrustManager, HostnameVerifier {
    private final static String TAG = "MCX509TrustManager";
    private final static Logger logger = Logger.getInstance();

    /**
     * Used by verify when a host name check fails; null means no one is told.
     */
    protected TrustManagerListener mListener = null;
    /**
     * Set only when checkServerTrusted accepts a chain; it stays null until then and is not
     * cleared by a later failure.
     */
    protected CertDetails mTrustedServerCertDetails = null;

    protected String mServerHostname = null;
    /**
     * -1 means no port is known, and the server identifier then has no ":port" suffix.
     */
    protected int mServerPort = -1;

    public MCX509TrustManager() {
    }

    public void setListener(TrustManagerListener listener) {
        this.mListener = listener;
    }

    public void setServerHost(String hostname, int port) {
        this.mServerHostname = hostname;
        this.mServerPort = port;
    }

    public CertDetails getTrustedServerCertDetails() {
        return mTrustedServerCertDetails;
    }

    @Override
    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
        logger.logDebug(TAG, "getAcceptedIssuers()");

        // An empty list of accepted issuers is returned
        return new java.security.cert.X509Certificate[0];
    }

    @Override   // X509TrustManager
    public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType)
            throws CertificateException {
        logger.logDebug(TAG, "checkServerTrusted(...)");

        // The leaf certificate is the first entry of the chain, and its DER form is parsed once
        // and used for both the accept decision and the failure report.
        X509Certificate x509 = chain[0];
        CertDetails certDetails = CertDetails.createFromDerEncoded(x509.getEncoded());
        logger.logDebug(TAG, "checkServerTrusted: extracted: " + certDetails);
        logger.logDebug(TAG, "checkServerTrusted: Verifying...");

        boolean isServerTrusted = isServerTrustedBySystem(chain, authType);
        // Either the system trust store or CertDetails' own acceptance is enough; an exception is
        // thrown only when both refuse.
        if (isServerTrusted || certDetails.isAcceptedForAnyServer()) {
            mTrustedServerCertDetails = certDetails;
            logger.logDebug(TAG, "checkServerTrusted: Verification successful");
        }
        else {
            logger.logDebug(TAG, "checkServerTrusted: Verification failed");
            String serverIdentifier = null;
            if (this.mServerHostname != null) {
                String portSuffix = this.mServerPort >= 0 ? (":" + this.mServerPort) : "";
                // Host names with more than one colon (IPv6 literals) are wrapped in brackets
                int colonCount = this.mServerHostname.length() - this.mServerHostname.replaceAll(":", "").length();
                // The colon count is the length minus the length with colons removed. With port
                // 443, "fe80::1" has 2 colons and becomes "[fe80::1]:443", "vpn.example" becomes
                // "vpn.example:443", and a name already containing "[" is left unwrapped.
                if (colonCount > 1 && !this.mServerHostname.contains("[")) {
                    serverIdentifier = "[" + this.mServerHostname + "]" + portSuffix;
                } else {
                    serverIdentifier = this.mServerHostname + portSuffix;
                }
            }
            // The identifier stays null when setServerHost was never called.
            throw new CertificateException("Certificate is not trusted",
                    new ServerCertTrustException(serverIdentifier, certDetails));
        }
    }

    @Override   // X509TrustManager
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        logger.logDebug(TAG, "checkClientTrusted(...)");
    }

    /**
     * Returns true when the default HttpsURLConnection verifier accepts the name. If it refuses,
     * the method still returns true when CertDetails accepts the peer's leaf certificate for that
     * name. A refusal by CertDetails notifies the listener with the parsed details and returns
     * false. Any exception while reading or parsing the peer certificate also returns false, with
     * no listener call.
     */
    static public boolean verifyHost(String hostname, SSLSession sslSession, TrustManagerListener listener) {
        logger.logDebug(TAG, "verifying host name: " + hostname);

        // Allow the default host name verifier to do it's own verification first
        if (HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession) == false) {
            // It failed, maybe the host name was a custom one?
            try {
                java.security.cert.Certificate certificate = sslSession.getPeerCertificates()[0];
                CertDetails certDetails = CertDetails.createFromDerEncoded(certificate.getEncoded());
                if (!certDetails.isAcceptedForServer(hostname)) {
                    if (listener != null) {
                        listener.onFailVerifyHostname(hostname, certDetails);
                    }
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    @Override   // HostnameVerifier
    public boolean verify(String hostname, SSLSession sslSession) {
        return verifyHost(hostname, sslSession, mListener);
    }


    /**
     * Builds a trust manager from the default TrustManagerFactory algorithm, initialised with a
     * null KeyStore so it uses the platform's default trust store, and reports whether that
     * manager accepts the chain. If setup throws, the error is logged and the reference stays
     * null, so the second try throws and the method returns false. A rejection of the chain also
     * returns false instead of propagating.
     */
    protected boolean isServerTrustedBySystem(java.security.cert.X509Certificate[] chain, String authType) {
        X509TrustManager x509HostTrustManager = null;
        try {
            TrustManagerFactory factory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // This factory is defaulted to the system's trust store
            factory.init((KeyStore) null);

            // The first trust manager from the factory is cast to X509TrustManager; a failed cast
            // is caught by the handler below.
            x509HostTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
        } catch (Exception e) {
            logger.logError(TAG, e);
        }

        try {
            x509HostTrustManager.checkServerTrusted(chain, authType);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
