/*
 * Exercises SMA1000 connections end to end on the home screen against a locally started appliance.
 * Each test stores a profile with open(), flips the connect switch, and drives the dialogs it
 * finds by tag. connect() picks a realm, until() pumps and accepts any certificate dialog on the
 * way, await() waits for a dialog, and signIn() chains these through the VPN consent result to
 * CONNECTED. The fields home, state and certificatesAccepted are shared by these helpers and start
 * fresh in each test, since JUnit makes a new instance per test. setUp starts the appliance and
 * tearDown stops it; tests needing other settings replace it first.
 */
package com.dalvivik.mobileconnect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dalvivik.connect.ui.RealmsDialog;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.dao.AppState;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.mobileconnect.util.KeyStoreHelper;
import com.dalvivik.stub.appliance.Appliance;
import com.dalvivik.stub.appliance.Family;
import com.dalvivik.stub.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** An SMA1000 profile connected from the Connection tab's switch, through the appliance and engine stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AvConnectTest {
    /**
     * Some tests replace this with one built from edited settings; tearDown stops whichever is
     * current.
     */
    private Appliance appliance;
    private HomeActivity home;
    private AppState state;
    /**
     * Incremented by until() for each certificate dialog it accepts; the first test expects
     * exactly one during sign-in, so the dialog must not come back once accepted.
     */
    private int certificatesAccepted;

    @Before
    public void setUp() throws Exception {
        appliance = Appliance.start(Family.SMA1000, Paths.get("stubs/appliance/settings.json"));
    }

    @After
    public void tearDown() {
        appliance.stop();
    }

    /** Stores an SMA1000 profile as the profile editor does (plus any remembered fields) and opens the home screen. */
    private void open(ContentValues remembered) {
        home = Jobs.office(appliance, VPNConfiguration.AppType.SMA1000, remembered);
        state = Jobs.state();
    }

    /** Turns the switch on and picks the realm when asked (a realm used before is kept in the profile). */
    private void connect(String realm) {
        home.findViewById(R.id.connectSwitch).performClick();
        // If the authentication dialog comes first, no realm is picked and the argument goes
        // unused.
        assertTrue(until(() -> shown("RealmsDialog") != null || shown("AuthenticationDialog") != null));
        if (shown("RealmsDialog") != null) {
            ListView realms = ((androidx.appcompat.app.AlertDialog) shown("RealmsDialog").getDialog()).getListView();
            for (int i = 0; i < realms.getCount(); i++) {
                // Items are compared by value, so the realm name must match exactly; a name not in
                // the list clicks nothing.
                if (realm.equals(realms.getItemAtPosition(i))) {
                    realms.performItemClick(null, i, i);
                }
            }
            // Pumping runs the click's work before the caller waits for the next dialog.
            Host.pump();
        }
    }

    /** Pumps until the condition holds; the user accepts the stand-in's certificate whenever the app shows it. */
    private boolean until(BooleanSupplier condition) {
        // Gives up after 20 seconds and returns false, which callers hand to assertTrue.
        return Host.waitFor(() -> {
            if (shown("CertDialog") != null) {
                // The check runs on every poll, so a certificate dialog shown at any point of the
                // wait is accepted.
                Jobs.click(shown("CertDialog"), R.id.acceptButton);
                certificatesAccepted++;
            }
            return condition.getAsBoolean();
        }, 20000);
    }

    /** Signs alice in to the default realm and allows the VPN on the device's consent screen. */
    private void signIn() {
        open(new ContentValues());
        connect("Employees");
        Jobs.answer(await("AuthenticationDialog"), "OK", "alice", "alice-pass");
        // The consent activity is started for a result with request code 123; passing RESULT_OK
        // back to the home screen lets the tunnel start.
        assertTrue(until(() -> startedForResult(123) != null));
        shadowOf(home).receiveResult(startedForResult(123).intent, Activity.RESULT_OK, null);
        assertTrue(until(() -> state.getAppUIState() == AppState.UiState.CONNECTED));
    }

    @Test
    public void connectsShowsMonitorAndDisconnects() throws Exception {
        signIn();
        assertEquals(1, certificatesAccepted);
        // The label is set on the main thread after the state, from the engine's reader thread.
        TextView status = home.findViewById(R.id.statusLabel);
        // The wait's result is ignored; the assertion after it reports a mismatch with both texts.
        Host.waitFor(() -> home.getString(R.string.connected).equals(status.getText().toString()), 10000);
        assertEquals(home.getString(R.string.connected), status.getText().toString());
        ((com.google.android.material.tabs.TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).select();
        // Read right after Connected, the Duration counts from the tunnel's start.
        assertTrue(Host.waitFor(() -> monitorRows().stream().anyMatch(r -> r.startsWith("Duration|")), 10000));
        List<String> rows = monitorRows();
        // The pattern only admits durations under a minute, which holds because the rows are read
        // right after connecting.
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.matches("Duration\\|00:00:\\d\\d")));
        // Each row is compared as label|value, so labels and values must match exactly.
        assertTrue(rows.toString(), rows.containsAll(List.of("Server|" + appliance.address(), "Login group|Employees",
                "Community|Staff", "Zone|Trusted", "Client IP address|10.8.0.2", "DNS servers|10.0.0.53", "Packets sent|0")));
        assertTrue(rows.stream().anyMatch(r -> r.startsWith("Cipher name|TLS_")));
        // One ping through the tunnel must raise both packet counters from 0 to 1.
        Jobs.ping();
        assertTrue(Host.waitFor(() -> monitorRows().containsAll(List.of("Packets sent|1", "Packets received|1")), 10000));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        home.findViewById(R.id.connectSwitch).performClick();
        assertTrue(until(() -> state.getAppUIState() == AppState.UiState.DEFAULT
                && home.getString(R.string.disconnected).equals(status.getText().toString())));
        assertEquals(home.getString(R.string.disconnected), status.getText().toString());
        // The logon ends on the appliance (DELETE of the logon).
        assertTrue(Host.waitFor(() -> appliance.sessionCount() == 0, 10000));
    }

    /** The zone checks the device's identifier, asked as "EquipmentID", on a device set to Turkish. */
    @Test
    public void equipmentIdCheckPassesInATurkishLocale() throws Exception {
        appliance.stop();
        // The two strings differ only in the zone's checks list: the second adds one check whose
        // key is EquipmentID.
        appliance = Jobs.appliance(Family.SMA1000, "\"name\": \"Trusted\", \"type\": \"allow\", \"command\": \"ALLOW\", \"checks\": []",
                "\"name\": \"Trusted\", \"type\": \"allow\", \"command\": \"ALLOW\", \"checks\": [{\"id\": \"1\", \"key\": \"EquipmentID\"}]");
        Locale locale = Locale.getDefault();
        // Turkish is the well-known locale where case conversion of i differs (dotted and dotless
        // forms), so a key changed in case can stop matching; the previous locale is restored in
        // finally so later tests run unaffected.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            signIn();
        } finally {
            Locale.setDefault(locale);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        home.findViewById(R.id.connectSwitch).performClick();
        assertTrue(until(() -> state.getAppUIState() == AppState.UiState.DEFAULT));
    }

    /** The realm list open when the system kills the process: the home screen it recreates closes the list. */
    @Test
    public void realmListRecreatedAfterTheProcessDiedCloses() throws Exception {
        open(new ContentValues());
        home.findViewById(R.id.connectSwitch).performClick();
        DialogFragment realms = await("RealmsDialog");
        Bundle saved = new Bundle();
        // The saved bundle lets the activity built below restore as it would after the process
        // died.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(home, saved);
        // The process's static fields go with it.
        Field manager = RealmsDialog.class.getDeclaredField("mVpnManager");
        Field list = RealmsDialog.class.getDeclaredField("mRealmList");
        manager.setAccessible(true);
        list.setAccessible(true);
        // The static fields are kept, then cleared as a new process would have them, and put back
        // afterwards so the original dialog can still be cancelled.
        Object[] kept = {manager.get(null), list.get(null)};
        manager.set(null, null);
        list.set(null, null);
        // setup(saved) restores the activity and its fragment state from the bundle, so the realm
        // dialog comes back unless the home screen closes it.
        HomeActivity recreated = Robolectric.buildActivity(HomeActivity.class).setup(saved).get();
        Host.pump();
        assertEquals(null, Jobs.showing(recreated, "RealmsDialog"));
        manager.set(null, kept[0]);
        list.set(null, kept[1]);
        realms.getDialog().cancel();
        assertTrue(until(() -> state.getAppUIState() == AppState.UiState.DEFAULT));
    }

    @Test
    public void logonEndedOnTheApplianceShowsTheEngineErrorAndStops() {
        signIn();
        // Ending the sessions on the appliance is what brings the session-expired error in the
        // app.
        appliance.endSessions();
        // The engine loses the tunnel and is refused when it joins again (tunnel error 1, authentication failed).
        assertTrue(until(() -> shown("ErrorDialog") != null));
        assertTrue(texts(shown("ErrorDialog").getDialog().getWindow().getDecorView())
                .contains(home.getString(R.string.EVPN_Error_SessionExpired)));
        assertTrue(until(() -> state.getAppUIState() == AppState.UiState.DEFAULT));
    }

    @Test
    public void wrongPasswordRepeatsTheRoundWithTheRefusal() {
        open(new ContentValues());
        connect("Employees");
        DialogFragment first = await("AuthenticationDialog");
        Jobs.answer(first, "OK", "alice", "wrong");
        // Comparing with first makes sure a new dialog was shown for the repeated round, not the
        // one just answered.
        assertTrue(until(() -> shown("AuthenticationDialog") != null && shown("AuthenticationDialog") != first));
        List<String> texts = texts(shown("AuthenticationDialog").getView());
        assertTrue(texts.toString(), texts.contains(home.getString(R.string.avAuthBadCredentialsMessage)));
        // The username typed before is shown again in the repeated round.
        assertTrue(texts.toString(), texts.contains("alice"));
        Jobs.answer(shown("AuthenticationDialog"), "Cancel");
        assertTrue(until(() -> state.getAppUIState() == AppState.UiState.DEFAULT));
    }

    /** A notice that comes with the authenticated reply, declined: the session ends and no tunnel is asked for. */
    @Test
    public void noticeDeclinedAfterSignInStops() throws Exception {
        appliance.stop();
        // The replacement inserts, after the community field, a notice with one text prompt and
        // accept and decline buttons.
        appliance = Jobs.appliance(Family.SMA1000, "\"community\": \"Staff\",", "\"community\": \"Staff\", \"notice\": {\"messages\": "
                + "[{\"type\": \"text\", \"prompt\": \"Use of this network is monitored.\"}], \"buttons\": [\"accept\", \"decline\"]},");
        open(new ContentValues());
        connect("Employees");
        DialogFragment first = await("AuthenticationDialog");
        Jobs.answer(first, "OK", "alice", "alice-pass");
        // The notice arrives as a second authentication dialog after the credentials are accepted.
        assertTrue(until(() -> shown("AuthenticationDialog") != null && shown("AuthenticationDialog") != first));
        assertTrue(texts(shown("AuthenticationDialog").getView()).contains("Use of this network is monitored."));
        Jobs.answer(shown("AuthenticationDialog"), "Decline");
        assertTrue(until(() -> state.getAppUIState() == AppState.UiState.DEFAULT));
        assertTrue(Host.waitFor(() -> appliance.sessionCount() == 0, 10000));
        // No activity was started for request code 123, so no VPN consent, and thus no tunnel, was
        // asked for.
        assertEquals(null, startedForResult(123));
    }

    @Test
    public void deviceRegistrationDeclinedStopsAcceptedGoesOn() {
        open(new ContentValues());
        // The same profile is connected twice, first declining registration and then accepting it,
        // with the main looper's clock advanced a second before each attempt.
        for (boolean accept : new boolean[] {false, true}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            connect("Devices");
            Jobs.answer(await("AuthenticationDialog"), "OK", "carol", "carol-pass");
            DialogFragment registration = await("DeviceAuthorizationDialog");
            assertTrue(texts(registration.getView()).contains("This device's identifier is recorded by the appliance when it is registered."));
            Jobs.click(registration, accept ? R.id.acceptButton : R.id.declineButton);
            // Accepted, the appliance grants the logon and the tunnel is next (the VPN consent); declined, it stops.
            assertTrue(until(() -> accept ? startedForResult(123) != null : state.getAppUIState() == AppState.UiState.DEFAULT));
        }
        // Cancelling the consent ends the accepted attempt, which then returns to DEFAULT.
        shadowOf(home).receiveResult(startedForResult(123).intent, Activity.RESULT_CANCELED, null);
        assertTrue(until(() -> state.getAppUIState() == AppState.UiState.DEFAULT));
    }

    @Test
    public void rememberedCredentialsAnswerTheRound() throws Exception {
        ContentValues remembered = new ContentValues();
        remembered.put("logingroup", "Contractors");
        remembered.put("username", "bob");
        // Stored in the form KeyStoreHelper.encrypt gives, so the app can decrypt it when
        // answering the first round.
        remembered.put("password", KeyStoreHelper.getInstance().encrypt("bob-pass"));
        remembered.put("domain", "Corp");
        // With ALWAYS the remembered values answer without asking, which is why only the one-time
        // password round appears.
        remembered.put("autocredtype", VPNConfiguration.CredentialType.ALWAYS.value());
        open(remembered);
        home.findViewById(R.id.connectSwitch).performClick();
        // Only the second round (the one-time password, not remembered) is asked.
        DialogFragment otp = await("AuthenticationDialog");
        assertTrue(texts(otp.getView()).contains(home.getString(R.string.avAuthOTPMessageNoMail)));
        Jobs.answer(otp, "OK", "246810");
        assertTrue(until(() -> startedForResult(123) != null));
        shadowOf(home).receiveResult(startedForResult(123).intent, Activity.RESULT_CANCELED, null);
        assertTrue(until(() -> state.getAppUIState() == AppState.UiState.DEFAULT));
    }

    @Test
    public void rememberedPasswordThatFailsToDecryptIsAskedFor() {
        ContentValues remembered = new ContentValues();
        remembered.put("logingroup", "Contractors");
        remembered.put("username", "bob");
        // A password column value that the test expects the app to fail to decrypt.
        remembered.put("password", "c3HgyaBpIPWvIq9oAXC7vQRga3H9FIasukCcp1S5");
        remembered.put("domain", "Corp");
        remembered.put("autocredtype", VPNConfiguration.CredentialType.ALWAYS.value());
        open(remembered);
        home.findViewById(R.id.connectSwitch).performClick();
        // No password is sent in the user's name: the first round is asked, with no refusal.
        List<String> texts = texts(await("AuthenticationDialog").getView());
        assertTrue(texts.toString(), texts.contains("bob"));
        // The absence of the bad-credentials message shows the password was not submitted and
        // refused.
        assertFalse(texts.toString(), texts.contains(home.getString(R.string.avAuthBadCredentialsMessage)));
        Jobs.answer(shown("AuthenticationDialog"), "Cancel");
        assertTrue(until(() -> state.getAppUIState() == AppState.UiState.DEFAULT));
    }

    /**
     * Discards earlier started-for-result intents with other request codes until one with
     * requestCode is next, and returns null if none is left; the match stays queued, so repeated
     * calls find it again.
     */
    private ShadowActivity.IntentForResult startedForResult(int requestCode) {
        ShadowActivity.IntentForResult next = shadowOf(home).peekNextStartedActivityForResult();
        while (next != null && next.requestCode != requestCode) {
            shadowOf(home).getNextStartedActivityForResult();
            next = shadowOf(home).peekNextStartedActivityForResult();
        }
        return next;
    }

    private DialogFragment shown(String tag) {
        return Jobs.showing(home, tag);
    }

    private DialogFragment await(String tag) {
        assertTrue("no " + tag, until(() -> shown(tag) != null));
        return shown(tag);
    }

    /** The Monitor tab's rows as "name|value". */
    private List<String> monitorRows() {
        // The tag follows the FragmentPagerAdapter pattern android:switcher:<pager id>:<position>,
        // and position 1 is the Monitor tab.
        Fragment monitor = home.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        ListView list = monitor.getView().findViewById(R.id.statsInfoList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A row's visible, non-empty texts are joined with |, so a label and its value become
            // label|value.
            rows.add(String.join("|", texts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (View v : Jobs.views(root)) {
            // Hidden and empty text views are skipped so the list matches what the user sees.
            if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
                texts.add(((TextView) v).getText().toString());
            }
        }
        return texts;
    }
}
