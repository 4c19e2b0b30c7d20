/*
 * Static helpers for the VPN client. They set up TLS protocols and cipher suites for HTTPS, read
 * and write identifiers and settings in the default SharedPreferences, detect device and store
 * traits, build app-private folder paths, compute certificate fingerprints and do IPv4 route
 * arithmetic for tunnel-all sessions. Methods without a Context parameter depend on the context
 * stored by setAppContext, and deleteTempLogFiles depends on the directory cached by
 * initExternalFilesDir, so those must run first. HTTPS setup runs initHttps, then
 * initSslCipherSuites, then the string joiners, then the system properties and the default socket
 * factory. Tunnel-all routing runs setupTunnelAllRoutes, then prepareTunnelAllRoutes, then
 * generateExcludeRoutesByIP, which resolves the server and builds complement routes; on newer SDKs
 * prepareExcludeRoutes instead picks local routes to exclude.
 */
package com.dalvivik.mobileconnect.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.hardware.biometrics.BiometricManager;
import android.net.IpPrefix;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sec.vpn.knox.GenericVpnService;
import com.dalvivik.mobileconnect.MobileConnectApplication;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.dao.AppState;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.mobileconnect.db.VpnProfileTable;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.sra.service.Address;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

public class Util {

    private static final String TAG = "Util";

    public static final String MOBILE_CONNECT_NAME = "MobileConnect";

    public static final String CERT_STORE_NAME = "cert.pem";

    public static final String VERSION_FILE_NAME = "version";

    /**
     * Lazily built by getUserAgentString and then reused for the life of the process, so later
     * changes to the inputs are not reflected.
     */
    private static String userAgentString = null;

    /**
     * Set by setAppContext and read by the methods that take no Context. getAppFolder and
     * getMCBinaryPath fall back to fixed paths while it is unset, but getUserAgentString and
     * isFingerprintAvailable dereference it directly.
     */
    private static Context mAppContext;

    /**
     * Cached by initExternalFilesDir and by the one-argument getter; the no-argument getter
     * returns null until one of them has run.
     */
    private static File externalFilesDir = null;

    private static final Logger logger = Logger.getInstance();

    private static final int BITS_PER_BYTE = 8;
    /**
     * Length of the bit strings produced by ipToBinaryString and of the loops that walk them.
     */
    private static final int IPV4_ADDRESS_BITS = 32;

    // These are the SSL/TLS protocol versions that need to be supported
    public static final String[] MCSSLProtocols = new String[] {
            "TLSv1",
            "TLSv1.1",
            "TLSv1.2",
            "TLSv1.3" };

    //Do not change the order between MCSSLCipherSuitesAndroidAPI20 & MCSSLCipherSuitesAndroidAPI9
    // Ciphers supported on Android pre-API 20 ( see Android docs for API pre-20s )

    public static final String[] MCSSLCipherSuitesAndroidAPI9 =
    {   "SSL_RSA_WITH_RC4_128_SHA",
        "SSL_RSA_WITH_3DES_EDE_CBC_SHA",
        "TLS_RSA_WITH_AES_128_CBC_SHA",
        "TLS_RSA_WITH_AES_256_CBC_SHA",
        "TLS_ECDH_RSA_WITH_RC4_128_SHA",
        "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA",
        "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA",
        "TLS_ECDHE_RSA_WITH_RC4_128_SHA",
        "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
        "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
        "TLS_ECDH_ECDSA_WITH_RC4_128_SHA",
        "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA",
        "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA",
        "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA",
        "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
        "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
        "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA",
        "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA",
        "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA",
        "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA"};

    //Do not change the order between MCSSLCipherSuitesAndroidAPI29 MCSSLCipherSuitesAndroidAPI20
    // Ciphers supported on Android post-API 20 ( see Android docs for v20 and newer)
    public static final String[] MCSSLCipherSuitesAndroidAPI20 =
    {   "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
        "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
        "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
        "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
        "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
        "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
        "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256",
        "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256",
        "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384",
        "TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256",
        "TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256",
        "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384",
        "TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_RSA_WITH_AES_128_CBC_SHA256",
        "TLS_RSA_WITH_AES_128_GCM_SHA256",
        "TLS_RSA_WITH_AES_256_CBC_SHA256",
        "TLS_RSA_WITH_AES_256_GCM_SHA384"};

    /**
     * TLS 1.3 suite names, appended last by initSslCipherSuites.
     */
    public static final String[] MCSSLCipherSuitesAndroidAPI29 =
    {   "TLS_AES_128_GCM_SHA256",
        "TLS_AES_256_GCM_SHA384",
        "TLS_CHACHA20_POLY1305_SHA256"};

    // These are the cipher suites that we want to support
    // This list begins as the API pre-20 ciphers and is replaced with the
    // combined list by initSslCipherSuites().
    public static String[] MCSSLCipherSuites = MCSSLCipherSuitesAndroidAPI9;

    /**
     * Plain process-wide flag read and written only through the two accessors below.
     */
    private static boolean emailLogsInProgress = false;

    public static void setAppContext(Context context) {
        mAppContext = context;
    }

    public static String getAppVersion() {
        return "5.0.25";
    }

    public static int getAppVersionCode() {
        return 544;
    }

    /**
     * Joins MCSSLProtocols with commas and no spaces, giving "TLSv1,TLSv1.1,TLSv1.2,TLSv1.3", the
     * value initHttps stores in the https.protocols property.
     */
    public static final String getHttpsProtocolsAsString()
    {
        StringBuilder sb = new StringBuilder();
        for (String protocol : MCSSLProtocols)
        {
            // A comma goes before every entry except the first, so there is no leading or trailing
            // separator.
            if (sb.length() > 0)
            {
                sb.append(',');
            }
            sb.append(protocol);
        }

        return sb.toString();
    }

    /**
     * Same joining as for protocols, but the result depends on call order: before
     * initSslCipherSuites runs, MCSSLCipherSuites still holds only the pre-20 list.
     */
    public static final String getHttpsCipherSuitesAsString()
    {
        StringBuilder sb = new StringBuilder();
        for (String cipher : MCSSLCipherSuites)
        {
            if (sb.length() > 0)
            {
                sb.append(',');
            }
            sb.append(cipher);
        }

        return sb.toString();
    }

    // Combines all cipher suite lists into MCSSLCipherSuites.
    public static void initSslCipherSuites()
    {
        // Sized to the sum of the three lists, 20 + 20 + 3 = 43 entries. Because every run
        // rebuilds from the constant arrays, calling this twice gives the same list rather than
        // duplicates.
        String[] supportedCiphers = new String[MCSSLCipherSuitesAndroidAPI9.length +MCSSLCipherSuitesAndroidAPI20.length +MCSSLCipherSuitesAndroidAPI29.length];
        // The three copies land at offsets 0, 20 and 40 in list order, so the joined string lists
        // the pre-20 suites first and the TLS 1.3 names last.
        System.arraycopy(MCSSLCipherSuitesAndroidAPI9, 0, supportedCiphers, 0, MCSSLCipherSuitesAndroidAPI9.length);
        System.arraycopy(MCSSLCipherSuitesAndroidAPI20, 0, supportedCiphers, MCSSLCipherSuitesAndroidAPI9.length, MCSSLCipherSuitesAndroidAPI20.length);
        System.arraycopy(MCSSLCipherSuitesAndroidAPI29, 0, supportedCiphers, MCSSLCipherSuitesAndroidAPI9.length +MCSSLCipherSuitesAndroidAPI20.length, MCSSLCipherSuitesAndroidAPI29.length);
        MCSSLCipherSuites = supportedCiphers;

    }

    /**
     * The combined cipher list must be built before it is turned into the https.cipherSuites
     * property, or the property would hold only the pre-20 suites. The factory set last becomes
     * the default for HttpsURLConnection instances created afterwards.
     */
    public static void initHttps()
    {
        initSslCipherSuites();
        System.setProperty("https.protocols", getHttpsProtocolsAsString());
        System.setProperty("https.cipherSuites", getHttpsCipherSuitesAsString());

        HttpsURLConnection.setDefaultSSLSocketFactory(new MCSSLSocketFactory());
    }

    /**
     * Returns the entries of requested that also appear in supported, compared without case, in
     * requested order and in requested spelling. For example, supported {"TLSv1.2","TLSv1.3"} and
     * requested {"tlsv1.3","TLSv1"} give {"tlsv1.3"}. No overlap gives an empty array, and an item
     * is added once per case-insensitive match in supported.
     */
    public static String[] getSupportedSSLConstants(String supported[], String requested[])
    {
        List<String> list = new ArrayList<String>();
        for(String item:requested)
        {
            for(String val:supported)
            {
                if(item.compareToIgnoreCase(val) == 0)
                {
                    list.add(item);
                }
            }
        }
        String[] arr = new String[list.size()];
        arr = list.toArray(arr);
        return arr;
    }

    /**
     * Caches the directory before clearing temporary logs, because deleteTempLogFiles reads the
     * cached value rather than taking a context.
     */
    public static void initExternalFilesDir(Context context) {
        externalFilesDir = context.getExternalFilesDir(null);
        deleteTempLogFiles();
    }

    public static File getExternalFilesDir() {
        return externalFilesDir;
    }

    /**
     * Unlike the no-argument getter, this refreshes the cache on every call.
     */
    public static File getExternalFilesDir(Context context) {
        return externalFilesDir = context.getExternalFilesDir(null);
    }

    /**
     * Picks the VPN profile for AppState: the id saved as vpnProfileId (default 1) if that row
     * exists, otherwise the first row of an unfiltered query, otherwise null when the table is
     * empty.
     */
    public static void initVpnConnection(Context context)
    {
        logger.logDebug(TAG, "initVpnConnection");

        AppState appState = ((MobileConnectApplication)context.getApplicationContext()).getAppState();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int lastProfile = prefs.getInt("vpnProfileId", 1);

        ContentResolver resolver = context.getContentResolver();

        String[] selectionArgs = new String[1];
        selectionArgs[0] = Integer.toString(lastProfile);
        // The saved id is passed as a bound argument to the "_id=?" selection rather than pasted
        // into the SQL.
        Cursor vpnCursor = resolver.query(VpnProfileTable.CONTENT_URI, VpnProfileTable.PROJECTION, "(_id=?)", selectionArgs, null);
        // if no connection entry, try first one
        if(vpnCursor == null || vpnCursor.isAfterLast() )
        {
            if(vpnCursor != null)
                vpnCursor.close();

            // The fallback has no selection or sort order, so "first" means whatever order the
            // provider returns.
            vpnCursor = resolver.query(VpnProfileTable.CONTENT_URI, VpnProfileTable.PROJECTION, null, null, null);
        }

        if(vpnCursor != null && !vpnCursor.isAfterLast())
        {
            // A new cursor sits before the first row and must be moved before columns can be read.
            vpnCursor.moveToFirst();
            appState.setVpnConfig(VpnProfileTable.getVPNConfiguration(vpnCursor));

            SharedPreferences.Editor settings = prefs.edit();
            // Writes back the id actually loaded, so a stale saved id is replaced by the fallback
            // profile's id for the next call.
            settings.putInt("vpnProfileId", appState.getVpnConfig().getID());
            settings.commit();
        }
        else
        {
            appState.setVpnConfig(null);
        }

        if(vpnCursor != null)
            vpnCursor.close();
    }

    /**
     * Clears stored passwords in two places: in the in-memory current profile only if it uses
     * biometric credentials, and in every provider row whose autocredtype has the biometric bit
     * set.
     */
    public static void deleteBiometricCreds(Context context)
    {
        AppState appState = ((MobileConnectApplication)context.getApplicationContext()).getAppState();
        VPNConfiguration vpnConfig;
        vpnConfig = appState.getVpnConfig();

        if(vpnConfig != null)
        {
            if(vpnConfig.isBiometricCreds())
            {
                vpnConfig.setPassword(null);
                vpnConfig.setPassword2(null);
            }
        }

        ContentResolver resolver = context.getContentResolver();

        ContentValues vpnCV = new ContentValues();

        // The String cast selects the put(String, String) overload; a bare null would be ambiguous
        // among the ContentValues overloads, and this way the columns are written as SQL NULL.
        vpnCV.put("password", (String)null);
        vpnCV.put("password2", (String)null);

        // Bit test: ANDing autocredtype with the biometric value and comparing with the same
        // value, passed as a bound argument and cast to INTEGER, matches rows that have that bit
        // set whatever other credential bits they carry.
        String arg = "((autocredtype&" + VPNConfiguration.CredentialType.BIOMETRIC.value() + ")=CAST(? AS INTEGER))";

        String[] selectionArgs1 = new String[1];
        selectionArgs1[0] = Integer.toString(VPNConfiguration.CredentialType.BIOMETRIC.value());
        resolver.update(VpnProfileTable.CONTENT_URI, vpnCV, arg, selectionArgs1);
    }

    /**
     * Matches any product name containing "sdk" in lower case; the result changes the device model
     * string and how interfaces named "eth" are classified.
     */
    public static boolean isDeviceEmulator() {
        return Build.PRODUCT.toLowerCase().contains("sdk");
    }

    /**
     * True when the manufacturer or model strings match, or when the installer package starts with
     * the store package checked below. With a null context only the Build checks run. A null
     * installer name is logged as a debug install.
     */
    public static boolean isAmazonDevice(Context context) {
        boolean isAmazon = Build.MANUFACTURER.toLowerCase().contains("amazon") || Build.MODEL.toLowerCase().contains("kindle");

        if(context != null) {
            String installerPackage = context.getApplicationContext().getPackageManager().getInstallerPackageName(context.getApplicationContext().getPackageName());

            logger.logDebug(TAG, "Mobile Connect was installed " + ((installerPackage == null)?"as a debug app.":"from " + installerPackage));

            if (installerPackage != null && installerPackage.startsWith("com.amazon.venezia"))
                isAmazon = true;
        }

        return isAmazon;
    }

    /**
     * Reports true if either of two ARC system feature flags is present; the result switches the
     * OS label to "CrOS" in getDeviceOS and the user agent.
     */
    public static boolean isChromeOSDevice(Context context) {
        return context.getPackageManager().hasSystemFeature("org.chromium.arc") ||
                context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    }

    /**
     * This helper and the two below each call isAmazonDevice again, so each call repeats the
     * installer lookup and its debug log line.
     */
    public static int getAppStoreIcon(Context context) {
        if (isAmazonDevice(context)) {
            return R.drawable.ic_amazonstore;
        } else {
            return R.drawable.ic_playstore;
        }
    }

    public static String getAppStoreName(Context context) {
        if (isAmazonDevice(context)) {
            return "Amazon Appstore";
        } else {
            return "Google Play";
        }
    }

    public static String getAppStoreAppId(Context context) {
        if (isAmazonDevice(context)) {
            return "com.amazon.venezia";
        } else {
            return "com.android.vending";
        }
    }

    /**
     * Unlike the user agent, this form also includes Build.DEVICE in parentheses.
     */
    public static String getDeviceModel() {
        String deviceModel;
        if (isDeviceEmulator()) {
            deviceModel = "emulator";
        }
        else {
            deviceModel = Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + ")";
            // Sample entry: "samsung SM-G955U (heroqltetmo)"
        }
        return deviceModel;
    }

    /**
     * Returns null either when READ_PHONE_STATE is not granted, in which case AppState is flagged
     * so that a permission is requested, or when Build.getSerial throws a SecurityException, which
     * is only logged.
     */
    public static String getDeviceSerialNumber(Context context) {
        String serialNumber = null;

        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                serialNumber = Build.getSerial();
            } catch (SecurityException se) {
                logger.logError(TAG, "Failed to retrieve serial number: " + se.getMessage());
            }
        }
        else {
            AppState appState = ((MobileConnectApplication) context.getApplicationContext()).getAppState();
            appState.setPermissionRequired(true);
        }

        return serialNumber;
    }

    /**
     * Produces the OS label, release, build ID in parentheses and then the SDK level, separated as
     * in the return expression.
     */
    public static String getDeviceOS(Context context) {
        String osType = "Android";

        if (isChromeOSDevice(context)) {
            osType = "CrOS";
        }

        return osType + " " + Build.VERSION.RELEASE + " (" + Build.ID + "), SDK " + Build.VERSION.SDK_INT;
    }

    /**
     * When ANDROID_ID is available, the device ID is a name-based (MD5, version 3) UUID of model +
     * device + board + ANDROID_ID. It overwrites any stored value on each call, so the same inputs
     * always yield the same ID. Without ANDROID_ID, a random UUID is stored once and kept on later
     * calls.
     */
    public static void initDeviceID(Context context) {

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor settings = prefs.edit();

        if (androidId != null) {
            // getBytes uses the platform default charset, which is part of the input hashed into
            // the UUID.
            UUID uuid = UUID.nameUUIDFromBytes((Build.MODEL + Build.DEVICE + Build.BOARD + androidId).getBytes());
            settings.putString("deviceID", uuid.toString());
            settings.commit();
            return;
        }

        if(prefs.getString("deviceID", null) == null) {
            UUID uuid = UUID.randomUUID();
            settings.putString("deviceID", uuid.toString());
            settings.commit();
        }
    }

    /**
     * Returns "N/A" until initDeviceID has stored a value.
     */
    public static String getDeviceID(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return prefs.getString("deviceID", "N/A");
    }

    /**
     * The client ID is a random UUID generated once and persisted as text, but callers receive the
     * Base64 of its 16 raw bytes, which is 24 characters ending in "==".
     */
    public static String getClientID(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String clientIdString = null;
        // getString throws if the key holds a non-string value; the catch treats that like a
        // missing value, which is then overwritten with a new UUID.
        try {
            clientIdString = prefs.getString("clientID", null);
        } catch (Exception e) {
            // nothing to do
        }

        if (clientIdString == null || clientIdString.isEmpty()) {
            UUID clientIdUUID = UUID.randomUUID();
            clientIdString = clientIdUUID.toString();
            logger.logDebug(TAG, "Generated new ClientID " + clientIdString);
            SharedPreferences.Editor settings = prefs.edit();
            settings.putString("clientID", clientIdString);
            settings.commit();
        }

        // Encode the 16 UUID bytes as Base64
        UUID clientIdUUID = UUID.fromString(clientIdString);
        // ByteBuffer is big-endian by default, so the most significant long comes first and the
        // bytes follow the UUID's usual textual order.
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(clientIdUUID.getMostSignificantBits());
        bb.putLong(clientIdUUID.getLeastSignificantBits());
        byte[] uuidBytes = bb.array();
        String encodedId = Base64.getEncoder().encodeToString(uuidBytes);

        return encodedId;
    }

    /**
     * Built once and cached. isChromeOSDevice is called with mAppContext, so setAppContext must
     * have run before the first call.
     */
    public static String getUserAgentString() {
        if(userAgentString == null) {
            String deviceModel;
            String osType = "Android";

            if (isDeviceEmulator()) {
                deviceModel = "emulator";
            } else {
                deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
            }

            if (isChromeOSDevice(mAppContext)) {
                osType = "CrOS";
            }

            userAgentString = "DalviVik Mobile Connect for Android " + getAppVersion() +
                    " (" + deviceModel + "; " + osType + " " + Build.VERSION.RELEASE + "; SDK " + Build.VERSION.SDK_INT +
                    "; build " + getAppVersionCode() + ")";

        }
        return userAgentString;
    }

    /**
     * Formats each byte as two lower-case hex digits joined by colons; for example {0x00, 0x1A,
     * (byte)0xFF} gives "00:1a:ff". Formatting a Byte with %x treats it as unsigned. A null input
     * returns null and an empty array returns "".
     */
    public static String formatMacAddress(byte[] macAddrPart) {
        String strMacPart = null;
        if(macAddrPart != null) {
            // The initial capacity fits a six-byte address: 12 hex digits plus 5 colons is 17
            // characters.
            StringBuilder buf = new StringBuilder(18);
            for (byte b : macAddrPart) {
                if(buf.length() > 0)
                    buf.append(':');

                buf.append(String.format("%02x", b));
            }

            strMacPart = buf.toString();
        }
        return strMacPart;
    }

    /**
     * Name-substring test, so "wlan0" matches. Interfaces containing "eth" count as Wi-Fi on real
     * devices but as cellular on the emulator, so the two classifiers never both claim an "eth"
     * name.
     */
    public static boolean isWiFiInterface(String ifName) {

        boolean isWiFi = ifName.contains("wlan");

        if(!isDeviceEmulator())
            isWiFi |= ifName.contains("eth");

        return isWiFi;
    }

    public static boolean isCellularInterface(String ifName) {

        boolean isCellular = ifName.contains("rmnet") || ifName.contains("pdp") || ifName.contains("ppp");

        if(isDeviceEmulator())
            isCellular |= ifName.contains("eth");

        return isCellular;
    }

    /**
     * Returns the first Wi-Fi-named interface that reports a hardware address, in enumeration
     * order, or null if none does or the enumeration throws.
     */
    public static String getWiFiMacAddress() {
        String macAddress = null;
        try {
            Enumeration<NetworkInterface> nicList = NetworkInterface.getNetworkInterfaces();
            while (nicList.hasMoreElements()) {
                NetworkInterface nic = nicList.nextElement();
                if(isWiFiInterface(nic.getName()))
                {
                    byte[] mac = nic.getHardwareAddress();
                    if(mac != null) {
                        macAddress = formatMacAddress(mac);
                        // Interfaces without a hardware address are skipped rather than ending the
                        // search.
                        break;
                    }
                }
            }

        } catch (SocketException e) {
            logger.logError(TAG, e.toString());
        }

        return macAddress;
    }

    /**
     * Default when the key is unset is true; the other flags below default to fingerprintAuth
     * false, showNotifications true and alwaysOnVpn false.
     */
    public static boolean isAutoReconnect(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("automaticReconnect", true);
    }

    // Variant that doesn't require a context
    public static boolean isFingerprintAuthentication() {
        // Uses the stored application context, so setAppContext must have been called.
        return isFingerprintAuthentication(mAppContext);
    }

    public static boolean isFingerprintAuthentication(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("fingerprintAuth", false);
    }

    /**
     * Returns 4 when the debugLogs preference is on and 3 otherwise; the catch also yields 3 if
     * the stored value is not a boolean.
     */
    public static byte getLogLevel(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        int logLevel = 3;

        try {
            logLevel =  prefs.getBoolean("debugLogs", false)?4:3;
        } catch (Exception e) {
            logLevel = 3;
        }

        return (byte)logLevel;
    }

    public static boolean showNotifications(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("showNotifications", true);
    }

    /**
     * A null context is logged and treated as disabled instead of throwing.
     */
    public static boolean isAlwaysOnVpn(Context context) {
        if (context == null) {
            logger.logError(TAG, "context is null");
            return false;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("alwaysOnVpn", false);
    }

    public static void setAlwaysOnVpn(Context context, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor settings = prefs.edit();
        settings.putBoolean("alwaysOnVpn", value);
        // commit writes synchronously and returns only after the value is stored.
        settings.commit();
    }

    /**
     * Returns the app's data directory from the stored context. If that throws, including when
     * mAppContext is still null, the fixed default path is used.
     */
    public static String getAppFolder() {
        String appRoot = "/data/data/com.dalvivik.mobileconnect";
        try
        {
            appRoot = mAppContext.getApplicationInfo().dataDir;
        }
        catch (Exception e)
        {
            // nothing to do
        }
        return appRoot;
    }

    // Contains debug of MobileConnect logs
    public static String getLogFolder() {
        // mkdirs runs on every call and its result is ignored, so the path is returned even if the
        // folder could not be created.
        File appFolder = new File(getAppFolder(), ".dalvivik/logs");
        appFolder.mkdirs();

        return appFolder.toString();
    }

    // Contains debug of MobileConnect plugin logs
    public static String getPluginLogFolder() {
        // Sits under a "Common" subfolder, separate from the main log folder.
        File appFolder = new File(getAppFolder(), "Common/.dalvivik/logs");
        appFolder.mkdirs();

        return appFolder.toString();
    }

    public static String getRunFolder() {
        File appFolder = new File(getAppFolder(), ".dalvivik/run");
        appFolder.mkdirs();

        return appFolder.toString();
    }

    /**
     * Built under the run folder, so calling it also creates that folder.
     */
    public static String getMCTunSockPath() {
        return getRunFolder() + File.separator + "MobileConnect";
    }

    public static String getCertStoreFolder() {
        File appFolder = new File(getAppFolder(), "certstore");
        appFolder.mkdirs();

        return appFolder.toString();
    }

    // Contains trusted public certificates
    public static String getTrustStoreFolder() {
        File appFolder = new File(getAppFolder(), ".dalvivik/certificates/PUB_CERT");
        appFolder.mkdirs();

        return appFolder.toString();
    }

    // Contains DRAROTIX files
    public static String getDrarotixFolder() {
        File appFolder = new File(getAppFolder(), ".dalvivik/DRAROTIX");
        appFolder.mkdirs();

        return appFolder.toString();
    }

    /**
     * Prefers the platform's native library directory and falls back to a "lib" folder under the
     * app folder, then appends the library file name.
     */
    public static String getMCBinaryPath() {
        String appRoot = getAppFolder()+File.separator + "lib";
        try
        {
            appRoot = mAppContext.getApplicationInfo().nativeLibraryDir;
        }
        catch (Exception e)
        {
            // nothing to do
        }

        return appRoot+File.separator+"libMobileConnect.so";
    }

    /**
     * Wraps the File overload and logs any exception instead of passing it to the caller.
     */
    public static void deleteFolder(String folder) {
        try {
            deleteFolder(new File(folder));
        } catch (Exception ex) {
            logger.logError(TAG, ex);
        }
    }

    // deletes folder file starting with parent and work way down
    public static boolean deleteFolder(File parentFile) {
        if (parentFile == null) {
            return false;
        }
        else {
            if (parentFile.exists()) {
                File[] fileList = parentFile.listFiles();

                for (int j = 0; j < fileList.length; j++) {
                    if (fileList[j].isDirectory()) {
                        deleteFolder(fileList[j]);
                    } else {
                        fileList[j].delete();
                    }
                }
            }

            return parentFile.delete();
        }
    }

    /**
     * This method sets the background color of the group that directly contains the view
     * with the given ID. It recursively moves through the child view groups to find that view.
     *
     * @param parent parent ViewGroup
     * @param color color you wish to set on the containing group
     * @param viewId ID of the view whose parent should be changed
     * @param recurrsion current recursion depth
     */
    public static void setBackgroundColorForParentOfView(ViewGroup parent, int color, int viewId, int recurrsion) {

        // Searches depth-first in child order. A match returns only from the call that found it,
        // so the loop at higher levels keeps scanning later siblings, and several views with the
        // same ID can each colour their parent. The recursion argument is only passed down.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);

            // The ID is checked before descending, so when a ViewGroup itself carries the ID, its
            // parent is coloured and its own children are not searched.
            if (child.getId() == viewId) {
                parent.setBackgroundColor(color);
                return;
            }

            if (child instanceof ViewGroup) {
                Util.setBackgroundColorForParentOfView((ViewGroup) child, color, viewId, recurrsion + 1);
            }
        }
    }

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWriteable(Context context) {
        // Returns true only when the state is MEDIA_MOUNTED. The read-only state and every other
        // state show a different toast and return false, and any exception, such as makeText
        // called on a thread without a Looper, also ends in false with no toast.
        boolean mExternalStorageWriteable = false;
        String state = null;
        try {
            state = Environment.getExternalStorageState();

            boolean storageErrorOccured = false;
            if (Environment.MEDIA_MOUNTED.equals(state)) {

                // We can read and write the media
                mExternalStorageWriteable = true;

            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // We can only read, not write the media
                mExternalStorageWriteable = false;

            } else {
                // We can neither read nor write the media
                mExternalStorageWriteable = false;
                storageErrorOccured = true;
            }

            if (storageErrorOccured) {
                // Tell the user that the sdcard is not accessible
                Toast tst = Toast.makeText(context, "Couldn't write to SD Card; SD card not found or not mounted", Toast.LENGTH_SHORT);
                tst.show();
                return false;
            } else {
                if (mExternalStorageWriteable) {
                    return true;
                } else {
                    // Tell the user that the sdcard is mounted in read only mode!
                    Toast tst = Toast.makeText(context, "Couldn't write to SD Card; SD card mounted in read only mode", Toast.LENGTH_SHORT);
                    tst.show();
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static void setEmailLogsInProgress(boolean inProgress)
    {
        emailLogsInProgress = inProgress;
    }

    public static boolean getEmailLogsInProgress()
    {
        return emailLogsInProgress;
    }

    /**
     * Targets the "logs" folder under the cached external directory, so it depends on
     * initExternalFilesDir having run.
     */
    public static void deleteTempLogFiles()
    {
        File logFolder = new File(Util.getExternalFilesDir(), "logs");
        deleteFolder(logFolder);
    }

    /**
     * Reads the whole stream in 4096-character chunks using the platform default charset. The
     * reader is closed in the finally block, which also closes the stream, even when reading
     * fails.
     */
    public static String readResponseContents(InputStream input) throws IOException {
        InputStreamReader reader = new InputStreamReader(input);
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[4096];
        int read;
        try {
            while ((read = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, read);
            }
        } finally {
            reader.close();
        }

        return builder.toString();
    }

    /**
     * Any failure to load the package's icon, such as the package not being installed, falls back
     * to the given drawable resource.
     */
    public static Drawable getDrawableFromApplication(Context context, String packageName, int defaultImageId)
    {
        try
        {
            return context.getPackageManager().getApplicationIcon(packageName);
        }
        catch (Exception e)
        {
            return ContextCompat.getDrawable(context, defaultImageId);
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity. On
     * store-detected devices a web store link is opened and exceptions are not caught. Otherwise
     * the market scheme is tried, then a web link if no activity handles it, and any other error
     * is logged and shown as a toast.
     */
    public static void installApplication(String appName, String appId, Context context)
    {
        if (isAmazonDevice(context)) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + appId));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(i);
        } else {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=" + appId));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(i);  // will throw an ActivityNotFoundException on devices that don't support Google play app
            } catch (ActivityNotFoundException anfe) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + appId));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(i);
            } catch (Exception e) {
                logger.logError(TAG, "Failed to install App: " + appName);
                logger.logError(TAG, e);
                Toast mToast = Toast.makeText(context, String.format(context.getString(R.string.missing_app), appName, getAppStoreName(context)), Toast.LENGTH_SHORT);
                mToast.show();
            }
        }
    }

    /**
     * The first argument is used as a package name and the second as an activity class name. The
     * method checks for installed package info first, then tries to resolve an explicit
     * ACTION_MAIN intent for that component. Any null argument returns false.
     */
    public static boolean isApplicationInstalled(String appName, String appId, Context context)
    {
        if (appName == null || appId == null || context == null) {
            return false;
        }

        boolean isInstalled = false;

        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(appName, 0);
            if (ai != null) {
                isInstalled = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            logger.logDebug(TAG, "package name not found");
        }

        if (!isInstalled) {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN);
            mainIntent.setComponent(new ComponentName(appName, appId));

            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                ResolveInfo mInfo = pm.resolveActivity(mainIntent, 0);
                if (mInfo != null) {
                    isInstalled = true;
                } else {
                    logger.logDebug(TAG, "mInfo is null");
                }
            } else {
                logger.logDebug(TAG, "pm is null");
            }
        }

        logger.logDebug(TAG, "isInstalled: " + isInstalled);
        return isInstalled;
    }

    /**
     * Logs package name, class name and launch intent for every installed application.
     */
    public static void printInstalled(Context context)
    {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo packageInfo : packages)
        {
            logger.logInfo(TAG, "Package: " + packageInfo.packageName);
            logger.logInfo(TAG, "Class:" + packageInfo.className);
            logger.logInfo(TAG, "Intent: " + pm.getLaunchIntentForPackage(packageInfo.packageName));
        }
    }

    /**
     * Maps a fixed set of package IDs to localized display names; any other ID is logged as a
     * warning and gets the generic label "Application".
     */
    public static String getApplicationName(String appId, Context context)
    {
        if("com.microsoft.rdc.androidx".equals(appId))
            return context.getString(R.string.msrdp);
        else if("com.tux.client".equals(appId))
            return context.getString(R.string.rdp2xclient);
        else if("org.toremote.rdpdemo".equals(appId))
            return context.getString(R.string.remoterdplite);
        else if("org.toremote.serversmanager".equals(appId))
            return context.getString(R.string.remoterdp);
        else if("com.toremote.serversmanager".equals(appId))
            return context.getString(R.string.remoterdpenterprise);
        else if("com.realvnc.viewer.android".equals(appId))
            return context.getString(R.string.androidrealvncviewer);
        else if("org.connectbot".equals(appId))
            return context.getString(R.string.connectbot);
        else if("com.sonelli.juicessh".equals(appId))
            return context.getString(R.string.juicessh);
        else if("com.server.auditor.ssh.client".equals(appId))
            return context.getString(R.string.termius);
        else if("com.citrix.Receiver".equals(appId))
            return context.getString(R.string.citrixreceiver);
        else if("com.vmware.view.client.android".equals(appId))
            return context.getString(R.string.vmware_app);
        else
        {
            logger.logWarn(TAG, "unknown app requested: " + appId);
            return "Application";
        }
    }

    // default to sha-1
    public static String getFingerprint(X509Certificate cert) {

        return getFingerprint(cert, "SHA-1");
    }

    /**
     * Hashes the certificate's DER encoding and returns upper-case hex pairs joined by colons, for
     * example bytes {0x0A, 0xFF} give "0A:FF". If the algorithm is unknown or encoding fails, the
     * error is logged and an empty string is returned.
     */
    public static String getFingerprint(X509Certificate cert, String algorithm) {

        StringBuilder sb = new StringBuilder();

        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] fingerprintBytes;
            md.update(cert.getEncoded());
            fingerprintBytes = md.digest();

            // Hex encode the SHA fingerprint for ease of reading.
            for (int i = 0; i < fingerprintBytes.length; i++) {
                // Masking with 0xFF undoes sign extension, so byte -1 becomes 255 and prints "FF"
                // rather than "FFFFFFFF".
                String eachByte = Integer.toHexString(fingerprintBytes[i] & 0xFF).toUpperCase();
                if (i != 0)
                    sb.append(":");
                // toHexString drops the leading zero, so 0x0A would print as "A"; the pad restores
                // "0A" and keeps every pair two characters wide.
                if (eachByte.length() == 1)
                    sb.append("0"); // Pad the zero
                sb.append(eachByte);
            }
        } catch (Exception e) {
            logger.logError(TAG, e);
        }

        return sb.toString();
    }

    /**
     * True if any cnValues entry equals any ipValue entry ignoring case, or, with checkSuffix, if
     * an ipValue entry ends with a dot plus that entry. For example cn "b.c" matches "a.b.c" but
     * not "ab.c", since the dot is required. Null or empty lists return false.
     */
    public static boolean isMatchFound(ArrayList<String> cnValues, ArrayList<String> ipValue, boolean checkSuffix) {

        if (cnValues != null && !cnValues.isEmpty() && ipValue != null && !ipValue.isEmpty()) {
            for (String cn : cnValues) {
                for (String ip : ipValue) {
                    if (cn.equalsIgnoreCase(ip) ||
                            (checkSuffix && ip.toLowerCase().endsWith("." + cn.toLowerCase()))) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * True only when the stored context yields a BiometricManager, USE_BIOMETRIC is granted and
     * canAuthenticate reports success; it needs setAppContext to have run.
     */
    public static boolean isFingerprintAvailable() {
        boolean isAvailable = false;

        BiometricManager bio_manager = mAppContext.getSystemService(BiometricManager.class);
        if ((bio_manager != null)) {
            if (ActivityCompat.checkSelfPermission(mAppContext, android.Manifest.permission.USE_BIOMETRIC) == PackageManager.PERMISSION_GRANTED) {
                if (bio_manager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
                    isAvailable = true;
                }
            }
        }

        return isAvailable;
    }

    /**
     * Expects an even-length string of hex digits and takes two characters per byte, high nibble
     * first; for example "0aFF" gives {0x0A, (byte)0xFF}.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Null or unparsable text gives 0 instead of an exception.
     */
    public static double stringToDouble(String value) {
        double doubleValue = 0;
        try {
            if (value != null)
                doubleValue = Double.parseDouble(value);
        } catch (NumberFormatException numException) {
            doubleValue = 0;
        }

        return doubleValue;
    }

    private static String ipToBinaryString(String address) {
        if (address == null) {
            return null;
        }
        int addressLength = address.length();
        char[] binaryAddress = new char[Util.IPV4_ADDRESS_BITS];

        {
            int iActualOctetValue = 0;
            int iValue = 0;
            for (int i = 0; i < addressLength; i++) {
                if (address.charAt(i) == '.') {
                    // Each dot shifts the octets gathered so far left by 8 bits; the last octet
                    // has no trailing dot, so it is added after the loop.
                    iValue = iValue << 8 | iActualOctetValue;
                    iActualOctetValue = 0;
                    continue;
                }
                iActualOctetValue = (iActualOctetValue * 10)
                        + (address.charAt(i) - '0');
            }
            iValue = iValue << 8 | iActualOctetValue;

            for (int iBit = 0; iBit < Util.IPV4_ADDRESS_BITS; iBit++) {
                // Test the most significant bit
                if ((iValue & 0x80000000) != 0) {
                    binaryAddress[iBit] = '1';
                } else {
                    binaryAddress[iBit] = '0';
                }

                // Moving to the next bit position
                iValue = iValue << 1;
            }
        }
        return new String(binaryAddress);
    }

    /**
     * Reverses ipToBinaryString: each 8-character group is parsed in base 2 and the values are
     * joined with dots. The input length must be a multiple of 8.
     */
    private static String binaryStringToIp(String binaryString) {
        StringBuilder ipAddress = new StringBuilder();

        for (int startIndex = 0; startIndex < binaryString.length(); startIndex = startIndex + 8) {
            String substring = binaryString.substring(startIndex, startIndex + 8);
            int iValue = Integer.parseInt(substring, 2);

            if (startIndex != 0) {
                ipAddress.append(".");
            }

            ipAddress.append(iValue);
        }

        return ipAddress.toString();
    }

    // return a list of exclude routes
    private static List<String> generateExcludeRoutesByIP(String server) {
        if (server == null) {
            return null;
        }

        // Prefixing a scheme lets URL parsing strip any port or path, so "host:443" yields just
        // "host" before DNS resolution.
        final String url = "https://" + server;
        String ip = null;

        String host;

        try {
            host = new URL(url).getHost();
            InetAddress address = InetAddress.getByName(host);

            if (address instanceof Inet6Address) {
                logger.logWarn(TAG, "Don't support ipv6 tunnel all: " + host);
            } else if (address instanceof Inet4Address) {
                ip = address.getHostAddress();
            } else {
                logger.logWarn(TAG, "invalid server: " + server);
            }
        } catch (UnknownHostException e) {
            logger.logWarn(TAG, "unknown server: " + server);
        } catch (MalformedURLException mue) {
            logger.logWarn(TAG, "unknown URL: " + server);
        }

        if (ip == null) {
            return null;
        }

        List<String> excludeRoutes = new ArrayList<String>();
        String binaryIp = ipToBinaryString(ip);
        // The array is reused across iterations. Positions beyond i have not been written yet and
        // so are still '0', which makes each string a clean network address.
        char[] maskedRange = new char[32];
        Arrays.fill(maskedRange, '0');
        // For each prefix length, keep the leading bits of the server IP and
        // flip the next bit, so the routes cover everything except the server
        for (int i = 0; i < 32; i++) {
            for (int j = 0; j < i; j++) {
                maskedRange[j] = binaryIp.charAt(j);
            }
            if (binaryIp.charAt(i) == '1') {
                maskedRange[i] = '0';
            } else {
                maskedRange[i] = '1';
            }
            excludeRoutes.add(binaryStringToIp(new String(maskedRange)));
        }
        return excludeRoutes;
    }

    private static long ipToLongInt(String ip) {
        long result = 0;
        InetAddress i;
        try {
            i = InetAddress.getByName(ip);
        } catch (Exception e) {
            return result;
        }
        byte[] bytes = i.getAddress();
        for (int j = bytes.length - 1; j >= 0; j--) {
            result <<= 8;
            result |= bytes[j] & 0xFF;
        }
        return result;
    }

    private static boolean isUniqueLocalAddress(InetAddress address) {
        // check Unique-local address, fc00::/7
        byte bytes[] = address.getAddress();
        // fc00::/7 means the first seven bits are 1111110, so masking the first byte with 0xfe
        // matches both 0xfc and 0xfd.
        return (bytes[0] & 0xfe) == 0xfc;
    }

    private static List<Address> prepareExcludeRoutes(ArrayList<Address> originalRoutes, boolean tunnelAll) {

        ArrayList<Address> toRoutes = new ArrayList<Address>();

        if (originalRoutes != null) {
            long ip;
            for (Address i : originalRoutes) {

                logger.logDebug(TAG, "Route:" + i.getAddr() + "/" + i.getPrefixLength());
                if (!i.ismIsIpv4()) {
                    try {
                        InetAddress add = InetAddress.getByName(i.getAddr());
                        if (add instanceof Inet6Address) {
                            if (!tunnelAll && isUniqueLocalAddress(add)) {
                                toRoutes.add(i);    // add valid ULA address
                            }
                        } else {
                            logger.logWarn(TAG, "Not a valid IPv6 address.");
                        }
                    } catch (Exception e) {
                        logger.logError(TAG, "addRoute" + i.getAddr() + e.toString());
                    }

                } else if (i.getAddr().startsWith("127.") || i.getAddr().equals("0.0.0.0")) {
                    // nothing to do
                } else if (tunnelAll) {
                    // don't include any of these when tunnelling all
                } else { // check if this route needs to be included

                    // ipToLongInt puts the first octet in the lowest byte
                    ip = ipToLongInt(i.getAddr());

                    // The masks follow the little-endian packing: 192.168 sits in the low 16 bits
                    // as 0xA8C0, 169.254 as 0xFEA9, and 0xF0FF keeps the first octet plus the high
                    // nibble of the second, so 172.16 through 172.31 all give 0x10AC.
                    if(127 == (ip & 0xFF) // 127.x.y.z
                            || 10 == (ip & 0xFF) // 10.x.y.z
                            || 0xA8C0 == (ip & 0xFFFF) // 192.168.y.z
                            || 0x10AC == (ip & 0xF0FF) // 172.[16-31].y.z
                            || 0xFEA9 == (ip & 0xFFFF) // 169.254.y.z
                            ){
                        toRoutes.add(i);
                    }
                    // 224-239.y.z.z
                    else if (0xE0 == (ip & 0xF0)) {
                        toRoutes.add(i);
                    }
                    else if(i.getAddr().equals("255.255.255.255")) {
                        toRoutes.add(i);
                    }

                }
            }
        }
        return toRoutes;
    }

    private static List<Address> prepareTunnelAllRoutes(String server) {
        List<Address> routes = null;
        logger.logDebug(TAG, "Try to prepareTunnelAllRoutes");

        List<String> excludeRules = generateExcludeRoutesByIP(server);
        routes = new ArrayList<Address>();
        int subnet = 1;

        if (excludeRules == null) {
            routes.add(new Address("0.0.0.0", 0));
            routes.add(new Address("0.0.0.0", 1));
            routes.add(new Address("128.0.0.0", 1));
            routes.add(new Address("::", 0));
        } else {
            for (String rules : excludeRules) {
                routes.add(new Address(rules, subnet));
                subnet++;
            }

            routes.add(new Address("::", 0));
        }

        return routes;
    }

    /**
     * SDK 33 and later add full IPv4 and IPv6 routes and then use VpnService.Builder.excludeRoute
     * for the filtered local routes and for the server as a /32. An exception stops the remaining
     * exclusions, but routes already added stay. Older SDKs approximate the exclusion with the
     * complement routes below.
     */
    public static void setupTunnelAllRoutes(String server, VpnService.Builder builder, ArrayList<Address> xroutes, boolean xIPV6) {

        if (Build.VERSION.SDK_INT >= 33) {
            builder.addRoute("0.0.0.0", 0);
            builder.addRoute("0.0.0.0", 1);
            builder.addRoute("128.0.0.0", 1);
            builder.addRoute("::", 0);
            try {
                for (Address route: Util.prepareExcludeRoutes(xroutes, xIPV6)) {
                    IpPrefix ipPrefix = new IpPrefix(InetAddress.getByName(route.getAddr()), route.getPrefixLength());
                    builder.excludeRoute(ipPrefix);
                }
                // Here the server string is resolved directly, without the URL parsing that
                // generateExcludeRoutesByIP applies.
                IpPrefix ipPrefix = new IpPrefix(InetAddress.getByName(server), 32);
                builder.excludeRoute(ipPrefix);

            } catch (IllegalArgumentException ex) {
                logger.logError(TAG, "set tunnel all exclude route", ex);
            } catch (UnknownHostException ex) {
                logger.logError(TAG, "set tunnel all exclude route", ex);
            }
            return;
        }

        // Each route is added in its own try, so one rejected route is logged and the rest are
        // still added.
        List<Address> routes = Util.prepareTunnelAllRoutes(server);

        for (Address route : routes) {
            try {
                builder.addRoute(route.getAddr(), route.getPrefixLength());
            } catch (IllegalArgumentException ex) {
                logger.logError(TAG, "set tunnel all route", ex);
            }
        }
    }

    /**
     * Same complement routing for GenericVpnService.Builder, with no SDK branch and no exclusion
     * of local routes.
     */
    public static void setupTunnelAllRoutes(String server, GenericVpnService.Builder builder) {
        List<Address> routes = Util.prepareTunnelAllRoutes(server);

        for (Address route : routes) {
            try {
                builder.addRoute(route.getAddr(), route.getPrefixLength());
            } catch (IllegalArgumentException ex) {
                logger.logError(TAG, "set tunnel all route", ex);
            }
        }
    }

}
