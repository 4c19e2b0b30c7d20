/*
 * Receives a probe's outcome: success flag, resolved host, version, and any exception.
 */
package com.dalvivik.mobileconnect.util;

public interface ApplianceProbeListener {
	void onProbeResult(boolean result, String resolvedHostAddress, String version, Exception exception);
}
