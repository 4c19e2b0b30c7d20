/*
 * Presents a list dialog of bookmark filter names and hands the chosen index to the
 * ConnectionFragment set as its target. The title and filters travel in the arguments Bundle, so
 * they survive the fragment being recreated.
 */
package com.dalvivik.mobileconnect.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class BookmarksFilterDialog extends DialogFragment {

	public static final String TAG = "BookmarksFilterDialog";

	/**
	 * Call setTargetFragment with a ConnectionFragment before showing the dialog, because the
	 * click handler casts the target to that type.
	 */
	public static BookmarksFilterDialog newInstance(
				String title,
				String[] filters
			 ) {
		BookmarksFilterDialog fragment = new BookmarksFilterDialog();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putStringArray("filters", filters);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = getArguments().getString("title");
		String[] filters = getArguments().getStringArray("filters");

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
		builder.setTitle(title);
		builder.setItems(filters, new DialogInterface.OnClickListener() {
			// which is the position in the filters array, so choosing the second entry passes 1 to
			// setBookmarksFilter.
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((ConnectionFragment)getTargetFragment()).setBookmarksFilter(which);
				dialog.dismiss();
			}
		});

		return builder.create();
	}
}
