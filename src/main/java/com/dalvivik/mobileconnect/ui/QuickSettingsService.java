/*
 * Provides a Quick Settings tile that starts or stops the VPN, or opens the add or edit connection
 * screen when no usable profile exists. While the tile is visible, the service is registered with
 * the application's AppState as a listener, and AppState's updateState callbacks set the tile's
 * on/off state and label. A tap runs clickAction, after an unlock prompt if the device is locked.
 * clickAction reads the current profile and UI state from AppState, marks the state in progress,
 * and hands the start or stop to the session or service manager that matches the profile type.
 */
package com.dalvivik.mobileconnect.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.dalvivik.mobileconnect.MobileConnectApplication;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.dao.AppState;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;

public class QuickSettingsService extends TileService implements AppState.StateListener {
    @Override
    public void onStartListening() {
        super.onStartListening();
        // Registration happens only when the application object is MobileConnectApplication;
        // otherwise the tile never receives updateState calls.
        Context app = getApplicationContext();
        if (app instanceof MobileConnectApplication) {
            AppState state = ((MobileConnectApplication)app).getAppState();
            state.addStateListener(this);
        }
    }

    @Override
    public void onStopListening() {
        // Unregisters before calling super, mirroring onStartListening, so AppState stops calling
        // updateState on a tile that is no longer shown.
        Context app = getApplicationContext();
        if (app instanceof MobileConnectApplication) {
            AppState state = ((MobileConnectApplication)app).getAppState();
            state.removeStateListener(this);
        }

        super.onStopListening();
    }

    @Override
    public void onClick() {
        // On a locked device, unlockAndRun asks the user to unlock first and runs clickAction only
        // after that; the Runnable just defers the same call.
        if (!isLocked()) {
            clickAction();
        } else {
            unlockAndRun(new Runnable() {
                @Override
                public void run() {
                    clickAction();
                }
            });
        }
    }

    private void clickAction() {
        // The profile and UI state are read again on each tap, not taken from the last updateState
        // call.
        AppState state = ((MobileConnectApplication) getApplicationContext()).getAppState();

        VPNConfiguration vpnConfig = state.getVpnConfig();
        if (vpnConfig == null) {
            // Ask for NEW Connection
            Intent intent = new Intent(ShortcutHelper.ACTION_ADD);
            // CLEAR_TOP with NEW_TASK is needed because a TileService is not an activity;
            // startActivityAndCollapse also closes the Quick Settings panel.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityAndCollapse(intent);
        } else {
            VPNConfiguration.AppType type = vpnConfig.getType();
            if (type == VPNConfiguration.AppType.UNKNOWN) {
                // Ask for EDIT Connection, for the UNKNOWN type.
                Intent intent = new Intent(ShortcutHelper.ACTION_EDIT);
                // The cast requires VPNConfiguration to be Parcelable; the edit screen receives
                // the profile under the key vpnProfile.
                intent.putExtra("vpnProfile", (Parcelable) vpnConfig);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityAndCollapse(intent);
            } else {
                // Only DEFAULT counts as disconnected; INPROGRESS and every other state take the
                // stop branch, so a tap while connecting requests a stop.
                if (state.getAppUIState() == AppState.UiState.DEFAULT) {
                    // We're currently disconnected, so should be starting the VPN service...
                    state.setStatus(getString(R.string.connecting));
                    // Status and UI state are set before the session starts, and the home screen
                    // below is refreshed from these same values.
                    state.setAppUIState(AppState.UiState.INPROGRESS);

                    // The home activity may be absent when the app isn't open. Its connection page
                    // is looked up by the tag format FragmentPagerAdapter uses for page 0 of the
                    // pager, and it is updated only if its view exists.
                    HomeActivity activity = (HomeActivity) AvVpnServiceManager.getInstance().getHomeActivity();
                    if (activity != null) {
                         ConnectionFragment tabFragment = (ConnectionFragment) activity.getFragmentManager().findFragmentByTag("android:switcher:"
                                 + R.id.pager + ":" + 0);
                        if ((tabFragment != null) && (tabFragment.getView() != null)) {
                            tabFragment.showStatus(state.getStatus());
                            tabFragment.updateUIState(state.getAppUIState());
                        }
                    }

                    // SMA1000 profiles go through the session manager, while SMA100 and UTM go
                    // through the other service manager.
                    if (type == VPNConfiguration.AppType.SMA1000) {
                        AvVpnServiceManager.getInstance().startSession(null,null);
                    } else if ((type == VPNConfiguration.AppType.SMA100) ||
                        (type == VPNConfiguration.AppType.UTM)) {
                        SraVpnServiceManager.getInstance().startService();
                    }
                } else {
                    // We're currently connected or connecting, so should be stopping the VPN service...
                    state.setStatus(getString(R.string.disconnecting));
                    state.setAppUIState(AppState.UiState.INPROGRESS);

                    if (type == VPNConfiguration.AppType.SMA1000) {
                        AvVpnServiceManager.getInstance().stopSession();
                    } else if ((type == VPNConfiguration.AppType.SMA100) ||
                        (type == VPNConfiguration.AppType.UTM)) {
                        SraVpnServiceManager.getInstance().stopVpnService();
                    }
                }
            }
        }
    }

    @Override
    public void updateState(AppState.UiState uiState, VPNConfiguration config) {
        // AppState calls this with the new UI state and profile; DEFAULT shows the tile as off,
        // and INPROGRESS, CONNECTED or any other state shows it as on.
        Tile qsTile = getQsTile();
        if (uiState == AppState.UiState.DEFAULT) {
            qsTile.setState(Tile.STATE_INACTIVE);
        } else {
            qsTile.setState(Tile.STATE_ACTIVE);
        }
        // Without a profile, the label falls back to the generic VPN string.
        if (config == null) {
            qsTile.setLabel(getString(R.string.vpn));
        } else {
            qsTile.setLabel(config.getDisplayName());
        }
        // Changes to the Tile object are shown only after updateTile.
        qsTile.updateTile();
    }
}
