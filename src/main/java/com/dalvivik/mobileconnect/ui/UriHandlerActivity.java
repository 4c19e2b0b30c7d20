/*
 * Handles a VPN control URI: the URI host names the command (addprofile, connect, disconnect or
 * status) and the query supplies profile fields and flags. onCreate first checks the URL control
 * preference, and then parseUriCommand fills the fields and dispatches to one handler.
 * createVpnConnection inserts a profile in the background and can chain into connect(). connect()
 * matches the requested profile against the one held in AppState, may probe the server's TLS
 * certificate or detect the appliance type, and calls back into itself once those steps finish.
 * The flag mFinishActivity decides whether the activity closes right after dispatch or stays open
 * for a dialog, a background insert or type detection.
 */
package com.dalvivik.mobileconnect.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dalvivik.connect.ui.CertDialog;
import com.dalvivik.connect.ui.CertDialogListener;
import com.dalvivik.connect.util.CertDetails;
import com.dalvivik.mobileconnect.MobileConnectApplication;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.dao.AppState;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.mobileconnect.db.VpnProfileTable;
import com.dalvivik.mobileconnect.exception.ServerCertException;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.util.ApplianceTypeChecker;
import com.dalvivik.mobileconnect.util.ApplianceTypeCheckerListener;
import com.dalvivik.mobileconnect.util.KeyStoreHelper;
import com.dalvivik.sra.service.SraHttpClientManager;
import com.dalvivik.virtualoffice.engine.SraWorkplaceClient;
import com.dalvivik.workplace.engine.WorkplaceClient;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLHandshakeException;

/**
 * Acts as the appliance type checker's listener, with callbacks that feed onDetectedApplianceType.
 * Acts as the progress dialog's listener through onVpnProgressDialogCancel. Both interfaces get
 * the home activity from getActivity().
 */
public class UriHandlerActivity extends AppCompatActivity implements ApplianceTypeCheckerListener, VpnProgressDialogListener
{
    private static final String TAG = "UriHandlerActivity";
    private final Logger mLogger = Logger.getInstance();
    /**
     * Query parameter names read from the incoming URI. The knox, connect and silent flags count
     * as set whenever the parameter is present, whatever its value.
     */
    public static final String PARAM_NAME = "name";
    private static final String PARAM_SERVER = "server";
    private static final String PARAM_LOGINGROUP = "realm";
    private static final String PARAM_USERNAME = "username";
    private static final String PARAM_PASSWORD = "password";
    private static final String PARAM_DOMAIN = "domain";
    private static final String PARAM_SESSIONID = "sessionid";
    private static final String PARAM_CALLBACKURL = "callbackurl";
    public static final String PARAM_KNOX = "knox";
    private static final String PARAM_CONNECT = "connect";
    private static final String PARAM_SILENT = "silent";

    /**
     * Command names, compared against the URI host with case ignored.
     */
    private static final String COMMAND_ADD = "addprofile";
    public static final String COMMAND_CONNECT = "connect";
    public static final String COMMAND_DISCONNECT = "disconnect";
    private static final String COMMAND_STATUS = "status";

    /**
     * The TLS probe thread clears this before probing. The probe therefore runs at most once per
     * activity instance, and the later connect() calls after the probe go straight to starting the
     * service.
     */
    private boolean mNeedVerifyServerCertificate = true;

    private AppState mAppState = null;
    private Context mAppContext = null;
    private AvVpnServiceManager mAvVpnServiceManager = null;
    private SraVpnServiceManager mSraVpnServiceManager = null;

    private String mName = null;
    private String mServer = null;
    private String mRealm = null;
    private String mUsername = null;
    private String mPassword = null;
    private String mDomain = null;
    private String mSessionId = null;
    private String mCallbackUrl = null;
    /**
     * Set by the connect flag, or by connect() when the requested profile must be created first.
     * onPostExecute in createVpnConnection reads it to decide whether to chain into connect().
     */
    private boolean mConnectOnSuccess = false;
    /**
     * Starts true so that parseUriCommand finishes the activity after the command. Any path that
     * must keep the activity alive clears it: a shown dialog, the background insert or appliance
     * detection.
     */
    private boolean mFinishActivity = true;
    private boolean mKnox = false;
    /**
     * When set, the home activity is not launched. This activity is handed to both workplace
     * clients as their context instead.
     */
    private boolean mSilentMode = false;
    private boolean mTryConnectWithVpnConfigureReady = true;
    /**
     * Copy of the chosen profile so that the TLS probe thread can read its host address.
     */
    private VPNConfiguration mVpnConfig = null;
    private ApplianceTypeChecker mApplianceTypeChecker;

    /**
     * Must run before any command handler, because they all use mAppState and the two service
     * managers. onCreate calls it only when URL control is enabled, so doChangeSettingsClick calls
     * it itself.
     */
    private void initUriHandlerActivity() {
        mAppState = ((MobileConnectApplication) getApplicationContext()).getAppState();
        mAppContext = getApplicationContext();
        mAvVpnServiceManager = AvVpnServiceManager.getInstance();
        mSraVpnServiceManager = SraVpnServiceManager.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        mLogger.logInfo(TAG, "onCreate");

        Intent intent = getIntent();
        Uri data = intent.getData();
        // A launch with no URI has nothing to act on, so the activity closes at once.
        if (data == null) {
            mLogger.logInfo(TAG, "Empty Uri data");
            finish();
        } else {
            // URL commands are only handled when URL control is enabled in the settings
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean urlControlSetting = prefs.getBoolean("urlControlSetting", SettingsFragment.SETTING_URL_CONTROL_DEFAULT);
            if (!urlControlSetting) {
                // A knox parameter adds an extra paragraph to the message. For example, "?knox=1"
                // inserts the Knox sentence between the two existing paragraphs.
                boolean knoxRequested = (data.getQueryParameter(UriHandlerActivity.PARAM_KNOX) != null );
                String dialogMessage =
                        "URL Control for Mobile Connect is currently disabled.\n" +
                        "\n" +
                        ( knoxRequested ? "Knox management requires URL Control to be enabled.\n"+
                        "\n" : "" ) +
                        "Tap 'Change Settings' to go to the Settings screen to enable this feature. " +
                        "Enabling URL Control reduces the overall security of Mobile Connect.";
                // The dialog keeps the activity open. Its buttons and its cancel action end it
                // through doDismissClick, doChangeSettingsClick or doDialogCancel.
                showUrlControlDisabledDialog(dialogMessage);
            } else {
                initUriHandlerActivity();
                parseUriCommand(data);
            }
        }
    }

    private void bringAppToForeground() {
        // Tab index 0 is the default tab for every command path.
        bringAppToForegroundWithSelectedTab(0);
    }
    /**
     * In normal mode this launches HomeActivity with the requested tab in the "selectTab" extra.
     * In silent mode nothing comes to the front, and only the client contexts are set.
     */
    private void bringAppToForegroundWithSelectedTab(int menuTabIndex) {
        if (!mSilentMode) {
            Intent appIntent = getAppIntent();
            appIntent.putExtra("selectTab",menuTabIndex);
            mAppContext.startActivity(appIntent);
        } else {
            WorkplaceClient.getInstance().setContext(this);
            SraWorkplaceClient.getInstance().setContext(this);
        }
    }

    private Intent getAppIntent() {
        Intent appIntent = new Intent(mAppContext, HomeActivity.class);
        // NEW_TASK is required because the activity is started from the application context.
        // CLEAR_TOP removes any activities above an existing HomeActivity instance.
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return appIntent;
    }

    private void parseUriCommand(Uri data) {
        // The command is the URI host. For example, "<scheme>://connect?name=Office&connect" gives
        // the command "connect" and the query "name=Office&connect".
        String command = data.getHost();
        String params = data.getEncodedQuery();
        if (params != null) {
            // keep the password out of the log
            params = params.replaceAll("(^|&)password=[^&]*", "$1password=***");
        }

        // Rebuilds the URI with the masked query, so the logged URI does not contain the password
        // either.
        mLogger.logInfo(TAG, "Uri: " + data.buildUpon().encodedQuery(params).build());
        mLogger.logInfo(TAG, "Command: " + command);
        mLogger.logInfo(TAG, "Params: " + params);

        // name=<profile name>
        mName = data.getQueryParameter(PARAM_NAME);

        // server=<host>
        mServer = data.getQueryParameter(PARAM_SERVER);

        // realm=sma1000
        mRealm = data.getQueryParameter(PARAM_LOGINGROUP);

        // username=<user>
        mUsername = data.getQueryParameter(PARAM_USERNAME);

        // password=<password>
        mPassword = data.getQueryParameter(PARAM_PASSWORD);

        // domain=<domain>
        mDomain = data.getQueryParameter(PARAM_DOMAIN);

        // Passed to the service managers when a session starts. For SMA100 and UTM profiles it
        // also turns on the one-time TLS probe in connect().
        mSessionId = data.getQueryParameter(PARAM_SESSIONID);

        // callbackurl=<encoded_url>
        mCallbackUrl = data.getQueryParameter(PARAM_CALLBACKURL);

        //connect=<flag>
        mConnectOnSuccess = (data.getQueryParameter(PARAM_CONNECT) != null);

        //knox=<flag>
        mKnox = (data.getQueryParameter(PARAM_KNOX) != null);

        //silent=<flag>
        mSilentMode = (data.getQueryParameter(PARAM_SILENT) != null);

        // Trimming leaves empty strings empty rather than null. The password is not trimmed, so
        // its leading and trailing spaces are kept.
        mName = (mName != null) ? mName.trim() : null;
        mServer = (mServer != null) ? mServer.trim() : null;
        mRealm = (mRealm != null) ? mRealm.trim() : null;
        mUsername = (mUsername != null) ? mUsername.trim() : null;
        mDomain = (mDomain != null) ? mDomain.trim() : null;
        mSessionId = (mSessionId != null) ? mSessionId.trim() : null;
        mCallbackUrl = (mCallbackUrl != null) ? mCallbackUrl.trim() : null;

        if (command.equalsIgnoreCase(COMMAND_ADD)) {
            createVpnConnection();
        }
        else if (command.equalsIgnoreCase(COMMAND_CONNECT)) {
            connect();
        }
        else if (command.equalsIgnoreCase(COMMAND_DISCONNECT)) {
            disconnect(true);
        }
        else if (command.equalsIgnoreCase(COMMAND_STATUS)) {
            status();
        }
        else {
            showErrorDialog("Invalid command in URL \"" + command + "\"");
        }
        // Finishes only if no handler cleared mFinishActivity to wait for a dialog, the insert
        // task or appliance detection.
        if (mFinishActivity) {
            finish();
        }
    }

    private void createVpnConnection() {

        // Either name or server may stand in for the other. With only name "N", the server becomes
        // "N". With server "h1" and realm "r1" but no name, the name becomes "r1@h1". Without the
        // realm, the name is just "h1".
        if (mServer == null || mServer.isEmpty()) {
            if (mName != null && !mName.isEmpty()) {
                mServer = mName;
            } else {
                showErrorDialog("The \"name\" or \"server\" field is required to create a VPN connection");
                return;
            }
        } else {
            if (mName == null || mName.isEmpty()) {
                if (mRealm != null && !mRealm.isEmpty()) {
                    mName = mRealm + "@" + mServer;
                } else {
                    mName = mServer;
                }
            }
        }

        // The query and insert run on a background thread, and onPostExecute receives the result
        // on the main thread. TRUE means a new row was inserted, and FALSE means the name was
        // already taken.
        new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Void... v)
            {
                ContentResolver cr = getContentResolver();
                KeyStoreHelper keyStoreHelper = KeyStoreHelper.getInstance();
                String[] whereArgs = { mName };
                // Duplicates are detected by exact profile name only. An existing row with that
                // name is never modified here.
                Cursor cursor = cr.query(VpnProfileTable.CONTENT_URI, VpnProfileTable.PROJECTION, "(name=?)",
                                         whereArgs, null);
                boolean exists = false;
                if (cursor != null) {
                    // The moveToFirst result is ignored; the row count alone decides whether the
                    // name exists.
                    cursor.moveToFirst();
                    exists = (cursor.getCount() > 0);
                    cursor.close();
                }
                if (!exists) {
                    ContentValues initialValues = new ContentValues();
                    // New profiles start as UNKNOWN type, so the first connect() runs appliance
                    // detection to classify them.
                    initialValues.put("type",
                                      VPNConfiguration.AppType.UNKNOWN.value());
                    initialValues.put("configtype",
                                      VPNConfiguration.ConfigType.USER.value());
                    initialValues.put("name", mName);
                    initialValues.put("hostaddress", mServer);
                    initialValues.put("logingroup", mRealm);
                    initialValues.put("username", mUsername);
                    // If encryption throws, the password column is simply omitted and the row is
                    // still inserted without a stored password.
                    try {
                        String encrypted = keyStoreHelper.encrypt(mPassword);
                        initialValues.put("password", encrypted);
                    }
                    catch (Exception e) {
                        mLogger.logError(TAG, "Password encryption failed", e);
                    }
                    initialValues.put("domain", mDomain);

                    cr.insert(VpnProfileTable.CONTENT_URI, initialValues);
                    mLogger.logInfo(TAG, "added VPN connection: " + mName);
                    return Boolean.TRUE;
                }
                else {
                    return Boolean.FALSE;
                }
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                if (result) {
                    // The new profile becomes the current one, in AppState and in the stored
                    // "vpnProfileId", only while the UI is idle. A running or pending connection
                    // keeps its profile.
                    if (mAppState.getAppUIState() == AppState.UiState.DEFAULT) {
                        loadVpnConnectionByProfile(mName);
                        updateProfileName();
                        bringAppToForeground();
                    }
                    if (mConnectOnSuccess) {
                        // Cleared before the chained connect(). If connect() needs another create
                        // round it sets the flag again, and that round then ends in the
                        // duplicate-name branch.
                        mConnectOnSuccess = false;
                        connect();
                    } else {
                        // A busy connection with no chained connect reports the success in a
                        // dialog, which keeps the activity open until the user dismisses it.
                        if (mAppState.getAppUIState() != AppState.UiState.DEFAULT) {
                            showErrorDialog("VPN connection \"" + mName + "\" added successfully.");
                            return;
                        }
                    }
                    // mFinishActivity was cleared when the task started, so parseUriCommand did
                    // not finish the activity, and it must finish here.
                    finish();
                } else {
                    showErrorDialog("A VPN connection with the name \"" + mName + "\" already exists");
                    return;
                }
            }

        }.execute();

        // parseUriCommand checks this right after the call returns. onPostExecute is posted to the
        // main thread, which is still busy in this method, so the clear always comes first.
        mFinishActivity = false;
    }

    private void loadVpnConnectionByProfile(String profile) {

        String[] whereArgs = { profile };
        loadVpnConnection("(name=?)", whereArgs);

    }
    /**
     * A realm that is non-blank after trimming narrows the match to host and realm. For example,
     * ("h1", " r1 ") queries hostaddress=h1 AND logingroup=r1, while ("h1", " ") matches on host
     * only.
     */
    private void loadVpnConnectionByHostAddress(String hostAddress, String loginGroup) {

        String[] whereArgs;
        if (loginGroup != null && !((loginGroup = loginGroup.trim()).isEmpty())) {
            String where = "((hostaddress=?) AND (logingroup=?))";
            whereArgs = new String[] { hostAddress, loginGroup };
            loadVpnConnection(where, whereArgs);
        } else {
            String where = "(hostaddress=?)";
            whereArgs = new String[] { hostAddress };
            loadVpnConnection(where, whereArgs);
        }
    }

    /**
     * Only the first matching row, in unspecified order, becomes AppState's profile, and its id is
     * saved to "vpnProfileId" with a synchronous commit. When nothing matches, the current profile
     * is left as it was.
     */
    private void loadVpnConnection(String where, String[] whereArgs) {

        String orderBy = null;
        ContentResolver cr = getContentResolver();
        Cursor vpnCursor = cr.query(VpnProfileTable.CONTENT_URI, VpnProfileTable.PROJECTION, where, whereArgs,
                                    orderBy);
        if (vpnCursor != null) {
            vpnCursor.moveToFirst();
            if (!vpnCursor.isAfterLast()) {
                VPNConfiguration vpnConfig = VpnProfileTable.getVPNConfiguration(vpnCursor);
                mAppState.setVpnConfig(vpnConfig);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(UriHandlerActivity.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("vpnProfileId", mAppState.getVpnConfig().getID());
                editor.commit();
            }
            vpnCursor.close();
        }
    }

    /**
     * Refreshes the profile name on the home activity's first pager page. The tag
     * "android:switcher:<pager id>:0" is the one FragmentPagerAdapter gives page 0. The update is
     * skipped when the activity, the fragment or its view is not there yet.
     */
    private void updateProfileName() {
        HomeActivity homeActivity = (HomeActivity) mAvVpnServiceManager.getHomeActivity();
        if (homeActivity != null) {
            FragmentManager fragmentMgr = homeActivity.getFragmentManager();
            String tag = "android:switcher:" + R.id.pager + ":0";
            ConnectionFragment connectionFragment = (ConnectionFragment) fragmentMgr.findFragmentByTag(tag);
            if (connectionFragment != null) {
                View connFragView = connectionFragment.getView();
                if (connFragView != null) {
                    connectionFragment.setProfileName();
                }
            }
        }
    }

    /**
     * Resolves which profile to use, applies any credentials from the URI, marks the UI in
     * progress and starts the service for the profile's appliance type. It can re-enter itself
     * after a wait, a TLS probe, a certificate choice or a profile insert.
     */
    private void connect() {

        mLogger.logDebug(TAG, "connect and current UIState: " + mAppState.getAppUIState());
        // When the UI is not idle, only a CONNECTED state with a differently named profile
        // requested goes on. That case disconnects, waits, and then reconnects with the new
        // profile.
        if (mAppState.getAppUIState() != AppState.UiState.DEFAULT) {
            if (mAppState.getAppUIState() == AppState.UiState.CONNECTED) {
                if (mName != null && !mName.isEmpty()) {
                    VPNConfiguration currVpnConfig = mAppState.getVpnConfig(); // do not reload
                    mLogger.logInfo(TAG, "VPN profile requested: " + mName);
                    if (currVpnConfig != null && currVpnConfig.getDisplayName().equalsIgnoreCase(mName)) {
                        mLogger.logInfo(TAG, "found matching VPN profile with name " +
                                        "already connected " + mName);
                        showErrorDialog("The VPN connection \"" + mName + "\" is already active.");
                        return;
                    }
                    disconnect(false);
                    // Polls the UI state every 500 ms on a background thread for as long as it is
                    // not DEFAULT. It then re-runs connect() on the main thread, where the idle
                    // branch loads the requested profile.
                    new Thread() {
                        public void run() {
                            while (mAppState.getAppUIState() != AppState.UiState.DEFAULT) {
                                mLogger.logInfo(TAG, "Waiting for disconnect...: ");
                                try {
                                    Thread.sleep(500); // ms
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        connect();
                                    }
                                });
                        }
                    }.start();
                    return;
                } else {
                    showErrorDialog("A VPN connection is already active");
                    return;
                }
            } else {
                showErrorDialog("A VPN connection is already active.");
                return;
            }
        }

        // The profile may still be loading, so this sleeps once for 500 ms on the calling thread
        // and reads it again. A second null falls through to the name or server checks.
        VPNConfiguration currVpnConfig = mAppState.getVpnConfig(); // do not reload
        if (currVpnConfig == null) {
            mLogger.logInfo(TAG, "Failed to get VPN configuration, try again after 500ms");
            try {
                // give the configuration time to load
                Thread.sleep(500); // ms
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            currVpnConfig = mAppState.getVpnConfig();
        }
        if (currVpnConfig != null) {
            mLogger.logInfo(TAG, "VPN profile loaded: " + currVpnConfig.getDisplayName());
        } else {
            mLogger.logInfo(TAG, "no VPN configuration loaded");
        }
        // When a name is given, it must match the current profile's display name, ignoring case.
        // Otherwise the profile is loaded by name, and if that still fails it is created with
        // connect-on-success. For example, name "Office" with no server creates a profile whose
        // server is "Office".
        if (mName != null && !mName.isEmpty()) {
            mLogger.logInfo(TAG, "VPN profile requested: " + mName);
            if (currVpnConfig == null || !currVpnConfig.getDisplayName().equalsIgnoreCase(mName)) {
                loadVpnConnectionByProfile(mName);
                updateProfileName();
                currVpnConfig = mAppState.getVpnConfig();
                if (currVpnConfig != null) {
                    mLogger.logDebug(TAG, "Updated VPN profile: " + mName);
                }
            }
            if (currVpnConfig == null || !currVpnConfig.getDisplayName().equalsIgnoreCase(mName)) {
                if (mServer == null || mServer.isEmpty()) {
                    mServer = mName;
                }
                bringAppToForeground();
                mConnectOnSuccess = true;
                createVpnConnection();
                return;
            }
        } else if (mServer != null && !mServer.isEmpty()) {
            mLogger.logInfo(TAG, "VPN profile requested for hostname: " + mServer);
            if (currVpnConfig == null || !currVpnConfig.getHostAddress().equalsIgnoreCase(mServer)) {
                loadVpnConnectionByHostAddress(mServer, mRealm);
                updateProfileName();
                currVpnConfig = mAppState.getVpnConfig();
            }
            mLogger.logInfo(TAG, "VPN profile loaded: " + ((currVpnConfig != null) ? currVpnConfig.getDisplayName() : ""));
            if (currVpnConfig == null || !currVpnConfig.getHostAddress().equalsIgnoreCase(mServer)) {
                mConnectOnSuccess = true;
                createVpnConnection();
                return;
            }
        }
        // Each parameter present in the URI overwrites the saved profile, including empty values
        // such as "username=". The in-memory config gets the plain password and the database gets
        // the encrypted form. If encryption fails, only the database skips the password.
        if (currVpnConfig != null) {
            ContentValues updatedValues = new ContentValues();
            if (mRealm != null) {
                mLogger.logDebug(TAG, "Updating realm in profile");
                currVpnConfig.setLoginGroup(mRealm);
                updatedValues.put("logingroup", mRealm);
            }
            if (mUsername != null) {
                mLogger.logDebug(TAG, "Updating username in profile");
                currVpnConfig.setUsername(mUsername);
                updatedValues.put("username", mUsername);
            }
            if (mPassword != null) {
                mLogger.logDebug(TAG, "Updating password in profile");
                currVpnConfig.setPassword(mPassword);
                KeyStoreHelper keyStoreHelper = KeyStoreHelper.getInstance();
                try {
                    String encrypted = keyStoreHelper.encrypt(mPassword);
                    updatedValues.put("password", encrypted);
                }
                catch (Exception e) {
                    mLogger.logError(TAG, "Password encryption failed", e);
                }
            }
            if (updatedValues.size() > 0) {
                currVpnConfig.update(updatedValues, getContentResolver());
            }
        } else {
            showErrorDialog("A VPN connection must be configured in order to connect.");
            return;
        }

        // Marks the connection INPROGRESS before any service call, so that a second URI sees it as
        // busy. Re-entrant paths therefore reset the state to DEFAULT first, or their connect()
        // would stop at the "already active" check.
        bringAppToForeground();
        mAppState.setStatus(getString(R.string.connecting));
        mAppState.setAppUIState(AppState.UiState.INPROGRESS);
        HomeActivity homeActivity = (HomeActivity) mAvVpnServiceManager.getHomeActivity();
        if (homeActivity != null) {
            FragmentManager fragmentMgr = homeActivity.getFragmentManager();
            String tag = "android:switcher:" + R.id.pager + ":0";
            ConnectionFragment connectionFragment = (ConnectionFragment) fragmentMgr.findFragmentByTag(tag);
            if (connectionFragment != null) {
                View connFragView = connectionFragment.getView();
                if (connFragView != null) {
                    connectionFragment.showStatus(mAppState.getStatus());
                    connectionFragment.updateUIState(mAppState.getAppUIState());
                }
            }
        }

        // Never reassigned, so the probe thread's anonymous class can read it as an effectively
        // final local.
        boolean verifyServerCertificate = false;
        VPNConfiguration.AppType type = mAppState.getVpnConfig().getType();
        mVpnConfig = currVpnConfig;

        if (type == VPNConfiguration.AppType.SMA100 ||
            type == VPNConfiguration.AppType.UTM) {
            // SMA100 and UTM profiles that have a session id get a one-time TLS connection to port
            // 443 on a background thread, and connect() returns at once. A handshake failure
            // carrying the server certificate opens the certificate dialog, any other failure
            // disconnects, and success re-enters connect() through
            // continueToConnectFromMainThread.
            if (mNeedVerifyServerCertificate && mSessionId != null) {
                Thread t = new Thread() {
                    public void run() {
                        try {
                            mNeedVerifyServerCertificate = false;
                            SraHttpClientManager.createTlsSocket(mVpnConfig.getHostAddress(),
                                                                 443, null, null, verifyServerCertificate);
                        } catch (SSLHandshakeException e) {
                            mLogger.logDebug(TAG, "SSLHandshakeException");
                            ServerCertException svrCertException =
                                ServerCertException.retrieveFromSSLHandShakeException(e);
                            if (svrCertException != null) {
                                String serverName = svrCertException.getHost();
                                showServerCertDialog(serverName, svrCertException);
                            } else {
                                disconnect(false);
                            }
                            return;
                        } catch (Exception e) {
                            mLogger.logError(TAG, e.getCause());
                            e.printStackTrace();
                            disconnect(false);
                            return;
                        }
                        continueToConnectFromMainThread();
                    }
                };
                t.start();
                return;
            }
        }

        // Detection runs asynchronously and reports back through the listener callbacks below, so
        // the activity is kept open. An IllegalArgumentException from the checker is handled like
        // a detected UNKNOWN type for that host, which shows the unreachable error.
        if (type == VPNConfiguration.AppType.UNKNOWN) {
            mLogger.logDebug(TAG, "connect: unknown appliance type, starting appliance detection...");
            this.mApplianceTypeChecker = new ApplianceTypeChecker(this);
            try {
                this.mApplianceTypeChecker.checkApplianceTypeForServer(currVpnConfig.getHostAddress(), false);
                mFinishActivity = false; // wait for response from checker
            } catch (IllegalArgumentException ex) {
                onDetectedApplianceType(VPNConfiguration.AppType.UNKNOWN, currVpnConfig.getHostAddress());
            }
        } else if (type == VPNConfiguration.AppType.SMA1000) {
            // SMA1000 profiles start a session through AvVpnServiceManager. SMA100 and UTM
            // profiles go through SraVpnServiceManager, which first receives the profile.
            mAvVpnServiceManager.startSession(mSessionId, mCallbackUrl);
        } else if (type == VPNConfiguration.AppType.SMA100 ||
                   type == VPNConfiguration.AppType.UTM) {
            mLogger.logDebug(TAG, "setting SraVpnServiceManager vpnConfig");
            mSraVpnServiceManager.setVpnConfig(currVpnConfig);
            mSraVpnServiceManager.startService(mSessionId, mCallbackUrl, mKnox);
        }
    }

    /**
     * queryUrl is true only for the disconnect URI command, which reports an error when already
     * idle. Internal callers pass false and carry on even when idle, which is how
     * onDetectedApplianceType resets the state.
     */
    private void disconnect(boolean queryUrl) {
        mLogger.logDebug(TAG, "disconnect ,and uistate " + mAppState.getAppUIState());
        if (mAppState.getAppUIState() == AppState.UiState.DEFAULT) {
            if (queryUrl) {
                showErrorDialog("The VPN is already disconnected.");
                return;
            }
        }
        if (mAppState.getVpnConfig() == null) {
            showErrorDialog(getString(R.string.vpnCnfg_no_vpn_connections));
            return;
        }

        VPNConfiguration.AppType type = mAppState.getVpnConfig().getType();
        // An UNKNOWN profile never had a service started, so the state and the home UI are reset
        // locally to disconnected and idle without calling either manager.
        if (type == VPNConfiguration.AppType.UNKNOWN) {
            mLogger.logDebug(TAG, "disconnect: unknown appliance type");
            mAppState.setStatus(getString(R.string.disconnected));
            mAppState.setAppUIState(AppState.UiState.DEFAULT);
            HomeActivity homeActivity = (HomeActivity) mAvVpnServiceManager.getHomeActivity();
            if (homeActivity != null) {
                FragmentManager fragmentMgr = homeActivity.getFragmentManager();
                String tag = "android:switcher:" + R.id.pager + ":0";
                ConnectionFragment connectionFragment = (ConnectionFragment) fragmentMgr.findFragmentByTag(tag);
                if (connectionFragment != null) {
                    View connFragView = connectionFragment.getView();
                    if (connFragView != null) {
                        connectionFragment.showStatus(mAppState.getStatus());
                        connectionFragment.updateUIState(mAppState.getAppUIState());
                    }
                }
            }
            return;
        }

        // Known types show the disconnecting status and hand the stop to the manager that matches
        // the profile's type, passing the callback URL.
        bringAppToForeground();
        mAppState.setStatus(getString(R.string.disconnecting));
        mAppState.setAppUIState(AppState.UiState.INPROGRESS);
        if (type == VPNConfiguration.AppType.SMA1000) {
            mAvVpnServiceManager.stopSession(mCallbackUrl);
        } else if (type == VPNConfiguration.AppType.SMA100 ||
                   type == VPNConfiguration.AppType.UTM) {
            mSraVpnServiceManager.stopVpnService(mCallbackUrl);
        }
    }
    /**
     * Reports tunnel status to the callback URL through the manager for the current profile's
     * type. UNKNOWN profiles use AvVpnServiceManager, the same as SMA1000 profiles.
     */
    private void status() {
        if (mAppState.getVpnConfig() == null) {
            showErrorDialog(getString(R.string.vpnCnfg_no_vpn_connections));
            return;
        }
        VPNConfiguration.AppType type = mAppState.getVpnConfig().getType();
        if (type == VPNConfiguration.AppType.UNKNOWN) {
            mLogger.logDebug(TAG, "status: unknown appliance type");
            mAvVpnServiceManager.notifyTunnelStatus(mCallbackUrl);
        } else if (type == VPNConfiguration.AppType.SMA1000) {
            mAvVpnServiceManager.notifyTunnelStatus(mCallbackUrl);
        } else if (type == VPNConfiguration.AppType.SMA100 ||
                   type == VPNConfiguration.AppType.UTM) {
            mSraVpnServiceManager.notifyTunnelStatus(mCallbackUrl);
        }
    }

    /**
     * Runs on the probe thread. If the home activity is not up yet, it waits once for 1 s. On that
     * activity's UI thread it then resets the state to DEFAULT so that connect() passes its idle
     * check and, with the probe flag cleared, starts the service.
     */
    private void continueToConnectFromMainThread() {
        if (getActivity() == null) {
            try {
                // give the home activity time to come up
                Thread.sleep(1000); // ms
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAppState.setAppUIState(AppState.UiState.DEFAULT);
                        connect();
                    }
                });
        } else {
            mLogger.logWarn(TAG, "Try to connect again but can't continue");
        }
    }

    /**
     * Runs on the probe thread and uses the same single 1 s wait for the home activity. It shows
     * the certificate dialog there: reject disconnects, accept approves the certificate for this
     * server, and always-trust stores trust for it, both then calling connect() again.
     */
    private void showServerCertDialog(String serverName, ServerCertException svrCertException) {
        if (svrCertException != null) {
            final ServerCertException serverCertException = svrCertException;
            final String server = serverName;
            final CertDetails cert = svrCertException.getServerCert();
            if (getActivity() == null) {
                try {
                    // give the home activity time to come up
                    Thread.sleep(1000); // ms
                } catch (InterruptedException e) {
                    // do nothing
                }
            }
            final Activity act = getActivity();
            if (act != null) {
                act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CertDialogListener certDialogListener = new CertDialogListener() {
                                    @Override
                                    public void onRejectCertificate(short certError, X509Certificate certificate) {
                                        disconnect(false);
                                    }

                                    @Override
                                    public void onAcceptCertificate(short certError, X509Certificate certificate) {
                                        cert.acceptForServer(server);
                                        connect();
                                    }

                                    @Override
                                    public void onTrustCertificateAlways(short certError, X509Certificate certificate) {
                                        cert.alwaysTrustForServer(server, act);
                                        connect();
                                    }
                                };

                            CertDialog certDialog = CertDialog.newInstance(certDialogListener,
                                                                           cert, serverCertException.getCertError());
                            android.app.FragmentManager fm = act.getFragmentManager();
                            certDialog.show(fm, "CertDialog");
                        }
                    });
            } else {
                mLogger.logWarn(TAG, "Certificate warning but can't show the dialogue");
            }
        }
    }

    /**
     * Without a callback URL the message appears in a dialog on this activity, which stays open.
     * If that throws IllegalStateException, the dialog is tried on the home activity and this
     * activity finishes. With a callback URL the error goes to the caller with status "error" and
     * code 0, and no UI is shown.
     */
    private void showErrorDialog(String message) {
        mLogger.logError(TAG, message);
        if (mCallbackUrl == null || mCallbackUrl.isEmpty()) {
            ErrorDialog errDialog = ErrorDialog.newInstance(message);
            try {
                errDialog.show(getFragmentManager(), ErrorDialog.TAG);
                mFinishActivity = false; // wait for user input
                return;
            } catch (IllegalStateException ex) {
                // This activity cannot show the dialog; fall back to the home activity.
                Activity activity = mAvVpnServiceManager.getHomeActivity();
                if (activity != null) {
                    FragmentManager fragmentManager = activity.getFragmentManager();
                    if (fragmentManager != null) {
                        try {
                            errDialog.show(fragmentManager, ErrorDialog.TAG);
                        } catch (IllegalStateException exx) {
                            // Do nothing;
                        }
                    }
                }
                finish();
            }
        } else {
            // Report the error to the caller through the callback URL.
            mAvVpnServiceManager.notifyTunnelStatus(mCallbackUrl, "error", 0, message);
        }
    }

    /**
     * Same show-or-fall-back pattern as showErrorDialog, without the callback option. It runs
     * before the URI parameters are parsed, so no callback URL is known yet.
     */
    private void showUrlControlDisabledDialog(String message) {
        mLogger.logError(TAG, message);
        UrlControlDisabledDialog dlg = UrlControlDisabledDialog.newInstance(message);
        try {
            dlg.show(getFragmentManager(), UrlControlDisabledDialog.TAG);
            mFinishActivity = false; // wait for user input
        } catch (IllegalStateException ex) {
            // This activity cannot show the dialog; fall back to the home activity.
            Activity activity = mAvVpnServiceManager.getHomeActivity();
            if (activity != null) {
                FragmentManager fragmentManager = activity.getFragmentManager();
                if (fragmentManager != null) {
                    try {
                        dlg.show(fragmentManager, UrlControlDisabledDialog.TAG);
                    } catch (IllegalStateException exx) {
                        // Do nothing;
                    }
                }
            }
            finish();
        }
    }


    // ---------- VPN Profile Progress dialog operations ----------

    private void hideProgressDialog() {
        // Dismisses the progress dialog registered under the tag "VpnProgressDialog", if there is
        // one. An IllegalStateException from dismissing is ignored.
        VpnProgressDialog progressDialog = (VpnProgressDialog)getFragmentManager().findFragmentByTag("VpnProgressDialog");
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (IllegalStateException ex) {
                // ignore
            }
        }
    }

    /**
     * disconnect(false) runs while the profile is still UNKNOWN, so it takes the local reset
     * branch and sets the state back to DEFAULT from the INPROGRESS set by connect(). The type is
     * saved only after that, and the second connect() then passes its idle check and routes by the
     * new type.
     */
    private void onDetectedApplianceType(VPNConfiguration.AppType appType, String server) {
        hideProgressDialog();
        disconnect(false);

        mLogger.logDebug(TAG, "onDetectedApplianceType ,and uistate " + mAppState.getAppUIState());

        if(appType == VPNConfiguration.AppType.UNKNOWN) {
            if (server != null) {
                showErrorDialog(String.format(getString(R.string.ERROR_UNREACHABLE_OR_INVALID), server));
            } else {
                // A null server means the appliance could not be reached during detection. The
                // activity just closes without a message.
                finish();
            }
        } else {
            saveAppType(appType);
            connect();
            // Detection had cleared mFinishActivity, so the activity is finished here once the
            // chained connect() has run.
            finish();
        }
    }

    /**
     * Saves the detected type to the current profile in memory and in the database, so later
     * commands skip detection for it.
     */
    private void saveAppType(VPNConfiguration.AppType appType) {
        VPNConfiguration vpnConfig = mAppState.getVpnConfig();
        if (vpnConfig != null) {
            vpnConfig.setType(appType);
            ContentValues updateValues = new ContentValues();
            updateValues.put("type", appType.value());
            vpnConfig.update(updateValues, this.getContentResolver());
        }
    }


    // ----------- Listener implementations -----------

    @Override
    public Activity getActivity() {
        // The home activity tracked by AvVpnServiceManager, or null when none is registered. Both
        // the listener interfaces and the wait loops rely on this.
        return mAvVpnServiceManager.getHomeActivity();
    }

    @Override
    public void onDetectAventailEXAppliance(ApplianceTypeChecker checker) {
        // An Aventail EX appliance maps to the SMA1000 type, and an SRA appliance maps to SMA100.
        onDetectedApplianceType(VPNConfiguration.AppType.SMA1000, checker.getServer());
    }

    @Override
    public void onDetectDalviVikSRAAppliance(ApplianceTypeChecker checker) {
        onDetectedApplianceType(VPNConfiguration.AppType.SMA100, checker.getServer());
    }

    /**
     * The form that carries a UTM result does nothing here. Only the one-argument form below
     * records the UTM type.
     */
    @Override
    public void onDetectDalviVikUTMAppliance(ApplianceTypeChecker checker, int utmResult) {
    }

    @Override
    public void onDetectDalviVikUTMAppliance(ApplianceTypeChecker checker) {
        onDetectedApplianceType(VPNConfiguration.AppType.UTM, checker.getServer());
    }

    @Override
    public void onDetectUnknownApplianceType(ApplianceTypeChecker checker, boolean couldReachAppliance) {
        // couldReachAppliance false passes a null server, so onDetectedApplianceType finishes
        // silently. onCouldNotReachAppliance passes the server, so it shows the unreachable error
        // instead.
        onDetectedApplianceType(VPNConfiguration.AppType.UNKNOWN, couldReachAppliance ? checker.getServer() : null);
    }

    @Override
    public void onCouldNotReachAppliance(ApplianceTypeChecker checker) {
        onDetectedApplianceType(VPNConfiguration.AppType.UNKNOWN, checker.getServer());
    }


    @Override
    public void onVpnProgressDialogCancel(VpnProgressDialog progressDialog) {
        // Cancelling the dialog stops any running detection, then disconnects as the URI command
        // would, including the "already disconnected" message when idle, and closes the activity.
        if (this.mApplianceTypeChecker != null) {
            this.mApplianceTypeChecker.cancel(true);
        }
        disconnect(true);
        finish();
    }


    // ---------- Result handlers ----------

    public void doPositiveClick() {
        // Called from ErrorDialog's OK button once the user has read the message.
        finish();
    }

    public void doDismissClick() {
        mLogger.logDebug(TAG, "'Dismiss' selected");
        finish();
    }

    public void doDialogCancel() {
        mLogger.logDebug(TAG, "Dialog cancelled");
        finish();
    }

    /**
     * onCreate skipped initUriHandlerActivity when URL control was off, so it is run here before
     * launching the home activity. Tab index 2 is the tab this path uses for the Settings screen
     * the dialog message points to.
     */
    public void doChangeSettingsClick() {
        mLogger.logDebug(TAG, "'Change Settings' selected");
        initUriHandlerActivity();
        bringAppToForegroundWithSelectedTab(2);
        finish();
    }



    // ----------- The ErrorDialog class used to display dialog box for passing various error information

    public static class ErrorDialog extends DialogFragment
    {
        /**
         * Fragment tag, used both for showing the dialog and by the fallback that shows it on the
         * home activity.
         */
        public static final String TAG = "ErrorDialog";

        // ---------- Public Interface ----------

        public static ErrorDialog newInstance(String message) {
            // The message travels in the arguments bundle, which the framework restores when it
            // recreates the fragment.
            ErrorDialog dialogFrag = new ErrorDialog();
            // Specify the dialog message in the arguments
            Bundle args = new Bundle();
            args.putString("message", message);
            dialogFrag.setArguments(args);
            return dialogFrag;
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            String message = getArguments().getString("message");

            MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(
                    new android.view.ContextThemeWrapper(getActivity(),R.style.DalviVik_Theme_Dialog));
            alertBuilder.setIcon(R.drawable.notification_icon);
            alertBuilder.setTitle(R.string.dalvivik_mobile_connect);
            alertBuilder.setMessage(message);
            // OK closes this activity only when it hosts the dialog. When the dialog was moved to
            // the home activity, OK just dismisses it.
            alertBuilder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Activity callerActivity = getActivity();
                    if (callerActivity instanceof UriHandlerActivity) {
                        ((UriHandlerActivity)callerActivity).doPositiveClick();
                    }
                }
            });
            return alertBuilder.create();
        }
    }


    /**
     * Explains that URL control is off and offers to open the settings. It reports each outcome
     * back to UriHandlerActivity so the activity can close.
     */
    public static class UrlControlDisabledDialog extends DialogFragment {
        public static final String TAG = "UrlControlDisabledDialog";

        // ---------- Public Interface ----------

        public static UrlControlDisabledDialog newInstance(String message) {
            UrlControlDisabledDialog dialogFrag = new UrlControlDisabledDialog();
            // Specify the dialog message in the arguments
            Bundle args = new Bundle();
            args.putString("message", message);
            dialogFrag.setArguments(args);
            return dialogFrag;
        }


        /**
         * Back or an outside tap cancels the dialog, which closes the handler activity through
         * doDialogCancel.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            Activity callerActivity = getActivity();
            if (callerActivity instanceof UriHandlerActivity) {
                ((UriHandlerActivity)callerActivity).doDialogCancel();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            String message = getArguments().getString("message");

            MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(
                    new android.view.ContextThemeWrapper(getActivity(),R.style.DalviVik_Theme_Dialog));
            alertBuilder.setIcon(R.drawable.notification_icon);
            alertBuilder.setTitle(R.string.dalvivik_mobile_connect);
            alertBuilder.setMessage(message);
            // Dismiss only closes the handler activity. Change Settings opens the settings tab
            // first.
            alertBuilder.setPositiveButton(R.string.common_dismiss, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Activity callerActivity = getActivity();
                    if (callerActivity instanceof UriHandlerActivity) {
                        ((UriHandlerActivity)callerActivity).doDismissClick();
                    }
                }
            });
            alertBuilder.setNeutralButton(R.string.common_changesettings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Activity callerActivity = getActivity();
                    if (callerActivity instanceof UriHandlerActivity) {
                        ((UriHandlerActivity)callerActivity).doChangeSettingsClick();
                    }
                }
            });
            return alertBuilder.create();
        }

    }

}
