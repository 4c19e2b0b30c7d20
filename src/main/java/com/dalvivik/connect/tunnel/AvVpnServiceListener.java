package com.dalvivik.connect.tunnel;

import com.dalvivik.connect.net.messages.common.IpcObject;

/**
 * Callbacks through which AvVpnService reports status changes, received messages, package changes
 * and network events.
 */
public interface AvVpnServiceListener {
	/**
	 * Handle a change in the VPN Service's status.
	 */
	public void setVpnServiceStatus(AvVpnServiceStatus status);

	/**
	 * Notification of received messages
	 *
	 * @param type message type
	 * @param data message data
	 */
	public void notifyOnMessage(byte type, IpcObject data);

	/**
	 * Notification that the list of installed packages has changed
	 */
	public void notifyOnPackageListChange();

	/**
	 * Notification a new network has been detected
	 */
	public void notifyOnDetectNetwork();

	/**
	 * Notification of network connectivity error.
	 */
	public void notifyOnNetworkError();
}
