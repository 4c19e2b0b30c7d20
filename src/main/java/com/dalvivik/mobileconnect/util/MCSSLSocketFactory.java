/*
 * Wraps a delegate SSLSocketFactory, either the platform default or the one from a given
 * SSLContext. Each of its five createSocket overloads passes the new socket through
 * configureSocket before returning it. The cipher-suite queries go straight to the delegate, so
 * they report the delegate's lists rather than the narrowed set that is actually enabled.
 */
package com.dalvivik.mobileconnect.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSL socket factory over a delegate factory. Every socket it creates goes through
 * configureSocket, which enables the app's protocols (Util.MCSSLProtocols) and cipher suites
 * (Util.MCSSLCipherSuites) that the socket supports.
 */
public class MCSSLSocketFactory extends SSLSocketFactory {

    /**
     * Protected, so a subclass can reach the delegate directly.
     */
    protected SSLSocketFactory delegate;

    /**
     * Uses the platform's default SSL socket factory.
     */
    public MCSSLSocketFactory() {
        delegate = (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    public MCSSLSocketFactory(SSLContext sslContext) {
        delegate = sslContext.getSocketFactory();
    }

    /**
     * Called with every socket this factory creates, before it is handed out.
     */
    protected Socket configureSocket(Socket socket, String host, int port) throws IOException {
        // Any socket that is not an SSLSocket is returned unchanged. For an SSLSocket, the
        // socket's own supported list and the app's list are both passed to
        // Util.getSupportedSSLConstants, once for protocols and once for cipher suites.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            sslSocket.setEnabledProtocols(Util.getSupportedSSLConstants(
                    sslSocket.getSupportedProtocols(), Util.MCSSLProtocols));
            sslSocket.setEnabledCipherSuites(Util.getSupportedSSLConstants(
                    sslSocket.getSupportedCipherSuites(), Util.MCSSLCipherSuites));
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket, and autoClose passes through to the
        // delegate.
        return configureSocket(delegate.createSocket(socket, host, port, autoClose), host, port);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return configureSocket(delegate.createSocket(host, port), host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return configureSocket(delegate.createSocket(host, port, localHost, localPort), host, port);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        // getHostName may need a reverse lookup when the address was created without a name.
        return configureSocket(delegate.createSocket(host, port), host.getHostName(), port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return configureSocket(delegate.createSocket(address, port, localAddress, localPort), address.getHostName(), port);
    }
}
