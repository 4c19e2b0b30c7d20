package com.dalvivik.mobileconnect.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;

/**
 * Asks whether logins may use the fingerprint from now on. It is shown when fingerprint hardware
 * is ready but the "fingerprintAuth" setting is off. Yes turns the setting on before the listener
 * hears it, so the credentials the listener stores are kept for biometric login. The dialog
 * cannot be cancelled, so the listener always gets one of the two answers.
 */
public class FingerprintAlertDialogFragment extends DialogFragment {

	public interface Listener {
		void onFingerprintAlertYes(VPNConfiguration vpnCnfg);

		void onFingerprintAlertNo(VPNConfiguration vpnCnfg);
	}

	private static Listener mListener;
	private static VPNConfiguration mVpnCnfg;

	public static DialogFragment newInstance(final Listener listener, final VPNConfiguration vpnCnfg) {
		// set the shared static fields read by the fragment
		mListener = listener;
		mVpnCnfg = vpnCnfg;

		return new FingerprintAlertDialogFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new MaterialAlertDialogBuilder(getActivity())
			.setTitle(R.string.fingerprint_auth)
			.setMessage(R.string.fingerprint_login_prompt_msg)
			.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
						.putBoolean(SettingsFragment.KEY_FINGERPRINT_AUTH, true).commit();

					if (mListener != null) {
						mListener.onFingerprintAlertYes(mVpnCnfg);
					}
				}
			})
			.setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mListener != null) {
						mListener.onFingerprintAlertNo(mVpnCnfg);
					}
				}
			})
			.create();
	}
}
