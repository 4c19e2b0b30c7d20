/*
 * Watches connectivity broadcasts for the VPN service and forwards a change of the active network
 * to onNetworkConnectivityChange with the previous and current NetworkInfo. startListening
 * registers it with the service and stopListening unregisters it; the last active network is kept
 * between broadcasts so repeats can be dropped.
 */
package com.dalvivik.connect.tunnel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.dalvivik.mobileconnect.logging.Logger;

public class ConnectivityListener extends BroadcastReceiver {
	private static final String TAG = "ConnectivityListener";
	private static final Logger logger = Logger.getInstance();

	private final AvVpnService mVpnService;
	private final ConnectivityManager mConnectivityManager;
	private boolean mListening = false;
	/**
	 * Null until the first broadcast arrives, so that first broadcast is always forwarded.
	 */
	private NetworkInfo mActiveNetworkInfo;

	public ConnectivityListener(AvVpnService vpnService) {
		mVpnService = vpnService;
		mConnectivityManager = (ConnectivityManager) vpnService.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public void startListening() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mVpnService.registerReceiver(this, intentFilter);

		mListening = true;
	}

	public void stopListening() {
		mVpnService.unregisterReceiver(this);
		mListening = false;
	}

	public boolean isListening() {
		return mListening;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		logger.logDebug(TAG, "onReceive(" + context + ", " + intent + ")");

		// Logs each known network; only the active one is used below.
		for (Network net : mConnectivityManager.getAllNetworks()) {
			NetworkInfo info = mConnectivityManager.getNetworkInfo(net);
			logger.logDebug(TAG, "  " + info);
		}

		NetworkInfo oldNetworkInfo = mActiveNetworkInfo;
		logger.logDebug(TAG, "oldNetworkInfo = " + oldNetworkInfo);

		mActiveNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		logger.logDebug(TAG, "activeNetworkInfo = " + mActiveNetworkInfo);

		// Don't notify if the current state is the same as the old state.
		if (oldNetworkInfo != null && mActiveNetworkInfo != null && (oldNetworkInfo.getType() == mActiveNetworkInfo.getType()) && (oldNetworkInfo.isConnected() == mActiveNetworkInfo.isConnected())) {
			return;
		}

		// Reached when either side is null or the type or connected flag changed, e.g. Wi-Fi then
		// mobile, or Wi-Fi going from connected to disconnected; with no active network the
		// current value is null.
		mVpnService.onNetworkConnectivityChange(oldNetworkInfo, mActiveNetworkInfo);
	}
}
