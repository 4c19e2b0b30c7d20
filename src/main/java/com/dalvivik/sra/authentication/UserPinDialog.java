/*
 * Dialog fragment that asks for a PIN twice and hands it to a UserPinDialogListener. newInstance
 * stores the listener and message in static fields that onCreateView and the click handlers read,
 * so every instance uses the values from the latest newInstance call. Login, from the button or
 * the confirmation field's editor action, validates the two entries, shows an alert and stays open
 * on failure, and on success dismisses before passing the first field's text to the listener.
 * Cancel hides the soft keyboard, dismisses and notifies the listener.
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

public class UserPinDialog extends SonicDialogFragment {

	private EditText mPinEditText;
	private EditText mPinConfirmEditText;
	
	/**
	 * Static, so these are shared by all instances and survive fragment recreation only as long as
	 * the process does.
	 */
	private static UserPinDialogListener mListener;
	private static String mMessage;

	public static UserPinDialog newInstance(UserPinDialogListener listener, String message) {
		
		mListener = listener;
		mMessage = message;

		return new UserPinDialog();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.sra_user_pin, container, false);

		MaterialToolbar toolbar = (MaterialToolbar) view.findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.sraLogin);

		mPinEditText = (EditText) view.findViewById(R.id.pinEditText);
		mPinConfirmEditText = (EditText) view.findViewById(R.id.pinConfirmEditText);

		fixPasswordFieldFont(mPinEditText);
		fixPasswordFieldFont(mPinConfirmEditText);
		
		TextView messageText = (TextView) view.findViewById(R.id.messageTextView);
		// Shows the message supplied to the latest newInstance call.
		messageText.setText(mMessage);

		Button button = (Button) view.findViewById(R.id.loginButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { onClickLogin(); }
		});

		button = (Button) view.findViewById(R.id.cancelButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { onClickCancel(); }
		});

		// Any editor action on the confirmation field, such as the keyboard's Done key, submits
		// just like the login button. A hardware key submits on key down only.
		mPinConfirmEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A null event comes from a soft-keyboard action; a key-up event is consumed
				// without submitting so one key press submits once.
				if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
					return true;
				}
				onClickLogin();
				return true;
			}
		});

		return view;
	}

	protected void onClickLogin() {

		if (validate()) {
			dismiss();
			if (mListener != null) {
				// The listener is called after dismiss, with the first field's text, which
				// validate has already shown equals the confirmation.
				mListener.onUserPin(this, mPinEditText.getText().toString());
			}
		}
	}

	protected void onClickCancel() {

		// The keyboard doesn't auto-dismiss when the fragment is destroyed, so force it to disappear...
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the PIN field's window token, which is the dialog's window, to hide the keyboard
		// before dismissing.
		imm.hideSoftInputFromWindow(mPinEditText.getWindowToken(), 0);

		dismiss();
		if (mListener != null) {
			mListener.onUserPinCancel(this);
		}
	}

	/**
	 * Validate the PIN and its confirmation
	 * Display message if validation fails
	 * @return <code>true</code> if validated
	 */
	private boolean validate() {

		String pin = mPinEditText.getText().toString();
		String confirm = mPinConfirmEditText.getText().toString();

		// Emptiness is checked before matching, so two empty fields show the missing message
		// rather than the match message.
		if(pin.isEmpty() || confirm.isEmpty()) {
			showSimpleAlertDialog(R.string.sraUserPinValidationErrorMissing);
			return false;
		}

		// Exact, case-sensitive comparison; "1234" and "1234 " fail here.
		if (!pin.equals(confirm)) {
			showSimpleAlertDialog(R.string.sraUserPinValidationErrorMatch);
			return false;
		}

		return true;
	}
}
