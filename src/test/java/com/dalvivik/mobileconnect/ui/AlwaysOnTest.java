/*
 * Imitates the system starting the always-on VPN: with an SMA100 appliance running and the home
 * screen open on a profile holding a stored password, it builds AlwaysOnVpnService with the VPN
 * service interface intent and delivers one start command. The connection must then reach
 * CONNECTED, and Util.isAlwaysOnVpn must report true.
 */
package com.dalvivik.mobileconnect.ui;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.VpnService;

import com.dalvivik.mobileconnect.dao.AppState;
import com.dalvivik.mobileconnect.util.Util;
import com.dalvivik.stub.appliance.Appliance;
import com.dalvivik.stub.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The always-on VPN: the system starts AlwaysOnVpnService, which connects the selected profile. */
@RunWith(RobolectricTestRunner.class)
public class AlwaysOnTest {
    @Test
    public void startedByTheSystemItConnectsTheSelectedProfile() throws Exception {
        Appliance appliance = Jobs.sma100();
        try {
            Host.start();
            HomeActivity home = Jobs.officeOn(appliance, "alice-pass");
            // startCommand passes no flags and start id 1, as one system start would.
            Robolectric.buildService(AlwaysOnVpnService.class, new Intent(VpnService.SERVICE_INTERFACE))
                    .create().startCommand(0, 1);
            assertTrue(Jobs.acceptAndAwait(home, AppState.UiState.CONNECTED));
            assertTrue(Util.isAlwaysOnVpn(home));
        } finally {
            Jobs.end(appliance);
        }
    }
}
