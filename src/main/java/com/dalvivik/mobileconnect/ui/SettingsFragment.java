/*
 * Shows the app's settings screen from the preferences XML and reacts to taps and toggles on it.
 * Section entries open the Intent attached to each preference, and the user guide entry opens a
 * URL built from the app version and language. Turning URL control on is held back until a
 * confirmation dialog, whose result comes back through setUrlControl. Turning fingerprint sign-in
 * off deletes the stored fingerprint and biometric credentials in the background. A
 * SharedPreferences listener, registered in onCreate and removed in onDestroy, keeps the
 * fingerprint switch in step when that value is written elsewhere.
 */
package com.dalvivik.mobileconnect.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.db.FingerprintCredentialsTable;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.util.Util;

/**
 * A PreferenceFragment implementation for user-controllable settings
 */
public class SettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private final static String TAG = "SettingsFragment";
    private final Logger mLogger = Logger.getInstance();

    // Preference(section) keys
    public static final String KEY_SETTINGS = "settings";

    // Preference keys
    public static final String KEY_CITRIX_APP = "citrixApp";
    public static final String KEY_VNC_APP = "vncApp";
    public static final String KEY_RDP_APP = "rdpApp";
    public static final String KEY_VMWARE_APP = "vmwareApp";
    public static final String KEY_HTTPS_APP = "httpsApp";
    public static final String KEY_HTTP_APP = "httpApp";
    public static final String KEY_SSH_APP = "sshApp";
    public static final String KEY_TELNET_APP = "telnetApp";
    public static final String KEY_CONNECT_ON_LAUNCH = "connectOnLaunch";
    public static final String KEY_ALWAYS_ON_VPN = "alwaysOnVpn";
    public static final String KEY_AUTO_RECONNECT = "automaticReconnect";
    /**
     * Boolean switch. Turning it off deletes the stored fingerprint credentials, and it is removed
     * from the screen when Util reports fingerprint support as unavailable.
     */
    public static final String KEY_FINGERPRINT_AUTH = "fingerprintAuth";
    public static final String KEY_SHOW_NOTIFICATIONS = "showNotifications";
    /**
     * Each preference under these section keys opens the Intent set on it in the XML when tapped.
     */
    public static final String KEY_BOOKMARK_SETTINGS = "bookmark_settings";
    public static final String KEY_LOG_SETTINGS = "log_settings";
    public static final String KEY_CLEAR_LOGS = "clearLogs";
    public static final String KEY_DEBUG_LOGS = "debugLogs";
    public static final String KEY_FILES_SETTINGS = "files_settings";
    public static final String KEY_CLEAR_FILES_CACHE = "clearFilesCache";
    /**
     * Same string that onActivityCreated, onPreferenceChange and setUrlControl use as a literal.
     */
    public static final String KEY_URL_CONTROL = "urlControlSetting";
    public static final Boolean SETTING_URL_CONTROL_DEFAULT = false;
    public static final String KEY_USER_GUIDE = "userGuide";
    public static final String KEY_DEVICE_INFO_SETTINGS = "device_info";

    public static final String KEY_DEVICEID = "deviceID";
    public static final String KEY_CLIENT_ID = "clientID";
    public static final String KEY_VPN_PROFILE_ID = "vpnProfileId";

    /**
     * Package and activity class names of external viewer, remote-desktop, terminal and app-store
     * apps.
     */
    public static final String ANDROID_REAL_VNC_VIEWER = "com.realvnc.viewer.android";
    public static final String ANDROID_REAL_VNC_VIEWER_CLASS = "com.realvnc.viewer.android.app.DesktopActivity";
    public static final String VMWARE = "com.vmware.view.client.android";
    public static final String VMWARE_CLASS = "com.vmware.view.client.android";
    public static final String MS_RDP = "com.microsoft.rdc.androidx";
    public static final String MS_RDP_CLASS = "com.microsoft.windowsapp.ui.HomeActivity";
    public static final String MS_RDP_LEGACY_CLASS = "com.microsoft.rdc.ui.activities.HomeActivity";
    public static final String REMOTE_RDP = "org.toremote.serversmanager";
    public static final String REMOTE_RDP_ENTERPRISE = "com.toremote.serversmanager";
    public static final String REMOTE_RDP_LITE = "org.toremote.rdpdemo";
    public static final String REMOTE_RDP_CLASS = "com.toremote.RemoteActivity";
    public static final String TWO_X_RDP = "com.tux.client";
    public static final String TWO_X_RDP_CLASS = "com.tux.client.menus.ActFarmsList";
    public static final String CITRIX_RECEIVER = "com.citrix.Receiver";
    public static final String CITRIX_RECEIVER_CLASS = "com.citrix.Receiver";
    public static final String GOOGLE_PLAY = "com.android.vending";
    public static final String AMAZON_STORE = "com.amazon.venezia";
    public static final String CONNECTBOT = "org.connectbot";
    public static final String CONNECTBOT_CLASS = "org.connectbot.ConsoleActivity";
    public static final String TERMIUS = "com.server.auditor.ssh.client";
    public static final String TERMIUS_CLASS = "com.server.auditor.ssh.client.navigation.MainActivity";
    public static final String JUICESSH = "com.sonelli.juicessh";
    public static final String JUICESSH_CLASS = "com.sonelli.juicessh.activities.TerminalEmulatorActivity";
    /**
     * Base user guide address; getUserGuideURL appends the version and language parameters to it.
     */
    public static final String USER_GUIDE_URL =
    "https://www.dalvivik.com/support/technical-documentation/?category=Secure%20Remote%20Access&product=VPN%20Client&product_model=Mobile%20Connect";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // load preferences from xml
        addPreferencesFromResource(R.xml.preferences);

        // Listener for writes to the default SharedPreferences; onDestroy unregisters it, so the
        // two calls must stay paired.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sharedPref.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy so no change callback reaches a fragment that is
        // being torn down.
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // add listeners for preference changes
        Preference preference = findPreference("urlControlSetting");
        // urlControlSetting is the value of KEY_URL_CONTROL; this change listener lets
        // onPreferenceChange keep the switch off until the dialog is confirmed.
        if (preference != null) {
            preference.setOnPreferenceChangeListener(this);
        }

        PreferenceCategory settingsCategory = null;
        Preference fingerprintAuthPreference = findPreference(KEY_FINGERPRINT_AUTH);
        // Without fingerprint support, the switch is removed from the settings category so it is
        // never shown; otherwise its changes go to onPreferenceChange.
        if(Util.isFingerprintAvailable() == false) {
            settingsCategory = (PreferenceCategory) findPreference(KEY_SETTINGS);
            if (settingsCategory != null) {
                if(fingerprintAuthPreference != null) {
                    settingsCategory.removePreference(fingerprintAuthPreference);
                }
            }
        }
        else {
            fingerprintAuthPreference.setOnPreferenceChangeListener(this);
        }

        // add listeners for click events
        preference = findPreference(KEY_BOOKMARK_SETTINGS);
        // Each click listener is attached only when its key exists in the loaded XML.
        if (preference != null) {
            preference.setOnPreferenceClickListener(this);
        }

        preference = findPreference(KEY_FILES_SETTINGS);
        if (preference != null) {
            preference.setOnPreferenceClickListener(this);
        }

        preference = findPreference(KEY_LOG_SETTINGS);
        if (preference != null) {
            preference.setOnPreferenceClickListener(this);
        }

        preference = findPreference(KEY_USER_GUIDE);
        if (preference != null) {
            preference.setOnPreferenceClickListener(this);
        }

        preference = findPreference(KEY_DEVICE_INFO_SETTINGS);
        if (preference != null) {
            preference.setOnPreferenceClickListener(this);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        mLogger.logDebug(TAG, "Preference clicked: " + preference.getKey() );
        String key = preference.getKey();

        // These four keys launch the preference's own Intent through the activity with request
        // code 100, so any result goes to the activity's onActivityResult rather than to this
        // fragment.
        if (key.equals(KEY_LOG_SETTINGS) || key.equals(KEY_BOOKMARK_SETTINGS) || key.equals(KEY_DEVICE_INFO_SETTINGS)
               || key.equals(KEY_FILES_SETTINGS)) {

           getActivity().startActivityForResult(preference.getIntent(), 100);

        } else if (key.equals(KEY_USER_GUIDE)) {

            // Opens the user guide in whatever app handles the URL; NEW_TASK with
            // RESET_TASK_IF_NEEDED starts it in its own task.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getUserGuideURL()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            getActivity().startActivityForResult(intent, 100);
        }

        // Returns true for every key, marking the click as handled.
        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        mLogger.logDebug(TAG, "Preference changed: " + preference.getKey() );

        String key = preference.getKey();

        // Returning false from this listener leaves the stored value unchanged, which is how
        // enabling waits for confirmation.
        if (key.equals("urlControlSetting")) {
            // isChecked still holds the value from before the change. For example, going from off
            // to on gives oldValue false and newValue true and opens the dialog, while a report of
            // an unchanged value does nothing.
            boolean oldValue = ((SwitchPreference)preference).isChecked();
            if (oldValue !=  (Boolean)newValue) {
                if ((Boolean) newValue) {
                    showUrlControlEnabledDialog(getString(R.string.enableUrlControlMessage));
                    return false; // preference changes waits until user confirms by pressing the enable button
                } else {
                    // Turning it off needs no confirmation and falls through to return true, which
                    // stores false.
                    mLogger.logInfo(TAG, "URL Control disabled.");
                }
            }
        }
        else if(key.equals(KEY_FINGERPRINT_AUTH)) {
            // Disabling starts an AsyncTask so the content provider delete and the credential
            // removal run off the UI thread.
            if((Boolean)newValue == false) {
                // deletes the stored fingerprint credentials and biometric credentials
                final Activity activity = getActivity();
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Null selection and arguments delete every row of the fingerprint
                        // credentials table.
                        activity.getContentResolver().delete(FingerprintCredentialsTable.CONTENT_URI, null, null);
                        Util.deleteBiometricCreds(activity);
                        return null;
                    }
                }.execute();
            }
            else {
                // Enabling stores true right away and only shows a long toast; no credentials are
                // created here.
                AdaptiveToast.showToast(getActivity(), getActivity().getString(R.string.fingerprint_enable_toast),
                        Toast.LENGTH_LONG);
            }
        }

        return true; // change preference state
    }

    private String getUserGuideURL() {
        // Drops the last dot-separated part of the version, so 5.2.1 becomes 5.2, then adds the
        // version and language query parameters. The version must contain at least one dot, or
        // substring throws.
        String version =  Util.getAppVersion();
        String truncVersion = version.substring(0, version.lastIndexOf("."));
        String url = USER_GUIDE_URL + "&version=" + truncVersion + "&language=" + getString(R.string.app_language_setting);
        return url;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // A write of the fingerprint key from anywhere is mirrored into the switch, and a missing
        // value reads as false.
        if (key.equals(KEY_FINGERPRINT_AUTH)) {
            SwitchPreference fingerprintAuthSwitchPreference = (SwitchPreference) findPreference(key);
            fingerprintAuthSwitchPreference.setChecked(sharedPreferences.getBoolean(key, false));
        }
    }

    private void showUrlControlEnabledDialog(String message) {
        // The dialog targets this fragment with request code 100 so its buttons can call
        // setUrlControl through getTargetFragment.
        DialogFragment newFragment = UrlControlSettingEnabledDialog.newInstance(message);
        newFragment.setTargetFragment(this, 100);

        try {
            newFragment.show(getFragmentManager(), UrlControlSettingEnabledDialog.TAG);
        }
        catch(IllegalStateException ise) {
            mLogger.logError(TAG, "Illegal State exception");
        }
    }

    /**
     * Called by the dialog. True checks the switch, which stores the value without going through
     * onPreferenceChange, so the dialog does not reopen; false only logs, leaving the switch off.
     */
    public void setUrlControl(boolean enable) {
        if (enable) {
            mLogger.logDebug(TAG, "'Enable URL Control' selected");
            SwitchPreference switchPreference = (SwitchPreference)findPreference("urlControlSetting");
            switchPreference.setChecked(true);
            mLogger.logInfo(TAG, "URL Control enabled.");
        } else {

            mLogger.logDebug(TAG, "'Cancel' selected.");
        }
    }

    /**
     * Confirmation dialog for enabling URL control; it reports the choice to its target fragment,
     * which must be a SettingsFragment.
     */
    public static class UrlControlSettingEnabledDialog extends DialogFragment {
        public static final String TAG = "UrlControlSettingEnabledDialog";

        /**
         * The message travels in the arguments bundle, which is kept when the system recreates the
         * dialog.
         */
        public static UrlControlSettingEnabledDialog newInstance(String message) {
            UrlControlSettingEnabledDialog dialog = new UrlControlSettingEnabledDialog();
            Bundle bundle = new Bundle();
            bundle.putString("message", message);
            dialog.setArguments(bundle);
            return dialog;
        }

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                boolean enable = false;
                // Only the positive button enables; the negative button and any other value give
                // false.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        enable = true;
                        break;
                }
                ((SettingsFragment)getTargetFragment()).setUrlControl(enable);
                dialog.dismiss();
            }
        };

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            // The arguments always exist when the dialog is created through newInstance.
            String message = args.getString("message");

            // Both buttons share dialogClickListener, which tells them apart by the which value.
            Dialog dialog = new MaterialAlertDialogBuilder(new ContextThemeWrapper(getActivity(), R.style.DalviVik_Theme_Dialog))
                    .setIcon(R.drawable.notification_icon)
                    .setTitle(R.string.dalvivik_mobile_connect)
                    .setMessage(message)
                    .setPositiveButton(R.string.common_enableUrlControl, dialogClickListener)
                    .setNegativeButton(R.string.common_cancel, dialogClickListener)
                    .create();

            return dialog;
        }
    }
}
