/*
 * Builds a yes/no alert that shows a message and reports the answer to a listener. The message
 * travels in the fragment arguments and is read back in onCreateDialog. The listener sits in a
 * static field set by newInstance. Each button dismisses the dialog and then calls the matching
 * listener method.
 */
package com.dalvivik.sra.authentication;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.sra.ui.SonicDialogFragment;

public class PasswordExpireAlertDialog extends SonicDialogFragment {
    public static final String TAG = "PasswordExpireAlertDialog";

    /**
     * Bundle key under which newInstance stores the message and onCreateDialog reads it.
     */
    private static final String ARG_MESSAGE = "message";

    /**
     * Static, unlike the message: the last newInstance call sets it for all instances, and when it
     * is null an answer only dismisses the dialog.
     */
    private static PasswordExpireAlertDialogListener mListener;
    private String mMessage;

    public static PasswordExpireAlertDialog newInstance(final PasswordExpireAlertDialogListener listener, final String message) {
        // set the shared static listener read by the fragment
        mListener = listener;

        // create fragment using no constructor args
        PasswordExpireAlertDialog fragment = new PasswordExpireAlertDialog();

        // keep the message in the arguments so it survives recreation
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments, mMessage keeps its earlier value, which is null on a fresh instance,
        // and that value is passed to setMessage as is.
        if (getArguments() != null) {
            mMessage = getArguments().getString(ARG_MESSAGE);
        }
        return new MaterialAlertDialogBuilder(getActivity())
            .setMessage(mMessage)
            .setPositiveButton(R.string.sraYes,
                               new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog,
                                                       int whichButton) {
                                       // Dismisses explicitly before notifying, so the listener
                                       // runs once the dialog is closing.
                                       PasswordExpireAlertDialog.this.dismiss();

                                       if (mListener != null) {
                                           mListener.onPasswordExpireAlertYes();
                                       }
                                   }
                               })
            .setNegativeButton(R.string.sraNo,
                               new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog,
                                                       int whichButton) {
                                       PasswordExpireAlertDialog.this.dismiss();

                                       if (mListener != null) {
                                           mListener.onPasswordExpireAlertNo();
                                       }
                                   }
                               })
            .create();
    }
}
