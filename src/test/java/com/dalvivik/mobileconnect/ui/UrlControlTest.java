package com.dalvivik.mobileconnect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.dalvivik.mobileconnect.dao.AppState;
import com.dalvivik.mobileconnect.db.VpnProfileTable;
import com.dalvivik.stub.appliance.Appliance;
import com.dalvivik.stub.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** URL control: the VIEW intents that other apps send to UriHandlerActivity. */
@RunWith(RobolectricTestRunner.class)
public class UrlControlTest {

    private Appliance appliance;

    /**
     * Runs before every test: the host is started and its queued tasks get up to 5000 ms, so no
     * test begins with leftover work.
     */
    @Before
    public void setUp() {
        Host.start();
        Host.waitForTasks(5000);
        Jobs.resolveAsDevice();
    }

    @After
    public void tearDown() {
        // Only the connect test sets appliance; in the other tests it stays null and there is
        // nothing to end.
        if (appliance != null) {
            Jobs.end(appliance);
        }
    }

    /** Opens, as another app does, the app's URL with this command (host) and query; the system resolves it. */
    static UriHandlerActivity send(String command, String... params) {
        Uri.Builder b = new Uri.Builder().scheme("dalvivikmobileconnect").authority(command);
        // params are read as name/value pairs, so callers must pass an even count; an odd count
        // reads past the array on its last name.
        for (int i = 0; i < params.length; i += 2) {
            b.appendQueryParameter(params[i], params[i + 1]);
        }
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context,
        // not from an activity.
        RuntimeEnvironment.getApplication().startActivity(
                new Intent(Intent.ACTION_VIEW, b.build()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return (UriHandlerActivity) Jobs.openStarted();
    }

    static void urlControl(boolean on) {
        // commit writes synchronously, so the setting is stored before the next send reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("urlControlSetting", on).commit();
    }

    static String dialogText() {
        // Reads the most recent dialog of the run. If a command shows none, an earlier dialog's
        // text may come back instead.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static int profiles(String name) {
        // Counts rows whose name matches exactly; the cursor is closed when the count is read.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(VpnProfileTable.CONTENT_URI,
                VpnProfileTable.PROJECTION, "(name=?)", new String[] {name}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void refusedWithItsDialogWhileUrlControlIsOff() {
        // urlControl is never called here, so the command meets the setting still off and no row
        // is written.
        UriHandlerActivity a = send("addprofile", "name", "Office", "server", "vpn.example");
        assertTrue(dialogText().startsWith("URL Control for Mobile Connect is currently disabled."));
        assertEquals(0, profiles("Office"));
        // "Change Settings" opens the Settings tab.
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(Dialog.BUTTON_NEUTRAL).performClick();
        Host.pump();
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The app is asked for the Settings tab at index 2 of the home screen's tabs.
        assertEquals(2, home.getIntExtra("selectTab", -1));
        assertTrue(a.isFinishing());
    }

    @Test
    public void addprofileStoresAndSelectsTheProfileAndRefusesADuplicate() {
        urlControl(true);
        send("addprofile", "server", "vpn.example", "realm", "Employees", "username", "alice",
                "password", "alice-pass", "domain", "Corp");
        // Polls for up to 5 seconds until the app state holds the new profile.
        assertTrue(Host.waitFor(() -> Jobs.state().getVpnConfig() != null, 5000));
        // The name is made from realm and server; the password is kept encrypted.
        assertEquals("Employees@vpn.example", Jobs.state().getVpnConfig().getDisplayName());
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(VpnProfileTable.CONTENT_URI,
                new String[] {"username", "password", "configtype"}, "(name=?)", new String[] {"Employees@vpn.example"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("alice", c.getString(0));
            assertNotNull(c.getString(1));
            assertFalse(c.getString(1).contains("alice-pass"));
            // configtype 0 is the value an addprofile row gets in this case.
            assertEquals(0, c.getInt(2));
        }
        // The app state holds the plain password, while the stored column does not contain it.
        assertEquals("alice-pass", Jobs.state().getVpnConfig().getPassword());
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());

        // The name matches the first profile and the server differs: the name alone makes it a
        // duplicate, and the row count stays 1.
        send("addprofile", "name", "Employees@vpn.example", "server", "other.example");
        // The wait's result is not asserted; dialogText's null check reports a missing dialog.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null, 5000);
        assertEquals("A VPN connection with the name \"Employees@vpn.example\" already exists", dialogText());
        assertEquals(1, profiles("Employees@vpn.example"));
    }

    @Test
    public void unknownCommandShowsTheError() {
        urlControl(true);
        send("reboot", "name", "x");
        assertEquals("Invalid command in URL \"reboot\"", dialogText());
    }

    @Test
    public void statusIsBroadcastWhenTheCallbackAsksForIt() {
        urlControl(true);
        send("addprofile", "name", "Office", "server", "vpn.example");
        assertTrue(Host.waitFor(() -> Jobs.state().getVpnConfig() != null, 5000));
        // callbackurl=broadcast sends the status as a broadcast, not a VIEW intent; the newest
        // broadcast is the last in the list.
        send("status", "callbackurl", "broadcast");
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent status = sent.get(sent.size() - 1);
        assertEquals("com.dalvivik.mobileconnect.status.VPN_DISCONNECTED", status.getAction());
        // The $STATUS$ extra carries the same text the app state reports.
        assertEquals(Jobs.state().getStatus(), status.getStringExtra("$STATUS$"));
    }

    /** Errors go back through the callback URL: each parameter's token is replaced, the rest is kept. */
    @Test
    public void callbackTokensAreReplacedInTheCallbackUrl() {
        urlControl(true);
        send("disconnect", "callbackurl",
                "https://caller.example:8443/done?s=$STATUS$&code=$ERROR_CODE$&msg=$ERROR_MESSAGE$&keep=1#end");
        Intent cb = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, cb.getAction());
        Uri uri = cb.getData();
        assertEquals("caller.example", uri.getHost());
        assertEquals(8443, uri.getPort());
        assertEquals("/done", uri.getPath());
        // Disconnecting while nothing is connected is an error: $STATUS$ becomes error,
        // $ERROR_CODE$ 0 and $ERROR_MESSAGE$ the text; keep=1 and #end pass through unchanged.
        assertEquals("error", uri.getQueryParameter("s"));
        assertEquals("0", uri.getQueryParameter("code"));
        assertEquals("The VPN is already disconnected.", uri.getQueryParameter("msg"));
        assertEquals("1", uri.getQueryParameter("keep"));
        assertEquals("end", uri.getFragment());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void connectAndDisconnectReportThroughTheCallbackUrl() throws Exception {
        appliance = Jobs.sma100();
        HomeActivity home = Jobs.officeOn(appliance, null);
        urlControl(true);
        String callback = "https://caller.example/cb?s=$STATUS$&user=$DOMAIN$";
        send("connect", "name", "Office", "username", "alice", "password", "alice-pass", "callbackurl", callback);
        assertTrue(Jobs.acceptAndAwait(home, AppState.UiState.CONNECTED));
        Intent cb = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The connect may start other activities first; they are skipped, including those without
        // data, until one has host caller.example.
        while (cb != null && !"caller.example".equals(cb.getData() == null ? null : cb.getData().getHost())) {
            cb = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(cb);
        // $STATUS$ becomes success and $DOMAIN$ the profile's domain, LocalDomain.
        assertEquals("https://caller.example/cb?s=success&user=LocalDomain", cb.getDataString());

        send("disconnect", "callbackurl", callback);
        String disconnected = home.getString(com.dalvivik.mobileconnect.R.string.disconnected);
        // The wait ends only when the state is DEFAULT and the status text reads disconnected at
        // the same time.
        assertTrue(Host.waitFor(() -> Jobs.state().getAppUIState() == AppState.UiState.DEFAULT
                && disconnected.equals(Jobs.state().getStatus()), 20000));
        assertEquals(disconnected, Jobs.state().getStatus());
    }

    @Test
    public void connectToAServerNameTheCheckerRejectsShowsTheErrorAndStopsConnecting() {
        urlControl(true);
        send("addprofile", "name", "Plain", "server", "http://vpn.example");
        assertTrue(Host.waitFor(() -> Jobs.state().getVpnConfig() != null, 5000));
        send("connect", "name", "Plain");
        // Checked right after send with no wait: the refused connect leaves the state at DEFAULT.
        assertEquals(AppState.UiState.DEFAULT, Jobs.state().getAppUIState());
        assertEquals("The server http://vpn.example cannot be reached or is not a valid VPN server.", dialogText());
    }
}
