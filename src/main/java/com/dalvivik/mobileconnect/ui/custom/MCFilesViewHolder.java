package com.dalvivik.mobileconnect.ui.custom;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the icon, title and description views of one file row.
 */
public class MCFilesViewHolder extends AvListAdapter.ViewHolder
{
    ImageView icon;
    TextView title;
    TextView desc;

    public MCFilesViewHolder(ImageView icon, TextView title, TextView desc) {
        this.icon = icon;
        this.title = title;
        this.desc = desc;
    }
}
