package com.dalvivik.mobileconnect.ui;

import android.app.DialogFragment;

import com.dalvivik.mobileconnect.dao.VPNConfiguration;

/**
 * Fingerprint login. The prompt itself is the system BiometricPrompt, which the VPN service
 * managers build; they report its outcome through this Listener.
 */
public class FingerprintAuthDlgFragment extends DialogFragment {

	public interface Listener {
		void onFingerprintAuthenticated(VPNConfiguration vpnCnfg);

		void onFingerprintCancelled();

		void onFingerprintDisconnected();
	}
}
