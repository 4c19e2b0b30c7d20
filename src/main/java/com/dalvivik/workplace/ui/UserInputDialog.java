/*
 * Asks for one line of text, masked when "password" is set, in a dialog built from the arguments
 * bundle, and hands the trimmed text to a listener. newInstance keeps the listener on the instance
 * and also in a static field when it is not a component such as an Activity. onUserInput prefers
 * the instance listener and falls back to the static one after recreation drops it. The listener
 * receives the same arguments bundle with "value" replaced by the input.
 */
package com.dalvivik.workplace.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentCallbacks;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dalvivik.mobileconnect.R;

public class UserInputDialog extends DialogFragment {

    public static final String TAG = "UserInputDialog";

    /** Held per instance, so a recreated dialog holds none. */
    private UserInputDialogListener mListener = null;

    /**
     * The most recent listener that is not a screen (the engine clients outlive their screens);
     * a recreated dialog reports to it. A screen is never held here.
     */
    private static UserInputDialogListener mClientListener = null;

    private EditText mInputView = null;

    public static UserInputDialog newInstance(final UserInputDialogListener listener, Bundle bundle) {
        UserInputDialog dialog = new UserInputDialog();
        dialog.mListener = listener;
        // A ComponentCallbacks listener clears the static field, so a later dialog never reports
        // to an earlier client's listener.
        mClientListener = listener instanceof ComponentCallbacks ? null : listener;
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reads title, message, value (empty by default) and password; the arguments come from
        // newInstance.
        Bundle args = getArguments();
        final String title = args.getString("title");
        final String message = args.getString("message");
        final String value = args.getString("value", "");
        final Boolean password = args.getBoolean("password");

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.user_input, null);
        TextView messageView = view.findViewById(R.id.msgTextView);
        messageView.setText(message);

        mInputView = view.findViewById(R.id.inputEditText);
        mInputView.setText(value);
        mInputView.setSingleLine();

        /* For passwords the transformation method and typeface are set
         * again after the input type so the text is masked.
         */
        if (password) {
            mInputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mInputView.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mInputView.setTypeface(Typeface.DEFAULT);
        }
        mInputView.setOnEditorActionListener(editTextListener);

        Button okButton = view.findViewById(R.id.okButton);
        okButton.setOnClickListener(okButtonClick);

        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setIcon(R.drawable.ic_dialog_alert);
        builder.setTitle(title);
        builder.setView(view);

        AlertDialog alertDialog = builder.create();
        // Opens the soft keyboard as soon as the dialog appears.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        return alertDialog;
    }

    private final TextView.OnEditorActionListener editTextListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            // Only the Done action submits; any other editor action gets default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onUserInput();
                return true;
            }
            return false;
        }
    };

    private final View.OnClickListener okButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onUserInput();
        }
    };

    private void onUserInput() {
        String userInput = mInputView.getText().toString().trim();
        // Empty or whitespace-only input, such as "  ", trims to nothing, leaves the dialog open
        // and reports nothing.
        if (userInput.length() == 0) {
            return;
        }

        UserInputDialogListener listener = mListener != null ? mListener : mClientListener;
        if (listener != null) {
            Bundle args = getArguments();
            // The arguments bundle itself is reused, so the listener also gets title, message and
            // password back along with the trimmed value.
            args.putString("value", userInput);
            listener.onUserInput(args);
        }
        // The dialog closes even when no listener is reachable.
        dismiss();
    }

    public interface UserInputDialogListener {
        public void onUserInput(Bundle args);
    }
}
