/*
 * Defines the certificates table name, its column names and sort order, plus the content URIs and
 * MIME types that address it. DatabaseHelper builds the table from these names, with vpnid as a
 * foreign key into profiles.
 */
package com.dalvivik.mobileconnect.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class CertificateTable implements BaseColumns
{
    private CertificateTable()
    {
    }

    public static final String AUTHORITY			= "com.dalvivik.mobileconnect.db.certificate";

    public static final String TABLE_NAME			= "certificates";

    public static final String COLUMN_VPNID			= "vpnid";
    public static final String COLUMN_CALIST		= "calist";
    public static final String COLUMN_ALIAS			= "alias";
    public static final String COLUMN_EPC			= "epc";

    /**
     * Sorts rows by the owning profile id.
     */
    public static final String DEFAULT_SORT_ORDER	= "vpnid COLLATE LOCALIZED ASC";

    public static final Uri CONTENT_URI =
        Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

    /**
     * Ends in a slash so that a row id can be appended to address a single certificate row.
     */
    public static final Uri CONTENT_ID_URI_BASE =
        Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/");

    public static final String CONTENT_TYPE =
        "vnd.android.cursor.dir/com.dalvivik.mobileconnect-certificates";

    public static final String CONTENT_ITEM_TYPE =
        "vnd.android.cursor.item/com.dalvivik.mobileconnect-certificates";

    /**
     * Holds only the alias column, so queries that use it get neither _id nor vpnid back.
     */
    public static final String[] PROJECTION =
    {
        COLUMN_ALIAS
    };
}
