/*
 * Runs a single process-wide object that starts, binds and stops the VPN service and turns the
 * service's callbacks into screen state, dialogs, browser launches and notifications. It picks
 * either SraVpnService or SraVpnServiceKnox from the configuration plus a start-time flag. Once
 * bound, it registers itself as the service implementation's listener and routes each user answer
 * (credentials, codes, certificate choices, confirmations) back through that implementation.
 * Dialogs and system intents that cannot be shown without a visible activity are parked and
 * replayed by onResume. setAppContext must run before anything else, because almost every path
 * reads the app state it loads.
 */
package com.dalvivik.mobileconnect.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.webkit.URLUtil;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dalvivik.connect.ui.CertDialog;
import com.dalvivik.connect.ui.CertDialogListener;
import com.dalvivik.connect.ui.ErrorDialog;
import com.dalvivik.connect.util.CertDetails;
import com.dalvivik.mobileconnect.MobileConnectApplication;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.dao.AppState;
import com.dalvivik.mobileconnect.dao.AppState.UiState;
import com.dalvivik.mobileconnect.dao.TunnelStat;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.mobileconnect.db.CertificateTable;
import com.dalvivik.mobileconnect.db.FingerprintCredentialsTable;
import com.dalvivik.mobileconnect.exception.ServerCertException;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.util.KeyStoreHelper;
import com.dalvivik.mobileconnect.util.Util;
import com.dalvivik.sra.authentication.PDAConfirmDialog;
import com.dalvivik.sra.authentication.PDAConfirmDialogListener;
import com.dalvivik.sra.authentication.PasswordChangeDialog;
import com.dalvivik.sra.authentication.PasswordChangeDialogListener;
import com.dalvivik.sra.authentication.PasswordExpireAlertDialog;
import com.dalvivik.sra.authentication.PasswordExpireAlertDialogListener;
import com.dalvivik.sra.authentication.PasswordPromptDialog;
import com.dalvivik.sra.authentication.PasswordPromptDialogListener;
import com.dalvivik.sra.authentication.SraLoginDialog;
import com.dalvivik.sra.authentication.SraLoginDialogListener;
import com.dalvivik.sra.authentication.UserPinDialog;
import com.dalvivik.sra.authentication.UserPinDialogListener;
import com.dalvivik.sra.service.Address;
import com.dalvivik.sra.service.SraClientCertKeyManager;
import com.dalvivik.sra.service.SraHttpClientManager;
import com.dalvivik.sra.service.SraSSLSocketFactory;
import com.dalvivik.sra.service.SraServerParams;
import com.dalvivik.sra.service.SraVpnService;
import com.dalvivik.sra.service.SraVpnServiceBinder;
import com.dalvivik.sra.service.SraVpnServiceImpl;
import com.dalvivik.sra.service.SraVpnServiceKnox;
import com.dalvivik.sra.service.SraVpnServiceListener;
import com.dalvivik.sra.service.SraVpnServiceStatus;
import com.dalvivik.virtualoffice.engine.SraWorkplaceClient;
import com.dalvivik.virtualoffice.links.ISraLinkItem;
import com.dalvivik.wireguard.util.Statistics;
import com.dalvivik.workplace.ui.SraBrowserActivity;

import java.net.Inet6Address;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * <p>
 * This class provides the API calls to the VPN service as well as the state
 * necessary for displaying the result data from the VPN service and acting upon
 * events coming from the service. Injections (dialog buttons, etc.) are routed
 * back to the VPN service via the API provided here.
 * </p>
 */

public class SraVpnServiceManager implements ServiceConnection, SraVpnServiceListener, SraLoginDialogListener,
    PasswordPromptDialogListener, UserPinDialogListener, PasswordChangeDialogListener,
    PasswordExpireAlertDialogListener, PDAConfirmDialogListener, CallbackUrlTokens,
    FingerprintAuthDlgFragment.Listener, FingerprintAlertDialogFragment.Listener,
    SraSSLSocketFactory.SocketHelper {

  private static final String TAG = "SraVpnServiceManager";
  /**
   * These tags do more than label fragments. onPasswordPromptOk and onPasswordPromptCancel read
   * the shown dialog's tag to decide which reply to send, so renaming one, or reusing it for
   * another prompt, changes that routing. The RSA user-pin dialog is also shown under the OTP tag.
   */
  private static final String OTP_DIALOG_TAG = "OtpDialog";
  private static final String RSA_NEXT_CODE_DIALOG_TAG = "RsaNextCodeDialog";
  private static final String RADIUS_HANDSHAKE_DIALOG_TAG = "RadiusHandshakeDialog";
  /**
   * The units are powers of 1024 and are used only by stringForBytes, so 1536 bytes prints as 1.50
   * KB. The largest product, 1024 cubed (1073741824), still fits in an int before it is widened to
   * long.
   */
  private static final long BYTES_IN_GIGABYTE = 1024 * 1024 * 1024;
  private static final long BYTES_IN_MEGABYTE = 1024 * 1024;
  private static final long BYTES_IN_KILOBYTE = 1024;
  /**
   * Used by appendDurationStr to split a connection time in seconds into days, hours, minutes and
   * seconds.
   */
  private static final long SECONDS_IN_MINUTE = 60;
  private static final long SECONDS_IN_HOUR = 3600;
  private static final long SECONDS_IN_DAY = 86400;
  private static final Logger logger = Logger.getInstance();

  /**
   * Disconnect error codes are grouped by range: 0 means none, small values are general failures,
   * 1xx are configuration and connection errors, 2xx network, 3xx user authentication, 4xx client
   * certificate and 5xx server certificate.
   */
  public static final int DISCONNECT_ERROR_NONE = 0;

  public static final int DISCONNECT_ERROR_FATAL = 1;
  public static final int DISCONNECT_ERROR_APP_REQUIRED = 2;

  public static final int DISCONNECT_ERROR_CONFIGURATION_ERROR = 100;
  public static final int DISCONNECT_ERROR_ADDRESS_MISSING = 101;
  public static final int DISCONNECT_ERROR_ADDRESS_INVALID = 102;
  public static final int DISCONNECT_ERROR_ADDRESS_RESOLUTION = 103;
  public static final int DISCONNECT_ERROR_NEGOTIATION = 104;
  public static final int DISCONNECT_ERROR_IDLE_TIMEOUT = 105;
  public static final int DISCONNECT_ERROR_PEER_NOT_RESPONDING = 106;
  public static final int DISCONNECT_ERROR_PEER_DISCONNCETED = 107;
  public static final int DISCONNECT_ERROR_PEER_DEAD_ERROR = 108;

  public static final int DISCONNECT_ERROR_CLIENT_CERT_ERROR = 401;
  public static final int DISCONNECT_ERROR_CLIENT_CERT_MISSING = 400;
  public static final int DISCONNECT_ERROR_CLIENT_CERT_NOT_VALID = 402;
  public static final int DISCONNECT_ERROR_CLIENT_CERT_EXPIRED = 403;

  public static final int DISCONNECT_ERROR_USER_AUTH_ERROR = 300;

  public static final int DISCONNECT_ERROR_SERVER_CERT_ERROR = 500;
  public static final int DISCONNECT_ERROR_SERVER_CERT_NOT_VALID = 501;
  public static final int DISCONNECT_ERROR_SERVER_CERT_EXPIRED = 502;

  public static final int DISCONNECT_ERROR_NETWORK_NOT_AVAIL = 200;
  public static final int DISCONNECT_ERROR_NETWORK_CHANGED = 201;

  /**
   * Created lazily by getInstance and then shared. Every field below therefore lives for the whole
   * process and carries over between connections.
   */
  private static SraVpnServiceManager instance = null;
  /**
   * Both fields are set together by setAppContext. mAppState is dereferenced without a null check
   * by most methods, so nothing else may be called first.
   */
  private Context mAppContext;
  private AppState mAppState = null;

  // True if login() should be called once the service is bound
  private boolean mLoginUponBind = false;
  /**
   * Null while no activity is available. showDialog then parks dialogs, and selectCertificateAlias
   * and prepareAppForVpn defer their work to onResume and bring the app to the front.
   */
  private Activity mHomeActivity;
  /**
   * These hold the last dialogs shown. onDialogDismissed only forgets them once the user has
   * answered. dismissDialogs actually closes them when the service connection is lost or onResume
   * finds no service.
   */
  private DialogFragment mDialogFragment = null;
  private AlertDialog mAlertDialog = null;

  /**
   * Set in onServiceConnected and set to null in onServiceDisconnected. Most callbacks test it for
   * null before forwarding, because user answers can arrive after the service has gone.
   */
  private SraVpnServiceImpl mSraVpnService;
  // The underlying service
  private Service mService;

  // A saved alert dialog that was paused but should be reopened on "onResume"
  // (below).
  private boolean mShowDialogOnResume = false;
  /**
   * This parked dialog has a single slot: a second call to showDialogOnResume replaces the first
   * dialog before it is ever shown. The slot, its tag and its flag are read and written only under
   * mPausedDialogLock.
   */
  private DialogFragment mPausedDialog = null;
  // Tag of a saved alert dialog that was paused but should be reopened on
  // "onResume"
  private String mPausedDialogTag = null;
  private final Object mPausedDialogLock = new Object();
  /**
   * The parked intent uses the same single-slot scheme as the parked dialog, guarded by
   * mPausedIntentLock. onResume starts it for a result with the saved request code.
   */
  private boolean mLaunchIntentOnResume = false;
  private Intent mPausedIntent = null;
  private int mPausedIntentRequestCode = 0;
  private final Object mPausedIntentLock = new Object();

  // Should this activity timeout/disconnect asynchronous messages be displayed
  // as a notification?
  private boolean mShowNotifications = false;

  // The login host's URL control server URL (callback URL)
  private String mCallbackUrl = null;

  // True if a client certificate must be selected
  private boolean mSelectCertificateAlias = false;
  // True if a client certificate selection is pending
  private boolean mSelectCertificatePending = false;
  // Set to the chosen alias after a successful client certificate selection and
  // cleared after successful login
  private String mClientCertAlias = null;
  /**
   * Set by loginRequiresClientCertificate. When true, selectCertificateAlias first looks up an
   * alias stored for this VPN ID and uses it without opening the system picker.
   */
  private boolean mAllowCachedClientCert = true;

  /**
   * The Knox service class is used only when this flag and the configuration's Knox-profile test
   * both hold. Start, bind, connect, prepare and stop each repeat that test against the
   * configuration held at the moment of the call.
   */
  private boolean mKnox = false;

  /**
   * A session ID handed in by startService. onVpnPreparationSuccess consumes it once and clears
   * it, so any later preparation takes the normal path.
   */
  private String mEncodedSessionIdFromURLControl = null;

  /**
   * Created on the first start, then stopped and set to null by stopVpnService.
   * updateBookmarksDisplay and setBookmarkFilters dereference it, so they are reached only between
   * a start and a stop.
   */
  private SraWorkplaceClient mSraWorkplaceClient;

  /**
   * A new signal is created for each biometric prompt. Its cancel listener only logs.
   */
  private CancellationSignal mCancellationSignal;

  //--- lifecycle methods

  private SraVpnServiceManager() {
    super();
    logger.logDebug(TAG, "<init>()");
  }

  /**
   * The check and the assignment are not locked, so the first call is expected to come from one
   * thread. Every later call returns the same object.
   */
  public static SraVpnServiceManager getInstance() {
    if (instance == null) {
      instance = new SraVpnServiceManager();
    }

    return instance;
  }

  public Context getAppContext() {
    return mAppContext;
  }

  /**
   * The application context must be a MobileConnectApplication, because the cast here throws
   * otherwise. Its AppState becomes the shared store for the configuration, the UI state and the
   * status text.
   */
  public void setAppContext(Context context) {
    mAppContext = context;
    mAppState = ((MobileConnectApplication) mAppContext.getApplicationContext()).getAppState();
  }

  /**
   * Any activity, or null, is accepted. With null, showDialog, selectCertificateAlias and
   * prepareAppForVpn defer their work and start the home activity instead.
   */
  public void setHomeActivity(Activity activity) {
    mHomeActivity = activity;
  }

  /**
   * Starts with no URL-control session, no callback URL and Knox off, so the plain SraVpnService
   * is chosen.
   */
  public void startService() {
    startService(null, null, false);
  }

  /**
   * The service is started before it is bound because doBindService binds with flags 0, which does
   * not create a service on its own. mLoginUponBind is set before binding, so onServiceConnected,
   * which arrives later, begins the login. A null or empty callbackUrl keeps whatever URL was
   * stored before.
   */
  public void startService(String encodedSessionIdFromURLControl, String callbackUrl, boolean useKnox) {
    mKnox = useKnox;
    // Reset the MC files authentication state
    MCFilesAuth.getInstance().reset();
    mEncodedSessionIdFromURLControl = encodedSessionIdFromURLControl;
    if (SraVpnServiceKnox.isKnoxProfile(mAppState.getVpnConfig()) && mKnox) {
      mAppContext.startService(new Intent(mAppContext, SraVpnServiceKnox.class));
    } else {
      // startForegroundService obliges the started service to call startForeground promptly. The
      // Knox variant is started with a plain startService.
      ContextCompat.startForegroundService(mAppContext, new Intent(mAppContext, SraVpnService.class));
    }
    mLoginUponBind = true;

    if (mSraWorkplaceClient == null) {
      mSraWorkplaceClient = SraWorkplaceClient.getInstance();
    }
    // start is called on every startService, even when a client already exists from an earlier
    // run.
    mSraWorkplaceClient.start();

    if (callbackUrl != null && !callbackUrl.isEmpty()) {
      mCallbackUrl = callbackUrl;
    }
    doBindService();
  }

  public void stopVpnService() {
    stopVpnService(null);
  }

  /**
   * Reconnect is switched off first, so the disconnect this causes does not start a new
   * connection. The rest proceeds in order: unbind, stop the implementation, stop the workplace
   * client, then stop whichever service class the Knox test selects. A non-empty callbackUrl is
   * kept so the following DISCONNECTED status can launch it.
   */
  public void stopVpnService(String callbackUrl) {
    if (mSraVpnService != null) {
      mSraVpnService.setShouldReconnectUponDisconnect(false);
    }

    if (callbackUrl != null && !callbackUrl.isEmpty()) {
      mCallbackUrl = callbackUrl;
    }
    // Unbinding when nothing is bound is caught inside doUnbindService and resets the UI state, so
    // stopVpnService may be called more than once.
    doUnbindService();

    if (mSraVpnService != null) {
      // mSraVpnService keeps its reference after this call. It is cleared only by
      // onServiceDisconnected.
      mSraVpnService.stopVpnService();
    }

    if (mSraWorkplaceClient != null) {
      mSraWorkplaceClient.stop();
    }
    // Cleared so that the next startService fetches the client from getInstance again and restarts
    // it.
    mSraWorkplaceClient = null;

    if (SraVpnServiceKnox.isKnoxProfile(mAppState.getVpnConfig()) && mKnox) {
      mAppContext.stopService(new Intent(mAppContext, SraVpnServiceKnox.class));
      // This is the same prepare call prepareAppForVpn makes, but its final argument here is false
      // instead of true.
      SraVpnServiceKnox.prepare(mAppContext, mAppState.getVpnConfig().getDisplayName(),
          !SraVpnServiceKnox.isKnoxPerAppVpn(mAppState.getVpnConfig()), false);
    } else {
      mAppContext.stopService(new Intent(mAppContext, SraVpnService.class));
    }
  }

  /**
   * Registers this object as the socket helper before binding, so sockets opened during login are
   * checked with socketNeedProtect and protectSocket. doUnbindService removes the registration.
   */
  void doBindService() {
    logger.logDebug(TAG, "doBindService()");
    SraHttpClientManager.setSocketHelper(this);

    if (SraVpnServiceKnox.isKnoxProfile(mAppState.getVpnConfig()) && mKnox) {
      mAppContext.bindService(new Intent(mAppContext, SraVpnServiceKnox.class), this, 0);
    } else {
      // Bind to the VpnService so we can communicate with it.
      mAppContext.bindService(new Intent(mAppContext, SraVpnService.class), this, 0);
    }
  }

  /**
   * unbindService throws IllegalArgumentException when this connection is not bound. That case is
   * logged and the UI is reset, and the socket helper is cleared either way.
   */
  void doUnbindService() {
    logger.logDebug(TAG, "doUnbindService()");

    try {
      mAppContext.unbindService(this);
    } catch (IllegalArgumentException e) {
      logger.logDebug(TAG, "Attempted to unbind service, but none is bound");
      // Reset the UI to its default state
      updateUIState(UiState.DEFAULT);
    }

    SraHttpClientManager.setSocketHelper(null);
  }

  /**
   * Drops the stored callback URL before unbinding, so later status events no longer launch it.
   */
  @SuppressWarnings("unused")
  void cleanUp() {
    mCallbackUrl = null;
    doUnbindService();
  }

  /**
   * The state is written to AppState first, so fragments created later can read it. It is then
   * pushed to the connection and monitor fragments looked up by their fragment-manager tags,
   * skipping any fragment that has no view yet. The same tag strings are repeated in
   * showBookmarks, updateMonitorStats and onVpnServiceStatusMessage, so they must change together.
   */
  void updateUIState(UiState uiState) {
    logger.logDebug(TAG, "Trying to update UIState " + uiState);
    mAppState.setAppUIState(uiState);

    if (mHomeActivity != null) {
      ConnectionFragment fragConnection = (ConnectionFragment) mHomeActivity.getFragmentManager().findFragmentByTag("android:switcher:2131296722:0");
      if (fragConnection != null && fragConnection.getView() != null) {
        fragConnection.updateUIState(uiState);
      }

      MonitorFragment fragMonitor = (MonitorFragment) mHomeActivity.getFragmentManager().findFragmentByTag("android:switcher:2131296722:1");
      if (fragMonitor != null && fragMonitor.getView() != null) {
        fragMonitor.onRecieveTunnelUpdate(uiState);
      }
    }
  }

  /**
   * Stores the portal flag in AppState and passes only that flag to the connection fragment.
   */
  public void showBookmarks(boolean bEnabled, List<ISraLinkItem> bookmarks) {
    mAppState.setPortalEnabled(bEnabled);

    if (mHomeActivity != null) {
      ConnectionFragment fragConnection = (ConnectionFragment) mHomeActivity.getFragmentManager().findFragmentByTag("android:switcher:2131296722:0");
      if (fragConnection != null && fragConnection.getView() != null) {
        fragConnection.showBookmarks(bEnabled);
      }
    }
  }

  /**
   * The binder is cast to SraVpnServiceBinder, and the service is cast to the same class
   * doBindService bound, because both use the same Knox test. After the listener is registered, a
   * pending login runs once and the flag is cleared, so a later rebind does not log in again.
   */
  @Override
  public void onServiceConnected(ComponentName vpnService, IBinder service) {
    logger.logDebug(TAG, "onServiceConnected(" + vpnService + ", " + service + ")");

    // save a reference to the service and its impl
    mService = ((SraVpnServiceBinder) service).getVpnService();

    if (SraVpnServiceKnox.isKnoxProfile(mAppState.getVpnConfig()) && mKnox) {
      mSraVpnService = ((SraVpnServiceKnox) mService).getServiceImpl();
    } else {
      mSraVpnService = ((SraVpnService) mService).getServiceImpl();
    }
    if (mSraVpnService != null) {
      mSraVpnService.setVpnServiceListener(this);
      logger.logDebug(TAG, "onServiceConnected: mSraVpnService.getStatus() = " + mSraVpnService.getStatus());
    }

    if (mLoginUponBind) {
      // connect to the service so that we can login to this specific VPN
      login();
      mLoginUponBind = false;
    }
  }

  /**
   * Called to get the current stats.
   */

  public void requestStats() {
    // Builds the statistics list on the calling thread and hands it straight to the monitor
    // fragment.
    updateMonitorStats();
  }

  /**
   * Thresholds use strict less-than, and String.format follows the default locale. For example,
   * 1023 gives 1023, a line separator and the bytes label; 1024 gives "1.00 KB"; 1536 gives "1.50
   * KB"; 5242880 gives "5.00 MB".
   */
  private void stringForBytes(long bytes, StringBuilder builder, Context context) {
    if (bytes < BYTES_IN_KILOBYTE) {
      builder.append(String.format("%d%n %s", bytes, context.getString(R.string.common_bytes)));
    }
    else if (bytes < BYTES_IN_MEGABYTE) {
      builder.append(String.format("%.2f KB", (bytes / (float) BYTES_IN_KILOBYTE)));
    }
    else if (bytes < BYTES_IN_GIGABYTE) {
      builder.append(String.format("%.2f MB", (bytes / (float) BYTES_IN_MEGABYTE)));
    }
    else {
      builder.append(String.format("%.2f GB", (bytes / (float) BYTES_IN_GIGABYTE)));
    }
  }

  /**
   * Ignores a null configuration, and also does nothing if setAppContext has not run yet.
   */
  public void setVpnConfig(VPNConfiguration vpnConfig) {
    if (mAppState == null || vpnConfig == null)
      return;

    mAppState.setVpnConfig(vpnConfig);
  }

  /**
   * No packet counts are read on this path. Each value is the byte size, a slash, then the packets
   * label, for example "1.50 KB / packets". Null stats add no rows at all, not even the header.
   */
  private void addWireGuardStatisticsForMonitor(ArrayList<TunnelStat> list, Statistics stats) {
    if (stats == null)
      return;

    String strStatsInfo = mAppContext.getString(R.string.statsInfo);
    list.add((new TunnelStat("header", strStatsInfo)));

    long totalRX = stats.totalRx();
    long totalTX = stats.totalTx();

    StringBuilder sb = new StringBuilder();
    stringForBytes(totalTX, sb, mAppContext);
    String sentTitle = mAppContext.getString(R.string.packets_sent);
    String packetSent = String.format("%s / %s", sb.toString(), mAppContext.getString(R.string.common_packets));
    list.add((new TunnelStat(sentTitle, packetSent)));

    sb = new StringBuilder();
    stringForBytes(totalRX, sb, mAppContext);
    String receivedTitle = mAppContext.getString(R.string.packets_received);
    String packetReceived = String.format("%s / %s", sb.toString(), mAppContext.getString(R.string.common_packets));
    list.add((new TunnelStat(receivedTitle, packetReceived)));
  }

  /**
   * Reads the counters through the implementation's jni getters and is reached only from
   * updateMonitorStats while the service is connected and bound. Each direction shows its byte
   * size and then its packet count.
   */
  private void addSSLVPNStatisticsForMonitor(ArrayList<TunnelStat> list) {
    String strStatsInfo = mAppContext.getString(R.string.statsInfo);
    list.add((new TunnelStat("header", strStatsInfo)));

    long packetsSentCount = mSraVpnService.jniGetPacketsSent();
    long dataSentBytes = mSraVpnService.jniGetDataSent();
    long bytesSentCount = mSraVpnService.jniGetBytesSent();
    long packetsReceivedCount = mSraVpnService.jniGetPacketsReceived();
    long dataReceivedBytes = mSraVpnService.jniGetDataReceived();
    long bytesReceivedCount = mSraVpnService.jniGetBytesReceived();
    boolean isCompressionOn = mSraVpnService.jniIsCompressionOn();
    // totalData counts data sent plus received, and totalBytes counts bytes sent plus received.
    // The compression percentage below compares these two totals.
    long totalDataBytes = dataReceivedBytes + dataSentBytes;
    float totalData = totalDataBytes;
    float totalBytes = bytesSentCount + bytesReceivedCount;

    StringBuilder sb = new StringBuilder();
    stringForBytes(dataSentBytes, sb, mAppContext);
    String sendTitle = mAppContext.getString(R.string.packets_sent);
    String packetSent = String.format("%s / %d%n %s", sb.toString(), packetsSentCount, mAppContext.getString(R.string.common_packets));
    list.add((new TunnelStat(sendTitle, packetSent)));

    sb = new StringBuilder();
    stringForBytes(dataReceivedBytes, sb, mAppContext);
    String receiveTitle = mAppContext.getString(R.string.packets_received);
    String packetReceived = String.format("%s / %d%n %s", sb.toString(), packetsReceivedCount, mAppContext.getString(R.string.common_packets));
    list.add((new TunnelStat(receiveTitle, packetReceived)));

    if (isCompressionOn) {
      if(0.0f != totalData) {
        String compressionTitle = mAppContext.getString(R.string.data_compression);
        // For example, data 1000 and bytes 600 give (1000 - 600) * 100 / 1000 = 40.00%. When bytes
        // are not less than data, the value is 0.00%. When total data is zero, the row shows ON
        // instead of a percentage.
        float percentCompressionRatio = (totalData > totalBytes) ? (((totalData - totalBytes) * 100.0f) / totalData) : 0;
        String compressionRatio = String.format("%.2f%%", percentCompressionRatio);
        list.add(new TunnelStat(compressionTitle, compressionRatio));
      } else {
        String compressionTitle = mAppContext.getString(R.string.data_compression);
        String compressionValue = "ON";
        list.add(new TunnelStat(compressionTitle, compressionValue));
      }
    }

    // Throughput
    long currentThroughput = mSraVpnService.jniGetCurrentThroughputInBytesPerSecond();

    sb = new StringBuilder();
    stringForBytes(currentThroughput, sb, mAppContext);
    String throughputTitle = mAppContext.getString(R.string.throughput);
    String throughputValue = String.format("%s/%s", sb.toString(), mAppContext.getString(R.string.common_sec));
    list.add((new TunnelStat(throughputTitle, throughputValue)));

    // Max throughput
    long maxThroughputBytes = mSraVpnService.jniGetMaxThroughputInBytesPerSecond();

    sb = new StringBuilder();
    stringForBytes(maxThroughputBytes, sb, mAppContext);
    String maxThroughputTitle = mAppContext.getString(R.string.max_throughput);
    String maxThroughputStr = String.format("%s/%s", sb.toString(), mAppContext.getString(R.string.common_sec));
    list.add((new TunnelStat(maxThroughputTitle, maxThroughputStr)));

    // Average throughput
    long averageThroughput;
    // The average is integer division of total data by connected seconds. For example, 3600000
    // bytes over 60 s gives 60000 B/s, which prints as "58.59 KB". A zero or missing start time
    // gives 0 rather than dividing by zero.
    long duration_seconds = getConnectionDurationInSeconds();

    if (duration_seconds > 0) {
      averageThroughput = totalDataBytes / duration_seconds;
    } else {
      averageThroughput = 0;
    }

    sb = new StringBuilder();
    stringForBytes(averageThroughput, sb, mAppContext);
    String aveThroughputTitle = mAppContext.getString(R.string.average_throughput);
    String aveThroughputStr = String.format("%s/%s", sb.toString(), mAppContext.getString(R.string.common_sec));
    list.add((new TunnelStat(aveThroughputTitle, aveThroughputStr)));
  }

  /**
   * WireGuard tunnels report only byte totals through getWireGuardStats. Other tunnels use the jni
   * counters.
   */
  private void addStatisticsForMonitor(ArrayList<TunnelStat> list) {
    if (mSraVpnService.isWireGuardVPN()) {
      Statistics stats = mSraVpnService.getWireGuardStats();
      addWireGuardStatisticsForMonitor(list, stats);
    } else {
      addSSLVPNStatisticsForMonitor(list);
    }
  }

  /**
   * The header and the status row are always added. All other rows are added only while the bound
   * service reports CONNECTED, in this order: server and client addresses, protocol and cipher,
   * traffic statistics, DNS, routes. If the activity or monitor fragment is missing, the list is
   * discarded and rebuilt on the next call.
   */
  public void updateMonitorStats() {
    ArrayList<TunnelStat> list = new ArrayList<>();

    String strStatsInfo = mAppContext.getString(R.string.connectionInfo);
    list.add((new TunnelStat("header", strStatsInfo)));

    StringBuilder sb = new StringBuilder();
    sb.append(mAppState.getStatus());
    // The running time is appended to the status text only while connected, for example "Connected
    // 01:02:05".
    if ((mSraVpnService != null)
        && (mSraVpnService.getStatus() == SraVpnServiceStatus.CONNECTED)) {
      appendDurationStr(sb);
    }
    String strStatus = mAppContext.getString(R.string.status);
    String strStatusValue = sb.toString();
    list.add((new TunnelStat(strStatus, strStatusValue)));

    if ((mSraVpnService != null)
        && (mSraVpnService.getStatus() == SraVpnServiceStatus.CONNECTED)) {
      // getVpnConfig is assumed non-null here. Only the host address is checked.
      if(mAppState.getVpnConfig().getHostAddress() != null) {
        String strServer = mAppContext.getString(R.string.server);
        String strServerValue = mAppState.getVpnConfig().getHostAddress();
        list.add((new TunnelStat(strServer, strServerValue)));
      }

      SraServerParams serverParams = mSraVpnService.getSraServerParams();
      if (serverParams != null) {
        // Each address with prefix length 32 gets its own row under the same client-IP label.
        // Addresses with other prefix lengths are not listed.
        for(Address addr : serverParams.getAddresses()) {
          if(addr.getPrefixLength() == 32) {
            String strClientAddr = mAppContext.getString(R.string.sra_client_ip);
            String strClientAddrValue = addr.getAddr();
            list.add((new TunnelStat(strClientAddr, strClientAddrValue)));
          }
        }

        if(serverParams.getClientIpv6Addr() != null) {
          String strClientAddr = mAppContext.getString(R.string.sra_client_ipv6);
          String strClientAddrValue = serverParams.getClientIpv6Addr();
          list.add((new TunnelStat(strClientAddr, strClientAddrValue)));
        }

        String strNatOutscope = mAppContext.getString(R.string.protocol);
        String strNatOutscopeValue = mSraVpnService.getTunnelProtocol();
        list.add((new TunnelStat(strNatOutscope, strNatOutscopeValue)));

        // The cipher row is skipped for WireGuard tunnels.
        if (!mSraVpnService.isWireGuardVPN()) {
          String strCipher = mAppContext.getString(R.string.cipher);
          String strCipherValue = mSraVpnService.getTunnelCipher();
          list.add((new TunnelStat(strCipher, strCipherValue)));
        }
      }

      addStatisticsForMonitor(list);

      if (serverParams != null) {

        strStatsInfo = mAppContext.getString(R.string.dnsInfo);
        list.add((new TunnelStat("header", strStatsInfo)));

        // Rows are numbered only when there is more than one entry. For example, two DNS servers
        // show as "Server 1" and "Server 2", while a single one shows as plain "Server".
        int i = 1;
        for(String serverAddr : serverParams.getDnsServers()) {
          if(serverParams.getDnsServers().size() > 1) {
            String strServerNum = String.format("%s %d", mAppContext.getString(R.string.server), i);
            i++;
            list.add((new TunnelStat(strServerNum, serverAddr)));
          } else {
            String strServerNum = mAppContext.getString(R.string.server);
            list.add((new TunnelStat(strServerNum, serverAddr)));
          }
        }

        // The counter is reset so search domains are numbered from 1, independently of the DNS
        // servers.
        i = 1;
        for(String dnsSuffix : serverParams.getSearchDomains()) {
          if(serverParams.getSearchDomains().size() > 1) {
            String strSearchDomains = String.format("%s %d", mAppContext.getString(R.string.sra_dns_suffix_info), i);
            i++;
            list.add((new TunnelStat(strSearchDomains, dnsSuffix)));
          } else {
            String strSearchDomains = mAppContext.getString(R.string.sra_dns_suffix_info);
            list.add((new TunnelStat(strSearchDomains, dnsSuffix)));
          }
        }

        // Per-App VPN with knox cannot get the routes
        if (!SraVpnServiceKnox.isKnoxPerAppVpn(mAppState.getVpnConfig()) || !mKnox) {
          // The routes section is added unless both the per-app Knox configuration test and mKnox
          // hold.
          strStatsInfo = mAppContext.getString(R.string.routeInfo);
          list.add((new TunnelStat("header", strStatsInfo)));

          // In tunnel-all mode a single row with an empty value replaces the route list.
          if (serverParams.isTunnelAll()) {
            String routeTunnelAll = mAppContext.getString(R.string.tunnel_all_mode);
            list.add((new TunnelStat(routeTunnelAll, "")));
          } else {
            for (Address route : serverParams.getRoutes()) {
              String addr = route.toStringWithSubnetMask();
              list.add((new TunnelStat(addr, "")));
            }
          }
        }
      }
    }

    if (mHomeActivity != null) {
      MonitorFragment fragMonitor = (MonitorFragment) mHomeActivity.getFragmentManager().findFragmentByTag("android:switcher:2131296722:1");
      if (fragMonitor != null && fragMonitor.getView() != null) {
        fragMonitor.onRecieveTunnelStats(list);
      }
    }
  }

  /**
   * Wall-clock difference in milliseconds divided by 1000 and truncated, so 90500 ms gives 90.
   * With no start time the result is 0. The caller must have checked that the service is bound.
   */
  private long getConnectionDurationInSeconds() {
    long duration_seconds = 0;

    if (mSraVpnService.getConnectionStartTime() != null) {
      Date currTime = new Date();
      long diff = currTime.getTime() - mSraVpnService.getConnectionStartTime().getTime();
      duration_seconds = diff / 1000;
    }
    return duration_seconds;
  }

  /**
   * For example, 90061 s gives d=1 with 3661 left, then h=1, m=1, s=1, printed as "1 day
   * 01:01:01". 3725 s prints "01:02:05", and 65 s prints only minutes and seconds, "01:05". A
   * leading space separates the time from the status text.
   */
  private void appendDurationStr(StringBuilder sb) {
    long duration_seconds = getConnectionDurationInSeconds();

    sb.append(" ");
    int d = (int) (duration_seconds / SECONDS_IN_DAY);
    duration_seconds -= (d * SECONDS_IN_DAY);
    int h = (int) (duration_seconds / SECONDS_IN_HOUR);
    duration_seconds -= (h * SECONDS_IN_HOUR);
    int m = (int) (duration_seconds / SECONDS_IN_MINUTE);
    duration_seconds -= (m * SECONDS_IN_MINUTE);
    int s = (int) duration_seconds;

    if (d > 1) {
      sb.append(String.format("%d days %02d:%02d:%02d", d, h, m, s));
    } else if (d == 1) {
      sb.append(String.format("%d day %02d:%02d:%02d", d, h, m, s));
    } else if (h > 0) {
      sb.append(String.format("%02d:%02d:%02d", h, m, s));
    } else {
      sb.append(String.format("%02d:%02d", m, s));
    }
  }

  /**
   * The platform calls this when the bound service's connection is lost, not on a normal unbind.
   * The manager then unbinds, drops the implementation reference, and closes open dialogs, which
   * also resets the UI state.
   */
  @Override
  public void onServiceDisconnected(ComponentName vpnService) {
    logger.logDebug(TAG, "onServiceDisconnected(" + vpnService + ")");
    mAppContext.unbindService(this);
    mSraVpnService = null;
    // make sure there are no open dialogs left
    dismissDialogs();
  }

  /**
   * Does nothing if the service is not bound yet. The pending intent and the AppState
   * configuration are handed over before connect, because connect starts the login sequence that
   * uses them.
   */
  void login() {
    logger.logDebug(TAG, "login()");
    if (mSraVpnService != null) {
      mSraVpnService.setConfigureIntent(createPendingIntent());
      // store the configuration in the vpn impl prior to initiating the connect
      // sequence
      mSraVpnService.setVpnConfiguration(mAppState.getVpnConfig());
      mSraVpnService.connect();
    }
  }

  /**
   * Prefers the configuration already held by the implementation, which may contain values typed
   * into the login dialog by onSraLoginOk, and falls back to AppState only when that is null. Used
   * after a server certificate is accepted and after a client certificate is chosen.
   */
  void continueLogin() {
    logger.logDebug(TAG, "continueLogin()");
    if (mSraVpnService != null) {
      // set the pending intent again before continuing the login
      mSraVpnService.setConfigureIntent(createPendingIntent());
    }

    VPNConfiguration mcVPNConfiguration = null;
    if (mSraVpnService != null) {
      mcVPNConfiguration = mSraVpnService.getVpnConfiguration();
    }
    if (mcVPNConfiguration == null) {
      mcVPNConfiguration = mAppState.getVpnConfig();
    }

    if (mSraVpnService != null) {
      // Store the configuration in the vpn impl prior to initiating the
      // connect sequence
      mSraVpnService.setVpnConfiguration(mcVPNConfiguration);
      mSraVpnService.connect();
    }
  }

  /**
   * Opens HomeActivity. NEW_TASK is required because the context is not an activity, and CLEAR_TOP
   * returns to an existing instance. Request code 0 with UPDATE_CURRENT means repeated calls reuse
   * one PendingIntent, and FLAG_IMMUTABLE satisfies the platform's mutability flag requirement.
   */
  private PendingIntent createPendingIntent() {
    Intent intent = new Intent(mAppContext, HomeActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return PendingIntent.getActivity(mAppContext, 0, intent,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  // Disconnect the VPN connection.
  void disconnect() {
    logger.logDebug(TAG, "disconnect()");
    // Only unbinds. Unlike doUnbindService, there is no catch here, so the connection must
    // currently be bound.
    mAppContext.unbindService(this);
  }

  // called to open a URL in a browser
  private void displayInBrowser(String callbackUrl) {
    // ACTION_VIEW with NEW_TASK lets any installed handler open the URL from the application
    // context. When no handler exists, an error dialog shows the URL on the home activity, and
    // other exceptions are only logged.
    try {
      mAppContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(callbackUrl))
          .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (ActivityNotFoundException exception) {
      logger.logError(TAG, "Activity Not Found exception - invalid callback URL");
      String errorMessage = "No app is installed to open the URL Control callback URL:\n\n"
          + callbackUrl;

      try {
        ErrorDialog.newInstance(mAppContext.getString(R.string.dalvivik_mobile_connect), errorMessage)
            .show(mHomeActivity.getFragmentManager(), "ErrorDialog");
      } catch (IllegalStateException e) {
        // The dialog could not be shown; log the error.
        logger.logError(TAG, e);
      }
    } catch (Exception exception) {
      logger.logError(TAG, exception);
    }
  }

  private String prepareCallbackUrl(boolean bStatus, long iErrorCode, String strErrorMessage) {
    String callbackUrl = null;
    Uri callbackUri = Uri.parse(mCallbackUrl);
    String controlQuery = callbackUri.getQuery();
    String query = null;

    if (controlQuery != null) {
      logger.logInfo(TAG, "Query string = " + controlQuery);

      String[] paramList = controlQuery.split("&");
      StringBuilder sb = new StringBuilder();

      if ((paramList != null) && (paramList.length > 0)) {
        for (String param : paramList) {
          String paramVal = param;

          String domain = null;
          VPNConfiguration config = mAppState.getVpnConfig();
          if (config != null) {
            domain = config.getDomain();
          }

          if (paramVal.contains("$STATUS$")) {
            paramVal = paramVal.replace("$STATUS$", (bStatus ? "success" : "fail"));
          } else if (paramVal.contains("$ERROR_CODE$")) {
            paramVal = paramVal.replace("$ERROR_CODE$", "" + iErrorCode);
          } else if (paramVal.contains("$ERROR_MESSAGE$")) {
            if (strErrorMessage == null) {
              strErrorMessage = "";
            }
            paramVal = paramVal.replace("$ERROR_MESSAGE$", strErrorMessage);
          } else if (paramVal.contains("$DOMAIN$")) {
            if (domain == null) {
              domain = "";
            }
            paramVal = paramVal.replace("$DOMAIN$", domain);
          } else if (paramVal.contains("$LOGIN_GROUP$")) {
            if (domain == null) {
              domain = "";
            }
            paramVal = paramVal.replace("$LOGIN_GROUP$", domain);
          }

          sb.append(paramVal).append("&");
        }
        // Drops the trailing & left after the last parameter.
        query = sb.substring(0, sb.length() - 1);
      }

      // The URL is rebuilt from scheme, host, port, path, query and fragment, so user-info parts
      // of the original URL are not carried over.
      sb = new StringBuilder();
      if (callbackUri.getScheme() != null) {
        sb.append(callbackUri.getScheme()).append("://");
      }

      if (callbackUri.getHost() != null) {
        sb.append(callbackUri.getHost());
      }

      if (callbackUri.getPort() != -1) {
        sb.append(":" + callbackUri.getPort());
      }

      if (callbackUri.getPath() != null) {
        sb.append(callbackUri.getPath());
      }

      if (query != null) {
        sb.append("?").append(query);
      }

      if (callbackUri.getFragment() != null) {
        sb.append("#" + callbackUri.getFragment());
      }
      callbackUrl = sb.toString();
    }

    return callbackUrl;
  }

  /**
   * One-shot: after launching, the stored URL is cleared, so later status events launch nothing
   * until a new URL is stored. If no query was rewritten, the original URL is opened unchanged.
   */
  private void launchCallbackUrl(boolean bStatus, long iErrorCode, String strErrorMessage) {
    if (mCallbackUrl == null)
      return;

    String newCallbackUrl = prepareCallbackUrl(bStatus, iErrorCode, strErrorMessage);

    if ((newCallbackUrl == null) || newCallbackUrl.isEmpty()) {
      newCallbackUrl = mCallbackUrl;
    }

    logger.logInfo(TAG, "Launching callback URL: " + newCallbackUrl);
    displayInBrowser(newCallbackUrl);

    mCallbackUrl = null;
  }

  public void notifyTunnelStatus(String callbackUrl) {
    mCallbackUrl = callbackUrl;

    // Success is decided by comparing the status text that onVpnServiceStatusMessage last stored
    // with "connected", ignoring case.
    launchCallbackUrl((mAppState.getStatus().equalsIgnoreCase("connected")), 0, null);
  }

  /**
   * CONNECTED clears every notification from this app, marks the UI connected, reports success to
   * the callback URL and shows bookmarks. DISCONNECTED resets the UI, hides bookmarks, empties the
   * hostname cache and closes the files activity started for REQUEST_CODE_MC_FILES. Every other
   * status shows progress. In all cases the status text and monitor are then refreshed.
   */
  @Override
  public void onVpnServiceStatus(SraVpnServiceStatus vpnServiceStatus) {
    logger.logDebug(TAG, "onVpnServiceStatus(" + vpnServiceStatus + ")");

    switch (vpnServiceStatus) {
      case CONNECTED:
        NotificationManager notifManager = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notifManager.cancelAll();

        updateUIState(UiState.CONNECTED);
        launchCallbackUrl(true, 0, null);

        // Needs the login manager, because updateBookmarksDisplay reads its session ID and server.
        updateBookmarksDisplay();
        break;
      case DISCONNECTED:
        updateUIState(UiState.DEFAULT);
        showBookmarks(false, null);

        SraHttpClientManager.clearHostnameCache();

        if (mHomeActivity != null) {
          mHomeActivity.finishActivity(HomeActivity.REQUEST_CODE_MC_FILES);
        }

        // A disconnect is reported with success status and code 0. Failures reach the callback
        // through onVpnConnectionFailed, which launches and clears it first.
        launchCallbackUrl(true, 0, null);

        break;
      default:
        updateUIState(UiState.INPROGRESS);
        showBookmarks(false, null);
        break;
    }
    onVpnServiceStatusMessage(mAppContext.getString(vpnServiceStatus.getStringId()));
    updateMonitorStats();
  }

  @Override
  public void notifyOnPackageListChange() {
    showBookmarks(mAppState.isPortalEnabled(), null);
  }

  /**
   * Acts only while bound with a login manager, when the configuration marks SAML authentication
   * and the logout URL is valid. The session cookie and server are passed so the browser activity
   * can send the logout within that session.
   */
  @Override
  public void logoutFromSAMLServer() {
    if((mSraVpnService != null) && (mSraVpnService.getSraLoginManager() != null)) {

      String logoutUrlString = mSraVpnService.getVpnConfiguration().getSAMLLogoutUrl();
      if (mSraVpnService.getVpnConfiguration().getIsSAMLAuth() && URLUtil.isValidUrl(logoutUrlString)) {
        Intent browserIntent = new Intent(mAppContext, SraBrowserActivity.class);
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        browserIntent.putExtra("url", logoutUrlString);
        browserIntent.putExtra("baseUrl", mSraVpnService.getSraLoginManager().getServer());
        browserIntent.putExtra("cookie", mSraVpnService.getSraLoginManager().getEncodedSessionId());
        browserIntent.putExtra("SAMLLogoutRequest", true);
        mAppContext.startActivity(browserIntent);
      }
    }
  }

  /**
   * Skipped for per-app Knox. The fetch and the display update run on the thread-pool executor,
   * and any exception there is only printed.
   */
  public void fetchAndSetFullBookmarksAsync() {
    if (SraVpnServiceKnox.isKnoxPerAppVpn(mAppState.getVpnConfig()) && mKnox)
      return;

    try {
      new AsyncTask<Void, Void, Void>() {

        @Override
        protected Void doInBackground(Void... params) {
          try {
            mSraVpnService.fetchAndSetFullBookmarks();
            updateBookmarksDisplay();
          } catch (Exception e) {
            e.printStackTrace();
          }
          return null;
        }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The session ID and server are set before the bookmarks, so the client has them when the list
   * and its version arrive. The filters are rebuilt afterwards from the new counts.
   */
  private void updateBookmarksDisplay() {
    mSraWorkplaceClient.setBookmarkAdditional(mSraVpnService.getSraLoginManager().getEncodedSessionId(),
        mSraVpnService.getSraLoginManager().getServer());
    mSraWorkplaceClient.setSraBookmarks(mSraVpnService.getFullMCBookmarks(),
        mSraVpnService.getSraLoginManager().getSraBookmarkVersion());

    showBookmarks(true, mSraWorkplaceClient.getAllBookmarks());
    setBookmarkFilters();
  }

  /**
   * Builds the "all" label, then one label per category with at least one bookmark in the fixed
   * order desktop, files, mobile, terminal, web, then the extra filters in natural string order.
   * For example, desktop 2, web 3 and extras ["b", "a"] give [all, desktop, web, a, b]. The array
   * of six holds the "all" label plus all five category labels.
   */
  private void setBookmarkFilters() {
    ArrayList<String> additional = mSraWorkplaceClient.getAllFilters();
    Collections.sort(additional);

    String[] bookmarkFilter = new String[6];

    int loop = 0;
    bookmarkFilter[loop++] = mAppContext.getString(R.string.bookmark_all);

    int desktopBmCount = mSraWorkplaceClient.getDesktopBookmarksCount();
    if(desktopBmCount > 0) {
      bookmarkFilter[loop++] = mAppContext.getString(R.string.bookmark_desktop);
    }

    int filesBmCount = mSraWorkplaceClient.getFilesBookmarksCount();
    if(filesBmCount > 0) {
      bookmarkFilter[loop++] = mAppContext.getString(R.string.bookmark_files);
    }

    int mobileBmCount = mSraWorkplaceClient.getMobileBookmarksCount();
    if(mobileBmCount > 0) {
      bookmarkFilter[loop++] = mAppContext.getString(R.string.bookmark_mobile);
    }

    int terminalBmCount = mSraWorkplaceClient.getTerminalBookmarksCount();
    if(terminalBmCount > 0) {
      bookmarkFilter[loop++] = mAppContext.getString(R.string.bookmark_terminal);
    }

    int webBmCount = mSraWorkplaceClient.getWebBookmarksCount();
    if(webBmCount > 0) {
      bookmarkFilter[loop++] = mAppContext.getString(R.string.bookmark_web);
    }

    String[] totalFilterStr = new String[additional.size() + loop];

    for(int i = 0; i < loop; i++) {
      totalFilterStr[i] = bookmarkFilter[i];
    }

    for(int i = 0; i < additional.size(); i++) {
      totalFilterStr[i + loop] = additional.get(i);
    }

    mSraVpnService.setSraFilters(totalFilterStr);
  }

  /**
   * The UI is reset and the status text is shown first. A server certificate error with no
   * certificate stops the service and returns without reaching the callback URL. With a
   * certificate, a dialog offers three choices: accept for this host, trust always (both continue
   * the login), or reject (stops the service). A "Cannot create interface" error is re-dispatched
   * to the string overload with a localized message. Any other fatal error reports failure code 1
   * and stops.
   */
  @Override
  public void onVpnConnectionFailed(Throwable rootCause, boolean fatal) {
    logger.logDebug(TAG, "onVpnConnectionFailed(): fatal=" + fatal);
    logger.logDebug(TAG, "    rootCause = " + rootCause.toString());

    String strErrorMessage = rootCause.getLocalizedMessage();

    updateUIState(UiState.DEFAULT);

    onVpnServiceStatusMessage(rootCause.getLocalizedMessage());

    if (rootCause instanceof ServerCertException) {
      final ServerCertException failure = (ServerCertException) rootCause;

      final CertDetails cert = failure.getServerCert();
      if (cert == null) {
        logger.logWarn(TAG, "No Certificate from host found");
        onVpnServiceStatusMessage(mAppContext.getString(R.string.disconnected));
        stopVpnService();
        return;
      } else {
        logger.logWarn(TAG, "Certificate warning for '" + failure.getHost() + "': "
            + failure.getCertErrorMessage());
        CertDialog dialog = CertDialog.newInstance(
              new CertDialogListener() {
                @Override
                public void onAcceptCertificate(short type, X509Certificate certificate) {
                  cert.acceptForServer(failure.getHost());
                  continueLogin();
                }

                @Override
                public void onRejectCertificate(short type, X509Certificate certificate) {
                  onVpnServiceStatusMessage(mAppContext.getString(R.string.disconnected));
                  stopVpnService();
                }

                @Override
                public void onTrustCertificateAlways(short type, X509Certificate certificate) {
                  cert.alwaysTrustForServer(failure.getHost(), mAppContext);
                  continueLogin();
                }
              }, cert, failure.getCertError());

        // inform the user of the reason for the error and ask them to confirm
        // the certificate
        onVpnServiceStatusMessage(strErrorMessage);

        showDialog(dialog, "CertDialog", true);
      }
    } else if (rootCause instanceof IllegalStateException && rootCause.getMessage().contains("Cannot create interface")) {
      onVpnConnectionFailed(mAppContext.getString(R.string.cannotCreateInterfaceError), fatal);
      return;
    }

    // On a fatal error, report the failure to the callback URL and stop the service
    if (fatal) {
      launchCallbackUrl(false, 1, strErrorMessage);
      stopVpnService();
    }
  }

  /**
   * If there is no activity, or show throws IllegalStateException, the dialog is parked for
   * onResume and HomeActivity is started so that onResume runs. The third parameter does not
   * affect this decision.
   */
  private void showDialog(DialogFragment dialog, String tag, boolean pauseIfNeeded) {
    boolean needResume = false;

    if (mHomeActivity == null) {
      needResume = true;
    } else {
      try {
        dialog.show(mHomeActivity.getFragmentManager(), tag);
        mDialogFragment = dialog;
      } catch (IllegalStateException e) {
        // The dialog could not be shown now. Save the dialog and bring it to
        // the front on "resume".
        needResume = true;
      }
    }

    if (needResume) {
      showDialogOnResume(dialog, tag);

      // Bring the app to the foreground so the saved dialog is shown on resume.
      bringAppToForeground();
    }
  }

  // Save an alert dialog to re-display upon "onResume".
  private void showDialogOnResume(DialogFragment dialog, String tag) {
    logger.logDebug(TAG, "showDialogOnResume()");
    synchronized (mPausedDialogLock) {
      mPausedDialog = dialog;
      mPausedDialogTag = tag;
      mShowDialogOnResume = true;
    }
  }

  /**
   * As with dialogs, a newer intent replaces an older one that was parked and not yet started.
   */
  private void launchIntentOnResume(Intent intent, int code) {
    logger.logDebug(TAG, "launchIntentOnResume()");
    synchronized (mPausedIntentLock) {
      mPausedIntent = intent;
      mLaunchIntentOnResume = true;
      mPausedIntentRequestCode = code;
    }
  }

  // Bring the activity to the foreground explicitly.
  private void bringAppToForeground() {
    // Starting HomeActivity from the application context is what eventually triggers onResume and
    // the parked work.
    mAppContext.startActivity(getAppIntent());
  }

  // Get an intent instance to start this app's main activity.
  private Intent getAppIntent() {
    Intent intent = new Intent(mAppContext, HomeActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return intent;
  }

  /**
   * The UI is reset. An alert is shown only for fatal errors and only while there is an activity;
   * its OK button clears the dialog references and sends the SAML logout. In the background, a
   * fatal error notifies at once. A non-fatal one notifies only if the bound service is still not
   * connected after 5 s, so a reconnect within that time produces no notification. A fatal error
   * finally reports failure code 1 and stops the service.
   */
  @Override
  public void onVpnConnectionFailed(final String reason, final boolean fatal) {

    updateUIState(UiState.DEFAULT);

    if (mHomeActivity != null) {
      final AlertDialog.Builder builder = new MaterialAlertDialogBuilder(mHomeActivity);
      builder.setMessage(reason);
      builder.setIcon(R.drawable.ic_dialog_alert);
      builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          onDialogDismissed();
          logoutFromSAMLServer();
        }
      });

      // Posting to the UI thread lets this callback be called from any thread.
      mHomeActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (fatal) {
            try {
              builder.create().show();
            } catch (IllegalStateException e) {
              // ignore if the dialog cannot be shown
            }
          }
        }
      });
    }

    if (mShowNotifications) {
      if (fatal) {
        showNotification(reason);
      } else {
        new Thread() {
          public void run() {
            try {
              Thread.sleep(5000);
            } catch (InterruptedException e) {}

            if (mSraVpnService != null && mSraVpnService.getStatus() != SraVpnServiceStatus.CONNECTED) {
              showNotification(reason);
            }
          }
        }.start();
      }
    }

    if (fatal) {
      launchCallbackUrl(false, 1, reason);
      stopVpnService();
    }
  }

  /**
   * AppState keeps the text so the monitor's status row and notifyTunnelStatus can read it later.
   */
  @Override
  public void onVpnServiceStatusMessage(String message) {
    mAppState.setStatus(message);

    if (mHomeActivity != null) {
      ConnectionFragment fragConnection = (ConnectionFragment) mHomeActivity.getFragmentManager().findFragmentByTag("android:switcher:2131296722:0");
      if (fragConnection != null && fragConnection.getView() != null) {
        fragConnection.showStatus(mAppState.getStatus());
      }
    }
  }

  /**
   * Shown under the same tag as the password-change dialog. This is harmless because the login
   * dialog's callbacks receive the dialog object and do not route by tag.
   */
  @Override
  public void loginRequiresBasicCredentials(VPNConfiguration oldConfiguration) {
    logger.logDebug(TAG, "loginRequiresBasicCredentials()");

    // Show the login prompt.
    // Pass the current configuration if a re-login is needed so that the login
    // prompt is prepopulated
    // with the data from the previous login attempt.
    showDialog(
        SraLoginDialog.newInstance(
            this,
            ((oldConfiguration == null)
                ? mAppState.getVpnConfig()
                : oldConfiguration)), "SraLoginActivity", true);
  }

  @Override
  public void loginRequiresRelogin(String message) {
    // The fatal failure message, which also stops the service, is reported before the UI is set
    // to disconnected.
    onVpnConnectionFailed(message, true);
    // The failure call has already launched and cleared the callback URL, so this DISCONNECTED
    // pass only updates the UI and launches nothing more.
    onVpnServiceStatus(SraVpnServiceStatus.DISCONNECTED);
  }

  @Override
  public void loginRequiresPasswordChange(String message) {
    showPasswordChangeDialog(message);
  }

  /**
   * The message is null when the user opens the change from the expiry warning.
   */
  private void showPasswordChangeDialog(String message) {
    showDialog(PasswordChangeDialog.newInstance(this, message), "SraLoginActivity", true);
  }

  @Override
  public void loginRequiresOTP(String message) {
    // OTP, RSA next-code and RADIUS prompts all use PasswordPromptDialog. Only the tag passed here
    // lets onPasswordPromptOk send the answer to the right service call.
    showDialog(PasswordPromptDialog.newInstance(this, message), OTP_DIALOG_TAG, true);
  }

  @Override
  public void loginRequiresRSAUserPin(String message) {
    showDialog(UserPinDialog.newInstance(this, message), OTP_DIALOG_TAG, true);
  }

  @Override
  public void loginRequiresRSASysPin(final String message) {
    if (mHomeActivity != null) {
      // Removes a trailing "(y/n):" prompt and surrounding spaces, so "Accept new PIN? (y/n): " is
      // shown as "Accept new PIN?".
      String cleanMessage = message.replaceAll(" *\\(y/n\\): *$", "");

      final AlertDialog.Builder builder = new MaterialAlertDialogBuilder(mHomeActivity);
      builder.setTitle(R.string.sraLogin);
      builder.setMessage(cleanMessage);
      builder.setPositiveButton(R.string.sraYes, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          onDialogDismissed();
          if (mSraVpnService != null) {
            mSraVpnService.sendRsaSysReply("y");
          }
        }
      });
      builder.setNegativeButton(R.string.sraNo, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          onDialogDismissed();
          if (mSraVpnService != null) {
            mSraVpnService.sendRsaSysReply("n");
          }
        }
      });
      // The dialog cannot be cancelled, so the user has to choose yes or no, which the service
      // receives as "y" or "n".
      builder.setCancelable(false);

      mHomeActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          AlertDialog dialog = builder.create();
          dialog.show();
          mAlertDialog = dialog;
        }
      });
    } else {
      // There's no any activity to show RSA sys dialog to the user, so interrupt the login process.
      if (mSraVpnService != null) {
        // Without an activity, no answer can be collected, so the login is cancelled and the
        // service is stopped.
        mSraVpnService.cancelLogin();
      }
      stopVpnService();
    }
  }

  @Override
  public void loginRequiresRSANextCode(String message) {
    showDialog(PasswordPromptDialog.newInstance(this, message), RSA_NEXT_CODE_DIALOG_TAG, true);
  }

  @Override
  public void loginRequiresRadiusHandshake(String message) {
    showDialog(PasswordPromptDialog.newInstance(this, message), RADIUS_HANDSHAKE_DIALOG_TAG, true);
  }

  /**
   * Without an activity this returns and sends the service no answer. Confirm passes pendingId
   * back; cancel cancels the login and stops the service.
   */
  @Override
  public void loginRequiresConfirmation(String message, final String pendingId) {
    if (mHomeActivity == null) {
      return;
    }

    try {
      final AlertDialog.Builder builder = new MaterialAlertDialogBuilder(mHomeActivity);
      builder.setMessage(message);
      builder.setPositiveButton(R.string.sraLoginPromptConfirm, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          onDialogDismissed();
          mSraVpnService.loginPromptConfirmed(pendingId);
        }
      });

      builder.setNegativeButton(R.string.sraCancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          onDialogDismissed();
          if (mSraVpnService != null) {
            mSraVpnService.cancelLogin();
          }
          stopVpnService();
        }
      });
      builder.setCancelable(false);

      mHomeActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          AlertDialog dialog = builder.create();
          try {
            dialog.show();
          } catch (Exception e) {
            e.printStackTrace();
          }

          mAlertDialog = dialog;

        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Acts only with an activity. When the user may not change the password, a plain message is
   * shown. Otherwise an alert is shown whose yes button opens the password-change dialog. Errors
   * from showing either dialog are swallowed.
   */
  @Override
  public void passwordWillExpireSoon(int days, boolean userMayChange) {

    if (mHomeActivity != null) {
      String logMessage = String.format(
          "Password will expire in %d %s; user %s change password",
          days,
          (days == 1 ? "day" : "days"),
          userMayChange ? "may" : "may not");

      logger.logInfo(TAG, logMessage);

      // tell the user they can change their password if it hasn't expired

      try {
        String messageBody = String.format(
            mAppContext.getString(R.string.authPasswordWarningFormat),
            days,
            mAppContext.getString(R.string.common_day),
            ((userMayChange) ? mAppContext.getString(R.string.authPasswordChangeTips) : mAppContext.getString(R.string.authPasswordChangeWarning)));
        if(!userMayChange) {
          ErrorDialog.newInstance(null, messageBody).show(mHomeActivity.getFragmentManager(), "ErrorDialog");
        } else {
          showDialog(PasswordExpireAlertDialog.newInstance(this, messageBody), "PasswordExpireAlertDialog", true);
        }
      } catch (IllegalStateException e) {
        // ignore if the dialog cannot be shown
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * The overload without a dialog sends the logout on the calling thread and does not stop the
   * service. Both overloads act only while the service is not yet connected.
   */
  @Override
  public void onPasswordChangeCancel() {
    logger.logDebug(TAG, "onPasswordChangeCancel()");

    if(mSraVpnService.getStatus() != SraVpnServiceStatus.CONNECTED) {
      try {
        mSraVpnService.sendLogout();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onPasswordChangeSuccess() {
    logger.logDebug(TAG, "onPasswordChangeSuccess()");
    logger.logDebug(TAG, "status = " + mSraVpnService.getStatus());

    try {
      if(mHomeActivity != null) {
        String messageBody = mAppContext.getResources().getString(R.string.authPasswordChangeSuccess);
        ErrorDialog.newInstance(null, messageBody).show(mHomeActivity.getFragmentManager(), "ErrorDialog");
      }
    } catch (IllegalStateException e) {
      // ignore if the dialog cannot be shown
    }
  }

  /**
   * A null server message is replaced by a default text. While connected, the change dialog is
   * shown again with the message so the user can retry. During login, the message is treated as a
   * fatal connection failure.
   */
  @Override
  public void onPasswordChangeFail(String message) {
    if (message == null) {
      logger.logDebug(TAG, "No error message from server");
      message = "Password change failed.";
    }
    logger.logDebug(TAG, "onPasswordChangeFail(" + message + ")");
    if(mSraVpnService.getStatus() == SraVpnServiceStatus.CONNECTED) {
      showPasswordChangeDialog(message);
    } else {
      onVpnConnectionFailed(message, true);
    }
  }

  /**
   * A non-null preparation intent means the user must grant VPN permission; null means it is
   * already granted. In the foreground, the intent is started for a result and handled in
   * onActivityResult. In the background, or without an activity, it is parked and the app is
   * brought to the front.
   */
  @Override
  public void prepareAppForVpn() {
    logger.logDebug(TAG, "prepareAppForVpn");
    // Acquire the intent that will prompt the user for VPN permission, if
    // applicable.
    Intent prepIntent = null;
    if (SraVpnServiceKnox.isKnoxProfile(mAppState.getVpnConfig()) && mKnox) {
      prepIntent = SraVpnServiceKnox.prepare(mAppContext, mAppState.getVpnConfig().getDisplayName(),
          !SraVpnServiceKnox.isKnoxPerAppVpn(mAppState.getVpnConfig()), true);
    } else {
      prepIntent = SraVpnService.prepare(mAppContext);
    }

    logger.logDebug(TAG, "SraVpnService.prepare() returned " + prepIntent);

    if (prepIntent != null && mHomeActivity != null && !mShowNotifications) {
      try {
        mHomeActivity.startActivityForResult(prepIntent, HomeActivity.REQUEST_CODE_SRA_SYS_PREPARE_VPN);
      } catch (ActivityNotFoundException e) {
        // On an emulator a missing permission screen is ignored and preparation continues; on a
        // device it ends the connection.
        logger.logError(TAG, e);

        // On an emulator, continue without the preparation dialog.
        if (Util.isDeviceEmulator()) {
          onVpnPreparationSuccess();
        } else {
          onVpnPreparationDialogNotAvailable();
        }
      }
    } else {
      if (prepIntent != null) {
        launchIntentOnResume(prepIntent, HomeActivity.REQUEST_CODE_SRA_SYS_PREPARE_VPN);
        bringAppToForeground();
      } else {
        // VPN permission already granted
        onVpnPreparationSuccess();
      }
    }
  }

  private void onVpnPreparationResult(int result) {
    if (result == Activity.RESULT_OK) {
      onVpnPreparationSuccess();
    } else {
      onVpnPreparationFailure();
    }
  }

  /**
   * With a session ID from URL control, the login manager is prepared and given that ID and
   * server, and a "swap" cookie is set for path "/" on that server. The ID is then cleared and the
   * service starts through startFromURLControl. Otherwise onPreparationComplete continues the
   * usual login.
   */
  private void onVpnPreparationSuccess() {
    logger.logDebug(TAG, "onPreparationSuccess()");

    if (mSraVpnService != null) {
      if (mEncodedSessionIdFromURLControl != null) {
        mSraVpnService.onPreparationSraLoginManager();
        mSraVpnService.getSraLoginManager().setEncodedSessionId(mEncodedSessionIdFromURLControl);
        mSraVpnService.getSraLoginManager().setServer(mAppState.getVpnConfig().getHostAddress());
        SraHttpClientManager.addCookie("swap", mEncodedSessionIdFromURLControl, mSraVpnService.getSraLoginManager().getServer(), "/");
        mEncodedSessionIdFromURLControl = null;
        mSraVpnService.startFromURLControl();
      } else {
        mSraVpnService.onPreparationComplete();
      }
    }
  }

  /**
   * The service is stopped before the fatal message. The message stops it again, which
   * doUnbindService tolerates, and also reports failure code 1 to the callback URL.
   */
  private void onVpnPreparationFailure() {
    logger.logDebug(TAG, "onPreparationFailure()");
    updateUIState(UiState.DEFAULT);
    stopVpnService();
    onVpnConnectionFailed(mAppContext.getResources().getString(
        R.string.cannotConnectWithoutPermissionError), true);
    onVpnServiceStatus(SraVpnServiceStatus.DISCONNECTED);
  }

  private void onVpnPreparationDialogNotAvailable() {
    onVpnConnectionFailed(mAppContext.getResources().getString(
        R.string.cannotShowPrepDialogError), true);
    onVpnServiceStatus(SraVpnServiceStatus.DISCONNECTED);
    updateUIState(UiState.DEFAULT);
    stopVpnService();
  }

  /**
   * Handles only the VPN-permission request code and logs anything else. RESULT_OK continues the
   * connection; any other result ends it.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    logger.logDebug(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
    switch (requestCode) {
      case HomeActivity.REQUEST_CODE_SRA_SYS_PREPARE_VPN:
        onVpnPreparationResult(resultCode);
        break;
      default:
        logger.logError(TAG, "Unexpected activity result in SraVpnServiceManager (request " + requestCode + ", result " + resultCode);
        break;
    }
  }

  /**
   * Routing uses the tag the dialog was shown with. A tag that matches none of the three sends
   * nothing to the service.
   */
  @Override
  public void onPasswordPromptOk(PasswordPromptDialog dialog, String password) {
    onDialogDismissed();

    if (OTP_DIALOG_TAG.equals(dialog.getTag())) {
      onOtp(password);
    } else if (RSA_NEXT_CODE_DIALOG_TAG.equals(dialog.getTag())) {
      onRsaNextCode(password);
    } else if(RADIUS_HANDSHAKE_DIALOG_TAG.equals(dialog.getTag())) {
      onRadiusHandshake(password);
    }
  }

  /**
   * For OTP and RSA next-code prompts, a logout is sent on a separate thread before the login is
   * cancelled. Other prompts only cancel. The service is then stopped without waiting for that
   * thread.
   */
  @Override
  public void onPasswordPromptCancel(PasswordPromptDialog dialog) {
    onDialogDismissed();

    // Cancel the login if the user cancels the password prompt.
    if (mSraVpnService != null) {
      if (OTP_DIALOG_TAG.equals(dialog.getTag())
          || RSA_NEXT_CODE_DIALOG_TAG.equals(dialog.getTag())) {
        // Send a logout request before cancelling the login.
        new Thread() {
          public void run() {
            try {
              mSraVpnService.sendLogout();
              mSraVpnService.cancelLogin();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }.start();
      } else {
        mSraVpnService.cancelLogin();
      }
    }
    stopVpnService();
  }

  /**
   * The copy from AppState is filled with the values typed into the dialog and handed to the
   * service. continueLogin later reuses it, so those entries survive a certificate prompt. Without
   * a bound service, the UI is simply reset.
   */
  @Override
  public void onSraLoginOk(SraLoginDialog dialog) {
    onDialogDismissed();

    if (mSraVpnService != null) {
      // clone the current VPN configuration so that we can store any
      // user-supplied values
      VPNConfiguration config = mAppState.getVpnConfig().clone();

      // apply the values entered by the user
      config.setUsername(dialog.getUsername());
      config.setPassword(dialog.getPassword());
      config.setDomain(dialog.getDomain());
      config.setIsCAAuth(dialog.getIsCAAuth());
      config.setIsSAMLAuth(dialog.getIsSAMLAuth());
      config.setProtocol(dialog.getSelectedProtocol());

      dialog.dismiss();

      mSraVpnService.setVpnConfiguration(config);
      mSraVpnService.connect();
    } else {
      logger.logDebug(TAG, "onSraLoginOk: no mSraVpnService!");
      updateUIState(UiState.DEFAULT);
    }
    dialog.dismiss();
  }

  /**
   * Errors from dismissing are only logged, so the login is still cancelled and the service
   * stopped.
   */
  @Override
  public void onSraLoginCancel(SraLoginDialog dialog) {
    onDialogDismissed();
    // dismiss the dialog explicitly
    try {
      dialog.dismiss();
    } catch (Exception e) {
      logger.logWarn(TAG, "onSraLoginCancel: Failed to hide dialog");
    }

    if (mSraVpnService != null) {
      mSraVpnService.cancelLogin();
    }

    stopVpnService();
  }

  private void onOtp(String password) {
    if (mSraVpnService != null) {
      mSraVpnService.sendOtp(password);
    }
  }

  @Override
  public void onPasswordChange(PasswordChangeDialog dialog, String oldPassword, String newPassword) {
    onDialogDismissed();

    if (mSraVpnService != null) {
      mSraVpnService.sendPasswordChange(oldPassword, newPassword);
    }
  }

  /**
   * While connected, cancelling only closes the dialog and leaves the tunnel up. Before
   * connection, a logout is sent on a separate thread and the service is stopped at once.
   */
  @Override
  public void onPasswordChangeCancel(PasswordChangeDialog dialog) {
    onDialogDismissed();
    if(mSraVpnService.getStatus() != SraVpnServiceStatus.CONNECTED) {
      if (mSraVpnService != null) {
        new Thread() {
          public void run() {
            try {
              // Client canceled the UI; send the server a logout request.
              mSraVpnService.sendLogout();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }.start();
      }
      stopVpnService();
    }
  }

  /**
   * A logout is sent only while the service status is EPCCHECKING. The service is stopped in every
   * case.
   */
  @Override
  public void onEpcFailedDuringLogin() {
    onDialogDismissed();

    if(mSraVpnService.getStatus() == SraVpnServiceStatus.EPCCHECKING) {
      // EPC check failed; send the server a logout request.
      if (mSraVpnService != null) {
        new Thread() {
          public void run() {
            try {
              mSraVpnService.sendLogout();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }.start();
      }
    }
    stopVpnService();
  }

  @Override
  public void onUserPin(UserPinDialog dialog, String password) {
    onDialogDismissed();

    if (mSraVpnService != null) {
      mSraVpnService.sendRsaUserPin(password);
    }
  }

  /**
   * Cancelling the PIN ends the login attempt and stops the service.
   */
  @Override
  public void onUserPinCancel(UserPinDialog dialog) {
    onDialogDismissed();

    if (mSraVpnService != null) {
      mSraVpnService.cancelLogin();
    }

    stopVpnService();
  }

  private void onRsaNextCode(String password) {
    if (mSraVpnService != null) {
      mSraVpnService.sendRsaNextCode(password);
    }
  }

  private void onRadiusHandshake(String password) {
    if (mSraVpnService != null) {
      mSraVpnService.sendRadiusHandshake(password);
    }
  }

  public void notifyOnLogLevelUpdated(byte infoLevel) {
    logger.logDebug(TAG, "notifyOnLogLevelUpdated");
    // Any non-zero level turns debug logging on, and 0 turns it off. The change reaches only a
    // bound service.
    boolean debug = (infoLevel != 0)? true : false;
    if (mSraVpnService != null) {
      mSraVpnService.enableDebugLogging(debug);
    }
  }

  /**
   * Does nothing while the app is in the foreground. Every existing notification from this app is
   * cancelled before posting ID 1, so only the latest message is visible. Tapping it opens
   * HomeActivity through createPendingIntent.
   */
  private void showNotification(String message) {
    if (!mShowNotifications) {
      return;
    }

    NotificationManager notifManager = (NotificationManager) mAppContext.getSystemService(
        Context.NOTIFICATION_SERVICE);

    String NOTIF_CHANNEL_ID = "mc_notification_channel_01";

    NotificationChannel notifChannel = new NotificationChannel(
        NOTIF_CHANNEL_ID,
        "Mobile Connect Notifications",
        NotificationManager.IMPORTANCE_LOW
    );

    notifChannel.setDescription("Mobile Connect Notification Channel");
    notifChannel.enableVibration(false);

    notifManager.createNotificationChannel(notifChannel);

    String appName = mAppContext.getString(R.string.app_name);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(mAppContext, NOTIF_CHANNEL_ID)
        .setAutoCancel(true)
        .setContentIntent(createPendingIntent())
        .setContentText(message)
        .setContentTitle(appName)
        .setDefaults(Notification.DEFAULT_ALL)
        .setSmallIcon(R.drawable.notification_icon)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(message));
    notifManager.cancelAll();
    notifManager.notify(1, builder.build());
  }

  /**
   * The order of steps matters: notifications are switched off, dialogs are closed if the service
   * is gone, the parked dialog is shown, the parked intent is started, and a deferred certificate
   * choice is retried. The replays use mHomeActivity, so setHomeActivity must already have
   * supplied an activity.
   */
  public void onResume() {
    logger.logDebug(TAG, "onResume()");

    mShowNotifications = false;

    // check to see if our Service instance died. If it did, then close any
    // open dialogs
    if (mSraVpnService == null) {
      logger.logWarn(TAG, "Service died; cancelling login");
      dismissDialogs();
    }

    // show a dialog that was saved while paused
    synchronized (mPausedDialogLock) {
      if (mShowDialogOnResume && mPausedDialog != null) {
        mPausedDialog.show(mHomeActivity.getFragmentManager(), mPausedDialogTag);
        mDialogFragment = mPausedDialog;
        mPausedDialog = null;
        mPausedDialogTag = null;
        mShowDialogOnResume = false;
      }
    }

    synchronized (mPausedIntentLock) {
      if (mLaunchIntentOnResume && mPausedIntent != null) {
        mHomeActivity.startActivityForResult(mPausedIntent, mPausedIntentRequestCode);

        mPausedIntent = null;
        mPausedIntentRequestCode = 0;
        mLaunchIntentOnResume = false;
      }
    }

    // Retries client certificate selection that was deferred for lack of an activity.
    if (mSelectCertificateAlias) {
      mSelectCertificateAlias = false;
      selectCertificateAlias();
    }
  }

  /**
   * From here until onResume, failures and disconnects are reported as notifications, and
   * prepareAppForVpn parks its intent.
   */
  public void onStop() {
    logger.logDebug(TAG, "onStop()");
    mShowNotifications = true;
  }

  /**
   * Either dialog reference is set to null only if closing it succeeds. The UI reset that follows
   * runs even when no dialog was open.
   */
  private void dismissDialogs() {
    // make sure to safely dismiss/cancel our open dialogs (if any) and
    // fail because the Service died.
    if (mDialogFragment != null) {
      try {
        mDialogFragment.dismiss();
        mDialogFragment = null;
      } catch (Exception e) {
        // swallow any exceptions thrown for closing the dialog *if* the
        // dialog cannot be closed for whatever reason while
        // terminating (hence the Exception, not RuntimeException, above)
      }
    }

    if (mAlertDialog != null) {
      try {
        mAlertDialog.cancel();
        mAlertDialog = null;
      } catch (Exception e) {
        // swallow any exceptions thrown for closing the dialog *if* the
        // dialog cannot be closed for whatever reason while
        // terminating (hence the Exception, not RuntimeException, above)
      }
    }

    try {
      updateUIState(UiState.DEFAULT);
    } catch (Exception e) {
      // swallow any exceptions thrown for toggling the UI buttons while
      // still running
    }
  }

  // Callback from Dialog when user has dismissed a dialog
  private void onDialogDismissed() {
    // Only forgets the references; the dialogs themselves are not closed here.
    mDialogFragment = null;
    mAlertDialog = null;
  }

  public Service getSraVpnService() {
    return mService;
  }

  public SraVpnServiceImpl getSraVpnServiceImpl() {
    return mSraVpnService;
  }

  /**
   * Requests the certificate issuers just before the picker opens. The picker's issuer filter is
   * taken from SraClientCertKeyManager.clientCertIssuers().
   */
  private void fetchClientCertIssuers() {
    if (mSraVpnService != null) {
      mSraVpnService.getIssuerByClientCertificateRequest();
    }
  }

  /**
   * A stored alias, looked up with no issuer key so any issuer list for this VPN ID matches, skips
   * the picker. Without an activity, a retry flag is set for onResume and the app is brought
   * forward. Otherwise the system picker opens with the server host as a hint, port -1 and no
   * preselected alias. A null choice, or no picker activity, cancels the login and fails it
   * fatally.
   */
  private void selectCertificateAlias() {
    String certificateAlias = null;

    boolean allowCachedClientCert = (mAllowCachedClientCert) ? true : false;
    if (allowCachedClientCert) {
      certificateAlias = getCertificateAlias(mAppState.getVpnConfig().getID(), null);
    }

    if (certificateAlias != null && !certificateAlias.isEmpty()) {
      onClientCertSelected(certificateAlias);
    } else {
      if (mHomeActivity == null) {
        // no activity is available; set the flag so that the client cert
        // selection is retried on resume
        mSelectCertificateAlias = true;
        bringAppToForeground();

        return;
      }

      // clear the retry flag
      mSelectCertificateAlias = false;

      // set the flag to defer login/tunnel bring-up until we have processed the
      // result of the intent call.
      mSelectCertificatePending = true;
      fetchClientCertIssuers();

      try {
        KeyChain.choosePrivateKeyAlias(
            mHomeActivity,
            new KeyChainAliasCallback() {
              @Override
              public void alias(String alias) {
                // the selection has finished; clear the pending flag
                mSelectCertificatePending = false;

                if (alias == null) {
                  onClientCertCancelled();
                  onVpnConnectionFailed(mAppContext.getString(R.string.ERROR_CERT_AUTH_FAILURE), true);
                } else {
                  onClientCertSelected(alias);
                }
              }
            },
            null,
            SraClientCertKeyManager.clientCertIssuers(),
            mAppState.getVpnConfig().getHostAddress(),
            -1,
            null);
      } catch (ActivityNotFoundException e) {
        logger.logError(TAG, e);

        onClientCertCancelled();
        onVpnConnectionFailed(mAppContext.getString(R.string.ERROR_CERT_AUTH_FAILURE), true);
      }
    }
  }

  // Called if the client decided not to select a client certificate for TLS
  // authentication
  private void onClientCertCancelled() {
    if (mSraVpnService != null) {
      mSraVpnService.cancelLogin();
    }

    stopVpnService();
  }

  // Called after a client certificate was selected and when re-starting a
  // login.
  private void onClientCertSelected(String certificateAlias) {
    // set the alias as a member variable so that we can hold onto it in case
    // the login succeeds
    mClientCertAlias = certificateAlias;

    if (mSraVpnService != null) {
      mSraVpnService.setClientCertAlias(certificateAlias);
      mSraVpnService.setWillClientCertificateLogin(true);
      // The KeyChain callback may not run on the UI thread, so the login is continued through
      // the main thread executor.
      mAppContext.getMainExecutor().execute(new Runnable() {
        @Override
        public void run() {
          continueLogin();
        }
      });
    } else {
      stopVpnService();
    }
  }

  @Override
  public void loginRequiresClientCertificate(boolean allowCachedClientCert) {
    mAllowCachedClientCert = (allowCachedClientCert) ? true : false;
    selectCertificateAlias();
  }

  /**
   * A valid URL opens the in-app browser with a SAML request flag. sendSAMLResponse is the entry
   * point for handing the resulting cookie back. An invalid URL fails the login, passing the URL
   * as the reason.
   */
  @Override
  public void loginRequiresSAML() {
    String urlString = mSraVpnService.getSAMLServerUrl();
    if (URLUtil.isValidUrl(urlString)) {
      Intent browserIntent = new Intent(mAppContext, SraBrowserActivity.class);
      browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      browserIntent.putExtra("url", urlString);
      browserIntent.putExtra("SAMLRequest", true);
      mAppContext.startActivity(browserIntent);
    } else {
      mSraVpnService.loginDidFail(urlString);
    }
  }

  @Override
  public void loginRequiresDUO(String titleStr, String messageStr) {
    // Follows the same pattern as the SAML login, with the URL built by the service from the title
    // and message.
    String urlString = mSraVpnService.getDUOUrl(titleStr, messageStr);
    if (URLUtil.isValidUrl(urlString)) {
      Intent browserIntent = new Intent(mAppContext, SraBrowserActivity.class);
      browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      browserIntent.putExtra("url", urlString);
      browserIntent.putExtra("DUORequest", true);
      mAppContext.startActivity(browserIntent);
    } else {
      mSraVpnService.loginDidFail(urlString);
    }
  }

  /**
   * An upsert run on a background task. Rows matching vpnid, calist and epc 0 are updated, and if
   * none match a row is inserted. A null key is stored as an empty string. A null alias stores
   * nothing. For example, VPN 7 with no key updates the rows where vpnid is 7 and calist is empty.
   */
  private void cacheCertificateAlias(final int vpnId, final String key, final String certificateAlias) {
    if (certificateAlias == null) {
      return;
    }

    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        ContentResolver resolver = mAppContext.getContentResolver();

        ContentValues values = new ContentValues();
        values.put("vpnid", vpnId);
        values.put("calist", (key == null) ? "" : key);
        values.put("alias", certificateAlias);
        values.put("epc", 0);

        String[] selectionArgs = new String[]{Integer.toString(vpnId), ((key == null) ? "" : key)};

        if (resolver.update(
            CertificateTable.CONTENT_URI,
            values,
            "((vpnid=?)" +
                " AND " +
                "(calist=?)" +
                " AND " +
                "(epc=0))",
            selectionArgs) == 0) {
          resolver.insert(CertificateTable.CONTENT_URI, values);
        }

        return null;
      }
    }.execute();
  }

  @Override
  public void loginDidSucceed() {
    // The alias is stored with no issuer key, matching the key-less lookup in
    // selectCertificateAlias. It is then cleared so a later login without a certificate does not
    // store it again.
    cacheCertificateAlias(mAppState.getVpnConfig().getID(), null, mClientCertAlias);

    mClientCertAlias = null;
  }

  /**
   * Lowercases each issuer name and ends each with ";", so issuers "CN=Root CA" and "O=Org" give
   * "cn=root ca;o=org;". Null issuers give null.
   */
  private String makeCertificateKey(Principal[] issuers) {
    if (issuers == null) {
      return null;
    }

    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < issuers.length; i++) {
      sb.append(issuers[i].toString().toLowerCase()).append(";");
    }

    return sb.toString();
  }

  /**
   * With a null key, the issuer-list condition is left out, so any row for the VPN ID with epc 0
   * can match. The first row returned is used. An empty cursor leaves the alias null, which the
   * caller treats the same as an empty alias.
   */
  private String getCertificateAlias(int vpnId, String key) {
    String certificateAlias = null;
    ContentResolver resolver = mAppContext.getContentResolver();

    String where = "((vpnid=?)" +
        ((key == null) ? "" : " AND (calist=?)") +
        " AND (epc=0))";
    String[] selectionArgs =
        ((key != null)
            ? new String[]{Integer.toString(vpnId), key}
            : new String[]{Integer.toString(vpnId)});

    Cursor cursor = resolver.query(
        CertificateTable.CONTENT_URI,
        CertificateTable.PROJECTION,
        where,
        selectionArgs,
        "vpnid COLLATE LOCALIZED ASC");

    if (cursor != null) {
      cursor.moveToFirst();
      if (!cursor.isAfterLast()) {
        certificateAlias = cursor.getString(cursor.getColumnIndex("alias"));
      }

      cursor.close();
    }

    return certificateAlias;
  }

  @Override
  public void onPasswordExpireAlertYes() {
    logger.logDebug(TAG, "onPasswordExpireAlertYes()");

    // Opens the change dialog with no message.
    showPasswordChangeDialog(null);
  }

  @Override
  public void onPasswordExpireAlertNo() {
    logger.logDebug(TAG, "onPasswordExpireAlertNo()");

    // nothing to do
  }

  /**
   * The hint shows the decrypted username, plus the domain when one is given; if decryption fails,
   * the hint is built with an empty username. The cancel button falls back to a normal login,
   * while an authentication error stops the connection. On success, the decrypted credentials and
   * domain are set on a copy of the configuration and the login continues. A decryption failure at
   * that point falls back like cancel. An activity is required for its main executor.
   */
  @SuppressLint("NewApi")
  @Override
  public void loginRequiresFingerprintCredentials(
      final String encryptedUsername,
      final String encryptedPassword,
      final String domain) {
    logger.logDebug(TAG, "loginRequiresFingerprintCredentials()");

    final VPNConfiguration config = mAppState.getVpnConfig().clone();

    String hint;

    KeyStoreHelper keyStoreHelper = KeyStoreHelper.getInstance();
    try {
      if (domain == null || domain.isEmpty()) {
        hint = mAppContext.getString(
            R.string.fingerprint_auth_hint_no_domain, config.getHostAddress(), keyStoreHelper.decrypt(encryptedUsername));
      } else {
        hint = mAppContext.getString(
            R.string.fingerprint_auth_hint, config.getHostAddress(), keyStoreHelper.decrypt(encryptedUsername), domain);
      }
    } catch (Exception exception) {
      logger.logError(TAG, "failed to decrypt fingerprint credentials", exception);

      hint = mAppContext.getString(
          R.string.fingerprint_auth_hint_no_domain, config.getHostAddress(), "");
    }

    Executor executor = mHomeActivity.getMainExecutor();
    DialogInterface.OnClickListener onClickListener = (dialog, which) -> onFingerprintCancelled();

    BiometricPrompt.Builder builder = new BiometricPrompt.Builder(mAppContext)
        .setTitle(mAppContext.getString(R.string.sraLogin))
        .setSubtitle(mAppContext.getString(R.string.fingerprint_description))
        .setDescription(hint)
        .setNegativeButton(mAppContext.getString(R.string.common_cancel), executor, onClickListener);

    BiometricPrompt biometricPrompt = builder.build();

    mCancellationSignal = new CancellationSignal();
    mCancellationSignal.setOnCancelListener(() -> logger.logInfo(TAG, "Biometric cancelled via signal"));

    biometricPrompt.authenticate(mCancellationSignal, executor, new BiometricPrompt.AuthenticationCallback() {
      @Override
      public void onAuthenticationError(int errorCode, CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);

        onFingerprintDisconnected();
      }

      @Override
      public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);

        KeyStoreHelper keyStoreHelper = KeyStoreHelper.getInstance();
        try {
          String username = keyStoreHelper.decrypt(encryptedUsername);
          String password = keyStoreHelper.decrypt(encryptedPassword);

          config.setUsername(username);
          config.setPassword(password);
          config.setDomain(domain);

          onFingerprintAuthenticated(config);
        } catch (Exception exception) {
          logger.logError(TAG, "failed to decrypt fingerprint credentials", exception);

          onFingerprintCancelled();
        }
      }
    });
  }

  @Override
  public void promptFingerprintLogin(VPNConfiguration config) {
    // Asks whether to remember the credentials, passing a copy of the configuration to the dialog.
    showDialog(FingerprintAlertDialogFragment.newInstance(this, config.clone()), "FingerprintAlertDialogFragment", true);
  }

  /**
   * Upserts one row per VPN ID and server on a background task. When permission is refused, the
   * credential columns are written as empty strings and permitted as 0, so the refusal is recorded
   * and earlier credentials are overwritten. An encryption error is logged and nothing is written.
   */
  @Override
  public void storeFingerprintCredentials(VPNConfiguration config, final boolean permitted) {
    final VPNConfiguration cfg = config.clone();

    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        try {
          ContentResolver resolver = mAppContext.getContentResolver();
          KeyStoreHelper keyStoreHelper = KeyStoreHelper.getInstance();

          ContentValues values = new ContentValues();
          values.put("vpnid", cfg.getID());
          values.put("server", cfg.getHostAddress());
          values.put("username", (permitted) ? keyStoreHelper.encrypt(cfg.getUsername()) : "");
          values.put("password", (permitted) ? keyStoreHelper.encrypt(cfg.getPassword()) : "");
          values.put("domain", (permitted) ? keyStoreHelper.encrypt(cfg.getDomain()) : "");
          values.put("permitted", (permitted) ? 1 : 0);

          String[] selectionArgs = new String[]{Integer.toString(cfg.getID()), cfg.getHostAddress()};

          if (resolver.update(
              FingerprintCredentialsTable.CONTENT_URI,
              values,
              "((vpnid=?) AND (server=?))",
              selectionArgs) == 0) {
            resolver.insert(FingerprintCredentialsTable.CONTENT_URI, values);
          }
        } catch (Exception exception) {
          logger.logError(TAG, "failed to save fingerprint credentials", exception);
        }

        return null;
      }
    }.execute();
  }

  /**
   * Needs a bound service, because there is no null check before connecting with the authenticated
   * configuration.
   */
  @Override
  public void onFingerprintAuthenticated(VPNConfiguration config) {
    onDialogDismissed();

    mSraVpnService.setVpnConfiguration(config);
    mSraVpnService.connect();
  }

  @Override
  public void onFingerprintCancelled() {
    onDialogDismissed();

    // Reconnects with a fresh copy of the AppState configuration, which carries none of the
    // fingerprint credentials. disableFingerprintForNextLogin is called before the connection
    // starts.
    VPNConfiguration config = mAppState.getVpnConfig().clone();
    mSraVpnService.setVpnConfiguration(config);
    mSraVpnService.disableFingerprintForNextLogin();
    mSraVpnService.connect();
  }

  @Override
  public void onFingerprintDisconnected() {
    onDialogDismissed();

    if (mSraVpnService != null) {
      mSraVpnService.cancelLogin();
    }

    stopVpnService();
  }

  @Override
  public void onFingerprintAlertYes(final VPNConfiguration config) {
    storeFingerprintCredentials(config, true);

    onDialogDismissed();
  }

  @Override
  public void onFingerprintAlertNo(final VPNConfiguration config) {
    storeFingerprintCredentials(config, false);

    onDialogDismissed();
  }

  @Override
  public void pdaRequiresConfirm(String message) {
    showDialog(PDAConfirmDialog.newInstance(this, message), "PDAConfirmDialog", true);
  }

  @Override
  public void onUserAcceptStatement() {
    onDialogDismissed();

    onPdaUserConfirmed(true);
  }

  @Override
  public void onUserRefuseStatement() {
    onDialogDismissed();

    onPdaUserConfirmed(false);
  }

  /**
   * A refusal is passed to the service first. The service is stopped one second later on a
   * separate thread, so the caller is not blocked by the delay.
   */
  private void onPdaUserConfirmed(boolean accepted) {
    if (mSraVpnService != null) {
      mSraVpnService.onPdaUserConfirmed(accepted);

      if(!accepted) {
        new Thread() {

          @Override
          public void run() {
            try {
              Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            stopVpnService();
          }
        }.start();
      }
    }
  }

  @Override
  public SocketAddress localBindAddr() {
    // Returns the cached local address stored at index 0 in SraHttpClientManager.
    return SraHttpClientManager.getCachedLocalAddr(0);
  }

  /**
   * True only when all of the following hold: a service is bound, the app type is UTM, the server
   * uses tunnel-all, the status is CONNECTED, and the socket's destination equals the resolved VPN
   * server address. VpnService protection keeps such a socket out of the tunnel, so traffic to the
   * server itself is not routed back into the VPN.
   */
  @Override
  public boolean socketNeedProtect(Socket socket) {
    if (mSraVpnService != null) {
      if(mSraVpnService.getVpnConfiguration().getType() == VPNConfiguration.AppType.UTM) {

        SraServerParams serverParams = mSraVpnService.getSraServerParams();

        if ((serverParams != null) &&
            (serverParams.isTunnelAll()) &&
            (SraVpnServiceStatus.CONNECTED == mSraVpnService.getStatus())) {

          String strServer = SraHttpClientManager.resolveHost(mSraVpnService.getVpnConfiguration().getHostAddress());

          String strDest = null;
          if((socket.getInetAddress() != null) && (socket.getInetAddress().getHostAddress() != null)) {

            // IPv6 destinations are wrapped in brackets before comparing, so a socket to
            // 2001:db8::1 matches a resolved server string "[2001:db8::1]".
            if(socket.getInetAddress() instanceof Inet6Address) {
              strDest = "[" + socket.getInetAddress().getHostAddress() + "]";
            } else {
              strDest = socket.getInetAddress().getHostAddress();
            }
          }

          if((strServer != null) &&
              (strDest != null) &&
              strServer.equals(strDest)) {
            return true;
          }
        }
      }
    }

    return false;
  }

  @Override
  public void protectSocket(Socket socket) {
    // The result of protect is only logged, and the caller continues either way.
    if (((SraVpnService)mService).protect(socket)) {
      logger.logDebug(TAG, "prtected socket to vpn server");
    } else {
      logger.logError(TAG, "failed to protect socket to vpn server");
    }
  }

  /**
   * These three calls forward to the service without a null check, so they require a bound
   * service.
   */
  public void sendSAMLResponse(String cookie) {
    mSraVpnService.sendSAMLResponse(cookie);
  }

  public String getDuoAuthenticationResponse(String duoresponse) {
    return mSraVpnService.getDuoAuthenticationResponse(duoresponse);
  }

  public void continueAuthentication(String duoResponse) {
    mSraVpnService.continueAuthentication(duoResponse);
  }

  /**
   * Lets the service push an updated configuration into AppState; it has the same null guards as
   * setVpnConfig.
   */
  @Override
  public void updateAppStateVPMConfig(VPNConfiguration vpnConfig) {
    if (mAppState == null || vpnConfig == null)
      return;

    mAppState.setVpnConfig(vpnConfig);
  }

  @Override
  public void openBrowser(String location, String title) {
    // An invalid URL is logged and nothing is opened.
    if (URLUtil.isValidUrl(location)) {
      Intent browserIntent = new Intent(mAppContext, SraBrowserActivity.class);
      browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      browserIntent.putExtra("url", location);
      browserIntent.putExtra("title", title);
      mAppContext.startActivity(browserIntent);
    } else {
      logger.logDebug(TAG, "Cannot open browser, invalid URL: " + location);
    }
  }

  @Override
  public int getConnectTimeout() {
    // Constant connect timeout supplied through the socket-helper interface. It does not depend on
    // the configuration.
    return 5000;
  }

  @Override
  public int getReadTimeout() {
    // Constant read timeout supplied through the socket-helper interface, four times the connect
    // value.
    return 20000;
  }

}
