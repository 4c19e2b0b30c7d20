package com.dalvivik.connect.util;

import com.dalvivik.connect.api.SecureHost;
import com.dalvivik.mobileconnect.MobileConnectApplication;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.ui.AvVpnServiceManager;
import com.dalvivik.mobileconnect.util.AvX509TrustManager;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/**
 * Checks one secure host: true when a TLS connection to it can be made and its certificate is
 * the pinned one (or otherwise trusted for that host name), as AvX509TrustManager decides with
 * the host's fingerprint and algorithm. Any failure, an unreachable host included, gives false.
 */
public class SecureHostDetector implements Callable<Boolean> {

    private static final String TAG = "SecureHostDetector";
    private static final Logger logger = Logger.getInstance();

    private static final int DEFAULT_PORT = 443;
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final SecureHost mSecureHost;

    public SecureHostDetector(SecureHost secureHost) {
        mSecureHost = secureHost;
    }

    @Override
    public Boolean call() {
        String host = mSecureHost.getHost();
        int port = (mSecureHost.getPort() > 0) ? mSecureHost.getPort() : DEFAULT_PORT;
        boolean detected = false;

        try {
            MobileConnectApplication application = (MobileConnectApplication)
                    AvVpnServiceManager.getInstance().getAppContext().getApplicationContext();
            AvX509TrustManager trustManager = new AvX509TrustManager(application.getTrustStore(),
                    mSecureHost.getFingerprint(), mSecureHost.getAlgorithm());

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] { trustManager }, new SecureRandom());

            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                socket.setSoTimeout(CONNECT_TIMEOUT_MS);
                SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, true);
                try {
                    // The trust manager rejects an untrusted chain during the handshake
                    sslSocket.startHandshake();
                    detected = trustManager.verify(host, sslSocket.getSession());
                } finally {
                    sslSocket.close();
                }
            } finally {
                socket.close();
            }
        } catch (Exception e) {
            logger.logError(TAG, e);
        }

        logger.logDebug(TAG, "SecureHost " + mSecureHost + " detected:[" + detected + "]");
        return detected;
    }
}
