/*
 * Shows a full-layout privacy warning and forwards the user's accept or decline decision to the
 * VPN service manager. newInstance stores the manager statically and puts the warning text and
 * balloon-tip flag into the fragment arguments. onCreate reads those arguments, and onCreateView
 * fills the layout and wires both buttons to actionButtonClick. The dialog cannot be canceled, so
 * one of the two buttons is the only way to close it.
 */
package com.dalvivik.connect.ui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.ui.AvVpnServiceManager;

/**
 * Displays a data privacy warning and lets the user accept or
 * decline the device authorization.
 */
public class DeviceAuthorizationDialog extends DialogFragment {
    public static final String TAG = "DeviceAuthorizationDialog";

    /**
     * Static, so it is lost when the process dies while the fragment's saved state survives;
     * onCreate checks for exactly that case.
     */
    private static AvVpnServiceManager mVpnManager;
    private String mDataPrivacyWarning = null;
    private boolean mShowBalloonTip = false;

    public static DeviceAuthorizationDialog newInstance(
            AvVpnServiceManager vpnManager,
            String dataPrivacyWarning,
            boolean needAdWarning) {
        mVpnManager = vpnManager;
        DeviceAuthorizationDialog dialog = new DeviceAuthorizationDialog();

        // Text and flag go into the arguments so that, unlike the manager, they survive fragment
        // recreation.
        Bundle args = new Bundle();
        args.putString("dataPrivacyWarning", dataPrivacyWarning);
        args.putBoolean("showBalloonTip", needAdWarning);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated after the process was killed, it has no session left to answer, so it closes.
        if (mVpnManager == null) {
            // Turning off dialog mode before dismissing means no dialog window is created for it;
            // the rest of onCreate still runs afterwards.
            setShowsDialog(false);
            dismiss();
        }

        setCancelable(false);

        setStyle(DialogFragment.STYLE_NORMAL, R.style.DalviVik_Theme_Dialog);

        mDataPrivacyWarning = getArguments().getString("dataPrivacyWarning");
        mShowBalloonTip = getArguments().getBoolean("showBalloonTip");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialog = inflater.inflate(R.layout.device_authorization, container, false);

        // Set dialog title
        MaterialToolbar toolbar = dialog.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.pda_title);

        // Set data-privacy warning
        TextView privacyWarning = dialog.findViewById(R.id.dataPrivacyWarning);
        privacyWarning.setText(mDataPrivacyWarning);

        // Balloon Tip
        if (mShowBalloonTip) {
            RelativeLayout balloonTip = dialog.findViewById(R.id.balloonTip);
            balloonTip.setVisibility(View.VISIBLE);
        }

        // Install button listeners
        Button acceptButton = dialog.findViewById(R.id.acceptButton);
        acceptButton.setOnClickListener(acceptButtonClick);

        Button declineButton = dialog.findViewById(R.id.declineButton);
        declineButton.setOnClickListener(declineButtonClick);

        return dialog;
    }

    private final View.OnClickListener acceptButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            actionButtonClick(true);
        }
    };

    private final View.OnClickListener declineButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            actionButtonClick(false);
        }
    };

    /**
     * The decision is handed to the manager's executor, and the dialog dismisses without waiting
     * for that task to run.
     */
    private void actionButtonClick(final boolean status) {
        // Notify on authorization result
        mVpnManager.executeOnExecutor(new Runnable() {
            @Override
            public void run() {
                mVpnManager.notifyOnDeviceAuthorization(status);
            }
        });

        dismiss();
    }
}
