/*
 * Turns VPN application items into list rows, each with an icon, a name, an optional description,
 * and either an enable check box or a status icon. createHolder looks up a row's views once into
 * an AppViewHolder. bindHolder then fills those views from the IpcVpnApplicationItem held in the
 * holder's data, so the list must contain only such items. setData only hands the list to the base
 * adapter.
 */
package com.dalvivik.connect.ui.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvivik.connect.net.messages.common.IpcVpnApplicationItem;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.ui.custom.AvListAdapter;
import com.dalvivik.mobileconnect.util.Util;

import java.util.List;

public class AppListAdapter extends AvListAdapter {

	private final Context mCtx;

	public AppListAdapter(final Context ctx, final int layout, final List items) {
		super(ctx, layout, items);

		mCtx = ctx;
	}

	@Override
	public void setData(final List l_appList) {
		super.setData(l_appList);
	}

	@Override
	protected void bindHolder(final AvListAdapter.ViewHolder holder) {
		final AppViewHolder appHolder = (AppViewHolder) holder;
		final IpcVpnApplicationItem app = (IpcVpnApplicationItem) appHolder.data;
		final int storeIcon = Util.getAppStoreIcon(mCtx);
		final Drawable icon = Util.getDrawableFromApplication(mCtx,	app.getID(), storeIcon);

		appHolder.icon.setImageDrawable(icon);
		appHolder.name.setText(app.getName());

		// it's possible for description to be null, so account for it
		final String description = app.getDescription();

		// Whitespace-only text counts as missing, so a description of "  " hides the view just as
		// null does.
		final boolean hasDesc = (description != null) && !description.trim().equals("");

		if (hasDesc) {
			appHolder.desc.setVisibility(View.VISIBLE);
			appHolder.desc.setText(description);
		} else {
			appHolder.desc.setVisibility(View.GONE);
		}
		appHolder.checked.setChecked(app.isEnabled());

		final byte unconfigured = app.getUnconfigured();
		final byte hasRegistrationEntry = app.getHasRegistrationEntry();

		// registration state not reported
		if (unconfigured == -1 || hasRegistrationEntry == -1) {
			// With either state at -1, the row depends on installation: an installed app gets its
			// check box, and any other app gets the block icon.
			if (app.isInstalled()) {
				// Every branch sets the visibility of both the check box and the status icon, so
				// nothing from an earlier bind of the same holder is left over.
				appHolder.checked.setVisibility(View.VISIBLE);
				appHolder.status.setVisibility(View.GONE);
			} else {
				appHolder.checked.setVisibility(View.GONE);
				appHolder.status.setVisibility(View.VISIBLE);
				appHolder.status.setImageResource(R.drawable.ic_block);
			}
		} else {
			// Once both states are reported, the check box is hidden and the icon shows the state.
			// Unconfigured 1 with no entry (0) is an error, any entry (1) is a warning whatever
			// unconfigured is, and the rest, such as 0 and 0, get a check mark.
			appHolder.checked.setVisibility(View.GONE);
			appHolder.status.setVisibility(View.VISIBLE);

			if ((unconfigured == 1) && (hasRegistrationEntry == 0))
                appHolder.status.setImageResource(R.drawable.ic_error);
			else if (hasRegistrationEntry == 1)
			{
                appHolder.status.setImageResource(R.drawable.ic_warning);
            }
            else
            {
                appHolder.status.setImageResource(R.drawable.ic_check);
            }
		}
	}


	@Override
	protected AvListAdapter.ViewHolder createHolder(final View v) {
		final ImageView icon = (ImageView) v.findViewById(R.id.appIcon);
		final TextView name = (TextView) v.findViewById(R.id.appName);
		final TextView desc = (TextView) v.findViewById(R.id.appDesc);
		final ImageView status = (ImageView) v.findViewById(R.id.appStatus);
		final CheckBox checked = (CheckBox) v.findViewById(R.id.appEnabled);

		return new AppViewHolder(icon, name, desc, status, checked);
	}

}
