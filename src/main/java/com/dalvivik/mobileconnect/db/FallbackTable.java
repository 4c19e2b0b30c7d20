package com.dalvivik.mobileconnect.db;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract constants for the fallback servers provider. The private constructor keeps the class
 * from being instantiated.
 */
public class FallbackTable implements BaseColumns {
	private FallbackTable() {
	};

	public static final String TABLE_NAME = "fallback_servers";

	public static final String AUTHORITY = "com.dalvivik.mobileconnect.db.fallback";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

	/**
	 * The MIME type of {@link #CONTENT_URI} providing a directory of fallback servers.
	 */
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/com.dalvivik.mobileconnect-fallback";

	/**
	 * The MIME type of a single fallback server entry.
	 */
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/com.dalvivik.mobileconnect-fallback";

	/**
	 * Ends with a slash so a row id can be appended to address a single entry.
	 */
	public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/");

	public static final String COLUMN_PRIMARY_SERVER = "primary_server"; // the primary server
	public static final String COLUMN_FALLBACK_SERVER = "fallback_server"; // the fallback server
	public static final String COLUMN_FALLBACK_LOGINGROUP = "fallback_logingroup"; // the fallback server login group
	
	/**
	 * Leaves out the primary server and _ID. The index comments give each column's position in a
	 * cursor built from this projection.
	 */
	public static final String[] PROJECTION = new String[] {
		COLUMN_FALLBACK_SERVER, // 0
		COLUMN_FALLBACK_LOGINGROUP, //1
	};

	/**
	 * Names primary_server literally, so it must change along with COLUMN_PRIMARY_SERVER.
	 */
	public static final String DEFAULT_SORT_ORDER = "primary_server COLLATE LOCALIZED ASC";
}
