package com.dalvivik.sra.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.system.OsConstants;
import android.util.Base64;

import com.sec.vpn.knox.GenericVpnService;
import com.dalvivik.connect.tunnel.PackageListener;
import com.dalvivik.connect.util.CertDetails;
import com.dalvivik.mobileconnect.MobileConnectApplication;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.mobileconnect.db.CertificateTable;
import com.dalvivik.mobileconnect.db.FingerprintCredentialsTable;
import com.dalvivik.mobileconnect.exception.EstablishVpnInterfaceException;
import com.dalvivik.mobileconnect.exception.ServerCertException;
import com.dalvivik.mobileconnect.exception.ServerCertHostnameMismatchException;
import com.dalvivik.mobileconnect.exception.ServerCertTrustException;
import com.dalvivik.mobileconnect.exception.ServerNotLicensedException;
import com.dalvivik.mobileconnect.exception.SessionIdNotFoundException;
import com.dalvivik.mobileconnect.exception.UnsupportedPppModeException;
import com.dalvivik.mobileconnect.exception.WebApplicationFirewallException;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.util.KeyStoreHelper;
import com.dalvivik.mobileconnect.util.Util;
import com.dalvivik.sra.authentication.SraLoginManager;
import com.dalvivik.sra.authentication.SraLoginManagerDelegate;
import com.dalvivik.sra.authentication.SraPDAManager;
import com.dalvivik.sra.authentication.SraPDAManagerDelegate;
import com.dalvivik.sra.epc.SraEpcManager;
import com.dalvivik.sra.epc.SraEpcManagerDelegate;
import com.dalvivik.wireguard.config.BadConfigException;
import com.dalvivik.wireguard.config.InetNetwork;
import com.dalvivik.wireguard.config.Peer;
import com.dalvivik.wireguard.crypto.Key;
import com.dalvivik.wireguard.crypto.KeyFormatException;
import com.dalvivik.wireguard.util.BackendException;
import com.dalvivik.wireguard.util.Statistics;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class SraVpnServiceImpl implements SraLoginManagerDelegate, SraEpcManagerDelegate,
    SraPDAManagerDelegate, IConnectivityHandler, PackageListener.Callback {

  private static final String TAG = "SraVpnServiceImpl";
  private static final Logger logger = Logger.getInstance();

  static {
    // Both native libraries load when the class is initialized, so every jni* method below can be
    // called once an instance exists; if a library is missing, class initialization fails instead
    // of a later call.
    System.loadLibrary("SRA-JNI");
    System.loadLibrary("Wireguard-JNI");
  }

  /**
   * Host service whose runtime type picks the builder path: establishVpnInterface casts it to
   * SraVpnServiceKnox or SraVpnService, and startWireguardTunnel casts it to SraVpnService.
   */
  private Service mService;
  private SraServerParams mServerParams = null;
  /**
   * Current connection phase, which gates login(), stopVpnService(), the EPC callbacks and the
   * reconnect paths; it is changed from several threads.
   */
  private SraVpnServiceStatus mStatus = SraVpnServiceStatus.DISCONNECTED;
  /**
   * One-shot flag: login() copies it into the fingerprint argument and clears it at once, so it
   * affects only the next login attempt.
   */
  private boolean mNoFingerprintAuth = false;
  /**
   * True while a reconnect is running, set by onDisconnect and by network loss. It is cleared in
   * the finally of fetchParamsAndConnect and is read there only, to decide whether a "connection
   * refused" error may be ignored.
   */
  private boolean mIsReconnect = false;
  private PendingIntent mConfigureIntent;
  /**
   * Set to true by both alive monitors when a tunnel starts, and cleared by cancel, revoke, admin
   * kill, a missing server session and failed interface creation; onDisconnect reconnects only
   * while this is true and the automaticReconnect preference is on.
   */
  private boolean mShouldReconnectUponDisconnect;
  /**
   * Set by stopVpnService during WAITING_TO_RECONNECT or RECONNECTING to end the polling loop in
   * sleepUntilServerIsReachable; cleared by login().
   */
  private boolean mReconnectCancelled;
  /**
   * Credentials kept in memory for reconnects once the server forbids saving them in the profile
   * (see checkUserCredentialsSettingAndAction); login() prefers them over the profile values while
   * RECONNECTING.
   */
  private String mUsernameForReconnect = null;
  private String mPasswordForReconnect = null;
  /**
   * While true, checkUserCredentialsSettingAndAction may copy the profile credentials into the
   * reconnect fields; login() resets it to false only when both reconnect fields are already
   * filled.
   */
  private boolean mSaveUsernameAndPasswordForReconnect = true; //default to true
  /**
   * Set when an interface or tunnel reaches CONNECTED and reset to null on disconnect or failed
   * establish, so a null value means no live connection.
   */
  private Date mConnectionStartTime = null;
  /**
   * Local routes handed to Util.setupTunnelAllRoutes when the server asks to tunnel all traffic.
   */
  private ArrayList<Address> mLocalRouteList;
  private ConnectivityListener mConnectivityListener;
  private String mConnectionName;
  /**
   * User-cancel flag that establishVpnInterface, startWireguardTunnel, connectTunnel and
   * fetchParamsAndConnect each check before doing more work; stopVpnService sets it and login()
   * clears it.
   */
  private boolean mCancelled;
  /**
   * Raw host address from the profile, possibly "host:port"; it fills every %s URL format below
   * and the tunnel connect call, while mServer and mPort hold its parsed parts for plain socket
   * probes.
   */
  private String mServerAndPort;
  private String mServer;
  private int mPort;
  private SraEpcManager mSraEpcManager;
  private SraLoginManager mSraLoginManager;
  private SraPDAManager mSraPdaManager;
  private boolean mUpdatePassword = false;
  private String mClientCertAlias = null;
  /**
   * One-shot choice for the next login(): when true, the client-certificate login call is used and
   * the flag is cleared afterwards.
   */
  private Boolean mWillClientCertificateLogin = false;
  private VPNConfiguration mVpnConfiguration;
  /**
   * Tunnel types reported by fetchTunnelType; they fall back to SSLVPN and NONE when the query
   * fails.
   */
  private String preferVPN = null;
  private String allowedVPN = null;
  /**
   * Tunnel type actually negotiated in fetchParamsAndConnect; isWireGuardVPN() compares it with
   * WIREGUARD_TUNNEL_TYPE to choose the teardown, statistics and EPC-failure paths.
   */
  private String mSelectedVpn = null;
  /**
   * Native WireGuard tunnel handle; -1 means no tunnel, and cleanWireGuard resets it to -1 after
   * turning the tunnel off.
   */
  private int mWireguardTunnelHandle = -1;
  /**
   * Last statistics sampled by the WireGuard monitor thread; it keeps the previous sample when a
   * native query returns null.
   */
  private Statistics mWireGuardStats = null;
  /**
   * Set when a recurring EPC check fails on an SSL VPN tunnel, so reportDisconnectError shows the
   * EPC-policy message for peer-disconnect codes.
   */
  private boolean mEpcRecurringFailed = false;
  private PackageListener mPackageListener;
  /**
   * Set after a password change while connected; it makes the WireGuard monitor check the server
   * session on every poll instead of every 180 polls.
   */
  private boolean mPasswordChanged;
  /**
   * Set by loginRequiresPDAuth during login and cleared by login(); loginDidSucceed reads it to
   * run the PDA check before the EPC check.
   */
  private boolean mPDARequired;
  private String mCurrentDisplayedBookmarkList;
  private String mFullBookmarkList;
  private String[] mSraFilters;
  /**
   * Static, so the selected filter is shared by every instance; getCurrentSraFilter fills it
   * lazily with the localized "all" label.
   */
  private static String mCurrentSraFilter;
  /**
   * Sentinel passed to fetchBookmarkInfo to request the full bookmark list instead of a count of
   * recent ones.
   */
  public static final int ALL_BOOKMARKS = -1;
  public static final int MAX_RECENT_BOOKMARKS = 10;

  private SraVpnServiceListener mVpnServiceListener;
  /**
   * Each %s in these URL formats is filled with mServerAndPort, so a non-default port stays in the
   * authority part of the URL.
   */
  private static final String FETCH_TUNNEL_TYPE_FORMAT = "https://%s/cgi-bin/tunneltype";
  private static final String FETCH_PARAMS_URL_FORMAT = "https://%s/cgi-bin/sslvpnclient?launchplatform=mac&neProto=3&supportipv6=yes";
  private static final String FETCH_BOOKMARK_URL_FORMAT = "https://%s/cgi-bin/bookmarkDetails";
  /**
   * The second %s is the accessed-bookmark value exactly as passed to updateAccessedBookmark.
   */
  private static final String UPDATE_ACCESSED_BOOKMARK_URL_FORMAT = "https://%s/cgi-bin/bookmarkDetails?requestType=3&bookmarkAccessed=%s";
  private static final String FETCH_TUNNEL_ERROR_URL_FORMAT = "https://%s/cgi-bin/sslvpnclient?gettunnelfailedinfo=yes";
  private static final String FETCH_NEW_PARAMS_URL_FORMAT = "https://%s/__api__/v1/client/vpnparameters?clientHostNameDHCP=%s&wireguardCapable=1&connectionProtocol=%s";
  /**
   * %d is the number of recent bookmarks wanted, e.g. 10 for MAX_RECENT_BOOKMARKS.
   */
  private static final String FETCH_BOOKMARK_RECENT_URL_FORMAT = "https://%s/cgi-bin/bookmarkDetails?requestType=4&recent=%d";
  private static final String FETCH_WIREGURAD_PARAMS_URL_FORMAT = "https://%s/cgi-bin/wgconnection";
  private static final String CHECK_SESSION_STATUS_URL_FORMAT = "https://%s/cgi-bin/sessionStatus?wireguard=true";
  private static final String CHECK_SSLVPN_SESSION_STATUS_URL_FORMAT = "https://%s/cgi-bin/sessionStatus";
  /**
   * Response header names read by fetchSslvpnParams (error code and message) and by
   * fetchTunnelErrorInfo (tunnel error code).
   */
  private static final String NETEXTENDER_HEADER_ERROR = "X-NE-error";
  public static final String NETEXTENDER_HEADER_MESSAGE = "X-NE-message";
  private static final String NETEXTENDER_TUNNEL_ERROR = "X-NE-tunnelerrorcode";
  private static final String NETEXTENDER_TUNNEL_ERROR_MESSAGE = "X-NE-tunnelerrormsg";

  /**
   * Codes from jniGetTunnelDisconnectError; isFatal treats every value of 500 or more as fatal, so
   * 500 to 503 are fatal and 1 to 3 are not.
   */
  private static final int TUNNEL_DISCONNECT_ERROR_NONE = 0;
  private static final int TUNNEL_DISCONNECT_ERROR_NEGOTIATION = 1;
  private static final int TUNNEL_DISCONNECT_ERROR_PEER_NOT_RESPONDING = 2;
  private static final int TUNNEL_DISCONNECT_ERROR_PEER_DISCONNECTED = 3;
  private static final int TUNNEL_DISCONNECT_ERROR_FATAL = 500;
  private static final int TUNNEL_DISCONNECT_ERROR_CERT_VALIDATION_FAILURE_FATAL = 501;
  private static final int TUNNEL_DISCONNECT_ERROR_IP_POOL_EXHAUSTED_FATAL = 502;
  private static final int TUNNEL_DISCONNECT_ERROR_SSL_ERROR_FATAL = 503;
  private static final int NETEXTENDER_HEADER_ERROR_NONE = 0;
  private static final int NETEXTENDER_HEADER_ERROR_NOT_AUTHORIZED = 1;
  private static final int VERSION_CODE_LOLLIPOP = 21;

  /**
   * Values of the X-NE-tunnelerrorcode header as returned by fetchTunnelErrorInfo; the alive
   * monitor compares the result with NXTunnelErrorKilledByAdmin.
   */
  private static final int NXTunnelErrorNone = 0;
  private static final int NXTunnelErrorIPExhausted = 1;
  private static final int NXTunnelErrorIPConflict = 2;
  private static final int NXTunnelErrorPolicyDisabled = 3;
  private static final int NXTunnelErrorMaxSessionsReached = 4;
  private static final int NXTunnelErrorLaunchPPPFailed = 5;
  private static final int NXTunnelErrorKilledByAdmin = 6;

  /**
   * Values compared with the preferVPN and allowedVPN strings returned by the tunnel-type query.
   */
  private static final String SSLVPN_TUNNEL_TYPE = "SSLVPN";
  private static final String WIREGUARD_TUNNEL_TYPE = "WIREGUARD";
  private static final String UNKNOWN_TUNNEL_TYPE = "NONE";

  @SuppressWarnings("SameParameterValue")
  private static class VpnParamsException extends Exception {

    public VpnParamsException(String msg) {
      super(msg);
    }
  }

  /**
   * Keeps the host service; the listeners and the login manager are created later, in onCreate()
   * and login().
   */
  public SraVpnServiceImpl(Service service) {
    mService = service;
  }

  /**
   * Only logs; the connection is started through login() or startFromURLControl(), not through the
   * start intent.
   */
  public void onStartCommand(Intent intent, int startFlags, int startId) {
    logger.logDebug(TAG, "onStartCommand(...)");
  }

  /**
   * Starts the connectivity and package listeners with this object as callback, so network changes
   * reach onNetworkConnectivityChange and package changes reach onPackageListChange.
   */
  public void onCreate() {
    logger.logDebug(TAG, "onCreate()");

    mConnectivityListener = new ConnectivityListener(mService, this);
    mConnectivityListener.startListening();

    mPackageListener = new PackageListener(mService, this);
    mPackageListener.startListening();
  }

  /**
   * Stops both listeners created in onCreate before tearing the tunnel down;
   * mShouldReconnectUponDisconnect is left unchanged, so a connected tunnel may still go through
   * the reconnect path of onDisconnect.
   */
  public void onDestroy() {
    logger.logDebug(TAG, "onDestroy()");
    mConnectivityListener.stopListening();
    mPackageListener.stopListening();
    stopVpnService();
  }

  /**
   * Returns the binder given by the caller when there is one, otherwise a new SraVpnServiceBinder
   * for the host service.
   */
  public IBinder onBind(IBinder intent) {
    return (intent != null ? intent : new SraVpnServiceBinder(mService));
  }

  /**
   * Clears the reconnect flag before stopping, so the onDisconnect that follows a revoke logs out
   * instead of reconnecting.
   */
  public void onRevoke() {
    logger.logDebug(TAG, "onRevoke()");
    mShouldReconnectUponDisconnect = false;
    stopVpnService();
    setStatus(SraVpnServiceStatus.LOGGING_OUT);
  }

  /**
   * Native parser that turns an encoded certificate into a CertDetails object.
   */
  public static native CertDetails extractFieldsFromEncodedCert(byte[] encodedCert);

  /**
   * Returns "N/A" for a null or whitespace-only native address, so callers can show the result
   * directly.
   */
  public String getClientIpAddr() {
    String addr = jniGetClientIpAddr();

    if (addr == null || "".equals(addr.trim())) {
      addr = "N/A";
    }
    return addr;
  }

  /**
   * For WireGuard it returns mSelectedVpn, i.e. "WIREGUARD"; otherwise the native protocol name
   * gets "/SSLVPN" appended, e.g. native "X" gives "X/SSLVPN", and null gives "N/A".
   */
  public String getTunnelProtocol() {

    if (SraVpnServiceImpl.this.isWireGuardVPN()) {
      return mSelectedVpn;
    }

    String protocol = jniGetTunnelProtocol();

    if (protocol == null) {
      protocol = "N/A";
    } else {
      protocol += "/" + "SSLVPN";
    }

    return protocol;
  }

  /**
   * Native cipher name, or "N/A" when the native side has none.
   */
  public String getTunnelCipher() {
    String cipher = jniGetTunnelCipher();
    if (cipher == null) {
      cipher = "N/A";
    }
    return cipher;
  }

  /**
   * Adds the native client address to mServerParams as a /32 host address, which
   * establishVpnInterface later passes to the builder; a null or blank address adds nothing.
   */
  private void fetchIpv4ClientAddr() {
    String addr = jniGetClientIpAddr();
    if (addr == null || "".equals(addr.trim())) {
      return;
    }

    mServerParams.addAddress(new Address(jniGetClientIpAddr(), 32));

  }

  /**
   * Asks the server which tunnel types it prefers and allows, and stores them in preferVPN and
   * allowedVPN; any non-200 reply or any exception, including a missing JSON key, leaves preferVPN
   * = SSLVPN and allowedVPN = NONE, so the SSL VPN path is used.
   */
  private void fetchTunnelType()
      throws NoSuchAlgorithmException, KeyManagementException, IOException {

    logger.logDebug(TAG, "Fetching tunnel type");
    setStatus(SraVpnServiceStatus.NEGOTIATING_PARAMS);
    String urlStr = String.format(FETCH_TUNNEL_TYPE_FORMAT, mServerAndPort);
    HttpsURLConnection httpsUrlConnection = SraHttpClientManager
        .initSSL(urlStr, mServerAndPort, null, null, true); //enforce hostname
    httpsUrlConnection.setRequestProperty("accept-charset", "UTF-8");
    // Announces WireGuard support and the profile's connection protocol, so the server can pick
    // the tunnel type.
    httpsUrlConnection.setRequestProperty("WIREGUARD-CAPABLE", "true");
    httpsUrlConnection.setRequestProperty("CONNECTION-PROTOCOL", mVpnConfiguration.getProtocol());
    httpsUrlConnection.setRequestProperty("Accept", "application/json");
    // The session id from the login manager goes in the "swap" cookie; the same cookie is sent by
    // the other session-scoped requests in this class.
    httpsUrlConnection.setRequestProperty("Cookie", "swap=" + mSraLoginManager.getEncodedSessionId());
    httpsUrlConnection.setReadTimeout(120000);
    httpsUrlConnection.setRequestMethod("GET");
    // Reloads the accepted server certificates before the request is sent, so certificates
    // accepted earlier count during the TLS handshake.
    CertDetails.loadAcceptedCertsFromPersistentStorage(mService);
    logger.logDebug(TAG, "Sending tunnel type request");

    try {
      // getResponseCode() is what actually sends the GET; everything before it only configures the
      // connection.
      int code = httpsUrlConnection.getResponseCode();
      if (code != 200) {
        logger.logError(TAG, "Fetch tunnel Type failed, HTTP response: " + code);
        preferVPN = SSLVPN_TUNNEL_TYPE;
        allowedVPN = UNKNOWN_TUNNEL_TYPE;
        return;
      }

      String configData = SraHttpClientManager.readResponseContent(httpsUrlConnection);
      JSONObject jsonObject = new JSONObject(configData);

      preferVPN = jsonObject.getString("preferVPN");
      allowedVPN = jsonObject.getString("allowedVPN");

      logger.logDebug(TAG, "preferVPN: " + preferVPN + "allowedVPN" + allowedVPN);
    } catch (Exception e) {
      preferVPN = SSLVPN_TUNNEL_TYPE;
      allowedVPN = UNKNOWN_TUNNEL_TYPE;
    } finally {
      // Runs on every path, including the early return and the caught exception, so the hostname
      // cache reference made by initSSL is released.
      SraHttpClientManager.clearHostnameCacheReference(httpsUrlConnection);
    }
  }

  /**
   * Fetches the WireGuard configuration with the session cookie; returns null on a non-200 reply,
   * which fetchParamsAndConnect treats as "WireGuard unavailable", and throws VpnParamsException
   * when the JSON status is "Fail".
   */
  private SraServerParams fetchWireGuardParams()
      throws IOException, KeyManagementException, NoSuchAlgorithmException,
      BadConfigException, JSONException, VpnParamsException {

    logger.logDebug(TAG, "Fetching wireguard parameters");
    setStatus(SraVpnServiceStatus.NEGOTIATING_PARAMS);
    String urlStr = String.format(FETCH_WIREGURAD_PARAMS_URL_FORMAT, mServerAndPort);
    HttpsURLConnection httpsUrlConnection = SraHttpClientManager.initSSL(urlStr, mServerAndPort, null, null, true); //enforce hostname

    httpsUrlConnection.setRequestProperty("accept-charset", "UTF-8");
    httpsUrlConnection.setRequestProperty("Accept", "application/json");
    httpsUrlConnection.setRequestProperty("Cookie", "swap=" + mSraLoginManager.getEncodedSessionId());
    httpsUrlConnection.setReadTimeout(120000);
    httpsUrlConnection.setRequestMethod("GET");
    CertDetails.loadAcceptedCertsFromPersistentStorage(mService);

    logger.logDebug(TAG, "Sending wireguard parameter request");

    try {
      int code = httpsUrlConnection.getResponseCode();
      if (code != 200) {
        logger.logError(TAG, "Fetch wireguard parameter failed, HTTP response: " + code);
        return null;
      }
      String configData = SraHttpClientManager.readResponseContent(httpsUrlConnection);

      // the response carries key material, so its content is not logged
      logger.logDebug(TAG, "wireguard parameters received");

      JSONObject jsonObject = new JSONObject(configData);

      // getString throws JSONException when "status" is absent, and that exception propagates to
      // fetchParamsAndConnect.
      String status = jsonObject.getString("status");

      if (status.equals("Fail")) {
        String message = jsonObject.getString("message");
        // An empty server message is replaced with a generic one, so the failure shown to the user
        // is never blank.
        if (message.isEmpty()) {
          message = "Failed to fetch wireguard params";
        }
        throw new VpnParamsException(message);
      }

      // The parsed JSON, the bare host name and the WIREGUARD type go into SraServerParams, which
      // builds the WireGuard config that startWireguardTunnel reads.
      return new SraServerParams(jsonObject, mServer, WIREGUARD_TUNNEL_TYPE);

    } finally {
      SraHttpClientManager.clearHostnameCacheReference(httpsUrlConnection);
    }
  }

  /**
   * Fetches SSL VPN parameters; a non-zero X-NE-error header turns into an exception, and a
   * SessionIdNotFoundException or UnsupportedPppModeException from the parameter parser sets the
   * status before it is rethrown.
   */
  private SraServerParams fetchSslvpnParams()
      throws IOException, UnsupportedPppModeException, WebApplicationFirewallException,
      ServerNotLicensedException, KeyManagementException, NoSuchAlgorithmException {

    logger.logDebug(TAG, "Fetching params");
    // The status before NEGOTIATING_PARAMS is saved so a missing session during a reconnect can
    // return to RECONNECTING instead of DISCONNECTED.
    SraVpnServiceStatus prevStatus = mStatus;
    setStatus(SraVpnServiceStatus.NEGOTIATING_PARAMS);

    String urlStr = String.format(FETCH_PARAMS_URL_FORMAT, mServerAndPort);
    int responseCode = 0;

    HttpsURLConnection httpsUrlConnection = SraHttpClientManager
        .initSSL(urlStr, mServerAndPort, null, null, true); //enforce hostname
    httpsUrlConnection.setRequestProperty("accept-charset", "UTF-8");
    httpsUrlConnection.setRequestProperty("Cookie", "swap=" + mSraLoginManager.getEncodedSessionId());
    httpsUrlConnection.setReadTimeout(120000);
    CertDetails.loadAcceptedCertsFromPersistentStorage(mService);
    logger.logDebug(TAG, "Sending params request");
    try {
      // Reading a header sends the request; if the header is missing or cannot be read,
      // responseCode stays 0 and the response is parsed as parameters.
      responseCode = httpsUrlConnection.getHeaderFieldInt(NETEXTENDER_HEADER_ERROR, 0);
    } catch (Exception e) {
      //assume no header
    }
    if (responseCode != 0) {
      String message = httpsUrlConnection.getHeaderField(NETEXTENDER_HEADER_MESSAGE);
      SraHttpClientManager.clearHostnameCacheReference(httpsUrlConnection);
      setStatus(SraVpnServiceStatus.DISCONNECTED);
      // The message text decides the type: "Server is not licensed" becomes
      // ServerNotLicensedException and anything else an IOException, whose text
      // fetchParamsAndConnect searches for "User is not authorized".
      if (message.contains("Server is not licensed")) {
        throw new ServerNotLicensedException(message);
      } else {
        throw new IOException(message);
      }
    }
    try {
      // SraServerParams reads the response from the open connection; the finally below releases
      // the hostname cache reference on success and on both rethrown exceptions.
      return new SraServerParams(httpsUrlConnection);
    } catch (SessionIdNotFoundException e) {
      logger.logError(TAG, "SessionIdNotFoundException");
      // fetchParamsAndConnect answers this exception by calling login() again, so the RECONNECTING
      // status keeps the reconnect credentials in play.
      if (prevStatus == SraVpnServiceStatus.WAITING_TO_RECONNECT
          || prevStatus == SraVpnServiceStatus.RECONNECTING) {
        setStatus(SraVpnServiceStatus.RECONNECTING);
      } else {
        setStatus(SraVpnServiceStatus.DISCONNECTED);
      }
      throw e;
    } catch (UnsupportedPppModeException e) {
      logger.logDebug(TAG, "UnsupportedPppModeException");
      setStatus(SraVpnServiceStatus.DISCONNECTED);
      // The user is told here, which is why fetchParamsAndConnect returns silently on this
      // exception.
      if (mVpnServiceListener != null) {
        mVpnServiceListener.onVpnConnectionFailed(e.getMessage(), true);
      }
      throw e;
    } finally {
      SraHttpClientManager.clearHostnameCacheReference(httpsUrlConnection);
    }
  }

  /**
   * Returns the X-NE-tunnelerrorcode header as an int; it returns -1 both when the connection
   * cannot be set up and when the header is missing or not numeric, and the alive monitor then
   * checks the session status instead.
   */
  private int fetchTunnelErrorInfo() {
    logger.logDebug(TAG, "Fetching Tunnel Error");
    HttpsURLConnection httpsUrlConnection;
    String urlStr = String.format(FETCH_TUNNEL_ERROR_URL_FORMAT, mServerAndPort);
    try {
      httpsUrlConnection = SraHttpClientManager
          .initSSL(urlStr, mServerAndPort, null, null, true); //enforce hostname
      httpsUrlConnection.setRequestProperty("accept-charset", "UTF-8");
      httpsUrlConnection.setRequestProperty("Cookie", "swap=" + mSraLoginManager.getEncodedSessionId());
      httpsUrlConnection.setReadTimeout(120000);
      httpsUrlConnection.setRequestMethod("GET");
    } catch (Exception e) {
      return -1;
    }
    CertDetails.loadAcceptedCertsFromPersistentStorage(mService);
    logger.logDebug(TAG, "Sending Tunnel error info request");

    return httpsUrlConnection.getHeaderFieldInt(NETEXTENDER_TUNNEL_ERROR, -1);
  }

  /**
   * Makes at most two attempts: the first uses an 8000 ms connect timeout, and after a failure it
   * sleeps 100 ms and retries with timeout 0, i.e. the default connect timeout. A second failure
   * is only logged and the stored list keeps its old value.
   */
  public void fetchAndSetFullBookmarks() {
    boolean retry = false;

    do {
      try {
        //timeout for the full list is 8 sec on the initial fetch
        setFullMCBookmarks(
            fetchBookmarkInfo(ALL_BOOKMARKS, retry ? 0 : 8000));
      } catch (Exception e) {
        logger.logError(TAG, "error fetching and setting full bookmarks: ", e);
        if (!retry) {
          try {
            Thread.sleep(100);
          } catch (InterruptedException ignored) {
          }
          retry = true;
          logger.logInfo(TAG, "try again...");
          continue;
        }
      }

      // Reached after a success or after the failed second attempt; clearing retry ends the loop
      // in both cases.
      retry = false;
    } while (retry);
  }

  /**
   * bookmarkNumber ALL_BOOKMARKS selects the full list URL, and any other value requests that many
   * recent bookmarks; the reply body is returned unparsed.
   */
  private String fetchBookmarkInfo(int bookmarkNumber, int timeout)
      throws IOException, UnsupportedPppModeException, WebApplicationFirewallException,
      KeyManagementException, NoSuchAlgorithmException {

    logger.logDebug(TAG, "Fetching bookmark info");
    HttpsURLConnection httpsUrlConnection;
    String URLString = (bookmarkNumber == ALL_BOOKMARKS) ? String
        .format(FETCH_BOOKMARK_URL_FORMAT, mServerAndPort)
        : String.format(FETCH_BOOKMARK_RECENT_URL_FORMAT, mServerAndPort, bookmarkNumber);


    httpsUrlConnection = SraHttpClientManager
        .initSSL(URLString, mServerAndPort, null, null, true); //enforce hostname
    httpsUrlConnection.setRequestProperty("accept-charset", "UTF-8");
    httpsUrlConnection.setReadTimeout(120000);

    // Only a positive timeout overrides the connect timeout, so 0 keeps the connection default
    // while the 120 s read timeout still applies.
    if (timeout > 0) {
      httpsUrlConnection.setConnectTimeout(timeout);
    }

    String serverReply = null;

    try {
      CertDetails.loadAcceptedCertsFromPersistentStorage(mService);
      logger.logDebug(TAG, "Sending bookmarks request");
      serverReply = SraHttpClientManager.get(httpsUrlConnection);
      logger.logDebug(TAG, "Received bookmarks response");
    } finally {
      SraHttpClientManager.clearHostnameCacheReference(httpsUrlConnection);
    }
    return serverReply;
  }

  /**
   * Sends the accessed-bookmark update and ignores the reply body; failures propagate to the
   * caller as the declared exceptions.
   */
  public void updateAccessedBookmark(String accessedBookmark)
      throws IOException, UnsupportedPppModeException, WebApplicationFirewallException,
      KeyManagementException, NoSuchAlgorithmException {

    HttpsURLConnection httpsUrlConnection;
    String URLString = String
        .format(UPDATE_ACCESSED_BOOKMARK_URL_FORMAT, mServerAndPort, accessedBookmark);

    httpsUrlConnection = SraHttpClientManager
        .initSSL(URLString, mServerAndPort, null, null, true); //enforce hostname
    httpsUrlConnection.setRequestProperty("accept-charset", "UTF-8");
    httpsUrlConnection.setReadTimeout(120000);

    try {
      CertDetails.loadAcceptedCertsFromPersistentStorage(mService);
      logger.logDebug(TAG, "Sending update AccessedBookmark request");
      SraHttpClientManager.get(httpsUrlConnection);
      logger.logDebug(TAG, "Received Sending update AccessedBookmark response");
    } finally {
      SraHttpClientManager.clearHostnameCacheReference(httpsUrlConnection);
    }
  }

  /**
   * Joins the stream's lines without any separator, so "a\nb" becomes "ab"; on a read error it
   * returns what was read so far, and the stream is closed in every case.
   */
  @SuppressWarnings("SameParameterValue")
  private static String convertStreamToString(InputStream is) {

    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    StringBuilder sb = new StringBuilder();
    String line;
    try {
      while ((line = reader.readLine()) != null) {
        sb.append(line);
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        is.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return sb.toString();
  }

  /**
   * Drops the negotiated parameters and connection name, so a stale session name or route set is
   * not reused.
   */
  private void resetParams() {
    mServerParams = null;
    mConnectionName = null;
  }

  public void disableFingerprintForNextLogin() {
    mNoFingerprintAuth = true;
  }

  /**
   * Starts a login on a background thread; it throws IllegalStateException unless the status is
   * DISCONNECTED, AUTHENTICATING, WAITING_TO_RECONNECT or RECONNECTING.
   */
  public void login() {

    switch (mStatus) {
      case DISCONNECTED:
      case AUTHENTICATING:
      case WAITING_TO_RECONNECT:
      case RECONNECTING:
        break;
      default:
        throw new IllegalStateException(mStatus.toString());
    }

    mCancelled = false;
    logger.logDebug(TAG, "mCancelled set to false");
    // Reconnect and PDA state is reset here; the alive monitor sets the reconnect flag to true
    // again only once a tunnel starts.
    mShouldReconnectUponDisconnect = false;
    mReconnectCancelled = false;
    mPDARequired = false;

    mServerAndPort = mVpnConfiguration.getHostAddress();

    try {
      URL serverURL = new URL("https://" + mServerAndPort);
      logger.logDebug(TAG, "mServerAndPort=" + mServerAndPort);
      logger.logDebug(TAG, "serverURL.getHost()=" + serverURL.getHost());
      logger.logDebug(TAG, "serverURL.getPort()=" + serverURL.getPort());
      mServer = serverURL.getHost();
      mPort = serverURL.getPort();
      // URL reports -1 when no port is given, e.g. "host" gives 443 and "host:4433" gives 4433;
      // mServer and mPort are used later by the reachability probe and the routing setup.
      if (serverURL.getPort() == -1) {
        mPort = 443;
      }
    } catch (IOException e) {
      logger.logDebug(TAG, "I/O error : " + e);
    }

    // The old manager's delegate is detached first, so late callbacks from an abandoned login do
    // not reach this object.
    if (mSraLoginManager != null) {
      mSraLoginManager.setDelegate(null);
    }

    mSraLoginManager = new SraLoginManager();
    mSraLoginManager.setDelegate(this);

    mSraLoginManager.setClientCertAlias(mClientCertAlias);
    mSraLoginManager.setContext(mService.getBaseContext());
    mSraLoginManager.setVPNConfiguration(mVpnConfiguration);

    final Context c = mService;

    // The fingerprint flag is captured before the thread starts and cleared at once, so a later
    // login() cannot see it.
    final boolean noFingerprintFlag = mNoFingerprintAuth;
    mNoFingerprintAuth = false;

    new Thread() {
      @Override
      public void run() {
        try {
          String username = mVpnConfiguration.getUsername();
          String password = mVpnConfiguration.getPassword();
          // During a reconnect, credentials kept in memory replace the profile values one by one;
          // saving them again is turned off only when both are already held.
          if (mStatus == SraVpnServiceStatus.RECONNECTING) {
            if (mUsernameForReconnect != null) {
              username = mUsernameForReconnect;
            }
            if (mPasswordForReconnect != null) {
              password = mPasswordForReconnect;
            }
            if (mUsernameForReconnect != null && mPasswordForReconnect != null) {
              mSaveUsernameAndPasswordForReconnect = false;
            } else {
              mSaveUsernameAndPasswordForReconnect = true;
            }
          } else {
            mSaveUsernameAndPasswordForReconnect = true;
          }
          setStatus(SraVpnServiceStatus.AUTHENTICATING);
          CertDetails.loadAcceptedCertsFromPersistentStorage(c);

          // Client-certificate login is one-shot and is cleared after the call; the other path
          // also passes the profile's CA and SAML flags and its protocol.
          if (mWillClientCertificateLogin) {
            mSraLoginManager
                .loginToServerWithClientCertificate(
                    mVpnConfiguration.getHostAddress(),
                    username,
                    password, mVpnConfiguration.getDomain());
            mWillClientCertificateLogin = false;
          } else {
            mSraLoginManager
                .loginToServer(mVpnConfiguration.getID(), mVpnConfiguration.getHostAddress(),
                    username, password,
                    mVpnConfiguration.getDomain(), mVpnConfiguration.getIsCAAuth(), mVpnConfiguration.getIsSAMLAuth(), noFingerprintFlag, mVpnConfiguration.getProtocol());
          }
        } catch (Exception e) {
          // Every login failure goes through onLoginException, which may retry the login during a
          // reconnect or report the error and set DISCONNECTED.
          onLoginException(e);
        }
      }
    }.start();

  }

  /**
   * Continues a pending login, identified by pendingId, after the user confirms a server prompt;
   * it runs on its own thread like the other challenge replies.
   */
  public void loginPromptConfirmed(final String pendingId) {
    logger.logDebug(TAG, "LoginPromptConfirmed");
    final Context c = mService;
    new Thread() {
      @Override
      public void run() {
        try {
          setStatus(SraVpnServiceStatus.AUTHENTICATING);
          CertDetails.loadAcceptedCertsFromPersistentStorage(c);
          mSraLoginManager.loginToServerPending(pendingId);
        } catch (Exception e) {
          onLoginException(e);
        }
      }
    }.start();
  }

  /**
   * Sends a one-time password in reply to loginRequiresOTP; the result comes back through the
   * delegate callbacks, and exceptions go to onLoginException.
   */
  public void sendOtp(final String otp) {
    logger.logDebug(TAG, "sendOtp");
    final Context c = mService;
    new Thread() {
      @Override
      public void run() {
        try {
          setStatus(SraVpnServiceStatus.AUTHENTICATING);
          CertDetails.loadAcceptedCertsFromPersistentStorage(c);
          mSraLoginManager.sendOtp(otp);
        } catch (Exception e) {
          onLoginException(e);
        }
      }
    }.start();
  }

  /**
   * The status stays CONNECTED when the password is changed from a live session; otherwise it goes
   * to AUTHENTICATING as for the other challenge replies.
   */
  public void sendPasswordChange(final String oldPass, final String newPass) {
    logger.logDebug(TAG, "sendPasswordChange");
    final Context c = mService;
    new Thread() {
      @Override
      public void run() {
        try {
          if (mStatus != SraVpnServiceStatus.CONNECTED) {
            setStatus(SraVpnServiceStatus.AUTHENTICATING);
          }
          CertDetails.loadAcceptedCertsFromPersistentStorage(c);
          mSraLoginManager.sendPasswordChange(oldPass, newPass);
        } catch (Exception e) {
          onLoginException(e);
        }
      }
    }.start();
  }

  /**
   * Sends the reply to a system PIN challenge on a worker thread; errors go to onLoginException.
   */
  public void sendRsaSysReply(final String pass) {
    logger.logDebug(TAG, "sendRsaSysReply");
    final Context c = mService;
    new Thread() {
      @Override
      public void run() {
        try {
          setStatus(SraVpnServiceStatus.AUTHENTICATING);
          CertDetails.loadAcceptedCertsFromPersistentStorage(c);
          mSraLoginManager.sendRsaSysReply(pass);
        } catch (Exception e) {
          onLoginException(e);
        }
      }
    }.start();
  }

  /**
   * Posts the SAML response on a worker thread; the login manager reports the outcome through the
   * delegate callbacks.
   */
  public void sendSAMLResponse(final String pass) {
    logger.logDebug(TAG, "sendSAMLResponse");
    final Context c = mService;
    new Thread() {
      @Override
      public void run() {
        try {
          setStatus(SraVpnServiceStatus.AUTHENTICATING);
          CertDetails.loadAcceptedCertsFromPersistentStorage(c);
          mSraLoginManager.sendSAMLResponse(pass);
        } catch (Exception e) {
          onLoginException(e);
        }
      }
    }.start();
  }

  /**
   * Unlike the other replies this runs on the caller's thread and returns the server reply
   * directly; on failure it returns null after onLoginException has handled the error.
   */
  public String getDuoAuthenticationResponse(String pass) {
    logger.logDebug(TAG, "getDuoAuthenticationResponse");
    String serverReply;
    try {
      setStatus(SraVpnServiceStatus.AUTHENTICATING);
      serverReply = mSraLoginManager.getAuthenticationStatus(pass, "duoEnable=True");
    } catch (Exception e) {
      onLoginException(e);
      return null;
    }

    return serverReply;
  }

  /**
   * Resumes a multi-step authentication with the given value on a worker thread.
   */
  public void continueAuthentication(final String pass) {
    logger.logDebug(TAG, "continueAuthentication");
    final Context c = mService;
    new Thread() {
      @Override
      public void run() {
        try {
          setStatus(SraVpnServiceStatus.AUTHENTICATING);
          CertDetails.loadAcceptedCertsFromPersistentStorage(c);
          mSraLoginManager.continueAuthentication(pass);
        } catch (Exception e) {
          onLoginException(e);
        }
      }
    }.start();
  }

  /**
   * Failures are only logged as warnings, so a caller gets no signal when the issuer request
   * fails.
   */
  public void getIssuerByClientCertificateRequest() {

    try {
      mSraLoginManager.getIssuerByClientCertificateRequest();
    } catch (Exception e) {
      logger.logWarn(TAG, e.toString());
    }
  }

  /**
   * Makes two authenticate API calls: "logon" returns a logon id, which is also stored on the
   * app-state profile, and "logon/<id>/authenticate" returns a Base64 "location". The decoded
   * location is returned, or null on any failure.
   */
  public String getSAMLServerUrl() {

    VPNConfiguration profile = ((MobileConnectApplication) mService
        .getApplicationContext()).getAppState().getVpnConfig();

    String logonid = null, encodedUrl = null;

    try {
      logonid = mSraLoginManager.callAuthenticateApi("logon", "logonid", profile);
      profile.setLogonId(logonid);

      encodedUrl =
          mSraLoginManager.callAuthenticateApi("logon/" + logonid + "/authenticate", "location",
              profile);

      String serverResponse = null;
      try {
        // When the value is not valid Base64 the raw value is returned, so a server sending a
        // plain URL still works.
        serverResponse = new String(android.util.Base64.decode(encodedUrl, Base64.DEFAULT));
      } catch (Exception e) {
        logger.logWarn(TAG, e.toString());
        serverResponse = encodedUrl;
      }
      return serverResponse;

    } catch (Exception e) {
      logger.logError(TAG, e.toString());
      return null;
    }
  }

  /**
   * Builds the authentication URL with the server reply Base64-encoded into the query, and stores
   * the logon id on the app-state profile for later calls.
   */
  public String getDUOUrl(String serverResponse, String logonid) {

    String encodedServerResponse = android.util.Base64.encodeToString(serverResponse.getBytes(), Base64.DEFAULT);

    String duoUrl = "https://" + mServerAndPort + "/__api__/v1/logon/" + logonid + "/duosonicwall?serverreply=" + encodedServerResponse;

    ((MobileConnectApplication) mService.getApplicationContext()).getAppState().getVpnConfig()
        .setLogonId(logonid);

    return duoUrl;

  }

  /**
   * Sends the user PIN for a token challenge on a worker thread; the log tag text is the same as
   * for sendRsaSysReply.
   */
  public void sendRsaUserPin(final String pass) {
    logger.logDebug(TAG, "sendRsaSysReply");
    final Context c = mService;
    new Thread() {
      @Override
      public void run() {
        try {
          setStatus(SraVpnServiceStatus.AUTHENTICATING);
          CertDetails.loadAcceptedCertsFromPersistentStorage(c);
          mSraLoginManager.sendRsaUserPin(pass);
        } catch (Exception e) {
          onLoginException(e);
        }
      }
    }.start();
  }

  /**
   * Sends the next token code when the server asks for one; errors go to onLoginException.
   */
  public void sendRsaNextCode(final String pass) {
    logger.logDebug(TAG, "sendRsaNextCode");
    final Context c = mService;
    new Thread() {
      @Override
      public void run() {
        try {
          setStatus(SraVpnServiceStatus.AUTHENTICATING);
          CertDetails.loadAcceptedCertsFromPersistentStorage(c);
          mSraLoginManager.sendRsaNextCode(pass);
        } catch (Exception e) {
          onLoginException(e);
        }
      }
    }.start();
  }

  /**
   * Sends one RADIUS challenge response on a worker thread.
   */
  public void sendRadiusHandshake(final String response) {
    logger.logDebug(TAG, "sendRadiusHandshake");
    final Context c = mService;
    new Thread() {
      @Override
      public void run() {
        try {
          setStatus(SraVpnServiceStatus.AUTHENTICATING);
          CertDetails.loadAcceptedCertsFromPersistentStorage(c);
          mSraLoginManager.sendRadiusHandshake(response);
        } catch (Exception e) {
          onLoginException(e);
        }
      }
    }.start();
  }

  /**
   * Asks the EPC manager for the check result on a worker thread; an exception logs out through
   * onEpcCheckException.
   */
  public void sendGetEpcResult() {
    new Thread() {
      @Override
      public void run() {
        try {
          mSraEpcManager.getEpcResult();
        } catch (Exception e) {
          onEpcCheckException(e);
        }
      }
    }.start();
  }

  /**
   * Only acts when a login manager exists; dropping it makes later challenge replies and
   * getEncodedSessionId calls on it unavailable, and reconnect is turned off.
   */
  public void cancelLogin() {
    if (mSraLoginManager != null) {
      mSraLoginManager = null;
      mShouldReconnectUponDisconnect = false;
      setStatus(SraVpnServiceStatus.DISCONNECTED);
    }
  }

  /**
   * Unlike doLogoutAndDisconnect, this only moves to LOGGING_OUT; I/O and TLS errors propagate to
   * the caller, and logoutDidFinish later sets DISCONNECTED.
   */
  public void sendLogout() throws IOException, NoSuchAlgorithmException, KeyManagementException {

    setStatus(SraVpnServiceStatus.LOGGING_OUT);

    try {
      if (mSraLoginManager != null) {
        CertDetails.loadAcceptedCertsFromPersistentStorage(mService);

        mSraLoginManager.sendLogout();
      }
    } catch (URISyntaxException e) {
      logger.logError(TAG, e);
    }
  }

  /**
   * Turning off twice is harmless because the handle is reset to -1 after the first call, and SSL
   * VPN sessions are skipped entirely.
   */
  public void cleanWireGuard() {
    if (isWireGuardVPN()) {
      if (mWireguardTunnelHandle != -1) {
        jniWgTurnOff(mWireguardTunnelHandle);
        mWireguardTunnelHandle = -1;
      }
    }
  }

  /**
   * Adds search domains until their combined length would pass 91 characters, counting one extra
   * character per added domain. For lengths 40, 50 and 1: 40+0 fits (total 41), 50+41=91 fits
   * (total 92), 1+92=93 does not, so the third is skipped and removed from mServerParams.
   */
  private void addSearchDomainsForSraVpnServiceBuilder(VpnService.Builder builder) {
    List<String> searchDomainList = new ArrayList<>();
    // The loop below walks a separate copy, so removing entries from mServerParams inside it does
    // not change the list being walked.
    for (String searchDomain : mServerParams.getSearchDomains()) {
      searchDomainList.add(searchDomain);
    }
    int current_list_size_in_chars = 0;
    for (String searchDomainForCheck : searchDomainList) {
      if (searchDomainForCheck.length() + current_list_size_in_chars <= 91) {
        // one extra char is counted per added domain
        builder.addSearchDomain(searchDomainForCheck);
        current_list_size_in_chars += searchDomainForCheck.length() + 1;
      } else {
        logger.logWarn(TAG,
            "Android DNS Search Domain limit reached (91 chars): Search domain not added: "
                + searchDomainForCheck);

        // Remove number limit violation if any from mServerParams
        mServerParams.removeDnsSuffixParam(searchDomainForCheck);
      }
    }

  }

  /**
   * Hands VPN permission preparation to the listener; the tunnel itself is started by
   * onPreparationComplete.
   */
  public void connect() {
    mVpnServiceListener.prepareAppForVpn();
  }

  /**
   * Builds the Android VPN interface for an SSL VPN tunnel once PPP is up and hands its descriptor
   * to native code. A user cancel instead disconnects on a worker thread, and a null descriptor
   * ends the attempt as a permission failure.
   */
  private void establishVpnInterface() {

    logger.logDebug(TAG, "establishVpnInterface()");

    // The disconnect runs on a new thread because onDisconnect may reconnect or log out over the
    // network.
    if (mCancelled) {
      logger.logDebug(TAG, "Connection cancelled by user");
      new Thread() {
        @Override
        public void run() {
          jniVPNTunnelDisconnect();
          onDisconnect();
        }
      }.start();
      return;
    }

    mServerParams.log();

    ParcelFileDescriptor pfd = null;

    // The Knox variant uses its own builder class and skips DNS host routes and routes for per-app
    // VPN profiles; the plain variant always adds them and also passes the local routes to the
    // tunnel-all setup.
    if (mService instanceof SraVpnServiceKnox) {
      SraVpnServiceKnox sraVpnService = (SraVpnServiceKnox) mService;

      // Excluding the server socket from the VPN keeps tunnel traffic from being routed back into
      // the tunnel; a failure is only logged.
      if (!sraVpnService.protect(jniGetServerSSLSocket())) {
        logger.logWarn(TAG, "VpnService.protect() failed");
      }

      GenericVpnService.Builder b = sraVpnService.new Builder();

      for (Address addr : mServerParams.getAddresses()) {
        b.addAddress(addr.getAddr(), addr.getPrefixLength());
      }
      // Each DNS server also gets a host route (/128 for IPv6, /32 for IPv4), so DNS queries go
      // through the tunnel even in split-tunnel mode; a name that cannot be resolved is skipped
      // with a warning.
      for (String s : mServerParams.getDnsServers()) {
        b.addDnsServer(s);
        if (!SraVpnServiceKnox.isKnoxPerAppVpn(mVpnConfiguration)) {
          try {
            InetAddress inetAddress = InetAddress.getByName(s);
            if (inetAddress instanceof Inet6Address) {
              b.addRoute(s, 128);
            } else if (inetAddress instanceof Inet4Address) {
              b.addRoute(s, 32);
            } else {
              logger.logWarn(TAG, "invalid DNS server: " + s);
            }
          } catch (UnknownHostException e) {
            logger.logWarn(TAG, "add DNS route failed: " + s);
            logger.logWarn(TAG, e.getMessage());
          }
        }
      }

      // For a per-app VPN no routes are added here at all.
      if (!SraVpnServiceKnox.isKnoxPerAppVpn(mVpnConfiguration)) {
        if (mServerParams.isTunnelAll()) {
          Util.setupTunnelAllRoutes(mServer, b);
        } else {
          for (Address addr : mServerParams.getRoutes()) {
            try {
              b.addRoute(addr.getAddr(), addr.getPrefixLength());
            } catch (IllegalArgumentException e) {
              logger.logWarn(TAG,
                  "addRoute() failed: Invalid route: " + addr.getAddr() + "/" + addr
                      .getPrefixLength());
              logger.logWarn(TAG, e.getMessage());
            }
          }
        }
      }

      // Same 91-character search-domain limit as addSearchDomainsForSraVpnServiceBuilder, for the
      // Knox builder type.
      List<String> searchDomainList = new ArrayList<>();
      for (String searchDomain : mServerParams.getSearchDomains()) {
        searchDomainList.add(searchDomain);
      }
      int current_list_size_in_chars = 0;
      for (String searchDomainForCheck : searchDomainList) {
        if (searchDomainForCheck.length() + current_list_size_in_chars <= 91) {
          b.addSearchDomain(searchDomainForCheck);
          // one extra char is counted per added domain
          current_list_size_in_chars += searchDomainForCheck.length() + 1;
        } else {
          logger.logWarn(TAG,
              "Android DNS Search Domain limit reached (91 chars): Search domain not added: "
                  + searchDomainForCheck);

          // Remove number limit violation if any from mServerParams
          mServerParams.removeDnsSuffixParam(searchDomainForCheck);
        }
      }

      b.setMtu(mServerParams.getMtu());
      // The Knox session is named after the profile display name, while the plain branch uses
      // mConnectionName or the server address.
      b.setSession(mVpnConfiguration.getDisplayName());

      b.setConfigureIntent(mConfigureIntent);

      try {
        // establish() failures, including runtime errors, are wrapped in
        // EstablishVpnInterfaceException, which onLoginException reports with its cause.
        pfd = b.establish();
      } catch (Throwable e) {
        logger.logError(TAG, e);
        throw new EstablishVpnInterfaceException(e);
      }
    } else {
      SraVpnService sraVpnService = (SraVpnService) mService;

      if (!sraVpnService.protect(jniGetServerSSLSocket())) {
        logger.logWarn(TAG, "VpnService.protect() failed");
      }

      VpnService.Builder b = sraVpnService.new Builder();

      for (Address addr : mServerParams.getAddresses()) {
        b.addAddress(addr.getAddr(), addr.getPrefixLength());
      }
      for (String s : mServerParams.getDnsServers()) {
        b.addDnsServer(s);
        try {
          InetAddress inetAddress = InetAddress.getByName(s);
          if (inetAddress instanceof Inet6Address) {
            b.addRoute(s, 128);
          } else if (inetAddress instanceof Inet4Address) {
            b.addRoute(s, 32);
          } else {
            logger.logWarn(TAG, "invalid DNS server: " + s);
          }
        } catch (UnknownHostException e) {
          logger.logWarn(TAG, "add DNS route failed: " + s);
          logger.logWarn(TAG, e.getMessage());
        }
      }

      // Tunnel-all routing is delegated to Util, with the local routes and the server's route-all
      // flag; otherwise each server route is added and invalid ones are skipped with a warning.
      if (mServerParams.isTunnelAll()) {
        Util.setupTunnelAllRoutes(mServer, b, mLocalRouteList,
            mServerParams.isRouteAllTrafficInTunnelAll());
      } else {
        for (Address addr : mServerParams.getRoutes()) {
          try {
            b.addRoute(addr.getAddr(), addr.getPrefixLength());
          } catch (IllegalArgumentException e) {
            logger.logWarn(TAG,
                "addRoute() failed: Invalid route: " + addr.getAddr() + "/" + addr.getPrefixLength());
            logger.logWarn(TAG, e.getMessage());
          }
        }
      }

      addSearchDomainsForSraVpnServiceBuilder(b);

      b.setMtu(mServerParams.getMtu());

      // Falls back to the server address when no connection name is set, e.g. after resetParams.
      if (mConnectionName != null) {
        b.setSession(mConnectionName);
      } else {
        b.setSession(mServerAndPort);
      }

      b.setConfigureIntent(mConfigureIntent);

      try {
        pfd = b.establish();
      } catch (Throwable e) {
        logger.logError(TAG, e);
        throw new EstablishVpnInterfaceException(e);
      }
    }

    logger.logDebug(TAG, "pfd = " + pfd);

    // VpnService.Builder.establish returns null when the app is not prepared or permission was
    // revoked, which is handled as a permission failure.
    if (pfd != null) {
      setStatus(SraVpnServiceStatus.CONNECTED);
      mConnectionStartTime = new Date();
      // detachFd moves ownership of the descriptor to native code, so the ParcelFileDescriptor
      // wrapper no longer closes it.
      jniSetTunnelSocket(pfd.detachFd());
    } else {
      // Native disconnect runs before the failure report; handleNullParcelFileDescriptor then
      // clears the reconnect flag and sets DISCONNECTED.
      setStatus(SraVpnServiceStatus.DISCONNECTING);
      mConnectionStartTime = null;
      jniVPNTunnelDisconnect();
      handleNullParcelFileDescriptor("VpnService.Builder returned null ParcelFileDescriptor");
    }
  }

  /**
   * Builds the VPN interface from the fetched WireGuard config, fetches bookmarks and turns the
   * native tunnel on; it returns false only on user cancel and throws on interface or native
   * failure, and onPreparationComplete catches both throws.
   */
  private boolean startWireguardTunnel() throws Exception {

    logger.logDebug(TAG, "startWireguardTunnel()");

    if (mCancelled) {
      logger.logDebug(TAG, "Connection cancelled by user");
      new Thread() {
        @Override
        public void run() {
          onDisconnect();
        }
      }.start();
      return false;
    }

    // The userspace config string is made before the interface is built, so a bad config fails
    // before establish().
    final String goConfig = mServerParams.getWireGuardConfig().toWgUserspaceString();

    // Creating the local VPN interface
    SraVpnService sraVpnService = (SraVpnService) mService;
    VpnService.Builder builder = sraVpnService.new Builder();

    builder.setSession("wireguard");

    // Per-app include and exclude lists from the interface config restrict which apps use the
    // tunnel.
    for (final String excludedApplication : mServerParams.getWireGuardConfig().getInterface().getExcludedApplications())
      builder.addDisallowedApplication(excludedApplication);
    for (final String includedApplication : mServerParams.getWireGuardConfig().getInterface().getIncludedApplications())
      builder.addAllowedApplication(includedApplication);
    for (final InetNetwork addr : mServerParams.getWireGuardConfig().getInterface().getAddresses())
      builder.addAddress(addr.getAddress(), addr.getMask());

    for (final InetAddress addr : mServerParams.getWireGuardConfig().getInterface().getDnsServers())
      builder.addDnsServer(addr.getHostAddress());

    boolean sawDefaultRoute = false;

    if (mServerParams.isTunnelAll()) {
      Util.setupTunnelAllRoutes(mServer, builder, mLocalRouteList,
          mServerParams.isRouteAllTrafficInTunnelAll());

    } else {
      for (final Peer peer : mServerParams.getWireGuardConfig().getPeers()) {
        for (final InetNetwork route : peer.getAllowedIps()) {
          if (route.getMask() == 0)
            sawDefaultRoute = true;
          builder.addRoute(route.getAddress(), route.getMask());
        }
      }
    }

    // "Kill-switch" semantics
    if (!sawDefaultRoute
        || mServerParams.getWireGuardConfig().getPeers().size() != 1) {
      // allowFamily lets an address family with no address, route or DNS server pass instead of
      // being blocked; it is skipped only for exactly one peer with a default route, so then
      // unconfigured families stay blocked.
      builder.allowFamily(OsConstants.AF_INET); // Inet4Address
      builder.allowFamily(OsConstants.AF_INET6); // Inet6Address
    }

    // Uses the interface MTU when set, otherwise 1280.
    builder.setMtu(mServerParams.getWireGuardConfig().getInterface().getMtu().orElse(1280));

    addSearchDomainsForSraVpnServiceBuilder(builder);

    builder.setMetered(false);
    // Passing null means the tunnel follows the system default network.
    sraVpnService.setUnderlyingNetworks(null);

    // Blocking mode makes reads on the tunnel descriptor block, as the native tunnel expects.
    builder.setBlocking(true);

    try {
      // A bookmark version of 0 skips the fetch; any failure is logged and does not stop the
      // tunnel.
      if (getSraLoginManager().getSraBookmarkVersion() != 0) {
        setFullMCBookmarks(fetchBookmarkInfo(ALL_BOOKMARKS, 8 * 1000));
      }
    } catch (Throwable e) {
      logger.logWarn(TAG, "Failed to fetch bookmarks", e);
    }

    // try-with-resources closes the wrapper after detachFd has given the descriptor to the native
    // tunnel, so closing does not close the tunnel's descriptor.
    try (final ParcelFileDescriptor vpnInterface = builder.establish()) {
      if (vpnInterface == null) {
        throw new BackendException(BackendException.Reason.TUN_CREATION_ERROR);
      }
      // Create a GoBackend tunnel from the config.
      mWireguardTunnelHandle = jniWgTurnOn("wireguard", vpnInterface.detachFd(), goConfig);
    }

    // A non-negative handle means the native tunnel is up; a negative value is passed as the error
    // code of the thrown BackendException.
    if (mWireguardTunnelHandle >= 0) {
      setStatus(SraVpnServiceStatus.CONNECTED);
      mConnectionStartTime = new Date();
    } else {
      throw new BackendException(BackendException.Reason.GO_ACTIVATION_ERROR_CODE,
          mWireguardTunnelHandle);
    }

    // Both tunnel sockets are protected so encrypted WireGuard traffic leaves through the
    // underlying network instead of looping into the VPN.
    sraVpnService.protect(jniWgGetSocketV4(mWireguardTunnelHandle));
    sraVpnService.protect(jniWgGetSocketV6(mWireguardTunnelHandle));

    return true;
  }

  /**
   * Starts the native SSL VPN tunnel and waits for PPP before building the interface. If the
   * tunnel dies while waiting, it returns and leaves cleanup to the alive monitor.
   */
  private void connectTunnel() {

    if (mCancelled) {
      new Thread() {
        @Override
        public void run() {
          onDisconnect();
        }
      }.start();
      return;
    }

    logger.logDebug(TAG, "connectTunnel()");

    // Compression must be set before the connect call, so the native side negotiates with it.
    jniSetTunnelCompression(mServerParams.isServerSupportsCompression());

    // The server certificate accepted for this host is passed to native code as DER for its own
    // TLS check.
    CertDetails certDetails = CertDetails.getAcceptedCertForServer(mServerAndPort);

    jniVPNTunnelConnect(mSraLoginManager.getEncodedSessionId(), mServerAndPort,
        mServerParams.getClientIpv6Addr(),
        mServerParams.isServerIsSslvpn200(),
        certDetails.getDerEncoded());

    // The monitor starts before PPP is up, so a tunnel that dies during negotiation is still
    // detected and reported.
    startAliveMonitor();

    // Polls every 100 ms until PPP is established, leaving early when the tunnel is no longer
    // alive.
    while (!jniIsPppTunnelEstablished()) {
      try {
        Thread.sleep(100);
      } catch (InterruptedException ignored) {
      }
      if (!jniVPNIsTunnelAlive()) {
        logger.logWarn(TAG, "VPN tunnel is not alive, don't continue left task");
        return;
      }
    }

    // The tunnel's IPv4 client address is known only after PPP and must be in mServerParams before
    // the interface is built.
    fetchIpv4ClientAddr();

    // bookmarks are fetched once the tunnel is up
    try {
      if (getSraLoginManager().getSraBookmarkVersion() != 0) {
        setFullMCBookmarks(fetchBookmarkInfo(ALL_BOOKMARKS, 8 * 1000));
      }
    } catch (Throwable e) {
      logger.logWarn(TAG, "Failed to fetch bookmarks", e);
    } finally {
      // In finally, so a bookmark fetch failure cannot stop the interface from being built.
      establishVpnInterface();
    }
  }

  /**
   * Ends a connect attempt whose interface could not be created: reconnect is turned off and
   * DISCONNECTED set. On an emulator it only logs a fixed text; otherwise the listener gets the
   * no-permission and reboot message.
   */
  private void handleNullParcelFileDescriptor(String logMessage) {

    logger.logDebug(TAG, "handleNullParcelFileDescriptor()");

    mShouldReconnectUponDisconnect = false;
    setStatus(SraVpnServiceStatus.DISCONNECTED);

    if (Util.isDeviceEmulator()) {
      logMessage = "Connection failed due to emulator limitations";
    } else {
      String reason =
          mService.getString(R.string.ERROR_VPN_NO_PERMISSION) + "\n\n";
      reason += mService.getString(R.string.ERROR_VPN_ASK_REBOOT);
      logMessage = reason;

      mVpnServiceListener.onVpnConnectionFailed(reason, true);
    }

    logger.logError(TAG, logMessage);
  }

  /**
   * SSL VPN session query used after an unexplained tunnel death; it returns false, and clears the
   * reconnect flag, only when the server says "notfound". Non-200 replies and exceptions return
   * true, so reconnect stays possible.
   */
  private boolean checkSSLVPNSessionStatus() {

    logger.logDebug(TAG, "Check session status.");
    HttpsURLConnection httpsUrlConnection = null;

    try {
      String urlStr = String.format(CHECK_SSLVPN_SESSION_STATUS_URL_FORMAT, mServerAndPort);
      httpsUrlConnection = SraHttpClientManager.initSSL(urlStr, mServerAndPort, null, null, true); //enforce hostname
      httpsUrlConnection.setRequestProperty("accept-charset", "UTF-8");
      httpsUrlConnection.setRequestProperty("Accept", "application/json");

      // The cookie is added only when a session id exists; without it the server reply decides the
      // result.
      if (mSraLoginManager != null && mSraLoginManager.getEncodedSessionId() != null) {
        String cookie = "swap=" + mSraLoginManager.getEncodedSessionId();
        httpsUrlConnection.setRequestProperty("Cookie", cookie);
      }

      httpsUrlConnection.setReadTimeout(120000);
      httpsUrlConnection.setRequestMethod("GET");
      CertDetails.loadAcceptedCertsFromPersistentStorage(mService);

      int code = httpsUrlConnection.getResponseCode();
      if (code != 200) {
        logger.logError(TAG, "Fetch session status, HTTP response: " + code);
        return true;
      }
      String configData = SraHttpClientManager.readResponseContent(httpsUrlConnection);

      JSONObject jsonObject = new JSONObject(configData);

      String status = jsonObject.getString("status");

      if (status.equals("notfound")) {
        mShouldReconnectUponDisconnect = false;
        logger.logInfo(TAG, "sslvpn connection session is NOT OK");
        return false;
      }

      logger.logError(TAG, "sslvpn connection session is  OK");

    } catch (Exception e) {
      logger.logWarn(TAG, "Failed to fetch connection session", e);
    } finally {
      SraHttpClientManager.clearHostnameCacheReference(httpsUrlConnection);
    }
    return true;
  }

  /**
   * Turns on reconnect and starts a thread that polls tunnel liveness once a second. When the
   * tunnel dies, it works out whether the end is fatal and whether to stop reconnecting, then
   * tears down and reports.
   */
  private void startAliveMonitor() {

    mShouldReconnectUponDisconnect = true;

    Thread monitor = new Thread("aliveMonitorThread") {

      @Override
      public void run() {

        while (true) {
          if (jniVPNIsTunnelAlive()) {
            try {
              Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
          } else {
            break; //tunnel has died
          }
        }
        logger.logDebug(TAG, "Tunnel is dead");
        boolean fatal;

        // The native disconnect code is read before the server query; fatal means a code of 500 or
        // more.
        fatal = isFatal(jniGetTunnelDisconnectError());
        int error = fetchTunnelErrorInfo();

        // A session killed by the admin turns reconnect off, so the teardown below ends in logout.
        if (error == NXTunnelErrorKilledByAdmin) {
          logger
              .logDebug(TAG, "Stop to reconnect. This could happen due to session killed by admin");
          mShouldReconnectUponDisconnect = false;
        } else if (error == -1) {
          if (!checkSSLVPNSessionStatus()) {
            logger.logDebug(TAG, "Stop to reconnect. This session is not found");
          }
        }

        // During WAITING_TO_RECONNECT a non-fatal death is left to the network-change reconnect
        // path; otherwise stopVpnService runs the disconnect and the error is reported.
        if (fatal || mStatus != SraVpnServiceStatus.WAITING_TO_RECONNECT) {
          stopVpnService();
          reportDisconnectError(fatal);
        }

        if (fatal) {
          logger.logDebug(TAG, "Disconnection was fatal");
        } else {
          logger.logDebug(TAG, "Disconnection was non-fatal");
        }
      }
    };

    monitor.start();
  }

  /**
   * WireGuard session query: returns false and turns reconnect off unless the JSON status is
   * "active" or "idle"; a non-200 reply returns false without touching the flag, and I/O or JSON
   * errors propagate to the monitor's retry count.
   */
  private boolean checkSessionStatus()
      throws IOException, KeyManagementException, NoSuchAlgorithmException, JSONException {

    logger.logDebug(TAG, "Check session status.");

    String urlStr = String.format(CHECK_SESSION_STATUS_URL_FORMAT, mServerAndPort);
    HttpsURLConnection httpsUrlConnection = SraHttpClientManager.initSSL(urlStr, mServerAndPort, null, null, true); //enforce hostname
    httpsUrlConnection.setRequestProperty("accept-charset", "UTF-8");
    httpsUrlConnection.setRequestProperty("Accept", "application/json");

    if (mSraLoginManager != null && mSraLoginManager.getEncodedSessionId() != null) {
      String cookie = "swap=" + mSraLoginManager.getEncodedSessionId();
      httpsUrlConnection.setRequestProperty("Cookie", cookie);
    }

    httpsUrlConnection.setReadTimeout(120000);
    httpsUrlConnection.setRequestMethod("GET");
    CertDetails.loadAcceptedCertsFromPersistentStorage(mService);

    logger.logDebug(TAG, "Sending wireguard parameter request");

    try {
      int code = httpsUrlConnection.getResponseCode();
      if (code != 200) {
        logger.logError(TAG, "Fetch wireguard parameter failed, HTTP response: " + code);
        return false;
      }
      String configData = SraHttpClientManager.readResponseContent(httpsUrlConnection);

      JSONObject jsonObject = new JSONObject(configData);

      String status = jsonObject.getString("status");

      if (!(status.equals("active") || status.equals("idle"))) {
        mShouldReconnectUponDisconnect = false;
        logger.logError(TAG, "WireGuard connection session is NOT OK");
        return false;
      }

      logger.logInfo(TAG, "WireGuard connection session is OK");

    } finally {
      SraHttpClientManager.clearHostnameCacheReference(httpsUrlConnection);
    }
    return true;
  }

  /**
   * Returns the cached sample taken by the monitor thread; it does not call native code.
   */
  public Statistics getWireGuardStats() {
    return mWireGuardStats;
  }

  /**
   * Parses the native config dump, in "key=value" lines, into per-peer rx and tx byte counts and
   * returns null when the native side returns no config.
   */
  public Statistics getWireGuardStatistics() {
    Statistics stats = new Statistics();
    final String config = jniWgGetConfig(getWireguardTunnelHandle());
    if (config == null)
      return null;
    Key key = null;
    long rx = 0;
    long tx = 0;
    long last_handshake_time_sec = 0;
    long last_handshake_time_nsec = 0;
    // Each "public_key=" line starts a new peer, so the counters gathered so far are saved under
    // the previous key before they are reset.
    for (final String line : config.split("\\n")) {
      if (line.startsWith("public_key=")) {
        if (key != null)
          stats.add(key, rx, tx);
        key = null;
        rx = 0;
        tx = 0;
        try {
          // substring(11) skips "public_key=" (11 characters); a bad hex key leaves key null, so
          // that peer's counter lines are ignored.
          key = Key.fromHex(line.substring(11)); // Skip "public_key=".
        } catch (final KeyFormatException ignored) {
        }
      } else if (line.startsWith("rx_bytes=")) {
        // Counters that come before any valid key are skipped; e.g. "rx_bytes=1024" under a valid
        // key gives rx 1024, and a non-numeric value gives 0.
        if (key == null)
          continue;
        rx = 0;
        try {
          rx = Long.parseLong(line.substring(9)); // Skip "rx_bytes=".
        } catch (final NumberFormatException ignored) {
        }
      } else if (line.startsWith("tx_bytes=")) {
        if (key == null)
          continue;
        tx = 0;
        try {
          tx = Long.parseLong(line.substring(9)); // Skip "tx_bytes=".
        } catch (final NumberFormatException ignored) {
        }
      } else if (line.startsWith("last_handshake_time_sec=")) {
        if (key == null)
          continue;
        last_handshake_time_sec = 0;
        try {
          last_handshake_time_sec = Long.parseLong(line.substring(24)); // Skip "last_handshake_time_sec=".
        } catch (final NumberFormatException ignored) {
        }
      } else if (line.startsWith("last_handshake_time_nsec=")) {
        if (key == null)
          continue;
        last_handshake_time_nsec = 0;
        try {
          last_handshake_time_nsec = Long.parseLong(line.substring(25)); // Skip "last_handshake_time_nsec=".
        } catch (final NumberFormatException ignored) {
        }
      }
    }
    // Handshake times are not reset per peer, so the last values read in the dump are stored.
    stats.setLast_handshake_time_sec(last_handshake_time_sec);
    stats.setLast_handshake_time_nsec(last_handshake_time_nsec);
    if (key != null)
      stats.add(key, rx, tx);
    return stats;
  }

  /**
   * Polls a WireGuard tunnel once a second while CONNECTED and refreshes mWireGuardStats. It asks
   * the server about the session only when due and the handshake has not advanced, and stops the
   * VPN when the session is gone or checks fail repeatedly.
   */
  private void startWireGuardConnectionAliveMonitor() {

    mShouldReconnectUponDisconnect = true;
    final int alivePollTimeInMills = 1000;
    // number of polls between session checks
    final int sessionCheckPollCountInterval = 180;
    // Up to three consecutive exceptions from the session check are tolerated; the fourth one
    // leads to teardown.
    final int noDataTransferRetryCount = 3;

    Thread monitor = new Thread("aliveWireGuardConnectionMonitorThread") {

      @Override
      public void run() {
        long lastTxTimeSec = 0;
        int checkSessionCount = 0;
        int checkSessionRetries = 0;

        while (true) {

          try {
            Thread.sleep(alivePollTimeInMills);
          } catch (InterruptedException ignore) {
          }

          // Any status other than CONNECTED ends the thread, so a disconnect or reconnect
          // elsewhere stops this monitor.
          if (mStatus == null || mStatus != SraVpnServiceStatus.CONNECTED) {
            logger.logDebug(TAG, "WireGuard connection is not CONNECTED");
            break;
          }

          // A null native result keeps the previous sample, so a single failed query does not
          // clear the statistics.
          Statistics tunnelStats = getWireGuardStatistics();
          if (tunnelStats == null) {
            tunnelStats = mWireGuardStats;
          }
          mWireGuardStats = tunnelStats;

          if (mPasswordChanged) {
            logger.logDebug(TAG, "Password changed while WireGuard is connected");
          }

          // The counter reaches 180 after 180 polls and the session check runs on poll 181, about
          // every three minutes; a password change makes it run on every poll.
          if (checkSessionCount < sessionCheckPollCountInterval && !mPasswordChanged) {
            checkSessionCount++;
            continue;
          }
          checkSessionCount = 0;

          // a newer handshake means the tunnel is alive, no server query needed
          if (mWireGuardStats != null
              && mWireGuardStats.getLast_handshake_time_sec() > lastTxTimeSec) {
            lastTxTimeSec = mWireGuardStats.getLast_handshake_time_sec();
            checkSessionRetries = 0;
            continue;
          }

          // A newer handshake above skips the query and resets the retry count; otherwise a true
          // result continues, and a false result or the fourth exception falls through to
          // teardown.
          try {
            if (checkSessionStatus()) {
              continue;
            }
            logger.logError(TAG, "WireGuard session status query returns false");
          } catch (Exception e) {
            logger.logError(TAG, "Failed to check session status" + e.toString());
            if (++checkSessionRetries <= noDataTransferRetryCount) {
              continue;
            }
          }

          logger.logError(TAG, "Wireguard session check failure");
          // In WAITING_TO_RECONNECT teardown is left to the reconnect path; the loop ends either
          // way.
          if (mStatus != SraVpnServiceStatus.WAITING_TO_RECONNECT) {
            stopVpnService();

            if (mVpnServiceListener != null) {
              mVpnServiceListener.onVpnConnectionFailed("VPN connection is disconnected", true);
            }
          }
          break;
        }
      }
    };

    monitor.start();
  }

  public void setVpnServiceListener(SraVpnServiceListener listener) {
    mVpnServiceListener = listener;
  }

  public SraServerParams getSraServerParams() {
    return mServerParams;
  }

  public void setLocalRouteList(ArrayList<Address> routeList) {
    mLocalRouteList = routeList;
  }

  public SraVpnServiceStatus getStatus() {
    return mStatus;
  }

  public int getWireguardTunnelHandle() {
    return mWireguardTunnelHandle;
  }

  /**
   * True only when WireGuard was chosen in fetchParamsAndConnect; null or "SSLVPN" give false.
   */
  public boolean isWireGuardVPN() {
    return (mSelectedVpn != null && mSelectedVpn.equals(WIREGUARD_TUNNEL_TYPE));
  }

  public Date getConnectionStartTime() {
    return mConnectionStartTime;
  }

  /**
   * The field is written before the listener is told, so a listener that reads getStatus() sees
   * the new value.
   */
  private void setStatus(SraVpnServiceStatus status) {
    logger.logDebug(TAG, "setStatus: " + status);
    mStatus = status;
    if (mVpnServiceListener != null) {
      mVpnServiceListener.onVpnServiceStatus(status);
    }
  }

  /**
   * Stops according to the current phase: a connected tunnel is torn down and onDisconnect runs on
   * a thread, while earlier phases only set cancel flags that the connect steps check. States not
   * listed need no action.
   */
  public void stopVpnService() {
    logger.logDebug(TAG, "stopVpnService()");
    logger.logDebug(TAG, "status = " + mStatus);
    switch (mStatus) {
      case CONNECTED:

        setStatus(SraVpnServiceStatus.DISCONNECTING);
        // WireGuard stops synchronously; onDisconnect still runs, and may reconnect if
        // mShouldReconnectUponDisconnect is set.
        if (SraVpnServiceImpl.this.isWireGuardVPN()) {
          cleanWireGuard();
          new Thread() {
            @Override
            public void run() {
              onDisconnect();
            }
          }.start();
        } else {

          jniVPNTunnelDisconnect();
          new Thread() {
            @Override
            public void run() {
              // onDisconnect waits until native code reports the tunnel dead, so a reconnect never
              // starts over a tunnel that is still closing.
              while (jniVPNIsTunnelAlive()) {
                try {
                  Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
              }
              onDisconnect();
            }
          }.start();
        }
        break;

      case AUTHENTICATING:
        mCancelled = true;
        logger.logDebug(TAG, "mCancelled set to true");
        new Thread() {
          @Override
          public void run() {
            // Cancel runs off the caller's thread, since it may involve network work in the login
            // manager.
            mSraLoginManager.cancel();
          }
        }.start();
        break;

      // Only flags are set; fetchParamsAndConnect checks mCancelled after the parameters arrive
      // and disconnects instead of connecting.
      case NEGOTIATING_PARAMS:
        mCancelled = true;
        logger.logDebug(TAG, "mCancelled set to true");
        mShouldReconnectUponDisconnect = false;
        break;

      // mReconnectCancelled also ends the polling loop in sleepUntilServerIsReachable.
      case WAITING_TO_RECONNECT:
      case RECONNECTING:
        mCancelled = true;
        mReconnectCancelled = true;
        logger.logDebug(TAG, "mCancelled & mReconnectCancelled set to true");
        mShouldReconnectUponDisconnect = false;
        break;

      // With reconnect off, the onDisconnect started here logs out.
      case NEGOTIATING_PPP:
        mCancelled = true;
        mShouldReconnectUponDisconnect = false;
        new Thread() {
          @Override
          public void run() {
            onDisconnect();
          }
        }.start();
        break;

      default:
        break;
    }

  }

  /**
   * After the listener is told, the PDA check runs first when the server asked for it, and
   * pdaComplete later starts the EPC check; otherwise the EPC check starts at once.
   */
  public void loginDidSucceed() {

    mVpnServiceListener.loginDidSucceed();

    if (mPDARequired) {
      doPdaCheck();
    } else {
      doEpcCheck();
    }
  }

  /**
   * Replaces any earlier EPC manager, detaching its delegate so stale results are ignored, and
   * runs the check on a worker thread; an exception logs out, and results arrive through the
   * onEpcCheck* callbacks.
   */
  private void doEpcCheck() {

    setStatus(SraVpnServiceStatus.EPCCHECKING);

    if (mSraEpcManager != null) {
      mSraEpcManager.setDelegate(null);
    }

    mSraEpcManager = new SraEpcManager(mService.getBaseContext(), mVpnConfiguration);
    mSraEpcManager.setDelegate(this);
    mSraEpcManager.setServer(mServerAndPort);

    CertDetails.loadAcceptedCertsFromPersistentStorage(mService);
    new Thread() {
      @Override
      public void run() {
        try {
          mSraEpcManager.checkEpc();
        } catch (Exception e) {
          logger.logError(TAG, "Exception during checking EPC");
          doLogoutAndDisconnect();
        }
      }
    }.start();
  }

  /**
   * Applies the server's fingerprint-credential policy to this profile. If allowed on a device
   * with fingerprint support, a stored per-profile decision overrides the global preference; if
   * not allowed, stored records for the profile are deleted.
   */
  private void checkFingerprintCredentialsSettingAndAction() {
    ContentResolver cr;
    String[] where_args;
    Cursor sraCursor;
    boolean allowAuthNow = false;
    boolean needToAllowFingerprint = false;

    if (mServerParams.isFingerprintCredentialsAllowed()) {

      if (Util.isFingerprintAvailable()) {
        // we always popup the fingerprint options dialog if we have not yet asked
        allowAuthNow = PreferenceManager
            .getDefaultSharedPreferences(mService.getBaseContext())
            .getBoolean("fingerprintAuth", false);
        // Example: preference false and no record gives needToAllowFingerprint true, so the prompt
        // may be shown; a record with permitted=1 gives allowAuthNow true and credentials are
        // stored.
        needToAllowFingerprint = !allowAuthNow;

        // search for the fingerprint credential record of this profile
        cr = mService.getBaseContext().getContentResolver();

        where_args = new String[]{
            Integer.toString(mVpnConfiguration.getID()),
            mVpnConfiguration.getHostAddress()};

        // The two placeholders in FINGERPRINT_SELECTION_WHERE take the profile id and host
        // address, in that order.
        sraCursor = cr.query(FingerprintCredentialsTable.CONTENT_URI,
            FingerprintCredentialsTable.PROJECTION, FINGERPRINT_SELECTION_WHERE,
            where_args,
            FINGERPRINT_SORT_ORDER);
        if (sraCursor != null) {
          sraCursor.moveToFirst();
          if (!sraCursor.isAfterLast()) {
            needToAllowFingerprint = false;
            allowAuthNow = (sraCursor
                .getInt(sraCursor.getColumnIndex("permitted")) != 0);
          }
          sraCursor.close();
        }
        final VPNConfiguration activeVpnProfile = ((MobileConnectApplication) mService
            .getApplicationContext()).getAppState().getVpnConfig();

        //need to give user a popup, fingerprint not possible now
        boolean fingerprintNotPossibleNow = activeVpnProfile.getPassword() == null
            || activeVpnProfile.getUsername() == null
            || !mServerParams.isAllowSaveUser()
            || !mServerParams.isAllowSavePassword();

        // The prompt appears only when no choice was made and credentials cannot be stored now;
        // when a choice exists and allowed it, credentials are stored.
        if (needToAllowFingerprint && fingerprintNotPossibleNow) {
          // bring up the dialog to ask authorization of fingerprint
          mVpnServiceListener.promptFingerprintLogin(mVpnConfiguration);
        } else if (allowAuthNow) {
          mVpnServiceListener.storeFingerprintCredentials(mVpnConfiguration, true);
        }
      }
    } else { //if we are supposed not to allow fingerprint, delete record if it was there
      // Deletion matches the profile id only, so records for every server of this profile are
      // removed.
      cr = mService.getBaseContext().getContentResolver();
      where_args = new String[]{Integer.toString(mVpnConfiguration.getID())};
      cr.delete(FingerprintCredentialsTable.CONTENT_URI, "(vpnid=?)",
          where_args);
    }
  }

  /**
   * Placeholders match where_args in order: profile id, then server address.
   */
  private static final String FINGERPRINT_SELECTION_WHERE = "((vpnid=?) AND (server=?))";
  private static final String FINGERPRINT_SORT_ORDER = "vpnid COLLATE LOCALIZED ASC";

  /**
   * Applies the server's credential-saving policy to the stored profile and to the in-memory
   * fields, keeping copies for reconnects when saving is forbidden. It ends by sending the updated
   * profile to the listener.
   */
  private void checkUserCredentialsSettingAndAction() throws Exception {

    // First the allowed fields are written, both of them, or the username with a null password;
    // the branches below then clear what the server forbids.
    if (mServerParams.isAllowSavePassword()) {
      ContentValues values = new ContentValues();
      values.put("username", mVpnConfiguration.getUsername());
      values.put("password", mVpnConfiguration.getPassword());
      mVpnConfiguration.update(values, mService.getContentResolver());
    } else if (mServerParams.isAllowSaveUser()) {
      ContentValues values = new ContentValues();
      values.put("username", mVpnConfiguration.getUsername());
      values.put("password", (String) null);
      mVpnConfiguration.update(values, mService.getContentResolver());
    }

    // When the username may not be saved, the credentials are first copied into the reconnect
    // fields, at most once per login, so an automatic reconnect can still log in after the profile
    // is cleared.
    if (!mServerParams.isAllowSaveUser()) {
      logger.logInfo(TAG,
          "Removing saved username and password from '" + mVpnConfiguration.getDisplayName()
              + "' as required by server");
      if (mSaveUsernameAndPasswordForReconnect) {
        if (mUsernameForReconnect == null) {
          mUsernameForReconnect = mVpnConfiguration.getUsername();
        }
        if (mPasswordForReconnect == null) {
          mPasswordForReconnect = mVpnConfiguration.getPassword();
        }
        mSaveUsernameAndPasswordForReconnect = false;
      }
      mVpnConfiguration.setUsername(null);
      mVpnConfiguration.setPassword(null);
      ContentValues values = new ContentValues();
      values.put("username", (String) null);
      values.put("password", (String) null);
      mVpnConfiguration.update(values, mService.getContentResolver());


    } else if (!mServerParams.isAllowSavePassword()) {
      logger.logInfo(TAG,
          "Removing saved password from '" + mVpnConfiguration.getDisplayName()
              + "' as required by server");
      // Only the password is kept for reconnect here, since the username may stay in the profile.
      if (mSaveUsernameAndPasswordForReconnect) {
        if (mPasswordForReconnect == null) {
          mPasswordForReconnect = mVpnConfiguration.getPassword();
        }
      }
      mVpnConfiguration.setPassword(null);
      ContentValues values = new ContentValues();
      values.put("password", (String) null);
      mVpnConfiguration.update(values, mService.getContentResolver());

    } else if (mUpdatePassword) {
      // Reached when saving is allowed and the password changed; it is stored encrypted through
      // KeyStoreHelper and the flag is cleared.
      mUpdatePassword = false;
      KeyStoreHelper keyStore = KeyStoreHelper.getInstance();
      ContentValues values = new ContentValues();
      values.put("password", keyStore.encrypt(mVpnConfiguration.getPassword()));
      mVpnConfiguration.update(values, mService.getContentResolver());
    }

    mVpnServiceListener.updateAppStateVPMConfig(mVpnConfiguration);
  }

  /**
   * For always-on VPN the credentials and domain are saved, password encrypted, and the server
   * policy checks are skipped. Otherwise the fingerprint step runs before
   * checkUserCredentialsSettingAndAction may null the username and password held in
   * mVpnConfiguration.
   */
  private void checkLegacyFirmwareParameterAndAction() throws Exception {
    // Always-On VPN should save identification in vpnconfiguration
    if (Util.isAlwaysOnVpn(mService.getApplicationContext())) {
      mUpdatePassword = false;
      KeyStoreHelper keyStore = KeyStoreHelper.getInstance();
      ContentValues values = new ContentValues();
      values.put("password", keyStore.encrypt(mVpnConfiguration.getPassword()));
      values.put("username", mVpnConfiguration.getUsername());
      values.put("domain", mVpnConfiguration.getDomain());
      mVpnConfiguration.update(values, mService.getContentResolver());
    } else {
      checkFingerprintCredentialsSettingAndAction();
      checkUserCredentialsSettingAndAction();
    }
  }

  /**
   * Negotiates the tunnel type, fetches parameters and applies credential policy, then connects,
   * or handles each failure type by reporting, logging out, logging in again or retrying.
   * Synchronized, so only one negotiation runs at a time; the recursive retry below re-enters the
   * same monitor.
   */
  private synchronized void fetchParamsAndConnect() {

    logger.logDebug(TAG, "fetchParamsAndConnect(): mStatus = " + mStatus);

    // Calling this while connected throws IllegalStateException, which the reconnect callers catch
    // and ignore when the status is CONNECTED.
    if (mStatus == SraVpnServiceStatus.CONNECTED) {
      throw new IllegalStateException("Already connected");
    }

    try {
      // fetchTunnelType always leaves preferVPN and allowedVPN non-null, so the equals calls below
      // cannot meet null.
      fetchTunnelType();
      if (preferVPN.equals(WIREGUARD_TUNNEL_TYPE)) {
        //try wireguard first then fallback to sslvpn
        mServerParams = fetchWireGuardParams();

        // WireGuard is chosen only when a config was returned; without one, SSL VPN is fetched
        // only if the server allows it.
        if (mServerParams == null || mServerParams.getWireGuardConfig() == null) {
          if (allowedVPN.equals(SSLVPN_TUNNEL_TYPE)) {
            mServerParams = fetchSslvpnParams();
            mSelectedVpn = SSLVPN_TUNNEL_TYPE;
          }
        } else {
          mSelectedVpn = WIREGUARD_TUNNEL_TYPE;
        }
      } else if (preferVPN.equals(SSLVPN_TUNNEL_TYPE)) {
        mServerParams = fetchSslvpnParams();
        mSelectedVpn = SSLVPN_TUNNEL_TYPE;
      } else if (preferVPN.equals(UNKNOWN_TUNNEL_TYPE)) {
        logger.logError(TAG, "No suitable protocol = " + mStatus);
        if (mVpnServiceListener != null) {
          mVpnServiceListener.onVpnConnectionFailed("No suitable protocol.", true);
        }
        doLogoutAndDisconnect();
        return;
      }
      // A null here, e.g. WireGuard unavailable and SSL VPN not allowed, is reported as a
      // parameter fetch failure.
      if (mServerParams == null) {
        logger.logError(TAG, "mServerParams is null and mStatus = " + mStatus);
        if (mVpnServiceListener != null) {
          mVpnServiceListener.onVpnConnectionFailed("parameters fetch failure.", true);
        }
        doLogoutAndDisconnect();
        return;
      }

      // Credential and fingerprint policy depends on the fetched parameters, so it runs only after
      // they arrive.
      checkLegacyFirmwareParameterAndAction();

    } catch (SessionIdNotFoundException e) {
      // session id is missing, so redo the login process
      login();
      return;
    } catch (UnsupportedPppModeException e) {
      // error message was already displayed from fetchSslvpnParams
      return;
    } catch (WebApplicationFirewallException e) {
      if (mVpnServiceListener != null) {
        mVpnServiceListener.onVpnConnectionFailed(
            "Access blocked by Web Application Firewall. Please contact your admin.", true);
      }
      doLogoutAndDisconnect();
      return;
    } catch (Exception e) {
      // Each check below handles one cause and returns; a cause not matched falls through to the
      // password-update, auto-reconnect and generic report steps.
      String message = e.getMessage();
      logger.logDebug(TAG, "fetchParamsAndConnect exception: " + e);

      if (e instanceof IOException) {

        // The text matches the IOException thrown by fetchSslvpnParams from the X-NE-message
        // header.
        if (message != null && message.contains("User is not authorized")) {
          if (mVpnServiceListener != null) {
            mVpnServiceListener.onVpnConnectionFailed("User is not authorized to connect.", true);
          }
          doLogoutAndDisconnect();
          return;
        }
      }

      if (e instanceof ServerNotLicensedException) {
        if (mVpnServiceListener != null) {
          mVpnServiceListener.onVpnConnectionFailed(e.getMessage(), true);
        }
        doLogoutAndDisconnect();
        return;
      }

      if (e instanceof VpnParamsException) {
        if (mVpnServiceListener != null) {
          mVpnServiceListener.onVpnConnectionFailed(e.getMessage(), true);
        }
        doLogoutAndDisconnect();
        return;
      }

      // A refused connection is reported at once except during a reconnect to an IP-addressed
      // server or a UTM profile, where it falls through to the retry steps below.
      if (e instanceof ConnectException && e.getMessage() != null) {
        if (message != null && (message.toLowerCase().contains("refused"))) {
          boolean connectionInitiatedUsingIp = false;

          try {
            String serverAddress = mVpnConfiguration.getHostAddress();
            if (!serverAddress.contains("://")) {
              serverAddress = "https://" + serverAddress;
            }
            Uri tempUri = Uri.parse(serverAddress);
            // connectionInitiatedUsingIp becomes true when the host part resolves through
            // InetAddress.getByName to an IPv4 or IPv6 address.
            InetAddress inetAddress = InetAddress.getByName(tempUri.getHost());
            if (inetAddress instanceof Inet6Address || inetAddress instanceof Inet4Address) {
              logger.logDebug(TAG, "fetchParamsAndConnect: server is an ip address");
              connectionInitiatedUsingIp = true;
            }
          } catch (Exception excp) {
            logger.logDebug(TAG, "fetchParamsAndConnect parse server address exception: " + excp);
          }

          if (!mIsReconnect || (!connectionInitiatedUsingIp &&
              mVpnConfiguration.getType() != VPNConfiguration.AppType.UTM)) {
            if (mVpnServiceListener != null) {
              mVpnServiceListener.onVpnConnectionFailed(e.getMessage(), true);
            }
            return;
          }
          logger.logError(TAG,
              "ignoring connection refused exception for UTM reconnect");
        }
      }

      // Checks the whole cause chain, so a trust failure wrapped in other exceptions still gives
      // the "certificate changed" message.
      if (isCausedByServerCertTrustException(e)) {
        if (mVpnServiceListener != null) {
          mVpnServiceListener.onVpnConnectionFailed(
              "The server certificate has changed and is no longer trusted.  Please connect again.",
              true);
        }
        return;
      }

      // After a password change the attempt waits for the server and, for UTM profiles with an I/O
      // error, logs in again with the new password.
      if (mUpdatePassword) {
        setStatus(SraVpnServiceStatus.RECONNECTING);
        sleepUntilServerIsReachable();
        if (mVpnConfiguration.getType() == VPNConfiguration.AppType.UTM &&
            e instanceof IOException) {
          logger.logError(TAG, "calling login() for updated password");
          login();
          return;
        }
      }

      // The recursive retry runs only after the server is reachable again or the reconnect was
      // cancelled, and UTM I/O errors log in again instead.
      if (mShouldReconnectUponDisconnect && automaticReconnect()) {
        logger.logError(TAG, "Ignoring exception due to automatic reconnect...");
        setStatus(SraVpnServiceStatus.RECONNECTING);
        sleepUntilServerIsReachable();
        if (mVpnConfiguration.getType() == VPNConfiguration.AppType.UTM &&
            e instanceof IOException) {
          logger.logError(TAG, "calling login()");
          login();
          return;
        }
        logger.logError(TAG, "calling fetchParamsAndConnect() recursively");
        fetchParamsAndConnect();
        return;
      }

      if (mVpnServiceListener != null) {
        mVpnServiceListener.onVpnConnectionFailed(e, true);
      }
      return;
    } finally {
      // Runs on every exit, including the returns inside catch blocks, so a later attempt does not
      // keep the reconnect relaxation for refused connections.
      mIsReconnect = false;
    }

    logger.logDebug(TAG, "Fetched params: " + mServerParams);

    // Split tunnelling needs at least one route; a per-app VPN on the Knox service is exempt
    // because it sets no routes.
    if (mServerParams.getRoutes().isEmpty() && !mServerParams.isTunnelAll() &&
        !((mService instanceof SraVpnServiceKnox)
            && SraVpnServiceKnox.isKnoxPerAppVpn(mVpnConfiguration))) {
      // routes must be specified unless all traffic is tunneled
      logger.logDebug(TAG, "No routes!");
      if (mVpnServiceListener != null) {
        mVpnServiceListener.onVpnConnectionFailed(
            "No routes found.  Please contact your administrator.", true);
      }
      doLogoutAndDisconnect();
    } else {
      logger.logDebug(TAG, "mCancelled = " + mCancelled);
      // A cancel that arrived during negotiation is honoured here, on a new thread, instead of
      // starting the interface.
      if (mCancelled) {
        new Thread() {
          @Override
          public void run() {
            onDisconnect();
          }
        }.start();
      } else {
        connect();
      }
    }
  }

  /**
   * Walks e and every cause until getCause() returns null.
   */
  private boolean isCausedByServerCertTrustException(Throwable e) {
    if (e instanceof ServerCertTrustException) {
      return true;
    }
    while (e.getCause() != null) {
      e = e.getCause();
      if (e instanceof ServerCertTrustException) {
        return true;
      }
    }
    return false;
  }

  /**
   * A null reason is replaced with the generic login error text.
   */
  public void loginDidFail(String reason) {
    setStatus(SraVpnServiceStatus.DISCONNECTED);
    if (mVpnServiceListener != null) {
      if (reason != null) {
        mVpnServiceListener.onVpnConnectionFailed(reason, true);
      } else {
        mVpnServiceListener
            .onVpnConnectionFailed(mService.getString(R.string.sraLoginError), true);
      }
    }
  }

  /**
   * Best-effort logout: failures are logged and ignored, and the manager is dropped either way.
   */
  public void loginCancelledByFailure() {
    logger.logDebug(TAG, "loginCancelledByFailure: Sending logout");

    try {
      if (mSraLoginManager != null) {
        mSraLoginManager.sendLogout();
      }
    } catch (Exception e) {
      logger.logError(TAG, "Failed to send logout" + e.getCause());
      if (e.getCause() != null) {
        logger.logError(TAG, e);
      }
      // ignore the failure
    }
    mSraLoginManager = null;
  }

  /**
   * Clears the password both in memory and in the stored profile; failures are only logged.
   */
  public void clearPasswordFromCache() {
    try {
      mVpnConfiguration.setPassword(null);
      ContentValues values = new ContentValues();
      values.put("password", (String) null);
      mVpnConfiguration.update(values, mService.getContentResolver());
    } catch (Exception e) {
      logger.logDebug(TAG, "clearPasswordFromCache exception: " + e);
    }
  }

  public void logoutFromSAMLServer() {
    mVpnServiceListener.logoutFromSAMLServer();
  }

  /**
   * Best-effort logout, then any WireGuard tunnel is turned off in finally, whether or not the
   * logout succeeded.
   */
  public void loginCancelledByUser() {
    logger.logDebug(TAG, "loginCancelledByUser: Sending logout");

    try {
      if (mSraLoginManager != null) {
        mSraLoginManager.sendLogout();
      }
    } catch (Exception e) {
      logger.logError(TAG, "Failed to send logout: " + e.getCause());
      if (e.getCause() != null) {
        logger.logError(TAG, e);
      }
      // ignore the failure
    } finally {
      // Runs even when sendLogout throws, so a WireGuard tunnel is not left running after a user
      // cancel.
      cleanWireGuard();
    }
    mSraLoginManager = null;

    setStatus(SraVpnServiceStatus.DISCONNECTED);
  }

  /**
   * Logout by logon id, with the reason passed along, for logins that failed before a full session
   * existed; the status ends DISCONNECTED.
   */
  public void loginCancelledByFailure(String reason) {
    logger.logDebug(TAG, "loginCancelledByFailure: Sending logout");

    try {
      if (mSraLoginManager != null) {
        mSraLoginManager.sendLogoutByLogonID(reason);
      }
    } catch (Exception e) {
      logger.logError(TAG, "Failed to send logout: " + e.getCause());
      if (e.getCause() != null) {
        logger.logError(TAG, e);
      }
      // ignore the failure
    }
    mSraLoginManager = null;

    setStatus(SraVpnServiceStatus.DISCONNECTED);
  }

  /**
   * Reported with false as the second argument, as onLoginException does for server-certificate
   * errors.
   */
  public void loginFailVerifyHost(ServerCertHostnameMismatchException certException) {
    mVpnServiceListener.onVpnConnectionFailed(certException, false);
  }

  public void loginRequiresBasicCredentials(VPNConfiguration settings) {
    mVpnServiceListener.loginRequiresBasicCredentials(settings);
  }

  @Override
  public void loginRequiresClientCertificate(boolean b) {
    mVpnServiceListener.loginRequiresClientCertificate(b);
  }

  @Override
  public void loginRequiresSAML() {mVpnServiceListener.loginRequiresSAML();}

  @Override
  public void loginRequiresDUO(String duoInfo, String serverResonse) {
    mVpnServiceListener.loginRequiresDUO(duoInfo, serverResonse);
  }

  /**
   * Final step of a logout: the status becomes DISCONNECTED, the SAML session is ended, and the
   * recurring EPC thread is stopped before its manager is dropped.
   */
  public void logoutDidFinish() {
    setStatus(SraVpnServiceStatus.DISCONNECTED);
    logoutFromSAMLServer();
    mSraLoginManager = null;
    if (mSraEpcManager != null) {
      mSraEpcManager.stopRecurEPCThread();
    }
    mSraEpcManager = null;
  }

  /**
   * The login manager is dropped, so the next connect goes through a full login.
   */
  public void loginRequiresRelogin(String explanation) {
    logger.logDebug(TAG, "loginRequiresRelogin()");

    // The listener reports the failure before it sets the UI to disconnected.
    mStatus = SraVpnServiceStatus.DISCONNECTED;
    mSraLoginManager = null;
    mVpnServiceListener.loginRequiresRelogin(explanation);
  }

  public void loginRequiresPasswordChange(String explanation) {
    mVpnServiceListener.loginRequiresPasswordChange(explanation);
  }

  public void loginRequiresOTP(String explanation) {
    mVpnServiceListener.loginRequiresOTP(explanation);
  }

  public void loginRequiresRSAUserPin(String explanation) {
    mVpnServiceListener.loginRequiresRSAUserPin(explanation);
  }

  public void loginRequiresRSASysPin(String explanation) {
    mVpnServiceListener.loginRequiresRSASysPin(explanation);
  }

  public void loginRequiresRSANextCode(String explanation) {
    mVpnServiceListener.loginRequiresRSANextCode(explanation);
  }

  public void loginRequiresRadiusHandshake(String explanation) {
    mVpnServiceListener.loginRequiresRadiusHandshake(explanation);
  }

  public void loginRequiresConfirmation(String message, String prompt) {
    mVpnServiceListener.loginRequiresConfirmation(message, prompt);
  }

  public void passwordWillExpireSoon(int daysTillExpire, boolean canChangePassword) {
    mVpnServiceListener.passwordWillExpireSoon(daysTillExpire, canChangePassword);
  }

  public void onPasswordChangeCancel() {
    mVpnServiceListener.onPasswordChangeCancel();
  }

  /**
   * Stores the new password and marks it for saving; when not connected, negotiation restarts on
   * the caller's thread and checkUserCredentialsSettingAndAction saves it if allowed.
   */
  public void onPasswordChangeSuccess(String newPass) {
    mVpnServiceListener.onPasswordChangeSuccess();

    mVpnConfiguration.setPassword(newPass);
    mUpdatePassword = true;
    // IllegalStateException from fetchParamsAndConnect means a connection already exists, which
    // counts as success.
    if (getStatus() != SraVpnServiceStatus.CONNECTED) {
      try {
        fetchParamsAndConnect();
      } catch (IllegalStateException e) {
        if (mStatus == SraVpnServiceStatus.CONNECTED) {
          return; // already connected
        } else {
          logger.logError(TAG, "negotiating params error : " + e);
        }
      }
    } else {
      // While connected nothing is renegotiated; the encrypted password is saved directly if the
      // server allows it.
      mUpdatePassword = false;
      if (mServerParams != null && mServerParams.isAllowSavePassword()) {
        try {
          KeyStoreHelper keyStore = KeyStoreHelper.getInstance();
          ContentValues values = new ContentValues();
          values.put("password", keyStore.encrypt(mVpnConfiguration.getPassword()));
          mVpnConfiguration.update(values, mService.getContentResolver());
        } catch (Exception e) {
          logger.logWarn(TAG, "Profile update failed.");
          e.printStackTrace();
        }
      }

      // Makes the WireGuard monitor check the session on its next poll.
      mPasswordChanged = true;
    }
  }

  public void onPasswordChangeFail(String errMsg) {
    mVpnServiceListener.onPasswordChangeFail(errMsg);
  }

  /**
   * The check finishing does not mean it passed; the result is requested next and arrives as
   * onEpcCheckSuccess or onEpcCheckFailed.
   */
  public void onEpcCheckFinished() {
    logger.logDebug(TAG, "onEpcCheckFinished");
    sendGetEpcResult();
  }

  /**
   * A pass during EPCCHECKING continues the connect sequence; while CONNECTED it is a recurring
   * check; in any other state the recurring thread is stopped.
   */
  public void onEpcCheckSuccess() {
    logger.logDebug(TAG, "onEpcCheckSuccess");
    if (getStatus() == SraVpnServiceStatus.EPCCHECKING) {
      fetchParamsAndConnect();
    } else if (getStatus() == SraVpnServiceStatus.CONNECTED) {
      logger.logDebug(TAG, "Recurring check EPC succeed");
    } else {
      logger.logWarn(TAG, "EPC check success, current status:" + getStatus());
      if (mSraEpcManager != null) {
        mSraEpcManager.stopRecurEPCThread();
      }
    }
  }

  /**
   * Connects with an existing session, e.g. one started from a URL: it parses host and port as
   * login() does, then skips login and runs negotiation on a worker thread.
   */
  public void startFromURLControl() {
    logger.logDebug(TAG, "startFromURLControl");

    mServerAndPort = mVpnConfiguration.getHostAddress();

    try {
      URL serverURL = new URL("https://" + mServerAndPort);
      logger.logDebug(TAG, "mServerAndPort=" + mServerAndPort);
      logger.logDebug(TAG, "serverURL.getHost()=" + serverURL.getHost());
      logger.logDebug(TAG, "serverURL.getPort()=" + serverURL.getPort());
      mServer = serverURL.getHost();
      mPort = serverURL.getPort();
      if (serverURL.getPort() == -1) {
        mPort = 443;
      }
    } catch (IOException e) {
      logger.logDebug(TAG, "I/O error : " + e);
    }

    // EPCCHECKING is set first, so fetchParamsAndConnect is entered from the same status as after
    // a real EPC pass.
    setStatus(SraVpnServiceStatus.EPCCHECKING);
    new Thread() {
      @Override
      public void run() {
        try {
          fetchParamsAndConnect();
        } catch (Exception e) {
          if (mStatus != SraVpnServiceStatus.CONNECTED) {
            logger.logError(TAG, "negotiating params error : " + e);
          }
        }
      }
    }.start();
  }

  /**
   * An initial failure shows the server's custom page in the browser when configured, or fails the
   * login; a recurring failure stops the recurring thread and logs out.
   */
  public void onEpcCheckFailed(String msg) {

    logger.logDebug(TAG, "onEpcCheckFailed");

    if (getStatus() == SraVpnServiceStatus.EPCCHECKING) {
      // Initial EPC check.
      if (mSraEpcManager.getEpcShowCustomMessage()) {

        // The quarantine page is on the same server and port as the session.
        String strUrl = String.format("https://%s/cgi-bin/epcquarantine?action=show", mServerAndPort);
        logger.logDebug(TAG, "Show EPC failed custom message at url " + strUrl);
        mVpnServiceListener.openBrowser(strUrl, "EPC custom message");

        mVpnServiceListener.onEpcFailedDuringLogin();
      } else {
        loginDidFail("EPC check failed. See log for more detail");
      }
    } else {
      logger.logWarn(TAG, "EPC check failed during recurring check");
      if (mSraEpcManager != null) {
        mSraEpcManager.stopRecurEPCThread();
      }

      // WireGuard reports the EPC reason at once; SSL VPN sets a flag so the later disconnect
      // report carries it.
      if (isWireGuardVPN()) {
        logger.logDebug(TAG, "VPN connection is disconnected by EPC policy");
        if (mVpnServiceListener != null) {
          mVpnServiceListener
              .onVpnConnectionFailed("VPN connection is disconnected by EPC policy", true);
        }
      } else {
        mEpcRecurringFailed = true;
      }
      doLogoutAndDisconnect();
    }
  }

  /**
   * Any EPC exception ends the session with logout and DISCONNECTED.
   */
  public void onEpcCheckException(Exception e) {
    logger.logError(TAG, "Exception raised during EPC check:" + e.toString());
    doLogoutAndDisconnect();
  }

  public void loginRequiresFingerprintCredentials(String username, String passwordGo2, String domain) {
    mVpnServiceListener.loginRequiresFingerprintCredentials(username, passwordGo2, domain);
  }

  /**
   * Blocks the calling thread, trying a plain TCP connection to mServer:mPort once per second, and
   * returns once a connection succeeds or mReconnectCancelled is set; there is no attempt limit.
   */
  private void sleepUntilServerIsReachable() {
    boolean serverIsReachable = false;
    while ((!serverIsReachable) && (!mReconnectCancelled)) {
      logger.logDebug(TAG, "sleep(1000)...");
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        logger.logDebug(TAG, "sleep(1000) interrupted exception...");
      }
      logger.logDebug(TAG, "attempting to contact server " + mServerAndPort);

      try {
        // The socket is closed at once; only reachability matters.
        Socket s = new Socket(mServer, mPort);
        s.close();
        serverIsReachable = true;
        logger.logInfo(TAG, "serverIsReachable " + mServerAndPort);
      } catch (SocketException e) {
        logger.logDebug(TAG, "Socket error : " + e);
      } catch (UnknownHostException e) {
        logger.logDebug(TAG, "Invalid host!");
      } catch (IOException e) {
        logger.logDebug(TAG, "I/O error : " + e);
      }
    }
  }

  /**
   * During a reconnect with auto reconnect on, it waits for the server and calls login() again;
   * otherwise it logs, sets DISCONNECTED and maps the exception type to a user message.
   */
  private void onLoginException(final Exception ex) {
    // Outside the reconnect states, or with reconnect off, the error is reported below.
    if (mStatus == SraVpnServiceStatus.RECONNECTING || mStatus == SraVpnServiceStatus.WAITING_TO_RECONNECT) {
      if (mShouldReconnectUponDisconnect && automaticReconnect()) {
        logger.logDebug(TAG, "Ignoring onLoginException due to automatic reconnect...");
        setStatus(SraVpnServiceStatus.RECONNECTING);
        sleepUntilServerIsReachable();
        try {
          login();
        } catch (IllegalStateException e) {
          logger.logError(TAG, "login error during reconnect: " + e);
        }
        return;
      }
    }

    logger.logError(TAG, ex);

    setStatus(SraVpnServiceStatus.DISCONNECTED);

    if (mVpnServiceListener != null) {
      // The order matters: SSLProtocolException, SSLHandshakeException and FileNotFoundException
      // are IOException subclasses and must be tested before the generic IOException branch.
      if (ex instanceof ServerCertException) {
        mVpnServiceListener.onVpnConnectionFailed(ex, false);
      } else if (ex instanceof SSLProtocolException) {
        // A TLS alert for an unknown CA gets the certificate-verification message; other protocol
        // errors get the generic TLS login message.
        if (ex.getMessage().contains("TLSV1_ALERT_UNKNOWN_CA")) {
          mVpnServiceListener.onVpnConnectionFailed(
              mService.getString(R.string.cannotVerifyCertificateError), true);
        } else {
          mVpnServiceListener.onVpnConnectionFailed(
              mService.getString(R.string.sraLoginSSLError), true);
        }
      } else if (ex instanceof SSLHandshakeException) {
        // The handshake error with this text leads to the client certificate being forgotten: the
        // alias is cleared and the profile's stored certificate rows are deleted.
        if (ex.getMessage().contains("certification path not found")) {
          mSraLoginManager.setClientCertAlias(null);
          ContentResolver cr;
          String[] where_args;
          cr = mService.getBaseContext().getContentResolver();
          where_args = new String[]{Integer.toString(mVpnConfiguration.getID())};
          cr.delete(CertificateTable.CONTENT_URI, CERTIFICATE_SELECTION_WHERE,
              where_args);
          mVpnServiceListener
              .onVpnConnectionFailed(mService.getString(R.string.ERROR_CERT_AUTH_FAILURE),
                  true);
        } else {
          // Other handshake failures report the server-certificate exception found inside them, or
          // the handshake exception itself when there is none.
          Exception cause2 = ServerCertException.retrieveFromSSLHandShakeException(ex);
          mVpnServiceListener
              .onVpnConnectionFailed(cause2 != null ? cause2 : ex, false);
        }
      } else if (ex instanceof FileNotFoundException) {
        mVpnServiceListener
            .onVpnConnectionFailed(mService.getString(R.string.sraLoginError), true);
      } else if (ex instanceof IOException) {
        // For this hostname error no message is sent here; the status was already set to
        // DISCONNECTED above.
        if ((ex instanceof SSLPeerUnverifiedException && ex.getMessage().contains("Hostname")
            && ex.getMessage().contains("not verified"))) {
          // unverified hostname: no failure is reported here
        } else {
          mVpnServiceListener
              .onVpnConnectionFailed(ex.getLocalizedMessage(), true);
        }
      } else if (ex instanceof EstablishVpnInterfaceException && ex.getCause() != null) {
        mVpnServiceListener
            .onVpnConnectionFailed(ex.getCause(), true);
      } else if (ex instanceof NullPointerException) {
        mVpnServiceListener
            .onVpnConnectionFailed(mService.getString(R.string.sraLoginError), true);
      } else {
        mVpnServiceListener
            .onVpnConnectionFailed(ex, false);
      }
    }
  }

  private static final String CERTIFICATE_SELECTION_WHERE = "(vpnid=?)";

  /**
   * Reads the "automaticReconnect" preference; a missing value counts as enabled.
   */
  private boolean automaticReconnect() {
    return PreferenceManager.getDefaultSharedPreferences(mService.getBaseContext())
        .getBoolean("automaticReconnect", true);
  }

  /**
   * Maps the native disconnect code to a user message. Codes 0 and unknown codes send nothing.
   */
  private void reportDisconnectError(boolean fatal) {
    // When no reconnect will follow, the report is always marked fatal.
    if (!mShouldReconnectUponDisconnect || !automaticReconnect()) {
      // we only need to know about this disconnect error if it won't get repaired
      fatal = true;
    }

    int errorCode = jniGetTunnelDisconnectError();

    int errorMessageId = -1;
    logger.logDebug(TAG, "Disconnect error: " + errorCode);
    switch (errorCode) {
      case TUNNEL_DISCONNECT_ERROR_NEGOTIATION:
        errorMessageId = R.string.sra_disconnected_negotiation_failed;
        mVpnServiceListener.onVpnConnectionFailed(mService.getString(errorMessageId), fatal);
        return;
      // PEER_NOT_RESPONDING falls through and shares the message of PEER_DISCONNECTED.
      case TUNNEL_DISCONNECT_ERROR_PEER_NOT_RESPONDING:

      case TUNNEL_DISCONNECT_ERROR_PEER_DISCONNECTED:
        if (mEpcRecurringFailed) {
          logger.logDebug(TAG, "VPN connection is disconnected by EPC policy");
          mVpnServiceListener
              .onVpnConnectionFailed("VPN connection is disconnected by EPC policy", fatal);
          return;
        } else {
          String message = mService.getString(R.string.sra_disconnected_reasons_message);
          mVpnServiceListener.onVpnConnectionFailed(message, fatal);
          return;
        }
      case TUNNEL_DISCONNECT_ERROR_FATAL:
        errorMessageId = R.string.sra_disconnected_fatal;
        mVpnServiceListener.onVpnConnectionFailed(mService.getString(errorMessageId), fatal);
        return;
      case TUNNEL_DISCONNECT_ERROR_CERT_VALIDATION_FAILURE_FATAL:
        errorMessageId = R.string.sra_disconnected_cert_validation_failed;
        mVpnServiceListener.onVpnConnectionFailed(mService.getString(errorMessageId), fatal);
        return;
      case TUNNEL_DISCONNECT_ERROR_IP_POOL_EXHAUSTED_FATAL:
        errorMessageId = R.string.sra_disconnected_address_exhausted;
        mVpnServiceListener.onVpnConnectionFailed(mService.getString(errorMessageId), fatal);
        return;
      case TUNNEL_DISCONNECT_ERROR_SSL_ERROR_FATAL:
        errorMessageId = R.string.sra_disconnected_ssl_error;
        mVpnServiceListener.onVpnConnectionFailed(mService.getString(errorMessageId), fatal);
        return;
    }

  }

  public void setConfigureIntent(PendingIntent intent) {
    mConfigureIntent = intent;
  }

  public void setShouldReconnectUponDisconnect(boolean shouldReconnect) {
    mShouldReconnectUponDisconnect = shouldReconnect;
  }

  /**
   * Logs out when a login manager exists, then in finally turns off WireGuard and sets
   * DISCONNECTED, so the status is reset even if logout fails.
   */
  private void doLogoutAndDisconnect() {

    try {

      setStatus(SraVpnServiceStatus.LOGGING_OUT);

      if (mSraLoginManager != null) {
        CertDetails.loadAcceptedCertsFromPersistentStorage(mService);

        mSraLoginManager.sendLogout();

      }
    } catch (IOException e) {
      logger.logError(TAG, "Logout failed");
      logger.logError(TAG, e);
    } catch (NoSuchAlgorithmException e) {
      logger.logError(TAG, "Logout failed");
      logger.logError(TAG, e);
    } catch (KeyManagementException e) {
      logger.logError(TAG, "Logout failed");
      logger.logError(TAG, e);
    } catch (URISyntaxException e) {
      logger.logError(TAG, "Logout failed");
      logger.logError(TAG, e);
    } finally {
      // Runs after logout errors and unchecked exceptions alike, so a WireGuard tunnel never
      // outlives the logout attempt.
      cleanWireGuard();
      setStatus(SraVpnServiceStatus.DISCONNECTED);
    }

  }

  /**
   * Decides what follows a tunnel end: with the reconnect flag and the preference both on, it
   * moves to WAITING_TO_RECONNECT and renegotiates on this thread; otherwise it logs out.
   */
  private void onDisconnect() {
    mConnectionStartTime = null;
    boolean doAutomaticReconnect = automaticReconnect();

    if (doAutomaticReconnect) {
      logger.logDebug(TAG, "Automatic Reconnect enabled");
    }

    if (mShouldReconnectUponDisconnect && doAutomaticReconnect) {
      logger.logInfo(TAG, "Reconnecting");
      setStatus(SraVpnServiceStatus.WAITING_TO_RECONNECT);

      // Marks this attempt as a reconnect, which changes how fetchParamsAndConnect treats a
      // refused connection.
      mIsReconnect = true;

      try {
        fetchParamsAndConnect();
      } catch (IllegalStateException e) {
        if (mStatus != SraVpnServiceStatus.CONNECTED) {
          logger.logError(TAG, "negotiating params error : " + e);
        }
      }
    } else {
      doLogoutAndDisconnect();
    }
  }

  /**
   * Creates a configured login manager without logging in, e.g. so a session can be set up before
   * onPreparationComplete runs.
   */
  public void onPreparationSraLoginManager() {

    mSraLoginManager = new SraLoginManager();
    mSraLoginManager.setDelegate(this);
    mSraLoginManager.setClientCertAlias(mClientCertAlias);
    mSraLoginManager.setContext(mService.getBaseContext());
    mSraLoginManager.setVPNConfiguration(mVpnConfiguration);
  }

  /**
   * Runs after VPN preparation: with no session it logs in, otherwise it starts the WireGuard or
   * SSL VPN tunnel and its alive monitor. A start error sets DISCONNECTING and goes to
   * onLoginException.
   */
  public void onPreparationComplete() {

    // Without a session id a tunnel cannot start, so login() starts over; IllegalStateException
    // from a busy state is only logged.
    if (mSraLoginManager == null || mSraLoginManager.getEncodedSessionId() == null) {
      try {
        login();
      } catch (IllegalStateException e) {
        logger.logError(TAG, "login error : " + e);
      }
      return;
    } else {
      if (isWireGuardVPN()) {
        try {
          if (startWireguardTunnel()) {
            startWireGuardConnectionAliveMonitor();
          }
        } catch (Exception e) {
          setStatus(SraVpnServiceStatus.DISCONNECTING);
          onLoginException(e);
        }
      } else {
        jniVPNTunnelInit();

        // A log level of 0 turns native debug logging off, and any other level turns it on.
        if (Util.getLogLevel(mService.getBaseContext()) == 0) {
          jniSetDebugLogging(false);
        } else {
          jniSetDebugLogging(true);
        }

        jniSetUserAgentString(Util.getUserAgentString());
        try {
          connectTunnel();
        } catch (Exception e) {
          // The native disconnect undoes the partial tunnel before the error is reported.
          setStatus(SraVpnServiceStatus.DISCONNECTING);
          jniVPNTunnelDisconnect();
          onLoginException(e);
        }
      }
    }
  }

  /**
   * Only acts while WAITING_TO_RECONNECT; it moves to RECONNECTING and asks for VPN preparation
   * again.
   */
  public void reconnect() {
    if (mStatus == SraVpnServiceStatus.WAITING_TO_RECONNECT) {
      setStatus(SraVpnServiceStatus.RECONNECTING);
      connect();
    }
  }

  /**
   * On losing the network with reconnect enabled, it only moves to WAITING_TO_RECONNECT; when a
   * network returns in that state, negotiation restarts on a worker thread.
   */
  public void onNetworkConnectivityChange(NetworkInfo oldInfo, NetworkInfo newInfo) {
    String oldName = (oldInfo != null) ? oldInfo.getTypeName() : "NONE";
    String newName = (newInfo != null) ? newInfo.getTypeName() : "NONE";
    logger.logDebug(TAG, "Active network changed from " + oldName + " to " + newName);

    // A null new network means none is active, so the tunnel cannot be kept up and a reconnect is
    // queued instead.
    if (newInfo == null) {
      //disconnect
      if (mStatus != SraVpnServiceStatus.DISCONNECTED && mShouldReconnectUponDisconnect &&
          automaticReconnect()) {
        setStatus(SraVpnServiceStatus.WAITING_TO_RECONNECT);
        mIsReconnect = true;
      }
    } else {
      //connect
      if (mStatus == SraVpnServiceStatus.WAITING_TO_RECONNECT) {
        logger.logDebug(TAG,
            "Connection came back - reconnect");

        // Work goes to a thread because fetchParamsAndConnect makes network calls and may block in
        // sleepUntilServerIsReachable.
        new Thread() {
          @Override
          public void run() {
            setStatus(SraVpnServiceStatus.NEGOTIATING_PARAMS);
            try {
              fetchParamsAndConnect();
            } catch (IllegalStateException e) {
              if (mStatus != SraVpnServiceStatus.CONNECTED) {
                logger.logError(TAG, "negotiating params error : " + e);
              }
            }
          }
        }.start();
      }
    }
  }

  /**
   * Forwards package-list changes from the package listener to the UI listener, if one is set.
   */
  public void onPackageListChange() {
    if (mVpnServiceListener != null) {
      mVpnServiceListener.notifyOnPackageListChange();
    }
  }

  public void setVpnConfiguration(VPNConfiguration config) {
    mVpnConfiguration = config;
  }

  public VPNConfiguration getVpnConfiguration() {
    return mVpnConfiguration;
  }

  public void enableDebugLogging(boolean enable) {
    jniSetDebugLogging(enable);
  }

  public SraLoginManager getSraLoginManager() {
    return mSraLoginManager;
  }

  public void setFullMCBookmarks(String bookmarks) {
    mFullBookmarkList = bookmarks;
  }

  public String getFullMCBookmarks() {
    return mFullBookmarkList;
  }

  public void setCurrentDisplayedBookmarkList(String bookmarks) {
    mCurrentDisplayedBookmarkList = bookmarks;
  }

  public String getCurrentDisplayedBookmarkList() {
    return mCurrentDisplayedBookmarkList;
  }

  public void setSraFilters(String[] filters) {
    mSraFilters = filters;
  }

  public String[] getSraFilters() {
    return mSraFilters;
  }

  public void setCurrentSraFilter(String filter) {
    mCurrentSraFilter = filter;
  }

  /**
   * Lazily defaults to the localized "all bookmarks" label the first time, and because the field
   * is static the value is shared by all instances.
   */
  public String getCurrentSraFilter() {
    if (mCurrentSraFilter == null) {
      mCurrentSraFilter = mService.getString(R.string.bookmark_all);
    }
    return mCurrentSraFilter;
  }

  public void setClientCertAlias(String clientAlias) {
    mClientCertAlias = clientAlias;
  }

  /**
   * Read and cleared by the next login().
   */
  public void setWillClientCertificateLogin(boolean setValue) {
    mWillClientCertificateLogin = setValue;
  }

  public String getmPasswordForReconnect() {
    return mPasswordForReconnect;
  }

  /**
   * Read by loginDidSucceed to run the PDA check before the EPC check.
   */
  public void loginRequiresPDAuth() {
    mPDARequired = true;
  }

  /**
   * Replaces any earlier PDA manager, detaching its delegate, and sends the register request on a
   * worker thread; an exception logs out and then fails the login with a fixed message.
   */
  private void doPdaCheck() {

    setStatus(SraVpnServiceStatus.PDAVERIFYING);

    if (mSraPdaManager != null) {
      mSraPdaManager.setDelegate(null);
    }

    mSraPdaManager =
        new SraPDAManager(mService.getBaseContext(), this, mServerAndPort, mVpnConfiguration);

    new Thread() {
      @Override
      public void run() {
        try {
          mSraPdaManager.sendRegisterRequest();
        } catch (Exception e) {
          doLogoutAndDisconnect();
          pdaRaiseException(e);
        }
      }
    }.start();
  }

  public void pdaRequiresConfirm(String serialNo) {
    mVpnServiceListener.pdaRequiresConfirm(serialNo);
  }

  /**
   * Sends the user's confirm or reject choice on a worker thread; failures log out and fail the
   * login.
   */
  public void onPdaUserConfirmed(final boolean userConfirmation) {
    logger.logDebug(TAG, "onPdaUserConfirmed");
    new Thread() {
      @Override
      public void run() {
        try {
          mSraPdaManager.sendUserChoice(userConfirmation);
        } catch (Exception e) {
          doLogoutAndDisconnect();
          pdaRaiseException(e);
        }
      }
    }.start();
  }

  /**
   * Result 1 asks the user to confirm, with reason used as the serial number; any other result
   * fails the login with the reason or a default text when it is empty.
   */
  public void pdaGetRegisterStatus(int result, String reason) {
    if (result != 1) {
      pdaFailed(reason.isEmpty() ? "Error happened during register device to the appliance" : reason);
    } else {
      pdaRequiresConfirm(reason);
    }
  }

  public void pdaComplete() {
    doEpcCheck();
  }

  /**
   * An empty reason is replaced with the generic registration error.
   */
  public void pdaFailed(String reason) {
    logger.logDebug(TAG, "pdaFailed");
    loginDidFail(reason.length() > 0 ? reason : "Error happened during register device to the appliance");
  }

  public void pdaRaiseException(Exception ex) {
    logger.logError(TAG, ex);
    loginDidFail("Error happened during register device to the appliance");

  }

  /**
   * Returns to the login state: it ends the SAML session, drops the PDA manager and sets
   * DISCONNECTED before calling stopVpnService, which has nothing to do in that state.
   */
  public void pdaUserCanceledAuthentication() {
    logger.logDebug(TAG, "pdaUserCanceledAuthentication: Go back to login state");
    logoutFromSAMLServer();

    if (mSraPdaManager != null) {
      mSraPdaManager = null;
    }

    setStatus(SraVpnServiceStatus.DISCONNECTED);
    stopVpnService();
  }

  public void pdaPasswordWillExpireSoon(int daysTillExpire, boolean canChangePassword) {
    mVpnServiceListener.passwordWillExpireSoon(daysTillExpire, canChangePassword);
  }

  /**
   * Without permission to change the password the login simply fails with the server's
   * explanation.
   */
  public void pdaLoginRequiresPasswordChange(boolean canChangePassword, String explanation) {
    if (canChangePassword) {
      mVpnServiceListener.loginRequiresPasswordChange(explanation);
    } else {
      loginDidFail(explanation);
    }
  }

  public void epcLoginRequiresPasswordChange(boolean canChangePassword, String explanation) {
    if (canChangePassword) {
      mVpnServiceListener.loginRequiresPasswordChange(explanation);
    } else {
      loginDidFail(explanation);
    }
  }

  /**
   * Codes of 500 and above are fatal, e.g. 503 is fatal and 2 is not.
   */
  protected boolean isFatal(final int error) {
    return error >= TUNNEL_DISCONNECT_ERROR_FATAL;
  }

  private native int jniVPNTunnelInit();

  /**
   * Starts the native SSL VPN tunnel with the session id, server address, client IPv6 address,
   * server-version flag and DER server certificate; liveness is then polled through
   * jniVPNIsTunnelAlive.
   */
  private native int jniVPNTunnelConnect(String encodedSessionId, String serverAndPort,
      String clientIpv6Addr, boolean isServerSslvpn200,
      byte[] certDetails);
  private native int jniGetServerSSLSocket();

  private native void jniSetTunnelSocket(int fd);

  private native void jniSetTunnelCompression(boolean isServerSupportsCompression);

  private native void jniSetUserAgentString(String UserAgentString);

  /**
   * Starts native teardown; callers that need to wait poll jniVPNIsTunnelAlive until it returns
   * false.
   */
  private native int jniVPNTunnelDisconnect();

  private native boolean jniIsPppTunnelEstablished();

  private native boolean jniVPNIsTunnelAlive();

  private native String jniGetClientIpAddr();

  private native String jniGetTunnelProtocol();

  private native String jniGetTunnelCipher();

  /**
   * Code read by isFatal and reportDisconnectError after the tunnel dies.
   */
  private native int jniGetTunnelDisconnectError();

  private native void jniSetDebugLogging(boolean debug);

  public native long jniGetCurrentThroughputInBytesPerSecond();
  public native long jniGetMaxThroughputInBytesPerSecond();
  public native long jniGetDataSent();
  public native long jniGetDataReceived();
  public native long jniGetBytesSent();
  public native long jniGetBytesReceived();
  public native boolean jniIsCompressionOn();
  public native long jniGetPacketsSent();
  public native long jniGetPacketsReceived();
  public native String jniGetAesDecryptedString(String toDecrypt, String derivedPassword, String salt);

  //WireGuard
  public native int jniWgGetSocketV4(int tunnelHandle);

  public native int jniWgGetSocketV6(int tunnelHandle);

  /**
   * Returns the tunnel state as "key=value" lines, parsed by getWireGuardStatistics, or null when
   * none is available.
   */
  public native String jniWgGetConfig(int tunnelHandle);

  /**
   * Returns a tunnel handle of 0 or more on success and a negative error code otherwise; the
   * caller gives up ownership of tunFd.
   */
  public native int jniWgTurnOn(String ifName, int tunFd, String settings);

  /**
   * Stops the tunnel for the handle; cleanWireGuard resets the stored handle afterwards.
   */
  public native void jniWgTurnOff(int tunnelHandle);

  public native String jniWgVersion();
}
