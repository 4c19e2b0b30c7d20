/*
 * Shows the log settings screen. The activity hosts a preference fragment loaded from XML and maps
 * the up button to back. When the debug-logs switch changes, the fragment sets the logger's
 * required level and forwards the same level to whichever VPN manager matches the configured app
 * type.
 */
package com.dalvivik.mobileconnect.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dalvivik.mobileconnect.MobileConnectApplication;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.dao.AppState;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.mobileconnect.logging.Logger;

public class LogSettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an action bar there is no up button, so the guard skips this setup.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(android.R.id.content);
        // On recreation the framework restores the existing fragment, so one is added only on
        // first creation and a duplicate is never stacked.
        if (fragment == null) {
            fragment = new LogSettingsFragment();
            fragmentManager.beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow behaves exactly like the back button.
        if (id == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     *  This fragment shows all the settings for the log files.
     */
    public static class LogSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

        private static final String TAG = "LogSettingsFragment";

        // Reference to the Logger used by the app.
        private final Logger mLogger = Logger.getInstance();

        // Reference to the AppState.
        private AppState mAppState = null;

        private AvVpnServiceManager mAvVpnServiceManager = null;
        private SraVpnServiceManager mSraVpnServiceManager = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Load the preferences from XML resource.
            addPreferencesFromResource(R.xml.log_settings);

            // Set up a reference to the application state.
            mAppState = ((MobileConnectApplication)getActivity().getApplicationContext()).getAppState();
            // Singletons fetched once; they are used here only to forward log-level changes.
            mAvVpnServiceManager = AvVpnServiceManager.getInstance();
            mSraVpnServiceManager = SraVpnServiceManager.getInstance();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Null when the XML has no "debugLogs" key, in which case no listener is attached and
            // changes go unobserved.
            SwitchPreference debugLogsPreference = (SwitchPreference) findPreference("debugLogs");
            if (debugLogsPreference != null) {
                debugLogsPreference.setOnPreferenceChangeListener(this);
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Log information about the changed preference.
            mLogger.logDebug(TAG, "Preference changed: " + preference.getKey());

            if("debugLogs".equals(preference.getKey())) {
                // Debug logs raise the required log level from 3 to 4.
                byte logLevel = (byte) (((Boolean) newValue) ? 4 : 3);
                mLogger.setRequiredLogLevel(logLevel);
                // With no stored config the level changes only in the local logger.
                if(mAppState.getVpnConfig() != null) {
                    VPNConfiguration.AppType serviceType = mAppState.getVpnConfig().getType();
                    // Same routing as HomeActivity.onResume: the first app type goes to the AV
                    // manager, and the other two go to the SRA manager.
                    if (serviceType == VPNConfiguration.AppType.SMA1000) {
                        mAvVpnServiceManager.notifyOnLogLevelUpdated(logLevel);
                    } else if ((serviceType == VPNConfiguration.AppType.SMA100) || (serviceType == VPNConfiguration.AppType.UTM)) {
                        mSraVpnServiceManager.notifyOnLogLevelUpdated(logLevel);
                    }
                }
            }
            // Returning true lets the framework persist the new value for every key, including
            // keys not handled above.
            return true;
        }
    }
}
