package com.dalvivik.sra.authentication;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.sra.ui.SonicDialogFragment;

public class PasswordExpireAlertDialog extends SonicDialogFragment {
    public static final String TAG = "PasswordExpireAlertDialog";

    private static PasswordExpireAlertDialogListener mListener;
    private static String mMessage;

    public static PasswordExpireAlertDialog newInstance(final PasswordExpireAlertDialogListener listener, final String message) {
        // set the shared static fields read by the fragment
        mListener = listener;
        mMessage = message;

        // create fragment using no constructor args
        return new PasswordExpireAlertDialog();
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialAlertDialogBuilder(getActivity())
            .setMessage(mMessage)
            .setPositiveButton(R.string.sraYes,
                               new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog,
                                                       int whichButton) {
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
