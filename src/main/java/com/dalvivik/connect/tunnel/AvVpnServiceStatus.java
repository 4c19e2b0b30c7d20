/*
 * Lists the VPN service states, each tied to a string resource ID so a state can be shown as
 * localized text through getStringId.
 */
package com.dalvivik.connect.tunnel;

import com.dalvivik.mobileconnect.R;

/**
 * Represents the possible status of the VPN Service.
 *
 */
public enum AvVpnServiceStatus {
	CONNECTING(R.string.avStatusConnecting),
	CONNECTED(R.string.avStatusConnected),
	DISCONNECTING(R.string.avStatusDisconnecting),
	DISCONNECTED(R.string.avStatusDisconnected),
	CONTACTING(R.string.avStatusContacting),
	NEGOTIATING(R.string.avStatusNegotiating),
	WAITING_TO_RECONNECT(R.string.avStatusWaitingToReconnect),
	RESUMING(R.string.avStatusResuming),
	DETECTING(R.string.avStatusDetecting),
	RECONNECTING(R.string.avStatusReconnecting),
	SUSPENDED(R.string.avStatusSuspended),
	SECURE_NETWORK(R.string.avStatusSecureNetwork),
	INITIALIZING_EPC(R.string.avStatusInitializingEPC),
	INSTALLING_EPC(R.string.avStatusInstallingEPC),
	VERIFYING_EPC(R.string.avStatusVerifyingEPC);

	/**
	 * Set once per constant from the resource passed in its declaration, e.g. CONNECTED holds
	 * R.string.avStatusConnected; every state has one.
	 */
	private int mStringId;

	AvVpnServiceStatus(int stringId) {
		mStringId = stringId;
	}

	/**
	 * Gets the resource ID associated with this enumeration.
	 */
	public int getStringId() {
		return mStringId;
	}
}
