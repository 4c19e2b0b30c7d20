/*
 * Asks for the old password and the new one twice, checks the entries, and hands the old and new
 * passwords to a listener. newInstance fills static listener and message fields that onCreateView
 * reads, so it must run before the dialog is shown. The login button, or an editor action on the
 * repeat field, runs validate; only when it passes is the dialog dismissed and the listener
 * called. Cancel hides the soft keyboard, dismisses the dialog and tells the listener, which
 * receives the dialog instance in both cases.
 */
package com.dalvivik.sra.authentication;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.sra.ui.SonicDialogFragment;

public class PasswordChangeDialog extends SonicDialogFragment {
    private EditText mOldPasswordEditText;
    private EditText mNewPasswordEditText;
    private EditText mNewPasswordAgainEditText;

    /**
     * Static and shared by every instance: a second newInstance call replaces the listener and
     * message for any dialog already built.
     */
    private static PasswordChangeDialogListener mListener;
    private static String mMessage;

    public static PasswordChangeDialog newInstance(final PasswordChangeDialogListener listener, final String message) {
        // set the shared static fields read by the fragment
        mListener = listener;
        mMessage = message;

        // create fragment using no constructor args
        return new PasswordChangeDialog();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        final View view;
        final MaterialToolbar toolbar;
        final TextView messageTextView;
        final Button loginButton;
        final Button cancelButton;

        view = inflater.inflate(R.layout.sra_password_change, container, false);
        toolbar = (MaterialToolbar)view.findViewById(R.id.toolbar);

        toolbar.setTitle(R.string.sraLogin);

        mOldPasswordEditText = (EditText)view.findViewById(R.id.oldPasswordEditText);
        mNewPasswordEditText = (EditText)view.findViewById(R.id.newPasswordEditText);
        mNewPasswordAgainEditText = (EditText)view.findViewById(R.id.newPasswordAgainEditText);

        this.fixPasswordFieldFont(mOldPasswordEditText);
        this.fixPasswordFieldFont(mNewPasswordEditText);
        this.fixPasswordFieldFont(mNewPasswordAgainEditText);

        messageTextView = (TextView)view.findViewById(R.id.messageTextView);

        messageTextView.setText(mMessage);

        loginButton = (Button)view.findViewById(R.id.loginButton);
        cancelButton = (Button)view.findViewById(R.id.cancelButton);

        loginButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onClickLogin();
                }
            });

        cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onClickCancel();
                }
            });

        // Only the last field submits, so finishing input there acts like the login button; the
        // handler always returns true and consumes the event.
        mNewPasswordAgainEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // an editor action submits the form; a key event submits only on key down
                    if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                        // Key up is still consumed, so one press submits once rather than on both
                        // down and up.
                        return true;
                    }
                    onClickLogin();
                    return true;
                }
            });

        return view;
    }

    /**
     * When validate fails it has already shown an alert, and the dialog stays open with the
     * entries kept.
     */
    protected void onClickLogin() {
        if (validate()) {
            this.dismiss();

            if (mListener != null) {
                // The repeated new password is not passed on, because validate has already made
                // sure it equals the first.
                mListener.onPasswordChange(this,
                                           mOldPasswordEditText.getText().toString(),
                                           mNewPasswordEditText.getText().toString());
            }
        }
    }

    protected void onClickCancel() {
        final InputMethodManager inputMethodManager;

        // All fields share this dialog's window token, so hiding by the old-password field closes
        // the keyboard whichever field had focus.
        inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(mOldPasswordEditText.getWindowToken(), 0);

        this.dismiss();

        if (mListener != null) {
            mListener.onPasswordChangeCancel(this);
        }
    }

    /**
     * Checks in order and stops at the first failure. Any empty field gives the missing-entry
     * alert before matching is tested, so "", "a", "b" reports missing, while "old", "a", "b"
     * reports a mismatch. Nothing compares the old password with the new.
     */
    private boolean validate() {
        final String oldPassword;
        final String newPassword;
        final String newPasswordAgain;

        oldPassword = mOldPasswordEditText.getText().toString();
        newPassword = mNewPasswordEditText.getText().toString();
        newPasswordAgain = mNewPasswordAgainEditText.getText().toString();

        if (oldPassword.isEmpty() || newPassword.isEmpty() || newPasswordAgain.isEmpty()) {
            this.showSimpleAlertDialog(R.string.sraPasswordChangeValidationErrorMissing);
            return false;
        }

        if (!newPassword.equals(newPasswordAgain)) {
            this.showSimpleAlertDialog(R.string.sraPasswordChangeValidationErrorMatch);
            return false;
        }

        return true;
    }
}
