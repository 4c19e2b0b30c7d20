/*
 * Builds the dialog from two strings: newInstance stores the title and message in the fragment
 * arguments, and onCreateDialog reads them back, sets the message on the layout's text view and
 * gives that view and the title to a Material alert builder.
 */
package com.dalvivik.connect.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dalvivik.mobileconnect.R;

/**
 * Read-only information dialog (the data-privacy terms shown from the Monitor tab): a title, the
 * message in the appaccess_info layout, and an OK button.
 */
public class AppAccessInfoDialog extends DialogFragment {
    public static final String TAG = "AppAccessInfoDialog";

    public static AppAccessInfoDialog newInstance(String title, String message) {
        AppAccessInfoDialog dialog = new AppAccessInfoDialog();

        // The strings travel in the arguments bundle, so a dialog the framework recreates still
        // has them.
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

        // No parent is given because the builder attaches the view as the dialog content.
        View view = getActivity().getLayoutInflater().inflate(R.layout.appaccess_info, null);
        TextView info = view.findViewById(R.id.appAccessInfo);
        info.setText(message);

        // A null listener makes OK only dismiss the dialog.
        return new MaterialAlertDialogBuilder(getActivity())
                .setTitle(title)
                .setView(view)
                .setPositiveButton(R.string.common_ok, null)
                .create();
    }
}
