/*
 * Asks the user to type a realm name that was not offered in the list and passes it to the VPN
 * service manager. The OK button and the keyboard's Done action both lead to onUserInput, which
 * ignores blank input and otherwise reports the trimmed name and dismisses. Canceling the dialog
 * stops the session instead.
 */
package com.dalvivik.connect.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.ui.AvVpnServiceManager;

public class HiddenRealmDialog extends DialogFragment {
    public static final String TAG = "HiddenRealmDialog";

    /**
     * Static, so a fragment recreated after the process died finds it null and closes itself in
     * onCreate.
     */
    private static AvVpnServiceManager mVpnManager;
    private EditText mInputView;

    public static HiddenRealmDialog newInstance(AvVpnServiceManager vpnManager) {
        mVpnManager = vpnManager;
        return new HiddenRealmDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated after the process was killed, it has no session left to answer, so it closes.
        if (mVpnManager == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.user_input, null);

        TextView msgView = view.findViewById(R.id.msgTextView);
        msgView.setText(R.string.enter_realm);

        mInputView = view.findViewById(R.id.inputEditText);
        mInputView.setHint(R.string.realm);
        mInputView.setSingleLine();
        mInputView.setOnEditorActionListener(editTextListener);

        Button okButton = view.findViewById(R.id.okButton);
        okButton.setOnClickListener(okButtonClick);

        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(getActivity());

        AlertDialog dialog = dialogBuilder
                .setIcon(R.drawable.ic_dialog_alert)
                .setTitle(R.string.realm)
                .setView(view)
                .create();

        // Keeps the keyboard up as soon as the dialog opens, since typing is the only input it
        // takes.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        return dialog;
    }

    private final TextView.OnEditorActionListener editTextListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            // Other editor actions return false so that their default handling still applies.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onUserInput();
                return true;
            }
            return false;
        }
    };

    private final View.OnClickListener okButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onUserInput();
        }
    };

    private void onUserInput() {
        String hiddenRealm = mInputView.getText().toString().trim();
        // Whitespace-only input trims to empty and is ignored, leaving the dialog open for another
        // try.
        if (0 == hiddenRealm.length()) {
            return;
        }

        // Dismissal happens even when the manager is null, in which case the typed name is
        // dropped.
        if (mVpnManager != null) {
            mVpnManager.notifyOnLoginGroupSelected(hiddenRealm);
        }

        dismiss();
    }

    /**
     * Runs on a back press or outside touch because this dialog stays cancelable; it ends the
     * session rather than reporting a realm.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (mVpnManager != null) {
            mVpnManager.stopSession();
        }
        super.onCancel(dialog);
    }
}
