package com.dalvivik.sra.ui;

import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.EditText;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dalvivik.mobileconnect.R;

/**
 * Base dialog fragment that the user can't cancel, using the app's dialog theme, with helpers for
 * a one-button alert and for password field fonts.
 */
public class SonicDialogFragment extends DialogFragment {
	
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // make dialog non-dismissable
	        setCancelable(false);
	        setStyle(DialogFragment.STYLE_NORMAL, R.style.DalviVik_Theme_Dialog);
	    }
	 
	 protected void showSimpleAlertDialog(int messageId) {
		 // The OK button has a null listener, so it only closes the alert; getActivity must be
		 // non-null, so call this only while attached.
		 new MaterialAlertDialogBuilder(getActivity())
			.setMessage(messageId)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	 }
	 
	 protected void fixPasswordFieldFont(EditText et) {
	    	et.setTypeface(Typeface.DEFAULT);
	 }

	 
}
