/*
 * Runs full connections from the Connection tab's switch against an appliance started for each
 * test, checking the app state, the status label and the Monitor tab's rows. open starts the
 * appliance with edited JSON settings and a profile on it, and signIn walks through the switch,
 * the VPN consent result, the certificate dialog and the login dialog. turnOff disconnects and
 * checks the label, and monitorRows flattens the Monitor list into strings. open sets the three
 * fields, so it must run before the other helpers; tearDown stops the appliance after each test.
 */
package com.dalvivik.mobileconnect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentValues;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.dao.AppState;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.stub.appliance.Appliance;
import com.dalvivik.stub.appliance.Family;
import com.dalvivik.stub.host.Host;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Connecting an SMA100 / UTM profile from the Connection tab's switch, through the appliance and native stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SraConnectTest {
    /**
     * Set by open; tearDown stops it after each test.
     */
    private Appliance appliance;
    private HomeActivity home;
    /**
     * The shared AppState that every wait on the UI state reads.
     */
    private AppState state;

    @After
    public void tearDown() {
        appliance.stop();
    }

    @Test
    public void sma100ConnectsOverSslVpnAndDisconnects() throws Exception {
        open(Family.SMA100, settings -> {});
        signIn("alice-pass");
        // Connection is polled for up to 30 s; monitor rows are then matched as their visible
        // texts, each followed by '|'.
        assertTrue(Host.waitFor(() -> state.getAppUIState() == AppState.UiState.CONNECTED, 30000));
        List<String> rows = monitorRows();
        assertTrue(rows.toString(), rows.contains("Server|" + appliance.address() + "|"));
        assertTrue(rows.toString(), rows.contains("Client IP address|10.8.0.2|"));
        assertTrue(rows.toString(), rows.contains("Protocol|TLSv1.3/SSLVPN|"));
        assertTrue(rows.toString(), rows.contains("Server 1|10.0.0.53|"));
        assertTrue(rows.toString(), rows.contains("DNS suffix|corp.example|"));
        assertTrue(rows.toString(), rows.contains("10.0.0.0/255.255.255.0||"));
        pingReceived();
        turnOff();
        // Disconnecting must also end the session on the appliance, not only in the app.
        assertTrue(Host.waitFor(() -> appliance.sessionCount() == 0, 10000));
    }

    @Test
    public void utmConnectsOverWireGuardAndDisconnects() throws Exception {
        open(Family.UTM, settings -> {
            // The tunnel preference is set to WIREGUARD.
            settings.getAsJsonObject("tunnel").addProperty("prefer", "WIREGUARD");
            settings.getAsJsonObject("wireguard").addProperty("port", 0); // a free one: runs may overlap
        });
        signIn("alice-pass");
        assertTrue(Host.waitFor(() -> state.getAppUIState() == AppState.UiState.CONNECTED, 30000));
        List<String> rows = monitorRows();
        assertTrue(rows.toString(), rows.contains("Client IP address|10.8.0.2|"));
        assertTrue(rows.toString(), rows.contains("Protocol|WIREGUARD|"));
        // Unlike the SMA100 case, the protocol row reads WIREGUARD, and a second server row and
        // another route are expected.
        assertTrue(rows.toString(), rows.contains("Server 2|10.0.0.54|"));
        assertTrue(rows.toString(), rows.contains("192.168.50.0/255.255.255.0||"));
        pingReceived();
        turnOff();
        assertTrue(Host.waitFor(() -> appliance.sessionCount() == 0, 10000));
    }

    /** WireGuard preferred but not set up on the appliance: the SSL VPN it also allows is used. */
    @Test
    public void fallsBackToSslVpnWithoutWireGuardParameters() throws Exception {
        open(Family.SMA100, settings -> {
            settings.getAsJsonObject("tunnel").addProperty("prefer", "WIREGUARD");
            // With the wireguard block removed, only the SSL VPN path remains, so the protocol row
            // must show SSLVPN.
            settings.remove("wireguard");
        });
        signIn("alice-pass");
        assertTrue(Host.waitFor(() -> state.getAppUIState() == AppState.UiState.CONNECTED, 30000));
        assertTrue(monitorRows().contains("Protocol|TLSv1.3/SSLVPN|"));
        turnOff();
    }

    @Test
    public void refusedPasswordShowsTheAppliancesMessageAndStaysDisconnected() throws Exception {
        open(Family.SMA100, settings -> {});
        signIn("wrong-pass");
        // The refusal shows up as a dialog carrying the appliance's message; both its existence
        // and its showing state are polled.
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 20000));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Login failed - Incorrect username/password", message.getText().toString());
        // After the refusal the app returns to DEFAULT and the appliance holds no session.
        assertTrue(Host.waitFor(() -> state.getAppUIState() == AppState.UiState.DEFAULT, 20000));
        assertTrue(Host.waitFor(() -> appliance.sessionCount() == 0, 10000));
    }

    /** A dropped tunnel is made again (automatic reconnect); a session the appliance ends leaves the app disconnected. */
    @Test
    public void reconnectsAfterATunnelDropAndDisconnectsWhenTheSessionEnds() throws Exception {
        open(Family.SMA100, settings -> {});
        signIn("alice-pass");
        assertTrue(Host.waitFor(() -> state.getAppUIState() == AppState.UiState.CONNECTED, 30000));
        // Dropping the tunnels first moves the state to INPROGRESS, then back to CONNECTED without
        // a new sign-in.
        appliance.dropTunnels();
        assertTrue(Host.waitFor(() -> state.getAppUIState() == AppState.UiState.INPROGRESS, 20000));
        assertTrue(Host.waitFor(() -> state.getAppUIState() == AppState.UiState.CONNECTED, 30000));
        appliance.endSessions();
        TextView status = home.findViewById(R.id.statusLabel);
        // This wait's result is not checked; the two assertions below report which of state and
        // label failed.
        Host.waitFor(() -> state.getAppUIState() == AppState.UiState.DEFAULT
                && home.getString(R.string.disconnected).equals(status.getText().toString()), 20000);
        assertEquals(AppState.UiState.DEFAULT, state.getAppUIState());
        assertEquals(home.getString(R.string.disconnected), status.getText().toString());
    }

    /** Starts the appliance (its settings as edited), an SMA100/UTM profile on it, and the home screen. */
    private void open(Family family, Consumer<JsonObject> edit) throws Exception {
        appliance = Jobs.appliance(family, edit);
        ContentValues v = new ContentValues();
        v.put("username", "alice");
        v.put("domain", "LocalDomain");
        // A UTM family gets a UTM profile and any other family an SMA100 one; the ContentValues
        // add the user name and domain to it.
        home = Jobs.office(appliance, family == Family.UTM ? VPNConfiguration.AppType.UTM : VPNConfiguration.AppType.SMA100, v);
        state = Jobs.state();
    }

    /** Turns the switch on, allows the VPN, accepts the appliance's certificate and signs in with this password. */
    private void signIn(String password) {
        home.findViewById(R.id.connectSwitch).performClick();
        Host.pump();
        // The switch starts the system VPN consent activity for a result. setPrepareResult(null)
        // makes later prepare calls report that no consent is needed, and RESULT_OK is then fed
        // back as if granted.
        ShadowActivity.IntentForResult consent = shadowOf(home).getNextStartedActivityForResult();
        ShadowVpnService.setPrepareResult(null);
        shadowOf(home).receiveResult(consent.intent, Activity.RESULT_OK, null);
        // The login dialog is awaited first, then the certificate dialog, which must be accepted
        // before the domain list loads.
        DialogFragment login = Jobs.await(home, "SraLoginActivity");
        Jobs.await(home, "CertDialog").getDialog().findViewById(R.id.acceptButton).performClick();
        // The domain list is fetched once the appliance's certificate is accepted.
        Spinner domains = login.getView().findViewById(R.id.domainSpinner);
        // The first domain must be Corp before the password is typed.
        assertTrue(Host.waitFor(() -> "Corp".equals(domains.getItemAtPosition(0).toString()), 20000));
        ((EditText) login.getView().findViewById(R.id.passwordEditText)).setText(password);
        TextView connect = login.getView().findViewById(R.id.okButton);
        assertTrue(connect.getCurrentTextColor() != 0xFFFFFFFF); // not white on the white dialog
        connect.performClick();
        Host.pump();
    }

    private void turnOff() {
        // The label is polled for up to 20 s, and state and label are then asserted, so a timeout
        // fails here.
        Jobs.turnOff(home);
        TextView status = home.findViewById(R.id.statusLabel);
        Host.waitFor(() -> home.getString(R.string.disconnected).equals(status.getText().toString()), 20000);
        assertEquals(AppState.UiState.DEFAULT, state.getAppUIState());
        assertEquals(home.getString(R.string.disconnected), status.getText().toString());
    }

    /** A ping through the tunnel is answered, and the Monitor counts what came back. */
    private void pingReceived() throws Exception {
        Jobs.ping();
        // The counter row must start with Packets received and a non-zero digit; (?s) lets .*
        // match across line breaks in the row text.
        assertTrue(Host.waitFor(() -> monitorRows().stream().anyMatch(r -> r.matches("(?s)Packets received\\|[1-9].*")), 10000));
    }

    /** The Monitor tab's rows, each as its shown texts joined by '|'. */
    private List<String> monitorRows() {
        // Tab 1 is selected through Screens.tab, which returns the fragment the pager holds at
        // that position.
        Fragment monitor = Screens.tab(home, 1);
        // With a condition that never holds, waitFor runs to its 1.5 s limit, a fixed pause before
        // the list is read.
        Host.waitFor(() -> false, 1500);
        ListView list = monitor.getView().findViewById(R.id.statsInfoList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder sb = new StringBuilder();
            // Only visible TextViews count, each text followed by '|'; a row whose second text is
            // empty therefore ends in '||'.
            for (View v : Jobs.views(list.getAdapter().getView(i, null, list))) {
                if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
                    sb.append(((TextView) v).getText()).append('|');
                }
            }
            rows.add(sb.toString());
        }
        return rows;
    }
}
