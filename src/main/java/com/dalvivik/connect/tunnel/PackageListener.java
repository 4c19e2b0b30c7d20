/*
 * Reports app installs and removals to a Callback while registered with the given service; both
 * actions lead to the same onPackageListChange call and other actions are ignored.
 */
package com.dalvivik.connect.tunnel;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalvivik.mobileconnect.logging.Logger;

public class PackageListener extends BroadcastReceiver {
	private static final String TAG = "PackageListener";
	private static final Logger logger = Logger.getInstance();

	private final Service mVpnService;
	private final Callback mCallback;

	private boolean mListening = false;

	public PackageListener(Service vpnService, Callback callback) {
		mVpnService = vpnService;
		mCallback = callback;
	}

	public void startListening() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a package: URI as data, and a filter without a matching data
		// scheme would not receive them.
		intentFilter.addDataScheme("package");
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

		String action = intent.getAction();
		switch (action) {
		case Intent.ACTION_PACKAGE_REMOVED:
		case Intent.ACTION_PACKAGE_ADDED:
			logger.logDebug(TAG, "Packages modified");
			mCallback.onPackageListChange();
			break;
		}
	}

	/**
	 * Implemented by the owner to react to any added or removed package; no package name is passed
	 * with the call.
	 */
	public interface Callback {
		public void onPackageListChange();
	}
}
