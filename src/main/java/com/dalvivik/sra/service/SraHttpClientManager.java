/*
 * Opens HTTPS connections and raw TLS sockets, keeps one process-wide cookie store, and keeps a
 * static cache of hostname-to-address resolutions. cacheHostname fills the cache. For
 * virtual-domain targets, initSSL and createTlsSocket connect to the cached address instead of the
 * name, while still sending the name as SNI. They then record in a reference table which
 * SraX509TrustManager reached which address for which name, so getHostnameFromCache can map an
 * address back to its name for that trust manager. clearHostnameCacheReference drops one
 * connection's entries, and clearHostnameCache empties both maps. Each connection gets its own
 * trust manager and SraSSLSocketFactory, built with the socket helper last passed to
 * setSocketHelper.
 */
package com.dalvivik.sra.service;

import android.net.Uri;
import android.security.KeyChain;
import android.text.TextUtils;

import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.ui.SraVpnServiceManager;
import com.dalvivik.mobileconnect.util.TrustManagerListener;
import com.dalvivik.mobileconnect.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SraHttpClientManager {

    /**
     * 120000 ms, which is two minutes; createTlsSocket uses it as both the connect timeout and the
     * read timeout.
     */
    public static final int HTTP_READ_TIMEOUT = 120 * 1000;

    private static final String TAG = "SraHttpClientManager";
    private static final Logger logger = Logger.getInstance();

    // Cache the hostname resolution.
    // Key: hostname, Value: ip address
    private static Map<String, InetAddress> mHostResolutionCache = new HashMap<>();

    // Cache the hostname resolution's reference.
    // Key: hostname resolution, Value: map, its key: hostname verifier,
    // value: hostname
    private static Map<String, Map<SraX509TrustManager, String>> mHostResolutionCacheReferenceTable
            = new HashMap<>();

    /**
     * The static block installs this manager as the default CookieHandler, so HttpURLConnection
     * stores and sends cookies through it without extra code.
     */
    private static CookieManager mCookieManager = new CookieManager();
    private static SraSSLSocketFactory.SocketHelper mSocketHelper = null;
    /**
     * Null until cacheLocalAddr finds a recorded address; getCachedLocalAddr then builds a
     * wildcard-address InetSocketAddress.
     */
    private static InetAddress mLocalAddr = null;

    static {
        CookieHandler.setDefault(mCookieManager);
    }

    /**
     * Returns the local address the connection's SraSSLSocketFactory recorded at its last
     * completed handshake; it is null for any other factory or before a handshake has finished.
     */
    private static InetAddress getFactoryCachedLocalAddr(HttpsURLConnection urlConnection) {
        SSLSocketFactory sslSocketFactory = urlConnection.getSSLSocketFactory();
        if (sslSocketFactory != null && sslSocketFactory instanceof SraSSLSocketFactory) {
            return ((SraSSLSocketFactory) sslSocketFactory).getCachedLocalAddr();
        }

        return null;
    }

    /**
     * Must run after the connection's handshake has completed, otherwise the stored address is
     * null.
     */
    public static void cacheLocalAddr(HttpsURLConnection urlConnection) {
        mLocalAddr = getFactoryCachedLocalAddr(urlConnection);
    }

    public static SocketAddress getCachedLocalAddr(int port) {
        return new InetSocketAddress(mLocalAddr, port);
    }

    // Cache the hostname resolution
    public static void cacheHostname(String hostname) {
        String urlString = hostname;

        // The scheme is added so Uri.parse reads a bare "host:port" as an authority; for example
        // "gw.example.com:8443" yields host "gw.example.com" instead of a scheme named
        // "gw.example.com".
        if (!hostname.contains("://")) {
            urlString = "https://" + hostname;
        }

        String host = Uri.parse(urlString).getHost();

        if (host == null || host.isEmpty()) {
            return;
        }

        InetAddress addr = null;
        try {
            // A lookup failure is only logged and leaves the cache unchanged; a success overwrites
            // any earlier entry for the same host.
            addr = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            logger.logError(TAG, "The IP address cannot be resolved for " + host);
        }

        if (addr != null) {
            logger.logDebug(TAG, "Cache the hostname resolution: "
                    + host + "->" + addr.getHostAddress());
            mHostResolutionCache.put(host, addr);
        }
    }

    public static void clearHostnameCache() {
        mHostResolutionCache.clear();
        mHostResolutionCacheReferenceTable.clear();
    }

    // Resolve the host by the hostname resolution cache, falling back to DNS.
    // The returned value is an IP address or a domain name. It's an IPv6 address
    // only when the address family is IPv6, which need to be put into the
    // square brackets.
    public static String resolveHost(String host) {
        String newHost = host;

        if (host == null) {
            return null;
        }

        String urlString = host;

        if (!host.contains("://")) {
            urlString = "https://" + host;
        }

        newHost = Uri.parse(urlString).getHost();

        // When no host can be parsed, the null or empty host is returned, not the original input.
        if (newHost == null || newHost.isEmpty()) {
            return newHost;
        }

        InetAddress addr = getAddressFromCache(newHost);

        if (addr == null) {
            try {
                addr = InetAddress.getByName(newHost);
            } catch (UnknownHostException e) {
                logger.logError(TAG, "The IP address cannot be resolved for " + newHost);
            }
        }

        if (addr != null && addr.getHostAddress() != null) {
            if (addr instanceof Inet6Address) {
                newHost = "[" + addr.getHostAddress() + "]";
            } else {
                newHost = addr.getHostAddress();
            }
        }

        return newHost;
    }

    private static InetAddress getAddressFromCache(String hostname){
        return mHostResolutionCache.get(hostname);
    }

    /**
     * Looks only in the cache, with no DNS lookup; on a miss it returns the input unchanged, so
     * callers detect a hit by the result differing from the argument.
     */
    private static String resolveHostnameFromCache(String hostname) {

        String newHostName = hostname;

        InetAddress addr = mHostResolutionCache.get(hostname);

        if (addr != null && addr.getHostAddress() != null) {
            if (addr instanceof Inet6Address) {
                newHostName = "[" + addr.getHostAddress() + "]";
            } else {
                newHostName = addr.getHostAddress();
            }
        }

        return newHostName;
    }

    /**
     * Two-level map: resolved address, then trust manager, then hostname. One address can
     * therefore stand for different hostnames on different connections without either overwriting
     * the other.
     */
    private static void referHostnameCache(
            SraX509TrustManager hostnameVerifier,
            String hostResolution,
            String hostname) {

        Map<SraX509TrustManager, String> hostMap
                = mHostResolutionCacheReferenceTable.get(hostResolution);

        if (hostMap != null) {
            hostMap.put(hostnameVerifier, hostname);
        } else {
            hostMap = new HashMap<>();
            hostMap.put(hostnameVerifier, hostname);

            mHostResolutionCacheReferenceTable.put(hostResolution, hostMap);
        }
    }

    /**
     * Null when the address is unknown or this trust manager never registered under it.
     */
    public static String getHostnameFromCache(SraX509TrustManager verifier, String hostResolution) {

        Map<SraX509TrustManager, String> hostMap
                = mHostResolutionCacheReferenceTable.get(hostResolution);

        if (hostMap != null) {
            return hostMap.get(verifier);
        }

        return null;
    }

    /**
     * Expects a connection made by initSSL, whose verifier is an SraX509TrustManager; any other
     * verifier makes the cast throw ClassCastException. Address entries left with no managers are
     * removed with them.
     */
    public static void clearHostnameCacheReference(HttpsURLConnection mUrlConnection) {
        Iterator iterator = mHostResolutionCacheReferenceTable.entrySet().iterator();
        SraX509TrustManager verifier = (SraX509TrustManager) mUrlConnection.getHostnameVerifier();

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Map<SraX509TrustManager, String> hostMap =
                    (Map<SraX509TrustManager, String>) entry.getValue();

            hostMap.remove(verifier);

            if (hostMap.isEmpty()) {
                iterator.remove();
            }
        }
    }

    /**
     * Read only when a factory is built, so a change affects connections created afterwards.
     */
    public static void setSocketHelper(SraSSLSocketFactory.SocketHelper socketHelper) {
        mSocketHelper = socketHelper;
    }

    public static HttpsURLConnection initSSL(
            String url,
            String server,
            TrustManagerListener listener,
            String alias,
            boolean isVirtualDomain) throws NoSuchAlgorithmException, KeyManagementException, IOException {
        String connectUrl = url;
        String host = null;
        String sni = null;
        String hostResolution = null;
        boolean addHostnameToCache = false;

        // Replace the hostname by the hostname resolution cache.
        // IPv6 address has multiple colons.
        if (isVirtualDomain && (server.length() - server.replaceAll(":", "").length()) <= 1) {
            if (server.contains(":")) {
                host = server.substring(0, server.indexOf(":"));
                sni = host;
            } else {
                host = server;
                sni = host;
            }

            hostResolution = resolveHostnameFromCache(host);

            if (!host.equals(hostResolution)) {
                addHostnameToCache = true;

                logger.logDebug(TAG, "replace the server name by the hostname resolution cache.");

                connectUrl = url.replace(host, hostResolution);
            }
        }

        logger.logDebug(TAG, "connect to: " + connectUrl);

        URL urlObj = new URL(connectUrl);
        HttpsURLConnection urlConnection = (HttpsURLConnection)urlObj.openConnection();

        SraX509TrustManager verifier = new SraX509TrustManager();
        verifier.setListener(listener);
        // The same verifier object is both trust manager and hostname verifier, and it is the key
        // registered in the reference table for this connection.
        urlConnection.setSSLSocketFactory(new SraSSLSocketFactory(verifier, alias, mSocketHelper, sni));
        urlConnection.setHostnameVerifier(verifier);

        urlConnection.setRequestProperty("User-Agent", Util.getUserAgentString());

        urlConnection.setUseCaches(false);

        if (addHostnameToCache) {
            // Cookies are looked up by the original URL, because the connection now targets an
            // address the stored cookie domains would not match; an empty store yields an empty
            // header.
            String cookie = TextUtils.join(";", mCookieManager.getCookieStore()
                    .get(URI.create(url)));
            urlConnection.setRequestProperty("Cookie", cookie);

            // add referred hostname to cache
            referHostnameCache(verifier, hostResolution, host);
        }

        if (isVirtualDomain) {
            // Sent for every virtual-domain connection, port included, so the server sees the name
            // even when the URL holds an address.
            urlConnection.setRequestProperty("host", server);
        }

        return urlConnection;
    }

    public static SSLSocket createTlsSocket(
            String host,
            int port,
            TrustManagerListener listener,
            String alias,
            boolean isVirtualDomain
    ) throws NoSuchAlgorithmException, KeyManagementException, IOException {
        String connectHost = host;
        int connectPort = port;
        String sni;

        if (port <= 0) {
            // Port 443 is the fallback; a port inside the host string overrides both. For example,
            // "gw.example.com:8443" with port 0 connects to 8443.
            connectPort = 443;
        }

        String urlString = host;

        if (!host.contains("://")) {
            urlString = "https://" + host;
        }

        Uri uri = Uri.parse(urlString);

        if (uri.getHost() != null) {
            connectHost = uri.getHost();
        }

        if (uri.getPort() > 0) {
            connectPort = uri.getPort();
        }

        boolean addHostnameToCache = false;

        InetAddress serverAddr = null;
        String hostResolution = null;

        // Replace the hostname by the resolved IP if it's in the hostname
        // resolution cache.
        if (isVirtualDomain) {
            // Only a cache hit turns on the rewrite; here hostResolution holds the hostname, not
            // the address.
            serverAddr = getAddressFromCache(connectHost);

            if (serverAddr != null) {
                addHostnameToCache = true;
                hostResolution = connectHost;
            }
        }

        if (serverAddr == null) {
            // Without a cache hit, a plain lookup runs and UnknownHostException propagates to the
            // caller.
            serverAddr = InetAddress.getByName(connectHost);
        }

        String hostAddress = serverAddr.getHostAddress();

        if (hostResolution == null && !connectHost.equals(hostAddress)) {
            sni = connectHost;
        } else if (!connectHost.equals(hostAddress)) {
            sni = hostResolution;
        } else {
            sni = null;
        }

        if (addHostnameToCache) {
            // On a hit, the factory receives the address as host, and the reference table below
            // maps that address back to the name.
            connectHost = hostAddress;
        }

        SraX509TrustManager manager = new SraX509TrustManager();
        manager.setListener(listener);
        SraSSLSocketFactory factory = new SraSSLSocketFactory(manager, alias, mSocketHelper, sni);

        Socket socket = new Socket();

        SSLSocket sslSocket;
        try {
            socket.connect(new InetSocketAddress(serverAddr, connectPort), HTTP_READ_TIMEOUT);
            socket.setSoTimeout(HTTP_READ_TIMEOUT);

            // The factory may close this socket and return one on a freshly protected socket;
            // autoClose makes closing the TLS socket close the one beneath it.
            sslSocket = (SSLSocket)
                    factory.createSocket(socket, connectHost, connectPort, true);
        } catch (IOException | RuntimeException e) {
            // Closing the plain socket on failure keeps its descriptor from leaking, and the
            // exception is rethrown unchanged.
            socket.close();
            throw e;
        }

        // Registered only after the TLS socket was created without error, so a failed attempt
        // leaves no reference behind.
        if (addHostnameToCache) {
            // add referred hostname to cache
            referHostnameCache(manager, hostAddress, hostResolution);
        }

        return sslSocket;
    }

    public static void post(HttpsURLConnection urlConnection, String data) throws IOException {
        // Output has to be enabled before getOutputStream is called. The response is not read
        // here; callers use readResponseContent afterwards.
        urlConnection.setDoOutput(true);
        urlConnection.setRequestMethod("POST");
        // The declared length is the byte count of the encoded data, not its character count.
        urlConnection.setRequestProperty("Content-length",
                Integer.toString(data.getBytes().length));
        urlConnection.setRequestProperty("Content-Type",
                "application/x-www-form-urlencoded; charset=utf-8");

        DataOutputStream writer = new DataOutputStream(urlConnection.getOutputStream());
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(writer,"UTF-8"));

        out.write(data);
        out.close();

        writer.close();
    }

    public static String get(HttpsURLConnection urlConnection) throws IOException {
        urlConnection.setRequestMethod("GET");
        return readResponseContent(urlConnection);
    }

    public static String readResponseContent(HttpsURLConnection urlConnection) throws IOException {
        InputStream inputStream = urlConnection.getInputStream();
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

        StringBuilder content = new StringBuilder();
        String line = "";

        try {
            // readLine strips line breaks, so a body of "a\nb" comes back as "ab".
            while ((line = in.readLine()) != null) {
                content.append(line);
            }
        } finally {
            in.close();
        }

        return content.toString();
    }

    /**
     * Returns the value of the first cookie with that name in any domain, or null. For the "swap"
     * cookie only the name is logged, so its value never reaches the log.
     */
    public static String getCookie(String name) {
        if (name == null) {
            return null;
        }

        List<HttpCookie> cookies = mCookieManager.getCookieStore().getCookies();

        for (HttpCookie cookie : cookies) {
            if (name.equals(cookie.getName())) {
                if (name.equals("swap")) {
                    // Only the name is logged for the swap cookie.
                    logger.logDebug(TAG, "Find the cookie: " + name);
                } else {
                    logger.logDebug(TAG, "Find the cookie: " + cookie);
                }

                return cookie.getValue();
            }
        }

        return null;
    }

    public static void addCookie(String name, String value, String domain, String path) {
        HttpCookie cookie = new HttpCookie(name, value);

        // Any port is stripped from the domain; for example "gw.example.com:8443" is stored as
        // "gw.example.com". The path is appended directly after it, so it should start with "/"; a
        // URI that cannot be built drops the cookie after printing the trace.
        if (domain.indexOf(':') >= 0) {
            cookie.setDomain(domain.substring(0, domain.indexOf(':')));
        } else {
            cookie.setDomain(domain);
        }

        cookie.setPath(path);
        cookie.setVersion(0);

        try {
            mCookieManager.getCookieStore().add(
                    new URI("https://" + cookie.getDomain() + cookie.getPath()), cookie);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    public static void clearCookies() {
        mCookieManager.getCookieStore().removeAll();
    }

    /**
     * Only checks that the key for the alias can be read with the app context; the key itself is
     * discarded. Any failure, including a null key, surfaces as an SSLHandshakeException, so
     * callers handle it like a failed handshake.
     */
    public static void requireClientCertificate(String clientCertAlias)
            throws SSLHandshakeException {
        PrivateKey clientKey;

        // Verify the provided client certificate alias is valid and we have access to it
        try {
            clientKey = KeyChain.getPrivateKey(SraVpnServiceManager.getInstance().getAppContext(),
                    clientCertAlias);
        } catch (Exception e) {
            logger.logError(TAG, "private key error: " + clientCertAlias);
            e.printStackTrace();

            throw new SSLHandshakeException("certification path not found");
        }

        if (clientKey == null) {
            throw new SSLHandshakeException("certification path not found");
        }
    }
}
