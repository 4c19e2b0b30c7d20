package com.dalvivik.workplace.ui.custom;

import android.widget.ImageView;
import android.widget.TextView;

import com.dalvivik.mobileconnect.ui.custom.AvListAdapter;

/**
 * Holds the icon, title and description views of one shortcut row.
 */
public class ShortcutViewHolder extends AvListAdapter.ViewHolder {

	ImageView icon;
	TextView title;
	TextView desc;

	public ShortcutViewHolder(final ImageView icon, final TextView title, final TextView desc) {
		super();

		this.icon = icon;
		this.title = title;
		this.desc = desc;
	}

}
