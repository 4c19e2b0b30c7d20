/*
 * Drives the home-screen widget in Robolectric: place binds widget ID 7 to the provider and sends
 * it an update broadcast, and text reads a label from the widget's current view. The first test
 * changes the selected profile and state through Jobs and checks the labels, the progress icon and
 * the profile-name click. The second taps the icon with an appliance from Jobs to connect and then
 * disconnect, waiting for the status text to follow.
 */
package com.dalvivik.mobileconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dalvivik.mobileconnect.dao.AppState;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.mobileconnect.ui.Jobs;
import com.dalvivik.mobileconnect.ui.ShortcutHelper;
import com.dalvivik.mobileconnect.ui.VpnProfileListActivity;
import com.dalvivik.stub.appliance.Appliance;
import com.dalvivik.stub.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget, placed by the host, which then sends the widget update as the system does. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * The one widget ID both bound in place and read by text and tapIcon.
     */
    static final int ID = 7;

    /** Places the widget and sends the update the system sends for a new widget; returns its view. */
    static View place() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ComponentName provider = new ComponentName(app, MyWidgetProvider.class);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Binding first lets getViewFor return the view the provider sets for this ID.
        widgets.bindAppWidgetId(ID, provider);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {ID}));
        Host.pump();
        return widgets.getViewFor(ID);
    }

    static String text(int id) {
        // The view is fetched anew on each call, not kept from place, so the text follows later
        // updates.
        View v = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(ID);
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void showsProfileAndStateAndItsNameOpensTheProfileList() {
        Host.start();
        Host.waitForTasks(5000);
        place();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // With no profile selected yet, the widget shows the add-connection text and the
        // disconnected status.
        assertEquals(app.getString(R.string.add_connection), text(R.id.vpnProfile));
        assertEquals(app.getString(R.string.disconnected), text(R.id.vpnStatus));

        Jobs.select("Office", "vpn.example", VPNConfiguration.AppType.SMA100);
        Jobs.state().setStatus(app.getString(R.string.connecting));
        Jobs.state().setAppUIState(AppState.UiState.INPROGRESS);
        // The assertions after this pump expect the profile name, the connecting status, and the
        // progress icon shown in place of the VPN icon.
        Host.pump();
        assertEquals("Office", text(R.id.vpnProfile));
        assertEquals(app.getString(R.string.connecting), text(R.id.vpnStatus));
        View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(ID);
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_progress_icon).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.vpnIcon).getVisibility());

        // Back to DEFAULT before the click, and the view is fetched again after the pump.
        Jobs.state().setAppUIState(AppState.UiState.DEFAULT);
        Host.pump();
        view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(ID);
        // performClick returns true only when a click handler ran, and the activity started must
        // be the profile list.
        assertTrue(view.findViewById(R.id.vpnProfile).performClick());
        Intent list = shadowOf(app).getNextStartedActivity();
        assertEquals(VpnProfileListActivity.class.getName(), list.getComponent().getClassName());
    }

    @Test
    public void itsIconConnectsAndDisconnects() throws Exception {
        // The appliance is ended in finally, so a failed assertion does not leave it running.
        Appliance appliance = Jobs.sma100();
        try {
            android.app.Application app = RuntimeEnvironment.getApplication();
            Host.start();
            Jobs.officeOn(appliance, "alice-pass");
            place();
            // While disconnected, the icon starts an activity with the connect action.
            assertEquals(ShortcutHelper.ACTION_CONNECT, tapIcon());
            assertTrue(Jobs.acceptAndAwait(homeOf(), AppState.UiState.CONNECTED));
            // The service sets the state first and the status text after it, on its own thread.
            Host.waitFor(() -> app.getString(R.string.sraStatusConnected).equals(text(R.id.vpnStatus)), 10000);
            assertEquals(app.getString(R.string.sraStatusConnected), text(R.id.vpnStatus));
            // While connected, the same icon gives the disconnect action.
            assertEquals(ShortcutHelper.ACTION_DISCONNECT, tapIcon());
            // Waits up to 20 seconds until both the state is DEFAULT and the disconnected text
            // shows.
            assertTrue(Host.waitFor(() -> Jobs.state().getAppUIState() == AppState.UiState.DEFAULT
                    && app.getString(R.string.sraStatusDisconnected).equals(text(R.id.vpnStatus)), 20000));
            assertEquals(app.getString(R.string.sraStatusDisconnected), text(R.id.vpnStatus));
        } finally {
            Jobs.end(appliance);
        }
    }

    private static com.dalvivik.mobileconnect.ui.HomeActivity homeOf() {
        return (com.dalvivik.mobileconnect.ui.HomeActivity) com.dalvivik.mobileconnect.ui.AvVpnServiceManager.getInstance().getHomeActivity();
    }

    /** Taps the widget's icon: the system starts the activity its pending intent names. */
    private static String tapIcon() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the user's time
        View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(ID);
        assertTrue(view.findViewById(R.id.vpnIcon).performClick());
        // Robolectric only records the started activity, so the intent is handed to the home
        // activity by deliverToHome; its action is returned for the caller to check.
        Intent started = shadowOf(app).getNextStartedActivity();
        Jobs.deliverToHome(started);
        return started.getAction();
    }
}
