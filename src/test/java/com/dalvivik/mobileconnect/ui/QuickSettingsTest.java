/*
 * Drives QuickSettingsService the way the system does: create, onStartListening, then onClick. It
 * reads the service's Tile to compare its label and state with the shared AppState and the
 * selected profile. The first test needs no appliance; it uses Jobs.select and direct AppState
 * changes. The second starts an appliance from Jobs.sma100 and ends it in a finally block, so a
 * failed assertion still stops it.
 */
package com.dalvivik.mobileconnect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.service.quicksettings.Tile;
import android.widget.EditText;

import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.dao.AppState;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.stub.appliance.Appliance;
import com.dalvivik.stub.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The quick-settings tile, bound by the host as the system UI binds it while the panel is open. */
@RunWith(RobolectricTestRunner.class)
public class QuickSettingsTest {

    @Test
    public void followsTheStateAndATapAddsOrEditsTheProfile() {
        Host.start();
        // Startup work is allowed to finish before the service is built, so the tile starts
        // listening against settled state.
        Host.waitForTasks(5000);
        QuickSettingsService tile = Robolectric.buildService(QuickSettingsService.class).create().get();
        tile.onStartListening();
        Tile qs = tile.getQsTile();
        // With no profile selected, the label is the app's generic vpn string and the state is
        // inactive.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.vpn), qs.getLabel().toString());
        assertEquals(Tile.STATE_INACTIVE, qs.getState());

        // No profile: the tap opens the editor for a new one.
        tile.onClick();
        // The started screen is cast to VpnProfileActivity; a tap with no profile must open the
        // editor with ACTION_ADD.
        VpnProfileActivity add = (VpnProfileActivity) Jobs.openStarted();
        assertEquals(ShortcutHelper.ACTION_ADD, add.getIntent().getAction());

        // A profile whose appliance type is not known yet is opened for editing.
        Jobs.select("Office", "vpn.example", VPNConfiguration.AppType.UNKNOWN);
        // While listening, the tile takes the selected profile's name as its label.
        assertEquals("Office", qs.getLabel().toString());
        tile.onClick();
        VpnProfileActivity edit = (VpnProfileActivity) Jobs.openStarted();
        // The editor shows the selected profile's host name, so a profile of UNKNOWN type is
        // edited rather than added.
        assertEquals("vpn.example", ((EditText) edit.findViewById(R.id.hostnameEdit)).getText().toString());

        Jobs.state().setAppUIState(AppState.UiState.CONNECTED);
        assertEquals(Tile.STATE_ACTIVE, qs.getState());
        // After onStopListening the tile no longer follows the state: moving back to DEFAULT
        // leaves it active.
        tile.onStopListening();
        Jobs.state().setAppUIState(AppState.UiState.DEFAULT);
        assertEquals(Tile.STATE_ACTIVE, qs.getState());
    }

    @Test
    public void aTapConnectsAndDisconnectsAProfileOfKnownType() throws Exception {
        Appliance appliance = Jobs.sma100();
        try {
            Host.start();
            HomeActivity home = Jobs.officeOn(appliance, "alice-pass");
            QuickSettingsService tile = Robolectric.buildService(QuickSettingsService.class).create().get();
            tile.onStartListening();
            tile.onClick();
            // The first tap starts a connection, which Jobs.acceptAndAwait must see reach
            // CONNECTED.
            assertTrue(Jobs.acceptAndAwait(home, AppState.UiState.CONNECTED));
            assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
            tile.onClick();
            // A second tap disconnects; the app state and the tile state are polled together for
            // up to 20 s.
            assertTrue(Host.waitFor(() -> Jobs.state().getAppUIState() == AppState.UiState.DEFAULT
                    && tile.getQsTile().getState() == Tile.STATE_INACTIVE, 20000));
            // The label stays the profile name after the disconnect.
            assertEquals("Office", tile.getQsTile().getLabel().toString());
        } finally {
            Jobs.end(appliance);
        }
    }
}
