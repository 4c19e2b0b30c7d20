/*
 * Turns a tunnel negotiation reply into the settings needed to bring a tunnel up: addresses,
 * routes, DNS servers, search domains, MTU and policy flags. One constructor reads an HTTPS reply
 * line by line as key=value pairs and sends each recognised key through handleParam to a small
 * handler that fills the fields. It then checks that a session ID and a usable PPP mode were seen.
 * The other constructor reads a JSON object, fills the same fields through createCommonParameters,
 * and from them and further JSON keys builds a WireGuard Config. Callers read results through
 * getters, whose list views are read-only but reflect later changes such as removeDnsSuffixParam.
 */
package com.dalvivik.sra.service;

import com.dalvivik.mobileconnect.exception.SessionIdNotFoundException;
import com.dalvivik.mobileconnect.exception.UnsupportedPppModeException;
import com.dalvivik.mobileconnect.exception.WebApplicationFirewallException;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.wireguard.config.BadConfigException;
import com.dalvivik.wireguard.config.Config;
import com.dalvivik.wireguard.config.Interface;
import com.dalvivik.wireguard.config.Peer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class containing parameters from the server necessary to open a tunnel.
 */
public class SraServerParams {
    private static final Logger logger = Logger.getInstance();

    private static final String TAG = "SraServerParams";

    /**
     * Values of neCacheUsernamePassword: 1 allows saving both user and password, 2 allows saving
     * only the user, and any other value leaves both saving flags false.
     */
    private static final int CACHE_USERNAME_PASSWORD_POLICY_ALLOW = 1;
    private static final int CACHE_USERNAME_PASSWORD_POLICY_ALLOW_USERNAME_ONLY = 2;

    /**
     * Default reported by getMtu and log().
     */
    public static final int DEFAULT_MTU = 1500;

    /**
     * Client host addresses (IPv4 /32, IPv6 /128) in the order they were parsed.
     */
    private List<Address> mAddresses = new ArrayList<>();
    private List<String> mDnsServers = new ArrayList<>();
    /**
     * IPv4 and IPv6 routes share this one list.
     */
    private List<Address> mRoutes = new ArrayList<>();
    private List<String> mSearchDomains = new ArrayList<>();

    /**
     * Held from the dnsSuffix key and copied into mSearchDomains only if no dnsSuffixes entry
     * arrived; see supportLegacySearchDomain.
     */
    private String mLegacySearchDomain = null;

    private int mMtu = DEFAULT_MTU;

    private boolean mServerIsSslvpn200 = false;
    private boolean mServerSupportsIpv6 = false;
    /**
     * Last GlobalIPv6Addr or clientIPv6 value seen; each such value is also appended to
     * mAddresses.
     */
    private String mClientIpv6Addr = null;

    private boolean mTunnelAll = false;
    /**
     * Starts true and is cleared only when the server sends the key with a value the parser maps
     * to false.
     */
    private boolean mRouteAllTrafficInTunnelAll = true;
    private boolean mExitAfterDisconnect = false;
    /**
     * Starts true; the HTTP NoProfileCreate key is inverted into it, the JSON neCreateProfile key
     * is not.
     */
    private boolean mAllowProfileCreate = true;
    private boolean mAllowSavePassword = false;
    private boolean mAllowSaveUser = false;
    private boolean mPppFrameEncoded = false;
    /**
     * Set when the pppFrameEncoded key appears at all, whatever its value; the HTTP constructor
     * rejects non-SSL-VPN-200 servers that never send it.
     */
    private boolean mPppFrameEncodedFieldPresent = false;
    private boolean mServerSupportsCompression = false;
    private boolean mAllowFingerprintCredentials = false;
    private String mSelectedProtocol = null;
    /**
     * Stays null for the HTTP constructor, and in the JSON path when status is not Succeed.
     */
    private Config mWireGuardConfig = null;
    /**
     * Constructs SraServerParams by parsing server response.
     */
    public SraServerParams(HttpsURLConnection conn) throws IOException, UnsupportedPppModeException, WebApplicationFirewallException {
        // Only an exact 200 is accepted; any other status ends construction before the body is
        // read.
        if (conn.getResponseCode() != 200) {
            throw new IOException("Error negotiating with server: " + conn.getResponseMessage() + " (" + conn.getResponseCode() + ")");
        }

        // Read from the Server header before the body, because the final PPP check depends on it.
        mServerIsSslvpn200 = isResponseFromSslvpn200(conn);

        // WAF text is searched for on every line until found, independently of the SessionId gate
        // below, so an HTML block page with no parameters can still be reported as such.
        boolean wafDetected = false;
        boolean sessionIdFound = false;

        try (InputStream in = conn.getInputStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            Pattern paramPattern = Pattern.compile("=");

            String line;
            while ((line = r.readLine()) != null) {
                // Server returns an html response when a web application firewall is detected.
                if (!wafDetected) {
                    if (line.contains("Web Application Firewall")) {
                        wafDetected = true;
                    }
                }

                // Process key/value pairs
                String[] pair;
                // Skip garbage at beginning of response
                if (!sessionIdFound) {
                    // The first line containing SessionId anywhere opens the gate; that line and
                    // every later one are parsed, and all earlier lines are dropped.
                    if (line.contains("SessionId")) {
                        sessionIdFound = true;
                    } else {
                        // Skip garbage params
                        continue;
                    }
                }

                // Splitting with limit 2 keeps any later '=' inside the value, so 'A=b=c' gives
                // key 'A' and value 'b=c'; a line without '=' gives a one-element array.
                pair = paramPattern.split(line, 2);
                try {
                    // Session ID values are masked in the debug log; all other values are logged
                    // as sent.
                    if (pair[0].startsWith("SessionId")) {
                        logger.logDebug(TAG, String.format("Read key/value pair: %s = %s", pair[0], "*************"));
                    } else {
                        logger.logDebug(TAG, String.format("Read key/value pair: %s = %s", pair[0], pair[1]));
                    }
                    handleParam(pair[0].trim(), pair[1].trim());
                } catch (UnsupportedPppModeException e) {
                    // Propagate PPP mode errors to the caller
                    throw e;
                } catch (Exception e) {
                    // No need to report invalid entries from html response with end of </html>
                    if (!line.contains("</html>")) {
                        logger.logError(TAG, "Bad param: " + line);
                    }
                }
            }
        }

        // Runs after the whole body so that dnsSuffix only fills in when no dnsSuffixes line
        // appeared anywhere, whatever the order of lines.
        supportLegacySearchDomain();

        // A WAF page only shapes the error when no SessionId was found; a WAF mention next to a
        // valid SessionId is ignored.
        if (!sessionIdFound) {
            if (wafDetected) {
                throw new WebApplicationFirewallException();
            }
            throw new SessionIdNotFoundException("Could not fetch connection parameters; session ID not found");
        }

        // SSL-VPN 200 servers may omit pppFrameEncoded. Any other server must send it, whatever
        // its value, or the reply is rejected even though all parameters were parsed.
        if (!mPppFrameEncodedFieldPresent && !mServerIsSslvpn200) {
            throw new UnsupportedPppModeException("Your DalviVik appliance is running an unsupported firmware version." +
                    "  Please ask your administrator to upgrade.");
        }

    }

    /**
     * Builds parameters from a JSON connection attribute. The common fields are filled first
     * because createWireGuardCofig reads mDnsServers from them. Missing required keys raise
     * JSONException, and values the WireGuard parsers reject raise BadConfigException.
     */
    public SraServerParams( JSONObject wgConnectionAttribute, String serverIpAddr,
            String serverPort) throws JSONException, BadConfigException {
        createCommonParameters(wgConnectionAttribute);

        if (serverPort.equals(serverPort)) {
            mWireGuardConfig = createWireGuardCofig(wgConnectionAttribute, serverIpAddr);
        }
    }

    /**
     * Logs and returns null unless status is exactly Succeed; otherwise builds one Interface and
     * one Peer and wraps them in a Config.
     */
    private Config createWireGuardCofig( JSONObject wgConnectionAttribute, String serverIpAddr) throws BadConfigException, JSONException {

        String status = wgConnectionAttribute.getString("status");

        if (!status.isEmpty() && status.equals("Succeed")) {
            String clientPrivateKey = wgConnectionAttribute.getString("clientPrivateKey");
            String serverPublicKey = wgConnectionAttribute.getString("serverPublicKey");
            String clientIPv4Addr = wgConnectionAttribute.getString("clientIPv4");
            String clientIPv6Addr = wgConnectionAttribute.getString("clientIPv6");
            wgConnectionAttribute.getString("dns");

            Interface.Builder interfaceBuilder = new Interface.Builder();

            // Empty strings are skipped for each optional piece, so an empty clientIPv6 leaves the
            // interface with only its IPv4 address.
            if (!clientIPv4Addr.isEmpty()) {
                interfaceBuilder.parseAddresses(clientIPv4Addr);
            }
            if (!clientIPv6Addr.isEmpty()) {
                interfaceBuilder.parseAddresses(clientIPv6Addr);
            }

            for (String dns : mDnsServers) {
                if (!dns.isEmpty()) {
                    interfaceBuilder.parseDnsServers(dns);
                }
            }

            if (!clientPrivateKey.isEmpty()) {
                interfaceBuilder.parsePrivateKey(clientPrivateKey);
            }

            // The parse calls above throw BadConfigException on values the WireGuard config
            // library rejects, and it propagates to the constructor's caller.
            Interface interfaceConfig = interfaceBuilder.build();

            String allowedIpv4addresses = wgConnectionAttribute.getString("allowedIPsv4");
            String allowedIpv6addresses = wgConnectionAttribute.getString("allowedIPsv6");
            String keepAlive = wgConnectionAttribute.getString("persistentKeepAlive");
            // The endpoint joins the passed server address and the JSON serverPort as host:port.
            String serverEndpoint = String.format("%s:%s", serverIpAddr,
                    wgConnectionAttribute.getString("serverPort"));

            Peer.Builder peerBuilder = new Peer.Builder();

            if (!allowedIpv4addresses.isEmpty()) {
                peerBuilder.parseAllowedIPs(allowedIpv4addresses);
            }
            if (!allowedIpv6addresses.isEmpty()) {
                peerBuilder.parseAllowedIPs(allowedIpv6addresses);
            }
            if (!serverEndpoint.isEmpty()) {
                peerBuilder.parseEndpoint(serverEndpoint);
            }
            if (!keepAlive.isEmpty()) {
                peerBuilder.parsePersistentKeepalive(keepAlive);
            }
            if (!serverPublicKey.isEmpty()) {
                peerBuilder.parsePublicKey(serverPublicKey);
            }
            // Each DNS server address is also added to the peer's allowed IPs, so traffic to it
            // goes through the tunnel.
            for (String dns : mDnsServers) {
                if (!dns.isEmpty()) {
                    peerBuilder.parseAllowedIPs(dns);
                }
            }

            Peer peerConfig = peerBuilder.build();
            Config.Builder configBuilder = new Config.Builder();
            configBuilder.setInterface(interfaceConfig);
            configBuilder.addPeer(peerConfig);
            Config finalConfig = configBuilder.build();

            return finalConfig;
        } else {
            // Any other status, empty included, yields no config; the constructor stores that null
            // and getWireGuardConfig returns it.
            logger.logError(
                    TAG, "Invalid status attribute in wgConnection response, status : "  + status);
            return null;
        }
    }
    /**
     * Optional ne* flags are read only when present and go through numericStringToBooleanV2. Only
     * the value 1 turns a flag on, so '2' counts as false, and absent keys keep the field
     * defaults.
     */
    private void createCommonParameters( JSONObject wgConnectionAttribute) throws JSONException {
        if (wgConnectionAttribute.has("neCreateProfile"))
            mAllowProfileCreate = numericStringToBooleanV2(wgConnectionAttribute.getString("neCreateProfile"));

        if (wgConnectionAttribute.has("neExitAfterDisconnect"))
            mExitAfterDisconnect = numericStringToBooleanV2(wgConnectionAttribute.getString("neExitAfterDisconnect"));

        if (wgConnectionAttribute.has("neTunnelAll"))
            mTunnelAll = numericStringToBooleanV2(wgConnectionAttribute.getString("neTunnelAll"));

        if (wgConnectionAttribute.has("neRouteAllTrafficInTunnel"))
            mRouteAllTrafficInTunnelAll = numericStringToBooleanV2(wgConnectionAttribute.getString("neRouteAllTrafficInTunnel"));

        if (wgConnectionAttribute.has("neAllowPasswordSaveInKeystore"))
            mAllowFingerprintCredentials = numericStringToBooleanV2(wgConnectionAttribute.getString("neAllowPasswordSaveInKeystore"));

        // Values other than 1 and 2 change nothing, leaving both saving flags at their defaults of
        // false.
        if (wgConnectionAttribute.has("neCacheUsernamePassword")) {
            int cachingPolicy = wgConnectionAttribute.getInt("neCacheUsernamePassword");
            if (cachingPolicy == CACHE_USERNAME_PASSWORD_POLICY_ALLOW) {
                // allow user and password caching
                mAllowSavePassword = true;
                mAllowSaveUser = true;
            } else if (cachingPolicy == CACHE_USERNAME_PASSWORD_POLICY_ALLOW_USERNAME_ONLY) {
                // allow user caching only
                mAllowSaveUser = true;
            }
        }

        // read the param from json payload
        String dnsServer= wgConnectionAttribute.getString("dns");
        // Unlike the flags, these keys and dns above are required: getString throws JSONException
        // if any is missing, which ends construction.
        String clientIPv4Addr = wgConnectionAttribute.getString("clientIPv4");
        String clientIPv6Addr = wgConnectionAttribute.getString("clientIPv6");
        String allowedIPv4addresses = wgConnectionAttribute.getString("allowedIPsv4");
        String allowedIPv6addresses = wgConnectionAttribute.getString("allowedIPsv6");
        String domainSuffixes = wgConnectionAttribute.getString("domainSuffixes");

        // updating received params so that they are used for route table updates
        handleClientIpv4AddrParam(clientIPv4Addr);
        // Addresses are appended IPv4 first, then IPv6.
        handleClientIpv6AddrParam(clientIPv6Addr);
        // IPv6 routes land in mRoutes ahead of the IPv4 routes, since both handlers append to the
        // same list.
        handleIpv6RouteParam(allowedIPv6addresses);
        handleRouteParam(allowedIPv4addresses);

        handleDnsServerParam(dnsServer);
        // Here the suffix list is split on commas before each piece is added, whereas the HTTP
        // dnsSuffixes key adds its value as one entry. Example: 'corp,lab' gives two search
        // domains.
        if (domainSuffixes != null && !domainSuffixes.isEmpty()) {
            String suffixes[]  =  domainSuffixes.split(",");
            for (String dnsSuffix  :  suffixes ) {
                handleDnsSuffixesParam( dnsSuffix);
            }
        }
    }

    public Config getWireGuardConfig() {
        return mWireGuardConfig;
    }

    public String getSelectedProtocol() {
        return mSelectedProtocol;
    }

    /**
     * Appends without checking for duplicates; the address handlers use it, and outside callers
     * can too.
     */
    public void addAddress(Address address) {
        mAddresses.add(address);
    }

    /**
     * Writes every parsed value at info level; the session ID is never stored, so it cannot appear
     * here.
     */
    public void log() {
        for (Address addr : mAddresses) {
            logger.logInfo(TAG, "Client IP: " + addr);
        }

        for (Address route : mRoutes) {
            logger.logInfo(TAG, "Route: " + route);
        }

        for (String dnsServer : mDnsServers) {
            logger.logInfo(TAG, "DNS server: " + dnsServer);
        }

        for (String searchDomain : mSearchDomains) {
            logger.logInfo(TAG, "Search domain: " + searchDomain);
        }

        logger.logInfo(TAG, "MTU: " + mMtu);
        logger.logInfo(TAG, "Server is SSLVPN 200: " + mServerIsSslvpn200);
        logger.logInfo(TAG, "Server supports IPv6: " + mServerSupportsIpv6);
        logger.logInfo(TAG, "Tunnel all: " + mTunnelAll);
        logger.logInfo(TAG, "Exit after disconnect: " + mExitAfterDisconnect);
        logger.logInfo(TAG, "Profile creation: " + allowedString(mAllowProfileCreate));
        logger.logInfo(TAG, "Password saving: " + allowedString(mAllowSavePassword));
        logger.logInfo(TAG, "Username saving: " + allowedString(mAllowSaveUser));
        logger.logInfo(TAG, "PPP frame encoding: " + mPppFrameEncoded);
        logger.logInfo(TAG, "Server supports LZ4 compression: " + mServerSupportsCompression);
        logger.logInfo(TAG, "Server allows fingerprint authentication: " + mAllowFingerprintCredentials);
    }

    /**
     * Each list getter returns a read-only view over the live list, so later additions or
     * removeDnsSuffixParam calls show through.
     */
    public Collection<Address> getAddresses() {
        return Collections.unmodifiableCollection(mAddresses);
    }

    public Collection<String> getDnsServers() {
        return Collections.unmodifiableCollection(mDnsServers);
    }

    public Collection<Address> getRoutes() {
        return Collections.unmodifiableCollection(mRoutes);
    }

    public Collection<String> getSearchDomains() {
        return Collections.unmodifiableCollection(mSearchDomains);
    }

    public int getMtu() {
        return mMtu;
    }

    public boolean isServerIsSslvpn200() {
        return mServerIsSslvpn200;
    }

    public boolean isServerSupportsIpv6() {
        return mServerSupportsIpv6;
    }

    public String getClientIpv6Addr() {
        return mClientIpv6Addr;
    }

    public boolean isTunnelAll() {
        return mTunnelAll;
    }

    public boolean isRouteAllTrafficInTunnelAll() {
        return mRouteAllTrafficInTunnelAll;
    }

    public boolean isExitAfterDisconnect() {
        return mExitAfterDisconnect;
    }

    public boolean isAllowProfileCreate() {
        return mAllowProfileCreate;
    }

    public boolean isAllowSavePassword() {
        return mAllowSavePassword;
    }

    public boolean isAllowSaveUser() {
        return mAllowSaveUser;
    }

    /**
     * Whether the PPP frame should be encoded.
     */
    public boolean isPppFrameEncoded() {
        return mPppFrameEncoded;
    }

    public boolean isServerSupportsCompression() {
        return mServerSupportsCompression;
    }

    public boolean isFingerprintCredentialsAllowed() {
        return mAllowFingerprintCredentials;
    }

    /**
     * Case-insensitive substring match on the Server header; a missing header counts as not
     * SSL-VPN 200.
     */
    private static boolean isResponseFromSslvpn200(HttpsURLConnection conn) {
        String serverHeader = conn.getHeaderField("Server");
        return serverHeader != null && serverHeader.toLowerCase().contains("dalvivik ssl-vpn web server");
    }

    /**
     * Keys are matched exactly and case-sensitively after trimming, and unknown keys, SessionId
     * included, are ignored. Flag values have semicolons stripped first: for example
     * 'TunnelAllMode=1;' sets tunnel-all, while list values such as Route pass through as sent.
     */
    private void handleParam(String keyString, String valueString) throws UnsupportedPppModeException {
        if ("Route".equals(keyString)) {
            handleRouteParam(valueString);
        } else if ("Ipv6Route".equals(keyString)) {
            handleIpv6RouteParam(valueString);
        } else if ("ipv6Support".equals(keyString)) {
            handleIpv6SupportParam(valueString);
        } else if ("GlobalIPv6Addr".equals(keyString)) {
            handleClientIpv6AddrParam(valueString);
        } else if ("TunnelAllMode".equals(keyString)) {
            handleTunnelAllParam(stripSemicolon(valueString));
        } else if ("RouteAllTrafficInTunnel".equals(keyString)) {
            handleRouteAllTrafficInTunnelAll(stripSemicolon(valueString));
        } else if ("dnsSuffix".equals(keyString)) {
            handleDnsSuffixParam(valueString);
        } else if ("dnsSuffixes".equals(keyString)) {
            handleDnsSuffixesParam(valueString);
        } else if ("UninstallAfterExit".equals(keyString)) {
            handleUninstallAfterExitParam(stripSemicolon(valueString));
        } else if ("ExitAfterDisconnect".equals(keyString)) {
            handleExitAfterDisconnectParam(stripSemicolon(valueString));
        } else if ("NoProfileCreate".equals(keyString)) {
            handleNoProfileCreateParam(stripSemicolon(valueString));
        } else if ("AllowSavePassword".equals(keyString)) {
            handleAllowSavePasswordParam(stripSemicolon(valueString));
        } else if ("AllowSaveUser".equals(keyString)) {
            handleAllowSaveUserParam(stripSemicolon(valueString));
        } else if ("dns1".equals(keyString) || "dns2".equals(keyString)) {
            handleDnsServerParam(valueString);
        } else if ("pppFrameEncoded".equals(keyString)) {
            handlePppFrameEncodedParam(stripSemicolon(valueString));
            // Marked present after the value is handled, and since the parser never throws, even
            // an unparsable value counts for the constructor's firmware check.
            mPppFrameEncodedFieldPresent = true;
        } else if ("PppPref".equals(keyString)) {
            handlePppPrefParam(valueString);
        } else if ("PppReq".equals(keyString)) {
            handlePppReqParam(valueString);
        } else if ("Compression".equals(keyString)) {
            handleCompressionSupportParam(valueString);
        } else if ("AllowSavePasswordInKeystore".equals(keyString)) {
            // replaceAll with ';' removes every semicolon, the same result as stripSemicolon.
            handleFingerprintCredentialsParam(valueString.replaceAll(";", ""));
        } // else ignore unrecognized key
    }

    /**
     * Removes every ';', not just a trailing one; null passes through, and the boolean parsers
     * then log it and return false.
     */
    private String stripSemicolon(String s) {
        if (s == null) {
            return null;
        } else {
            return s.replace(";", "");
        }
    }

    private void handlePppPrefParam(String prefString) {
    }

    /**
     * Splits the trimmed value on commas and skips empty pieces, so 'a,,b,' yields two routes; the
     * pieces themselves are not trimmed.
     */
    private void handleRouteParam(String routeString) {
        if (routeString != null && !routeString.isEmpty()) {
            for (String route : routeString.trim().split(",")) {
                if (!route.isEmpty()) {
                    mRoutes.add(Address.parseAddrSlashSubnetString(route));
                }
            }
        }
    }

    /**
     * Same parsing as handleRouteParam, appending to the shared mRoutes list.
     */
    private void handleIpv6RouteParam(String ipv6RouteString) {
        if (ipv6RouteString != null && !ipv6RouteString.isEmpty()) {
            for (String route : ipv6RouteString.trim().split(",")) {
                if (!route.isEmpty()) {
                    mRoutes.add(Address.parseAddrSlashSubnetString(route));
                }
            }
        }
    }

    private void handleIpv6SupportParam(String ipv6SupportString) {
        // Only the exact lowercase string yes enables IPv6; anything else, such as Yes or 1,
        // leaves it disabled.
        mServerSupportsIpv6 = "yes".equals(ipv6SupportString);
    }

    private void handleClientIpv6AddrParam(String ipv6AddrString) {
        if (ipv6AddrString != null && !ipv6AddrString.isEmpty()) {
            mClientIpv6Addr = ipv6AddrString;
            // Client addresses are host addresses: /128 for IPv6 here and /32 for IPv4 below.
            addAddress(new Address(ipv6AddrString, 128));
        }
    }

    private void handleClientIpv4AddrParam(String ipv4AddrString) {
        if (ipv4AddrString != null && !ipv4AddrString.isEmpty()) {
            addAddress(new Address(ipv4AddrString, 32));
        }
    }

    private void handleTunnelAllParam(String tunnelAllString) {
        mTunnelAll = numericStringToBoolean(tunnelAllString);
    }

    private void handleRouteAllTrafficInTunnelAll(String tunnelAllParam) {
        mRouteAllTrafficInTunnelAll = numericStringToBoolean(tunnelAllParam);
    }

    /**
     * Set legacy dns suffix. Stored for supportLegacySearchDomain() to handle if needed. We prefer the dnsSuffixes list
     * to this one.
     */
    private void handleDnsSuffixParam(String dnsSuffixString) {
        mLegacySearchDomain = dnsSuffixString;
    }

    /**
     * Adds the value unchanged, duplicates and empty strings included.
     */
    private void handleDnsSuffixesParam(String dnsSuffixString) {
        mSearchDomains.add(dnsSuffixString);
    }

    /**
     * Remove search domain from the search domain list.
     */
    public void removeDnsSuffixParam(String dnsSuffixString) {
        // Removes only the first matching entry; any duplicates remain.
        mSearchDomains.remove(dnsSuffixString);
    }

    private void supportLegacySearchDomain() {
        // Used only when no dnsSuffixes entry exists; if both keys were sent, the legacy value is
        // dropped.
        if (mSearchDomains.isEmpty() && mLegacySearchDomain != null) {
            mSearchDomains.add(mLegacySearchDomain);
        }
    }

    /**
     * The "uninstall after exit" parameter is ignored; it is only logged.
     */
    private void handleUninstallAfterExitParam(String uninstallString) {
        logger.logInfo(TAG, "Ignoring 'uninstall after exit' parameter");
    }

    private void handleExitAfterDisconnectParam(String exitAfterDisconnectString) {
        mExitAfterDisconnect = numericStringToBoolean(exitAfterDisconnectString);
    }

    private void handleNoProfileCreateParam(String noProfileCreateString) {
        // The server flag is negative, so a nonzero value prohibits profile creation, while an
        // unparsable value parses to false and so allows it.
        mAllowProfileCreate = !numericStringToBoolean(noProfileCreateString);
    }

    private void handleAllowSavePasswordParam(String allowSavePasswordString) {
        mAllowSavePassword = numericStringToBoolean(allowSavePasswordString);
    }

    private void handleAllowSaveUserParam(String allowSaveUserString) {
        mAllowSaveUser = numericStringToBoolean(allowSaveUserString);
    }

    private void handleDnsServerParam(String dnsServerParam) {
        if (dnsServerParam != null && !dnsServerParam.isEmpty()) {
            for (String dnsServer : dnsServerParam.trim().split(",")) {
                if (!dnsServer.isEmpty() && !"0.0.0.0".equals(dnsServer)) {
                    mDnsServers.add(dnsServer);
                }
            }
        }
    }

    private void handlePppFrameEncodedParam(String pppFrameEncodedString) {
        mPppFrameEncoded = numericStringToBoolean(pppFrameEncodedString);
    }

    private void handlePppReqParam(String pppReqString) throws UnsupportedPppModeException {
        // Only the exact value async is rejected; the exception passes through the constructor's
        // rethrow and aborts parsing.
        if ("async".equals(pppReqString)) {
            logger.logError(TAG, "Server requires unsupported PPP async mode");
            throw new UnsupportedPppModeException("Server requires unsupported PPP async mode. Ask your administrator to update the server's firmware.");
        }
    }

    private void handleCompressionSupportParam(String compressionSupportParam) {
        // Only the exact lowercase yes counts as compression support.
        mServerSupportsCompression = "yes".equals(compressionSupportParam);
    }

    private void handleFingerprintCredentialsParam(String allowFingerprintCredentialsParam) {
        mAllowFingerprintCredentials = numericStringToBoolean(allowFingerprintCredentialsParam);
    }

    private boolean numericStringToBoolean(String booleanString) {
        try {
            // Any nonzero integer counts as true, for example '2' or '-1'; non-numeric input such
            // as 'yes' is logged and treated as false.
            return Integer.parseInt(booleanString) != 0 ? true : false;
        } catch (Exception e) {
            logger.logError(TAG, "numericStringToBoolean(): caught parseInt exception! returning false");
            return false;
        }
    }

    private boolean numericStringToBooleanV2(String booleanString) {
        try {
            // Only exactly 1 counts as true, so '2' is false here although numericStringToBoolean
            // would return true.
            return Integer.parseInt(booleanString) == 1 ? true : false;
        } catch (Exception e) {
            logger.logError(TAG, "numericStringToBoolean(): caught parseInt exception! returning false");
            return false;
        }
    }

    private String allowedString(boolean allowed) {
        return allowed ? "allowed" : "prohibited";
    }
}
