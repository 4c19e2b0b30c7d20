/*
 * Shows the about screen, filling the version placeholder in the layout's text with the app's
 * version name and version code when the view is created.
 */
package com.dalvivik.mobileconnect.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.util.Util;

public class AboutFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.about, container, false);

		TextView textView = (TextView)v.findViewById(R.id.versionText);
		CharSequence cs = textView.getText();
		// Only the first x.x.x in the text is replaced, so version 1.2.3 with code 45 shows as
		// 1.2.3 (45) in its place.
		textView.setText(((String)cs).replaceFirst("x.x.x", Util.getAppVersion()+" ("+Util.getAppVersionCode()+")"));

		return v;
	}

}
