/*
 * Stand-in for the VPN appliance that the app talks to (no appliance can be had here). An HTTPS server on
 * 127.0.0.1 with an ephemeral port and a self-signed certificate, playing one family per run (Family), that
 * answers the requests the app makes from its settings file (stubs/appliance/settings.json: accounts, domains,
 * realms, tunnel type, SSL VPN and WireGuard parameters, routes, DNS, bookmarks) and its own state (sessions,
 * client addresses, licences, registered devices), and checks what it is sent (credentials against the
 * accounts, the session on every later call).
 *
 * Start: Appliance a = Appliance.start(Family.SMA100, Paths.get("stubs/appliance/settings.json"));
 *        a.port(), a.url(), a.stop();   or   java ... com.dalvivik.stub.appliance.Appliance SMA100 <settings>
 *        (prints the port on the first line and serves until killed).
 *
 * Certificate: appliance.p12 beside the settings file (else stubs/appliance/appliance.p12 under the working
 * folder), store and key password "appliance", made once with
 *   keytool -genkeypair -keystore appliance.p12 -storetype PKCS12 -storepass appliance -keypass appliance
 *     -alias appliance -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 36500 -dname "CN=127.0.0.1"
 *     -ext san=ip:127.0.0.1
 *
 * SMA100 / UTM (this file): family detection (GET /__api__/config/realms is 404, GET / carries the Server
 * header; UTM: /sslvpnLogin.html carries the port in serviceObj), the domain list (/sslvpnLogin.html,
 * /cgi-bin/welcome?userLogin=true), /cgi-bin/tunneltype, /cgi-bin/wgconnection (404 without a wireguard section),
 * /cgi-bin/sslvpnclient?launchplatform=... (SSL VPN parameters), /cgi-bin/sessionStatus[?wireguard=true],
 * /cgi-bin/sslvpnclient?gettunnelfailedinfo=yes, /cgi-bin/bookmarkDetails (the "bookmarks" of the settings file as
 * it is at the request; ?requestType=3&bookmarkAccessed=<id> records the opened one), POST /cgi-bin/userLogout.
 * Signing in (POST /cgi-bin/userLogin and its further steps), device registration, end point control: SraSignIn.java.
 * SMA1000: Sma1000Api.java. Both families: the file shares of /cgi-bin/sonicfiles, FileShares.java.
 *
 * The tunnel (what the native stand-ins ask):
 *   SMA100/UTM  GET /cgi-bin/sslvpnclient?tunnel=connect   with Cookie: swap=<session>
 *   SMA1000     GET /__api__/logon/<logonid>/tunnel        (the logon must be licensed, see Sma1000Api)
 * A 200 reply carries the session's tunnel settings in headers (X-Tunnel-Client-IPv4, X-Tunnel-Client-IPv6,
 * X-Tunnel-Route (CIDR, one per header), X-Tunnel-DNS, X-Tunnel-DNS-Suffix, X-Tunnel-MTU, X-Tunnel-All,
 * X-Tunnel-Inactivity-Timeout) and the connection then stays open for the life of the tunnel: the appliance
 * ends it when the session ends (logout, DELETE of the logon, stop) or on dropTunnels(), with an empty frame, and
 * closes it once the client has. Ask with HTTP/1.0 and a Content-Length that outlasts the tunnel (the request's
 * body is the client's packets). An unknown session gets 403.
 * Packets cross the connection both ways as frames, a 2-byte length (big-endian) and an IP packet. WireGuard:
 * UDP to 127.0.0.1 at wireguard.port of the settings (0: a free one; opened at the first /cgi-bin/wgconnection,
 * whose serverPort tells it), each datagram the 32-byte client public key that wgconnection made, then an IP packet
 * or nothing (a handshake, answered with the key alone); a key of no live session gets no answer.
 * On every tunnel, an ICMP echo request (IPv4) to an address inside network.routes is answered with its echo reply
 * (addresses swapped, type 0, checksums computed anew); every other packet is dropped.
 */
package com.dalvivik.stub.appliance;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.interfaces.XECPrivateKey;
import java.security.interfaces.XECPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;

public class Appliance {
    static final String SSLVPN_SERVER = "DalviVik SSL-VPN Web Server";
    static final String UTM_SERVER = "DalviVik";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final char[] STORE_PASSWORD = "appliance".toCharArray();

    final Family family;
    final JsonObject settings;
    final Path settingsPath;
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    final Set<String> registeredDevices = ConcurrentHashMap.newKeySet();
    final SecureRandom random = new SecureRandom();
    private final HttpsServer server;
    private final ExecutorService executor;
    private final Sma1000Api sma1000;
    private final FileShares files;
    private final SraSignIn signIn;
    private final KeyPair wgServerKey;
    private DatagramSocket wgSocket;
    private volatile boolean running = true;

    /** One signed-in user: an SMA100/UTM swap session or an SMA1000 logon. */
    static final class Session {
        final String id;
        JsonObject account;
        JsonObject realm;
        String clientAddress;
        String wgKey; // the client public key of its WireGuard tunnel (Base64)
        boolean alive = true;
        int tunnelGen;
        // SMA1000 logon progress
        int round;
        boolean authenticated;
        List<String> agentKeys;
        boolean agentInfoPosted;
        JsonObject zoneResult;
        String equipmentId;
        boolean registrationPending;
        boolean licensed;
        // SMA100/UTM: the bookmarks opened in this session, in order (bookmarkDetails?bookmarkAccessed=)
        final List<String> accessed = new ArrayList<>();

        Session(String id) {
            this.id = id;
        }

        /** Ends the open tunnel connection of the session (holdTunnel) and keeps the session. */
        synchronized void dropTunnel() {
            tunnelGen++;
            notifyAll();
        }
    }

    private Appliance(Family family, Path settingsPath) throws Exception {
        this.family = family;
        this.settingsPath = settingsPath.toAbsolutePath();
        this.settings = read(this.settingsPath);
        this.sma1000 = new Sma1000Api(this);
        this.files = new FileShares(this);
        this.signIn = new SraSignIn(this);
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("X25519");
        this.wgServerKey = kpg.generateKeyPair();

        KeyStore store = KeyStore.getInstance("PKCS12");
        Path p12 = this.settingsPath.getParent().resolve("appliance.p12");
        if (!Files.exists(p12)) {
            p12 = Paths.get("stubs", "appliance", "appliance.p12");
        }
        try (InputStream in = Files.newInputStream(p12)) {
            store.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        TrustManager[] clientTrust = signIn.clientTrust(this.settingsPath.getParent());
        tls.init(kmf.getKeyManagers(), clientTrust, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(clientTrust == null ? new HttpsConfigurator(tls) : new HttpsConfigurator(tls) {
            @Override
            public void configure(HttpsParameters params) {
                // Client certificates are trusted: every client is asked for one (none is also accepted).
                SSLParameters p = getSSLContext().getDefaultSSLParameters();
                p.setWantClientAuth(true);
                params.setSSLParameters(p);
            }
        });
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "appliance-" + family);
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static Appliance start(Family family, Path settingsPath) throws Exception {
        return new Appliance(family, settingsPath);
    }

    public static Appliance start(Family family, String settingsPath) throws Exception {
        return start(family, Paths.get(settingsPath));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** host:port as a profile's server field takes it. */
    public String address() {
        return "127.0.0.1:" + port();
    }

    public String url() {
        return "https://" + address();
    }

    /** The sessions (SMA1000: logons) that have not ended. */
    public int sessionCount() {
        return sessions.size();
    }

    /** Ends every session (and so every tunnel) and the server. */
    public void stop() {
        running = false;
        endSessions();
        server.stop(0);
        if (wgSocket != null) {
            wgSocket.close();
        }
        executor.shutdownNow();
    }

    /** Ends every session (and so every tunnel) and keeps serving, as when an administrator logs the users out. */
    public void endSessions() {
        for (Session s : sessions.values()) {
            endSession(s);
        }
    }

    /** Closes the open tunnel connections and keeps the sessions, as when the network drops. */
    public void dropTunnels() {
        for (Session s : sessions.values()) {
            s.dropTunnel();
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: Appliance SMA1000|SMA100|UTM <settings.json>");
            System.exit(2);
        }
        Appliance a = start(Family.valueOf(args[0].toUpperCase()), Paths.get(args[1]));
        System.out.println(a.port());
        System.out.flush();
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ plumbing

    /** A request as read: method, path, decoded query, body. */
    static final class Request {
        final HttpExchange ex;
        final String method;
        final String path;
        final Map<String, String> query;
        final String body;
        final byte[] raw;

        Request(HttpExchange ex) throws IOException {
            this.ex = ex;
            this.method = ex.getRequestMethod();
            this.path = ex.getRequestURI().getRawPath();
            this.query = parseForm(ex.getRequestURI().getRawQuery());
            // A GET's body can only be a tunnel's packets, which holdTunnel reads.
            this.raw = "GET".equals(method) ? new byte[0] : ex.getRequestBody().readAllBytes();
            this.body = new String(raw, StandardCharsets.UTF_8);
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        Map<String, String> form() {
            return parseForm(body);
        }

        /** Every value of the named cookie over all Cookie headers (the app may send it twice). */
        List<String> cookies(String name) {
            List<String> values = new ArrayList<>();
            List<String> headers = ex.getRequestHeaders().get("Cookie");
            if (headers == null) {
                return values;
            }
            for (String h : headers) {
                for (String part : h.split("[;,]")) {
                    String c = part.trim();
                    if (c.startsWith(name + "=")) {
                        values.add(c.substring(name.length() + 1));
                    }
                }
            }
            return values;
        }
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return m;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IllegalArgumentException | IOException e) {
                m.put(k, v);
            }
        }
        return m;
    }

    /** The response headers with the family's Server header added. */
    private Headers headers(HttpExchange ex) {
        Headers h = ex.getResponseHeaders();
        if (family == Family.SMA100) {
            h.add("Server", SSLVPN_SERVER);
        } else if (family == Family.UTM) {
            h.add("Server", UTM_SERVER);
        }
        return h;
    }

    void reply(HttpExchange ex, int status, String contentType, String body, String... headers) throws IOException {
        reply(ex, status, contentType, body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8), headers);
    }

    void reply(HttpExchange ex, int status, String contentType, byte[] bytes, String... headers) throws IOException {
        Headers h = headers(ex);
        if (contentType != null) {
            h.add("Content-Type", contentType);
        }
        for (int i = 0; i + 1 < headers.length; i += 2) {
            h.add(headers[i], headers[i + 1]);
        }
        if ("HEAD".equals(ex.getRequestMethod()) || status == 204) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(bytes);
                }
            }
        }
        ex.close();
    }

    void json(HttpExchange ex, int status, JsonElement body, String... headers) throws IOException {
        reply(ex, status, "application/json", GSON.toJson(body), headers);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Request r = new Request(ex);
            if (FileShares.handles(r.path)) {
                files.handle(r);
            } else if (family == Family.SMA1000) {
                sma1000.handle(r);
            } else {
                handleSra(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                reply(ex, 500, "text/plain", String.valueOf(e));
            } catch (IOException ignored) {
                ex.close();
            }
        }
    }

    // ------------------------------------------------------------------ settings helpers

    static String str(JsonObject o, String key, String def) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : def;
    }

    static int num(JsonObject o, String key, int def) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : def;
    }

    static boolean flag(JsonObject o, String key, boolean def) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsBoolean() : def;
    }

    static JsonObject obj(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
    }

    static List<String> list(JsonObject o, String key) {
        List<String> l = new ArrayList<>();
        if (o != null && o.has(key) && o.get(key).isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray(key)) {
                l.add(e.getAsString());
            }
        }
        return l;
    }

    static JsonArray array(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    /**
     * The settings as the file holds them now (the bookmarks are read from it at every request, so an edited file
     * is served to the next refresh), or the settings read at start when the file can't be read.
     */
    JsonObject current() {
        try {
            return read(settingsPath);
        } catch (Exception e) {
            return settings;
        }
    }

    private static JsonObject read(Path file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The bookmark ids that the SMA100/UTM sessions reported opened, in order. */
    public List<String> accessedBookmarks() {
        List<String> ids = new ArrayList<>();
        for (Session s : sessions.values()) {
            synchronized (s.accessed) {
                ids.addAll(s.accessed);
            }
        }
        return ids;
    }

    JsonObject network() {
        return obj(settings, "network");
    }

    List<String> domains() {
        return list(settings, "domains");
    }

    /** The account's domain: its own, else the first of the settings' domains. */
    String domainOf(JsonObject account) {
        List<String> domains = domains();
        return str(account, "domain", domains.isEmpty() ? "" : domains.get(0));
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    String newId(int bytes, boolean hex) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        if (hex) {
            StringBuilder sb = new StringBuilder();
            for (byte x : b) {
                sb.append(String.format("%02x", x & 0xff));
            }
            return sb.toString();
        }
        return Base64.getEncoder().withoutPadding().encodeToString(b);
    }

    /** The first address of network.clientAddresses that no live session holds, or null. */
    synchronized String allocateAddress(Session s) {
        if (s.clientAddress != null) {
            return s.clientAddress;
        }
        for (String a : list(network(), "clientAddresses")) {
            boolean used = false;
            for (Session o : sessions.values()) {
                if (a.equals(o.clientAddress)) {
                    used = true;
                    break;
                }
            }
            if (!used) {
                s.clientAddress = a;
                return a;
            }
        }
        return null;
    }

    void endSession(Session s) {
        sessions.remove(s.id);
        synchronized (s) {
            s.alive = false;
            s.licensed = false;
            s.clientAddress = null;
            s.notifyAll();
        }
    }

    /** "10.0.0.0/24" -> "10.0.0.0/255.255.255.0"; IPv6 and mask forms stay as they are. */
    static String dottedMask(String cidr) {
        int slash = cidr.indexOf('/');
        if (cidr.contains(":") || slash < 0 || cidr.substring(slash + 1).contains(".")) {
            return cidr;
        }
        int bits = Integer.parseInt(cidr.substring(slash + 1).trim());
        long mask = bits == 0 ? 0 : (0xffffffffL << (32 - bits)) & 0xffffffffL;
        return cidr.substring(0, slash) + "/" + ((mask >> 24) & 255) + "." + ((mask >> 16) & 255) + "."
                + ((mask >> 8) & 255) + "." + (mask & 255);
    }

    /**
     * Answers a tunnel request: the session's tunnel settings in headers, then the connection carries the tunnel's
     * frames until the session ends, dropTunnels() or stop(). A newer tunnel of the same session ends the older one.
     */
    void holdTunnel(HttpExchange ex, Session s, int inactivityTimeout) throws IOException {
        String address = allocateAddress(s);
        if (address == null) {
            reply(ex, 503, "text/plain", "No client address available");
            return;
        }
        JsonObject net = network();
        Headers h = headers(ex);
        if (!"HTTP/1.0".equals(ex.getProtocol())) {
            h.add("Connection", "close");
        }
        h.add("X-Tunnel-Client-IPv4", address);
        String v6 = str(net, "clientIPv6", "");
        if (!v6.isEmpty()) {
            h.add("X-Tunnel-Client-IPv6", v6);
        }
        for (String route : list(net, "routes")) {
            h.add("X-Tunnel-Route", route);
        }
        for (String route : list(net, "ipv6Routes")) {
            h.add("X-Tunnel-Route", route);
        }
        for (String dns : list(net, "dns")) {
            h.add("X-Tunnel-DNS", dns);
        }
        for (String suffix : list(net, "dnsSuffixes")) {
            h.add("X-Tunnel-DNS-Suffix", suffix);
        }
        h.add("X-Tunnel-MTU", String.valueOf(num(net, "mtu", 1500)));
        h.add("X-Tunnel-All", flag(net, "tunnelAll", false) ? "1" : "0");
        h.add("X-Tunnel-Inactivity-Timeout", String.valueOf(inactivityTimeout));
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        out.flush();
        Future<?> carrier = executor.submit(() -> carry(new DataInputStream(ex.getRequestBody()), out));
        synchronized (s) {
            int gen = ++s.tunnelGen;
            s.notifyAll();
            try {
                while (running && s.alive && s.tunnelGen == gen) {
                    s.wait(1000);
                }
            } catch (InterruptedException ignored) {
            }
        }
        try {
            frame(out, new byte[0]);
            carrier.get(); // until the client closes
        } catch (Exception ignored) {
        }
        ex.close();
    }

    /** Answers the client's frames until it closes the connection. */
    private Void carry(DataInputStream in, OutputStream out) throws IOException {
        while (true) {
            byte[] p = new byte[in.readUnsignedShort()];
            in.readFully(p);
            byte[] reply = echoReply(p);
            if (reply != null) {
                frame(out, reply);
            }
        }
    }

    private static void frame(OutputStream out, byte[] p) throws IOException {
        synchronized (out) {
            out.write(new byte[] {(byte) (p.length >> 8), (byte) p.length});
            out.write(p);
            out.flush();
        }
    }

    /** The echo reply to an ICMP echo request (IPv4) to an address inside the routes, else null. */
    byte[] echoReply(byte[] p) throws IOException {
        int ihl = p.length < 28 || (p[0] & 0xf0) != 0x40 || p[9] != 1 ? p.length : (p[0] & 15) * 4;
        if (p.length < ihl + 8 || p[ihl] != 8 || !inRoutes(p)) {
            return null;
        }
        byte[] r = p.clone();
        System.arraycopy(p, 12, r, 16, 4);
        System.arraycopy(p, 16, r, 12, 4);
        r[ihl] = 0;
        checksum(r, 0, ihl, 10);
        checksum(r, ihl, r.length, ihl + 2);
        return r;
    }

    private boolean inRoutes(byte[] p) throws IOException {
        int to = ByteBuffer.wrap(p, 16, 4).getInt();
        for (String route : list(network(), "routes")) {
            String[] r = dottedMask(route).split("/");
            int net = ByteBuffer.wrap(InetAddress.getByName(r[0].trim()).getAddress()).getInt();
            int mask = r.length < 2 ? -1 : ByteBuffer.wrap(InetAddress.getByName(r[1].trim()).getAddress()).getInt();
            if ((to & mask) == (net & mask)) {
                return true;
            }
        }
        return false;
    }

    /** Puts the Internet checksum of p[from, to) at p[at] (its bytes there zero while summed). */
    private static void checksum(byte[] p, int from, int to, int at) {
        p[at] = p[at + 1] = 0;
        int sum = 0;
        for (int i = from; i < to; i += 2) {
            sum += (p[i] & 0xff) << 8 | (i + 1 < to ? p[i + 1] & 0xff : 0);
        }
        sum = (sum & 0xffff) + (sum >> 16);
        sum = ~((sum & 0xffff) + (sum >> 16));
        p[at] = (byte) (sum >> 8);
        p[at + 1] = (byte) sum;
    }

    /** The WireGuard port, opened at the first call (see the header). */
    private synchronized int wgPort(JsonObject wg) throws IOException {
        if (wgSocket == null) {
            wgSocket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), num(wg, "port", 51820)));
            executor.execute(this::wireGuard);
        }
        return wgSocket.getLocalPort();
    }

    private void wireGuard() {
        byte[] b = new byte[65536];
        while (running) {
            try {
                DatagramPacket d = new DatagramPacket(b, b.length);
                wgSocket.receive(d);
                String key = Base64.getEncoder().encodeToString(Arrays.copyOf(b, 32));
                byte[] p = d.getLength() > 32 ? echoReply(Arrays.copyOfRange(b, 32, d.getLength())) : new byte[0];
                if (d.getLength() >= 32 && p != null && sessions.values().stream().anyMatch(s -> key.equals(s.wgKey))) {
                    byte[] reply = Arrays.copyOf(b, 32 + p.length);
                    System.arraycopy(p, 0, reply, 32, p.length);
                    wgSocket.send(new DatagramPacket(reply, reply.length, d.getSocketAddress()));
                }
            } catch (IOException e) {
                if (wgSocket.isClosed()) {
                    return;
                }
            }
        }
    }

    // ------------------------------------------------------------------ SMA100 / UTM

    /** The account whose username, password and domain match (an account without domain takes the first one). */
    JsonObject findAccount(String username, String password, String domain) {
        for (JsonElement e : array(settings, "accounts")) {
            JsonObject a = e.getAsJsonObject();
            if (str(a, "username", "").equals(username) && str(a, "password", "").equals(password)
                    && domainOf(a).equals(domain) && domains().contains(domain)) {
                return a;
            }
        }
        return null;
    }

    /** The live session named by a cookie of the request that is as asked, or null. */
    Session session(Request r, String cookie, Predicate<Session> as) {
        for (String id : r.cookies(cookie)) {
            Session s = sessions.get(id);
            if (s != null && s.alive && as.test(s)) {
                return s;
            }
        }
        return null;
    }

    /** The live SMA100/UTM session named by a swap cookie of the request, or null. */
    Session swapSession(Request r) {
        return session(r, "swap", s -> s.realm == null);
    }

    /** The session, or null after a 403 reply when there is none. */
    Session or403(Request r, Session s) throws IOException {
        if (s == null) {
            reply(r.ex, 403, "text/plain", "Session not found");
        }
        return s;
    }

    private String domainSelect() {
        StringBuilder sb = new StringBuilder("<select name='domain'>\n");
        for (String d : domains()) {
            String esc = html(d);
            sb.append("<option value=\"").append(esc).append("\">").append(esc).append("</option>\n");
        }
        return sb.append("</select>\n").toString();
    }

    private String loginPage() {
        StringBuilder sb = new StringBuilder("<html><head><title>Virtual Office</title>\n<script>\n");
        if (family == Family.UTM) {
            // The client reads the fifth number as the SSL VPN port: this server's own.
            sb.append("var svc = new serviceObj('SSLVPN',0,0,0,").append(port()).append(",0,0);\n");
        }
        sb.append("</script></head><body><form method='post' action='/cgi-bin/userLogin'>\n")
                .append("<input name='username'><input type='password' name='password'>\n")
                .append(domainSelect())
                .append("</form></body></html>\n");
        return sb.toString();
    }

    private void handleSra(Request r) throws Exception {
        HttpExchange ex = r.ex;
        String path = r.path;
        if (signIn.handle(r)) {
            return;
        }
        switch (path) {
            case "/":
                reply(ex, 200, "text/html", "<html><body><a href='/sslvpnLogin.html'>Virtual Office</a></body></html>\n");
                return;
            case "/sslvpnLogin.html":
                reply(ex, 200, "text/html", family == Family.UTM ? loginPage()
                        : "<html><body><a href='/cgi-bin/welcome'>Virtual Office</a></body></html>\n");
                return;
            case "/cgi-bin/welcome":
                if (family == Family.SMA100) {
                    reply(ex, 200, "text/html", loginPage());
                    return;
                }
                break;
            case "/cgi-bin/userLogout": {
                Session s = swapSession(r);
                if (s != null) {
                    endSession(s);
                }
                reply(ex, 200, "text/html", "<html><body>Logged out</body></html>\n");
                return;
            }
            case "/cgi-bin/sslvpnclient":
                sslvpnclient(r);
                return;
            case "/cgi-bin/tunneltype":
                tunnelType(r);
                return;
            case "/cgi-bin/wgconnection":
                wgConnection(r);
                return;
            case "/cgi-bin/sessionStatus": {
                Session s = swapSession(r);
                JsonObject o = new JsonObject();
                o.addProperty("status", s == null ? "notfound" : "active");
                json(ex, 200, o);
                return;
            }
            case "/cgi-bin/bookmarkDetails":
                bookmarkDetails(r);
                return;
            default:
                break;
        }
        reply(ex, 404, "text/html", "<html><body>Not Found</body></html>\n");
    }

    private void sslvpnclient(Request r) throws IOException {
        Session s = swapSession(r);
        if ("connect".equals(r.query.get("tunnel"))) {
            if (or403(r, s) != null) {
                holdTunnel(r.ex, s, 0);
            }
            return;
        }
        if (r.query.containsKey("gettunnelfailedinfo")) {
            // Nothing killed the tunnel here: no error code, the client asks sessionStatus.
            reply(r.ex, 200, "text/plain", "");
            return;
        }
        if (s == null) {
            reply(r.ex, 200, "text/plain", "", "X-NE-error", "1", "X-NE-message", "User is not authorized");
            return;
        }
        JsonObject net = network();
        JsonObject ssl = obj(settings, "sslvpn");
        StringBuilder b = new StringBuilder();
        b.append("SessionId = ").append(s.id).append('\n');
        for (String route : list(net, "routes")) {
            b.append("Route = ").append(dottedMask(route)).append('\n');
        }
        List<String> v6Routes = list(net, "ipv6Routes");
        String v6 = str(net, "clientIPv6", "");
        b.append("ipv6Support = ").append(v6.isEmpty() ? "no" : "yes").append('\n');
        if (!v6.isEmpty()) {
            b.append("GlobalIPv6Addr = ").append(v6).append('\n');
        }
        for (String route : v6Routes) {
            b.append("Ipv6Route = ").append(route).append('\n');
        }
        List<String> dns = list(net, "dns");
        for (int i = 0; i < dns.size() && i < 2; i++) {
            b.append("dns").append(i + 1).append(" = ").append(dns.get(i)).append('\n');
        }
        for (String suffix : list(net, "dnsSuffixes")) {
            b.append("dnsSuffixes = ").append(suffix).append('\n');
        }
        b.append("TunnelAllMode = ").append(flag(net, "tunnelAll", false) ? 1 : 0).append('\n');
        b.append("RouteAllTrafficInTunnel = ").append(flag(net, "routeAllTrafficInTunnel", true) ? 1 : 0).append('\n');
        b.append("ExitAfterDisconnect = ").append(num(ssl, "exitAfterDisconnect", 0)).append('\n');
        b.append("NoProfileCreate = ").append(num(ssl, "noProfileCreate", 0)).append('\n');
        b.append("AllowSavePassword = ").append(num(ssl, "allowSavePassword", 0)).append('\n');
        b.append("AllowSaveUser = ").append(num(ssl, "allowSaveUser", 0)).append('\n');
        b.append("AllowSavePasswordInKeystore = ").append(num(ssl, "allowSavePasswordInKeystore", 0)).append('\n');
        b.append("pppFrameEncoded = ").append(num(ssl, "pppFrameEncoded", 0)).append('\n');
        b.append("Compression = ").append(flag(ssl, "compression", false) ? "yes" : "no").append('\n');
        reply(r.ex, 200, "text/plain", b.toString(), "X-NE-error", "0");
    }

    private void tunnelType(Request r) throws IOException {
        if (or403(r, swapSession(r)) == null) {
            return;
        }
        JsonObject t = obj(settings, "tunnel");
        JsonObject o = new JsonObject();
        o.addProperty("preferVPN", str(t, "prefer", "SSLVPN"));
        o.addProperty("allowedVPN", str(t, "allowed", "SSLVPN"));
        json(r.ex, 200, o);
    }

    private void wgConnection(Request r) throws Exception {
        if (!settings.has("wireguard")) {
            // WireGuard is not set up on this appliance.
            reply(r.ex, 404, "text/html", "<html><body>Not Found</body></html>\n");
            return;
        }
        Session s = swapSession(r);
        JsonObject o = new JsonObject();
        String address = s == null ? null : allocateAddress(s);
        if (s == null || address == null) {
            o.addProperty("status", "Fail");
            o.addProperty("message", s == null ? "Session not found" : "No client address available");
            json(r.ex, 200, o);
            return;
        }
        JsonObject net = network();
        JsonObject wg = obj(settings, "wireguard");
        KeyPair client = KeyPairGenerator.getInstance("X25519").generateKeyPair();
        s.wgKey = publicKey(client);
        o.addProperty("status", "Succeed");
        o.addProperty("message", "");
        o.addProperty("clientIPv4", address);
        o.addProperty("clientIPv6", str(net, "clientIPv6", ""));
        o.addProperty("allowedIPsv4", String.join(",", list(net, "routes")));
        o.addProperty("allowedIPsv6", String.join(",", list(net, "ipv6Routes")));
        o.addProperty("dns", String.join(",", list(net, "dns")));
        o.addProperty("domainSuffixes", String.join(",", list(net, "dnsSuffixes")));
        o.addProperty("clientPrivateKey", privateKey(client));
        o.addProperty("serverPublicKey", publicKey(wgServerKey));
        o.addProperty("persistentKeepAlive", str(wg, "persistentKeepAlive", ""));
        o.addProperty("serverPort", String.valueOf(wgPort(wg)));
        o.addProperty("neTunnelAll", flag(net, "tunnelAll", false) ? "1" : "0");
        o.addProperty("neRouteAllTrafficInTunnel", flag(net, "routeAllTrafficInTunnel", true) ? "1" : "0");
        o.addProperty("neCreateProfile", String.valueOf(num(wg, "createProfile", 1)));
        o.addProperty("neExitAfterDisconnect", String.valueOf(num(wg, "exitAfterDisconnect", 0)));
        o.addProperty("neAllowPasswordSaveInKeystore", String.valueOf(num(wg, "allowPasswordSaveInKeystore", 0)));
        o.addProperty("neCacheUsernamePassword", num(wg, "cacheUsernamePassword", 0));
        json(r.ex, 200, o);
    }

    /** The raw 32-byte X25519 private key in Base64, as WireGuard writes keys. */
    private static String privateKey(KeyPair kp) {
        return Base64.getEncoder().encodeToString(((XECPrivateKey) kp.getPrivate()).getScalar().get());
    }

    /** The raw 32-byte X25519 public key (u coordinate, little-endian) in Base64. */
    private static String publicKey(KeyPair kp) {
        BigInteger u = ((XECPublicKey) kp.getPublic()).getU();
        byte[] be = u.toByteArray();
        byte[] le = new byte[32];
        for (int i = 0; i < 32 && i < be.length; i++) {
            le[i] = be[be.length - 1 - i];
        }
        return Base64.getEncoder().encodeToString(le);
    }

    private void bookmarkDetails(Request r) throws IOException {
        Session s = swapSession(r);
        JsonArray bookmarks = array(current(), "bookmarks");
        if (s == null || bookmarks.size() == 0) {
            JsonObject o = new JsonObject();
            o.addProperty("status", "failure");
            json(r.ex, 200, o);
            return;
        }
        if (r.query.containsKey("bookmarkAccessed")) {
            synchronized (s.accessed) {
                s.accessed.add(r.query.get("bookmarkAccessed"));
            }
            JsonObject o = new JsonObject();
            o.addProperty("status", "success");
            json(r.ex, 200, o);
            return;
        }
        if ("4".equals(r.query.get("requestType")) && r.query.containsKey("recent")) {
            // The most recent ones: the first n of the list.
            JsonArray recent = new JsonArray();
            int n = Integer.parseInt(r.query.get("recent"));
            for (int i = 0; i < n && i < bookmarks.size(); i++) {
                recent.add(bookmarks.get(i));
            }
            json(r.ex, 200, recent);
            return;
        }
        json(r.ex, 200, bookmarks);
    }
}
