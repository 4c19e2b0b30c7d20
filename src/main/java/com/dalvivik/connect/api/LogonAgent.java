/*
 * Runs an HTTPS logon conversation with one server through a Retrofit AuthAPI. The AuthAPI sits on
 * an OkHttp client with a custom trust manager, optional client keys, a caching resolver and, at
 * debug level, body logging. startLogon or clientCertAuthentication store the server's Location
 * header in location, and most later calls pass location.toString() to AuthAPI, so one of them (or
 * setLocation) must run first. A network interceptor records the socket address used per host, and
 * updateDnsCache uses it to drop that address from the resolver cache and empty the connection
 * pool. Every call blocks on execute() and logs failures instead of throwing, except
 * getAPIVersion.
 */
package com.dalvivik.connect.api;

import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.logging.LoggerConstants;
import com.dalvivik.mobileconnect.ui.AvVpnServiceManager;
import com.dalvivik.mobileconnect.util.MCSSLSocketFactory;
import com.dalvivik.mobileconnect.util.MCX509TrustManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;

import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LogonAgent {

    private static final String TAG = "LogonAgent";

    private final Logger mLogger = Logger.getInstance();

    private final String server;

    private OkHttpClient client;

    private AuthAPI authAPI;

    private CustomDns dns;

    /**
     * Maps the host name of each request URL to the socket address of the route last used for it.
     * NetworkConnectionInterceptor writes it and getRemoteEndPoint reads it.
     */
    private HashMap<String, InetSocketAddress> remoteEndPoints;

    /**
     * Session URL taken from the Location header of a successful startLogon or
     * clientCertAuthentication, or set through setLocation. It is null until then, and the
     * per-session calls below dereference it without a check, so calling them first throws a
     * NullPointerException before any request is made.
     */
    private URI location;

    /**
     * Builds an agent without client keys, so SSLContext.init receives a null KeyManager array.
     */
    public LogonAgent(String server, byte logLevel) {

        this.server = server;
        init(null, logLevel);
    }

    /**
     * keyManagers go straight to SSLContext.init, letting the TLS layer answer a server's request
     * for a client certificate.
     */
    public LogonAgent(String server, KeyManager[] keyManagers, byte logLevel) {

        this.server = server;
        init(keyManagers, logLevel);
    }

    /**
     * Any exception during setup is logged and swallowed. client, authAPI, dns or remoteEndPoints
     * then stay null from the step that threw onward, because each is assigned only after the
     * steps before it succeed.
     */
    private void init(KeyManager[] keyManagers, byte logLevel) {

        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            MCX509TrustManager mcx509TrustManager = new MCX509TrustManager();
            // The trust manager reports to the AvVpnServiceManager singleton as its listener. The
            // same object also serves as the hostname verifier in the builder below.
            mcx509TrustManager.setListener(AvVpnServiceManager.getInstance());
            sslContext.init(keyManagers, new TrustManager[] { mcx509TrustManager }, new SecureRandom());

            dns = new CustomDns();

            // Each wait for response data is bounded to 120 seconds. The interceptor is added as a
            // network interceptor because only there does the chain carry the live connection
            // whose route it records. The custom Dns sends every host lookup through the cache.
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .readTimeout(120, TimeUnit.SECONDS)
                    .sslSocketFactory(new MCSSLSocketFactory(sslContext), mcx509TrustManager)
                    .hostnameVerifier(mcx509TrustManager)
                    .addNetworkInterceptor(new NetworkConnectionInterceptor())
                    .dns(dns);

            // Full headers and bodies are logged only at DEBUG or a higher numeric level. The
            // output passes through HttpLogger, which filters out lines before they reach the
            // debug log.
            if (logLevel >= LoggerConstants.LogLevel.DEBUG.value()) {
                HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLogger());
                logging.setLevel(HttpLoggingInterceptor.Level.BODY);
                builder.addInterceptor(logging);
            }

            client = builder.build();

            // GsonConverterFactory maps JSON bodies onto the model classes, such as Realm and
            // Totp, through their @SerializedName fields.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://" + server)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build();

            authAPI = retrofit.create(AuthAPI.class);

            remoteEndPoints = new HashMap<>();
        }
        catch (Exception e) {
            mLogger.logError(TAG, e);
        }
    }

    /**
     * Removes the last recorded endpoint's address from the cached list for server, then evicts
     * pooled connections so the next request resolves and connects afresh. Example: the cache
     * holds [A, B] and the last endpoint is A, leaving [B]. Removing B as well deletes the entry,
     * and the next lookup asks the system resolver. With no recorded endpoint nothing is removed,
     * but the pool is still emptied.
     */
    public void updateDnsCache() {

        dns.updateDnsCache(this.server, getRemoteEndPoint());
        client.connectionPool().evictAll();
    }

    public AuthAPI getAuthAPI() {

        return authAPI;
    }

    /**
     * Returns the address last used for location's host. It returns null when location is unset or
     * when no request to that host has yet passed the network interceptor.
     */
    public InetSocketAddress getRemoteEndPoint() {

        InetSocketAddress result = null;

        if (location != null && remoteEndPoints.containsKey(location.getHost())) {
            result = remoteEndPoints.get(location.getHost());
        }

        return result;
    }

    public URI getLocation() {

        return location;
    }

    public void setLocation(URI location) {

        this.location = location;
    }

    // Remembers the socket address actually used for each host
    class NetworkConnectionInterceptor implements Interceptor {

        /**
         * Records the route's address before the request proceeds. A later request to the same
         * host overwrites the entry, so it always reflects the latest connection.
         */
        @Override
        public Response intercept(Chain chain) throws IOException {

            Request request = chain.request();

            if (chain.connection() != null) {
                remoteEndPoints.put(request.url().host(), chain.connection().route().socketAddress());
            }

            return chain.proceed(request);
        }
    }

    // Lines containing authentication replies are not logged
    class HttpLogger implements HttpLoggingInterceptor.Logger {

        /**
         * Receives one line of HttpLoggingInterceptor output per call. The test is a plain
         * substring match, so a header or body line is dropped wherever the text replies appears
         * in it.
         */
        @Override
        public void log(String message) {

            if (!message.contains("replies")) {
                mLogger.logDebug(TAG, message);
            }
        }
    }

    /**
     * Logs the HTTP status, then tries to parse an APIException from the body text with Gson. A
     * JsonSyntaxException is swallowed, so the status line may be the only trace of the error.
     */
    private void handleError(Response response) {

        mLogger.logError(TAG, "Status:[" + response.code() + "]");

        try {
            Gson gson = new Gson();
            APIException exception = gson.fromJson(response.body().toString(), APIException.class);
            mLogger.logError(TAG, exception.toString());
        }
        catch (JsonSyntaxException jse) {
        }
    }

    /**
     * Unlike the other calls, this one propagates transport errors. An IOException caused by an
     * SSLHandshakeException is rethrown as that cause, so callers can tell a failed TLS handshake
     * from other I/O failures. Because any exception leaves the method, the returned status is
     * always a real HTTP code; on an HTTP error the version is null.
     */
    public Pair<APIVersion, Integer> getAPIVersion() throws Exception {

        mLogger.logInfo(TAG, "GetAPIVersion() ...");

        APIVersion result = null;

        Call<APIVersion> call = authAPI.getAPIVersion();
        int status = 0;

        try {
            retrofit2.Response<APIVersion> response = call.execute();
            status = response.code();
            if (response.isSuccessful()) {
                result = response.body();
                mLogger.logDebug(TAG, result.toString());
            }
            else {
                handleError(response.raw());
            }
        }
        catch (IOException e) {
            mLogger.logError(TAG, e);

            Throwable cause = e.getCause();
            if (cause instanceof SSLHandshakeException) {
                throw (SSLHandshakeException) cause;
            }

            throw e;
        }

        return Pair.create(result, status);
    }

    /**
     * Returns the parsed Agent. On an HTTP error or an I/O failure it returns null after logging,
     * and the caller gets no status.
     */
    public Agent getAgent(String wgActivationCode) {

        mLogger.logInfo(TAG, "GetAgent(" + wgActivationCode + ") ...");

        Agent result = null;

        Call<Agent> call = authAPI.getAgent(wgActivationCode);

        try {
            retrofit2.Response<Agent> response = call.execute();

            if (response.isSuccessful()) {
                result = response.body();
                mLogger.logDebug(TAG, result.toString());
            }
            else {
                handleError(response.raw());
            }
        }
        catch (IOException e) {
            mLogger.logError(TAG, e);
        }

        return result;
    }

    public List<Realm> getRealms() {

        mLogger.logInfo(TAG, "GetRealms() ...");

        // Null, not an empty list, signals failure; an empty JSON array gives an empty list.
        List<Realm> result = null;

        Call<List<Realm>> call = authAPI.getRealms();

        try {
            retrofit2.Response<List<Realm>> response = call.execute();

            if (response.isSuccessful()) {
                result = response.body();
                mLogger.logDebug(TAG, result.toString());
            }
            else {
                handleError(response.raw());
            }
        }
        catch (IOException e) {
            mLogger.logError(TAG, e);
        }

        return result;
    }

    /**
     * Sends a JSON body holding only the realm name. On success the Location header, if present,
     * becomes the session location used by all later calls. Status stays 0 when no response
     * arrives.
     */
    public Pair<Logon, Integer> startLogon(Realm realm) {

        mLogger.logInfo(TAG, "StartLogon(" + realm + ") ...");

        Logon result = null;

        JSONObject data = new JSONObject();

        // The key is a constant, so put cannot fail on it. With a null realm name, Android's
        // JSONObject removes the mapping and the body becomes {}.
        try {
            data.put("name", realm.getName());
        }
        catch (JSONException je) {
            // ignore
        }

        // This RequestBody.create overload encodes the string with the charset named in the media
        // type, here UTF-8.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), data.toString());

        Call<Logon> call = authAPI.startLogon(requestBody);
        int status = 0;

        try {
            retrofit2.Response<Logon> response = call.execute();
            status = response.code();
            if (response.isSuccessful()) {
                String location = response.headers().get("Location");
                if (location != null) {
                    URI uri = new URI(location);
                    if (!uri.isAbsolute()) {
                        this.location = new URI("https://" + this.server + location);
                    }
                    else {
                        this.location = uri;
                    }
                }
                result = response.body();
                mLogger.logDebug(TAG, result.toString());
            }
            else {
                handleError(response.raw());
            }
        }
        catch (IOException | URISyntaxException e) {
            mLogger.logError(TAG, e);
        }

        return Pair.create(result, status);
    }

    /**
     * Passes the certificate string to AuthAPI and handles Location exactly as startLogon does.
     * Status starts at 403, so an I/O failure is reported as forbidden rather than 0.
     */
    public Pair<Logon, Integer> clientCertAuthentication(String certificate) {

        mLogger.logInfo(TAG, "ClientCertAuthentication() ...");

        Logon result = null;

        Call<Logon> call = authAPI.clientCertAuthentication(certificate);
        int status = HttpURLConnection.HTTP_FORBIDDEN;
        try {
            retrofit2.Response<Logon> response = call.execute();
            status = response.code();
            if (response.isSuccessful()) {
                String location = response.headers().get("Location");
                if (location != null) {
                    URI uri = new URI(location);
                    if (!uri.isAbsolute()) {
                        this.location = new URI("https://" + this.server + location);
                    }
                    else {
                        this.location = uri;
                    }
                }
                result = response.body();
                mLogger.logDebug(TAG, result.toString());
            }
            else {
                handleError(response.raw());
            }
        }
        catch (IOException | URISyntaxException e) {
            mLogger.logError(TAG, e);
        }

        return Pair.create(result, status);
    }


    /**
     * Returns the untyped JSON map from the session location, or null on an HTTP error or an I/O
     * failure.
     */
    public HashMap<String, Object> getMicroInterrogation() {

        mLogger.logInfo(TAG, "GetMicroInterrogation() ...");

        HashMap<String, Object> result = null;

        Call<HashMap<String, Object>> call = authAPI.getMicroInterrogation(location.toString());

        try {
            retrofit2.Response<HashMap<String, Object>> response = call.execute();
            if (response.isSuccessful()) {
                result = response.body();
                mLogger.logDebug(TAG, result.toString());
            }
            else {
                handleError(response.raw());
            }
        }
        catch (IOException e) {
            mLogger.logError(TAG, e);
        }

        return result;
    }

    /**
     * Returns the HTTP code, or 0 if the request failed without a response.
     */
    public int postMicroInterrogation(HashMap<String, Object> microInterrogationResponse) {

        mLogger.logInfo(TAG, "PostMicroInterrogation(" + microInterrogationResponse + ") ...");

        Call<Void> call = authAPI.postMicroInterrogation(location.toString(), microInterrogationResponse);
        int status = 0;
        try {
            retrofit2.Response<Void> response = call.execute();
            status = response.code();
            if (response.isSuccessful()) {
                mLogger.logInfo(TAG, "MicroInterrogation SUCCESS");
            }
            else {
                handleError(response.raw());
            }
        }
        catch (IOException e) {
            mLogger.logError(TAG, e);
        }

        return status;
    }

    /**
     * When the returned title is one of the two OTP registration titles, maskPrompts runs before
     * the debug log, so the logged text shows the object after that call. Status is 0 on an I/O
     * failure.
     */
    public Pair<Authenticator, Integer> reqAuthentication(AuthReply authReply) {

        mLogger.logInfo(TAG, "ReqAuthentication(" + authReply + ") ...");

        Authenticator result = null;

        Call<Authenticator> call = authAPI.reqAuthentication(location.toString(), authReply);
        int status = 0;
        try {
            retrofit2.Response<Authenticator> response = call.execute();
            status = response.code();
            if (response.isSuccessful()) {
                result = response.body();

                String title = result.getTitle();
                if (title != null && (title.equals("IDS_AUTHENTICATION_TITLE_OTP_REGISTER") || title.equals("IDS_AUTHENTICATION_TITLE_OTP_REG_SUCC"))) {
                    result.maskPrompts();
                }

                mLogger.logDebug(TAG, result.toString());
            }
            else {
                handleError(response.raw());
            }
        }
        catch (IOException e) {
            mLogger.logError(TAG, e);
        }

        return Pair.create(result, status);
    }

    public Interrogation getInterrogation() {

        mLogger.logInfo(TAG, "GetInterrogation() ...");

        Interrogation result = null;

        Call<Interrogation> call = authAPI.getInterrogation(location.toString());

        try {
            retrofit2.Response<Interrogation> response = call.execute();
            if (response.isSuccessful()) {
                result = response.body();
                mLogger.logDebug(TAG, result.toString());
            }
            else {
                handleError(response.raw());
            }
        }
        catch (IOException e) {
            mLogger.logError(TAG, e);
        }

        return result;
    }

    /**
     * Pairs the parsed result with the HTTP code; 0 means no response arrived.
     */
    public Pair<InterrogationResult, Integer> postInterrogation(InterrogationResponse interrogationResponse) {

        mLogger.logInfo(TAG, "PostInterrogation() ...");

        InterrogationResult result = null;

        Call<InterrogationResult> call = authAPI.postInterrogation(location.toString(), interrogationResponse);
        int status = 0;

        try {
            retrofit2.Response<InterrogationResult> response = call.execute();
            status = response.code();
            if (response.isSuccessful()) {
                result = response.body();
                mLogger.logDebug(TAG, result.toString());
            }
            else {
                handleError(response.raw());
            }
        }
        catch (IOException e) {
            mLogger.logError(TAG, e);
        }

        return Pair.create(result, status);
    }

    /**
     * Posts the device registration outcome to the session location and returns only the status,
     * or 0 without a response.
     */
    public int registerDeviceResult(RegisterDeviceResult registerResult) {

        mLogger.logInfo(TAG, "RegisterDeviceResult(" + registerResult + ") ...");

        Call<Void> call = authAPI.registerDeviceResult(location.toString(), registerResult);
        int status = 0;

        try {
            retrofit2.Response<Void> response = call.execute();
            status = response.code();
            if (response.isSuccessful()) {
                mLogger.logInfo(TAG, "RegisterDevice SUCCESS");
            }
            else {
                handleError(response.raw());
            }
        }
        catch (IOException e) {
            mLogger.logError(TAG, e);
        }

        return status;
    }

    public Pair<ConnectionState, Integer> getConnectionState() {

        mLogger.logInfo(TAG, "GetConnectionState() ...");

        ConnectionState result = null;

        Call<ConnectionState> call = authAPI.getConnectionState(location.toString());
        // A default of 403 when no response arrives matches clientCertAuthentication, resetTotp
        // and deregisterTotp.
        int status = HttpURLConnection.HTTP_FORBIDDEN;

        try {
            retrofit2.Response<ConnectionState> response = call.execute();
            status = response.code();
            if (response.isSuccessful()) {
                result = response.body();
                mLogger.logDebug(TAG, result.toString());
            }
            else {
                handleError(response.raw());
            }
        }
        catch (IOException e) {
            mLogger.logError(TAG, e);
        }

        return Pair.create(result, status);
    }

    public LicenseState getLicenseState() {

        mLogger.logInfo(TAG, "GetLicenseState() ...");

        LicenseState result = null;

        Call<LicenseState> call = authAPI.getLicenseState(location.toString());

        try {
            retrofit2.Response<LicenseState> response = call.execute();
            if (response.isSuccessful()) {
                result = response.body();
                mLogger.logDebug(TAG, result.toString());
            }
            else {
                handleError(response.raw());
            }
        }
        catch (IOException e) {
            mLogger.logError(TAG, e);
        }

        return result;
    }

    /**
     * Sends the given LicenseState and returns the server's version from the body, or null on
     * failure.
     */
    public LicenseState releaseLicense(LicenseState licenseState) {

        mLogger.logInfo(TAG, "ReleaseLicense() ...");

        LicenseState result = null;

        Call<LicenseState> call = authAPI.releaseLicense(location.toString(), licenseState);

        try {
            retrofit2.Response<LicenseState> response = call.execute();
            if (response.isSuccessful()) {
                result = response.body();
                mLogger.logDebug(TAG, result.toString());
            }
            else {
                handleError(response.raw());
            }
        }
        catch (IOException e) {
            mLogger.logError(TAG, e);
        }

        return result;
    }

    public List<TunnelConnection> getTunnelConnections() {

        mLogger.logInfo(TAG, "GetTunnelConnections() ...");

        List<TunnelConnection> result = null;

        Call<List<TunnelConnection>> call = authAPI.getTunnelConnections(location.toString());

        try {
            retrofit2.Response<List<TunnelConnection>> response = call.execute();
            if (response.isSuccessful()) {
                result = response.body();
                mLogger.logDebug(TAG, result.toString());
            }
            else {
                handleError(response.raw());
            }
        }
        catch (IOException e) {
            mLogger.logError(TAG, e);
        }

        return result;
    }

    /**
     * The debug log uses Totp.toString, which prints only the count of backup codes.
     */
    public Totp getTotp() {

        mLogger.logInfo(TAG, "GetTotp() ...");

        Totp result = null;

        Call<Totp> call = authAPI.getTotp(location.toString());

        try {
            retrofit2.Response<Totp> response = call.execute();
            if (response.isSuccessful()) {
                result = response.body();
                mLogger.logDebug(TAG, result.toString());
            }
            else {
                handleError(response.raw());
            }
        }
        catch (IOException e) {
            mLogger.logError(TAG, e);
        }

        return result;
    }

    public Pair<Totp, Integer> resetTotp() {

        mLogger.logInfo(TAG, "ResetTotp() ...");

        Totp result = null;

        Call<Totp> call = authAPI.resetTotp(location.toString());
        int status = HttpURLConnection.HTTP_FORBIDDEN;
        try {
            retrofit2.Response<Totp> response = call.execute();
            status = response.code();

            if (response.isSuccessful()) {
                result = response.body();
                mLogger.logDebug(TAG, result.toString());
            }
            else {
                handleError(response.raw());
            }
        }
        catch (IOException e) {
            mLogger.logError(TAG, e);
        }

        return Pair.create(result, status);
    }

    /**
     * Unlike the other calls, there is no success check and no handleError: any status the server
     * returns is passed back unlogged. 403 comes back only when execute throws.
     */
    public int deregisterTotp() {

        mLogger.logInfo(TAG, "DeregisterTotp() ...");

        int status = HttpURLConnection.HTTP_FORBIDDEN;

        Call<Void> call = authAPI.deregisterTotp(location.toString());

        try {
            retrofit2.Response<Void> response = call.execute();
            status = response.code();
        }
        catch (IOException e) {
            mLogger.logError(TAG, e);
        }

        return status;
    }

    public Pair<ELogon, Integer> endLogon() {

        mLogger.logInfo(TAG, "EndLogon() ...");

        ELogon result = null;

        Call<ELogon> call = authAPI.endLogon(location.toString());
        // An I/O failure is reported as 500 here, not 0 or 403. location is not cleared after the
        // session ends.
        int status = HttpURLConnection.HTTP_INTERNAL_ERROR;

        try {
            retrofit2.Response<ELogon> response = call.execute();
            status = response.code();
            if (response.isSuccessful()) {
                result = response.body();
                mLogger.logDebug(TAG, result.toString());
            }
            else {
                handleError(response.raw());
            }
        }
        catch (IOException e) {
            mLogger.logError(TAG, e);
        }

        return Pair.create(result, status);
    }

    /**
     * Resolver that answers repeated lookups from an in-memory cache per host until updateDnsCache
     * removes addresses. The list handed back for a host is the cached list itself, so removals
     * affect that same object.
     */
    static class CustomDns implements Dns {

        private static final String TAG = "CustomDns";

        private final Logger mLogger = Logger.getInstance();

        /**
         * Maps a host name to its resolved addresses. An entry exists only after a system lookup
         * and is deleted once it becomes empty.
         */
        HashMap<String, List<InetAddress>> dnsCache;

        public CustomDns() {

            dnsCache = new HashMap<>();
        }

        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {

            final List<InetAddress> systemResolve;
            String resolve = "System-resolve:";

            // A cached non-empty list is returned without a system query. On a miss, Dns.SYSTEM
            // resolves the host and the result is copied into an ArrayList, which lets removeIf
            // modify it later. An UnknownHostException from the system resolver propagates, and
            // nothing is cached.
            List<InetAddress> dnsResolve = dnsCache.get(hostname);
            if (dnsResolve != null && !dnsResolve.isEmpty()) {
                systemResolve = dnsResolve;
                resolve = "Cache-resolve:";
            }
            else {
                systemResolve = new ArrayList<>(SYSTEM.lookup(hostname));
                dnsCache.put(hostname, systemResolve);
            }

            mLogger.logDebug(TAG, "DNS Query:[" + hostname + "] " + resolve + systemResolve.toString());

            return systemResolve;
        }

        // Drops the given endpoint's address from the cached entries for the host
        private void updateDnsCache(String hostname, InetSocketAddress remoteEndPoint) {

            // Matches by InetAddress equality and removes every copy of that address. A host left
            // with no addresses is dropped, so the next lookup queries the system again.
            if (remoteEndPoint != null) {
                List<InetAddress> dnsResolve = dnsCache.get(hostname);
                if (dnsResolve != null) {
                    dnsResolve.removeIf(inetAddress -> inetAddress.equals(remoteEndPoint.getAddress()));
                    if (dnsResolve.isEmpty()) {
                        dnsCache.remove(hostname);
                    }
                }
            }
        }
    }
}
