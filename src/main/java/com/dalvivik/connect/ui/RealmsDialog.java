/*
 * Lists the realms a user may log in to as single-choice items and reports the pick to the VPN
 * service manager. onCreateDialog rebuilds the name list from the static realm list. When any
 * realm lacks a method or a name, it adds one trailing entry that opens HiddenRealmDialog through
 * the manager. Picking an item either reports the name or opens that dialog, and then this dialog
 * dismisses.
 */
package com.dalvivik.connect.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dalvivik.connect.api.Realm;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.ui.AvVpnServiceManager;

import java.util.ArrayList;
import java.util.List;

public class RealmsDialog extends DialogFragment {
    public static final String TAG = "RealmsDialog";

    private static List<Realm> mRealmList;
    private static AvVpnServiceManager mVpnManager;
    private ArrayList<String> realms = null;

    public static RealmsDialog newInstance(AvVpnServiceManager vpnManager, List<Realm> realms) {
        mVpnManager = vpnManager;
        mRealmList = realms;

        return new RealmsDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated after the process was killed, it has no session left to answer, so it closes.
        if (mVpnManager == null) {
            setShowsDialog(false);
            dismiss();
        }

        setCancelable(false);
        realms = new ArrayList<>();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean hiddenRealmFound = false;
        // Cleared first so that a rebuilt dialog does not repeat names.
        realms.clear();
        int defaultRealmIndex = 0;

        for (Realm realm : mRealmList) {
            // Device VPN realms are never listed and cannot become the default.
            if (realm.isDeviceVpn()) {
                continue;
            }

            // A method of 0 or an empty name marks a realm as hidden; it is not listed by name and
            // only triggers the trailing entry.
            if (realm.getMethod() != 0 && !realm.getName().isEmpty()) {
                realms.add(realm.getName());
            } else {
                hiddenRealmFound = true;
            }

            if (realm.isDefault()) {
                // Points at the most recently added name, so a hidden default selects the
                // previously listed realm, or -1 if none came before it.
                defaultRealmIndex = realms.size() - 1;
            }
        }

        // offer a "hidden realm" entry when a realm without method or name was found
        if (hiddenRealmFound) {
            realms.add(getString(R.string.hidden_realm));
        }

        // Only triggers when the list is empty, for example when every realm is a device VPN: 0
        // becomes -1, so no item is checked.
        if (defaultRealmIndex >= realms.size()) {
            // keep the selection within the list
            defaultRealmIndex = realms.size() - 1;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getActivity(),
                android.R.layout.simple_list_item_single_choice,
                realms);

        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(getActivity());

        return dialogBuilder.setTitle(R.string.select_realm)
                .setSingleChoiceItems(adapter, defaultRealmIndex, onClickListener)
                .create();
    }

    private final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            String realm_name = realms.get(which);
            // The hidden entry is recognized by being last and carrying the hidden-realm label; a
            // real realm with that label in any other position is still sent as a name.
            if ((which == realms.size() - 1) && realm_name.equals(getString(R.string.hidden_realm))) {
                // open the hidden realm dialog, dismiss this dialog
                mVpnManager.showHiddenRealmDialog();
            } else {
                mVpnManager.notifyOnLoginGroupSelected(realm_name);
            }
            // Dismisses in both branches, so HiddenRealmDialog becomes the only prompt left open.
            dialog.dismiss();
        }
    };

    @Override
    public void onCancel(DialogInterface dialog) {
        mVpnManager.stopSession();
        super.onCancel(dialog);
    }
}
