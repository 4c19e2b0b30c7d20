/*
 * Runs the device VPN interface for a local tunnel daemon and keeps a connection status that
 * drives a foreground notification and a listener. startService creates the messenger, the handler
 * and the connectivity, screen and package listeners; once a daemon connects, onClientConnected
 * sends it an init message, and establishTunnel builds the interface from a config message and
 * passes its file descriptor to the daemon through the native TransferTunnelFd call. Messages from
 * the daemon arrive in notifyOnMessage and change mStatus. Network changes, screen-off inactivity,
 * secure-network detection and three timers also move mStatus between states. stopService undoes
 * startService.
 */
package com.dalvivik.connect.tunnel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;

import androidx.core.app.NotificationCompat;

import com.dalvivik.connect.api.APIVersion;
import com.dalvivik.connect.api.ConnectionState;
import com.dalvivik.connect.api.LicenseState;
import com.dalvivik.connect.api.LogonAgent;
import com.dalvivik.connect.api.SecureHost;
import com.dalvivik.connect.api.SecureNetworkDetection;
import com.dalvivik.connect.net.NetMessenger;
import com.dalvivik.connect.net.messages.IPC_Disconnect_Msg;
import com.dalvivik.connect.net.messages.IPC_Init_Msg;
import com.dalvivik.connect.net.messages.IPC_ReStart_Tunnel_Msg;
import com.dalvivik.connect.net.messages.IPC_Tunnel_Config_Msg;
import com.dalvivik.connect.net.messages.IPC_Tunnel_Status_Msg;
import com.dalvivik.connect.net.messages.common.IpcIffAddress;
import com.dalvivik.connect.net.messages.common.IpcIffConfig;
import com.dalvivik.connect.net.messages.common.IpcLocalNetwork;
import com.dalvivik.connect.net.messages.common.IpcObject;
import com.dalvivik.connect.net.messages.common.IpcRoute;
import com.dalvivik.connect.net.util.MessageConstants;
import com.dalvivik.connect.util.SecureHostDetector;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.ui.HomeActivity;
import com.dalvivik.mobileconnect.util.Util;
import com.dalvivik.sra.service.Address;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import retrofit2.Call;
import retrofit2.Response;

/**
 * AvVpnService Class.
 *
 * This is the SSL-VPN Mobile Connect client VPN Service
 *
 */
public class AvVpnService extends VpnService implements PackageListener.Callback {

    /**
     * TAG String
     */
    private static final String TAG = "AvVpnService";

    /**
     * Logger
     */
    private Logger mLogger = null;

    /**
     * MC Handler
     */
    private MCHandler mcHandler;

    /**
     * NetMessenger
     */
    private NetMessenger mNetMessenger;

    /**
     * LogonAgent
     */
    private LogonAgent mLogonAgent = null;

    /**
     * AvVpnServiceStatus enum object
     */
    private AvVpnServiceStatus mStatus = AvVpnServiceStatus.DISCONNECTED;

    /**
     * Configure Intent for Mobile Connect Home Class
     */
    private PendingIntent mConfigureIntent;

    /**
     * AvVpnService Binder
     */
    private final IBinder mBinder = new AvVpnServiceBinder(this);

    /**
     * This is the listener in the event of network connectivity changes.
     */
    private ConnectivityListener mConnectivityListener;

    /**
     * This is the listener in the event of display state changes.
     */
    private ScreenListener mScreenListener;

    /**
     * This is the listener in the event of package added/removed
     * that causes Vpn config changes.
     */
    private PackageListener mPackageListener;

    /**
     * Timer for session reconnection in background.
     */
    private CountDownTimer timer = null;

    /**
     * Timer for network change handling.
     */
    private CountDownTimer netChangeTimer = null;

    /**
     * Timer Object for Inactivity Timeout
     */
    private CountDownTimer inactivityTimer = null;

    /**
     * Inactivity Timeout value
     */
    private long mInactivityTimeout = 0;

    /**
     * AvVpnServiceListener Interface Object
     */
    private AvVpnServiceListener mVpnServiceListener;

    /**
     * ConnectionState object
     */
    private ConnectionState connectionState = null;

    /**
     * onBind
     */
    @Override
    public IBinder onBind(Intent intent) {
        // The base VpnService returns a binder only for the system's VPN service action and null
        // otherwise, so any other bind intent from the app gets mBinder instead.
        IBinder iBinder = super.onBind(intent);
        if (iBinder != null)
            return iBinder;
        else
            return mBinder;
    }

    /**
     * onCreate : invoked when VpnService is created
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // One PendingIntent to HomeActivity serves both as the notification's content intent and
        // as the builder's configure intent; FLAG_IMMUTABLE is required for PendingIntents on
        // newer Android versions.
        mConfigureIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // mLogger is set only here, so onDestroy, onRevoke and onStartCommand depend on onCreate
        // having run first, as the service lifecycle ensures.
        mLogger = Logger.getInstance();
        mLogger.logDebug(TAG, "onCreate");
    }

    /**
     * onDestroy : invoked before VpnService is destroyed
     */
    @Override
    public void onDestroy() {
        mLogger.logDebug(TAG, "onDestroy");
    }

    /**
     * onRevoke : invoked when the VPN permission is revoked
     */
    @Override
    public void onRevoke() {
        mLogger.logDebug(TAG, "onRevoke");
        // When the user or another VPN app takes the permission away, always-on is turned off and
        // the daemon is told to disconnect; sendMessage drops that message if startService never
        // ran.
        Util.setAlwaysOnVpn(this, false);
        sendMessage(MessageConstants.CTIPCDisconnect, new IPC_Disconnect_Msg());
        super.onRevoke();
    }

    /**
     * onStartCommand : invoked when VpnService is started
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mLogger.logDebug(TAG, "onStartCommand");
        // START_STICKY lets the system recreate the service after it is killed, possibly with a
        // null intent, which is fine because the intent is never read.
        return START_STICKY;
    }

    /**
     * Takes a string resource id and republishes notification id 1 in the foreground, so each
     * status change replaces the previous text; creating a channel that already exists has no
     * further effect.
     */
    private void updateForegroundNotification(int message) {
        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String NOTIFICATION_CHANNEL_ID = "mc_notification_channel_01";
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Mobile Connect Notifications", NotificationManager.IMPORTANCE_LOW);
        notificationChannel.enableVibration(false);
        mNM.createNotificationChannel(notificationChannel);
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setAutoCancel(true)
                .setContentIntent(mConfigureIntent)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(message))
                .setPriority(3)
                .setSmallIcon(R.drawable.ic_vpn)
                .build();
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
    }

    /*
     * Helper Methods and VpnService specific code
     */

    /**
     * start Mobile Connect Service
     */
    public void startService(LogonAgent logonAgent) {
        // The notification comes first so the service is already in the foreground while the rest
        // is set up.
        mLogger.logDebug(TAG, "startService");
        updateForegroundNotification(R.string.connecting);
        mLogonAgent = logonAgent;

        // mNetMessenger has to exist before any daemon connection reaches onClientConnected, which
        // calls setChannel on it without a null check.
        mNetMessenger = new NetMessenger(this);

        mcHandler = new MCHandler(this);

        mConnectivityListener = new ConnectivityListener(this);
        mConnectivityListener.startListening();

        mScreenListener = new ScreenListener(this);
        mScreenListener.startListening();

        // The service is passed as both context and callback, so package changes come back through
        // onPackageListChange.
        mPackageListener = new PackageListener(this, this);
        mPackageListener.startListening();
    }

    /**
     * stop Mobile Connect Service
     */
    public void stopService() {
        // mStatus is assigned directly rather than through setStatus, so neither the notification
        // nor the listener hears about this DISCONNECTED.
        mLogger.logDebug(TAG, "stopService");
        mLogonAgent = null;
        mStatus = AvVpnServiceStatus.DISCONNECTED;

        // Each part is stopped and its field set to null, so a second stopService call, or one
        // made before startService, skips it.
        if (mConnectivityListener != null) {
            mConnectivityListener.stopListening();
            mConnectivityListener = null;
        }

        if (mScreenListener != null) {
            mScreenListener.stopListening();
            mScreenListener = null;
        }

        if (mPackageListener != null) {
            mPackageListener.stopListening();
            mPackageListener = null;
        }

        // Cancelling all three timers stops any disconnect, suspend or inactivity callback that
        // was still pending from firing after teardown.
        resetTimer();
        resetNetChangeTimer();
        resetInactivityTimer();

        if (mcHandler != null) {
            mcHandler.stopServer();
            mcHandler = null;
        }

        if (mNetMessenger != null) {
            mNetMessenger.freeInstance();
            mNetMessenger = null;
        }
    }

    /**
     * prepare : prepare the system to establish the VPN tunnel
     */
    public static Intent prepare(Context context) {
        // Returns null if the app already holds VPN consent, and otherwise the system intent that
        // asks the user for it.
        return VpnService.prepare(context);
    }

    /**
     * setVpnServiceListener : set the VpnService listener
     */
    public void setVpnServiceListener(AvVpnServiceListener listener) {
        mVpnServiceListener = listener;
    }

    /**
     * setConnectionState : set the connection state of the VpnService
     */
    public void setConnectionState(ConnectionState inConnectionState) {
        // detectNetwork reads this; while it is null, detectNetwork does nothing at all, and its
        // listener callback is skipped too.
        connectionState = inConnectionState;
    }

    /**
     * establishTunnel message from Mobile Connect
     */
    public void establishTunnel(IPC_Tunnel_Config_Msg ipcTunnelConfigMsg, String sessionId) {

        // The timeout is kept in seconds; startInactivityTimer multiplies it by 1000, and a value
        // of 0 turns the screen-off disconnect off in onScreenStateChange.
        mInactivityTimeout = ipcTunnelConfigMsg.getInactivityTimeout();

        ParcelFileDescriptor pfd = null;
        int detachFd = -1;

        Builder builder = new Builder();

        // Set IP Address
        for (String ip : ipcTunnelConfigMsg.getVpnAddressList()) {
            try {
                if (!ip.equals("0.0.0.0"))
                    builder.addAddress(ip, ip.contains(":") ? 128 : 32);
            } catch (IllegalArgumentException ex) {
                mLogger.logError(TAG, "addAddress", ex);
            }
        }

        // Set DNS Server
        for (String dns : ipcTunnelConfigMsg.getDnsServerList()) {
            try {
                if (!dns.equals("0.0.0.0"))
                    builder.addDnsServer(dns);
            } catch (IllegalArgumentException ex) {
                mLogger.logError(TAG, "addDnsServer", ex);
            }
        }

        for (Address route : ipcTunnelConfigMsg.getRouteList()) {
            mLogger.logInfo(TAG, "Route:" + route.getAddr() + "/" + route.getPrefixLength());
            try {
                // Each included route is added separately, so one bad prefix only loses that
                // route.
                builder.addRoute(route.getAddr(), route.getPrefixLength());
            } catch (IllegalArgumentException ex) {
                mLogger.logError(TAG, "addRoute", ex);
            }
        }

        // Builder.excludeRoute and the public IpPrefix constructor exist only from API 33, so on
        // older devices the exclude list is ignored and those destinations stay in the tunnel if
        // an included route covers them.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // exclude routes
            for (Address route : ipcTunnelConfigMsg.getExRouteList()) {
                mLogger.logInfo(TAG, "ExRoute:" + route.getAddr() + "/" + route.getPrefixLength());
                try {
                    // An address literal is parsed without a lookup; a host name would be resolved
                    // here and throw UnknownHostException if it cannot be.
                    InetAddress inetAddress = InetAddress.getByName(route.getAddr());
                    IpPrefix ipPrefix = new IpPrefix(inetAddress, route.getPrefixLength());
                    builder.excludeRoute(ipPrefix);
                } catch (IllegalArgumentException | UnknownHostException ex) {
                    mLogger.logError(TAG, "excludeRoute", ex);
                }
            }
        }

        // Set DNS Search Domains
        int domains_size = 0;
        // Android limited to 91 chars for DNS Search list
        int ANDROID_VPN_DNS_SEARCH_LIMIT = 91;
        // Add domains only up to the limit Android supports
        for (String suffix : ipcTunnelConfigMsg.getDnsSuffixList()) {
            // Each accepted suffix counts as its length plus one separator, but the test leaves
            // out the new separator; so a 13-character suffix brings the total to 14, and a later
            // suffix still fits if 14 plus its length is at most 91. A long suffix that does not
            // fit is skipped, and a shorter one after it may still be added.
            if (domains_size + suffix.length() <= ANDROID_VPN_DNS_SEARCH_LIMIT) {
                builder.addSearchDomain(suffix);
                domains_size += suffix.length() + 1;
            } else {
                mLogger.logWarn(TAG, "Android DNS Search Domain limit reached (" + ANDROID_VPN_DNS_SEARCH_LIMIT + " chars): Search domain not added: " + suffix);
            }
        }

        // Set MTU
        try {
            // If the builder rejects the value, the error is logged and the tunnel is still set up
            // with no explicit MTU.
            int mtu = (int) ipcTunnelConfigMsg.getMtu();
            builder.setMtu(mtu);
        } catch (IllegalArgumentException ex) {
            mLogger.logError(TAG, "setMtu", ex);
        }

        // Set session name
        builder.setSession(sessionId);

        // Lets the system VPN settings screen open HomeActivity for this session.
        builder.setConfigureIntent(mConfigureIntent);

        try {
            // establish returns null when the app lacks VPN consent, and a thrown exception also
            // leaves pfd null; both reach the disconnect branch below.
            pfd = builder.establish();
        } catch (Exception e) {
            mLogger.logError(TAG, "establishTunnel", e);
        }

        mLogger.logInfo(TAG, "pfd = " + pfd);

        if (pfd != null) {
            // detachFd takes the raw descriptor out of pfd, so nothing closes it when pfd is
            // discarded; it now belongs to whoever holds the int, which is the daemon once the
            // transfer succeeds, and the config message gives it the session id and descriptor
            // number.
            detachFd = pfd.detachFd();
            if ( TransferTunnelFd(detachFd, Util.getMCTunSockPath()) == true) {
                sendMessage(MessageConstants.CTIPCTunnelConfig, new IPC_Tunnel_Config_Msg(sessionId, detachFd));
            } else {
                mLogger.logError(TAG, "TransferTunnelFd Failed!");
                try {
                    // Once the transfer fails, nobody owns the detached descriptor, so it is
                    // wrapped again only to close it and tear down the interface before the
                    // disconnect.
                    ParcelFileDescriptor.adoptFd(detachFd).close();
                } catch (IOException e) {
                    mLogger.logError(TAG, "close tunnel fd", e);
                }
                setStatus(AvVpnServiceStatus.DISCONNECTING);
                sendMessage(MessageConstants.CTIPCDisconnect, new IPC_Disconnect_Msg());
            }
        } else {
            mLogger.logError(TAG, "VpnService.Builder returned null ParcelFileDescriptor");
            setStatus(AvVpnServiceStatus.DISCONNECTING);
            sendMessage(MessageConstants.CTIPCDisconnect, new IPC_Disconnect_Msg());
        }

    }

    /**
     * Allow both IPv4 and IPv6 address families
     */
    private void allowAllAFFamilies(Builder builder) {

        builder.allowFamily(OsConstants.AF_INET);

        builder.allowFamily(OsConstants.AF_INET6);
    }

    /**
     * startMobileConnect : start Mobile Connect, or report a disconnect if no handler exists
     */
    private void startMobileConnect() {
        // Once stopService has cleared the handler, a local disconnect goes through
        // notifyOnMessage instead, so the status becomes DISCONNECTED and the listener is told
        // even though the daemon hears nothing.
        if (mcHandler != null) {
            mLogger.logInfo(TAG, "Starting Mobile Connect");
            mcHandler.startMobileConnect();
        } else {
            notifyOnMessage(MessageConstants.CTIPCDisconnect, new IPC_Disconnect_Msg());
        }
    }

    /*
     * NetMessenger Methods
     */

    /**
     * sendMessage
     */
    public void sendMessage(byte msg, IpcObject ipcObject) {

        // Message 9 is only sent while the vpn is connected; otherwise it is dropped
        if ((msg == MessageConstants.CTIPCTunnelStatus) && (mStatus != AvVpnServiceStatus.CONNECTED)) {
            return;
        }

        // Outgoing messages are dropped silently when no messenger exists, i.e. before
        // startService or after stopService.
        if (mNetMessenger != null) {
            mNetMessenger.sendMessage(msg, ipcObject);
        }
    }

    /**
     * notifyOnMessage from Daemon
     * @param msg
     * @param ipcObject
     */
    public void notifyOnMessage(byte msg, IpcObject ipcObject) {

        // A disconnect that arrives while SUSPENDED or SECURE_NETWORK, such as the one following
        // suspend(), keeps that status and returns before the listener is called, so the listener
        // never sees it.
        if (msg == MessageConstants.CTIPCDisconnect) {
            if ((mStatus == AvVpnServiceStatus.SUSPENDED) || (mStatus == AvVpnServiceStatus.SECURE_NETWORK)) {
                return;
            }
            setStatus(AvVpnServiceStatus.DISCONNECTED);
        }

        if (msg == MessageConstants.CTIPCNetChange) {
            // The check runs on the main looper, and the timer is built there, because
            // CountDownTimer posts its callbacks through a Handler on the thread that creates it.
            // While WAITING_TO_RECONNECT no timer is started, since the 60-second reconnect timer
            // is already running.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mStatus != AvVpnServiceStatus.WAITING_TO_RECONNECT) {
                        startNetChangeTimer();
                    }
                }
            });
        }

        if (msg == MessageConstants.CTIPCInit) {
            IPC_Init_Msg ipcInitMsg = (IPC_Init_Msg) ipcObject;
            long mcPid = ipcInitMsg.getPid();
            mLogger.logDebug(TAG, "Mobile Connect running with Process Id [" + mcPid + "]");
            // The handler is used without a null check, so an init message is expected only
            // between startService and stopService.
            mcHandler.setProcessId(mcPid);
        }

        if (msg == MessageConstants.CTIPCStartTunnel) {
            setStatus(AvVpnServiceStatus.CONNECTED);
        }

        // Only these five daemon states change mStatus; any other state value leaves it as it is,
        // though the listener still gets the message below.
        if (msg == MessageConstants.CTIPCTunnelStatus) {
            IPC_Tunnel_Status_Msg tunnelStatusMsg = (IPC_Tunnel_Status_Msg) ipcObject;
            switch (tunnelStatusMsg.getState()) {
                case IPC_Tunnel_Status_Msg.CTStateContacting:
                    setStatus(AvVpnServiceStatus.CONTACTING);
                    break;
                case IPC_Tunnel_Status_Msg.CTStateNegotiating:
                    setStatus(AvVpnServiceStatus.NEGOTIATING);
                    break;
                case IPC_Tunnel_Status_Msg.CTStateReConnecting:
                    setStatus(AvVpnServiceStatus.RECONNECTING);
                    break;
                case IPC_Tunnel_Status_Msg.CTStateResuming:
                    setStatus(AvVpnServiceStatus.RESUMING);
                    break;
                case IPC_Tunnel_Status_Msg.CTStateConnected:
                    setStatus(AvVpnServiceStatus.CONNECTED);
                    break;
            }
        }

        // Every message that gets past the early return is passed on, after any status change
        // above has already been applied.
        if (mVpnServiceListener != null) {
            mVpnServiceListener.notifyOnMessage(msg, ipcObject);
        }
    }

    /**
     * onClientConnected with the Mobile Connect daemon
     */
    public void onClientConnected(Socket channel) {

        mNetMessenger.setChannel(channel);

        // The app log level is sent lowered by 3, so for example level 5 reaches the daemon as 2;
        // the OS string is the build id on ChromeOS devices and the Android release otherwise.
        byte logLevel = (byte) (Util.getLogLevel(this) - 3);
        sendMessage(MessageConstants.CTIPCInit, new IPC_Init_Msg(logLevel, Util.isChromeOSDevice(getApplicationContext())?Build.ID:Build.VERSION.RELEASE));
    }

    /**
     * setStatus of AvVpnService
     */
    private void setStatus(AvVpnServiceStatus status) {
        // Every status change goes through here so the notification text and the listener stay in
        // step with mStatus; the direct assignments in stopService and onNetworkConnectivityChange
        // skip both.
        mLogger.logDebug(TAG, "setStatus: " + status);
        mStatus = status;
        updateForegroundNotification(status.getStringId());
        if (mVpnServiceListener != null) {
            mVpnServiceListener.setVpnServiceStatus(status);
        }
    }

    /**
     * Start reconnect Timer
     */
    private void startTimer() {

        // Any running countdown is cancelled first so that only one reconnect deadline exists, and
        // a repeated call restarts the full 60 seconds.
        if (timer != null) {
            timer.cancel();
        }
        // A one-shot 60-second deadline, with the tick interval equal to the length so onTick does
        // nothing useful; when it ends, disconnect() acts only if the status is still
        // WAITING_TO_RECONNECT.
        timer = new CountDownTimer(60000L, 60000L) {
            @Override
            public void onTick(long l) {}
            @Override
            public void onFinish() {
                disconnect();
            }
        }.start();
    }

    /**
     * Stop reconnect Timer
     */
    private void resetTimer() {
        if (timer == null) {
            return;
        }

        timer.cancel();
        timer = null;
    }

    /**
     * Start network change Timer
     */
    private void startNetChangeTimer() {

        if (netChangeTimer != null) {
            netChangeTimer.cancel();
        }
        // Fires 10 seconds after the daemon reports a network change unless
        // onNetworkConnectivityChange cancels it first; then the tunnel is suspended and the
        // listener is told about a network error.
        netChangeTimer = new CountDownTimer(10000L, 10000L) {
            @Override
            public void onTick(long l) {}
            @Override
            public void onFinish() {
                suspend();
                if (mVpnServiceListener != null) {
                    mVpnServiceListener.notifyOnNetworkError();
                }
            }
        }.start();
    }

    /**
     * Stop network change Timer
     */
    private void resetNetChangeTimer() {
        if (netChangeTimer == null) {
            return;
        }

        netChangeTimer.cancel();
        netChangeTimer = null;
    }

    /**
     * Start Inactivity Timer for screen lock/unlock
     */
    private void startInactivityTimer() {

        // A running countdown is left alone, so repeated screen-off events do not push the
        // deadline back; a timeout of 300 seconds becomes a 300000 ms one-shot timer.
        if (inactivityTimer != null) {
            return;
        }

        mLogger.logDebug(TAG, "Starting Inactivity Timer ...");

        inactivityTimer = new CountDownTimer(mInactivityTimeout * 1000, mInactivityTimeout * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {}
            @Override
            public void onFinish() {
                mLogger.logError(TAG, "Device is locked for " + mInactivityTimeout
                        + "sec, disconnecting due to inactivity ...");
                setStatus(AvVpnServiceStatus.DISCONNECTING);
                IPC_Disconnect_Msg ipcDisconnectMsg = new IPC_Disconnect_Msg();
                sendMessage(MessageConstants.CTIPCDisconnect, ipcDisconnectMsg);
            }
        }.start();
    }

    /**
     * Stop Inactivity Timer
     */
    private void resetInactivityTimer() {
        if (inactivityTimer == null) {
            return;
        }

        mLogger.logDebug(TAG, "Stopping Inactivity Timer ...");

        inactivityTimer.cancel();
        inactivityTimer = null;
    }

    /**
     * Start VPN probe to check VPN status on reconnect
     */
    private synchronized void probeVpnServer() {

        Call<APIVersion> call;

        // Asking for the API version serves as a reachability probe: Retrofit calls onResponse for
        // any HTTP reply, error codes included, and that leads to reconnect(), while onFailure
        // runs only when no reply could be obtained. On Android both callbacks run on the main
        // thread.
        call = mLogonAgent.getAuthAPI().getAPIVersion();

        call.enqueue(new retrofit2.Callback<APIVersion>() {
            @Override
            public void onResponse(Call<APIVersion> call, Response<APIVersion> response) {
                mLogger.logDebug(TAG, "Version Status: " + response.code());
                reconnect();
            }

            @Override
            public void onFailure(Call<APIVersion> call, Throwable t) {
                //Error at the time of sending request or processing response
                call.cancel();
                // disconnect() does something only from WAITING_TO_RECONNECT, where auto-reconnect
                // leads to SUSPENDED; a status that is SUSPENDED at this point, whether it was
                // already or became so just now, also triggers the network-error callback.
                disconnect();
                if (mStatus == AvVpnServiceStatus.SUSPENDED) {
                    if (mVpnServiceListener != null) {
                        mVpnServiceListener.notifyOnNetworkError();
                    }
                }
            }
        });
    }

    /**
     * suspend AvVpnService Tunnel
     */
    private void suspend() {
        // The status becomes SUSPENDED before the disconnect is sent, so notifyOnMessage ignores
        // the daemon's disconnect that follows; the flag byte 1 is the same one disconnect() sends
        // when auto-reconnect is on.
        if ((mStatus == AvVpnServiceStatus.SUSPENDED) || (mStatus == AvVpnServiceStatus.SECURE_NETWORK)){
            return;
        }
        setStatus(AvVpnServiceStatus.SUSPENDED);
        sendMessage(MessageConstants.CTIPCDisconnect, new IPC_Disconnect_Msg((byte) 1));
    }

    /**
     * disconnect AvVpnService Tunnel
     */
    private void disconnect() {
        // Acts only while waiting to reconnect, so a late timer or failed probe does nothing after
        // the state has moved on. With auto-reconnect the status becomes SUSPENDED and the flag 1,
        // so a later connectivity event can call reconnect(); without it the status is
        // DISCONNECTING and the flag 0.
        if (mStatus == AvVpnServiceStatus.WAITING_TO_RECONNECT) {
            boolean autoReconnect = Util.isAutoReconnect(this);

            if (autoReconnect) {
                setStatus(AvVpnServiceStatus.SUSPENDED);
            } else {
                setStatus(AvVpnServiceStatus.DISCONNECTING);
            }
            resetTimer();
            sendMessage(MessageConstants.CTIPCDisconnect, new IPC_Disconnect_Msg((byte) (autoReconnect ? 1 : 0)));
        }
    }

    /**
     * suspend AvVpnService Tunnel because the server has reset the connections
     */
    public void suspendForConnectionResets() {
        // Only the status and the reconnect timer change; no disconnect message goes to the
        // daemon.
        if ((mStatus == AvVpnServiceStatus.CONNECTED) || (mStatus == AvVpnServiceStatus.WAITING_TO_RECONNECT)) {
            setStatus(AvVpnServiceStatus.SUSPENDED);
            resetTimer();
        }
    }

    /**
     * detectNetwork for detecting secure networks
     */
    public void detectNetwork() {
        // Detection needs a connection state whose zone type is absent or "allow", with secure
        // network detection enabled and at least one host listed; the listener hears about it
        // whenever a connection state is set, even if detection was skipped.
        String zoneType = null;
        SecureNetworkDetection snd = null;

        if (connectionState != null) {
            zoneType = connectionState.getZoneType();
            snd = connectionState.getSecureNetworkDetection();

            if ( ((zoneType == null) || (zoneType.equalsIgnoreCase("allow"))) &&
                    (snd != null) &&
                    (snd.isEnabled()) &&
                    (snd.getSecureHosts() != null) &&
                    (snd.getSecureHosts().length > 0) ) {

                // Up to three host checks run at once, and invokeAll blocks the calling thread
                // until every check has finished.
                ExecutorService executor = Executors.newFixedThreadPool(3);

                boolean detected = false;
                List<Future<Boolean>> futures = null;
                List<SecureHostDetector> tasks = new ArrayList<>();
                for (SecureHost secureHost : snd.getSecureHosts()) {
                    tasks.add(new SecureHostDetector(secureHost));
                }

                try {
                    futures = executor.invokeAll(tasks);
                } catch (InterruptedException ie) {
                    mLogger.logError(TAG, ie);
                }

                executor.shutdown();

                // Results are read in host order and the first true one wins; a check that threw
                // is logged and counts as not detected.
                for (int i = 0; i < futures.size(); i++) {
                    Future<Boolean> future = futures.get(i);
                    try {
                        detected = future.get();
                        if (detected) {
                            break;
                        }
                    } catch (InterruptedException | ExecutionException ex) {
                        mLogger.logError(TAG, ex);
                    }
                }
                if (detected) {
                    // suspend() comes first because it does nothing once the status is
                    // SECURE_NETWORK; the inactivity timer is stopped because screen events are
                    // ignored in that state, and the license is handed back to the server.
                    suspend();
                    setStatus(AvVpnServiceStatus.SECURE_NETWORK);
                    resetInactivityTimer();
                    releaseLicense();
                }
            }
            if (mVpnServiceListener != null) {
                mVpnServiceListener.notifyOnDetectNetwork();
            }
        }
    }

    /**
     * releaseLicense when secure network is detected
     */
    private void releaseLicense() {
        // The request asks the server to drop connections and release the license for the agent's
        // location; the reply code is only logged, a failure is ignored, and nothing is sent if
        // the agent has been cleared.
        LicenseState licenseState = new LicenseState();
        licenseState.setDestroyConnections(true);
        licenseState.setRelease(true);
        if (mLogonAgent != null) {
            Call<LicenseState> call;
            call = mLogonAgent.getAuthAPI().releaseLicense(mLogonAgent.getLocation().toString(), licenseState);
            call.enqueue(new retrofit2.Callback<LicenseState>() {
                @Override
                public void onResponse(Call<LicenseState> call, Response<LicenseState> response) {
                    mLogger.logDebug(TAG, "ReleaseLicense Status: " + response.code());
                }

                @Override
                public void onFailure(Call<LicenseState> call, Throwable t) {
                    //Error at the time of sending request or processing response
                    call.cancel();
                }
            });
        }
    }

    /**
     * Reconnect AvVpnService Tunnel
     */
    private void reconnect() {
        // From WAITING_TO_RECONNECT the daemon is asked to restart its tunnel with a new snapshot
        // of the local networks; from SUSPENDED the client is started again through
        // startMobileConnect; in any other state nothing happens.
        if (mStatus == AvVpnServiceStatus.WAITING_TO_RECONNECT) {
            setStatus(AvVpnServiceStatus.RECONNECTING);
            resetTimer();
            IPC_ReStart_Tunnel_Msg reStartTunnelMsg = new IPC_ReStart_Tunnel_Msg();
            IpcLocalNetwork localNetwork = getLocalNetworkConfig();
            reStartTunnelMsg.setLocalNetworkConfig(localNetwork);
            sendMessage(MessageConstants.CTIPCReStartTunnel, reStartTunnelMsg);
        } else if (mStatus == AvVpnServiceStatus.SUSPENDED) {
            setStatus(AvVpnServiceStatus.RECONNECTING);
            resetTimer();
            startMobileConnect();
        }
    }

    /**
     * onNetworkConnectivityChange : invoked when network connectivity changes e.g.,
     * WIFI to Mobile Carrier;
     */
    public void onNetworkConnectivityChange(NetworkInfo oldInfo, NetworkInfo newInfo) {

        // Any connectivity event cancels the 10-second network-change timer, so a real change
        // reported in time stops the suspend that a daemon NetChange would otherwise cause.
        resetNetChangeTimer();

        String oldType = "NONE";
        String newType = "NONE";

        if (oldInfo != null) {
            oldType = oldInfo.getTypeName();
        }

        if (newInfo != null) {
            newType = newInfo.getTypeName();
        }

        mLogger.logDebug(TAG, "Active network changed from " + oldType + " to " + newType);

        if (mStatus == AvVpnServiceStatus.DISCONNECTED) {
            return;
        }

        if ( (newInfo != null) && (newInfo.isConnected()) ) {
            if ((mStatus == AvVpnServiceStatus.WAITING_TO_RECONNECT) ||
                (mStatus == AvVpnServiceStatus.SECURE_NETWORK) ||
                (mStatus == AvVpnServiceStatus.SUSPENDED) ||
                (mStatus == AvVpnServiceStatus.CONNECTED) ) {
                // Falling back to SUSPENDED without setStatus lets detectNetwork set
                // SECURE_NETWORK again if a secure host still answers; if none does, the probe
                // below can reconnect from SUSPENDED.
                if (mStatus == AvVpnServiceStatus.SECURE_NETWORK) {
                    mStatus = AvVpnServiceStatus.SUSPENDED;
                }
                detectNetwork();
                // detectNetwork may have changed mStatus, so it is checked again here; after a
                // secure-network hit neither branch runs.
                if ((mStatus == AvVpnServiceStatus.WAITING_TO_RECONNECT) || (mStatus == AvVpnServiceStatus.SUSPENDED)) {
                    probeVpnServer();
                } else if ((mStatus == AvVpnServiceStatus.CONNECTED) && (oldType.equals(newType) == false)) {
                    setStatus(AvVpnServiceStatus.WAITING_TO_RECONNECT);
                    probeVpnServer();
                }
            }
        } else if ((mStatus == AvVpnServiceStatus.SUSPENDED) || (mStatus == AvVpnServiceStatus.SECURE_NETWORK)) {
            return;
        } else {
            // When connectivity is lost (null or disconnected network) in an active state, the
            // 60-second reconnect deadline starts, or starts over if already WAITING_TO_RECONNECT;
            // if no network returns before it runs out, disconnect() ends or suspends the tunnel.
            setStatus(AvVpnServiceStatus.WAITING_TO_RECONNECT);
            startTimer();
        }
    }

    /**
     * onScreenStateChange : invoked when screen state changes
     *
     */
    public void onScreenStateChange(boolean screenOff) {

        mLogger.logDebug(TAG, "Screen state changed");

        // Screen events mean nothing when there is no tunnel or a secure network has suspended it.
        if ( (mStatus == AvVpnServiceStatus.DISCONNECTED) || (mStatus == AvVpnServiceStatus.SECURE_NETWORK) ) {
            return;
        }

        // Only a screen-off event with a positive timeout starts the timer; screen-on, or a
        // timeout of 0, cancels any running one.
        if ( (screenOff) && (mInactivityTimeout > 0) ) {
            startInactivityTimer();
            return;
        }
        resetInactivityTimer();
    }

    /**
     * Package changes only go to the listener; the tunnel configuration itself is not touched
     * here.
     */
    @Override
    public void onPackageListChange() {
        if (mVpnServiceListener != null) {
            mVpnServiceListener.notifyOnPackageListChange();
        }
    }

    /**
     * Get Local Network Configuration
     */
    public IpcLocalNetwork getLocalNetworkConfig() {

        // Builds a snapshot of every connected network that has internet capability and is not a
        // VPN, with its search domains, DNS servers, routes and addresses, for the reconnect
        // message.
        ArrayList<IpcIffConfig> iffConfigList = new ArrayList<>();

        byte np = 0;
        byte ndns = 0;
        int nroutes = 0;
        ArrayList<IpcIffAddress> iffAddressList;
        ArrayList<String> dnsList;
        byte naddrs = 0;
        byte nsds = 0;
        ArrayList<String> sdlist;
        ArrayList<IpcRoute> iffRoutesList;
        String sdomains = null;

        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);

        NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();

        // Iterate through all networks available for device.
        // Skip any interfaces which is not connected.
        Network[] allNetworkArr = cm.getAllNetworks();
        for (Network network : allNetworkArr) {
            NetworkInfo networkInfo = cm.getNetworkInfo(network);
            LinkProperties networkLinkProperties = cm.getLinkProperties(network);
            NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);

            // Skip VPN networks and networks without internet capability
            if (networkInfo == null || networkLinkProperties == null || networkCapabilities == null ||
                    networkInfo.getType() == ConnectivityManager.TYPE_VPN ||
                    !(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))) {
                mLogger.logDebug(TAG, "[GetLocalNetworkConfig] Skipping network " + networkInfo);
                continue;
            }

            if (networkInfo.isConnected()) {
                boolean defaultInterface = false;
                // The default flag compares only network types, so a network counts as default if
                // its type matches the active one.
                if (activeNetInfo != null && activeNetInfo.getType() == networkInfo.getType()) {
                    defaultInterface = true;
                }
                np++;
                sdlist = new ArrayList<>();

                sdomains = networkLinkProperties.getDomains();
                if (sdomains != null) {
                    // Domains are split on any run of commas, semicolons or whitespace, so
                    // "a.example.com; b.example.com" gives two entries.
                    sdlist.addAll(Arrays.asList(sdomains.split("[,;\\s]+")));
                }
                nsds = (byte) sdlist.size();

                dnsList = new ArrayList<>();
                List<InetAddress> dnsServerList = networkLinkProperties.getDnsServers();
                for (InetAddress dnsAddress : dnsServerList) {

                    String dnsServerAddress = dnsAddress.getHostAddress();
                    // The unspecified IPv4 address is left out, the same rule establishTunnel uses
                    // for configured DNS servers.
                    if (dnsServerAddress.equals("0.0.0.0")) {
                        continue;
                    }

                    dnsList.add(dnsAddress.getHostAddress());
                }

                ndns = (byte) dnsList.size();

                String gw4 = null;
                String gw6 = null;
                iffRoutesList = new ArrayList<>();
                List<RouteInfo> routeList = networkLinkProperties.getRoutes();
                for (RouteInfo ri : routeList) {
                    IpPrefix ipPrefix = ri.getDestination();
                    byte isIPV6 = 0;
                    // A destination that is not IPv4 is marked with flag 1 and counts as IPv6.
                    if (!(ipPrefix.getAddress() instanceof Inet4Address)) {
                        isIPV6 = 1;
                    }
                    InetAddress gwInetAddress = ri.getGateway();

                    iffRoutesList.add(new IpcRoute(isIPV6, ipPrefix.getAddress().getHostAddress(),
                            gwInetAddress.getHostAddress(),
                            ipPrefix.getPrefixLength(), ri.getInterface()));

                    // The gateway of the last default route of each family is kept and later
                    // paired with the interface addresses of that family.
                    if (ri.isDefaultRoute()) {
                        if (gwInetAddress instanceof Inet4Address) {
                            gw4 = gwInetAddress.getHostAddress();
                        } else if (gwInetAddress instanceof Inet6Address) {
                            gw6 = gwInetAddress.getHostAddress();
                        }
                    }
                }

                nroutes = iffRoutesList.size();

                iffAddressList = new ArrayList<>();
                List<LinkAddress> linkAddressList = networkLinkProperties.getLinkAddresses();
                for (LinkAddress linkAddress : linkAddressList) {
                    InetAddress inetAddress = linkAddress.getAddress();
                    Address address = new Address(inetAddress.getHostAddress(), linkAddress.getPrefixLength());
                    String gw = null;
                    // An IPv4 address gets the IPv4 default gateway and an IPv6 address the IPv6
                    // one; it is null when that family had no default route.
                    if (inetAddress instanceof Inet4Address) {
                        gw = gw4;
                    } else if (inetAddress instanceof Inet6Address) {
                        gw = gw6;
                    }

                    iffAddressList.add(new IpcIffAddress(inetAddress.getHostAddress(), gw, address.getSubnetMaskString()));
                }

                naddrs = (byte) iffAddressList.size();

                iffConfigList.add(new IpcIffConfig(
                        networkLinkProperties.getInterfaceName(),
                        defaultInterface, naddrs, iffAddressList, nsds,
                        sdlist, ndns, dnsList, nroutes, iffRoutesList));
            }
        }

        // np counts only the networks that were added to the list, so it matches the list's size.
        return new IpcLocalNetwork(np, iffConfigList);
    }

    /*
     * Native method
     */

    native private boolean TransferTunnelFd(int fd, String mcTunSockPath);

    /*
     * JNI (native) Library
     */

    static {
        // Loads the native library when the class is initialised so TransferTunnelFd can be
        // called; if the library cannot be loaded, loadLibrary throws UnsatisfiedLinkError.
        System.loadLibrary("AventailConnect");
    }
}
