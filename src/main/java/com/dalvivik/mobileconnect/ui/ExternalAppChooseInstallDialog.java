package com.dalvivik.mobileconnect.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.util.Util;

/**
 * Tells the user that the client app chosen for a link type is not installed. Yes opens the app
 * store on that app, the middle button opens the external app settings so another app can be
 * chosen, and No just closes. appType is the link type code: 100 SSH, 200 Telnet, 300 RDP,
 * 400 Citrix, 500 VNC, 600 VMware.
 */
public class ExternalAppChooseInstallDialog extends DialogFragment {

	public static final String TAG = "ExternalAppChooseInstallDialog";

	/**
	 * The type goes in the arguments bundle so it survives the dialog being recreated.
	 */
	public static ExternalAppChooseInstallDialog newInstance(int appType) {
		ExternalAppChooseInstallDialog fragment = new ExternalAppChooseInstallDialog();
		Bundle args = new Bundle();
		args.putInt("appType", appType);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int appType = getArguments().getInt("appType");

		// 100 SSH is row 0, ..., 600 VMware is row 5.
		int row = appType / 100 - 1;
		String prefName = new String[] {"sshApp", "telnetApp", "rdpApp", "citrixApp", "vncApp", "vmwareApp"}[row];
		int identifiersId = new int[] {R.array.ssh_identifiers, R.array.telnet_identifiers, R.array.rdp_identifiers,
				R.array.citrix_identifiers, R.array.vnc_identifiers, R.array.vmware_identifiers}[row];
		int appsId = new int[] {R.array.ssh_apps, R.array.telnet_apps, R.array.rdp_apps,
				R.array.citrix_apps, R.array.vnc_apps, R.array.vmware_apps}[row];

		// The stored choice is one-based, like the indexes the link launchers use.
		int choice = 1;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		try {
			choice = Integer.parseInt(sp.getString(prefName, "1"));
		} catch (Exception ex) {
		}

		final String appId = getResources().getStringArray(identifiersId)[choice - 1];
		final String appName = getResources().getStringArray(appsId)[choice - 1];

		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
		builder.setTitle(R.string.appUninstalledTitle);
		builder.setMessage(String.format(getString(R.string.appUninstalledMessage), appName, Util.getAppStoreName(getActivity())));
		builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Util.installApplication(appName, appId, getActivity());
			}
		});
		builder.setNeutralButton(R.string.chooseInstall, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(getActivity(), ExternalAppSettingsActivity.class));
			}
		});
		builder.setNegativeButton(R.string.common_no, null);

		return builder.create();
	}
}
