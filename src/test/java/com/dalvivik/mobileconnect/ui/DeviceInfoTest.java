/*
 * Tests the device information screen against a connectivity manager holding a single Wi-Fi
 * network with known addresses, masks and a DNS server. wifiOnly builds that network and keeps its
 * Network in a field. open waits for the stored device ID, then reaches the screen from the
 * Settings tab. rows reads the list adapter's TunnelStat items as "label=value" strings, and
 * assertRow checks membership only, so row order is free. The second test removes the network and
 * delivers onLost to every registered callback, then expects the Wi-Fi and DNS rows to show none.
 */
package com.dalvivik.mobileconnect.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.dao.TunnelStat;
import com.dalvivik.mobileconnect.util.Util;
import com.dalvivik.stub.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    /**
     * Kept so that rowsFollowALostNetwork can remove and report the exact network that wifiOnly
     * added.
     */
    private Network wifi;

    /** A device on one Wi-Fi network: 192.168.17.20/20, fd00::20/64, DNS 192.168.16.1. */
    private ShadowConnectivityManager wifiOnly() throws Exception {
        ShadowConnectivityManager cm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
        // Clearing first leaves the Wi-Fi network as the only one, so no default network adds rows
        // such as a cellular entry.
        cm.clearAllNetworks();
        // The stand-in finds the active network by a net id equal to its type.
        wifi = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        cm.addNetwork(wifi, info);
        // Making this info the active one is what lets the screen treat Wi-Fi as the current
        // connection.
        cm.setActiveNetworkInfo(info);
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName("wlan0");
        lp.addLinkAddress(new LinkAddress(InetAddress.getByName("192.168.17.20"), 20));
        // A prefix length of 64 sets the first four 16-bit groups, giving
        // ffff:ffff:ffff:ffff:0:0:0:0.
        lp.addLinkAddress(new LinkAddress(InetAddress.getByName("fd00::20"), 64));
        lp.setDnsServers(Collections.singletonList(InetAddress.getByName("192.168.16.1")));
        cm.setLinkProperties(wifi, lp);
        return cm;
    }

    private static DeviceInfoActivity open() throws Exception {
        HomeActivity home = Screens.home();
        // The device ID row is compared with the stored "deviceID" preference, so the test waits
        // up to 5 s for it to be written before opening the screen.
        Host.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(home).contains("deviceID"), 5000);
        Screens.click(Screens.tab(home, HomeActivity.MC_TAB_SETTINGS), "device_info");
        return Screens.open(home);
    }

    /** The rows as "label=value". */
    private static List<String> rows(DeviceInfoActivity screen) {
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.deviceInfoList)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            TunnelStat row = (TunnelStat) adapter.getItem(i);
            rows.add(row.getName() + "=" + row.getValue());
        }
        return rows;
    }

    /**
     * The failure message lists every row, so a mismatch shows what the screen produced instead.
     */
    private static void assertRow(List<String> rows, String row) {
        assertTrue(row + " not in " + rows, rows.contains(row));
    }

    @Test
    public void rowsShowTheDeviceItsInterfacesWithMasksAndDns() throws Exception {
        wifiOnly();
        DeviceInfoActivity screen = open();
        List<String> rows = rows(screen);
        assertRow(rows, screen.getString(R.string.device_model) + "=" + Util.getDeviceModel());
        assertRow(rows, screen.getString(R.string.device_os) + "=" + Util.getDeviceOS(screen));
        assertRow(rows, screen.getString(R.string.device_id) + "="
                + PreferenceManager.getDefaultSharedPreferences(screen).getString("deviceID", null));
        assertRow(rows, screen.getString(R.string.ip_addr) + "=192.168.17.20");
        assertRow(rows, screen.getString(R.string.subnet_mask) + "=255.255.240.0");
        // The expected text uses Java's uncompressed IPv6 form, fd00:0:0:0:0:0:0:20 rather than
        // fd00::20.
        assertRow(rows, screen.getString(R.string.ipv6_addr) + "=fd00:0:0:0:0:0:0:20");
        assertRow(rows, screen.getString(R.string.ipv6_subnet_mask) + "=ffff:ffff:ffff:ffff:0:0:0:0");
        // Without any cellular network the screen shows the none label with an empty value.
        assertRow(rows, screen.getString(R.string.cellular_none) + "=");
        // dns_x is formatted with 1 for the first DNS server.
        assertRow(rows, screen.getString(R.string.dns_x, 1) + "=192.168.16.1");
    }

    @Test
    public void rowsFollowALostNetwork() throws Exception {
        ShadowConnectivityManager cm = wifiOnly();
        DeviceInfoActivity screen = open();
        // Removing the network does not notify anyone, so onLost is called by hand on a copy of
        // the callback list; the loop then does not depend on callbacks changing that list.
        cm.removeNetwork(wifi);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(cm.getNetworkCallbacks())) {
            callback.onLost(wifi);
        }
        // Pumping runs the updates that the callbacks post before the rows are read.
        Host.pump();
        List<String> rows = rows(screen);
        assertRow(rows, screen.getString(R.string.wifi_none) + "=");
        assertRow(rows, screen.getString(R.string.dns_none) + "=");
    }
}
