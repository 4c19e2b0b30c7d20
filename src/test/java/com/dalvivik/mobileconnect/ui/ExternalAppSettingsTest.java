/*
 * Tests the bookmark settings that choose which external app opens SSH and remote desktop
 * bookmarks. Packages are installed into the shadow package manager, then the settings screen is
 * reached from the Settings tab. choose opens a preference's app list and taps one entry. Each
 * test then checks the value stored in default shared preferences and the preference's summary or
 * value. Picking an app that is not installed shows an install prompt: No restores the previous
 * choice, while Yes keeps the new one and opens its store page. Launching an SSH bookmark must
 * start the chosen app.
 */
package com.dalvivik.mobileconnect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.util.IconListPreference;
import com.dalvivik.stub.host.Host;
import com.dalvivik.virtualoffice.engine.SraWorkplaceClient;
import com.dalvivik.virtualoffice.links.SraLinkItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExternalAppSettingsTest {

    /**
     * A PackageInfo with its ApplicationInfo set is enough for the package manager to report the
     * package as installed.
     */
    private static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Returns null when the key has never been stored.
     */
    private static String stored(String key) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
    }

    /** Opens the app list of the preference and taps one entry; returns the list. */
    private static ListView choose(PreferenceFragment screen, String key, int entry) {
        // The click opens the IconListPreference's dialog; the entry is a position in its list,
        // and the pump lets the choice be stored.
        Screens.click(screen, key);
        ListView list = ((AlertDialog) ((IconListPreference) screen.findPreference(key)).getDialog()).getListView();
        list.performItemClick(null, entry, entry);
        Host.pump();
        return list;
    }

    @Test
    public void chosenAppIsStoredAndOpensSshBookmarks() throws Exception {
        install("org.connectbot");
        install("com.sonelli.juicessh");
        HomeActivity home = Screens.home();
        Screens.click(Screens.tab(home, HomeActivity.MC_TAB_SETTINGS), "bookmark_settings");
        PreferenceFragment screen = Screens.content(Screens.open(home));

        // Entry 1 is stored as "2", as the assertion below shows; both of the apps installed above
        // are present, so no prompt appears.
        ListView list = choose(screen, "sshApp", 1);
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            // Each of the three rows must have a left compound drawable, the app icon, whether or
            // not that app is installed.
            TextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.image_list_view_row_text_view);
            assertNotNull(row.getCompoundDrawables()[0]);
        }
        assertEquals("2", stored("sshApp"));
        assertEquals(home.getString(R.string.juicessh), screen.findPreference("sshApp").getSummary());

        SraLinkItem link = new SraLinkItem();
        link.setTypeStr("SSH");
        link.setURL("10.0.0.5");
        // Launching an SSH link through the workplace client must start the app chosen above,
        // JuiceSSH, and not ConnectBot.
        SraWorkplaceClient.getInstance().launchBookmark(link);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.sonelli.juicessh", started.getComponent().getPackageName());
    }

    @Test
    public void missingAppPromptsInstallAndNoRestoresTheChoice() throws Exception {
        // Only ConnectBot is installed, so entry 2, Termius, triggers the install prompt.
        install("org.connectbot");
        HomeActivity home = Screens.home();
        Screens.click(Screens.tab(home, HomeActivity.MC_TAB_SETTINGS), "bookmark_settings");
        ExternalAppSettingsActivity settings = Screens.open(home);
        PreferenceFragment screen = Screens.content(settings);

        choose(screen, "sshApp", 2);
        androidx.appcompat.app.AlertDialog prompt = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The message is the uninstalled-app text formatted with the app name and the store name.
        assertEquals(String.format(home.getString(R.string.appUninstalledMessage), "Termius", "Google Play"),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // No puts back the previous choice: "1", with ConnectBot as the summary.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.pump();
        assertEquals("1", stored("sshApp"));
        assertEquals(home.getString(R.string.connectbot), screen.findPreference("sshApp").getSummary());

        choose(screen, "sshApp", 2);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.pump();
        assertEquals("3", stored("sshApp"));
        assertEquals("market://details?id=com.server.auditor.ssh.client",
                shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void noPutsTheRestoredRemoteDesktopClientBackInTheList() throws Exception {
        install("com.microsoft.rdc.androidx");
        install("com.tux.client");
        HomeActivity home = Screens.home();
        Screens.click(Screens.tab(home, HomeActivity.MC_TAB_SETTINGS), "bookmark_settings");
        PreferenceFragment screen = Screens.content(Screens.open(home));

        // Both RDP clients are installed, so entry 1 is stored directly; entry 2 is not installed
        // and brings up the prompt.
        choose(screen, "rdpApp", 1);
        choose(screen, "rdpApp", 2);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.pump();
        // After No, both the stored preference and the IconListPreference's own value must be back
        // at "2", so the list shows the restored client.
        assertEquals("2", stored("rdpApp"));
        assertEquals("2", ((IconListPreference) screen.findPreference("rdpApp")).getValue());
    }
}
