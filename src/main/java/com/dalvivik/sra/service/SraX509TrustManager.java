/*
 * Adds hostname checks for SRA connections to a shared X509 trust manager. verifyHostname puts
 * brackets around bare IPv6 literals and prefers a name cached by SraHttpClientManager before
 * calling the inherited verifyHost. verify runs that check and, on success, records the accepted
 * certificate for the server name and for a second form of it.
 */
package com.dalvivik.sra.service;

import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.util.MCX509TrustManager;
import com.dalvivik.mobileconnect.util.TrustManagerListener;

import javax.net.ssl.SSLSession;

public class SraX509TrustManager extends MCX509TrustManager {

    private static final String TAG="SraX509TrustManager";
    private static final Logger logger = Logger.getInstance();

    public boolean verifyHostname(String host, SSLSession session, TrustManagerListener listener) {
        // wrap IPv6 addresses in brackets
        if ( host.length() - host.replaceAll(":", "").length() > 1 && !host.contains("[")) {
            host = "[" + host + "]";
        }

        logger.logDebug(TAG,"verifying host name: " + host);

        // a hostname set in the cache overrides the default
        String SNIHostnameFromCache = SraHttpClientManager.getHostnameFromCache(this, host);
        if (SNIHostnameFromCache != null) {
            logger.logDebug(TAG,"verify hostname from cache (" + host + "->" + SNIHostnameFromCache + ")");
            return verifyHost(SNIHostnameFromCache, session, listener);
        }
        return verifyHost(host, session, listener);
    }

    @Override
    public
    boolean verify(String hostname, SSLSession session) {
        if (verifyHostname(hostname, session,mListener)) {
            if (mServerHostname != null) {

                // wrap IPv6 addresses in brackets
                String lname;
                if ( mServerHostname.length() - mServerHostname.replaceAll(":", "").length() > 1 &&
                        !mServerHostname.contains("[")) {
                    lname = "[" + mServerHostname + "]";
                } else {
                    lname = mServerHostname;
                }
                // A negative port is left off: "[fe80::1]" with port 443 gives "[fe80::1]:443",
                // and with port -1 just "[fe80::1]".
                String IPForm = lname + ((mServerPort >= 0) ?  ":" + mServerPort : "" );


                // The cache is looked up with the hostname passed in, not with mServerHostname; a
                // hit replaces the host:port form.
                String SNIHostnameFromCache = SraHttpClientManager.getHostnameFromCache(this, hostname);
                if (SNIHostnameFromCache != null) {
                    lname = SNIHostnameFromCache;
                }
                else
                    lname = IPForm;

                // With no cert details nothing is recorded, yet verify still returns true.
                if (getTrustedServerCertDetails() != null) {
                    getTrustedServerCertDetails().acceptForServer(mServerHostname);
                    // also accept the host with port, or the cached hostname
                    getTrustedServerCertDetails().acceptForServer(lname);
                }
            }
            return true;
        } else {
            return false;
        }
    }
}
