/*
 * Turns screen-off and user-present broadcasts into calls to onScreenStateChange on the VPN
 * service while registered: true when the screen goes off, false once the user unlocks.
 */
package com.dalvivik.connect.tunnel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalvivik.mobileconnect.logging.Logger;

public class ScreenListener extends BroadcastReceiver {
	private static final String TAG = "ScreenListener";
	private static final Logger logger = Logger.getInstance();

	private final AvVpnService mVpnService;

	private boolean mListening = false;

	public ScreenListener(AvVpnService vpnService) {
		mVpnService  = vpnService;
	}

	public void startListening() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		// ACTION_SCREEN_ON is not in the filter, so turning the screen on while still locked
		// produces no call; the false state comes only after unlock.
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		mVpnService.registerReceiver(this, intentFilter);
		mListening = true;
	}

	public void stopListening() {
		mVpnService.unregisterReceiver(this);
		// Unregistering a receiver that was never registered throws IllegalArgumentException, so
		// call this only after startListening.
		mListening = false;
	}

	public boolean isListening() {
		return mListening;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		logger.logDebug(TAG, "onReceive(" + context + ", " + intent + ")");

		String action = intent.getAction();
		switch (action) {
		case Intent.ACTION_SCREEN_OFF:
			logger.logDebug(TAG, "Device Locked");
			mVpnService.onScreenStateChange(true);
			break;
		case Intent.ACTION_USER_PRESENT:
			logger.logDebug(TAG, "Device Unlocked");
			mVpnService.onScreenStateChange(false);
			break;
		}
	}
}
