/*
 * Shows a one-button alert with a caller-supplied title and message. Both values travel in the
 * fragment arguments, so a recreated dialog shows the same text. It reports nothing back to the
 * caller.
 */
package com.dalvivik.connect.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dalvivik.mobileconnect.R;

public class ErrorDialog extends DialogFragment {
    public static final String TAG = "ErrorDialog";

    public static ErrorDialog newInstance(String title, String message) {
        ErrorDialog dialog = new ErrorDialog();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");

        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(getActivity());

        return dialogBuilder
                .setIcon(R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.common_ok, null)
                .create();
    }
}
