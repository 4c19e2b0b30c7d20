/*
 * Shows the device's model, OS and ID, its Wi-Fi, Ethernet (ChromeOS only) and cellular addresses,
 * and its DNS servers as one sectioned list. getStatus calls getDeviceInfo, which fills a
 * DeviceInfo through getNetworkInfo, and then flattens it into TunnelStat name/value rows; a row
 * named "header" starts a section. onCreate builds the list once, and a ConnectivityManager
 * callback, registered in onResume and unregistered in onPause, rebuilds the whole list on each
 * network event. updateDeviceInfo hands the new rows to DeviceInfoAdapter, which draws header and
 * detail rows as two view types and disables the headers.
 */
package com.dalvivik.mobileconnect.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.dao.TunnelStat;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.ui.custom.AvListAdapter;
import com.dalvivik.mobileconnect.ui.deviceinfo.CellularInterface;
import com.dalvivik.mobileconnect.ui.deviceinfo.DeviceInfo;
import com.dalvivik.mobileconnect.ui.deviceinfo.EthernetInterface;
import com.dalvivik.mobileconnect.ui.deviceinfo.IPAddress;
import com.dalvivik.mobileconnect.ui.deviceinfo.WiFiInterface;
import com.dalvivik.mobileconnect.util.Util;
import com.dalvivik.sra.service.Address;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class DeviceInfoActivity extends AppCompatActivity
{
    /**
     * Tag for the log lines written by the network callback.
     */
    private final static String TAG = "DeviceInfoActivity";
    /**
     * Set in onCreate before anything else uses it; both getNetworkInfo and callback registration
     * depend on it.
     */
    private ConnectivityManager mConnectivityManager;
    /**
     * One instance for the activity's lifetime, so onPause unregisters the same object that
     * onResume registered.
     */
    private NetworkCallback mNetworkCallback;
    private final Logger mLogger = Logger.getInstance();
    /**
     * Cleared in onDestroy so that updates still queued by updateDeviceInfo find null and do
     * nothing.
     */
    private DeviceInfoAdapter mDeviceInfoAdapter = null;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        ActionBar ab = getSupportActionBar ();
        if (null != ab) {
            ab.setDisplayHomeAsUpEnabled (true);
            ab.setDisplayShowHomeEnabled (true);
        }
        // Must be assigned before the adapter is built on the next lines, because getStatus
        // queries this manager right away.
        mConnectivityManager = (ConnectivityManager) getSystemService (Context.CONNECTIVITY_SERVICE);
        mNetworkCallback = new NetworkCallback ();
        // getStatus runs here on the main thread, so the first list is a snapshot taken before any
        // network callback exists.
        mDeviceInfoAdapter = new DeviceInfoAdapter (getApplicationContext(), R.layout.list_item_deviceinfo, getStatus());
        setContentView (R.layout.device_info);
        // The adapter is attached only if the inflated layout actually contains the list view.
        ListView devInfoList = findViewById (R.id.deviceInfoList);
        if (devInfoList != null) {
            devInfoList.setAdapter (mDeviceInfoAdapter);
        }
    }

    /**
     * Returns a DeviceInfo whose address lists and DNS list are all non-null even when no network
     * is up; getStatus calls size() and isEmpty() on them without null checks.
     */
    DeviceInfo getDeviceInfo ()
    {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.model = Util.getDeviceModel ();
        deviceInfo.os = Util.getDeviceOS (getApplicationContext());
        deviceInfo.id = Util.getDeviceID (getApplicationContext());
        deviceInfo.wifiInterface = new WiFiInterface ();
        deviceInfo.wifiInterface.IPv4Addresses = new ArrayList<>();
        deviceInfo.wifiInterface.IPv6Addresses = new ArrayList<>();
        deviceInfo.ethernetInterface = new EthernetInterface ();
        deviceInfo.ethernetInterface.IPv4Addresses = new ArrayList<>();
        deviceInfo.ethernetInterface.IPv6Addresses = new ArrayList<>();
        deviceInfo.cellularInterface = new CellularInterface ();
        deviceInfo.cellularInterface.IPv4Addresses = new ArrayList<> ();
        deviceInfo.cellularInterface.IPv6Addresses = new ArrayList<> ();
        deviceInfo.dnsServers = new ArrayList<> ();
        // getNetworkInfo fills the same object in place and returns it.
        deviceInfo = getNetworkInfo(deviceInfo);
        return deviceInfo;
    }

    /**
     * Visits every network the manager knows and sorts each one by its legacy type into Wi-Fi,
     * Ethernet or cellular; other types are ignored. Only connected networks set isConnected and
     * add addresses. Several networks of one type all add to the same lists, and isConnected stays
     * true once any of them sets it.
     */
    private DeviceInfo getNetworkInfo(DeviceInfo deviceInfo)
    {
        Network[] networks = mConnectivityManager.getAllNetworks();
        for (Network network : networks){
            NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(network);
            LinkProperties linkProperties = mConnectivityManager.getLinkProperties(network);
            // A network can vanish between getAllNetworks and these lookups, which then return
            // null; such a network is skipped.
            if (null == networkInfo || null == linkProperties) {
                continue;
            }
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                if (networkInfo.isConnected()) {
                    deviceInfo.wifiInterface.isConnected = true;
                    List<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();
                    for (LinkAddress linkAddress : linkAddresses){
                        InetAddress inetAddress = linkAddress.getAddress();
                        IPAddress ipAddress = new IPAddress ();
                        ipAddress.ifName = linkProperties.getInterfaceName();
                        ipAddress.addr = inetAddress.getHostAddress ();
                        // The mask text comes from Address, built from the host string and the
                        // link's prefix length (for example 24 for a /24 link); the same call is
                        // used for IPv6.
                        ipAddress.mask = new Address (inetAddress.getHostAddress (), linkAddress.getPrefixLength ()).getSubnetMaskString ();
                        // An address that is neither Inet4Address nor Inet6Address is built but
                        // never stored.
                        if (inetAddress instanceof Inet4Address) {
                            deviceInfo.wifiInterface.IPv4Addresses.add(ipAddress);
                        } else if (inetAddress instanceof Inet6Address) {
                            deviceInfo.wifiInterface.IPv6Addresses.add(ipAddress);
                        }
                    }
                }
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                if (networkInfo.isConnected()) {
                    deviceInfo.ethernetInterface.isConnected = true;
                    List<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();
                    for (LinkAddress linkAddress : linkAddresses){
                        InetAddress inetAddress = linkAddress.getAddress();
                        IPAddress ipAddress = new IPAddress ();
                        ipAddress.ifName = linkProperties.getInterfaceName();
                        ipAddress.addr = inetAddress.getHostAddress ();
                        ipAddress.mask = new Address (inetAddress.getHostAddress (), linkAddress.getPrefixLength ()).getSubnetMaskString ();
                        if (inetAddress instanceof Inet4Address) {
                            deviceInfo.ethernetInterface.IPv4Addresses.add(ipAddress);
                        } else if (inetAddress instanceof Inet6Address) {
                            deviceInfo.ethernetInterface.IPv6Addresses.add(ipAddress);
                        }
                    }
                }
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                if (networkInfo.isConnected()) {
                    deviceInfo.cellularInterface.isConnected = true;
                    List<LinkAddress> linkAddresses = linkProperties.getLinkAddresses ();
                    for (LinkAddress linkAddress : linkAddresses) {
                        InetAddress inetAddress = linkAddress.getAddress ();
                        IPAddress ipAddress = new IPAddress ();
                        ipAddress.ifName = linkProperties.getInterfaceName();
                        ipAddress.addr = inetAddress.getHostAddress ();
                        ipAddress.mask = new Address (inetAddress.getHostAddress (), linkAddress.getPrefixLength ()).getSubnetMaskString ();
                        if (inetAddress instanceof Inet4Address) {
                            deviceInfo.cellularInterface.IPv4Addresses.add (ipAddress);
                        } else if (inetAddress instanceof Inet6Address) {
                            deviceInfo.cellularInterface.IPv6Addresses.add (ipAddress);
                        }
                    }
                }
            }
        }
        // The MAC is read whether or not Wi-Fi is connected; getStatus still shows it while
        // disconnected if it is non-null.
        deviceInfo.wifiInterface.macAddress = Util.getWiFiMacAddress ();
        // DNS servers come only from the active network's link properties, not from every network
        // visited above; the null check covers the case where no link properties are returned.
        LinkProperties linkProperties = mConnectivityManager.getLinkProperties(mConnectivityManager.getActiveNetwork());
        if (linkProperties != null) {
            List<InetAddress> dnsServers = linkProperties.getDnsServers ();
            for (InetAddress dnsServer : dnsServers) {
                deviceInfo.dnsServers.add (dnsServer.getHostAddress ());
            }
        }
        return deviceInfo;
    }

    /**
     * Builds rows in a fixed order: device, Wi-Fi, Ethernet (ChromeOS only), cellular, DNS. Each
     * section opens with a row whose name is the literal "header" and whose value is the section
     * title; the adapter relies on that literal. Placeholder rows carry an empty value, which the
     * adapter hides.
     */
    private ArrayList<TunnelStat> getStatus() {
        String headerTxt = null;
        String itemTxt = null;
        String itemValue = null;
        ArrayList<TunnelStat> status = new ArrayList<>();
        DeviceInfo deviceInfo = getDeviceInfo();

        headerTxt = getString(R.string.device_info);
        status.add(new TunnelStat("header", headerTxt));
        itemTxt = getString(R.string.device_model);
        itemValue = deviceInfo.model;
        status.add(new TunnelStat(itemTxt, itemValue));
        itemTxt = getString( R.string.device_os );
        itemValue = deviceInfo.os;
        status.add(new TunnelStat(itemTxt, itemValue));
        itemTxt = getString(R.string.device_id);
        itemValue = deviceInfo.id;
        status.add(new TunnelStat(itemTxt, itemValue));

        headerTxt = getString (R.string.wifi_info);
        status.add(new TunnelStat("header", headerTxt));
        String wifiMacAddr = deviceInfo.wifiInterface.macAddress;
        // Each address adds two rows, its address and then its mask, with IPv4 before IPv6.
        if (deviceInfo.wifiInterface.isConnected) {
            for (int i=0; i<deviceInfo.wifiInterface.IPv4Addresses.size(); i++) {
                IPAddress ipAddr = deviceInfo.wifiInterface.IPv4Addresses.get(i);
                itemTxt = getString (R.string.ip_addr);
                itemValue = ipAddr.addr;
                status.add (new TunnelStat(itemTxt, itemValue));
                itemTxt = getString (R.string.subnet_mask);
                itemValue = ipAddr.mask;
                status.add(new TunnelStat(itemTxt, itemValue));
            }
            for (int i=0; i<deviceInfo.wifiInterface.IPv6Addresses.size(); i++) {
                IPAddress ipAddr = deviceInfo.wifiInterface.IPv6Addresses.get(i);
                itemTxt = getString(R.string.ipv6_addr);
                itemValue = ipAddr.addr;
                status.add(new TunnelStat(itemTxt, itemValue));
                itemTxt = getString (R.string.ipv6_subnet_mask);
                itemValue = ipAddr.mask;
                status.add(new TunnelStat(itemTxt, itemValue));
            }
            // A connected Wi-Fi with an unknown MAC shows "N/A", while the disconnected branch
            // below adds the MAC row only when it is known.
            if (wifiMacAddr == null) {
                wifiMacAddr = "N/A";
            }
            itemTxt = getString(R.string.mac_addr);
            itemValue = wifiMacAddr;
            status.add(new TunnelStat(itemTxt, itemValue));
        } else {
            itemTxt = getString(R.string.wifi_none);
            itemValue = "";
            status.add(new TunnelStat(itemTxt, itemValue));
            if (wifiMacAddr != null) {
                itemTxt = getString(R.string.mac_addr);
                itemValue = wifiMacAddr;
                status.add(new TunnelStat(itemTxt, itemValue));
            }
        }

        // ChromeOS related display (Ethernet)
        if (Util.isChromeOSDevice(getApplicationContext())) {
            headerTxt = getString (R.string.ethernet_info);
            status.add(new TunnelStat("header", headerTxt));

            if (deviceInfo.ethernetInterface.isConnected) {
                for (int i=0; i<deviceInfo.ethernetInterface.IPv4Addresses.size(); i++) {
                    IPAddress ipAddr = deviceInfo.ethernetInterface.IPv4Addresses.get(i);
                    itemTxt = getString (R.string.ip_addr);
                    itemValue = ipAddr.addr;
                    status.add (new TunnelStat(itemTxt, itemValue));
                    itemTxt = getString (R.string.subnet_mask);
                    itemValue = ipAddr.mask;
                    status.add(new TunnelStat(itemTxt, itemValue));
                }
                for (int i=0; i<deviceInfo.ethernetInterface.IPv6Addresses.size(); i++) {
                    IPAddress ipAddr = deviceInfo.ethernetInterface.IPv6Addresses.get(i);
                    itemTxt = getString(R.string.ipv6_addr);
                    itemValue = ipAddr.addr;
                    status.add(new TunnelStat(itemTxt, itemValue));
                    itemTxt = getString (R.string.ipv6_subnet_mask);
                    itemValue = ipAddr.mask;
                    status.add(new TunnelStat(itemTxt, itemValue));
                }
            } else {
                itemTxt = getString(R.string.ethernet_none);
                itemValue = "";
                status.add(new TunnelStat(itemTxt, itemValue));
            }
        }

        headerTxt = getString (R.string.cellular_info);
        status.add(new TunnelStat("header", headerTxt));
        if (deviceInfo.cellularInterface.isConnected) {
            boolean showIf = false;
            // The interface name is appended only when either family has more than two addresses.
            // For example, 1 IPv4 and 2 IPv6 give no suffix, but 3 IPv6 put " (ifName)" on every
            // cellular row of both families.
            if (deviceInfo.cellularInterface.IPv4Addresses.size() > 2 || deviceInfo.cellularInterface.IPv6Addresses.size() > 2) {
                showIf = true;
            }
            for (int i=0; i<deviceInfo.cellularInterface.IPv4Addresses.size(); i++) {
                IPAddress ipAddr = deviceInfo.cellularInterface.IPv4Addresses.get(i);
                String ifStr = "";
                if (showIf) {
                    ifStr = " (" + ipAddr.ifName + ")";
                }
                 itemTxt = getString(R.string.ip_addr) + ifStr;
                itemValue = ipAddr.addr;
                status.add(new TunnelStat(itemTxt, itemValue));
                itemTxt = getString (R.string.subnet_mask) + ifStr;
                itemValue = ipAddr.mask;
                status.add(new TunnelStat(itemTxt, itemValue));
            }
            for (int i=0; i<deviceInfo.cellularInterface.IPv6Addresses.size(); i++) {
                IPAddress ipAddr = deviceInfo.cellularInterface.IPv6Addresses.get(i);
                String ifStr = "";
                if (showIf) {
                    ifStr = " (" + ipAddr.ifName + ")";
                }
                itemTxt = getString(R.string.ipv6_addr) + ifStr;
                itemValue = ipAddr.addr;
                status.add(new TunnelStat(itemTxt, itemValue));
                itemTxt = getString (R.string.ipv6_subnet_mask) + ifStr;
                itemValue = ipAddr.mask;
                status.add(new TunnelStat(itemTxt, itemValue));
            }
        } else {
            itemTxt = getString(R.string.cellular_none);
            itemValue = "";
            status.add(new TunnelStat(itemTxt, itemValue));
        }

        headerTxt = getString(R.string.dns_servers);
        status.add(new TunnelStat("header", headerTxt));
        // The "none" row is shown when none of the three tracked types is connected, even if the
        // active network did report DNS servers, and also when the DNS list is empty.
        if ((!deviceInfo.wifiInterface.isConnected && !deviceInfo.ethernetInterface.isConnected && !deviceInfo.cellularInterface.isConnected) || deviceInfo.dnsServers.isEmpty()) {
            itemTxt = getString(R.string.dns_none);
            itemValue = "";
            status.add(new TunnelStat(itemTxt, itemValue));
        } else {
            for (int i=0; i<deviceInfo.dnsServers.size(); i++) {
                // Servers are numbered from 1, so index 0 is formatted with the argument 1.
                itemTxt = getString(R.string.dns_x, (i+1));
                itemValue = deviceInfo.dnsServers.get(i);
                status.add(new TunnelStat(itemTxt, itemValue));
            }
        }

        return status;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        // The action-bar up arrow acts like the back button rather than navigating to a parent
        // activity.
        switch (item.getItemId ()) {
            case android.R.id.home:
                super.onBackPressed ();
                return true;
        }

        return super.onOptionsItemSelected (item);
    }

    @Override
    public void onResume()
    {
        super.onResume ();
        // The callback is registered on every resume, so changes made while the activity is paused
        // are not tracked. Registering also reports networks that already match the request
        // through onAvailable, which refreshes the list as the activity resumes.
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        NetworkRequest networkRequest = builder.build();
        mConnectivityManager.registerNetworkCallback(networkRequest, mNetworkCallback);
    }

    @Override
    public void onPause ()
    {
        super.onPause ();
        // Pairs with the registration in onResume; the same callback object has to be registered
        // again before it can be unregistered a second time.
        mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
    }

    @Override
    public void onDestroy() {
        // Nulling the adapter before super turns any updates still queued on the UI thread into
        // no-ops.
        mDeviceInfoAdapter = null;
        super.onDestroy ();
    }

    /**
     * Called from the network callback's thread with rows that are already built there; only the
     * adapter swap and refresh are posted to the UI thread. Any exception during the swap is
     * caught and ignored.
     */
    public void updateDeviceInfo (final ArrayList<TunnelStat> deviceInfoDisplay) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (null != mDeviceInfoAdapter) {
                        mDeviceInfoAdapter.setData(deviceInfoDisplay);
                        mDeviceInfoAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Every event ignores the network it is given and rebuilds the entire list with getStatus, so
     * a burst of events causes one full rebuild each, applied in the order they were posted.
     */
    private class NetworkCallback extends ConnectivityManager.NetworkCallback
    {
        @Override
        public void onAvailable(@NonNull Network network) {
            mLogger.logInfo(TAG, "Network available, updating Device Stats");
            updateDeviceInfo(getStatus());
        }

        @Override
        public void onLost(@NonNull Network network) {
            mLogger.logInfo(TAG, "Network lost, updating Device Stats");
            updateDeviceInfo(getStatus());
        }

        @Override
        public void onLinkPropertiesChanged (Network network, LinkProperties linkProperties) {
            mLogger.logInfo(TAG, "Network link properties changed, updating Device Stats");
            updateDeviceInfo(getStatus());
        }
    }

    /**
     * Draws header and detail rows with one layout in two view types; header rows report disabled
     * so they cannot be selected.
     */
    private class DeviceInfoAdapter extends AvListAdapter {
        DeviceInfoAdapter(@NonNull Context context, int resource, @NonNull List<TunnelStat> objects) {
            super(context, resource, objects);
        }

        /**
         * Replaces the adapter's rows through AvListAdapter; callers still need
         * notifyDataSetChanged afterwards, as updateDeviceInfo does.
         */
        public void setData(List data) {
            super.setData(data);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the ListView ask isEnabled for each row, which is how headers
            // become unselectable.
            return false;
        }

        @Override
        public boolean isEnabled (int position) {
            TunnelStat statsItem = (TunnelStat) getItem(position);
            // A null item counts as disabled, the same as a header.
            return statsItem != null && !statsItem.getName().equals("header");
        }

        @Override
        protected void bindHolder(ViewHolder vh) {
            // Each row view holds both the header view and the detail block, so binding must set
            // visibility on both every time or a recycled view would show the wrong one.
            DeviceInfoHolder dev = (DeviceInfoHolder) vh;

            TunnelStat statsItem = (TunnelStat) dev.data;
            if (statsItem.getName().equals("header")) {
                dev.mStatHeader.setVisibility (View.VISIBLE);
                dev.mStatItem.setVisibility (View.GONE);
                dev.mStatHeader.setText(statsItem.getValue());
            } else {
                dev.mStatHeader.setVisibility (View.GONE);
                dev.mStatItem.setVisibility (View.VISIBLE);
                dev.mStatName.setText(statsItem.getName());
                dev.mStatValue.setText(statsItem.getValue());
                // Rows with a null or empty value, such as the "none" placeholders, show only
                // their label.
                dev.mStatValue.setVisibility(statsItem.getValue() != null && !statsItem.getValue().isEmpty()? View.VISIBLE : View.GONE);
            }
        }

        @Override
        protected ViewHolder createHolder(View convertView) {
            // Expects the list_item_deviceinfo layout to contain all four of these IDs; the holder
            // keeps them so that binding does not look them up again.
            TextView statHeader = convertView.findViewById (R.id.pStatHeader);
            LinearLayout statItem = convertView.findViewById (R.id.pStatItem);
            TextView statName = convertView.findViewById(R.id.pStatName);
            TextView statValue = convertView.findViewById(R.id.pStatValue);
            return new DeviceInfoHolder (statHeader, statItem, statName, statValue);
        }

        @Override
        public int getViewTypeCount () {
            // Must cover every value getItemViewType returns, which is 0 or 1.
            return 2;
        }

        @Override
        public int getItemViewType (int position) {
            // A null item falls into type 0, the header type, matching isEnabled's treatment of
            // null as disabled.
            TunnelStat statsItem = (TunnelStat) getItem(position);
            if (statsItem != null && !statsItem.getName().equals("header")) {
                // Type 1 - detail row
                return 1;
            } else {
                // Type 0 - header row
                return 0;
            }
        }
    }

    /**
     * Caches the header view, the detail block and its name and value views of one row for reuse
     * across binds.
     */
    private static class DeviceInfoHolder extends AvListAdapter.ViewHolder {
        TextView    mStatHeader;
        LinearLayout mStatItem;
        TextView    mStatName;
        TextView    mStatValue;

        DeviceInfoHolder(TextView statHeader, LinearLayout statItem, TextView statName, TextView statValue) {
            mStatHeader = statHeader;
            mStatItem = statItem;
            mStatName = statName;
            mStatValue = statValue;
        }
    }
}
