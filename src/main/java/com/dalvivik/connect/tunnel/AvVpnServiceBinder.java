package com.dalvivik.connect.tunnel;

import android.os.Binder;

/**
 * This class is used in conjunction with the Service class to communicate with
 * activities that are bound to this service.
 *
 */

public class AvVpnServiceBinder extends Binder {

	/**
	 * The AvVpnService class that this binder has access to.
	 */
	private final AvVpnService vpnService;

	/**
	 * Default constructor. Call this with your Service as the parameter.
	 *
	 * @param vpnService
	 *            The AvVpnService class that this binder has access to.
	 */
	AvVpnServiceBinder(AvVpnService vpnService) {
		// The constructor is package-private, so only classes in this package can create a binder.
		this.vpnService = vpnService;
	}

	/**
	 * Gets the AvVpnService class that this binder has access to.
	 *
	 * @return Returns the AvVpnService class that this binder has access to.
	 */
	public AvVpnService getVpnService() {
		// A client bound in the same process casts the binder and calls this to reach the service
		// object directly.
		return vpnService;
	}
}
