/*
 * Exercises the Settings tab of HomeActivity by tapping preference rows by key through Screens. It
 * then checks what lands in the default SharedPreferences, what the Util readers return, which
 * intent or dialog follows, and which database rows remain. The URL control switch stores true
 * only after its confirmation dialog, found by tag, is answered positively. Turning the
 * fingerprint switch off is checked against profile and credential rows that the test inserts
 * first through the content resolver. The files row is followed into FilesSettingsActivity by
 * opening the activity the home screen started.
 */
package com.dalvivik.mobileconnect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.db.FingerprintCredentialsTable;
import com.dalvivik.mobileconnect.db.VpnProfileTable;
import com.dalvivik.mobileconnect.util.Util;
import com.dalvivik.stub.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {

    /**
     * The default preferences file, the same one the preference screen writes to, so stored values
     * are read directly.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void switchesAreStoredWhereTheCodeReadsThemAndTheGuideOpens() {
        HomeActivity home = Screens.home();
        SettingsFragment settings = Screens.tab(home, HomeActivity.MC_TAB_SETTINGS);
        // No biometric hardware here: the fingerprint switch is not offered.
        assertNull(settings.findPreference("fingerprintAuth"));

        // After one tap each, connectOnLaunch is stored true while the Util readers for reconnect
        // and notifications return false; each single tap moves its switch away from the value it
        // started with.
        Screens.click(settings, "connectOnLaunch");
        Screens.click(settings, "automaticReconnect");
        Screens.click(settings, "showNotifications");
        assertTrue(prefs().getBoolean("connectOnLaunch", false));
        assertFalse(Util.isAutoReconnect(home));
        assertFalse(Util.showNotifications(home));

        Screens.click(settings, "userGuide");
        Intent guide = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, guide.getAction());
        // The guide URL must begin with USER_GUIDE_URL followed by version and language
        // parameters; the data string doubles as the failure message.
        assertTrue(guide.getDataString(), guide.getDataString().startsWith(SettingsFragment.USER_GUIDE_URL + "&version=5.0&language=en"));
    }

    @Test
    public void urlControlTurnsOnOnlyWhenConfirmed() {
        SettingsFragment settings = Screens.tab(Screens.home(), HomeActivity.MC_TAB_SETTINGS);
        Screens.click(settings, "urlControlSetting");
        // The first tap only shows the confirmation dialog; nothing is stored until it is
        // answered.
        assertFalse(prefs().getBoolean("urlControlSetting", false));
        // Declining leaves the stored value false.
        confirmDialog(settings).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.pump();
        assertFalse(prefs().getBoolean("urlControlSetting", false));

        Screens.click(settings, "urlControlSetting");
        // Only the positive button stores true; Host.pump runs the resulting work before the value
        // is read.
        confirmDialog(settings).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.pump();
        assertTrue(prefs().getBoolean("urlControlSetting", false));

        // Turning it off asks nothing.
        Screens.click(settings, "urlControlSetting");
        assertFalse(prefs().getBoolean("urlControlSetting", false));
    }

    /**
     * Finds the confirmation fragment by its TAG, fails the test if it is absent, and returns its
     * AlertDialog so its buttons can be clicked.
     */
    private static AlertDialog confirmDialog(SettingsFragment settings) {
        SettingsFragment.UrlControlSettingEnabledDialog dialog = (SettingsFragment.UrlControlSettingEnabledDialog)
                settings.getFragmentManager().findFragmentByTag(SettingsFragment.UrlControlSettingEnabledDialog.TAG);
        assertNotNull(dialog);
        return (AlertDialog) dialog.getDialog();
    }

    @Test
    public void fingerprintOffDeletesStoredCredentials() {
        // The granted permission and a biometric manager that can authenticate make the
        // fingerprint row appear, unlike in the first test. The stored value is set true, so the
        // tap turns it off.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_BIOMETRIC);
        ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class)))
                .setCanAuthenticate(true);
        prefs().edit().putBoolean("fingerprintAuth", true).commit();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Two profiles, with autocredtype 4 and 0; the credential row is tied to the first through
        // the id that ends its returned URI.
        Uri bio = resolver.insert(VpnProfileTable.CONTENT_URI, profile("bio", 4));
        resolver.insert(VpnProfileTable.CONTENT_URI, profile("plain", 0));
        ContentValues cred = new ContentValues();
        cred.put("vpnid", Long.parseLong(bio.getLastPathSegment()));
        cred.put("server", "host");
        cred.put("username", "u");
        cred.put("domain", "d");
        cred.put("password", "p");
        resolver.insert(FingerprintCredentialsTable.CONTENT_URI, cred);

        SettingsFragment settings = Screens.tab(Screens.home(), HomeActivity.MC_TAB_SETTINGS);
        // Turning the switch off must leave no credential row with a vpnid. Both profiles were
        // inserted with a password, and exactly one of them must still have it; both conditions
        // are polled.
        Screens.click(settings, "fingerprintAuth");

        assertFalse(Util.isFingerprintAuthentication(settings.getActivity()));
        assertTrue(Host.waitFor(() -> count(resolver, FingerprintCredentialsTable.CONTENT_URI, "vpnid") == 0, 5000));
        assertTrue(Host.waitFor(() -> count(resolver, VpnProfileTable.CONTENT_URI, "password") == 1, 5000));
    }

    /**
     * Builds a profile row with a fixed type, host and password; only the name and autocredtype
     * differ between callers.
     */
    private static ContentValues profile(String name, int autocredtype) {
        ContentValues v = new ContentValues();
        v.put("type", 1);
        v.put("configtype", 0);
        v.put("name", name);
        v.put("hostaddress", "127.0.0.1");
        v.put("password", "secret");
        v.put("autocredtype", autocredtype);
        return v;
    }

    /** Rows whose column is set. */
    private static int count(ContentResolver resolver, Uri uri, String column) {
        // Keeps only rows where the column IS NOT NULL; the column name is concatenated into the
        // selection, so it must be a plain column name.
        try (Cursor c = resolver.query(uri, new String[] {column}, column + " IS NOT NULL", null, "_id")) {
            return c.getCount();
        }
    }

    @Test
    public void filesSettingsShowsTheClearCachePreference() throws Exception {
        HomeActivity home = Screens.home();
        Screens.click(Screens.tab(home, HomeActivity.MC_TAB_SETTINGS), "files_settings");
        // Screens.open builds whatever activity the home screen started last; the assignment fails
        // with a ClassCastException if another screen was started.
        FilesSettingsActivity files = Screens.open(home);
        PreferenceFragment screen = Screens.content(files);
        assertEquals(files.getString(R.string.clearFilesCache), screen.findPreference("clearFilesCache").getTitle());

        // Nothing cached yet: the preference says so instead of asking.
        Screens.click(screen, "clearFilesCache");
        // The empty-cache case is seen only through the text of the latest toast.
        assertEquals(files.getString(R.string.clearEmptyFilesCacheConfirmMessage), ShadowToast.getTextOfLatestToast());
    }
}
