/*
 * Lists the states the VPN service can report, each paired with an Android string resource id so a
 * status can be shown as localized text through getStringId.
 */
package com.dalvivik.sra.service;

import com.dalvivik.mobileconnect.R;

public enum SraVpnServiceStatus {
	DISCONNECTED(R.string.sraStatusDisconnected),
	AUTHENTICATING(R.string.sraStatusAuthenticating),
	NEGOTIATING_PARAMS(R.string.sraStatusNegotiatingParams),
	NEGOTIATING_PPP(R.string.sraStatusNegotiatingPpp),
	CONNECTED(R.string.sraStatusConnected),
	DISCONNECTING(R.string.sraStatusDisconnecting),
	WAITING_TO_RECONNECT(R.string.sraStatusWaitingToReconnect),
	RECONNECTING(R.string.sraStatusReconnecting),
	LOGGING_OUT(R.string.sraStatusLoggingOut),
	EPCCHECKING(R.string.sraStatusEPCChecking),
	PDAVERIFYING(R.string.sraStatusPDAVerifying);

	/**
	 * Set once in the constructor, so each constant always returns the resource id it was declared
	 * with.
	 */
	private int mStringId;

	private SraVpnServiceStatus(int stringId) {
		mStringId=stringId;
	}
	
	public int getStringId() { return mStringId; };
}
