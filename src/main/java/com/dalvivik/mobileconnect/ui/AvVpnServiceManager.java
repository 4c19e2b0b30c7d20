/*
 * Runs one VPN session from the app side. It probes the server and then drives logon,
 * micro-interrogation, authentication and system interrogation over a LogonAgent. It then starts
 * and binds AvVpnService and trades IPC messages with it until the session is torn down. Session
 * state lives in fields that cleanUpSession resets. Messages from the service are replayed one at
 * a time on a private looper thread, while blocking server calls, AsyncTasks and IPC sends run on
 * a cached thread pool. Dialogs go to the home activity or are parked until notifyOnResume, and
 * status changes feed the monitor rows, the fragments and an optional callback URL or broadcast.
 * setAppContext must be called before startSession, because both status updates and session start
 * read the AppState it caches.
 */
package com.dalvivik.mobileconnect.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.util.Base64;
import android.util.Pair;

import androidx.core.content.ContextCompat;

import com.dalvivik.connect.api.APIVersion;
import com.dalvivik.connect.api.AuthPrompt;
import com.dalvivik.connect.api.AuthReply;
import com.dalvivik.connect.api.Authenticator;
import com.dalvivik.connect.api.ConnectionState;
import com.dalvivik.connect.api.ELogon;
import com.dalvivik.connect.api.Interrogation;
import com.dalvivik.connect.api.InterrogationResponse;
import com.dalvivik.connect.api.InterrogationResult;
import com.dalvivik.connect.api.Logon;
import com.dalvivik.connect.api.LogonAgent;
import com.dalvivik.connect.api.Realm;
import com.dalvivik.connect.api.RegisterDeviceResult;
import com.dalvivik.connect.api.RegisterDeviceState;
import com.dalvivik.connect.api.SecureNetworkDetection;
import com.dalvivik.connect.api.TunnelConnection;
import com.dalvivik.connect.epc.EpcUpdateTimer;
import com.dalvivik.connect.epc.MicroInterrogator;
import com.dalvivik.connect.epc.SystemInterrogator;
import com.dalvivik.connect.net.messages.IPC_Cert_Alert_Msg;
import com.dalvivik.connect.net.messages.IPC_Connect_Msg;
import com.dalvivik.connect.net.messages.IPC_Disconnect_Msg;
import com.dalvivik.connect.net.messages.IPC_Error_Msg;
import com.dalvivik.connect.net.messages.IPC_Init_Msg;
import com.dalvivik.connect.net.messages.IPC_Settings_Msg;
import com.dalvivik.connect.net.messages.IPC_Start_Tunnel_Msg;
import com.dalvivik.connect.net.messages.IPC_Tunnel_Config_Msg;
import com.dalvivik.connect.net.messages.IPC_Tunnel_Status_Msg;
import com.dalvivik.connect.net.messages.common.IpcCipherDetails;
import com.dalvivik.connect.net.messages.common.IpcEspCipherDetails;
import com.dalvivik.connect.net.messages.common.IpcObject;
import com.dalvivik.connect.net.util.MessageConstants;
import com.dalvivik.connect.tunnel.AvVpnService;
import com.dalvivik.connect.tunnel.AvVpnServiceBinder;
import com.dalvivik.connect.tunnel.AvVpnServiceListener;
import com.dalvivik.connect.tunnel.AvVpnServiceStatus;
import com.dalvivik.connect.ui.AuthenticationDialog;
import com.dalvivik.connect.ui.CertDialog;
import com.dalvivik.connect.ui.CertDialogListener;
import com.dalvivik.connect.ui.DeviceAuthorizationDialog;
import com.dalvivik.connect.ui.ErrorDialog;
import com.dalvivik.connect.ui.HiddenRealmDialog;
import com.dalvivik.connect.ui.RealmsDialog;
import com.dalvivik.connect.util.AvEncryption;
import com.dalvivik.connect.util.CertDetails;
import com.dalvivik.connect.util.ClientCertificate;
import com.dalvivik.connect.util.KeyChainLookup;
import com.dalvivik.mobileconnect.MobileConnectApplication;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.dao.AppState;
import com.dalvivik.mobileconnect.dao.TunnelStat;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.mobileconnect.db.CertificateTable;
import com.dalvivik.mobileconnect.db.VpnProfileTable;
import com.dalvivik.mobileconnect.exception.ServerCertException;
import com.dalvivik.mobileconnect.exception.ServerCertHostnameMismatchException;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.ui.util.GUIUtil;
import com.dalvivik.mobileconnect.util.AvX509KeyManager;
import com.dalvivik.mobileconnect.util.KeyStoreHelper;
import com.dalvivik.mobileconnect.util.TrustManagerListener;
import com.dalvivik.mobileconnect.util.Util;
import com.dalvivik.workplace.engine.WorkplaceClient;
import com.dalvivik.workplace.ui.AvBrowserActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.security.auth.x500.X500Principal;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Process-wide session controller reached through getInstance; it is also the listener for service
 * messages, certificate dialogs, trust-manager hostname failures and the fingerprint dialog, so
 * those callbacks all land on the one instance.
 */
public class AvVpnServiceManager implements
												AvVpnServiceListener,
												CertDialogListener,
												TrustManagerListener,
												FingerprintAuthDlgFragment.Listener,
												MonitorRows,
												CallbackUrlTokens {

	private static final String TAG = "AvVpnServiceManager";
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static AvVpnServiceManager mInstance;
	private final Logger mLogger;
	private Activity mHomeActivity;
	private Context mAppContext;
	/**
	 * Guards bindService and unbindService so each happens at most once per bind/unbind pair.
	 */
	private boolean mIsBound;
	/**
	 * Set in onServiceConnected and cleared by stopVpnService and onServiceDisconnected;
	 * sendMessage silently drops messages while it is null.
	 */
	private AvVpnService mBoundService;

	/**
	 * Substrings or exact texts matched against error descriptions from the engine so they can be
	 * swapped for localized messages; a description containing genericError is never shown in a
	 * dialog or used as the fallback reason.
	 */
	private final String sslHandshakeFailure = "ssl handshake failure";
	private final String certAuthFailure = "SSL handshake for client certificate authentication failed";
	private final String sessionExpired = "Configuration requires shutdown at credential expiration";
	private final String decryptError = "decrypt error";
	private final String genericError = "error:00000000:lib(0):func(0):reason(0)";

	/**
	 * Parked-dialog state, written by showDialog when the activity cannot show it and consumed
	 * once by notifyOnResume; all three fields are guarded by mPausedDialogLock.
	 */
	private boolean mShowDialogOnResume = false;
	private DialogFragment mPausedDialog = null;
	private String mPausedDialogTag = null;
	private final Object mPausedDialogLock = new Object();
	/**
	 * Deferred actions that need an activity; notifyOnResume runs the VPN permission request first
	 * and runs the certificate chooser only when no permission request was pending.
	 */
	private boolean mPrepareAppForVpn = false;
	private boolean mSelectCertificateAlias = false;

	/**
	 * Per-session clone of the stored profile; decrypted or typed credentials live here, and
	 * notifyOnAuthSuccess and storeCredentials copy them back to the stored profile in AppState.
	 */
	private VPNConfiguration mVpnCnfg = null;

	private long mSessionStartTime = 0;
	private AvVpnServiceStatus mTunnelStatus = AvVpnServiceStatus.DISCONNECTED;
	/**
	 * True from the engine's init message until its start-tunnel reply; notifyOnDetectNetwork
	 * starts the tunnel only while this is set.
	 */
	private boolean mTunnelConnectMode = false;
	/**
	 * Set by startTunnel and cleared by refreshPersonalLinks, so admin profiles and bookmarks are
	 * loaded on the first start-tunnel reply after a tunnel request.
	 */
	private boolean mLoadPersonalLinks = false;
	/**
	 * When non-null, status changes are reported to this URL or as broadcasts, and showErrorDialog
	 * reports an "error" status instead of showing a dialog.
	 */
	private String mCallbackUrl = null;
	/**
	 * Chooses the endLogon flag of the disconnect message in stopSession.
	 */
	private boolean usingSamlAuth = false;
	/**
	 * Set by stopSession and cleared when a session starts or restarts; while set, engine errors
	 * neither show dialogs nor trigger fallback.
	 */
	private boolean userInitiatedDisconnect = false;

	/**
	 * Created in probeVpnServer and replaced by a key-manager-backed agent when client-certificate
	 * logon picks a certificate; every server call in the session goes through it.
	 */
	private LogonAgent logonAgent = null;
	/**
	 * Tunnel ID from the engine's init message; startTunnel uses it as the key input when
	 * encrypting the logon ID.
	 */
	private long vpnID = 0;
	private List<Realm> realmList = null;
	private Interrogation interrogation = null;
	private ConnectionState connectionState = null;
	private Logon logon = null;
	/**
	 * Counts credential panels met during authentication: a value of 1 selects the first
	 * credential set (username, password, domain); any other value selects the second set.
	 */
	private byte authServerCount = 0;
	/**
	 * Filled by onFailVerifyHostname during the TLS handshake and read by probeVpnServer when the
	 * probe fails with SSLPeerUnverifiedException.
	 */
	private Exception exception = null;
	/**
	 * Hex SHA-1 of the last single-message accept/ok prompt; when the same prompt comes back,
	 * sendAuthentication answers it without asking the user.
	 */
	private String aupMsgHash = null;
	/**
	 * Last tunnel configuration from the engine; onConnected and onVpnPreparationSuccess both read
	 * it, so it must arrive before the start-tunnel reply.
	 */
	private IPC_Tunnel_Config_Msg tunCnfgMsg = null;

	/**
	 * Pending client-certificate request and its continuation; notifyOnClientCertSelected fills
	 * the certificate and fires the callback.
	 */
	private ClientCertificate certificate = null;
	private ClientCertificate.Callback callback = null;

	/**
	 * Recurring interrogation interval in seconds and the time in milliseconds of the last posted
	 * result; both are zero when no recurring timer runs.
	 */
	private long epcUpdateInterval = 0;
	private long lastEpcUpdateTime = 0;
	private EpcUpdateTimer epcUpdateTimer = null;

	/**
	 * Set once a tunnel has started or a secure network was detected; it allows auto-reconnect in
	 * performFallback and cached credentials in sendAuthentication.
	 */
	private boolean mIsReconnectMode = false;
	/**
	 * Reason shown by performFallback when it does not reconnect; a null, empty or generic reason
	 * yields the unreachable-server message instead.
	 */
	private String mFallbackReason = null;
	private WorkplaceClient mPortalClient;
	private CancellationSignal mCancellationSignal;

	/**
	 * Monitor rows, read by position through GeneralRows and SessionRows values, so the add order
	 * in initConnectionInfo fixes what each index refers to.
	 */
	private final ArrayList<TunnelStat> generalInfoList = new ArrayList<>();
	private final ArrayList<TunnelStat> sessionInfoList = new ArrayList<>();
	private final ArrayList<TunnelStat> networkInfoList = new ArrayList<>();
	private final ArrayList<TunnelStat> statsInfoList = new ArrayList<>();
	private final ArrayList<TunnelStat> cipherInfoList = new ArrayList<>();
	private final ArrayList<TunnelStat> espCipherInfoList = new ArrayList<>();

	/**
	 * Cached pool for blocking server calls, database AsyncTasks, biometric callbacks and IPC
	 * sends; tasks on it may run in parallel.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();

	private AppState mAppState = null;
	/**
	 * Looper thread and its handler; engine messages and the delayed stop, reconnect and fallback
	 * runnables run on it in posting order.
	 */
	private Thread mLooper = null;
	private Handler mHandler = null;

	private final VpnNotificationManager mNotificationManager = VpnNotificationManager.getInstance();

	/**
	 * mHandler is assigned on the new thread after Looper.prepare, so it is usable only once that
	 * thread has started running.
	 */
	public AvVpnServiceManager() {
		mLogger = Logger.getInstance();
		(mLooper = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Looper.prepare();
					mLogger.logDebug(TAG, "AvVpnServiceManager Thread entering the loop");
					mHandler = new Handler();
					// Blocks here, dispatching posted runnables, until cleanUp quits this looper;
					// after that the graceful-exit line is logged.
					Looper.loop();
					mLogger.logDebug(TAG, "AvVpnServiceManager Thread exiting gracefully");
				} catch (Throwable t) {
					mLogger.logError(TAG, "AvVpnServiceManager Thread halted due to an error", t);
				}
			}
		}, TAG)).start();
	}

	public static AvVpnServiceManager getInstance() {
		if (mInstance == null) {
			mInstance = new AvVpnServiceManager();
		}
		return mInstance;
	}

	public Context getAppContext() {
		return mAppContext;
	}

	/**
	 * Also caches the AppState held by the application object; status updates and startSession
	 * read it, so this must run before either.
	 */
	public void setAppContext(final Context _appContext) {
		mAppContext = _appContext;
		mAppState = ((MobileConnectApplication)mAppContext.getApplicationContext()).getAppState();
	}

	public Activity getHomeActivity() {
		return mHomeActivity;
	}

	public void setHomeActivity(final Activity homeActivity) {
		mHomeActivity = homeActivity;
	}

	public void executeOnExecutor(final Runnable command) {
		executor.execute(command);
	}

	/**
	 * Quitting the looper ends the thread's loop; mHandler is left null, so anything that later
	 * posts to it needs a fresh setup.
	 */
	public void cleanUp() {
		if (mHandler != null) {
			mHandler.getLooper().quit();
			mHandler = null;
		}
		mLooper = null;
	}

	/**
	 * Ends the server-side logon asynchronously when one exists, then resets every session field
	 * and clears the monitor rows. The endLogon request is built from logonAgent before the field
	 * is nulled, so the request still reaches the old agent's location.
	 */
	private synchronized void cleanUpSession() {
		if (logonAgent != null) {
			if (logon != null) {
				logonAgent.getAuthAPI().endLogon(logonAgent.getLocation().toString()).enqueue(new Callback<ELogon>() {
					@Override
					public void onResponse(final Call<ELogon> call, final Response<ELogon> response) {
						mLogger.logDebug(TAG, "EndLogon Status: "+response.code());
						ELogon eLogon = response.body();
						// A non-blank location in the endLogon reply is opened in the in-app
						// browser, flagged as a SAML logout.
						if ((eLogon != null) && (eLogon.getLocation() != null) && (!eLogon.getLocation().isBlank())) {
							Intent i = new Intent(mAppContext, AvBrowserActivity.class);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.putExtra("url", eLogon.getLocation());
							i.putExtra("SAMLLogout", true);
							mAppContext.startActivity(i);
						}
					}

					@Override
					public void onFailure(final Call<ELogon> call, final Throwable t) {
						call.cancel();
					}
				});
			}
			logonAgent = null;
		}
		mVpnCnfg = null;
		mSessionStartTime = 0;
		mTunnelStatus = AvVpnServiceStatus.DISCONNECTED;
		mTunnelConnectMode = false;
		mLoadPersonalLinks = false;
		mCallbackUrl = null;
		usingSamlAuth = false;
		vpnID = 0;
		realmList = null;
		interrogation = null;
		connectionState = null;
		logon = null;
		authServerCount = 0;
		exception = null;
		aupMsgHash = null;
		tunCnfgMsg = null;
		certificate = null;
		callback = null;
		// Also cancels the recurring interrogation timer, so no interrogation outlives the
		// session.
		resetEpcUpdateTimer();

		MCFilesAuth.getInstance().reset();

		generalInfoList.clear();
		sessionInfoList.clear();
		networkInfoList.clear();
		statsInfoList.clear();
		cipherInfoList.clear();
		espCipherInfoList.clear();

	}

	/**
	 * Dropping logon makes resumeSession begin a new logon, and zeroing the count makes the next
	 * credential panel use the first credential set again.
	 */
	private void resetAuth() {
		logon = null;
		authServerCount = 0;
	}

	/**
	 * Zeroing the interval also keeps notifyOnTunnelStatus from firing a missed update.
	 */
	private void resetEpcUpdateTimer() {
		epcUpdateInterval = 0;
		lastEpcUpdateTime = 0;
		if (epcUpdateTimer != null) {
			mLogger.logDebug(TAG, "Stopping RecurEPC Timer ...");
			epcUpdateTimer.cancel();
			epcUpdateTimer = null;
		}
	}

	/**
	 * Seeds four general rows and seven session rows with blank or "n/a" values; later steps
	 * overwrite them by index, which relies on cleanUpSession having emptied the lists first.
	 */
	private void initConnectionInfo() {
		generalInfoList.add(new TunnelStat(mAppContext.getString(R.string.connection), ""));
		generalInfoList.add(new TunnelStat(mAppContext.getString(R.string.server), ""));
		generalInfoList.add(new TunnelStat(mAppContext.getString(R.string.server_ip), mAppContext.getString(R.string.common_na)));
		generalInfoList.add(new TunnelStat(mAppContext.getString(R.string.status), ""));

		sessionInfoList.add(new TunnelStat(mAppContext.getString(R.string.realm), mAppContext.getString(R.string.common_na)));
		sessionInfoList.add(new TunnelStat(mAppContext.getString(R.string.community), mAppContext.getString(R.string.common_na)));
		sessionInfoList.add(new TunnelStat(mAppContext.getString(R.string.zone), mAppContext.getString(R.string.common_na)));
		sessionInfoList.add(new TunnelStat(mAppContext.getString(R.string.pda), ""));
		sessionInfoList.add(new TunnelStat(mAppContext.getString(R.string.redirection_mode), ""));
		sessionInfoList.add(new TunnelStat(mAppContext.getString(R.string.transport), ""));
		sessionInfoList.add(new TunnelStat(mAppContext.getString(R.string.compression), ""));

	}

	/**
	 * Starts a fresh session in a fixed order: clean up, seed rows, set DETECTING, and clone the
	 * stored profile. A profile with biometric credentials and a stored encrypted password goes
	 * through the fingerprint prompt first; any other profile goes straight to the server probe.
	 */
	public void startSession(final String rid, final String _callbackUrl) {
		cleanUpSession();
		initConnectionInfo();
		setVpnServiceStatus(AvVpnServiceStatus.DETECTING);
		// The clone lets session edits (typed passwords, chosen realm) stay out of the stored
		// profile until authentication succeeds.
		mVpnCnfg = mAppState.getVpnConfig().clone();

		generalInfoList.get(GeneralRows.Configuration.value()).setValue(mVpnCnfg.getDisplayName());
		generalInfoList.get(GeneralRows.Server.value()).setValue(mVpnCnfg.getHostAddress());

		// A non-empty rid makes a logon that points at an existing server logon, e.g. rid "abc"
		// gives location "/__api__/logon/abc"; resumeSession then asks for its connection state
		// before any new logon.
		if ((rid != null) && (!rid.isEmpty())) {
			logon = new Logon();
			logon.setSubauthenticate(true);
			logon.setLogonid(rid);
			logon.setLocation("/__api__/logon/"+rid);
		}
		if ((_callbackUrl != null) && (!_callbackUrl.isEmpty())) {
			mCallbackUrl = _callbackUrl;
		}

		userInitiatedDisconnect = false;
		// Check if fingerprint authentication or credential store is enabled
		String password = mVpnCnfg.getPassword();
		if ((mVpnCnfg.isBiometricCreds()) && (password != null) && (!password.isEmpty())) {
			showFingerprintDialog();
		} else {
			// Check if server is reachable via HTTPS
			probeVpnServer(mVpnCnfg.getHostAddress(), AvVpnServiceStatus.CONNECTING);
		}
	}

	/**
	 * Keeps mVpnCnfg and any logon, so reconnecting can resume the old server session; it probes
	 * with RECONNECTING and is run by rReconnectSession.
	 */
	private void restartSession() {
		setVpnServiceStatus(AvVpnServiceStatus.DETECTING);
		userInitiatedDisconnect = false;
		// Check if server is reachable via HTTPS
		probeVpnServer(mVpnCnfg.getHostAddress(), AvVpnServiceStatus.RECONNECTING);
	}

	public void stopSession() {
		stopSession(null);
	}

	/**
	 * The status is sampled before it changes to DISCONNECTING. In SUSPENDED or SECURE_NETWORK no
	 * tunnel is up, so the service is stopped after 1 s. In any other state a disconnect message
	 * goes to the engine and the 10 s stop acts as a fallback that notifyOnDisconnect cancels when
	 * the engine answers.
	 */
	public void stopSession(final String _callbackUrl) {
		boolean requiresFallbackStop = ((mTunnelStatus == AvVpnServiceStatus.SUSPENDED) || (mTunnelStatus == AvVpnServiceStatus.SECURE_NETWORK));
		setVpnServiceStatus(AvVpnServiceStatus.DISCONNECTING);
		userInitiatedDisconnect = true;
		if ((_callbackUrl != null) && (!_callbackUrl.isEmpty())) {
			mCallbackUrl = _callbackUrl;
		}
		// Cancels a pending auto-reconnect so a stop during SUSPENDED stays stopped.
		mHandler.removeCallbacks(rReconnectSession);
		if (requiresFallbackStop) {
			mHandler.postDelayed(rStopService, 1000);
		} else {
			// Flag 1 asks the engine to end the logon as well, used for SAML sessions; it is 0 for
			// all others.
			byte endLogon = (usingSamlAuth ? (byte)1 : (byte)0);
			// Disconnect message
			sendMessage(MessageConstants.CTIPCDisconnect, new IPC_Disconnect_Msg(endLogon));
			mHandler.postDelayed(rStopService, 10000);
		}
	}

	/**
	 * Runs on the looper thread: stop the service, then report the disconnect and clean up the
	 * session.
	 */
	Runnable rStopService = new Runnable() {
		@Override
		public void run() {
			stopVpnService();
			onDisconnect();
		}
	};

	Runnable rReconnectSession = new Runnable() {
		@Override
		public void run() {
			restartSession();
		}
	};

	/**
	 * Starts the service in the foreground and binds it; the connection callback then hands it
	 * logonAgent, so the agent must exist first, which probeVpnServer ensures.
	 */
	private void startVpnService() {
		Intent intent = new Intent(mAppContext, AvVpnService.class);
		ContextCompat.startForegroundService(mAppContext, intent);
		doBindService();
	}

	/**
	 * Asks the bound service to stop, unbinds, stops the service by intent, drops the reference
	 * and stops the Workplace client if one runs.
	 */
	private void stopVpnService() {
		if (mBoundService != null) {
			mBoundService.stopService();
		}
		doUnbindService();
		Intent intent = new Intent(mAppContext, AvVpnService.class);
		mAppContext.stopService(intent);
		mBoundService = null;
		if(mPortalClient!=null) {
			mPortalClient.stop();
			mPortalClient = null;
		}
	}
	/**
	 * Unlocks stored credentials with a biometric prompt. The prompt's crypto object wraps the
	 * key-store cipher, and a successful match lets fingerprintDecrypt open the stored password.
	 * Success, failure and cancel all lead back to probeVpnServer with CONNECTING, except an
	 * authentication error, which disconnects.
	 */
	public void showFingerprintDialog() {
		mLogger.logDebug(TAG, "showFingerprintDialog()");
		Cipher cipher = KeyStoreHelper.getInstance().initFingerprintCipher();
		if (cipher != null) {

			final BiometricPrompt biometricPrompt = new BiometricPrompt.Builder(mAppContext)
					.setTitle(mAppContext.getString(R.string.sraLogin))
					.setSubtitle(mAppContext.getString(R.string.fingerprint_description))
					.setDescription(mAppContext.getString(R.string.fingerprint_auth_hint_no_domain, mVpnCnfg.getHostAddress(), mVpnCnfg.getUsername()))
					.setNegativeButton(mAppContext.getString(R.string.common_cancel), executor,
							(dialog, which) -> onFingerprintCancelled())
					.build();

			mCancellationSignal = new CancellationSignal();
			mCancellationSignal.setOnCancelListener(() -> mLogger.logInfo(TAG, "Biometric cancelled via signal"));

			biometricPrompt.authenticate(
					new BiometricPrompt.CryptoObject(cipher),
					mCancellationSignal,
					executor,
					new BiometricPrompt.AuthenticationCallback() {
						@Override
						public void onAuthenticationError(int errorCode, CharSequence errString) {
							super.onAuthenticationError(errorCode, errString);
							onFingerprintDisconnected();
						}

						@Override
						public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
							super.onAuthenticationSucceeded(result);
							KeyStoreHelper helper = KeyStoreHelper.getInstance();
							try {
								BiometricPrompt.CryptoObject cryptoObject = result.getCryptoObject();
								if (cryptoObject != null) {
									String decryptedData =
											helper.fingerprintDecrypt(mVpnCnfg.getPassword(), cryptoObject.getCipher());
									if (decryptedData != null) {
										// The decrypted value holds both passwords joined by
										// "@@@", as written by storeCredentials; "p1@@@p2" gives
										// p1 and p2, while "p1@@@" gives one element because split
										// drops trailing empty strings, so password2 becomes null.
										String[] passwords = decryptedData.split("@@@");
										mVpnCnfg.setPassword((passwords.length > 0) ? passwords[0] : null);
										mVpnCnfg.setPassword2((passwords.length > 1) ? passwords[1] : null);
									}
								}
								// Runs even when the result has no crypto object, in which case
								// mVpnCnfg keeps the values it had.
								onFingerprintAuthenticated(mVpnCnfg);
							} catch (Exception e) {
								// Decryption failure recreates the keys and continues without
								// stored passwords, so the user types them.
								mLogger.logError(TAG, "failed to decrypt fingerprint credentials", e);
								// Recreate the fingerprint keys
								try {
									helper.createFingerprintKeys(mAppContext);
								} catch (Exception ex) {
									mLogger.logError(TAG, ex);
								}
								onFingerprintCancelled();
							}
						}
					});
		} else {
			// No usable fingerprint cipher, recreate the fingerprint keys
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						KeyStoreHelper helper = KeyStoreHelper.getInstance();
						helper.createFingerprintKeys(mAppContext);
					} catch (Exception e) {
						mLogger.logError(TAG, e);
					}
					return null;
				}
			}.executeOnExecutor(executor);
			// With no usable cipher the session goes on at once without stored passwords, while
			// the keys are rebuilt on the executor for later sessions.
			onFingerprintCancelled();
		}
	}

	@Override
	public void onFingerprintAuthenticated(final VPNConfiguration vpnCnfg) {
		mVpnCnfg = vpnCnfg;
		// Check if server is reachable via HTTPS
		probeVpnServer(mVpnCnfg.getHostAddress(), AvVpnServiceStatus.CONNECTING);
	}

	/**
	 * Clears both passwords so the still-encrypted stored values are never sent as credentials,
	 * then keeps connecting.
	 */
	@Override
	public void onFingerprintCancelled() {
		mVpnCnfg.setPassword(null);
		mVpnCnfg.setPassword2(null);
		probeVpnServer(mVpnCnfg.getHostAddress(), AvVpnServiceStatus.CONNECTING);  // Continue connecting
	}

	@Override
	public void onFingerprintDisconnected() {
		onDisconnect();
	}

	/**
	 * Probes the server's API version on the executor. A version means the server is reachable:
	 * set the new status, then start the service or, if it is already bound, resume the logon on
	 * this worker. A certificate problem shows the certificate dialog, and anything else goes to
	 * performFallback.
	 */
	private void probeVpnServer(final String hostAddress, final AvVpnServiceStatus newStatus) {
		if (logonAgent == null) {
			logonAgent = new LogonAgent(hostAddress, Util.getLogLevel(mAppContext));
		} else {
			// A reused agent only refreshes its DNS cache, so it keeps its location and key
			// managers across reconnects.
			logonAgent.updateDnsCache();
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				APIVersion apiVersion = null;
				ServerCertException serverCertException = null;
				try {
					Pair<APIVersion,Integer> result = logonAgent.getAPIVersion();
					apiVersion = result.first;
					int status = result.second;
					mLogger.logDebug(TAG, "Version Status: " + status);
				} catch (ConnectException | SocketTimeoutException | UnknownHostException e) {
					// Connection, timeout and DNS failures leave serverCertException null and
					// mFallbackReason untouched, which leads to fallback.
					mLogger.logError(TAG, e.getMessage());
				} catch (Exception ex) {
					mFallbackReason = ex.getMessage();
					if (ex instanceof ServerCertHostnameMismatchException) {
						serverCertException = (ServerCertException) ex;
					} else if (ex instanceof SSLPeerUnverifiedException) {
						// SSLPeerUnverifiedException carries no certificate, so the mismatch
						// recorded earlier by onFailVerifyHostname is used; if nothing was
						// recorded the cast yields null and the probe falls back.
						serverCertException = (ServerCertException) exception;
					} else {
						// Any other exception is searched for a handshake certificate error; a
						// null result leads to fallback with the exception's message as reason.
						serverCertException = ServerCertException.retrieveFromSSLHandShakeException(ex);
					}
				}
				if (apiVersion != null) {
					setVpnServiceStatus(newStatus);
					if (mBoundService == null) {
						startVpnService();
					} else {
						resumeSession();
					}
				} else if (serverCertException != null) {
					showServerCertDialog(hostAddress, serverCertException, newStatus);
				} else {
					performFallback();
				}

			}
		});
	}

	/**
	 * Called by the trust manager on a hostname mismatch; the stored exception is consumed by the
	 * next failed probe.
	 */
	@Override
	public void onFailVerifyHostname(final String hostName, final CertDetails serverCert) {
		exception = new ServerCertHostnameMismatchException(hostName, serverCert);
	}

	/**
	 * Shows the server-certificate warning and re-probes after accept. The port and IPv6 brackets
	 * are stripped to get a bare hostname: "host:443" gives "host", "[::1]:443" gives "[::1]" and
	 * then "::1", and "[::1]" gives "::1".
	 */
	private void showServerCertDialog(
			final String server,
			final ServerCertException exp,
			final AvVpnServiceStatus newStatus) {
		mLogger.logWarn(TAG, "Certificate warning for '" + server + "': " + exp.getCertErrorMessage());
		int index;
		String host;
		if ((!server.startsWith("[") || !server.endsWith("]")) && (index = server.lastIndexOf(":")) != -1) {
			host = server.substring(0, index);
		} else {
			host = server;
		}
		if (host.startsWith("[") && host.endsWith("]")) {
			host = host.substring(1, host.length() - 1);
		}
		final String hostname = host;
		final CertDetails cert = exp.getServerCert();
		DialogFragment certDialog = CertDialog.newInstance(new CertDialogListener() {
			@Override
			public void onRejectCertificate(final short syncID, final X509Certificate x509Cert) {
				onDisconnect();
			}

			@Override
			public void onAcceptCertificate(final short syncID, final X509Certificate x509Cert) {
				// Accepting marks the certificate for the raw server string, the bare hostname and
				// the alternate host from the exception, skipping duplicates, and then probes
				// again with the same target status.
				cert.acceptForServer(server);
				if (!hostname.equals(server)) {
					cert.acceptForServer(hostname);
				}
				String altHostName = exp.getHost();
				if ((altHostName != null) && (!altHostName.isBlank()) && (!(altHostName.equals(server)))
						&& (!(altHostName.equals(hostname)))) {
					cert.acceptForServer(altHostName);
				}
				probeVpnServer(mVpnCnfg.getHostAddress(), newStatus);
			}

			@Override
			public void onTrustCertificateAlways(final short syncID, final X509Certificate x509Cert) {
				// Always-trust stores the certificate persistently for the server string and bare
				// hostname, while the alternate host gets the same session-only acceptance as in
				// the accept path.
				cert.alwaysTrustForServer(server, mAppContext);
				if (!hostname.equals(server)) {
					cert.alwaysTrustForServer(hostname, mAppContext);
				}
				String altHostName = exp.getHost();
				if ((altHostName != null) && (!altHostName.isBlank()) && (!(altHostName.equals(server)))
						&& (!(altHostName.equals(hostname)))) {
					cert.acceptForServer(altHostName);
				}
				probeVpnServer(mVpnCnfg.getHostAddress(), newStatus);
			}
		}, cert, exp.getCertError());
		showDialog(certDialog, "CertDialog", mAppContext.getString(R.string.security_warning));
	}

	/**
	 * Called when the home activity resumes: shows a parked dialog once, then runs at most one
	 * deferred action, with the VPN permission request taking precedence over certificate
	 * selection.
	 */
	public void notifyOnResume() {
		synchronized (mPausedDialogLock) {
			if (mShowDialogOnResume && (mPausedDialog != null)) {
				mPausedDialog.show(mHomeActivity.getFragmentManager(), mPausedDialogTag);
				mShowDialogOnResume = false;
			}
		}
		if (mPrepareAppForVpn) {
			mPrepareAppForVpn = false;
			prepareAppForVpn();
		} else if (mSelectCertificateAlias) {
			mSelectCertificateAlias = false;
			selectCertificateAlias();
		}
	}

	/**
	 * The show call throws IllegalStateException when the activity cannot take fragment
	 * transactions; the dialog is then parked and the app brought forward. Only one dialog can be
	 * parked, so a second one replaces the first.
	 */
	private void showDialog(final DialogFragment dialog, final String tag, final String title) {
		if ((mHomeActivity != null) && (mHomeActivity.getFragmentManager() != null)) {
			try {
				dialog.show(mHomeActivity.getFragmentManager(), tag);
				return;
			} catch (IllegalStateException e) {
				// Process is not in foreground
			}
		}
		mLogger.logInfo(TAG, "App in background mode, bring app to foreground");
		synchronized (mPausedDialogLock) {
			mPausedDialog = dialog;
			mPausedDialogTag = tag;
			mShowDialogOnResume = true;
		}
		bringAppToForeground();
	}

	private void bringAppToForeground() {
		Intent intent = getAppIntent();
		mAppContext.startActivity(intent);
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP returns to an existing HomeActivity rather than stacking a new one;
	 * NEW_TASK is needed because the start comes from a non-activity context.
	 */
	private Intent getAppIntent() {
		Intent intent = new Intent(mAppContext, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	private synchronized void doBindService() {
		if (!mIsBound) {
			mLogger.logInfo(TAG, "doBindService");
			Intent intent = new Intent(mAppContext, AvVpnService.class);
			mAppContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			mIsBound = true;
		}
	}

	private synchronized void doUnbindService() {
		if (mIsBound) {
			mLogger.logInfo(TAG, "doUnbindService");
			mAppContext.unbindService(mConnection);
			mIsBound = false;
		}
	}

	/**
	 * The service is started with logonAgent only after binding completes, so the tunnel engine
	 * gets the agent that did the probe.
	 */
	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder localBinder) {
			mBoundService = ((AvVpnServiceBinder) localBinder).getVpnService();
			// start vpn connection only when AVVpnService is bound
			mBoundService.setVpnServiceListener(AvVpnServiceManager.this);
			mBoundService.startService(logonAgent);
		}
		@Override
		public void onServiceDisconnected(final ComponentName className) {
			mBoundService = null;
		}
	};

	private void showErrorDialog(final String message) {
		showErrorDialog(mAppContext.getString(R.string.generic_error), 0, message);
	}

	/**
	 * With a callback URL set, the error goes there as status "error" with this code instead of a
	 * dialog; if no activity can show the dialog, it becomes notification 2.
	 */
	private void showErrorDialog(final String title, final long errorCode, final String message) {
		mLogger.logError(TAG, message);
		if (mCallbackUrl != null) {
			notifyTunnelStatus("error", errorCode, message);
			return;
		}
		if ((mHomeActivity != null) && (mHomeActivity.getFragmentManager() != null)) {
			DialogFragment dialog = ErrorDialog.newInstance(title, message);
			try {
				dialog.show(mHomeActivity.getFragmentManager(), "ErrorDialog");
				return;
			} catch (IllegalStateException e) {
				// Process is not in foreground
			}
		}

		mLogger.logInfo(TAG, "App in background mode, notify user");
		mNotificationManager.notify(2, System.currentTimeMillis(), title,
				message);

	}

	/**
	 * Fragments are found by ViewPager tags "android:switcher:<pager id>:<position>", with
	 * position 0 for the connection page and 1 for the monitor page; fragments without a view are
	 * skipped.
	 */
	private void updateUIState(AppState.UiState state) {
		mAppState.setAppUIState(state);
		if (mHomeActivity != null) {
			ConnectionFragment connectionFragment =  (ConnectionFragment)mHomeActivity.getFragmentManager().
					findFragmentByTag("android:switcher:" + R.id.pager + ":0");
			if((connectionFragment!=null)&&(connectionFragment.getView()!=null)) {
				connectionFragment.updateUIState(state);
			}
			MonitorFragment frag = (MonitorFragment) mHomeActivity.getFragmentManager()
					.findFragmentByTag("android:switcher:" + R.id.pager + ":1");
			if((frag !=null)&&(frag.getView()!=null)) {
				 frag.onRecieveTunnelUpdate(state);
			}
		}
	}

	/**
	 * Acts only when the requested visibility differs from AppState or forceUpdate is set, so
	 * repeated status changes don't redraw bookmarks.
	 */
	public void showWorkplace(boolean show, boolean forceUpdate) {
		if((mAppState.isPortalEnabled()!=show || forceUpdate)) {
			mAppState.setPortalEnabled(show);
			if (mHomeActivity != null) {
				ConnectionFragment connectionFragment = (ConnectionFragment) mHomeActivity.getFragmentManager().
						findFragmentByTag("android:switcher:" + R.id.pager + ":0");
				if ((connectionFragment != null) && (connectionFragment.getView() != null)) {
					connectionFragment.showBookmarks(show);
				}
			}
		}
	}

	public boolean isDeviceAuthorization() {
		return ((connectionState != null) && (connectionState.isShowDataPrivacyWarning()));
	}

	public String getDataPrivacyWarning() {
		return ((connectionState != null) ? connectionState.getDataPrivacyWarning() : null);
	}

	/**
	 * Fills the monitor rows for a live tunnel from the start-tunnel reply and the stored tunnel
	 * configuration, then refreshes the stats view and reports "connected".
	 */
	private void onConnected(final IpcObject ipcMsg) {
		setVpnServiceStatus(AvVpnServiceStatus.CONNECTED);
		updateUIState(AppState.UiState.CONNECTED);
		mSessionStartTime = System.currentTimeMillis();
		IPC_Start_Tunnel_Msg msg = (IPC_Start_Tunnel_Msg) ipcMsg;
		String srvrIP = tunCnfgMsg.getRemoteAddress();
		// The Proxy row is set only when the engine's remote address is not part of the configured
		// host string.
		if ((srvrIP != null) && (!mVpnCnfg.getHostAddress().contains(srvrIP))) {
			generalInfoList.get(GeneralRows.Proxy.value()).setValue(srvrIP);
		}
		String loginGroup = mVpnCnfg.getLoginGroup();
		if ((loginGroup == null) || (loginGroup.isEmpty()))  {
			loginGroup = mAppContext.getString(R.string.common_na);
		}
		sessionInfoList.get(SessionRows.LoginGroup.value()).setValue(loginGroup);
		sessionInfoList.get(SessionRows.Redirection.value()).setValue(GUIUtil.getRedirctionMode(mAppContext, tunCnfgMsg.getMode()));
		sessionInfoList.get(SessionRows.Transport.value()).setValue(mAppContext.getString(R.string.esp_mode_null));
		sessionInfoList.get(SessionRows.Compression.value()).setValue(mAppContext.getString(msg.isZEnabled() ? R.string.enabled : R.string.disabled));

		// Cleared first, so a reconnect in the same session doesn't duplicate rows.
		networkInfoList.clear();
		// Only the first row of each group is labelled; two DNS servers a and b give ("DNS
		// servers", a) and ("", b).
		boolean firstElement = true;


		if(tunCnfgMsg.getVpnAddressList()!=null) {
			for(String IP:tunCnfgMsg.getVpnAddressList()) {
				String label = "";
				if(firstElement) {
					label = mAppContext.getString(R.string.client_ip);
				}
				networkInfoList.add(new TunnelStat(label, IP));
				firstElement = false;
			}
		}

		networkInfoList.add(new TunnelStat(mAppContext.getString(R.string.mtu), String.valueOf(tunCnfgMsg.getMtu())));

		firstElement = true;
		if((tunCnfgMsg.getDnsServerList()!=null)) {
			for(String dns:tunCnfgMsg.getDnsServerList()) {
				String label = "";
				if(firstElement) {
					label = mAppContext.getString(R.string.dnsServers);
				}
				networkInfoList.add(new TunnelStat(label, dns));
				firstElement = false;
			}
		}

		firstElement = true;
		if((tunCnfgMsg.getDnsSuffixList()!=null)) {
			for(String dnsSuffix:tunCnfgMsg.getDnsSuffixList()) {
				String label = "";
				if(firstElement) {
					label = mAppContext.getString(R.string.dnsSuffixes);
				}
				networkInfoList.add(new TunnelStat(label, dnsSuffix));
				firstElement = false;
			}
		}

		if(msg.isRIPEnabled()) {
			networkInfoList.add(new TunnelStat(mAppContext.getString(R.string.ra_proxy),
					mAppContext.getString(R.string.enabled)));
		}

		cipherInfoList.clear();
		IpcCipherDetails cd = msg.getCipherDetails();
		if(cd != null) {
			cipherInfoList.add(new TunnelStat(mAppContext.getString(R.string.cipher_name), cd.getName()));
			cipherInfoList.add(new TunnelStat(mAppContext.getString(R.string.cipher_protocol), cd.getProto()));
			cipherInfoList.add(new TunnelStat(mAppContext.getString(R.string.cipher_auth), cd.getAuth()));
			String ec = cd.getEC();
			// The elliptic curve row is added only when the cipher reports a non-empty curve.
			if( (ec != null) && (!ec.isEmpty())) {
				cipherInfoList.add(new TunnelStat(mAppContext.getString(R.string.cipher_elliptic_curve), ec));
			}
			cipherInfoList.add(new TunnelStat(mAppContext.getString(R.string.cipher_key_exchange), cd.getKeyEx()));
			cipherInfoList.add(new TunnelStat(mAppContext.getString(R.string.cipher_key_exchange_bits), cd.getKeyExBts()));
			cipherInfoList.add(new TunnelStat(mAppContext.getString(R.string.cipher_encryption), cd.getEnc()));
			cipherInfoList.add(new TunnelStat(mAppContext.getString(R.string.cipher_mac), cd.getMac()));
		}

		// The transport row keeps the "null ESP" text unless ESP is enabled and details came with
		// it; with GCM the MAC row shows the AEAD label.
		espCipherInfoList.clear();
		IpcEspCipherDetails espCD = msg.getEspCipherDetails();
		if(msg.isEspEnabled() && espCD != null) {
			sessionInfoList.get(SessionRows.Transport.value()).setValue(GUIUtil.getEspMode(mAppContext, espCD.getMode()));
			espCipherInfoList.add(new TunnelStat(mAppContext.getString(R.string.esp_cipher), GUIUtil.getEspCipher(mAppContext, espCD.getName())));
			espCipherInfoList.add(new TunnelStat(mAppContext.getString(R.string.esp_mac), espCD.isGCMEnabled() ? mAppContext.getString(R.string.esp_mac_aead) : GUIUtil.getEspMac(mAppContext, espCD.getMac())));
		}
		updateStats();
		notifyTunnelStatus("connected", 0, null);
	}

	/**
	 * Ends a session for the UI and applies the stored credential policy. If credentials are
	 * disabled, all six credential fields are cleared in memory and written as empty strings to
	 * the database. If credentials are not remembered, only the in-memory passwords are cleared.
	 * The disconnect is then reported and the session cleaned up.
	 */
	public void onDisconnect() {
		setVpnServiceStatus(AvVpnServiceStatus.DISCONNECTED);
		updateUIState(AppState.UiState.DEFAULT);
		mIsReconnectMode = false;
		mFallbackReason = null;
		VPNConfiguration vpnCnfg = mAppState.getVpnConfig();
		if (vpnCnfg != null) {
			if (vpnCnfg.isDisableCreds()) {
				vpnCnfg.setUsername(null);
				vpnCnfg.setPassword(null);
				vpnCnfg.setDomain(null);
				vpnCnfg.setUsername2(null);
				vpnCnfg.setPassword2(null);
				vpnCnfg.setDomain2(null);
				ContentValues values = new ContentValues();
				values.put("username", "");
				values.put("password", "");
				values.put("domain", "");
				values.put("username2", "");
				values.put("password2", "");
				values.put("domain2", "");
				vpnCnfg.update(values, mAppContext.getContentResolver());
			} else if (!vpnCnfg.isRememberCreds()) {
				vpnCnfg.setPassword(null);
				vpnCnfg.setPassword2(null);
			}
		}
		notifyTunnelStatus("disconnected", 0, null);
		cleanUpSession();
	}

	/**
	 * Auto-reconnect happens only when the setting is on and the session had a live tunnel
	 * (mIsReconnectMode); it shows SUSPENDED and restarts after 5 s. Otherwise the server's
	 * reason, or the unreachable message, is shown and the session ends.
	 */
	private void performFallback() {
		mLogger.logDebug(TAG, "performFallback() ...");
		if (Util.isAutoReconnect(mAppContext) && (mIsReconnectMode)) {
			mLogger.logInfo(TAG, "AutoReconnect is enabled, reconnecting session in 5 seconds ...");
			setVpnServiceStatus(AvVpnServiceStatus.SUSPENDED);
			mHandler.postDelayed(rReconnectSession, 5000);
		} else {
			mLogger.logError(TAG, "AutoReconnect is disabled, disconnecting session ...");
			if ((mFallbackReason != null) && (!mFallbackReason.isEmpty()) && !(mFallbackReason.contains(genericError)) ) {
				showErrorDialog(mAppContext.getString(R.string.server_error), 0, mFallbackReason);
			} else {
				showErrorDialog(mAppContext.getString(R.string.ERROR_UNREACHABLE, mAppState.getVpnConfig().getHostAddress()));
			}
			onDisconnect();
		}
	}

	/**
	 * A non-null intent means the user must still grant VPN permission, and without an activity
	 * the request waits for notifyOnResume; a null intent goes straight to establishing the
	 * tunnel.
	 */
	public void prepareAppForVpn() {
		Intent intent = AvVpnService.prepare(mAppContext);
		if (intent != null) {
			if (mHomeActivity == null) {
				mPrepareAppForVpn = true;
				bringAppToForeground();
			} else {
				mPrepareAppForVpn = false;
				try {
					mHomeActivity.startActivityForResult(intent, HomeActivity.REQUEST_CODE_AV_SYS_PREPARE_VPN);
				} catch (ActivityNotFoundException e) {
					mLogger.logError(TAG, e);
					onVpnPreparationFailure();
				}
			}
		} else {
			onVpnPreparationSuccess();
		}
	}

	/**
	 * -1 counts as success; every other result code fails the session with an access-denied error.
	 */
	public void onVpnPreparationResult(final int resultCode) {
		if (resultCode == -1) {
			onVpnPreparationSuccess();
		} else {
			onVpnPreparationFailure();
		}
	}

	/**
	 * Hands the stored tunnel configuration and profile name to the service; if the service has
	 * gone away meanwhile, the session is stopped.
	 */
	private void onVpnPreparationSuccess() {
		if (mBoundService != null) {
			mBoundService.establishTunnel(tunCnfgMsg, mVpnCnfg.getDisplayName());
		} else {
			stopSession();
		}
	}

	private void onVpnPreparationFailure() {
		stopSession();
		showErrorDialog(mAppContext.getString(R.string.ERROR_VPN_ACCESS_DENIED));
	}

	/**
	 * Upserts one admin profile per tunnel connection, matched on config type, name, host and
	 * realm; an update that touches no row becomes an insert.
	 */
	private void createVPNConfigurations(final List<TunnelConnection> tunnelConnections) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
				ContentResolver cr = mAppContext.getContentResolver();
				for (TunnelConnection tc : tunnelConnections) {
					ContentValues values = new ContentValues();
					values.put("type", VPNConfiguration.AppType.SMA1000.value());
					values.put("configtype", VPNConfiguration.ConfigType.ADMIN.value());
					values.put("name", tc.getTitle());
					values.put("hostaddress", tc.getAppliance());
					values.put("logingroup", tc.getRealmName());
					String[] selectionArgs = {
							Integer.toString(VPNConfiguration.ConfigType.ADMIN.value()),
							tc.getTitle(),
							tc.getAppliance(),
							tc.getRealmName()
					};
					int updated = cr.update(VpnProfileTable.CONTENT_URI, values,
							"((configtype=?) AND (name=?) AND (hostaddress=?) AND (logingroup=?))", selectionArgs);
					if (updated == 0) {
						cr.insert(VpnProfileTable.CONTENT_URI, values);
					}
				}
				return null;
			}
		}.executeOnExecutor(executor);
	}

	/**
	 * Deletes every admin profile except the one currently in use, matched by its _id.
	 */
	private void removeAllAdminConfigurations() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
				ContentResolver cr = mAppContext.getContentResolver();
				String[] selectionArgs = {Integer.toString(VPNConfiguration.ConfigType.ADMIN.value()), Integer.toString(mAppState.getVpnConfig().getID())};
				cr.delete(VpnProfileTable.CONTENT_URI, "((configtype=?) AND (_id!=?))", selectionArgs);
				return null;
			}
		}.executeOnExecutor(executor);
	}

	/**
	 * Deletes admin profiles, and their cached certificate rows, that match no tunnel connection
	 * on name, host and realm; the profile in use is kept. The loop runs backwards so remove(i)
	 * doesn't shift entries still to be visited.
	 */
	private void removeMissingAdminConfigurations(final List<TunnelConnection> tunnelConnections) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
				List<VPNConfiguration> vpnCnfgList = new ArrayList<>();
				ContentResolver cr = mAppContext.getContentResolver();
				String[] selectionArgs = {Integer.toString(VPNConfiguration.ConfigType.ADMIN.value())};
				Cursor cursor = cr.query(VpnProfileTable.CONTENT_URI, VpnProfileTable.PROJECTION,
						"(configtype=?)", selectionArgs, "name COLLATE LOCALIZED ASC");

				if (cursor != null) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						vpnCnfgList.add(VpnProfileTable.getVPNConfiguration(cursor));
						cursor.moveToNext();
					}
					cursor.close();
				}

				for (int i = vpnCnfgList.size() - 1; i >= 0; i--) {
					VPNConfiguration vpnCnfg = vpnCnfgList.get(i);
					if (vpnCnfg.getID() != mAppState.getVpnConfig().getID()) {
						boolean remove = true;
						for (TunnelConnection tc : tunnelConnections) {
							if ((vpnCnfg.getDisplayName().equals(tc.getTitle()))
									&& (vpnCnfg.getHostAddress().equals(tc.getAppliance()))
									&& (vpnCnfg.getLoginGroup().equals(tc.getRealmName()))) {
								remove = false;
								break;
							}
						}
						if (remove) {
							vpnCnfgList.remove(i);
							String[] delArgs = {Integer.toString(vpnCnfg.getID())};
							cr.delete(CertificateTable.CONTENT_URI, "(vpnid=?)", delArgs);
							String[] args = {Integer.toString(vpnCnfg.getID()), vpnCnfg.getDisplayName()};
							cr.delete(VpnProfileTable.CONTENT_URI, "((_id=?) AND (name=?))", args);
						}
					}
				}
				return null;
			}
		}.executeOnExecutor(executor);
	}

	/**
	 * Builds the monitor list with section markers labelled "header"; before CONNECTED only the
	 * general rows are sent, and empty sections are skipped.
	 */
	private void updateStats() {
		ArrayList<TunnelStat> statsList = new ArrayList<>();
		statsList.add(new TunnelStat("header", mAppContext.getString(R.string.generalInfo)));
		statsList.addAll(generalInfoList);
		if(mTunnelStatus==AvVpnServiceStatus.CONNECTED) {
			if (!sessionInfoList.isEmpty()) {
				statsList.add(new TunnelStat("header", mAppContext.getString(R.string.sessionInfo)));
				statsList.addAll(sessionInfoList);
			}
			if (!networkInfoList.isEmpty()) {
				statsList.add(new TunnelStat("header", mAppContext.getString(R.string.networkInfo)));
				statsList.addAll(networkInfoList);
			}
			if (!statsInfoList.isEmpty()) {
				statsList.add(new TunnelStat("header", mAppContext.getString(R.string.statsInfo)));
				statsList.addAll(statsInfoList);
			}

			if (!cipherInfoList.isEmpty()) {
				statsList.add(new TunnelStat("header", mAppContext.getString(R.string.cipherInfo)));
				statsList.addAll(cipherInfoList);
			}

			if (!espCipherInfoList.isEmpty()) {
				statsList.add(new TunnelStat("header", mAppContext.getString(R.string.espCipherInfo)));
				statsList.addAll(espCipherInfoList);
			}
		}
		if (mHomeActivity != null) {
			MonitorFragment frag = (MonitorFragment) mHomeActivity.getFragmentManager().
					findFragmentByTag("android:switcher:" + R.id.pager + ":1");
			if((frag !=null)&&(frag.getView()!=null)) {
				 frag.onRecieveTunnelStats(statsList);
			}
		}
	}

	/**
	 * The engine's init reply opens connect mode, and the connect message names the configured
	 * host.
	 */
	private void notifyOnInit(final IpcObject object) {
		vpnID = ((IPC_Init_Msg) object).getVpnID();
		mTunnelConnectMode = true;
		String server = mVpnCnfg.getHostAddress();
		// Connect message
		sendMessage(MessageConstants.CTIPCConnect, new IPC_Connect_Msg(server, "CT", false, false, false, null));
	}


	/**
	 * Turns an engine error into stop, silent retry or dialog. By default the session stops and
	 * the error shows when the user didn't start a disconnect and any code is non-zero. The error
	 * type and session state can then clear either flag or switch to restarting the service.
	 */
	private void notifyOnError(final IpcObject ipcMsg) {
		String title;
		boolean restartVpnService = false;
		IPC_Error_Msg msg = (IPC_Error_Msg) ipcMsg;
		byte type = msg.getType();
		long eCode = msg.getECode();
		long exCode = msg.getExCode();
		long sCode = msg.getSCode();
		String eDesc = msg.getEDesc();
		boolean stopSession = ((!userInitiatedDisconnect) && ((eCode != 0) || (exCode != 0) || (sCode != 0)));
		boolean showError = stopSession;
		switch (type) {
			case IPC_Error_Msg.CTErrorTypeSystem:
				title = mAppContext.getString(R.string.system_error);
				break;
			case IPC_Error_Msg.CTErrorTypeIPC:
				title = mAppContext.getString(R.string.system_error);
				// An idle timeout stops the session only while the keyguard restricts input, i.e.
				// the screen is locked; an unlocked device keeps the tunnel.
				if (eCode == IPC_Error_Msg.CTIPCErrorIdleTimeout) {
					mLogger.logDebug(TAG, "Got Inactive Timeout, checking if device is idle ...");
					KeyguardManager myKM = (KeyguardManager) mAppContext.getSystemService(Context.KEYGUARD_SERVICE);
					stopSession = myKM.inKeyguardRestrictedInputMode();
					String str = (stopSession ? "locked, sending disconnect." : "unlocked, ignoring timeout.");
					mLogger.logDebug(TAG, "Device screen is "+ str);
				}
				break;
			case IPC_Error_Msg.CTErrorTypeLogon:
				title = mAppContext.getString(R.string.logon_error);
				// Logon errors on a live tunnel are ignored; while RECONNECTING, codes 104, 110,
				// 111 and 113 restart the service and fall back quietly.
				if (mTunnelStatus == AvVpnServiceStatus.CONNECTED) {
					showError = false;
					stopSession = false;
				} else if ((mTunnelStatus == AvVpnServiceStatus.RECONNECTING) && ((eCode == 104) || (eCode == 110) || (eCode == 111) || (eCode == 113))) {
					showError = false;
					restartVpnService = true;
					stopSession = false;
				}
				if ((eDesc != null) && ((eDesc.contains(sslHandshakeFailure)) || (eDesc.equalsIgnoreCase(certAuthFailure)))) {
					eDesc = mAppContext.getString(R.string.ERROR_CERT_AUTH_FAILURE);
				}
				// With an extended or secondary code the text comes from the logon code table;
				// otherwise the server's text is wrapped in the unreachable message together with
				// the host.
				if (eCode != 0) {
					if ((exCode != 0) || (sCode != 0)) {
						eDesc = GUIUtil.getLogonErrorStringForCode(mAppContext, (int) eCode);
						mLogger.logDebug(TAG, "Logon Error: " + eDesc);
					} else {
						eDesc = mAppContext.getString(R.string.ERROR_UNREACHABLE_REASON, mAppState.getVpnConfig().getHostAddress(), eDesc);
					}
				}
				break;
			case IPC_Error_Msg.CTErrorTypeTunnel:
				title = mAppContext.getString(R.string.server_error);
				if ((eDesc != null) && (eDesc.equalsIgnoreCase(sessionExpired))) {
					eDesc = mAppContext.getString(R.string.ERROR_SESSION_EXPIRED);
				} else if ((eDesc != null) && (eDesc.contains(decryptError))) {
					eDesc = mAppContext.getString(R.string.ERROR_VPN_FAILURE);
				}
				break;
			default:
				title = mAppContext.getString(R.string.generic_error);
				break;
		}

		// Once the session is stopped, logon errors are the only type still shown in a dialog.
		if (stopSession) {
			stopSession();
			// Only logon errors are still shown once the session is stopped
			if (type != IPC_Error_Msg.CTErrorTypeLogon) {
				showError = false;
			}
		}

		if (showError && (eDesc != null) && (!(eDesc.isEmpty()) && !(eDesc.contains(genericError)) )) {
			showErrorDialog(title, eCode, eDesc);
		}

		if (restartVpnService) {
			stopVpnService();
			performFallback();
		}
 	}

	/**
	 * The engine's connect reply resumes the logon on the executor, keeping blocking server calls
	 * off the looper thread.
	 */
	private void notifyOnConnect() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				resumeSession();
			}
		});
	}

	/**
	 * A certificate already in the app trust store is accepted at once with code 1; any other
	 * certificate goes to the user through CertDialog with this object as listener.
	 */
	private void notifyOnCertAlert(final IpcObject ipcMsg) {
		mLogger.logDebug(TAG, "notifyCertAlert() ...");
		IPC_Cert_Alert_Msg msg = (IPC_Cert_Alert_Msg) ipcMsg;
		KeyStore store = ((MobileConnectApplication)mAppContext.getApplicationContext()).getTrustStore();
		String alias = null;
		try {
			alias = store.getCertificateAlias(msg.getX509Cert());
		} catch (KeyStoreException e) {
			mLogger.logError(TAG, e);
		}
		if (alias != null) {
			mLogger.logDebug(TAG, "Certificate found in local truststore");
			sendCertAlert((byte) 1, msg.getSyncID());
		} else {
			DialogFragment certDialog = CertDialog.newInstance(this, msg);
			showDialog(certDialog, "CertDialog", mAppContext.getString(R.string.security_warning));
		}
	}

	/**
	 * Continues an existing logon when there is one: point the agent at it and ask for the
	 * connection state. A state means the logon is licensed and the flow goes on; status 503 falls
	 * back; anything else drops the logon and starts a new one below.
	 */
	private void resumeSession() {
		if (logon != null) {
			try {
				if (logon.getLocation().startsWith("https://")) {
					URI uri = new URI(logon.getLocation());
					logon.setLocation(uri.getPath());
				}
				logonAgent.setLocation(new URI("https://" + mVpnCnfg.getHostAddress() + logon.getLocation()));
			} catch (URISyntaxException ignored) {
			}
			Pair<ConnectionState, Integer> result = logonAgent.getConnectionState();
			connectionState = result.first;
			int status = result.second;
			mLogger.logDebug(TAG, "ConnectionState Status: " + status);
			if (connectionState != null) {
				mLogger.logInfo(TAG, "License acquired, tunnel will connect now.");
				notifyOnConnectionState(connectionState);
				return;
			}
			if (status == 503) {
				performFallback();
				return;
			}
			mLogger.logError(TAG, "Session is not licensed, authenticating user ...");
			resetAuth();
			resetEpcUpdateTimer();
		}
		// Reached both when the session had no logon and after resetAuth; a configured realm skips
		// the realm list.
		if (logon == null) {
			String loginGroup = mVpnCnfg.getLoginGroup();
			if ((loginGroup != null) && (!loginGroup.isEmpty())) {
				startLogon(loginGroup);
			} else {
				getRealms();
			}
		}
	}

	/**
	 * A lone default realm is used without asking; several realms, or one that isn't default, open
	 * the realm dialog; none at all stops the session with a system error.
	 */
	private void getRealms() {
		mLogger.logDebug(TAG, "getRealms() ...");
		realmList = logonAgent.getRealms();
		if ((realmList != null) && (!realmList.isEmpty())) {
			if ((realmList.size() == 1) && (realmList.get(0).isDefault())) {
				notifyOnLoginGroupSelected(realmList.get(0).getName());
			} else {
				DialogFragment realmDialog = RealmsDialog.newInstance(this, realmList);
				showDialog(realmDialog, "RealmsDialog", mAppContext.getString(R.string.select_realm));
			}
		} else {
			mLogger.logError(TAG, "Failed to retrieve realms config.");
			stopSession();
			showErrorDialog(mAppContext.getString(R.string.EVPN_Error_System));
		}
	}

	public void showHiddenRealmDialog() {
		DialogFragment hiddenRealmDialog = HiddenRealmDialog.newInstance(this);
		showDialog(hiddenRealmDialog, "HiddenRealmDialog", mAppContext.getString(R.string.enter_realm));
	}

	/**
	 * Called from the realm dialog; the logon runs on the executor because it does blocking server
	 * calls.
	 */
	public void notifyOnLoginGroupSelected(final String realm) {
		if (mVpnCnfg != null) {
			mVpnCnfg.setLoginGroup(realm);
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				startLogon(realm);
			}
		});
	}

	/**
	 * Creates a logon for the realm and picks the next step: 403 or 404 means the realm was
	 * refused, so the realm list is shown (fetched first if needed). A logon without an ID needs
	 * client-certificate authentication, and one with an ID goes on to micro-interrogation.
	 */
	private void startLogon(final String realm) {
		mLogger.logDebug(TAG, "startLogon() ...");
		try {
			Realm selectedRealm = new Realm();
			selectedRealm.setName(realm);
			Pair<Logon, Integer> result = logonAgent.startLogon(selectedRealm);
			logon = result.first;
			int status = result.second;
			mLogger.logDebug(TAG, "Logon Status: " + status);
			if (logon == null) {
				if ((status == 403) || (status == 404)) {
					if (realmList == null) {
						getRealms();
					} else {
						DialogFragment realmDialog = RealmsDialog.newInstance(this, realmList);
						showDialog(realmDialog, "RealmsDialog", mAppContext.getString(R.string.select_realm));
					}
				} else {
					mLogger.logError(TAG, "Failed to create logon.");
					stopSession();
				}
			} else if ((logon.getLogonid() == null) || (logon.getLogonid().isEmpty())) {
				// Only the logon's certificate authorities filter the choice; certificates for
				// this path are cached as non-epc.
				final ClientCertificate certificate = new ClientCertificate();
				certificate.setCertificateAuthorities(logon.getCertificateAuthorities());
				certificate.setEpc(false);
				notifyOnClientCert(certificate, new ClientCertificate.Callback() {
					@Override
					public void onClientCertificate() {
						// With a chosen alias the agent is replaced by one whose key manager
						// presents that certificate; without one (user cancelled) the request goes
						// out on the existing agent.
						if (certificate.getAlias() != null) {
							final AvX509KeyManager km = new AvX509KeyManager(
									certificate.getAlias(),
									certificate.getCertificateChain(),
									certificate.getPrivateKey());
							logonAgent = new LogonAgent(mVpnCnfg.getHostAddress(), new KeyManager[] {km}, Util.getLogLevel(mAppContext));
						}
						Pair<Logon, Integer> result = logonAgent.clientCertAuthentication(logon.getLocation());
						logon = result.first;
						int status = result.second;
						mLogger.logDebug(TAG, "Logon Status: " + status);
						if (logon == null) {
							mLogger.logError(TAG, "Failed to create logon.");
							stopSession();
							showErrorDialog(mAppContext.getString(R.string.ERROR_CERT_AUTH_FAILURE));
						} else {
							doMicroInterrogation();
						}
					}
				});
			} else {
				doMicroInterrogation();
			}
		} catch (Exception e) {
			mLogger.logError(TAG, e);
			stopSession();
		}
	}

	/**
	 * Fetches the server's micro-interrogation template, runs it locally (with the ChromeOS flag)
	 * and posts the result. A logon marked subauthenticate then begins authentication with an
	 * empty reply; any other logon is already authenticated.
	 */
	private void doMicroInterrogation() {
		HashMap<String, Object> template = logonAgent.getMicroInterrogation();
		if (template != null) {
			MicroInterrogator interrogator = new MicroInterrogator(template);
			HashMap<String, Object> fingerprint = interrogator.Run(Util.isChromeOSDevice(mAppContext));
			logonAgent.postMicroInterrogation(fingerprint);
			mLogger.logDebug(TAG, "Authenticated: " + !logon.isSubauthenticate());
			if (logon.isSubauthenticate()) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						sendAuthentication(new AuthReply());
					}
				});
			} else {
				notifyOnAuthSuccess();
			}
		} else {
			mLogger.logError(TAG, "Failed to retrieve micro-interrogation.");
			stopSession();
		}
	}

	/**
	 * One authentication round: post the reply and act on the next Authenticator. Later rounds
	 * come back here from dialogs, auto-answers and SAML, always through the executor.
	 */
	public void sendAuthentication(final AuthReply reply) {
		mLogger.logDebug(TAG, "sendAuthentication() ...");
		if (logonAgent != null) {
			Pair<Authenticator, Integer> result = logonAgent.reqAuthentication(reply);
			Authenticator auth = result.first;
			int status = result.second;
			mLogger.logDebug(TAG, "Authentication Status: " + status);
			if (auth == null) {
				mLogger.logError(TAG, "Failed to retrieve authentication.");
				stopSession();
				if (status == 503) {
					showErrorDialog("ServiceUnavailable", status, mAppContext.getString(R.string.ERROR_AUTH_CAPACITY_FAILURE));
				} else {
					showErrorDialog(mAppContext.getString(R.string.ERROR_AUTH_FAILURE));
				}
				return;
			}

			mLogger.logDebug(TAG, "Authenticated: " + auth.isAuthenticated());
			if (auth.isAuthenticated()) {
				mLogger.logDebug(TAG, "Successfully authenticated");
				// Null messages or fields count as nothing to show, so authentication finishes
				// without a panel.
				if ((auth.getMessages() == null) || (auth.getFields() == null)
						|| ((auth.getMessages().size() + auth.getFields().size()) <= 0)) {
					notifyOnAuthSuccess();
				} else {
					displayAuthPanel(auth, true);
				}
				return;
			}

			// Only the web agent title is rejected; any other title, or none, continues.
			if (!isAuthSupported(auth)) {
				mLogger.logError(TAG, "Authentication type not supported.");
				stopSession();
				showErrorDialog(mAppContext.getString(R.string.ERROR_AUTH_NOT_SUPPORTED));
				return;
			}

			// A prompt with exactly one message, no fields, and accept+decline or ok buttons is
			// treated as a usage-policy message whose text can be matched on later rounds.
			if ((auth.getMessages().size() == 1) && (auth.getFields().size() == 0)
					&& (((auth.getButtons().contains("accept") && auth.getButtons().contains("decline"))
					|| (auth.getButtons().contains("ok")))) ) {
				String msgHash = auth.getMessages().get(0).getPrompt();
				if (msgHash != null) {
					try {
						// The hex comes from a positive BigInteger, so leading zero digits are
						// dropped; both sides of the comparison use the same conversion. If
						// hashing fails, the raw prompt text is compared instead.
						MessageDigest md = MessageDigest.getInstance("SHA-1");
						md.update(msgHash.getBytes("UTF-8"));
						byte[] sha1hash = md.digest();
						msgHash = new BigInteger(1, sha1hash).toString(16);
					} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
						mLogger.logError(TAG, e.getMessage());
					}
				}
				// The same message seen again is answered with accept when offered, else ok,
				// without showing it.
				if ((aupMsgHash != null) && (aupMsgHash.equals(msgHash))) {
					// Same acceptable use message as before, answer it automatically
					mLogger.logDebug(TAG, "AUP Match");
					executor.execute(new Runnable() {
						@Override
						public void run() {
							AuthReply authReply = new AuthReply();
							authReply.setButton(auth.getButtons().contains("accept") ?  "accept" : "ok");
							sendAuthentication(authReply);
						}
					});
					return;
				}
				aupMsgHash = msgHash;
			}

			// The credential count rises once for each panel that passes isValidAuthServer; with
			// two chained servers the first panel uses set 1 and the second set 2, and any later
			// panel also uses set 2.
			if (isValidAuthServer(auth)) {
				authServerCount ++;
				// Cached credentials are used only when the profile remembers them or the session
				// is reconnecting, and only if both username and password are non-blank.
				if ((mVpnCnfg.isRememberCreds()) || (mIsReconnectMode)) {
					final String username = (authServerCount == 1) ? mVpnCnfg.getUsername() : mVpnCnfg.getUsername2();
					final String password = (authServerCount == 1) ? mVpnCnfg.getPassword() : mVpnCnfg.getPassword2();
					final String domain = (authServerCount == 1) ? mVpnCnfg.getDomain() : mVpnCnfg.getDomain2();
					if (((username != null) && (!username.isBlank())) && ((password != null) && (!password.isBlank()))) {
						doAutoAuthentication(auth, username, password, domain);
						return;
					}
				}
			}

			// This title selects the browser-based SAML flow and marks the session so stopSession
			// asks the engine to end the logon.
			if (auth.getTitle().equals("IDS_AUTHENTICATION_TITLE_SAML_NOTIFICATION")) {
				usingSamlAuth = true;
				launchSAMLAuthentication(auth);
			} else {
				displayAuthPanel(auth, false);
			}
		}
	}

	private boolean isAuthSupported(final Authenticator auth) {
		if (auth == null) {
			return false;
		}
		String title = auth.getTitle();
		return !((title != null) && (title.equals("IDS_AUTHENTICATION_WEB_AGENT_AUTHENTICATION")));
	}

	/**
	 * A credential panel has at least two fields, carries no error message and contains an
	 * is-username field. An error message means the last attempt failed, so the cached password
	 * for the current set is deleted before the count rises, which stops a bad password from being
	 * retried.
	 */
	private boolean isValidAuthServer(final Authenticator auth) {
		if (auth == null) {
			return false;
		}
		int credCount = auth.getFields().size();
		if (credCount <= 1) {
			return false;
		}
		for (AuthPrompt p: auth.getMessages()) {
			if (p.getType().contains("error")) {
				deleteCachedCreds();
				return false;
			}
		}
		for (AuthPrompt p: auth.getFields()) {
			if (p.getType().contains("is-username")) {
				return true;
			}
		}
		return false;
		
	}

	/**
	 * Fills every panel field from cached credentials and submits with ok; if any text, password
	 * or select field can't be filled, the panel is shown instead.
	 */
	private void doAutoAuthentication(
			final Authenticator auth, 
			final String username,
			final String password, 
			final String domain) {
		
		// Several password fields share one stored password separated by "###"; "a###b" answers
		// two is-password fields with a and b, and a third is-password field leaves nothing and
		// sends the user to the panel.
		final String[] passwordArray = password.split("###");
		final AuthReply authReply = new AuthReply();
		authReply.setReplies(new ArrayList<String>());
		int pwdIndex = 0;
		boolean authenticated = true;
		for (AuthPrompt p: auth.getFields()) {
			if (p.getType().contains("text")) {
				if (p.getType().contains("is-username")) {
					authReply.getReplies().add(username);
				} else {
					authenticated = false;
				}
			} else if (p.getType().contains("password")) {
				if ((p.getType().contains("is-password")) && (pwdIndex < passwordArray.length)) {
					authReply.getReplies().add(passwordArray[pwdIndex]);
					pwdIndex++;
				} else {
					authenticated = false;
				}
			} else if (p.getType().contains("select-one")) {
				// A select-one field takes the cached domain; a blank domain also sends the user
				// to the panel.
				if ((domain != null) && (!domain.isBlank())) {
					authReply.getReplies().add(domain);
				} else {
					authenticated = false;
				}
			}
		}
		if (authenticated) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					authReply.setButton("ok");
					sendAuthentication(authReply);
				}
			});
		} else {
			displayAuthPanel(auth, false);
		}
	}
	
	/**
	 * Prefills the first username field with the cached name for the current credential set, then
	 * shows the panel; the authenticated flag tells the dialog that the server already accepted
	 * the user.
	 */
	private void displayAuthPanel(final Authenticator auth, boolean authenticated) {
		for (AuthPrompt p: auth.getFields()) {
			if (p.getType().contains("is-username")) {
				String username = (authServerCount == 1) ? mVpnCnfg.getUsername() : mVpnCnfg.getUsername2();
				if ((username != null) && (!username.isEmpty()))
					p.setText(username);
				break;
			}
		}
		DialogFragment authDialog = AuthenticationDialog.newInstance(this, auth, authenticated);
		showDialog(authDialog, "AuthenticationDialog", GUIUtil.makeTitle(mAppContext, auth.getTitle()));
	}

	private void launchSAMLAuthentication(final Authenticator auth) {
		String samlServer = mVpnCnfg.getHostAddress();
		// The SAML host comes from the first hidden url message and defaults to the configured
		// host; the identity-provider URL comes from the first url field.
		for (AuthPrompt p: auth.getMessages()) {
			if (p.getType().contains("hidden") && p.getType().contains("url")) {
				samlServer = p.getPrompt();
				break;
			}
		}
		String samlUrl = null;
		for (AuthPrompt p: auth.getFields()) {
			if (p.getType().contains("url")) {
				samlUrl = p.getPrompt();
				break;
			}
		}
		if ((samlServer == null) || (samlServer.isEmpty()) || (samlUrl == null) || (samlUrl.isEmpty())) {
			mLogger.logError(TAG, "Invalid data received for authentication.");
			stopSession();
			return;
		}
		// A random id ties the redirect to the later query: the browser opens
		// /saml2redirect?id=<id>&u=<encoded url> and reads the answer from /saml2query with the
		// same id.
		String samlId =  UUID.randomUUID().toString(); 
		String redirectUrl =
				"https://" + samlServer + "/saml2redirect?id=" + samlId + "&u=";
		try {
			samlUrl = redirectUrl + URLEncoder.encode(samlUrl, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// The single-argument encode is the fallback for a UTF-8 encoding failure.
			samlUrl = redirectUrl + URLEncoder.encode(samlUrl);
		}
		String responseUrl = "https://" + samlServer + "/saml2query?id=" + samlId;
		final Intent i = new Intent(mAppContext, AvBrowserActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("url", samlUrl);
		i.putExtra("responseUrl", responseUrl);
		i.putExtra("SAMLRequest", true);
		mAppContext.startActivity(i);
	}

	/**
	 * The SAML answer is sent as the only reply with ok; a null answer stops the session.
	 */
	public void sendSAMLResponse(final String samlResponse) {
		if (samlResponse != null) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					AuthReply authReply = new AuthReply();
					authReply.setReplies(new ArrayList<String>());
					authReply.getReplies().add(samlResponse);
					authReply.setButton("ok");
					sendAuthentication(authReply);
				}
			});
		} else {
			mLogger.logError(TAG, "Failed to retrieve SAML response.");
			stopSession();
		}
	}

	/**
	 * Keeps the request and its continuation, then looks up a cached alias by profile ID, first
	 * certificate authority and epc flag. A cached alias is checked through the key chain;
	 * otherwise the user chooses.
	 */
	public void notifyOnClientCert(final ClientCertificate cert, final ClientCertificate.Callback callback) {
		mLogger.logInfo(TAG, "notifyOnClientCert");
		certificate = cert;
		this.callback = callback;
		String ca = certificate.getCertificateAuthorities().get(0);
		boolean epc = certificate.isEpc();
		String alias = getCertificateAlias(mVpnCnfg.getID(), ca, epc);
		if ((alias != null) && (!alias.isEmpty())) {
			notifyOnCertificateAlias(alias, true);
		} else {
			selectCertificateAlias();
		}

	}

	/**
	 * Needs the home activity for the system chooser; without one it flags the request and brings
	 * the app forward, and notifyOnResume retries.
	 */
	private void selectCertificateAlias() {
		if (mHomeActivity == null) {
			mSelectCertificateAlias = true;
			bringAppToForeground();
		} else {
			mSelectCertificateAlias = false;
			List<String> caList = certificate.getCertificateAuthorities();
			final String ca = certificate.getCertificateAuthorities().get(0);
			final boolean isEpc = certificate.isEpc();
		    Principal[] principalArray = new Principal[caList.size()];
		    for (int index = 0; index < caList.size(); index++) {
		    	// Each authority entry is Base64 of an encoded X.500 name and becomes an issuer
		    	// filter; the server is passed as the host hint and -1 as "no port".
		    	byte[] encoded = Base64.decode(caList.get(index), Base64.DEFAULT);
		        principalArray[index] = new X500Principal(encoded);
		    }
		    final String server = mVpnCnfg.getHostAddress();
			try {
				KeyChain.choosePrivateKeyAlias(mHomeActivity, new KeyChainAliasCallback() {
					@Override
					public void alias(final String alias) {
						// A null alias means nothing was chosen. An epc alias is cached at once,
						// while a non-epc alias is kept on mVpnCnfg and cached by
						// notifyOnAuthSuccess only after login succeeds.
						if (alias == null) {
							notifyOnClientCertFailed(false);
						} else {
							notifyOnCertificateAlias(alias, false);
							if (isEpc) {
								cacheCertificateAlias(mVpnCnfg.getID(), ca, alias, isEpc);
							} else if (mVpnCnfg != null) {
								mVpnCnfg.setCaList(ca);
								mVpnCnfg.setCertificateAlias(alias);
							}
						}
					}
				}, null, principalArray, server, -1, null);
			} catch (ActivityNotFoundException e) {
				mLogger.logError(TAG, e);
				notifyOnClientCertFailed(false);
			}
		}
	}

	/**
	 * Returns the first matching row's alias; the loop body runs at most once, and an empty cursor
	 * is already past the end, so the result is null.
	 */
	private String getCertificateAlias(final int id, final String ca, final boolean epc) {
		String alias = null;
		ContentResolver cr = mAppContext.getContentResolver();
		String[] selectionArgs = {Integer.toString(id), ca, Integer.toString(epc ? 1 : 0)};
		Cursor cursor = cr.query(CertificateTable.CONTENT_URI, CertificateTable.PROJECTION,
				"((vpnid=?) AND (calist=?) AND (epc=?))", selectionArgs, "vpnid COLLATE LOCALIZED ASC");
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				alias = cursor.getString(cursor.getColumnIndex("alias"));
				break;
			}
			cursor.close();
		}
		return alias;
	}

	/**
	 * Upserts by profile ID, authority and epc flag on the executor; a null authority or alias is
	 * ignored.
	 */
	private void cacheCertificateAlias(final int id, final String ca, final String alias, final boolean epc) {
		if ((ca != null) && (alias != null)) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(final Void... params) {
					ContentResolver cr = mAppContext.getContentResolver();
					ContentValues values = new ContentValues();
					values.put("vpnid", id);
					values.put("calist", ca);
					values.put("alias", alias);
					values.put("epc", epc ? 1 : 0);
					String[] selectionArgs = {Integer.toString(id), ca, Integer.toString(epc ? 1 : 0)};
					int updated = cr.update(CertificateTable.CONTENT_URI, values,
							"((vpnid=?) AND (calist=?) AND (epc=?))", selectionArgs);
					if (updated == 0) {
						cr.insert(CertificateTable.CONTENT_URI, values);
					}
					return null;
				}
			}.executeOnExecutor(executor);
		}
	}

	/**
	 * The lookup runs on the executor and ends in notifyOnClientCertSelected or
	 * notifyOnClientCertFailed.
	 */
	private void notifyOnCertificateAlias(final String alias, final boolean fromCache) {
		new KeyChainLookup(mAppContext, this, alias, fromCache).executeOnExecutor(executor);
	}

	public void notifyOnClientCertSelected(final String alias, final PrivateKey privateKey, final X509Certificate[] certChain) {
		mLogger.logInfo(TAG, "notifyOnClientCertSelected");
		if (certificate != null) {
			certificate.setAlias(alias);
			certificate.setPrivateKey(privateKey);
			certificate.setCertificateChain(certChain);
		}
		if (callback != null) {
			callback.onClientCertificate();
		}
	}

	/**
	 * A cached alias that can't be opened sends the user to the chooser; a failed user choice
	 * continues without a certificate, so the continuation sees a null alias.
	 */
	public void notifyOnClientCertFailed(final boolean fromCache) {
		mLogger.logInfo(TAG, "notifyOnClientCertFailed");
		if (fromCache){
			selectCertificateAlias();
		} else if (callback != null) {
			callback.onClientCertificate();
		}
	}

	public long getTunnelID() {
		return vpnID;
	}

	/**
	 * Stores typed credentials in the session copy, into set 1 when the count is 1 and set 2
	 * otherwise; an empty username is ignored.
	 */
	public void cacheCredentials(final String username, final String password, final String domain) {
		if ((username != null) && (!username.isEmpty()) && (mVpnCnfg != null)) {
			if (authServerCount == 1) {
				mVpnCnfg.setUsername(username);
				mVpnCnfg.setPassword(password);
				mVpnCnfg.setDomain(domain);
			} else {
				mVpnCnfg.setUsername2(username);
				mVpnCnfg.setPassword2(password);
				mVpnCnfg.setDomain2(domain);
			} 
		}
	}
	
	public void cacheNewPassword(final String password) {
		if ((password != null) && (!password.isEmpty()) && (mVpnCnfg != null)) {
			if (authServerCount == 1) {
				mVpnCnfg.setPassword(password);
			} else {
				mVpnCnfg.setPassword2(password);
			} 
		}
	}
	
	/**
	 * Clears the current set's password in the stored profile and the database; a count of 0 is
	 * not 1, so it clears password2.
	 */
	private void deleteCachedCreds() {
		VPNConfiguration vpnCnfg = mAppState.getVpnConfig();
		if (vpnCnfg != null) {
			ContentValues values = new ContentValues();
			if (authServerCount == 1) {
				vpnCnfg.setPassword(null);
				values.put("password", (String) null);
			} else {
				vpnCnfg.setPassword2(null);
				values.put("password2", (String) null);
			}
			vpnCnfg.update(values, mAppContext.getContentResolver());
		}
	}

	/**
	 * After successful authentication, copies realm and credentials to the stored profile. The
	 * database gets realm, usernames and domains but no passwords, which storeCredentials writes
	 * later in encrypted form. A non-epc certificate choice is cached, and then the system
	 * interrogation runs.
	 */
	public void notifyOnAuthSuccess() {
		VPNConfiguration vpnCnfg = mAppState.getVpnConfig();
		if (vpnCnfg != null) {
			vpnCnfg.setLoginGroup(mVpnCnfg.getLoginGroup());
			vpnCnfg.setUsername(mVpnCnfg.getUsername());
			vpnCnfg.setPassword(mVpnCnfg.getPassword());
			vpnCnfg.setDomain(mVpnCnfg.getDomain());
			vpnCnfg.setUsername2(mVpnCnfg.getUsername2());
			vpnCnfg.setPassword2(mVpnCnfg.getPassword2());
			vpnCnfg.setDomain2(mVpnCnfg.getDomain2());
			ContentValues values = new ContentValues();
			values.put("logingroup", mVpnCnfg.getLoginGroup());
			values.put("username", mVpnCnfg.getUsername());
			values.put("domain", mVpnCnfg.getDomain());
			values.put("username2", mVpnCnfg.getUsername2());
			values.put("domain2", mVpnCnfg.getDomain2());
			vpnCnfg.update(values, mAppContext.getContentResolver());
			if (mVpnCnfg.getCertificateAlias() != null) {
				cacheCertificateAlias(mVpnCnfg.getID(), mVpnCnfg.getCaList(), mVpnCnfg.getCertificateAlias(), false);
			}
		}
		setVpnServiceStatus(AvVpnServiceStatus.INITIALIZING_EPC);
		interrogation = logonAgent.getInterrogation();
		if (interrogation != null) {
			setVpnServiceStatus(AvVpnServiceStatus.VERIFYING_EPC);
			mLogger.logInfo(TAG, "Running System Interrogation ...");
			doInterrogation(false, interrogation);
		} else {
			mLogger.logError(TAG, "Failed to retrieve interrogation.");
			stopSession();
		}
	}


	/**
	 * Runs the system interrogation and posts it. The zone command LOGOUT ends the session, and
	 * DENY opens the server's command page and stops after 5 s. Any other command, including
	 * REMEDIATE, lets the session go on. The first run then leads to device registration or the
	 * connection state.
	 */
	private void doInterrogation(boolean recurringInterrogation, final Interrogation interrogation) {
		InterrogationResponse response = new SystemInterrogator(mAppContext, interrogation).Run(recurringInterrogation);
		// A recurring run while not connected is skipped without updating lastEpcUpdateTime, so
		// notifyOnTunnelStatus fires the timer once the tunnel reports CONNECTED again.
		if (recurringInterrogation && (mTunnelStatus != AvVpnServiceStatus.CONNECTED)) {
			mLogger.logWarn(TAG, "Skipping REPC update since tunnel isn't connected, retry once tunnel is connected.");
		} else {
			lastEpcUpdateTime = System.currentTimeMillis();
			Pair<InterrogationResult,Integer> result = logonAgent.postInterrogation(response);
			InterrogationResult interrogationResult = result.first;
			int status = result.second;
			mLogger.logDebug(TAG, "PostInterrogation Status: " + status);
			if (interrogationResult != null) {
				if (interrogationResult.getZoneCommand().equals("LOGOUT")) {
					stopSession();
					showErrorDialog(recurringInterrogation ? mAppContext.getString(R.string.ERROR_TERM_SYSCHANGES) : mAppContext.getString(R.string.ERROR_FAILED_SYSCAPS));
				} else if (interrogationResult.getZoneCommand().equals("DENY")) {
					String url = "https://" + mVpnCnfg.getHostAddress() + "/__extraweb__EPCcommand?command="+
									"DENY"+"&team="+logon.getLogonid();
					displayInBrowser(url);
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							stopSession();
						}
					}, 5000);
					showErrorDialog(mAppContext.getString(R.string.ERROR_FAILED_SYSCAPS));
				} else {
					if (interrogationResult.getZoneCommand().equals("REMEDIATE")) {
						String url = "https://" + mVpnCnfg.getHostAddress() + "/__extraweb__EPCcommand?command="+
								"REMEDIATE"+"&team="+logon.getLogonid();
						displayInBrowser(url);
					}
					// An interval above zero starts the timer only once per session; zero or below
					// stops any running timer.
					epcUpdateInterval = interrogationResult.getEpcUpdateInterval();
					if (epcUpdateInterval > 0) {
						mLogger.logDebug(TAG, "RecurEPC Interval:["+epcUpdateInterval+" seconds]" );
						if (epcUpdateTimer == null) {
							mLogger.logDebug(TAG, "Starting new RecurEPC Timer ...");
							epcUpdateTimer = new EpcUpdateTimer();
							Runnable task = new Runnable() {
								@Override
								public void run() {
									mLogger.logInfo(TAG, "Running Recurring Interrogation ...");
									doInterrogation(true, interrogation);
								}
							};
							// Seconds become milliseconds: an interval of 300 gives a first run
							// after 300000 ms and then every 300000 ms.
							epcUpdateTimer.scheduleAtFixedRate(task, epcUpdateInterval * 1000,  epcUpdateInterval * 1000);
						}
					} else {
						mLogger.logInfo(TAG, "REPC not enabled");
						resetEpcUpdateTimer();
					}
					if (!recurringInterrogation) {
						if ((interrogationResult.getRegisterDeviceState() == RegisterDeviceState.PDA_MUST_REGISTER) ||
								(interrogationResult.getRegisterDeviceState() == RegisterDeviceState.PDA_RE_REGISTER)) {

							final DialogFragment certDialog = DeviceAuthorizationDialog.newInstance(this,
									interrogationResult.getDataPrivacyWarning(),
									interrogationResult.getRegisterDeviceState() == RegisterDeviceState.PDA_RE_REGISTER);
							showDialog(certDialog, "DeviceAuthorizationDialog", mAppContext.getString(R.string.pda_title));

						} else {
							getConnectionState();
						}
					}
				}
			} else {
				mLogger.logError(TAG, "Failed to retrieve post interrogation response.");
				// A failed recurring post with status 400 or 404 is only logged; other failures,
				// and any failed first post, end the session.
				if (recurringInterrogation) {
					if ((status == 400) || (status == 404)) {
						mLogger.logError(TAG, mAppContext.getString(R.string.EVPN_Error_SessionExpired));
					} else {
						stopSession();
						showErrorDialog(mAppContext.getString(R.string.ERROR_TERM_SYSCHANGES));
					}
				} else {
					stopSession();
					showErrorDialog(mAppContext.getString(R.string.ERROR_FAILED_SYSCAPS));
				}
			}
		}
	}

	/**
	 * Opens the URL in whatever app handles ACTION_VIEW; a failure to start it is only logged.
	 */
	private void displayInBrowser(String uri) {
			try {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mAppContext.startActivity(intent);
			} catch (Exception ex) {
				mLogger.logError(TAG, ex);
			}
	}

	/**
	 * Reports the user's choice to the server; acceptance continues to the connection state and
	 * refusal stops the session.
	 */
	public void notifyOnDeviceAuthorization(boolean accepted) {
		mLogger.logInfo(TAG, "notifyOnDeviceAuthorization"+(accepted ? "Accepted" : "Declined"));
		RegisterDeviceResult registerDeviceResult = new RegisterDeviceResult();
		registerDeviceResult.setRegisterDeviceResult(accepted);
		logonAgent.registerDeviceResult(registerDeviceResult);
		if (accepted) {
			getConnectionState();
		} else {
			mLogger.logError(TAG, "Device authorization declined.");
			stopSession();
		}
	}

	/**
	 * Answer of ApplicationsDialog (all true on Accept, all false on Decline). The engine protocol
	 * (types 1-12) has no message that carries it, so the answer is only logged.
	 */
	public void notifyOnAppAccessControl(final boolean accepted, final boolean enabled, final boolean ack) {
		mLogger.logInfo(TAG, "notifyOnAppAccessControl accepted:[" + accepted + "] enabled:[" + enabled + "] ack:[" + ack + "]");
	}

	/**
	 * A missing connection state ends the session with the capacity error.
	 */
	private void getConnectionState() {
		Pair<ConnectionState,Integer> result = logonAgent.getConnectionState();
		connectionState = result.first;
		int status = result.second;
		mLogger.logDebug(TAG, "ConnectionState Status: " + status);
		if (connectionState != null) {
			notifyOnConnectionState(connectionState);
		} else {
			mLogger.logError(TAG, "Failed to retrieve connection state.");
			stopSession();
			showErrorDialog(mAppContext.getString(R.string.ERROR_AUTH_CAPACITY_FAILURE));
		}
	}

	/**
	 * Applies the server's credential policy to the stored profile and fills the session rows. It
	 * then hands the state to the service and starts network detection.
	 */
	private void notifyOnConnectionState(final ConnectionState state) {
		VPNConfiguration vpnCnfg = mAppState.getVpnConfig();
		if (vpnCnfg != null) {
			VPNConfiguration.CredentialType type = VPNConfiguration.CredentialType.NEVER;
			String logon = state.getAutoCredentialLogon();
			if (logon != null) {
				try {
					// The server value is matched by upper-cased enum name; "require-fingerprint"
					// maps to BIOMETRIC, and any other unknown value keeps NEVER.
					type = VPNConfiguration.CredentialType.valueOf(logon.toUpperCase());
				} catch (Exception ex) {
					// Handle unknown server values
					if (logon.equalsIgnoreCase("require-fingerprint")) {
					    type = VPNConfiguration.CredentialType.BIOMETRIC;
					}
				}
			}
			// A policy of OPTIONAL or BIOMETRIC that the profile doesn't yet have asks the user
			// first when fingerprint hardware exists but fingerprint login is off; both answers
			// store the same policy.
			if (((type == VPNConfiguration.CredentialType.OPTIONAL) && (!vpnCnfg.isOptionalCreds()))
					|| ((type == VPNConfiguration.CredentialType.BIOMETRIC) && (!vpnCnfg.isBiometricCreds()))) {
				if (Util.isFingerprintAvailable() && (!Util.isFingerprintAuthentication())) {
					final VPNConfiguration.CredentialType credType = type;
					DialogFragment dialog = FingerprintAlertDialogFragment.newInstance(new FingerprintAlertDialogFragment.Listener() {
								@Override
								public void onFingerprintAlertYes(final VPNConfiguration vpnCnfg) {
									storeCredentials(vpnCnfg, credType);
								}
								@Override
								public void onFingerprintAlertNo(final VPNConfiguration vpnCnfg) {
									storeCredentials(vpnCnfg, credType);
								}
							}, vpnCnfg);
					showDialog(dialog, "FingerprintAlertDialogFragment", mAppContext.getString(R.string.fingerprint_auth));
				} else {
					storeCredentials(vpnCnfg, type);
				}
			} else {
				storeCredentials(vpnCnfg, type);
			}
		}		
		SecureNetworkDetection sndCnfg = state.getSecureNetworkDetection();
		if (sndCnfg != null) {
			mLogger.logDebug(TAG, "SND Enabled:["+sndCnfg.isEnabled() +"]");
		}
		
		String community = state.getUserCommunityName();
		if ((community == null) || (community.isEmpty())) {
			community = mAppContext.getString(R.string.common_na);
		}
		sessionInfoList.get(SessionRows.Community.value()).setValue(community);
		String zone = state.getZoneName();
		if ((zone == null) || (zone.isEmpty())) {
			zone = mAppContext.getString(R.string.common_na);
		}
		sessionInfoList.get(SessionRows.Zone.value()).setValue(zone);

		String pdaStatus = mAppContext.getString(R.string.common_none);
		if (state.isShowDataPrivacyWarning()) {
			pdaStatus = mAppContext.getString(R.string.common_enabled);
		}
		sessionInfoList.get(SessionRows.Pda.value()).setValue(pdaStatus);
		mBoundService.setConnectionState(state);
		mBoundService.detectNetwork();
	}

	/**
	 * Records the policy and writes the password columns. Biometric profiles store both passwords
	 * in one value encrypted with the fingerprint key, "a" and null giving "a@@@", and leave
	 * password2 empty. Other remembering profiles encrypt each password separately. A profile that
	 * doesn't remember, or an encryption failure, writes null to both columns.
	 */
	private void storeCredentials(final VPNConfiguration vpnCnfg, final VPNConfiguration.CredentialType type) {
		vpnCnfg.setRememberCreds(type);
		String password = null;
		String password2 = null;
		if (vpnCnfg.isRememberCreds()) {
			KeyStoreHelper helper = KeyStoreHelper.getInstance();
			try {
				if (vpnCnfg.isBiometricCreds()) {
					String authData = 
							((mVpnCnfg.getPassword() != null) ? mVpnCnfg.getPassword() : "") + 
							"@@@" +
							((mVpnCnfg.getPassword2() != null) ? mVpnCnfg.getPassword2() : "");
					password = helper.fingerprintEncrypt(authData);
					vpnCnfg.setPassword(password);
					vpnCnfg.setPassword2(null);
				} else {
					password = helper.encrypt(vpnCnfg.getPassword());
					password2 = helper.encrypt(vpnCnfg.getPassword2());
				}
			} catch (Exception e) {
				mLogger.logError(TAG, "Password encryption failed", e);
			}
		} 
		ContentValues values = new ContentValues();
		values.put("password", password);
		values.put("password2", password2);
		values.put("autocredtype", vpnCnfg.getAutoCredType());
		vpnCnfg.update(values, mAppContext.getContentResolver());
	}
	
	/**
	 * A secure network shows the UI as connected with no tunnel and enables reconnect mode;
	 * otherwise the tunnel is requested only while in connect mode and not yet connected.
	 */
	public void notifyOnDetectNetwork() {
		if (mTunnelStatus == AvVpnServiceStatus.SECURE_NETWORK) {
			updateUIState(AppState.UiState.CONNECTED);
			mIsReconnectMode = true;
		} else if (mTunnelStatus != AvVpnServiceStatus.CONNECTED) {
			if (mTunnelConnectMode) {
				startTunnel();
			}
		}
	}
	
	/**
	 * Asks the engine to open the tunnel. The host comes from an absolute logon location, else the
	 * configured host. The logon ID goes from hex to bytes to Base64 and is then AES-encrypted
	 * with vpnID.
	 */
	private void startTunnel() {
		String host = mVpnCnfg.getHostAddress();
		try {
			if (logon.getLocation().startsWith("https://")) {
				URI uri = new URI(logon.getLocation());
				host = uri.getHost();
			}
		} catch (URISyntaxException ignored) {}

		String logonID = AvEncryption.encryptAES128(
				Base64.encodeToString(Util.hexStringToByteArray(logon.getLogonid()), Base64.DEFAULT), vpnID);

		boolean alpnEnabled = connectionState.isALPNSupported();
		boolean tunnelProtocolNegotiationEnabled = connectionState.isTunnelProtocolNegotiation();
		String odid = Util.getClientID(mAppContext);
		IPC_Start_Tunnel_Msg stMsg;
		// A remembered tunnel address is offered back to the engine with its type and amid; "a,b"
		// becomes the list [a, b].
		if((mVpnCnfg.getVPNLastIp() != null) && (!mVpnCnfg.getVPNLastIp().isEmpty())) {
			List<String> clientIPList = Arrays.asList(mVpnCnfg.getVPNLastIp().split(","));
			stMsg = new IPC_Start_Tunnel_Msg(host, logonID, (byte) 1, (byte) 0,
					alpnEnabled, tunnelProtocolNegotiationEnabled, odid, mVpnCnfg.getVPNLastIpType(), clientIPList, mVpnCnfg.getVPNAmid());
		} else {
			stMsg = new IPC_Start_Tunnel_Msg(host, logonID, (byte) 1, (byte) 0,
					alpnEnabled, tunnelProtocolNegotiationEnabled, odid);
		}
		stMsg.setLocalNetworkConfig(mBoundService.getLocalNetworkConfig());
		// Start tunnel message
		sendMessage(MessageConstants.CTIPCStartTunnel, stMsg);
		mLoadPersonalLinks = true;
	}

	/**
	 * On the engine's start-tunnel reply, records the live tunnel and turns on reconnect mode.
	 * Right after a tunnel request it also syncs admin profiles, starts the Workplace client and
	 * loads bookmarks.
	 */
	private void notifyOnStartTunnel(final IpcObject ipcMsg) {
		onConnected(ipcMsg);
		mTunnelConnectMode = false;
		mIsReconnectMode = true;
		if (!mLoadPersonalLinks) {
			return;
		}

		// A null list leaves stored profiles untouched, an empty list removes all other admin
		// profiles, and a non-empty list prunes and upserts.
		List<TunnelConnection> customConnection = logonAgent.getTunnelConnections();
		if (customConnection != null) {
			if (!customConnection.isEmpty()) {
				removeMissingAdminConfigurations(customConnection);
				createVPNConfigurations(customConnection);
			} else {
				removeAllAdminConfigurations();
			}
		} else {
			mLogger.logError(TAG, "Failed to retrieve custom connections.");
		}
		if (mPortalClient == null) {
			mPortalClient = WorkplaceClient.getInstance();
		}
		mPortalClient.start(mVpnCnfg.getHostAddress(), logon.getLogonid());
		refreshPersonalLinks();
	}

	/**
	 * Stores the tunnel configuration and the last tunnel address in the stored profile, the
	 * database and the session copy, so startTunnel on a reconnect can offer the same addresses.
	 * It then requests VPN permission, which leads to establishTunnel.
	 */
	private void notifyOnTunnelConfig(final IpcObject ipcMsg) {
		tunCnfgMsg = (IPC_Tunnel_Config_Msg) ipcMsg;
		VPNConfiguration vpnCnfg = mAppState.getVpnConfig();
		if (vpnCnfg != null) {
			vpnCnfg.setVPNLastIpType(tunCnfgMsg.getVpnIpType());
			vpnCnfg.setVPNLastIp(tunCnfgMsg.getVpnAddressList() != null ? String.join(",",tunCnfgMsg.getVpnAddressList()) : "");
			vpnCnfg.setVPNAmid(tunCnfgMsg.getVpnAmid());
			ContentValues values = new ContentValues();
			values.put("lastiptype", tunCnfgMsg.getVpnIpType());
			values.put("lastip", vpnCnfg.getVPNLastIp());
			values.put("amid", tunCnfgMsg.getVpnAmid());
			vpnCnfg.update(values, mAppContext.getContentResolver());
		}
		if (mVpnCnfg != null) {
			mVpnCnfg.setVPNLastIpType(tunCnfgMsg.getVpnIpType());
			mVpnCnfg.setVPNLastIp(tunCnfgMsg.getVpnAddressList() != null ? String.join(",",tunCnfgMsg.getVpnAddressList()) : "");
			mVpnCnfg.setVPNAmid(tunCnfgMsg.getVpnAmid());
		}

		prepareAppForVpn();
	}

	/**
	 * Only the connected state is handled. It rebuilds the statistics rows and, if the last
	 * recurring interrogation is overdue, fires the timer now.
	 */
	private void notifyOnTunnelStatus(final IpcObject ipcMsg) {
		IPC_Tunnel_Status_Msg msg = (IPC_Tunnel_Status_Msg) ipcMsg;
		switch (msg.getState()) {
			case IPC_Tunnel_Status_Msg.CTStateConnected:
				// Overdue means more whole seconds since the last post than the interval, e.g. 301
				// s elapsed with a 300 s interval.
				if ((epcUpdateInterval > 0) && ((System.currentTimeMillis() - lastEpcUpdateTime) / 1000 > epcUpdateInterval) && (epcUpdateTimer != null)) {
					mLogger.logInfo(TAG, "Last REPC update was skipped, retrying now ...");
					epcUpdateTimer.fire();
				}
				statsInfoList.clear();

				long totalSentBytes = msg.getTotalSentBytes();
				long totalRcvBytes = msg.getTotalRcvBytes();
				double sentZBytes = msg.getSentZBytes();
				double rcvZBytes = msg.getRcvZBytes();
				double sentPktsRatio = 1;
				double rcvPktsRatio = 1;
				// The ratio is the kept share of bytes: 1000 total and 250 reported by
				// getSentZBytes give 0.75, shown as 25.0 %; a zero count keeps the ratio at 1 and
				// shows 0.0.
				if (sentZBytes > 0) {
					sentPktsRatio = (totalSentBytes-sentZBytes)/totalSentBytes;
				}
				if (rcvZBytes > 0) {
					rcvPktsRatio = (totalRcvBytes-rcvZBytes)/totalRcvBytes;
				}
				// Rounds to one decimal: 33.333 becomes 333 after Math.round and then 33.3.
				String totalSentPktsCompRatio = Double.toString(Math.round((1 - sentPktsRatio) * 100 * 10.0)/10.0);
				String totalRcvPktsCompRatio = Double.toString(Math.round((1 - rcvPktsRatio) * 100 * 10.0)/10.0);
				statsInfoList.add(new TunnelStat(mAppContext.getString(R.string.duration), GUIUtil.getFormattedTime(System.currentTimeMillis() - mSessionStartTime)));
				statsInfoList.add(new TunnelStat(mAppContext.getString(R.string.ping_time), msg.getPingMs() + " ms"));
				boolean espEnabled = msg.isEspOn();
				statsInfoList.add(new TunnelStat(mAppContext.getString(R.string.esp_on), mAppContext.getString( espEnabled ? R.string.active : R.string.inactive)));
				statsInfoList.add(new TunnelStat(mAppContext.getString(R.string.bytes_sent), GUIUtil.getFormattedBytes(totalSentBytes)));
				statsInfoList.add(new TunnelStat(mAppContext.getString(R.string.bytes_received), GUIUtil.getFormattedBytes(totalRcvBytes)));
				statsInfoList.add(new TunnelStat(mAppContext.getString(R.string.compression_ratio), "(" + totalSentPktsCompRatio + " | " + totalRcvPktsCompRatio + ") %"));
				statsInfoList.add(new TunnelStat(mAppContext.getString(R.string.packets_sent), String.valueOf(msg.getTotalSentPkts())));
				statsInfoList.add(new TunnelStat(mAppContext.getString(R.string.packets_received), String.valueOf(msg.getTotalRcvPkts())));
				updateStats();
				break;
		}
	}

	/**
	 * Fetches bookmarks asynchronously; on success they go to the Workplace client and the
	 * workplace view is forced visible. The flag is cleared as soon as the request is queued, not
	 * when it answers.
	 */
	public void refreshPersonalLinks() {
		logonAgent.getAuthAPI().getBookmarks(logonAgent.getLocation().toString()).enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response) {
				mLogger.logDebug(TAG, "Bookmarks Status: " + response.code());
				if (response.isSuccessful()) {
					try {
						if(mPortalClient!=null) {
							mPortalClient.setPersonalBookmarks(response.body().string());
						}
						showWorkplace(true, true);
					} catch (IOException ignored) {}
				}
			}

			@Override
			public void onFailure(final Call<ResponseBody> call, final Throwable t) {
				call.cancel();
			}
		});
		mLoadPersonalLinks = false;
	}

	/**
	 * Handles the engine's disconnect reply by cancelling the pending stop and stopping the
	 * service. The attached error, if any, then picks between a dialog, fallback or a plain
	 * disconnect.
	 */
	private void notifyOnDisconnect(final IpcObject ipcMsg) {
		boolean performFallback = false;
		IPC_Disconnect_Msg dMsg = (IPC_Disconnect_Msg) ipcMsg;
		mHandler.removeCallbacks(rStopService);
		stopVpnService();
		IPC_Error_Msg msg = dMsg.getErrorMessage();
		if( msg == null) {
			onDisconnect();
			return;
		}
		String title;

		byte type = msg.getType();
		long eCode = msg.getECode();
		long exCode = msg.getExCode();
		long sCode = msg.getSCode();
		String eDesc = msg.getEDesc();
		boolean showError = ((!userInitiatedDisconnect) && ((eCode != 0) || (exCode != 0) || (sCode != 0)));
		switch (type) {
			case IPC_Error_Msg.CTErrorTypeSystem:
				title = mAppContext.getString(R.string.system_error);
				break;
			// IPC errors are logged by code only and never shown.
			case IPC_Error_Msg.CTErrorTypeIPC:
				if (eCode != 0) {
					String message = GUIUtil.getIPCErrorStringForCode(mAppContext, (int) eCode);
					mLogger.logDebug(TAG, "IPC Error: " + message);
				}
				title = null;
				eDesc = null;
				showError = false;
				break;
			case IPC_Error_Msg.CTErrorTypeLogon:
				title = mAppContext.getString(R.string.logon_error);
				if ((eDesc != null) && ((eDesc.contains(sslHandshakeFailure)) || (eDesc.equalsIgnoreCase(certAuthFailure)))) {
					eDesc = mAppContext.getString(R.string.ERROR_CERT_AUTH_FAILURE);
				}
				if (eCode != 0) {
					if ((exCode != 0) || (sCode != 0)) {
						eDesc = GUIUtil.getLogonErrorStringForCode(mAppContext, (int) eCode);
						mLogger.logDebug(TAG, "Logon Error: " + eDesc);
					} else {
						eDesc = mAppContext.getString(R.string.ERROR_UNREACHABLE_REASON, mAppState.getVpnConfig().getHostAddress(), eDesc);
					}
				}
				break;
			case IPC_Error_Msg.CTErrorTypeTunnel:
				title = mAppContext.getString(R.string.server_error);
				if ((eDesc != null) && (eDesc.equalsIgnoreCase(sessionExpired))) {
					eDesc = mAppContext.getString(R.string.ERROR_SESSION_EXPIRED);
				} else if ((eDesc != null) && (eDesc.contains(decryptError))) {
					eDesc = mAppContext.getString(R.string.ERROR_VPN_FAILURE);
				}
				// A non-zero extended code replaces the text with the tunnel code table entry.
				if (exCode != 0) {
					eDesc = GUIUtil.getTunnelErrorStringForCode(mAppContext, (int) exCode);
					mLogger.logDebug(TAG, "Tunnel Error: " + eDesc);
				}
				if (!userInitiatedDisconnect) {
					// Listed timeout, system and resume failures fall back with the mapped text as
					// reason; extended codes 2 and 13 also drop the logon and the interrogation
					// timer so the reconnect logs on again.
					if ((eCode == 104) || (eCode == 110) || (eCode == 111) || (eCode == 113) ||
							(exCode == IPC_Error_Msg.CTTunnelErrorTimedout) || (exCode == IPC_Error_Msg.CTTunnelErrorSystem) || (exCode == IPC_Error_Msg.CTTunnelErrorResume)) {
						mFallbackReason = eDesc;
						showError = false;
						performFallback = true;
					} else if ((exCode == 2) || (exCode == 13)) {
						mFallbackReason = eDesc;
						showError = false;
						performFallback = true;
						resetAuth();
						resetEpcUpdateTimer();
					}
				}
				break;
			default:
				title = mAppContext.getString(R.string.generic_error);
				break;
		}
		if (showError && (eDesc != null) && (!(eDesc.isEmpty()) && !(eDesc.contains(genericError)) )) {
			showErrorDialog(title, eCode, eDesc);
		}
		// Fallback reconnects only under the rules in performFallback; otherwise the session ends
		// here.
		if (performFallback) {
			performFallback();
		} else {
			onDisconnect();
		} 
	}

	/**
	 * Passes the new level to the monitor page and to the engine shifted down by 3, e.g. level 5
	 * is sent as 2.
	 */
	public void notifyOnLogLevelUpdated(final byte level) {
		mLogger.logInfo(TAG, "notifyOnLogLevelUpdated");
		if (mHomeActivity != null) {
			MonitorFragment frag = (MonitorFragment) mHomeActivity.getFragmentManager().
					findFragmentByTag("android:switcher:" + R.id.pager + ":1");
			if((frag !=null)&&(frag.getView()!=null)) {
				frag.onRecieveLogLevelUpdate(level);
			}
		}
		// Settings message
		sendMessage(MessageConstants.CTIPCSettings, new IPC_Settings_Msg((byte)(level - 3)));
	}
	
	public void notifyOnClearLogs(final boolean clearAll) {
		mLogger.logInfo(TAG, "notifyOnClearLogs");
		sendMessage(MessageConstants.CTIPCSettings, new IPC_Settings_Msg(clearAll));
	}
	
	/**
	 * The engine's answer comes back as a tunnel status message and is handled by
	 * notifyOnTunnelStatus.
	 */
	public void requestStats() {
		mLogger.logInfo(TAG, "requestStats");
		if (mTunnelStatus != AvVpnServiceStatus.CONNECTED) {
			return;
		}
		// Tunnel status message
		sendMessage(MessageConstants.CTIPCTunnelStatus, new IPC_Tunnel_Status_Msg());
	}

	/**
	 * Sends on the executor, so callers on the looper or UI thread don't block; a message is
	 * dropped when no service is bound, and send failures are only logged.
	 */
	public void sendMessage(final byte msgType, final IpcObject ipcMsg) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (mBoundService != null) {
						mBoundService.sendMessage(msgType, ipcMsg);
					}
				} catch (Exception e) {
					mLogger.logError(TAG, e);
				}
			}
		});
	}

	/**
	 * Called by the service; each message is reposted to the looper thread so handlers run one at
	 * a time in arrival order. Message types not listed are ignored.
	 */
	@Override
	public void notifyOnMessage(final byte msgType, final IpcObject ipcMsg) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				switch (msgType) {
					case MessageConstants.CTIPCInit:
						notifyOnInit(ipcMsg);
						break;
					case MessageConstants.CTIPCStartTunnel:
						notifyOnStartTunnel(ipcMsg);
						break;
					case MessageConstants.CTIPCConnect:
						notifyOnConnect();
						break;
					case MessageConstants.CTIPCTunnelConfig:
						notifyOnTunnelConfig(ipcMsg);
						break;
					case MessageConstants.CTIPCTunnelStatus:
						notifyOnTunnelStatus(ipcMsg);
						break;
					case MessageConstants.CTIPCCertAccept:
						notifyOnCertAlert(ipcMsg);
						break;
					case MessageConstants.CTIPCDisconnect:
						notifyOnDisconnect(ipcMsg);
						break;
					case MessageConstants.CTIPCError:
						notifyOnError(ipcMsg);
						break;
				}
			}
		});
	}


	/**
	 * Repeating the current status is ignored, except DISCONNECTED, which always refreshes. The
	 * new text goes to AppState and the connection page, the general rows, the stats view and
	 * workplace visibility.
	 */
	public void setVpnServiceStatus(AvVpnServiceStatus value) {
		if ((mTunnelStatus == value) && (value != AvVpnServiceStatus.DISCONNECTED)) {
			return;
		}
		mTunnelStatus = value;
		mAppState.setStatus(mAppContext.getString(value.getStringId()));
		if (mHomeActivity != null) {
			ConnectionFragment connectionFragment = (ConnectionFragment)mHomeActivity.getFragmentManager().
					findFragmentByTag("android:switcher:" + R.id.pager + ":0");
			if((connectionFragment!=null)&&(connectionFragment.getView()!=null)) {
				connectionFragment.showStatus(mAppState.getStatus());
			}
		}

		// Empty rows (before a session or after cleanup) are rebuilt from the stored profile, with
		// the status row last; without a profile only the status row is added.
		if (generalInfoList.isEmpty()) {
			VPNConfiguration vpnCnfg = mAppState.getVpnConfig();
			if (vpnCnfg != null) {
				generalInfoList.add(new TunnelStat(mAppContext.getString(R.string.connection), vpnCnfg.getDisplayName()));
				generalInfoList.add(new TunnelStat(mAppContext.getString(R.string.server), vpnCnfg.getHostAddress()));
				generalInfoList.add(new TunnelStat(mAppContext.getString(R.string.server_ip), mAppContext.getString(R.string.common_na)));
			}
			generalInfoList.add(new TunnelStat(mAppContext.getString(R.string.status), mAppState.getStatus()));
		} else {
			generalInfoList.get(GeneralRows.Status.value()).setValue(mAppState.getStatus());
		}
		updateStats();
		showWorkplace(mTunnelStatus==AvVpnServiceStatus.CONNECTED, false);
	}

	public void notifyOnPackageListChange() {
		showWorkplace(mTunnelStatus==AvVpnServiceStatus.CONNECTED, true);
	}

	/**
	 * A network error from the service stops it after 10 s and then falls back, which may
	 * reconnect.
	 */
	@Override
	public void notifyOnNetworkError() {
		// Fall back in 10 seconds
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				stopVpnService();
				performFallback();
			}
		}, 10000);
	}

	/**
	 * Answer codes to the engine: 0 reject, 1 accept for this session, 2 always trust.
	 */
	@Override
	public void onRejectCertificate(final short syncID, final X509Certificate x509Cert) {
		sendCertAlert((byte) 0, syncID);
	}

	@Override
	public void onAcceptCertificate(final short syncID, final X509Certificate x509Cert) {
		// Accepted certificates are also added to the in-memory trust store under the configured
		// host, so a later alert for the same certificate is accepted without a dialog.
		sendCertAlert((byte) 1, syncID);
		updateTrustStore(mVpnCnfg.getHostAddress(), x509Cert);
	}

	@Override
	public void onTrustCertificateAlways(final short syncID, final X509Certificate x509Cert) {
		sendCertAlert((byte) 2, syncID);
		updateTrustStore(mVpnCnfg.getHostAddress(), x509Cert);
	}

	private void sendCertAlert(final byte msgID, final short syncID) {
		// Certificate alert message
		sendMessage(MessageConstants.CTIPCCertAccept, new IPC_Cert_Alert_Msg(msgID, syncID));
	}

	/**
	 * Parses the bytes with the X.509 certificate factory and stores the result; parse errors are
	 * only logged.
	 */
	public void updateTrustStore(final String alias, final byte[] encoded) {
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X509");
			ByteArrayInputStream bInput = new ByteArrayInputStream(encoded);
			X509Certificate x509Cert = (X509Certificate) factory.generateCertificate(bInput);
			updateTrustStore(alias, x509Cert);
		} catch (Exception e) {
			mLogger.logError(TAG, e);
		}
	}

	/**
	 * setCertificateEntry replaces any entry already stored under the same alias.
	 */
	public void updateTrustStore(final String alias, final X509Certificate x509Cert) {
		KeyStore store = ((MobileConnectApplication)mAppContext.getApplicationContext()).getTrustStore();
		try {
			store.setCertificateEntry(alias, x509Cert);
		} catch (KeyStoreException e) {
			mLogger.logError(TAG, e);
		}
	}

	/**
	 * Stores the given callback URL and reports the current status to it.
	 * @param _callbackUrl Any new callback URL to utilize.
	 */
	public void notifyTunnelStatus(final String _callbackUrl) {
		// A null URL turns reporting off for this call and for later status changes too.
		mCallbackUrl =_callbackUrl;
		notifyTunnelStatus(mAppState.getStatus(), 0, null);
	}

	/**
	 * Stores the given callback URL and reports the given status to it.
	 * @param _callbackUrl Any new callback URL to utilize.
 	 * @param status The status to utilize/replace $STATUS$ tokens with and to register/broadcast
 	 * @param errorCode The status code to utilize/replace $ERROR_CODE$ tokens with and to register/broadcast
	 * @param errorMessage The status message to utilize/replace $ERROR_MESSAGE$ tokens with and to register/broadcast
	 */
	public void notifyTunnelStatus(final String _callbackUrl, final String status, final long errorCode, final String errorMessage) {
		mCallbackUrl = _callbackUrl;
		notifyTunnelStatus(status, errorCode, errorMessage);
	}

	/**
	 * Reports a status change either as a broadcast, when the callback URL contains "broadcast",
	 *   or by opening the callback URL with its tokens replaced.
	 * @param status The status to report, e.g. "connected", "disconnected" or "error"
	 */
	private void notifyTunnelStatus(final String status, final long errorCode, final String errorMessage) {
		// With no callback URL nothing is reported.
		if (mCallbackUrl == null) {
			return;
		}

		if (mCallbackUrl.contains("broadcast")) {
			String action;

			// The status is matched case-insensitively, and every status other than connected,
			// error or disconnected maps to the in-progress action; code and message extras go
			// only with the error action.
			switch (status.toLowerCase()) {
				case "connected":
					action = "com.dalvivik.mobileconnect.status.VPN_CONNECTED";
					break;
				case "error":
					action = "com.dalvivik.mobileconnect.status.VPN_ERROR";
					break;
				case "disconnected":
					action = "com.dalvivik.mobileconnect.status.VPN_DISCONNECTED";
					break;
				default:
					action = "com.dalvivik.mobileconnect.status.VPN_IN_PROGRESS";
			}

			Intent intent = new Intent(action);
			intent.putExtra("$STATUS$", status);
			if (action.equals("com.dalvivik.mobileconnect.status.VPN_ERROR")) {
				intent.putExtra("$ERROR_CODE$", errorCode);
				intent.putExtra("$ERROR_MESSAGE$", errorMessage);
			}
			mAppContext.sendBroadcast(intent);
		} else {
			// A URL without a query comes back null and is opened unchanged.
			String modifiedCallbackUrl = prepareCallbackUrl(status, errorCode, errorMessage);
			if (modifiedCallbackUrl == null || modifiedCallbackUrl.isEmpty()) {
				modifiedCallbackUrl = mCallbackUrl;
			}
			mLogger.logInfo(TAG, "Calling third party app with URL - " + modifiedCallbackUrl);
			displayInBrowser(modifiedCallbackUrl);
		}
	}

	/**
	 * Replaces the tokens in the query string of the callback URL.
	 * @return The rebuilt callback URL, or null if it has no query string.
	 */
	private String prepareCallbackUrl(String status, long errorCode, String errorMessage) {
		// Only the query is rewritten; scheme, host, port, path and fragment are copied as parsed.
		Uri uri = Uri.parse(mCallbackUrl);
		String modifiedCallbackUrl = null;

		// Get query string from the URL
		String query = uri.getQuery();
		if (query != null) {
			mLogger.logInfo(TAG, "Query string = " + query);

			// Iterate over key-value pairs in query string
			boolean hasInfo = (!sessionInfoList.isEmpty());
			String[] keyValuePairs = query.split("&");
			StringBuilder modifiedQueryBuilder = new StringBuilder();
			if (keyValuePairs.length > 0) {
				for (String keyValuePair : keyValuePairs) {
					if (keyValuePair.contains("$STATUS$")) {
						keyValuePair = keyValuePair.replace("$STATUS$", status);
					} else if (keyValuePair.contains("$ERROR_CODE$")) {
						keyValuePair = keyValuePair.replace("$ERROR_CODE$", String.valueOf(errorCode));
					} else if (keyValuePair.contains("$ERROR_MESSAGE$")) {
						errorMessage = (errorMessage != null) ? errorMessage : "";
						keyValuePair = keyValuePair.replace("$ERROR_MESSAGE$", errorMessage);
					} else if (keyValuePair.contains("$LOGIN_GROUP$")) {
						String val = null;
						// Session tokens read the monitor rows by index and become empty strings
						// when the rows are empty or a value is null.
						if (hasInfo) {
							val = sessionInfoList.get(SessionRows.LoginGroup.value()).getValue();
						}
						val = ((val != null) ? val : "");
						keyValuePair = keyValuePair.replace("$LOGIN_GROUP$", val);
					} else if (keyValuePair.contains("$COMMUNITY$")) {
						String val = null;
						if (hasInfo) {
							val = sessionInfoList.get(SessionRows.Community.value()).getValue();
						}
						val = ((val != null) ? val : "");
						keyValuePair = keyValuePair.replace("$COMMUNITY$", val);
					} else if (keyValuePair.contains("$ZONE$")) {
						String val = null;
						if (hasInfo) {
							val = sessionInfoList.get(SessionRows.Zone.value()).getValue();
						}
						val = ((val != null) ? val : "");
						keyValuePair = keyValuePair.replace("$ZONE$", val);
					} else if (keyValuePair.contains("$TUNNEL_IP$")) {
						String val = null;
						// The tunnel IP is the first network row, which is the first tunnel
						// address when the configuration listed any.
						if (hasInfo && !networkInfoList.isEmpty()) {
							val = networkInfoList.get(0).getValue();
						}
						val = ((val != null) ? val : "");
						keyValuePair = keyValuePair.replace("$TUNNEL_IP$", val);
					} else if (keyValuePair.contains("$TUNNEL_MODE$")) {
						String val = null;
						if (hasInfo) {
							val = sessionInfoList.get(SessionRows.Redirection.value()).getValue();
						}
						val = ((val != null) ? val : "");
						keyValuePair = keyValuePair.replace("$TUNNEL_MODE$", val);
					} else if (keyValuePair.contains("$ESP_ENABLED$")) {
						String val = null;
						if (hasInfo) {
							val = sessionInfoList.get(SessionRows.Transport.value()).getValue();
						}
						val = ((val != null) ? val : "");
						keyValuePair = keyValuePair.replace("$ESP_ENABLED$", val);
					} else if (keyValuePair.contains("$COMPRESSION$")) {
						String val = null;
						if (hasInfo) {
							val = sessionInfoList.get(SessionRows.Compression.value()).getValue();
						}
						val = ((val != null) ? val : "");
						keyValuePair = keyValuePair.replace("$COMPRESSION$", val);
					}
					modifiedQueryBuilder.append(keyValuePair);
					modifiedQueryBuilder.append("&");
				}
				// Removes the "&" added after the last pair.
				query = modifiedQueryBuilder.substring(0, modifiedQueryBuilder.length() - 1);
			} else {
				query = null;
			}

			// Generate modified URL
			StringBuilder modifiedUrlBuilder = new StringBuilder();
			if (uri.getScheme() != null) {
				modifiedUrlBuilder.append(uri.getScheme());
				modifiedUrlBuilder.append("://");
			}
			if (uri.getHost() != null) {
				modifiedUrlBuilder.append(uri.getHost());
			}
			if (uri.getPort() != -1) {
				modifiedUrlBuilder.append(":");
				modifiedUrlBuilder.append(uri.getPort());
			}
			if (uri.getPath() != null) {
				modifiedUrlBuilder.append(uri.getPath());
			}
			if (query != null) {
				modifiedUrlBuilder.append("?");
				modifiedUrlBuilder.append(query);
			}
			if (uri.getFragment() != null) {
				modifiedUrlBuilder.append("#");
				modifiedUrlBuilder.append(uri.getFragment());
			}
			modifiedCallbackUrl = modifiedUrlBuilder.toString();
		}

		return modifiedCallbackUrl;
	}

}
