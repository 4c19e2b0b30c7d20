/*
 * Serves as the system's always-on VPN entry point: each start command marks always-on in the app
 * settings and toggles the connection, and revocation clears that mark. Toggling reads the shared
 * AppState. If no VPN configuration exists yet, the service registers itself for the app-init
 * callback and retries when initialization reports back. In the DEFAULT UI state it starts a
 * session through the manager for the configured product type and refreshes the first pager page
 * if it is shown; any other state stops the session instead.
 */
package com.dalvivik.mobileconnect.ui;

import android.content.Intent;
import android.net.VpnService;

import com.dalvivik.mobileconnect.MobileConnectApplication;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.dao.AppState;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.util.Util;

public class AlwaysOnVpnService extends VpnService implements AppState.AppInitCallbackListener {

	private static final String TAG = "AlwaysOnVpnService";
	private Logger mLogger = null;

	@Override
	public void onCreate() {
		super.onCreate();
		mLogger = Logger.getInstance();
		mLogger.logDebug(TAG, "onCreate");
	}

	@Override
	public void onRevoke() {
		mLogger.logDebug(TAG, "onRevoke");
		Util.setAlwaysOnVpn(this, false);
		super.onRevoke();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mLogger.logDebug(TAG, "onStartCommand");
		Util.setAlwaysOnVpn(this, true);
		connect();
		// START_NOT_STICKY means the system does not recreate this service after killing it unless
		// a new start command arrives.
		return START_NOT_STICKY;
	}

	@Override
	public void onAppInit() {
		mLogger.logInfo(TAG, "onAppInit");
		connect();
	}

	private void connect(){
		MobileConnectApplication app = (MobileConnectApplication)getApplicationContext();
		AppState appState = app.getAppState();
		VPNConfiguration vpnconfig = appState.getVpnConfig();

		if (vpnconfig == null) {
			mLogger.logError(TAG, "VPN connection not configured");
			// Registering here lets onAppInit call connect again once the configuration has been
			// loaded.
			appState.setAppInitCallback(this);
			return;
		}

		VPNConfiguration.AppType vpntype = vpnconfig.getType();
		if (VPNConfiguration.AppType.UNKNOWN == vpntype) {
			mLogger.logError(TAG, "VPN connection can't be launched");
			return;
		}

		if (appState.getAppUIState() == AppState.UiState.DEFAULT) {
			appState.setStatus(getString(R.string.connecting));
			appState.setAppUIState(AppState.UiState.INPROGRESS);

			HomeActivity activity = (HomeActivity) AvVpnServiceManager.getInstance().getHomeActivity();
			if (activity != null) {
				// FragmentPagerAdapter gives the fragment at pager position 0 this tag, so the
				// lookup finds the connection page only if the adapter has already created it.
				ConnectionFragment cf = (ConnectionFragment) activity.getFragmentManager()
						.findFragmentByTag("android:switcher:" + R.id.pager + ":0");
				// The fragment can exist without a view, for example when its view has been
				// destroyed, so the UI is updated only when both are present.
				if ((cf != null) && (cf.getView() != null)) {
					cf.showStatus(appState.getStatus());
					cf.updateUIState(appState.getAppUIState());
				}
			}

			if (vpntype == VPNConfiguration.AppType.SMA1000) {
				AvVpnServiceManager.getInstance().startSession(null, null);
			} else if (vpntype == VPNConfiguration.AppType.SMA100 || vpntype == VPNConfiguration.AppType.UTM) {
				SraVpnServiceManager.getInstance().startService();
			}
		} else {
			// Any UI state other than DEFAULT is handled as a request to disconnect.
			appState.setStatus(getString(R.string.disconnecting));
			appState.setAppUIState(AppState.UiState.INPROGRESS);
			if (vpntype == VPNConfiguration.AppType.SMA1000) {
				AvVpnServiceManager.getInstance().stopSession();
			} else if (vpntype == VPNConfiguration.AppType.SMA100 || vpntype == VPNConfiguration.AppType.UTM) {
				SraVpnServiceManager.getInstance().stopVpnService();
			}
		}
	}
}
