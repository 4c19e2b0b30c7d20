/*
 * Asks for a single password, requires it to be non-empty, and passes it to a listener.
 * newInstance stores the listener and message in static fields that onCreateView reads, so it must
 * be called before the dialog is shown. The login button or the keyboard's done action runs
 * validate, and a passing entry dismisses the dialog and reaches onPasswordPromptOk. Cancel hides
 * the soft keyboard, dismisses the dialog and calls onPasswordPromptCancel.
 */
package com.dalvivik.sra.authentication;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.sra.ui.SonicDialogFragment;

public class PasswordPromptDialog extends SonicDialogFragment {
    public static final String TAG = "PasswordPromptDialog";

    private EditText mPasswordEditText;

    /**
     * Shared by every instance, so a later newInstance call replaces them for dialogs already
     * built.
     */
    private static PasswordPromptDialogListener mListener;
    private static String mMessage;

    public static PasswordPromptDialog newInstance(final PasswordPromptDialogListener listener, final String message) {
        // set the shared static fields read by the fragment
        mListener = listener;
        mMessage = message;

        // create fragment using no constructor args
        return new PasswordPromptDialog();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        final View view;
        final MaterialToolbar toolbar;
        final TextView messageTextView;
        final Button loginButton;
        final Button cancelButton;

        view = inflater.inflate(R.layout.sra_password_prompt, container, false);
        toolbar = (MaterialToolbar)view.findViewById(R.id.toolbar);

        toolbar.setTitle(R.string.sraLogin);

        mPasswordEditText = (EditText)view.findViewById(R.id.passwordEditText);

        this.fixPasswordFieldFont(mPasswordEditText);

        // Returns true for every action, so other actions are consumed without submitting. A
        // hardware enter key arrives with a different actionId than IME_ACTION_DONE and so does
        // not submit.
        mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, final int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // only the IME "done" action submits the form
                        onClickLogin();
                    }

                    return true;
                }
            });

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

        return view;
    }

    /**
     * When validate fails it has already shown an alert, and the dialog stays open.
     */
    protected void onClickLogin() {
        if (validate()) {
            this.dismiss();

            if (mListener != null) {
                mListener.onPasswordPromptOk(this, mPasswordEditText.getText().toString());
            }
        }
    }

    protected void onClickCancel() {
        final InputMethodManager inputMethodManager;

        inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the field's window token to close the keyboard before the dialog goes away.
        inputMethodManager.hideSoftInputFromWindow(mPasswordEditText.getWindowToken(), 0);

        this.dismiss();

        if (mListener != null) {
            mListener.onPasswordPromptCancel(this);
        }
    }

    /**
     * Only an empty entry is rejected: a password of spaces passes, since no trimming is done.
     */
    private boolean validate() {
        final String password;

        password = mPasswordEditText.getText().toString();

        if (password.isEmpty()) {
            this.showSimpleAlertDialog(R.string.sraPasswordPromptValidationError);
            return false;
        }

        return true;
    }
}
