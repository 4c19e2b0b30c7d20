/*
 * Defines the notifications table name, column names and sort order, plus the content URIs and
 * MIME types used to address it. DatabaseHelper creates the table with type and timestamp required
 * and message optional.
 */
package com.dalvivik.mobileconnect.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class NotificationTable implements BaseColumns
{
    private NotificationTable()
    {
    }

    public static final String AUTHORITY			= "com.dalvivik.mobileconnect.db.notification";

    public static final String TABLE_NAME			= "notifications";

    public static final String COLUMN_TYPE			= "type";
    public static final String COLUMN_TIMESTAMP		= "timestamp";
    public static final String COLUMN_MESSAGE		= "message";

    /**
     * Appends LIMIT 100 after the ORDER BY terms, so any query that uses this sort order gets at
     * most the 100 latest rows by timestamp.
     */
    public static final String DEFAULT_SORT_ORDER	= COLUMN_TIMESTAMP + " COLLATE LOCALIZED DESC LIMIT 100";

    public static final Uri CONTENT_URI =
        Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

    public static final Uri CONTENT_ID_URI_BASE =
        Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/");

    public static final String CONTENT_TYPE =
        "vnd.android.cursor.dir/com.dalvivik.mobileconnect-notification";

    public static final String CONTENT_ITEM_TYPE =
        "vnd.android.cursor.item/com.dalvivik.mobileconnect-notification";

    /**
     * Includes _ID, which Android cursor adapters need.
     */
    public static final String[] PROJECTION =
    {
        _ID,
        COLUMN_TYPE,
        COLUMN_TIMESTAMP,
        COLUMN_MESSAGE
    };
}
