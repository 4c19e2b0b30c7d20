/*
 * Android VPN service that forwards its lifecycle callbacks to SraVpnServiceImpl, which does the
 * tunnel work. On creation it snapshots the active network's routes and hands them to the
 * implementation. It then puts itself in the foreground with a low-importance notification before
 * calling the implementation's onCreate.
 */
package com.dalvivik.sra.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.util.Util;

import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.List;

public class SraVpnService extends VpnService {
    private static final Logger logger = Logger.getInstance();

    private static final String TAG = "SraVpnService";
    /**
     * Created along with the service itself, so it exists before any callback forwards to it.
     */
    private SraVpnServiceImpl mServiceImpl = new SraVpnServiceImpl(this);
    /**
     * Stays null when there is no active network or no link properties, and the null is passed on
     * to the implementation as is.
     */
    private ArrayList<Address> mlocalRouteList = null;
    /**
     * Wraps VpnService.prepare: null means the user has already consented; otherwise the returned
     * intent must be launched to ask.
     */
    public static Intent prepare(Context context) {
        logger.logDebug(TAG, "SraVpnService.prepare(" + context + ")");
        return VpnService.prepare(context);
    }

    public void prepareLocalRoute() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivityManager.getActiveNetwork();
        if (network != null) {

            LinkProperties LinkProperties = connectivityManager.getLinkProperties(network);
            if (LinkProperties == null) {
                logger.logDebug(TAG, "[GetLocalNetworkConfig] Skipping network " );
                return;
            }

            mlocalRouteList = new ArrayList<Address>();
            List<RouteInfo> networkRoutes = LinkProperties.getRoutes();
            for (RouteInfo route : networkRoutes) {

                IpPrefix dest = route.getDestination();
                // Each route destination becomes an Address with its prefix length (a /24 prefix
                // keeps 24) and is flagged IPv4 or IPv6 from the address type.
                Address addr = new Address(dest.getAddress().getHostAddress(), dest.getPrefixLength() );
                if (dest.getAddress() instanceof Inet4Address)
                    addr.setmIsIpv4(true); // as IP address
                else
                    addr.setmIsIpv4(false);
                mlocalRouteList.add(addr);
            }
        }
    }
    public SraVpnServiceImpl getServiceImpl()
    {
        return mServiceImpl;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.logDebug(TAG, "onStartCommand(...)");
        mServiceImpl.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to restart the service after it is killed, possibly with a
        // null intent, which the implementation then receives.
        return START_STICKY;
    }

    @Override
    public void  onCreate() {
        super.onCreate();

        // Falls back to an empty intent when the package has no launch activity, so the
        // PendingIntent can still be built.
        Intent activityIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (activityIntent == null) {
            activityIntent = new Intent();
        }
        PendingIntent activityPendingIntent = PendingIntent.getActivity(this, 0, activityIntent,
                PendingIntent.FLAG_IMMUTABLE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Must run before setLocalRouteList below, which passes on the routes collected here.
        prepareLocalRoute();
        final String NOTIFICATION_CHAN_ID = "mc_notification_channel_01";
        NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHAN_ID, "Mobile Connect Notifications",
                NotificationManager.IMPORTANCE_LOW);
        mChannel.setDescription("Mobile Connect Notification Channel");
        mChannel.enableVibration(false);
        notificationManager.createNotificationChannel(mChannel);

        String title = getString(R.string.app_name);
        Notification notification = (new NotificationCompat.Builder(this, NOTIFICATION_CHAN_ID))
            .setAutoCancel(true)
            .setContentIntent(activityPendingIntent)
            .setContentTitle(title)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentText("Mobile Connect is running...")
            .build();
         
        // The service enters the foreground before the implementation's onCreate runs.
        startForeground(1, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
        mServiceImpl.setLocalRouteList(mlocalRouteList);
        logger.logDebug(TAG, "onCreate()");
        mServiceImpl.onCreate();
    }

    @Override
    public void onDestroy() {
        logger.logDebug(TAG, "onDestroy()");
        mServiceImpl.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // The VpnService binder from super, which is null for other actions, is passed to the
        // implementation, and the implementation decides what is returned.
        IBinder vpnServiceIface = super.onBind(intent);
        return mServiceImpl.onBind(vpnServiceIface);
    }

    @Override
    public void onRevoke() {
        logger.logDebug(TAG, "onRevoke()");
        
        // Revocation turns off the always-on VPN setting through Util before the implementation
        // and the base class handle it.
        Util.setAlwaysOnVpn(this, false);
        mServiceImpl.onRevoke();
        super.onRevoke();
    }
}
