package com.dalvivik.mobileconnect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.dalvivik.mobileconnect.MobileConnectApplication;
import com.dalvivik.mobileconnect.dao.AppState;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.mobileconnect.db.VpnProfileTable;

import com.dalvivik.mobileconnect.R;
import com.dalvivik.stub.appliance.Appliance;
import com.dalvivik.stub.appliance.Family;
import com.dalvivik.stub.host.Host;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Test helper for the jobs that start outside the app's screens: the app state and a stored, selected profile. */
public final class Jobs {
    private static ActivityController<HomeActivity> home;

    private Jobs() {}

    public static AppState state() {
        return ((MobileConnectApplication) RuntimeEnvironment.getApplication()).getAppState();
    }

    /** Stores a profile as the profile editor does and selects it as the profile list does. */
    public static VPNConfiguration select(String name, String host, VPNConfiguration.AppType type) {
        return select(name, host, type, new ContentValues());
    }

    static VPNConfiguration select(String name, String host, VPNConfiguration.AppType type, ContentValues v) {
        v.put("name", name);
        v.put("hostaddress", host);
        v.put("type", type.value());
        v.put("configtype", VPNConfiguration.ConfigType.USER.value());
        RuntimeEnvironment.getApplication().getContentResolver().insert(VpnProfileTable.CONTENT_URI, v);
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(VpnProfileTable.CONTENT_URI,
                VpnProfileTable.PROJECTION, "(name=?)", new String[] {name}, null)) {
            c.moveToFirst();
            VPNConfiguration config = VpnProfileTable.getVPNConfiguration(c);
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putInt("vpnProfileId", config.getID()).commit();
            state().setVpnConfig(config);
            return config;
        }
    }

    /** Starts the SMA100 stand-in with the project's settings, these texts replaced in them (from, to, ...). */
    public static Appliance sma100(String... replace) throws Exception {
        Path settings = Files.createTempFile("settings", ".json");
        String text = new String(Files.readAllBytes(Paths.get("stubs/appliance/settings.json")), "UTF-8");
        for (int i = 0; i < replace.length; i += 2) {
            text = text.replace(replace[i], replace[i + 1]);
        }
        Files.write(settings, text.getBytes("UTF-8"));
        return Appliance.start(Family.SMA100, settings);
    }

    /**
     * After Host.start(): the device with the VPN consent already given, the app running on its home screen, and the profile "Office"
     * on the appliance selected, with alice's user name and domain (and password, if given) stored.
     */
    public static HomeActivity officeOn(Appliance appliance, String password) {
        ShadowVpnService.setPrepareResult(null);
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        Host.waitForTasks(5000);
        ContentValues v = new ContentValues();
        v.put("username", "alice");
        v.put("domain", "LocalDomain");
        if (password != null) {
            try {
                v.put("password", com.dalvivik.mobileconnect.util.KeyStoreHelper.getInstance().encrypt(password));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        select("Office", appliance.address(), VPNConfiguration.AppType.SMA100, v);
        return home.get();
    }

    /** Delivers an intent the app or a launcher started to the running home screen, resolved as the system does. */
    public static void deliverToHome(Intent intent) {
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(HomeActivity.class.getName(), target.activityInfo.name);
        home.newIntent(intent);
        Host.pump();
    }

    /** Accepts the appliance's self-signed certificate when asked (once per run of the app) and waits for the state. */
    public static boolean acceptAndAwait(HomeActivity home, AppState.UiState uiState) {
        Host.waitFor(() -> state().getAppUIState() == uiState || showing(home, "CertDialog") != null, 20000);
        DialogFragment cert = showing(home, "CertDialog");
        if (cert != null) {
            cert.getDialog().findViewById(R.id.acceptButton).performClick();
        }
        assertTrue(state().getStatus() + " " + home.getFragmentManager().getFragments(),
                Host.waitFor(() -> state().getAppUIState() == uiState, 30000));
        return true;
    }

    static DialogFragment showing(HomeActivity home, String tag) {
        DialogFragment f = (DialogFragment) home.getFragmentManager().findFragmentByTag(tag);
        return f != null && f.getDialog() != null && f.getDialog().isShowing() ? f : null;
    }

    /** Waits for the dialog fragment with this tag on the home screen. */
    public static DialogFragment await(HomeActivity home, String tag) {
        assertTrue("no " + tag, Host.waitFor(() -> showing(home, tag) != null, 20000));
        return showing(home, tag);
    }

    /** Ends a connect job: turns the VPN off if it is still on, as the user would, then stops the appliance. */
    public static void end(Appliance appliance) {
        if (state().getAppUIState() != AppState.UiState.DEFAULT) {
            SraVpnServiceManager.getInstance().stopVpnService();
            Host.waitFor(() -> state().getAppUIState() == AppState.UiState.DEFAULT, 20000);
        }
        appliance.stop();
        // The tunnel's monitor thread polls once a second; let it see the end before the next job starts.
        Host.waitFor(() -> false, 2500);
    }
}
