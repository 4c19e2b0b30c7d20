/*
 * Drives KnoxVpnService through its binder interface the way the MDM framework does. bind() starts
 * the app, builds the service and takes the local IKnoxVpnService from onBind. profile() makes the
 * JSON the MDM sends, with profile attributes, SSL basic credentials and vendor fields under
 * KNOX_VPN_PARAMETERS. The first test covers the caller check, duplicate and invalid profiles,
 * reading back, starting through a VIEW intent and removal. The second connects to a running
 * appliance, where start and stop each pass through UriHandlerActivity before the state reported
 * to the MDM changes; in both tests 0 means success and 1 refusal.
 */
package com.dalvivik.mobileconnect.knox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.dalvivik.mobileconnect.dao.AppState;
import com.dalvivik.mobileconnect.ui.HomeActivity;
import com.dalvivik.mobileconnect.ui.Jobs;
import com.dalvivik.mobileconnect.ui.UriHandlerActivity;
import com.dalvivik.stub.appliance.Appliance;

import com.dalvivik.stub.host.Host;
import com.sec.enterprise.mdm.services.vpn.knoxvpn.IKnoxVpnService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowVpnService;

import java.util.List;

/** The Knox MDM service, bound and called as the MDM framework (the system, UID 1000) does. */
@RunWith(RobolectricTestRunner.class)
public class KnoxVpnServiceTest {

    static IKnoxVpnService bind() {
        Host.start();
        Host.waitForTasks(5000);
        Jobs.resolveAsDevice();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KnoxVpnService.class);
        IBinder binder = Robolectric.buildService(KnoxVpnService.class, intent).create().get().onBind(intent);
        // For an in-process service, queryLocalInterface returns the service's own stub, so the
        // calls below run directly, with the calling UID taken from ShadowBinder.
        return (IKnoxVpnService) binder.queryLocalInterface(
                "com.sec.enterprise.mdm.services.vpn.knoxvpn.IKnoxVpnService");
    }

    /**
     * routeType becomes vpn_route_type; the first test shows 0 accepted and 2 refused.
     */
    static String profile(String name, String host, int routeType) throws Exception {
        return new JSONObject().put("KNOX_VPN_PARAMETERS", new JSONObject()
                .put("profile_attribute", new JSONObject().put("profileName", name).put("host", host)
                        .put("vpn_type", "ssl").put("vpn_route_type", routeType))
                .put("ssl", new JSONObject().put("basic", new JSONObject().put("username", "alice")
                        .put("password", "alice-pass")))
                .put("vendor", new JSONObject().put("appType", "SRA").put("domain", "LocalDomain"))).toString();
    }

    @Test
    public void theMdmCreatesListsGetsStartsAndRemovesAConnection() throws Exception {
        IKnoxVpnService knox = bind();
        // Only the system may call.
        ShadowBinder.setCallingUid(10123);
        // A caller with UID 10123 is refused with 1, and the reason can then be read by profile
        // name through getErrorString.
        assertEquals(1, knox.createConnection(profile("Knox", "vpn.example", 0)));
        assertEquals("Unauthorized Caller", knox.getErrorString("Knox"));

        ShadowBinder.setCallingUid(1000);
        assertEquals(0, knox.createConnection(profile("Knox", "vpn.example", 0)));
        // A second profile under an existing name is refused even with another host, and the one
        // with route type 2 is refused too, so only one connection is listed.
        assertEquals(1, knox.createConnection(profile("Knox", "other.example", 1)));
        assertEquals(1, knox.createConnection(profile("Bad", "vpn.example", 2)));
        List<String> all = knox.getAllConnections();
        assertEquals(1, all.size());
        // getConnection returns JSON of the same shape as the input, so the fields set by
        // profile() can be read back; the password is not checked.
        JSONObject got = new JSONObject(knox.getConnection("Knox")).getJSONObject("KNOX_VPN_PARAMETERS");
        assertEquals("vpn.example", got.getJSONObject("profile_attribute").getString("host"));
        assertEquals(0, got.getJSONObject("profile_attribute").getInt("vpn_route_type"));
        assertEquals("alice", got.getJSONObject("ssl").getJSONObject("basic").getString("username"));
        assertEquals("SRA", got.getJSONObject("vendor").getString("appType"));
        assertEquals("LocalDomain", got.getJSONObject("vendor").getString("domain"));

        // Starting hands the URL command to the app's URI handler.
        assertEquals(0, knox.startConnection("Knox"));
        // The activity started by startConnection carries a connect URI with the profile name and
        // an empty knox parameter.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Uri uri = start.getData();
        assertEquals(Intent.ACTION_VIEW, start.getAction());
        assertEquals("connect", uri.getHost());
        assertEquals("Knox", uri.getQueryParameter("name"));
        assertEquals("", uri.getQueryParameter("knox"));

        assertEquals(0, knox.removeConnection("Knox"));
        assertNull(knox.getConnection("Knox"));
        // With no profiles left, getAllConnections gives null rather than an empty list, and the
        // removed name reports the deleted state and can no longer be started.
        assertNull(knox.getAllConnections());
        assertEquals(KnoxVpnService.KNOX_VPN_STATE_DELETED, knox.getState("Knox"));
        assertEquals(1, knox.startConnection("Knox"));
    }

    @Test
    public void theMdmStartsAndStopsAConnectionOnTheAppliance() throws Exception {
        Appliance appliance = Jobs.sma100();
        try {
            IKnoxVpnService knox = bind();
            ShadowBinder.setCallingUid(1000);
            // A null prepare result means VPN consent is already granted, so no consent screen
            // comes between start and connect.
            ShadowVpnService.setPrepareResult(null);
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            Host.waitForTasks(5000);
            // Turns on urlControlSetting before the start command is sent through the URI handler.
            PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("urlControlSetting", true).commit();
            assertEquals(0, knox.createConnection(profile("Knox", appliance.address(), 0)));

            assertEquals(0, knox.startConnection("Knox"));
            assertTrue(Jobs.openStarted() instanceof UriHandlerActivity);
            assertTrue(Jobs.acceptAndAwait(home, AppState.UiState.CONNECTED));
            // The Knox state follows the app: CONNECTED once the UI reaches CONNECTED, and IDLE
            // after it returns to DEFAULT below.
            assertEquals(KnoxVpnService.KNOX_VPN_STATE_CONNECTED, knox.getState("Knox"));

            assertEquals(0, knox.stopConnection("Knox"));
            assertTrue(Jobs.openStarted() instanceof UriHandlerActivity);
            assertTrue(Host.waitFor(() -> Jobs.state().getAppUIState() == AppState.UiState.DEFAULT, 20000));
            assertEquals(KnoxVpnService.KNOX_VPN_STATE_IDLE, knox.getState("Knox"));
        } finally {
            // Ending the appliance in finally keeps a failed assertion from leaving it running for
            // later tests.
            Jobs.end(appliance);
        }
    }
}
