/*
 * Shows a titled, read-only list of version strings in an alert dialog. newInstance stores the
 * list in the fragment arguments under "versions" so that onCreateDialog can read it back,
 * including after the system recreates the fragment.
 */
package com.dalvivik.connect.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;

import com.dalvivik.mobileconnect.R;

import java.util.ArrayList;

public class AppVersionDialog extends DialogFragment {

  public static final String TAG = "AppVersionDialog";

  public static AppVersionDialog newInstance(ArrayList<String> versions) {

    AppVersionDialog dialog = new AppVersionDialog();
    Bundle args = new Bundle();

    args.putStringArrayList("versions", versions);

    dialog.setArguments(args);

    return dialog;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    ArrayList<String> versions = getArguments().getStringArrayList("versions");

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.versions_title);
    // No item listener is given, so each row only displays one string from the argument list.
    builder.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, versions), null);

    return builder.create();
  }
}
