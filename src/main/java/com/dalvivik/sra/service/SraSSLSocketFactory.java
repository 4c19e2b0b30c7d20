/*
 * Builds TLS sockets for one connection. The constructor creates a TLS context from a KeyChain
 * client key manager for the alias and the given trust manager, and stores its socket factory in
 * the inherited delegate. createSocket first lets the SocketHelper replace the underlying socket
 * with a newly bound and protected one, then hands it to the parent. configureSocket limits
 * enabled protocols and cipher suites to the Util lists, sets SNI when a name was given, and gives
 * the trust manager the target host and port. It then protects the socket when needed and starts
 * the handshake, recording the local address once the handshake completes.
 */
package com.dalvivik.sra.service;

import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.ui.SraVpnServiceManager;
import com.dalvivik.mobileconnect.util.MCSSLSocketFactory;
import com.dalvivik.mobileconnect.util.Util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.Collections;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

public class SraSSLSocketFactory extends MCSSLSocketFactory {

    private static final String TAG = "SraSSLSocketFactory";

    private static final Logger logger = Logger.getInstance();

    /**
     * Decides whether a socket must be protected and supplies the bind address and timeouts for
     * the replacement socket; a null helper leaves every socket as given.
     */
    public interface SocketHelper {
        boolean socketNeedProtect(Socket socket);
        void protectSocket(Socket socket);
        SocketAddress localBindAddr();
        int getReadTimeout();
        int getConnectTimeout();
    }

    // Certificate TrustManager
    private final SraX509TrustManager mTrustManager;
    private SocketHelper mSocketHelper;
    private String mSNIHostName;

    /**
     * Created while the object is built; getInstance can throw NoSuchAlgorithmException, which the
     * constructor declares.
     */
    SSLContext mSslContext = SSLContext.getInstance("TLS");
    /**
     * Null until a handshake completes, then overwritten by each later handshake;
     * SraHttpClientManager.cacheLocalAddr reads it.
     */
    private InetAddress mCachedLocalAddr = null;

    public SraSSLSocketFactory(
            SraX509TrustManager trustManager,
            String alias,
            SocketHelper socketHelper,
            String sni) throws NoSuchAlgorithmException, KeyManagementException {
        mTrustManager = trustManager;
        mSocketHelper = socketHelper;
        mSNIHostName = sni;

        KeyManager keyManagers;

        // A null alias still yields a usable context, but without a client certificate. A
        // CertificateException is rethrown from this constructor as a KeyManagementException.
        try {
            keyManagers = SraClientCertKeyManager.fromAlias(
                    SraVpnServiceManager.getInstance().getAppContext(), alias);

            // Create SSL context object
            mSslContext.init(
                    new KeyManager[] {keyManagers},
                    new TrustManager[] {mTrustManager},
                    new SecureRandom());

            // The parent's delegate now comes from this context, so its sockets use the client key
            // manager and trust manager set up above.
            delegate = mSslContext.getSocketFactory();

        } catch (CertificateException e) {
            throw new KeyManagementException(e);
        }
    }

    /**
     *  Configures supported protocols, cipher suites and SNI for MobileConnect.
     **/
    @Override
    protected Socket configureSocket(Socket socket, String host, int port) throws IOException {
        logger.logDebug(TAG, "configureSocket");

        if (socket instanceof SSLSocket) {
            logger.logDebug(TAG, "Configuring SSL protocols");
            SSLSocket sslSocket = (SSLSocket) socket;
            String[] supportedProtocols = sslSocket.getSupportedProtocols();
            // The enabled protocols are whatever Util.getSupportedSSLConstants returns for the
            // socket's supported list and Util.MCSSLProtocols; cipher suites follow the same
            // pattern.
            sslSocket.setEnabledProtocols(Util.getSupportedSSLConstants(
                    supportedProtocols, Util.MCSSLProtocols));

            logger.logDebug(TAG, "Configuring SSL cipher suites");
            String[] supportedCipherSuites = sslSocket.getSupportedCipherSuites();
            sslSocket.setEnabledCipherSuites(Util.getSupportedSSLConstants(
                    supportedCipherSuites, Util.MCSSLCipherSuites));

            // With no name given, the socket keeps its default server-name setting.
            if (mSNIHostName != null) {
                SSLParameters sslParameters = sslSocket.getSSLParameters();
                sslParameters.setServerNames(Collections.singletonList(new SNIHostName(mSNIHostName)));
                sslSocket.setSSLParameters(sslParameters);

                logger.logDebug(TAG, "set SNI " + mSNIHostName);
            }

            // Set before the handshake starts, so the trust manager's checks see this connection's
            // target.
            mTrustManager.setServerHost(host, port);

            sslSocket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
                @Override
                public void handshakeCompleted(HandshakeCompletedEvent handshakeCompletedEvent) {
                    logger.logDebug(TAG, "Using SSL protocol: " + handshakeCompletedEvent.getSession().getProtocol());
                    logger.logDebug(TAG, "Using SSL cipher: " + handshakeCompletedEvent.getCipherSuite());
                    mCachedLocalAddr = handshakeCompletedEvent.getSocket().getLocalAddress();
                }
            });

            if (mSocketHelper != null && mSocketHelper.socketNeedProtect(socket)) {
                mSocketHelper.protectSocket(socket);
            }

            // Blocks until the handshake finishes; a failure propagates as an IOException from
            // this method.
            sslSocket.startHandshake();
        }

        return socket;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        // On a cache hit from createTlsSocket the host is an address literal, so resolving it
        // needs no DNS query.
        Socket newSocket = prepareSocket(socket, InetAddress.getByName(host), port);
        return super.createSocket(newSocket, host, port, autoClose);
    }

    public InetAddress getCachedLocalAddr() {
        return mCachedLocalAddr;
    }

    // Replaces the socket by a new protected one when the helper requires it
    private Socket prepareSocket(Socket socket, InetAddress inetAddr, int port) throws IOException {
        boolean bindSocket = false;

        if (mSocketHelper == null) {
            return socket;
        }

        // Only when protection is needed is the caller's connected socket closed and a new socket
        // made, bound to the helper's local address, protected, given the helper's read timeout,
        // and then connected to the same address and port.
        if (mSocketHelper.socketNeedProtect(socket)) {
            bindSocket = true;
        } else {
            return socket;
        }

        socket.close();

        Socket retSocket = null;

        if (bindSocket) {
            try {
                retSocket = new Socket();

                retSocket.bind(mSocketHelper.localBindAddr());
                mSocketHelper.protectSocket(retSocket);

                retSocket.setSoTimeout(mSocketHelper.getReadTimeout());
                retSocket.connect(new InetSocketAddress(inetAddr, port),
                        mSocketHelper.getConnectTimeout());
            } catch (IOException e) {
                // The new socket is closed on failure before the exception is rethrown, and the
                // caller's socket is already closed by then.
                retSocket.close();
                throw e;
            }
        }

        return retSocket;
    }
}
