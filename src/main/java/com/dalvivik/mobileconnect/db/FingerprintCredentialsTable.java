/*
 * Defines the fingerprint_credentials table name, column names and sort order, plus the content
 * URIs and MIME types used to address it. Each row holds a server, username, domain and password
 * tied to a profile id through vpnid, and DatabaseHelper creates the table so that it
 * cascade-deletes with that profile.
 */
package com.dalvivik.mobileconnect.db;

import android.net.Uri;
import android.provider.BaseColumns;

import com.dalvivik.mobileconnect.logging.Logger;

public class FingerprintCredentialsTable implements BaseColumns
{
    private static final String TAG = "FingerprintPrefTable";

    private static final Logger logger = Logger.getInstance();

    private FingerprintCredentialsTable()
    {
    }

    public static final String AUTHORITY			= "com.dalvivik.mobileconnect.db.fpcred";

    public static final String TABLE_NAME			= "fingerprint_credentials";

    public static final String COLUMN_VPNID			= "vpnid";
    public static final String COLUMN_SERVER		= "server";
    public static final String COLUMN_USERNAME		= "username";
    public static final String COLUMN_PASSWORD		= "password";
    public static final String COLUMN_DOMAIN		= "domain";
    public static final String COLUMN_PERMITTED		= "permitted";

    /**
     * Sorts by profile id, which is stored as an INTEGER.
     */
    public static final String DEFAULT_SORT_ORDER	= "vpnid COLLATE LOCALIZED ASC";

    public static final Uri CONTENT_URI =
        Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

    /**
     * The trailing slash lets a row id be appended to address a single row.
     */
    public static final Uri CONTENT_ID_URI_BASE =
        Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/");

    public static final String CONTENT_TYPE =
        "vnd.android.cursor.dir/com.dalvivik.mobileconnect-fpcred";

    public static final String CONTENT_ITEM_TYPE =
        "vnd.android.cursor.item/com.dalvivik.mobileconnect-fpcred";

    /**
     * Leaves out _id and vpnid, so rows read with it cannot be matched back to their profile from
     * the cursor alone.
     */
    public static final String[] PROJECTION =
    {
        COLUMN_SERVER,
        COLUMN_USERNAME,
        COLUMN_PASSWORD,
        COLUMN_DOMAIN,
        COLUMN_PERMITTED
    };
}
