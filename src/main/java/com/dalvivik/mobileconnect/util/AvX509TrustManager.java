/*
 * Decides whether a TLS server certificate chain is accepted, and whether a host name fits a
 * session, by trying several sources in turn. Each checkServerTrusted variant first asks the
 * platform's default trust manager, then one built from the key store given to the constructor,
 * and lastly compares a digest of the leaf certificate with an optional pinned fingerprint. The
 * first source that accepts ends the check, and a CertificateException is thrown only when all
 * three refuse. verify() applies the same pin, then the default HTTPS host name verifier, then an
 * equality test of the leaf against the local store's accepted issuers, all using state fixed in
 * init().
 */
package com.dalvivik.mobileconnect.util;

import com.dalvivik.mobileconnect.logging.Logger;

import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * An extended X509TrustManager that checks the server chain against the system trust store,
 * then against a local key store, and finally against a pinned SecureHost certificate
 * fingerprint. Also implements the HostnameVerifier interface.
 */
public class AvX509TrustManager extends X509ExtendedTrustManager implements X509TrustManager, HostnameVerifier {

    private static final String TAG = "AvX509TrustManager";
    private static final Logger logger = Logger.getInstance();

    /**
     * Built from the platform's default trust store by passing a null KeyStore to the factory;
     * stays null if the factory fails, since init() only logs that failure.
     */
    private X509TrustManager defaultTrustManager;
    /**
     * Built from the caller's KeyStore; it accepts chains rooted in that store and also supplies
     * the certificates that verify() compares the leaf with.
     */
    private X509TrustManager localTrustManager;
    
    /**
     * Pinned digest of the expected leaf certificate, compared ignoring case; null turns the
     * pinning step off in the server checks and in verify().
     */
    private String fingerprint;
    /**
     * Digest name handed to Util.getFingerprint, either SHA-1 or SHA-256 as chosen in init().
     */
    private String algorithm;
    
    /**
     * Set by a server check that reaches the pinning step, to whether the leaf digest matched.
     */
    private boolean trusted;

    /**
     * Builds a manager without pinning, so only the two trust stores and the default host name
     * check can accept a server.
     */
    public AvX509TrustManager(KeyStore keyStore) {
    	init(keyStore, null, null);
    }
    
    public AvX509TrustManager(KeyStore keyStore, String fingerprint, String algorithm) {
        init(keyStore, fingerprint, algorithm);
    }
    
    /**
     * Each factory has its own try block, so a failure building one manager is logged and the
     * other is still built; only the first manager each factory returns is kept.
     */
    private void init(KeyStore keyStore, String fingerprint, String algorithm) {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore)null);
            defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
        } catch (Exception e) {
        	logger.logError(TAG, e);
        }    	
    	
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            localTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
        } catch (Exception e) {
        	logger.logError(TAG, e);
        }
        
        this.fingerprint = fingerprint;
        // Only a case-insensitive "sha1" selects SHA-1; null or any other text, e.g. "md5" or
        // "SHA-512", falls back to SHA-256.
        this.algorithm = algorithm != null 
        		&& algorithm.equalsIgnoreCase("sha1") ? "SHA-1" : "SHA-256";
    }
    
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    	logger.logDebug(TAG, "checkClientTrusted() chain<" + chain + "> authType<" + authType + ">");
    }

    /**
     * Each tier returns at once on success, so a chain the platform trusts never reaches the local
     * store or the pin. Only a CertificateException from the default manager moves on, while any
     * Exception from the local manager is caught and kept for the final error.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    	logger.logDebug(TAG, "checkServerTrusted() chain<" + chain + "> authType<" + authType + ">");
    	try {
    		defaultTrustManager.checkServerTrusted(chain, authType);
    		return;
    	} catch (CertificateException ce) {
    		// Fall back to the local trust store
    	}
    	
    	Exception localException;
    	try {
    		localTrustManager.checkServerTrusted(chain, authType);
    		return;
    	} catch (Exception e) {
    		localException = e;
    	}
    	
    	// The pin is matched against chain[0] alone, so a leaf whose digest equals fingerprint is
    	// accepted although both stores refused the chain.
    	if (fingerprint != null) {
    		String hexHash = Util.getFingerprint(chain[0], algorithm);
    		trusted = fingerprint.equalsIgnoreCase(hexHash);
    		if (trusted) {
    	    	logger.logDebug(TAG, "checkServerTrusted: Fingerprint match for SecureHost");
    			return;
    		}
    	}
    	
    	logger.logDebug(TAG, "checkServerTrusted: Verification failed");
    	// The thrown error carries the cause of the local manager's exception rather than that
    	// exception, so its cause may be null.
    	throw new CertificateException("Certificate is not trusted", localException.getCause());
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
    	logger.logDebug(TAG, "getAcceptedIssuers() Called");
        // An empty array is returned each time, whatever the stores hold.
        return new X509Certificate[0];
    }

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType,
			Socket socket) throws CertificateException {
		
    	logger.logDebug(TAG, "checkClientTrusted() chain<" + chain + "> authType<" + authType + "> socket<" + socket + ">");
	}

	/**
	 * Same three-tier order as the two-argument check; the socket is only logged and the delegates
	 * get the two-argument form.
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType,
			Socket socket) throws CertificateException {

    	logger.logDebug(TAG, "checkServerTrusted() chain<" + chain + "> authType<" + authType + "> socket<" + socket + ">");
    	try {
    		defaultTrustManager.checkServerTrusted(chain, authType);
    		return;
    	} catch (CertificateException ce) {
    		// Fall back to the local trust store
    	}
    	
    	Exception localException;
    	try {
    		localTrustManager.checkServerTrusted(chain, authType);
    		return;
    	} catch (Exception e) {
    		localException = e;
    	}
    	
    	if (fingerprint != null) {
    		String hexHash = Util.getFingerprint(chain[0], algorithm);
    		trusted = fingerprint.equalsIgnoreCase(hexHash);
    		if (trusted) {
    	    	logger.logDebug(TAG, "checkServerTrusted: Fingerprint match for SecureHost");
    			return;
    		}
    	}
    	
    	logger.logDebug(TAG, "checkServerTrusted: Verification failed");
    	throw new CertificateException("Certificate is not trusted", localException.getCause());		
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType,
			SSLEngine engine) throws CertificateException {

    	logger.logDebug(TAG, "checkClientTrusted() chain<" + chain + "> authType<" + authType + "> engine<" + engine + ">");
    	
	}

	/**
	 * Same three-tier order as the other server checks; the engine is only logged and is not
	 * passed to the delegates.
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType,
			SSLEngine engine) throws CertificateException {

    	logger.logDebug(TAG, "checkServerTrusted() chain<" + chain + "> authType<" + authType + "> engine<" + engine + ">");
    	try {
    		defaultTrustManager.checkServerTrusted(chain, authType);
    		return;
    	} catch (CertificateException ce) {
    		// Fall back to the local trust store
    	}
    	
    	Exception localException;
    	try {
    		localTrustManager.checkServerTrusted(chain, authType);
    		return;
    	} catch (Exception e) {
    		localException = e;
    	}
    	
    	if (fingerprint != null) {
    		String hexHash = Util.getFingerprint(chain[0], algorithm);
    		trusted = fingerprint.equalsIgnoreCase(hexHash);
    		if (trusted) {
    	    	logger.logDebug(TAG, "checkServerTrusted: Fingerprint match for SecureHost");
    			return;
    		}
    	}
    	
    	logger.logDebug(TAG, "checkServerTrusted: Verification failed");
    	throw new CertificateException("Certificate is not trusted", localException.getCause());		
	}

	/**
	 * The short-circuit asks the default verifier only when the pin does not match. Failing both,
	 * the leaf is compared with each certificate the local store accepts, so a server whose own
	 * certificate sits in that store passes without a host name match.
	 */
	@Override
	public boolean verify(String hostname, SSLSession session) {
		
    	logger.logDebug(TAG, "verify() host<" + hostname + "> session<" + session + ">");
		
		boolean verified = matchesFingerprint(session)
				|| HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		
		if (!verified) {
			
			Certificate[] serverCerts = null;
			
			// If the peer is unverified the error is logged and serverCerts stays null, which
			// skips the loop and leaves the result false.
			try {
				serverCerts = session.getPeerCertificates();
			} catch (SSLPeerUnverifiedException snve) {
		    	logger.logError(TAG, snve);
			}

			X509Certificate[] trustedCerts = localTrustManager.getAcceptedIssuers();
			
			if (trustedCerts != null && serverCerts != null) {
				for (X509Certificate cert : trustedCerts) {
					// Certificate.equals compares encoded forms, so only an identical certificate
					// counts, not one signed by a stored issuer.
					if (cert.equals(serverCerts[0])) {
						verified = true;
						break;
					}
				}
			}
		}
		
		return verified;
	}

	/**
	 * Returns false rather than throwing when no pin is set, session is null, the leaf is missing
	 * or not X.509, or reading certificates or hashing fails (that failure is logged).
	 */
	private boolean matchesFingerprint(SSLSession session) {
		if (fingerprint == null || session == null) {
			return false;
		}
		try {
			Certificate[] certs = session.getPeerCertificates();
			if (certs != null && certs.length > 0 && certs[0] instanceof X509Certificate) {
				String hexHash = Util.getFingerprint((X509Certificate) certs[0], algorithm);
				return fingerprint.equalsIgnoreCase(hexHash);
			}
		} catch (Exception e) {
			logger.logError(TAG, e);
		}
		return false;
	}
}
