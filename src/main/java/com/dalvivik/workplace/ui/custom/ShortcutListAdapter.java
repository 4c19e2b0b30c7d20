/*
 * Supplies the list rows for link shortcuts, picking each row's icon from the link's type and from
 * the helper-app choices stored in the default SharedPreferences. The constructor resolves every
 * icon once, through the get*Icon methods with ICON_CURRENT, so that bindHolder only selects among
 * cached drawables. The preference keys "httpApp", "httpsApp", "rdpApp", "vncApp", "sshApp" and
 * "telnetApp" hold numeric strings that the icon, summary and string-id helpers all read with 1 as
 * the default. The getAll*Icons methods return one drawable per numbered choice, at index choice
 * minus one. Only the HTML5 toggles are reread on each bind.
 */
package com.dalvivik.workplace.ui.custom;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.ui.custom.AvListAdapter;
import com.dalvivik.mobileconnect.ui.custom.MCFilesEntry;
import com.dalvivik.mobileconnect.util.Util;
import com.dalvivik.workplace.links.ILinkConstants;
import com.dalvivik.workplace.links.ILinkItem;

import java.util.List;


/**
 * Subclass of AvListAdapter: createHolder builds a ShortcutViewHolder from a row view, and
 * bindHolder fills it from the ILinkItem stored in the holder's data.
 */
public class ShortcutListAdapter extends AvListAdapter {

	private static final String TAG = "ShortcutListAdapter";

	/**
	 * These values match the itemType argument of getHttpSummary and getHttpsSummary: 0 returns
	 * the bare browser label and 1 returns the label followed by a settings hint.
	 */
	public static final int BROWSER_SUMMARY_STRING = 0;
	public static final int BROWSER_ENTRY_STRING = 1;

	/**
	 * Any choice of 0 or less passed to the get*Icon methods makes them use the stored preference
	 * instead of a caller-chosen option.
	 */
	public static final int ICON_CURRENT = 0;
	/**
	 * Icon for HTTP
	 */
	private final Drawable mIconHttp;
	/**
	 * Icon for HTTPS
	 */
	private final Drawable mIconHttps;
	/**
	 * Icon for use built in browser
	 */
	private final Drawable mIconInApp;
	/**
	 * Icon for SMB
	 */
	private final Drawable mIconSmb;
	/**
	 * Icon for RDP
	 */
	private final Drawable mIconRdp;
	/**
	 * Icon for Citrix
	 */
	private final Drawable mIconCitrix;
	/**
	 * Icon for VMware
	 */
	private final Drawable mIconVMware;
	/**
	 * Icon for VNC
	 */
	private final Drawable mIconVnc;
	/**
	 * Icon for Telnet
	 */
	private final Drawable mIconTelnet;
	/**
	 * Icon for SSH
	 */
	private final Drawable mIconSsh;
	/**
	 * Icon for external apps
	 */
	private final Drawable mIconCustom;
	/**
	 * Icon for HTML5 RDP
	 */
	private final Drawable mIconHTML5Rdp;
	/**
	 * Icon for HTML5 VNC
	 */
	private final Drawable mIconHTML5Vnc;
	/**
	 * Icon for HTML5 Telnet
	 */
	private final Drawable mIconHTML5Telnet;
	/**
	 * Icon for HTML5 SSH
	 */
	private final Drawable mIconHTML5Ssh;

	/**
	 * Kept because bindHolder has no Context parameter, yet it needs one to read the HTML5
	 * preferences and to load file-type drawables.
	 */
	private final Context mCtx;

	/**
	 * The Logger
	 */
	private final Logger mLogger = Logger.getInstance();

	/**
	 * Icons depend on preferences and installed apps only at this point, so a later change of
	 * helper app shows up only in a newly built adapter. The two client icons with no helper
	 * method are looked up by package name, with Util.getAppStoreIcon's resource id passed
	 * alongside.
	 */
	public ShortcutListAdapter(final Context ctx, int resource,
			final List items) {
		super(ctx, resource, items);
		mCtx = ctx;
		mLogger.logDebug(TAG, "Setting Icons");
		mIconHttp = getHttpIcon(ctx, ICON_CURRENT);
		mIconHttps = getHttpsIcon(ctx, ICON_CURRENT);
		mIconInApp = ContextCompat.getDrawable(ctx, R.drawable.ic_inappbrowser);
		mIconSmb = ContextCompat.getDrawable(ctx, R.drawable.fileicon_folder);

		mIconRdp = getRdpIcon(ctx, ICON_CURRENT);
		mIconCitrix = Util.getDrawableFromApplication(ctx,
				"com.citrix.Receiver", Util.getAppStoreIcon(ctx));
		mIconVMware = Util.getDrawableFromApplication(ctx,
				"com.vmware.view.client.android", Util.getAppStoreIcon(ctx));
		mIconVnc = getVncIcon(ctx, ICON_CURRENT);
		mIconTelnet = getTelnetIcon(ctx, ICON_CURRENT);
		mIconSsh = getSshIcon(ctx, ICON_CURRENT);

		mIconCustom = ContextCompat.getDrawable(ctx, R.drawable.ic_externalapp);

		mIconHTML5Rdp = ContextCompat.getDrawable(ctx, R.drawable.ic_html5rdpicon);
		mIconHTML5Vnc = ContextCompat.getDrawable(ctx, R.drawable.ic_html5vncicon);
		mIconHTML5Telnet = ContextCompat.getDrawable(ctx, R.drawable.ic_html5telneticon);
		mIconHTML5Ssh = ContextCompat.getDrawable(ctx, R.drawable.ic_html5sshicon);
	}

	/**
	 * PackageManager.getPackageInfo throws NameNotFoundException for a package that is not
	 * installed, so that exception is the signal for false.
	 */
	private boolean isAppInstalled(final Context ctx, final String pkgname) {
		final PackageManager pm = ctx.getPackageManager();
		try {
			pm.getPackageInfo(pkgname, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (final PackageManager.NameNotFoundException re1) {
			return false;
		}
	}

	/**
	 * Probes two browser packages in turn. The ic_browser drawable is returned only when the first
	 * package is absent and the second is present; every other case yields ic_chrome.
	 */
	private Drawable getDefaultWebIcon(Context ctx) {
		Drawable drawable;
		if (isAppInstalled(ctx, "com.android.chrome")) {
			drawable = ContextCompat.getDrawable(ctx, R.drawable.ic_chrome);
		} else if (isAppInstalled(ctx, "com.google.android.browser")) {
			drawable = ContextCompat.getDrawable(ctx, R.drawable.ic_browser);
		} else {
			drawable = ContextCompat.getDrawable(ctx, R.drawable.ic_chrome);
		}
		return drawable;
	}

	/**
	 * Choice 2 gives the built-in browser icon. Choice 1 asks the PackageManager which activity
	 * would open a plain http URL and uses that app's icon. Any other choice, or a failed lookup,
	 * falls through to getDefaultWebIcon, so the result is never null from this method's own
	 * branches.
	 */
	public Drawable getHttpIcon(final Context context, int currentChoice) {
		Drawable icon = null;
		int iconId = R.drawable.ic_chrome;
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		int pref = 1;
		try {
			// A stored value that is not a number makes parseInt throw, and a non-string value
			// under the key makes getString throw. Both are caught, so pref stays 1 (system
			// default browser).
			pref = Integer.parseInt(sharedPref.getString("httpApp", "1"));
		}
		catch (Exception e) {

		}

		// Example: getHttpIcon(ctx, 0) with "httpApp" set to "2" switches on 2 and returns the
		// in-app icon, while getHttpIcon(ctx, 1) ignores the preference entirely.
		if(currentChoice <= 0) {
			currentChoice = pref;
		}
		switch(currentChoice) {
			case 2:
				// built-in browser
				iconId = R.drawable.ic_inappbrowser;
				icon = ContextCompat.getDrawable(context, iconId);
				break;
			case 1:
				// system default browser
				final Intent defIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1"));
				if (context != null) {
					final PackageManager pm = context.getPackageManager();
					ResolveInfo info = pm.resolveActivity(defIntent, 0);
					if (info != null) {
						mLogger.logDebug(
								TAG,
								"preferred HTTP browser: "
										+ info.activityInfo.packageName);
						// When several browsers exist and none is set as default, the platform's
						// chooser answers the resolve with package "android". Its icon would be
						// meaningless, so icon stays null and the generic web icon is used.
						if (!info.activityInfo.packageName
								.equalsIgnoreCase("android")) {
							icon = Util.getDrawableFromApplication(context,
									info.activityInfo.packageName, R.drawable.ic_chrome);
						}
					}
				}
				break;
		}

		if(icon == null) {
			icon = getDefaultWebIcon(context);
		}
		return icon;
	}

	/**
	 * Mirrors getHttpIcon but reads "httpsApp" and resolves an https intent, because a device can
	 * route the two schemes to different browsers. Keep the two methods in step when changing
	 * either.
	 */
	public Drawable getHttpsIcon(final Context context, int currentChoice) {
		Drawable icon = null;
		int iconId = R.drawable.ic_chrome;
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		int pref = 1;
		try {
			pref = Integer.parseInt(sharedPref.getString("httpsApp", "1"));
		}
		catch (Exception e) {

		}

		if(currentChoice <= 0) {
			currentChoice = pref;
		}

		switch(currentChoice) {
			case 2:
				// built-in browser
				iconId = R.drawable.ic_inappbrowser;
				icon = ContextCompat.getDrawable(context, iconId);
				break;
			case 1:
				// system default browser
				final Intent defIntent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://127.0.0.1"));
				if (context != null) {
					final PackageManager pm = context.getPackageManager();
					final ResolveInfo info = pm
							.resolveActivity(defIntent, 0);
					if (info != null) {
						mLogger.logDebug(
								TAG,
								"preferred HTTPS browser: "
										+ info.activityInfo.packageName);
						if (!info.activityInfo.packageName
								.equalsIgnoreCase("android")) {
							icon = Util.getDrawableFromApplication(context,
									info.activityInfo.packageName, R.drawable.ic_chrome);
						}
					}
				}
				break;
		}

		if(icon == null) {
			icon = getDefaultWebIcon(context);
		}
		return icon;
	}

	/*
		0==title, 1==message
	 */
	public String getHttpSummary(final Context context, int itemType) {
		String summary = null;
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		int pref = 1;
		try {
			pref = Integer.parseInt(sharedPref.getString("httpApp", "1"));
		}
		catch (Exception e) {

		}

		switch (pref) {
			case 2:
				summary = "Mobile Connect Secure Web Browser";
				break;
			case 1:
				CharSequence publicHttpBrows = null;
				Intent defBrowseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1"));
				if (context != null) {
					PackageManager pm = context.getPackageManager();
					ResolveInfo info = pm.resolveActivity(defBrowseIntent, 0);
					if (info != null) {
						info.activityInfo.applicationInfo.loadLabel(pm);
						if (!info.activityInfo.packageName.equalsIgnoreCase("android")) {
							if(itemType == 0) {
								publicHttpBrows = info.activityInfo.applicationInfo.loadLabel(pm);
							}
							else{
								final String appName = (String) info.activityInfo.applicationInfo.loadLabel(pm);
								publicHttpBrows = appName + " - Manage via Android Settings";
							}
						}
					}
				}
				if (publicHttpBrows != null) {
					summary = (String)publicHttpBrows;
				}
				break;
		}
		// This is reached for unknown choices, an unresolved intent, or the chooser result. The
		// string resource is picked by itemType the same way as the label form.
		if (summary == null) {
			if(itemType == 0) {
				summary = context.getString(R.string.browser_on_launch);
			}
			else{
				summary = context.getString(R.string.browser_no_default_message);
			}
		}
		return summary;
	}

	/*
	0==title, 1==message
	*/
	public String getHttpsSummary(final Context context, int itemType) {
		String summary = null;
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		int pref = 1;
		try {
			pref = Integer.parseInt(sharedPref.getString("httpsApp", "1"));
		}
		catch (Exception e) {

		}

		switch (pref) {
			case 2:
				summary = "Mobile Connect Secure Web Browser";
				break;
			case 1:
				CharSequence publicHttpsBrows = null;
				Intent defBrowseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://127.0.0.1"));
				if (context != null) {
					PackageManager pm = context.getPackageManager();
					ResolveInfo info = pm.resolveActivity(defBrowseIntent, 0);
					if (info != null) {
						info.activityInfo.applicationInfo.loadLabel(pm);
						if (!info.activityInfo.packageName.equalsIgnoreCase("android")) {
							if(itemType == 0) {
								publicHttpsBrows = info.activityInfo.applicationInfo.loadLabel(pm);
							}
							else{
								final String appName = (String) info.activityInfo.applicationInfo.loadLabel(pm);
								publicHttpsBrows = appName + " - Manage via Android Settings";
							}
						}
					}
				}
				if (publicHttpsBrows != null) {
					summary = (String)publicHttpsBrows;
				}
				break;
		}
		if (summary == null) {
			if(itemType == 0) {
				summary = context.getString(R.string.browser_on_launch);
			}
			else{
				summary = context.getString(R.string.browser_no_default_message);
			}
		}
		return summary;
	}

	/**
	 * Choices 1 to 5 each name one client package whose icon is fetched together with the
	 * app-store resource id. Any other choice returns the app-store drawable directly, without a
	 * package lookup. The numbering matches getRdpSummaryStringId and the slots of getAllRdpIcons.
	 */
	public Drawable getRdpIcon(final Context context, int currentChoice) {
		Drawable icon = null;
		String iconpkg = "";
		int iconId = Util.getAppStoreIcon(context);
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		int pref = 1;
		try {
			pref = Integer.parseInt(sharedPref.getString("rdpApp", "1"));
		}
		catch (Exception e) {

		}

		if(currentChoice <= 0) {
			currentChoice = pref;
		}
		switch (currentChoice) {
			case 1:
				iconpkg = "com.microsoft.rdc.androidx";
				break;
			case 2:
				iconpkg = "com.tux.client";
				break;
			case 3:
				iconpkg = "org.toremote.rdpdemo";
				break;
			case 4:
				iconpkg = "org.toremote.serversmanager";
				break;
			case 5:
				iconpkg = "com.toremote.serversmanager";
				break;
			default:
				return ContextCompat.getDrawable(context, iconId);
		}
		icon = Util.getDrawableFromApplication(context, iconpkg, iconId);

		return icon;
	}

	/**
	 * Choice 1 selects the bundled viewer drawable, and any other choice selects the app-store
	 * drawable. The bundled one is shown only if Util.isApplicationInstalled finds the viewer's
	 * package and activity; otherwise the app-store drawable is returned regardless of choice.
	 */
	public Drawable getVncIcon(final Context context, int currentChoice) {
		Drawable icon = null;
		int iconId = Util.getAppStoreIcon(context);
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		int pref = 1;
		try {
			pref = Integer.parseInt(sharedPref.getString("vncApp", "1"));
		}
		catch (Exception e) {

		}

		if(currentChoice <= 0) {
			currentChoice = pref;
		}
		switch (currentChoice) {
			case 1:
				iconId = R.drawable.ic_android_real_vnc_viewer;
				break;
			default:
				iconId = Util.getAppStoreIcon(context);
				break;
		}
		boolean isInstalled = Util.isApplicationInstalled("com.realvnc.viewer.android", "com.realvnc.viewer.android.app.DesktopActivity", context);

		if (isInstalled) {
			icon = ContextCompat.getDrawable(context, iconId);
		}
		else{
			icon = ContextCompat.getDrawable(context, Util.getAppStoreIcon(context));
		}
		return icon;
	}

	/**
	 * Choices 1 to 3 map to client packages in the same order as getSshSummaryStringId and
	 * getAllSshIcons. Anything else returns the app-store drawable without a lookup.
	 */
	public Drawable getSshIcon(final Context context, int currentChoice) {
		Drawable icon = null;
		String iconpkg = "";
		int iconId = Util.getAppStoreIcon(context);
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		int pref = 1;
		try {
			pref = Integer.parseInt(sharedPref.getString("sshApp", "1"));
		}
		catch (Exception e) {

		}

		if(currentChoice <= 0) {
			currentChoice = pref;
		}
		switch (currentChoice) {
			case 1:
				iconpkg = "org.connectbot";
				break;
			case 2:
				iconpkg = "com.sonelli.juicessh";
				break;
			case 3:
				iconpkg = "com.server.auditor.ssh.client";
				break;
			default:
				return ContextCompat.getDrawable(context, iconId);
		}
		icon = Util.getDrawableFromApplication(context, iconpkg, iconId);
		return icon;
	}

	/**
	 * Uses the same first two packages as the SSH choices, so telnet choice 1 or 2 shows the same
	 * app icon as SSH choice 1 or 2.
	 */
	public Drawable getTelnetIcon(final Context context, int currentChoice) {
		Drawable icon = null;
		String iconpkg = "";
		int iconId = Util.getAppStoreIcon(context);
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		int pref = 1;
		try {
			pref = Integer.parseInt(sharedPref.getString("telnetApp", "1"));
		}
		catch (Exception e) {

		}

		if(currentChoice <= 0) {
			currentChoice = pref;
		}

		switch (currentChoice) {
			case 1:
				iconpkg = "org.connectbot";
				break;
			case 2:
				iconpkg = "com.sonelli.juicessh";
				break;
			default:
				return ContextCompat.getDrawable(context, iconId);
		}

		icon = Util.getDrawableFromApplication(context, iconpkg, iconId);
		return icon;
	}

	/**
	 * Maps the stored "rdpApp" choice to a display string resource. Values outside 1 to 5,
	 * including unparsable ones after they default to 1, behave as follows: unparsable becomes
	 * msrdp, and a parsed out-of-range number becomes generic_error.
	 */
	public int getRdpSummaryStringId(final Context context) {
		int stringId = R.string.msrdp;
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		int pref = 1;
		try {
			pref = Integer.parseInt(sharedPref.getString("rdpApp", "1"));
		}
		catch (Exception e) {

		}

		switch (pref) {
			case 1:
				stringId = R.string.msrdp;
				break;
			case 2:
				stringId = R.string.rdp2xclient;
				break;
			case 3:
				stringId = R.string.remoterdplite;
				break;
			case 4:
				stringId = R.string.remoterdp;
				break;
			case 5:
				stringId = R.string.remoterdpenterprise;
				break;
			default:
				stringId = R.string.generic_error;
				break;
		}
		return stringId;
	}

	/**
	 * Only choice 1 has a name; every other stored number maps to generic_error, which matches
	 * getVncIcon treating those choices as the app-store case.
	 */
	public int getVncSummaryStringId(final Context context) {
		int stringId = R.string.androidrealvncviewer;
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		int pref = 1;
		try {
			pref = Integer.parseInt(sharedPref.getString("vncApp", "1"));
		}
		catch (Exception e) {

		}

		switch (pref) {
			case 1:
				stringId = R.string.androidrealvncviewer;
				break;
			default:
				stringId = R.string.generic_error;
				break;
		}
		return stringId;
	}

	/**
	 * Numbering matches getSshIcon: 1, 2 and 3 name the three clients, and any other parsed number
	 * yields generic_error.
	 */
	public int getSshSummaryStringId(final Context context) {
		int stringId = R.string.connectbot;
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		int pref = 1;
		try {
			pref = Integer.parseInt(sharedPref.getString("sshApp", "1"));
		}
		catch (Exception e) {

		}

		switch (pref) {
			case 1:
				stringId = R.string.connectbot;
				break;
			case 2:
				stringId = R.string.juicessh;
				break;
			case 3:
				stringId = R.string.termius;
				break;
			default:
				stringId = R.string.generic_error;
				break;
		}
		return stringId;
	}

	/**
	 * Numbering matches getTelnetIcon's two clients; any other parsed number yields generic_error.
	 */
	public int getTelnetSummaryStringId(final Context context) {
		int stringId = R.string.connectbot;
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		int pref = 1;
		try {
			pref = Integer.parseInt(sharedPref.getString("telnetApp", "1"));
		}
		catch (Exception e) {

		}

		switch (pref) {
			case 1:
				stringId = R.string.connectbot;
				break;
			case 2:
				stringId = R.string.juicessh;
				break;
			default:
				stringId = R.string.generic_error;
				break;
		}
		return stringId;
	}

	@Override
	public void setData(List items) {
		super.setData(items);
	}

	/**
	 * Exact type equality is tested first, then the bit masks in the order CIFS, WEB, FS,
	 * REMOTE_DESKTOP, HAM. A type carrying several mask bits therefore gets the first matching
	 * branch, so reordering these tests changes icons. When nothing matches, the row keeps
	 * mIconHttp.
	 */
	@Override
	protected void bindHolder(final ViewHolder aHolder) {

		final ShortcutViewHolder holder = (ShortcutViewHolder) aHolder;

		final ILinkItem item = (ILinkItem) holder.data;

		// The views are left as they were, so a reused row can still show the previous item's icon
		// and text.
		if (item == null) {
			mLogger.logWarn(TAG, "item null");
			return;
		}
		// These are read on every bind, so the HTML5 toggles take effect without rebuilding the
		// adapter, unlike the cached native-client icons.
		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
		Drawable iconDrawable = mIconHttp;

		int type = item.getType();
		final boolean isBuiltinBrowser = item.isUseBuiltInBrowser();
		if (type == ILinkConstants.TYPE_HTTP) {
			// getForceInApp is a string that counts as set whenever it contains "true" anywhere.
			iconDrawable = (item.getForceInApp() != null && item.getForceInApp().contains("true") ? mIconInApp : mIconHttp);
		} else if (type == ILinkConstants.TYPE_HTTPS) {
			iconDrawable = (item.getForceInApp() != null && item.getForceInApp().contains("true") ? mIconInApp : mIconHttps);
		} else if (type == ILinkConstants.TYPE_HTML5) {
			// HTML5 link
			if (item.getTypeStr().contains("RDP")) {
				iconDrawable = (sharedPrefs.getBoolean("rdpHTML5Enabled", true)) ? mIconHTML5Rdp : mIconRdp;
			}
			else if (item.getTypeStr().contains("VNC")) {
				iconDrawable = (sharedPrefs.getBoolean("vncHTML5Enabled", true)) ? mIconHTML5Vnc : mIconVnc;
			}
			else if (item.getTypeStr().contains("SSH")) {
				iconDrawable = (sharedPrefs.getBoolean("sshHTML5Enabled", true)) ? mIconHTML5Ssh : mIconSsh;
			}
			else if (item.getTypeStr().contains("Telnet")) {
				iconDrawable = (sharedPrefs.getBoolean("telnetHTML5Enabled", true)) ? mIconHTML5Telnet : mIconTelnet;
			}
			else {
				iconDrawable = mIconHttps;
				mLogger.logInfo(TAG, "Unhandled HTML5 type: " + item.getTypeStr());
			}
		} else if (type == ILinkConstants.TYPE_CUSTOM) {
			iconDrawable = mIconCustom;
		} else if (type == ILinkConstants.TYPE_RDP) {
			iconDrawable = mIconRdp;
		} else if (type == ILinkConstants.TYPE_CITRIX) {
			iconDrawable = mIconCitrix;
		} else if (type == ILinkConstants.TYPE_VNC) {
			iconDrawable = mIconVnc;
		} else if (type == ILinkConstants.TYPE_TELNET) {
			iconDrawable = mIconTelnet;
		} else if (type == ILinkConstants.TYPE_SSH) {
			iconDrawable = mIconSsh;
		} else if ((type & ILinkConstants.TYPE_CIFS) == ILinkConstants.TYPE_CIFS) {
			// file link
			String url = item.getURL();
			url = url.replace('\\', '/');
			if (!url.contains("/")) {
				url += '/';
			}
			int imgId = MCFilesEntry.getIcon(url);
			iconDrawable = ContextCompat.getDrawable(mCtx, imgId);
		} else if ((type & ILinkConstants.TYPE_WEB) == ILinkConstants.TYPE_WEB) {
			if (isBuiltinBrowser) {
				iconDrawable = mIconInApp;
			} else {
				Uri uri = Uri.parse(item.getURL());
				if (uri != null) {
					String scheme = uri.getScheme();
					if (scheme != null && scheme.equalsIgnoreCase("https")) {
						iconDrawable = mIconHttps;
					} else {
						iconDrawable = mIconHttp;
					}
				}
			}
		} else if ((type & ILinkConstants.TYPE_FS) == ILinkConstants.TYPE_FS) {
			iconDrawable = mIconSmb;
		} else if ((type & ILinkConstants.TYPE_REMOTE_DESKTOP) == ILinkConstants.TYPE_REMOTE_DESKTOP) {
			String url = item.getURL();
			if (url.startsWith("rdp")) {
				iconDrawable = (isBuiltinBrowser) ? mIconHTML5Rdp : mIconRdp;
			}
			else if (url.startsWith("citrix")) {
				iconDrawable = mIconCitrix;
			}
			else if (url.startsWith("vmware")) {
				iconDrawable = mIconVMware;
			}
			else if (url.startsWith("vnc")) {
				iconDrawable = (isBuiltinBrowser) ? mIconHTML5Vnc : mIconVnc;
			}
		} else if ((type & ILinkConstants.TYPE_HAM) == ILinkConstants.TYPE_HAM) {
			String url = item.getURL();
			if (url.startsWith("ssh"))
				iconDrawable = (isBuiltinBrowser) ? mIconHTML5Ssh : mIconSsh;
			else if (url.startsWith("telnet"))
				iconDrawable = (isBuiltinBrowser) ? mIconHTML5Telnet : mIconTelnet;
		}

		holder.icon.setImageDrawable(iconDrawable);
		holder.title.setText(item.getTitle());
		String desc = item.getDescription();
		// A blank or whitespace-only description hides the view instead of leaving an empty line,
		// and a real one makes it visible again on a reused row.
		if (desc == null || desc.trim().isEmpty()) {
			holder.desc.setVisibility(View.GONE);
		} else {
			holder.desc.setVisibility(View.VISIBLE);
			holder.desc.setText(desc);
		}

	}

	@Override
	protected ViewHolder createHolder(final View aView) {
		ImageView img = (ImageView) aView.findViewById(R.id.pLinkIcon);
		TextView title = (TextView) aView.findViewById(R.id.pLinkTitle);
		TextView desc = (TextView) aView.findViewById(R.id.pLinkDesc);
		return new ShortcutViewHolder(img, title, desc);
	}

	/**
	 * Index 0 is the system-default browser icon and index 1 the built-in browser icon, matching
	 * choices 1 and 2 of getHttpIcon minus one.
	 */
	public Drawable[] getAllHttpIcons(final Context context) {
		int nBuiltin = 2;
		Drawable[] files = new Drawable[nBuiltin];
		for (int i = 0; i < nBuiltin; i++) {
			switch (i) {
				case 0:
					files[i] = getDefaultWebIcon(context);
					break;
				case 1:
					files[i] = ContextCompat.getDrawable(context, R.drawable.ic_inappbrowser);
					break;
			}
		}

		return files;
	}

	/**
	 * Same two entries as getAllHttpIcons, ordered like getHttpsIcon's choices 1 and 2.
	 */
	public Drawable[] getAllHttpsIcons(final Context context) {
		int nBuiltin = 2;
		Drawable[] files = new Drawable[nBuiltin];
		for (int i = 0; i < nBuiltin; i++) {
			switch (i) {
				case 0:
					files[i] = getDefaultWebIcon(context);
					break;
				case 1:
					files[i] = ContextCompat.getDrawable(context, R.drawable.ic_inappbrowser);
					break;
			}
		}

		return files;
	}

	/**
	 * Slot i-1 holds the icon for RDP choice i. Choices 1 and 2 each pass their own package and
	 * bundled drawable, while choices 3 to 5 all use one package and one bundled drawable.
	 */
	public Drawable[] getAllRdpIcons(final Context context) {
		String iconpkg = "";
		int iconId = Util.getAppStoreIcon(context);

		int nBuiltin = 5;
		Drawable[] files = new Drawable[nBuiltin];
		for (int i = 1; i <= nBuiltin; i++) {

			switch (i) {
				case 1:
					iconpkg = "com.microsoft.rdc.androidx";
					iconId = R.drawable.ic_msrdp;
					files[i - 1] = Util.getDrawableFromApplication(context, iconpkg, iconId);
					break;
				case 2:
					iconpkg = "com.tux.client";
					iconId = R.drawable.ic_2x_rdp;
					files[i - 1] = Util.getDrawableFromApplication(context, iconpkg, iconId);
					break;
				case 3:
				case 4:
				case 5:
					files[i - 1] = Util.getDrawableFromApplication(context, "org.toremote.rdpdemo", R.drawable.ic_remote_rdp_lite);
					break;
				default:
					files[i - 1] = ContextCompat.getDrawable(context, Util.getAppStoreIcon(context));
					break;
			}
		}
		return files;
	}

	/**
	 * Slot 0 (choice 1) is always the bundled viewer drawable, and slot 1 is the app-store
	 * drawable, standing for every other choice.
	 */
	public Drawable[] getAllVncIcons(final Context context) {
		int iconId = Util.getAppStoreIcon(context);
		int nBuiltin = 2;
		Drawable[] files = new Drawable[nBuiltin];
		for (int i = 1; i <= nBuiltin; i++) {

			switch (i) {
				case 1:
					boolean isInstalled = Util.isApplicationInstalled("com.realvnc.viewer.android", "com.realvnc.viewer.android.app.DesktopActivity", context);

					if (isInstalled) {
						files[i - 1] = ContextCompat.getDrawable(context, R.drawable.ic_android_real_vnc_viewer);
					}
					else{
						files[i - 1] = ContextCompat.getDrawable(context, R.drawable.ic_android_real_vnc_viewer);
					}
					break;
				default:
					files[i - 1] = ContextCompat.getDrawable(context, iconId);
					break;
			}
		}
		return files;
	}

	/**
	 * Three slots for SSH choices 1 to 3, each passing the client's package together with its
	 * bundled drawable id.
	 */
	public Drawable[] getAllSshIcons(final Context context) {
		String iconpkg = "";
		int iconId = 0;
		int nBuiltin = 3;
		Drawable[] files = new Drawable[nBuiltin];
		for (int i = 1; i <= nBuiltin; i++) {

			switch (i) {
				case 1:
					iconpkg = "org.connectbot";
					iconId = R.drawable.ic_connectbot;
					files[i - 1] = Util.getDrawableFromApplication(context, iconpkg, iconId);
					break;
				case 2:
					iconpkg = "com.sonelli.juicessh";
					iconId = R.drawable.ic_juicessh;
					files[i - 1] = Util.getDrawableFromApplication(context, iconpkg, iconId);
					break;
				case 3:
					iconpkg = "com.server.auditor.ssh.client";
					iconId = R.drawable.ic_termius;
					files[i - 1] = Util.getDrawableFromApplication(context, iconpkg, iconId);
					break;
				default:
					iconId = Util.getAppStoreIcon(context);
					files[i - 1] = ContextCompat.getDrawable(context, iconId);
					break;
			}
		}
		return files;
	}

	/**
	 * Two slots for telnet choices 1 and 2, using the same packages and drawables as the first two
	 * SSH slots.
	 */
	public Drawable[] getAllTelnetIcons(final Context context) {
		String iconpkg = "";
		int iconId = 0;
		int nBuiltin = 2;
		Drawable[] files = new Drawable[nBuiltin];
		for (int i = 1; i <= nBuiltin; i++) {

			switch (i) {
				case 1:
					iconpkg = "org.connectbot";
					iconId = R.drawable.ic_connectbot;
					files[i - 1] = Util.getDrawableFromApplication(context, iconpkg, iconId);
					break;
				case 2:
					iconpkg = "com.sonelli.juicessh";
					iconId = R.drawable.ic_juicessh;
					files[i - 1] = Util.getDrawableFromApplication(context, iconpkg, iconId);
					break;
				default:
					iconId = Util.getAppStoreIcon(context);
					files[i - 1] = ContextCompat.getDrawable(context, iconId);
					break;
			}
		}
		return files;
	}

	/**
	 * A single-slot array, because this client type has no numbered choices; the package lookup is
	 * given the bundled ic_citrix id.
	 */
	public Drawable[] getAllCitrixIcons(final Context context) {
		Drawable drawable = Util.getDrawableFromApplication(context, "com.citrix.Receiver", R.drawable.ic_citrix);
		return new Drawable[] {drawable};
	}

	/**
	 * Single-slot array like getAllCitrixIcons, passing the client's package and the bundled
	 * ic_vmware id.
	 */
	public Drawable[] getAllVMwareIcons(final Context context) {
		Drawable drawable = Util.getDrawableFromApplication(context, "com.vmware.view.client.android", R.drawable.ic_vmware);
		return new Drawable[] {drawable};
	}
}
