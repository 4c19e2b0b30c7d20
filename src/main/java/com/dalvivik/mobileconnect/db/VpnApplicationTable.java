package com.dalvivik.mobileconnect.db;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Columns of the VPN applications table.
 * 
 */
public class VpnApplicationTable implements BaseColumns {
	/**
	 * Contract constants only; the class is never instantiated.
	 */
	private VpnApplicationTable() {
	};

	public static final String TABLE_NAME = "vpn_applications";

	public static final String AUTHORITY = "com.dalvivik.mobileconnect.db.vpnapp";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

	/**
	 * The MIME type of {@link #CONTENT_URI} providing a directory of VPN applications.
	 */
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/com.dalvivik.mobileconnect-vpnapp";

	/**
	 * The MIME type of a single VPN application entry.
	 */
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/com.dalvivik.mobileconnect-vpnapp";

	/**
	 * Ends with a slash so a row id can be appended for a single application.
	 */
	public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/");

	public static final String COLUMN_APPNAME = "appname"; // the application name
	public static final String COLUMN_VPNID = "vpnid"; // the vpn id
	public static final String COLUMN_STATUS = "status"; // the application status
	
	/**
	 * vpnid and _ID are not projected. The index comments give the cursor column positions.
	 */
	public static final String[] PROJECTION = new String[] {
		COLUMN_APPNAME, // 0
		COLUMN_STATUS, //1
	};

	/**
	 * Names vpnid literally, so it must change along with COLUMN_VPNID.
	 */
	public static final String DEFAULT_SORT_ORDER = "vpnid COLLATE LOCALIZED ASC";
}
