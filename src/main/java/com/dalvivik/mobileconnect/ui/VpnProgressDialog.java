/*
 * An indeterminate progress dialog whose message comes from its arguments and whose cancellation
 * is reported to a listener. The listener is kept in a static field, so the most recent
 * newInstance call decides both who is told of a cancel and whether the dialog can be cancelled at
 * all.
 */
package com.dalvivik.mobileconnect.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class VpnProgressDialog extends DialogFragment {
    public static final String TAG = "VpnProgressDialog";

    /**
     * Static and overwritten by each newInstance call; a null listener makes the dialog
     * non-cancelable.
     */
    private static VpnProgressDialogListener mListener;

    public static VpnProgressDialog newInstance(String progressMessage,
                                                VpnProgressDialogListener listener) {
        mListener = listener;

        VpnProgressDialog progressDialog = new VpnProgressDialog();

        Bundle args = new Bundle();
        args.putString("message", progressMessage);
        progressDialog.setArguments(args);

        return progressDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // DialogFragment applies this flag to the returned dialog after onCreateDialog, so it
        // governs back-key cancel; touches outside the dialog never cancel it.
        setCancelable(mListener != null);

        String progressMessage = getArguments().getString("message");
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(progressMessage);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Passes this fragment so the listener can tell which dialog was cancelled.
        if (mListener != null) {
            mListener.onVpnProgressDialogCancel(this);
        }
    }

}
