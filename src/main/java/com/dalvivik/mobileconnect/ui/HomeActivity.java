/*
 * Hosts the main tabbed screen. It builds a four-page pager of connection, monitor, settings and
 * about fragments, and it registers itself with the AV and SRA VPN managers and workplace clients.
 * It routes lifecycle events and activity results to whichever manager matches the configured app
 * type. Launch intents and new intents either toggle the VPN on the connection tab or select the
 * tab named by the "selectTab" extra. Static timing state shared between onStop and onStart
 * decides whether connect-on-launch runs, and onDestroy detaches every singleton before possibly
 * stopping the SRA tunnel.
 */
package com.dalvivik.mobileconnect.ui;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dalvivik.mobileconnect.MobileConnectApplication;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.dao.AppState;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.util.MCFilesHelper;
import com.dalvivik.mobileconnect.util.RestrictionHelper;
import com.dalvivik.mobileconnect.util.Util;
import com.dalvivik.virtualoffice.engine.SraWorkplaceClient;
import com.dalvivik.workplace.engine.WorkplaceClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HomeActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = "HomeActivity";

    /**
     * Also serves as the request code for the foreground-service permission; the public codes
     * below derive from it as 100, 101 and 102.
     */
    private static final int REQUEST_PERMISSIONS = 1;
    public static final int PERMISSION_REQUEST_PHONE_STATE = REQUEST_PERMISSIONS + 99;
    public static final int PERMISSION_REQUEST_STORAGE = REQUEST_PERMISSIONS + 100;
    public static final int PERMISSION_REQUEST_FINGERPRINT = REQUEST_PERMISSIONS + 101;

    /**
     * Each code is dispatched by value in onActivityResult, so they must stay distinct from one
     * another.
     */
    public static final int REQUEST_CODE_AV_SYS_PREPARE_VPN = 123;
    public static final int REQUEST_CODE_SRA_SYS_PREPARE_VPN = 223;
    public static final int REQUEST_CODE_MC_CITRIX_CREATE_ACCOUNT = 323;
    public static final int REQUEST_CODE_MC_FILES = 423;

    /**
     * The tab constants must match the order in which fragments are added in onCreate;
     * MC_NUMBER_OF_TABS bounds the accepted "selectTab" extra.
     */
    public static final int MC_NUMBER_OF_TABS = 4;
    public static final int MC_TAB_CONNECTION = 0;
    public static final int MC_TAB_MONITOR = 1;
    public static final int MC_TAB_SETTINGS = 2;
    public static final int MC_TAB_ABOUT = 3;

    private final Logger mLogger = Logger.getInstance();
    private AppState mAppState = null;
    private AvVpnServiceManager mAvVpnServiceManager = null;
    private SraVpnServiceManager mSraVpnServiceManager = null;
    private WorkplaceClient mAvWorkplaceClient;
    private SraWorkplaceClient mSraWorkplaceClient;

    private TabLayout mTabLayout;
    private ViewPager mViewPager;

    /**
     * Read by other components through isConnectOnLaunch; within this class it is set only by
     * doConnectOnLaunch.
     */
    private boolean mConnectOnLaunch = false;
    /**
     * Set when a connect or disconnect action arrives, for the connection fragment to read through
     * isToggleVPN.
     */
    private boolean mToggleVPN = false;
    /**
     * Static, so it outlives a single activity instance; it is set after every activity result and
     * consumed by the next onStart.
     */
    private static boolean onActivityResultCalled;
    /**
     * Starting at 0 means the first onStart in a process sees a huge elapsed time, so it passes
     * the five-second test.
     */
    private static long onStopTimeInMilliseconds = 0;

    /**
     * Registered in onResume and unregistered in onPause, so restriction changes are applied only
     * while the activity is in the foreground.
     */
    private BroadcastReceiver mRestrictionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RestrictionHelper.getInstance().applyRestrictions(context);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLogger.logDebug(TAG, "mHomeActivity onCreate");
        // Installed on each creation and replaces the default handler for every thread in the
        // process.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());

        // Get the view from home.xml
        setContentView(R.layout.home);

        // Get a reference to the AppState.
        mAppState = ((MobileConnectApplication)getApplicationContext()).getAppState();

        // create manager for AV service
        mAvVpnServiceManager = AvVpnServiceManager.getInstance();
        // The managers and clients are singletons; handing them this activity lets them reach the
        // UI, and onDestroy clears these references again.
        mAvVpnServiceManager.setHomeActivity(this);

        // create manager for SRA service
        mSraVpnServiceManager = SraVpnServiceManager.getInstance();
        mSraVpnServiceManager.setHomeActivity(this);

        // create the workplace client used to communicate with AV server
        mAvWorkplaceClient = WorkplaceClient.getInstance();
        mAvWorkplaceClient.setContext(this);

        // create the workplace client used to communicate with SRA server
        mSraWorkplaceClient = SraWorkplaceClient.getInstance();
        mSraWorkplaceClient.setContext(this);

        // set up the fragment related items
        mViewPager = findViewById(R.id.pager);
        // Fragments are added in tab-constant order, so index 0 is the connection tab, index 1 the
        // monitor tab, and so on.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getFragmentManager());
        adapter.addFrag(new ConnectionFragment(), getString(R.string.tab_connection));
        adapter.addFrag(new MonitorFragment(), getString(R.string.tab_monitor));
        adapter.addFrag(new SettingsFragment(), getString(R.string.tab_settings));
        adapter.addFrag(new AboutFragment(), getString(R.string.tab_about));
        mViewPager.setAdapter(adapter);
        mTabLayout = findViewById(R.id.tabs);
        mTabLayout.setupWithViewPager(mViewPager);
        // Added after setupWithViewPager, so this listener runs alongside the one that setup
        // installs.
        mTabLayout.addOnTabSelectedListener(new ViewPagerOnTabSelectedListener(getFragmentManager(), mViewPager));

        mTabLayout.getTabAt(MC_TAB_CONNECTION).setIcon(R.drawable.connection);
        mTabLayout.getTabAt(MC_TAB_MONITOR).setIcon(R.drawable.monitor);
        mTabLayout.getTabAt(MC_TAB_SETTINGS).setIcon(R.drawable.settings);
        mTabLayout.getTabAt(MC_TAB_ABOUT).setIcon(R.drawable.about);

        // Saved state means the activity is being recreated, so the saved tab wins and the launch
        // intent is not handled again.
        if (savedInstanceState != null) { // Restore the tab position.
            int selectTab = savedInstanceState.getInt("tab", MC_TAB_CONNECTION);
            mViewPager.setCurrentItem(selectTab);
        } else {
            // See if we were launched with a "connect" or "disconnect" intent. MC may be closed when intent was received.
            String action = getIntent().getAction();
            if ("com.dalvivik.mobileconnect.action.CONNECT".equals(action) || "com.dalvivik.mobileconnect.action.DISCONNECT".equals(action)) {
                setToggleVPN(true);
                mViewPager.setCurrentItem(MC_TAB_CONNECTION);
            } else {
                // Out-of-range values fall back to the connection tab: selectTab 7 is not below 4
                // and becomes 0, and so does -1.
                int selectedTab = getIntent().getIntExtra("selectTab", MC_TAB_CONNECTION);

                if (!(selectedTab >= 0 && selectedTab < MC_NUMBER_OF_TABS)) {
                    selectedTab = MC_TAB_CONNECTION;
                }

                mViewPager.setCurrentItem(selectedTab);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handles a "connect" or "disconnect" intent, or a tab selection, delivered while the activity is running.
        super.onNewIntent(intent);

        String action = intent.getAction();
        if ("com.dalvivik.mobileconnect.action.CONNECT".equals(action) || "com.dalvivik.mobileconnect.action.DISCONNECT".equals(action)) {
            setToggleVPN(true);

            // onStart() may not be called when the app is already running, so invoke it on the connection fragment.
            Fragment fragment = (Fragment)mViewPager.getAdapter().instantiateItem(mViewPager, MC_TAB_CONNECTION);
            if(fragment instanceof ConnectionFragment) {
                ((ConnectionFragment)fragment).onStart();
            }

            mViewPager.setCurrentItem(MC_TAB_CONNECTION);
        }
        else {
            int selectedTab = intent.getIntExtra("selectTab", MC_TAB_CONNECTION);

            if (!(selectedTab >= 0 && selectedTab < MC_NUMBER_OF_TABS)) {
                selectedTab = MC_TAB_CONNECTION;
            }
            mViewPager.setCurrentItem(selectedTab);
        }
    }

    /**
     * Static, so the flag survives recreation of this activity and is seen by the next onStart.
     */
    public void setOnActivityResultCalled() {
        HomeActivity.onActivityResultCalled = true;
    }

    public boolean isConnectOnLaunch() {
        return mConnectOnLaunch;
    }

    public void setConnectOnLaunch(boolean connectOnLaunch) {
        this.mConnectOnLaunch = connectOnLaunch;
    }

    private void doConnectOnLaunch() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean connectOnLaunch = sharedPreferences.getBoolean("connectOnLaunch", false);
        // All three must hold: the preference is on, a VPN config is stored, and the UI state is
        // DEFAULT, so a tunnel in any other state is left alone.
        if (connectOnLaunch && mAppState.getVpnConfig() != null && mAppState.getAppUIState() == AppState.UiState.DEFAULT) {
            setConnectOnLaunch(true);
            mViewPager.setCurrentItem(MC_TAB_CONNECTION);
        }
    }

    public boolean isToggleVPN() {
        return mToggleVPN;
    }

    public void setToggleVPN(boolean toggleVPN) {
        this.mToggleVPN = toggleVPN;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Connect on launch only if the activity was stopped for more than five seconds.
        boolean connectOnLaunch = (Calendar.getInstance().getTimeInMillis() - onStopTimeInMilliseconds) > 5000;

        // Each check below clears its own flag, so each one suppresses connect-on-launch for a
        // single onStart only.
        if(onActivityResultCalled) {
            onActivityResultCalled = false;
            connectOnLaunch = false;    // Don't connect on launch when returning from another activity
        }

        if(Util.getEmailLogsInProgress()) {
            mLogger.logDebug(TAG, "Email logs complete...");
            Util.setEmailLogsInProgress(false);
            connectOnLaunch = false;    // Don't connect on launch when returning from sending logs
        }
        if (connectOnLaunch) {
            doConnectOnLaunch();
        }

        // on first app start we check preference is required
        if (mAppState.isPermissionRequired()) {
            mAppState.setPermissionRequired(false);
            checkPermissions();
        }

        // Ask permission for FingerPrint Reader
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.USE_FINGERPRINT},
                    PERMISSION_REQUEST_FINGERPRINT);
        }

        // Ask permission for FGS
        if (Build.VERSION.SDK_INT >= 34) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE_SYSTEM_EXEMPTED) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.FOREGROUND_SERVICE_SYSTEM_EXEMPTED},
                        REQUEST_PERMISSIONS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // apply any app restrictions / managed config
        RestrictionHelper.getInstance().applyRestrictions(getBaseContext());
        // re-apply the restrictions if they change
        IntentFilter filter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
        // Paired with unregisterReceiver in onPause, which keeps registrations balanced across
        // repeated resumes.
        registerReceiver(mRestrictionsReceiver, filter);

        // create the notification channel and clear all existing notifications
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs on every resume; creating a channel again with the same id does not add a second
        // channel.
        NotificationChannel mChannel = new NotificationChannel("mc_notification_channel_01",
                "Mobile Connect Notifications", NotificationManager.IMPORTANCE_LOW);

        mChannel.setDescription("Mobile Connect Notification Channel");
        mChannel.enableVibration(false);
        notificationManager.createNotificationChannel(mChannel);
        // Clears every notification this app has posted, each time the screen resumes.
        notificationManager.cancelAll();

        // pass onResume to the correct service
        if(null != mAppState.getVpnConfig()) {
            VPNConfiguration.AppType serviceType = mAppState.getVpnConfig().getType();
            if (serviceType == VPNConfiguration.AppType.SMA1000) {
                mAvVpnServiceManager.notifyOnResume();
            } else if ((serviceType == VPNConfiguration.AppType.SMA100) || (serviceType == VPNConfiguration.AppType.UTM)) {
                mSraVpnServiceManager.onResume();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mRestrictionsReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        // This stamp is compared against the current time in the next onStart.
        onStopTimeInMilliseconds = Calendar.getInstance().getTimeInMillis();
        // Only the SRA manager receives onStop.
        mSraVpnServiceManager.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Save the current tab position so it can be restored
        state.putInt("tab", mTabLayout.getSelectedTabPosition());
    }

    @Override
    public void onDestroy() {
        mLogger.logDebug(TAG, "mHomeActivity onDestroy");
        // Cleared before super, so the singletons no longer hold this activity or use it as their
        // context.
        mAvVpnServiceManager.setHomeActivity(null);
        mSraVpnServiceManager.setHomeActivity(null);
        mAvWorkplaceClient.setContext(null);
        mSraWorkplaceClient.setContext(null);

        // stop any VPN tunnels if UI was closed
        if (((MobileConnectApplication)getApplicationContext()).getAppState().getAppUIState() != AppState.UiState.CONNECTED) {
            mSraVpnServiceManager.stopVpnService();
        }

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mLogger.logDebug(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
        // Unknown codes fall through to default, yet every result still sets the flag below.
        switch (requestCode) {
            case REQUEST_CODE_SRA_SYS_PREPARE_VPN :
                mSraVpnServiceManager.onActivityResult(requestCode, resultCode, data);
                break;
            case REQUEST_CODE_AV_SYS_PREPARE_VPN :
                mAvVpnServiceManager.onVpnPreparationResult(resultCode);
                break;
            case REQUEST_CODE_MC_CITRIX_CREATE_ACCOUNT :
                // The result code is ignored here; the external app is launched whatever the
                // outcome.
                showCitrixApp();
                break;
            case REQUEST_CODE_MC_FILES :
                // Temporary files are cleared whatever the result code.
                MCFilesHelper.clearTempDirectory(this);
                break;
            default:
                break;
        }
        // Makes the following onStart skip connect-on-launch.
        setOnActivityResultCalled();
    }

    private void showCitrixApp() {
        // Launch Citrix application
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // Targets an explicit component in a new task; if that package is not installed,
        // startActivity throws ActivityNotFoundException.
        intent.setComponent(new ComponentName("com.citrix.Receiver","com.citrix.client.Receiver.ui.activities.SplashActivity"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);
    }

    /**
     * AppCompatActivity Override
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the phone-state code is acted on; results for fingerprint and foreground-service
        // requests are ignored.
        switch (requestCode) {
            // Phone state
            case PERMISSION_REQUEST_PHONE_STATE :
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The device id is initialised only when the first result is a grant.
                    Util.initDeviceID(getApplicationContext());
                }
                break;

            default:
                break;
        }
    }

    /**
     * Requested only when the permission is not already granted.
     */
    private void checkPermissions() {
        // Ask permission for Phone State
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    PERMISSION_REQUEST_PHONE_STATE);
        }
    }

    public int getSelectedTabPosition() {
        return mTabLayout.getSelectedTabPosition();
    }

    /**
     * Keeps pages and titles in parallel lists indexed by position; onCreate adds all four pages
     * before calling setAdapter.
     */
    public static class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance stored by addFrag rather than building a new fragment.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFrag(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Keeps the pager in step with tab taps and tells the monitor fragment whether it is now the
     * visible tab.
     */
    public static class ViewPagerOnTabSelectedListener implements TabLayout.OnTabSelectedListener {
        private final FragmentManager mFragmentManager;
        private final ViewPager mViewPager;

        public ViewPagerOnTabSelectedListener(FragmentManager fragmentManager, ViewPager viewPager) {
            this.mFragmentManager = fragmentManager;
            this.mViewPager = viewPager;
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            mViewPager.setCurrentItem(tab.getPosition());
            // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so
            // this finds the monitor page only after the adapter has created it; otherwise it is
            // null and nothing is sent.
            MonitorFragment monitorFragment = (MonitorFragment)mFragmentManager.findFragmentByTag("android:switcher:" + R.id.pager + ":" + MC_TAB_MONITOR);
            if(monitorFragment != null) {
                // The monitor tab gets CONNECTED, and any other tab gets DEFAULT.
                if(tab.getPosition() == MC_TAB_MONITOR) {
                    monitorFragment.onRecieveTunnelUpdate(AppState.UiState.CONNECTED);
                } else {
                    monitorFragment.onRecieveTunnelUpdate(AppState.UiState.DEFAULT);
                }
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    }
}
