/*
 * Shows a two-button confirmation built from the title, message and button labels in the arguments
 * bundle, and reports the choice with that bundle to a listener. The listener sits in a static
 * field, so the latest newInstance call wins for every instance. Each instance also keeps its own
 * reference and, on destroy, clears the static one only if it still matches.
 */
package com.dalvivik.workplace.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ConfirmDialog extends DialogFragment {
	public static final String TAG = "ConfirmDialog";

	/**
	 * Both buttons call this static field, not the instance one.
	 */
	private static ConfirmDialogListener mListener;

	/** Listener this instance was shown with; used to release the shared one when it goes away. */
	private ConfirmDialogListener mInstanceListener;

	public static ConfirmDialog newInstance(ConfirmDialogListener listener, Bundle bundle) {
		mListener = listener;

		ConfirmDialog dialog = new ConfirmDialog();
		dialog.mInstanceListener = listener;
		dialog.setArguments(bundle);

		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A recreated fragment has no instance listener, so it adopts the shared one; onDestroy
		// can then still clear it.
		if (mInstanceListener == null) {
			mInstanceListener = mListener;
		}

		Bundle bundle = getArguments();

		String title = bundle.getString("title");
		String message = bundle.getString("message");
		String okButton = bundle.getString("okButton");
		String cancelButton = bundle.getString("cancelButton");

		AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity())
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mListener != null) {
							mListener.onConfirm(bundle);
						}
					}
				});

		builder.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();

				if (mListener != null) {
					mListener.onCancel(bundle);
				}
			}
		});

		return builder.create();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mListener == mInstanceListener) {
			mListener = null;
		}
		mInstanceListener = null;
	}

	public interface ConfirmDialogListener {
		void onConfirm(Bundle bundle);

		void onCancel(Bundle bundle);
	}
}
