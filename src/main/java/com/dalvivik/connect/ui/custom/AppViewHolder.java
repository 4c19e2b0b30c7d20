/*
 * Holds the five views of one application row, found once by AppListAdapter.createHolder. The
 * fields are package-private so that AppListAdapter, in the same package, can read them directly.
 */
package com.dalvivik.connect.ui.custom;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvivik.mobileconnect.ui.custom.AvListAdapter;

public class AppViewHolder extends AvListAdapter.ViewHolder {

	ImageView icon;
	TextView name;
	TextView desc;
	ImageView status;
	CheckBox checked;
	
	public AppViewHolder(final ImageView icon, final TextView name, final TextView desc,
			final ImageView status, final CheckBox checked) {
		super();
		
		this.icon = icon;
		this.name = name;
		this.desc = desc;
		this.status = status;
		this.checked = checked;
	}

}
