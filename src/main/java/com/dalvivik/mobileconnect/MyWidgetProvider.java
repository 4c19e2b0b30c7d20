/*
 * Drives the home-screen widget from the shared AppState. onUpdate redraws every instance of this
 * provider with an icon or progress spinner, the profile name and the status text. It also wires
 * the tap targets to HomeActivity, to the profile list or to a connect/disconnect activity intent.
 * onReceive handles the ACTION_CONNECT and ACTION_DISCONNECT broadcasts by moving AppState to
 * INPROGRESS and calling the session manager that matches the profile type. It then passes the
 * intent to the base class, so standard widget broadcasts still reach onUpdate. Both methods cast
 * the application context to MobileConnectApplication and read its AppState.
 */
package com.dalvivik.mobileconnect;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.dalvivik.mobileconnect.dao.AppState;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.mobileconnect.ui.AvVpnServiceManager;
import com.dalvivik.mobileconnect.ui.ConnectionFragment;
import com.dalvivik.mobileconnect.ui.HomeActivity;
import com.dalvivik.mobileconnect.ui.SraVpnServiceManager;
import com.dalvivik.mobileconnect.ui.VpnProfileListActivity;

public class MyWidgetProvider extends AppWidgetProvider {

    /**
     * Broadcast actions acted on in onReceive. They only take effect when a profile with a known
     * type is configured.
     */
    public static final String ACTION_CONNECT = "com.dalvivik.mobileconnect.action.APPWIDGET_CONNECT";
    public static final String ACTION_DISCONNECT = "com.dalvivik.mobileconnect.action.APPWIDGET_DISCONNECT";

    public static final String STATUS_CONNECTED = "com.dalvivik.mobileconnect.status.VPN_CONNECTED";
    public static final String STATUS_DISCONNECTED = "com.dalvivik.mobileconnect.status.VPN_DISCONNECTED";
    public static final String STATUS_ERROR = "com.dalvivik.mobileconnect.status.VPN_ERROR";
    public static final String STATUS_IN_PROGRESS = "com.dalvivik.mobileconnect.status.VPN_IN_PROGRESS";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	// Application.onCreate runs before any receiver, so the AppState has already been created
    	// here.
    	AppState appState = ((MobileConnectApplication) context.getApplicationContext()).getAppState();
    	VPNConfiguration vpnConfiguration = appState.getVpnConfig();

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetManager.getAppWidgetIds(new ComponentName(context, MyWidgetProvider.class))) {
            
        	// Create the remote views for the widget layout
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

            // resId defaults to the disconnected drawable, which also covers any UiState other
            // than the three checked below. The loop above takes its ids from the manager rather
            // than from appWidgetIds, so every placed instance is redrawn.
            int resId = R.drawable.ic_widget_disconnected;
            if(appState.getAppUIState() == AppState.UiState.DEFAULT){
                views.setViewVisibility(R.id.widget_progress_icon, View.GONE);
                views.setViewVisibility(R.id.vpnIcon, View.VISIBLE);
                resId = R.drawable.ic_widget_disconnected;
            }
            else if(appState.getAppUIState() == AppState.UiState.INPROGRESS){
                // INPROGRESS swaps the icon for the spinner; the drawable is still set but stays
                // hidden.
                views.setViewVisibility(R.id.widget_progress_icon, View.VISIBLE);
                views.setViewVisibility(R.id.vpnIcon, View.GONE);
                resId = R.drawable.ic_widget_disconnected;
            }
            else if(appState.getAppUIState() == AppState.UiState.CONNECTED){
                views.setViewVisibility(R.id.widget_progress_icon, View.GONE);
                views.setViewVisibility(R.id.vpnIcon, View.VISIBLE);
                // Only CONNECTED shows the connected drawable.
                resId = R.drawable.notification_icon;
            }
            views.setImageViewResource(R.id.vpnIcon, resId);
            // With no profile, the label shows the add-connection text instead of a profile name.
            views.setTextViewText(R.id.vpnProfile, vpnConfiguration != null ? vpnConfiguration.getDisplayName() : context.getString(R.string.add_connection));
            views.setTextViewText(R.id.vpnStatus, appState.getStatus());

            Intent intent = new Intent(context, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // With request code 0 and FLAG_UPDATE_CURRENT, a PendingIntent for an equal Intent is
            // reused and updated rather than duplicated. FLAG_IMMUTABLE stops the widget host from
            // changing its fields.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.widgetLayout, pendingIntent);

            // Tap action for switch
            if (vpnConfiguration != null) {
                Intent vpnIntent;
                // DEFAULT maps to connect, while INPROGRESS and CONNECTED both map to disconnect.
                // These action intents are launched as activities through getActivity, not sent as
                // the ACTION_CONNECT or ACTION_DISCONNECT broadcasts.
                if (appState.getAppUIState() == AppState.UiState.DEFAULT) {
                    vpnIntent = new Intent("com.dalvivik.mobileconnect.action.CONNECT");
                } else {
                    vpnIntent = new Intent("com.dalvivik.mobileconnect.action.DISCONNECT");
                }
                vpnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent vpnPendingIntent = PendingIntent.getActivity(context, 0, vpnIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.vpnIcon, vpnPendingIntent);
            } else {
                // Without a profile, tapping the icon just opens HomeActivity.
                views.setOnClickPendingIntent(R.id.vpnIcon, pendingIntent);
            }

            // Tap action for profile name
            if (appState.getAppUIState() == AppState.UiState.DEFAULT) {
                // Profile switching is only offered while idle. In other states the label falls
                // back to the HomeActivity intent created above.
                pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, VpnProfileListActivity.class), PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.vpnProfile, pendingIntent);
            } else {
                views.setOnClickPendingIntent(R.id.vpnProfile, pendingIntent);
            }

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    	AppState appState = ((MobileConnectApplication) context.getApplicationContext()).getAppState();
    	VPNConfiguration vpnConfiguration = appState.getVpnConfig();

        // Without a usable profile only the standard widget broadcasts, such as updates, are handled.
        if (vpnConfiguration == null || vpnConfiguration.getType() == VPNConfiguration.AppType.UNKNOWN) {
            super.onReceive(context, intent);
            return;
        }

        if (ACTION_CONNECT.equals(intent.getAction())) {
            // A connect request is ignored unless the UI is idle, so repeated taps cannot start a
            // second session.
            if (appState.getAppUIState() != AppState.UiState.DEFAULT) {
                return;
            }
            appState.setStatus(context.getString(R.string.connecting));
            // The state is set to connecting before the session starts, so the UI and widget show
            // progress right away.
            appState.setAppUIState(AppState.UiState.INPROGRESS);
            HomeActivity activity = (HomeActivity) AvVpnServiceManager.getInstance().getHomeActivity();
            if (activity != null) {
                // This is the tag FragmentPagerAdapter gives the page at position 0 of the
                // R.id.pager ViewPager. The fragment is only updated if it exists and its view has
                // been created.
                ConnectionFragment fragment = ((ConnectionFragment) activity.getFragmentManager().findFragmentByTag("android:switcher:"+R.id.pager + ":" + 0));
                if (fragment != null) {
                    if (fragment.getView() != null) {
                        fragment.showStatus(appState.getStatus());
                        fragment.updateUIState(appState.getAppUIState());
                    }
                }
            }

            // SMA1000 profiles go through AvVpnServiceManager, and SMA100 and UTM through
            // SraVpnServiceManager. Any other type gets only the status change.
            if (vpnConfiguration.getType() == VPNConfiguration.AppType.SMA1000) {
                AvVpnServiceManager.getInstance().startSession(null, null);
            } else if (vpnConfiguration.getType() == VPNConfiguration.AppType.SMA100 ||
                    vpnConfiguration.getType() == VPNConfiguration.AppType.UTM) {
                SraVpnServiceManager.getInstance().startService();
            }
        } else if (ACTION_DISCONNECT.equals(intent.getAction())) {
            // Disconnect has no UI-state check and is sent whatever the current state.
            appState.setStatus(context.getString(R.string.disconnecting));
            appState.setAppUIState(AppState.UiState.INPROGRESS);
            if (vpnConfiguration.getType() == VPNConfiguration.AppType.SMA1000) {
                AvVpnServiceManager.getInstance().stopSession();
            } else if (vpnConfiguration.getType() == VPNConfiguration.AppType.SMA100 ||
                    vpnConfiguration.getType() == VPNConfiguration.AppType.UTM) {
                SraVpnServiceManager.getInstance().stopVpnService();
            }
        }
        // The base class dispatches standard widget broadcasts, such as updates, to onUpdate. The
        // custom connect and disconnect actions are passed along as well.
        super.onReceive(context, intent);
        
    }
}
