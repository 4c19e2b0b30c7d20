/*
 * Routes content URIs under four authorities to four SQLite tables. Each table can be reached as a
 * whole table or as a single row by numeric id. The constructor registers the URI patterns and
 * column maps once, and onCreate creates the database helper that query, insert, delete and update
 * then use on each call. Every entry point first resolves the URI to one of the eight match codes
 * and throws on an unmatched one, so adding a table needs a pattern, a code and a case in every
 * switch. After inserts, deletes and updates, observers of the affected URI are notified, and
 * query registers each returned cursor on the queried URI so those notifications reach it.
 */
package com.dalvivik.mobileconnect.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * The application's primary ContentProvider.
 *
 * This provider supports the following URIs
 * <ul><li>Configs: {@link VpnProfileTable}</ul>
 * <ul><li>Certs: {@link CertificateTable}</ul>
 * <ul><li>Notify: {@link NotificationTable}</ul>
 * <ul><li>Fingerprint credentials: {@link FingerprintCredentialsTable}</ul>
 */
public class SimpleProvider extends ContentProvider
{
    /**
     * Assigned only in onCreate, so it is null while the constructor runs, and nothing in the
     * constructor may touch the database.
     */
    private DatabaseHelper mOpenHelper;
    /**
     * Built with NO_MATCH, so a URI that fits no registered pattern matches as -1 and falls to
     * each switch's default branch.
     */
    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    // URI matcher constants
    private static final int VPNPROFILE = 1;
    /**
     * Each table has a pair of codes, one for its table path and one for its "/#" item path; the
     * values only need to be distinct.
     */
    private static final int VPNPROFILE_ID = 2;
    private static final int CERTIFICATE = 5;
    private static final int CERTIFICATE_ID = 6;
    private static final int NOTIFICATION = 11;
    private static final int NOTIFICATION_ID = 12;
    private static final int FINGERPRINTCREDENTIALS = 13;
    private static final int FINGERPRINTCREDENTIALS_ID = 14;

    // Projection maps
    private final HashMap<String, String> mProfileProjectionMap;
    /**
     * Each map sends a column name to itself. The query builder accepts only names found in the
     * map, and it uses the map's values as the column list when a caller passes a null projection.
     */
    private final HashMap<String, String> mCertificateProjectionMap;
    private final HashMap<String, String> mNotificationProjectionMap;
    private final HashMap<String, String> mFingerprintCredentialsProjectionMap;


    /**
     * Creates and initializes a new instance of the {@link SimpleProvider} class.
     */
    public SimpleProvider()
    {
        // The profile authority and path come from VpnProfileTable constants, while the other
        // three tables use literal authorities and paths. The "#" form matches exactly one
        // all-digit segment, for example profiles/7.
        mUriMatcher.addURI(VpnProfileTable.AUTHORITY, VpnProfileTable.TABLE_NAME, VPNPROFILE);
        mUriMatcher.addURI(VpnProfileTable.AUTHORITY, VpnProfileTable.TABLE_NAME + "/#", VPNPROFILE_ID);

        // A different authority is registered for each table, so one provider instance answers all
        // four.
        mUriMatcher.addURI("com.dalvivik.mobileconnect.db.certificate", "certificates", CERTIFICATE);
        mUriMatcher.addURI("com.dalvivik.mobileconnect.db.certificate", "certificates/#", CERTIFICATE_ID);

        mUriMatcher.addURI("com.dalvivik.mobileconnect.db.notification", "notifications", NOTIFICATION);
        mUriMatcher.addURI("com.dalvivik.mobileconnect.db.notification", "notifications/#", NOTIFICATION_ID);

        mUriMatcher.addURI("com.dalvivik.mobileconnect.db.fpcred", "fingerprint_credentials", FINGERPRINTCREDENTIALS);
        mUriMatcher.addURI("com.dalvivik.mobileconnect.db.fpcred", "fingerprint_credentials/#", FINGERPRINTCREDENTIALS_ID);

        // Lists the same twenty profile columns as VpnProfileTable.PROJECTION, password columns
        // included, so that projection passes the builder's check.
        mProfileProjectionMap = new HashMap<String, String>();
        mProfileProjectionMap.put(VpnProfileTable._ID, VpnProfileTable._ID);
        mProfileProjectionMap.put(VpnProfileTable.COLUMN_TYPE, VpnProfileTable.COLUMN_TYPE);
        mProfileProjectionMap.put(VpnProfileTable.COLUMN_CONFIGTYPE, VpnProfileTable.COLUMN_CONFIGTYPE);
        mProfileProjectionMap.put(VpnProfileTable.COLUMN_PROFILENAME, VpnProfileTable.COLUMN_PROFILENAME);
        mProfileProjectionMap.put(VpnProfileTable.COLUMN_HOSTADDRESS, VpnProfileTable.COLUMN_HOSTADDRESS);
        mProfileProjectionMap.put(VpnProfileTable.COLUMN_LOGINGROUP, VpnProfileTable.COLUMN_LOGINGROUP);
        mProfileProjectionMap.put(VpnProfileTable.COLUMN_USERNAME, VpnProfileTable.COLUMN_USERNAME);
        mProfileProjectionMap.put(VpnProfileTable.COLUMN_PASSWORD, VpnProfileTable.COLUMN_PASSWORD);
        mProfileProjectionMap.put(VpnProfileTable.COLUMN_DOMAIN, VpnProfileTable.COLUMN_DOMAIN);
        mProfileProjectionMap.put(VpnProfileTable.COLUMN_LASTIPTYPE, VpnProfileTable.COLUMN_LASTIPTYPE);
        mProfileProjectionMap.put(VpnProfileTable.COLUMN_LASTIP, VpnProfileTable.COLUMN_LASTIP);
        mProfileProjectionMap.put(VpnProfileTable.COLUMN_GUID, VpnProfileTable.COLUMN_GUID);
        mProfileProjectionMap.put(VpnProfileTable.COLUMN_AMID, VpnProfileTable.COLUMN_AMID);
        mProfileProjectionMap.put(VpnProfileTable.COLUMN_USERNAME2, VpnProfileTable.COLUMN_USERNAME2);
        mProfileProjectionMap.put(VpnProfileTable.COLUMN_PASSWORD2, VpnProfileTable.COLUMN_PASSWORD2);
        mProfileProjectionMap.put(VpnProfileTable.COLUMN_DOMAIN2, VpnProfileTable.COLUMN_DOMAIN2);
        mProfileProjectionMap.put(VpnProfileTable.COLUMN_AUTOCREDTYPE, VpnProfileTable.COLUMN_AUTOCREDTYPE);
        mProfileProjectionMap.put(VpnProfileTable.COLUMN_CA_AUTH, VpnProfileTable.COLUMN_CA_AUTH);
        mProfileProjectionMap.put(VpnProfileTable.COLUMN_SAML_AUTH, VpnProfileTable.COLUMN_SAML_AUTH);
        mProfileProjectionMap.put(VpnProfileTable.COLUMN_PROTOCOL, VpnProfileTable.COLUMN_PROTOCOL);


        // These literal names must match the certificates table's real columns; a column left out
        // of this map cannot be requested through query.
        mCertificateProjectionMap = new HashMap<String, String>();
        mCertificateProjectionMap.put("_id", "_id");
        mCertificateProjectionMap.put("vpnid", "vpnid");
        mCertificateProjectionMap.put("calist", "calist");
        mCertificateProjectionMap.put("alias", "alias");
        mCertificateProjectionMap.put("epc", "epc");

        mNotificationProjectionMap = new HashMap<String, String>();
        mNotificationProjectionMap.put("_id", "_id");
        mNotificationProjectionMap.put("type", "type");
        mNotificationProjectionMap.put("timestamp", "timestamp");
        mNotificationProjectionMap.put("message", "message");

        // Same identity mapping for the fingerprint credential columns; the row is tied to a
        // profile through vpnid.
        mFingerprintCredentialsProjectionMap = new HashMap<String, String>();
        mFingerprintCredentialsProjectionMap.put("_id", "_id");
        mFingerprintCredentialsProjectionMap.put("vpnid", "vpnid");
        mFingerprintCredentialsProjectionMap.put("server", "server");
        mFingerprintCredentialsProjectionMap.put("password", "password");
        mFingerprintCredentialsProjectionMap.put("domain", "domain");
        mFingerprintCredentialsProjectionMap.put("username", "username");
        mFingerprintCredentialsProjectionMap.put("permitted", "permitted");

    }

    /**
     * Called when the provider is started.
     */
    @Override
    public boolean onCreate()
    {
        // Each operation below gets its readable or writable database from this helper when it
        // runs; returning true reports a successful start.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Returns a cursor that can be used to query the database.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // A fresh builder on each call holds the table, column map and id restriction chosen
        // below, so nothing carries over between queries.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (mUriMatcher.match(uri))
        {
            case VPNPROFILE:
                qb.setTables(VpnProfileTable.TABLE_NAME);
                qb.setProjectionMap(mProfileProjectionMap);
                break;

            case VPNPROFILE_ID:
                qb.setTables(VpnProfileTable.TABLE_NAME);
                qb.setProjectionMap(mProfileProjectionMap);
                // The id clause goes ahead of the caller's selection, so the id takes the first
                // argument slot. For example, profiles/7 with selection "type=?" and args {"2"}
                // runs WHERE (_id=?) AND (type=?) with args {"7","2"}.
                qb.appendWhere(VpnProfileTable._ID + "=?");
                // A null caller array is replaced by an empty one before appending, so the result
                // holds at least the id. The "#" pattern ensures the last segment is digits.
                selectionArgs = DatabaseUtils.appendSelectionArgs(new String[] { uri.getLastPathSegment() }, selectionArgs != null ? selectionArgs : new String[0]);
                break;

            case CERTIFICATE:
                qb.setTables("certificates");
                qb.setProjectionMap(mCertificateProjectionMap);
                break;

            case CERTIFICATE_ID:
                qb.setTables("certificates");
                qb.setProjectionMap(mCertificateProjectionMap);
                qb.appendWhere("_id=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(new String[] { uri.getLastPathSegment() }, selectionArgs != null ? selectionArgs : new String[0]);
                break;

            case NOTIFICATION:
                qb.setTables("notifications");
                qb.setProjectionMap(mNotificationProjectionMap);
                break;

            case NOTIFICATION_ID:
                qb.setTables("notifications");
                qb.setProjectionMap(mNotificationProjectionMap);
                qb.appendWhere("_id=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(new String[] { uri.getLastPathSegment() }, selectionArgs != null ? selectionArgs : new String[0]);
                break;
            case FINGERPRINTCREDENTIALS:
                qb.setTables("fingerprint_credentials");
                qb.setProjectionMap(mFingerprintCredentialsProjectionMap);
                break;

            case FINGERPRINTCREDENTIALS_ID:
                qb.setTables("fingerprint_credentials");
                qb.setProjectionMap(mFingerprintCredentialsProjectionMap);
                qb.appendWhere("_id=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(new String[] { uri.getLastPathSegment() }, selectionArgs != null ? selectionArgs : new String[0]);
                break;
            default:
                // Unmatched URIs end here, including item paths whose last segment is not numeric.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Default sort
        String orderBy;
        // When the caller passes null or an empty string, the profile table's name-based order is
        // used for every table, not only for profiles.
        if (TextUtils.isEmpty(sortOrder))
            orderBy = VpnProfileTable.DEFAULT_SORT_ORDER;
        else
            orderBy = sortOrder;

        // Query/Get the results
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // Group-by and having are passed as null, so callers cannot request them through this
        // provider.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Returns the MIME type of the data identified by "uri".
     */
    @Override
    public String getType(Uri uri) {
        // Directory and item types follow the vnd.android.cursor.dir and vnd.android.cursor.item
        // forms. Profile types come from VpnProfileTable, and the other types are literals here.
        switch (mUriMatcher.match(uri))
        {
            case VPNPROFILE:
                return VpnProfileTable.CONTENT_TYPE;
            case VPNPROFILE_ID:
                return VpnProfileTable.CONTENT_ITEM_TYPE;
            case CERTIFICATE:
                return "vnd.android.cursor.dir/com.dalvivik.mobileconnect-certificates";
            case CERTIFICATE_ID:
                return "vnd.android.cursor.item/com.dalvivik.mobileconnect-certificates";
            case NOTIFICATION:
                return "vnd.android.cursor.dir/com.dalvivik.mobileconnect-notification";
            case NOTIFICATION_ID:
                return "vnd.android.cursor.item/com.dalvivik.mobileconnect-notification";
            case FINGERPRINTCREDENTIALS:
                return "vnd.android.cursor.dir/com.dalvivik.mobileconnect-fpcred";
            case FINGERPRINTCREDENTIALS_ID:
                return "vnd.android.cursor.item/com.dalvivik.mobileconnect-fpcred";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Inserts "values" into the database identified by "uri".
     * Returns null if the row could not be inserted.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The writable database is opened before the URI is checked, so an unknown URI still opens
        // it before the exception is thrown.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        Uri rowUri;

        // Only the four table URIs accept inserts. An item URI such as profiles/7 falls to the
        // default branch and throws SQLException rather than IllegalArgumentException.
        switch (mUriMatcher.match(uri))
        {
            case VPNPROFILE:
                long profileID = db.insert(VpnProfileTable.TABLE_NAME, null, values);
                // SQLiteDatabase.insert returns -1 on failure, so only a positive row id yields a
                // URI. Otherwise null is returned and no notification is sent.
                if (profileID > 0)
                {
                    // The row URI is the id base plus the new id, so id 12 gives .../profiles/12,
                    // and observers are notified on that row URI rather than on the table URI.
                    rowUri = ContentUris.withAppendedId(VpnProfileTable.CONTENT_ID_URI_BASE, profileID);
                    try {
                        getContext().getContentResolver().notifyChange(rowUri, null);
                    } catch (SecurityException ep) {
                        // A SecurityException whose message names INTERACT_ACROSS_USERS_FULL is
                        // ignored, and the insert still returns its URI. Any other
                        // SecurityException propagates even though the row has already been
                        // written.
                        if (!ep.getMessage().contains("android.permission.INTERACT_ACROSS_USERS_FULL")) throw ep;
                    }
                    return rowUri;
                }
                return null;

            case CERTIFICATE:
                long certID = db.insert("certificates", null, values);
                if (certID > 0)
                {
                    // Same flow as the profile case, with the row URI built on CertificateTable's
                    // id base.
                    rowUri = ContentUris.withAppendedId(CertificateTable.CONTENT_ID_URI_BASE, certID);
                    try {
                        getContext().getContentResolver().notifyChange(rowUri, null);
                    } catch (SecurityException ep) {
                        if (!ep.getMessage().contains("android.permission.INTERACT_ACROSS_USERS_FULL")) throw ep;
                    }
                    return rowUri;
                }
                return null;

            case NOTIFICATION:
                long notificationId = db.insert("notifications", null, values);
                if (notificationId > 0)
                {
                    // Same flow again, with the row URI built on NotificationTable's id base.
                    rowUri = ContentUris.withAppendedId(NotificationTable.CONTENT_ID_URI_BASE, notificationId);
                    try {
                        getContext().getContentResolver().notifyChange(rowUri, null);
                    } catch (SecurityException ep) {
                        if (!ep.getMessage().contains("android.permission.INTERACT_ACROSS_USERS_FULL")) throw ep;
                    }
                    return rowUri;
                }
                return null;
            case FINGERPRINTCREDENTIALS:
                long fingerPrintId = db.insert("fingerprint_credentials", null, values);
                if (fingerPrintId > 0)
                {
                    // Same flow again, with the row URI built on FingerprintCredentialsTable's id
                    // base.
                    rowUri = ContentUris.withAppendedId(FingerprintCredentialsTable.CONTENT_ID_URI_BASE, fingerPrintId);
                    try {
                        getContext().getContentResolver().notifyChange(rowUri, null);
                    } catch (SecurityException ep) {
                        if (!ep.getMessage().contains("android.permission.INTERACT_ACROSS_USERS_FULL")) throw ep;
                    }
                    return rowUri;
                }
                return null;
            default:
                throw new SQLException("Failed to insert row into " + uri);

        }
    }

    /**
     * Deletes the row specified by "uri".
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        // Like insert, this opens the writable database before matching the URI.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;

        switch (mUriMatcher.match(uri))
        {
            case VPNPROFILE:
                // Table URIs pass the caller's selection through unchanged, so a null selection
                // deletes every row; the returned count is the number of rows removed.
                count = db.delete(VpnProfileTable.TABLE_NAME, selection, selectionArgs);
                break;

            case VPNPROFILE_ID:
                // parseId reads the last segment as a long. concatenateWhere yields "(_id = 7) AND
                // (selection)" for profiles/7, or only the id clause when the selection is empty.
                // Because the id is written inline, selectionArgs bind only placeholders in the
                // caller's selection.
                String profileID = "" + ContentUris.parseId(uri);
                count = db.delete(VpnProfileTable.TABLE_NAME, DatabaseUtils.concatenateWhere(VpnProfileTable._ID + " = " + profileID, selection), selectionArgs);
                break;

            case CERTIFICATE:
                count = db.delete("certificates", selection, selectionArgs);
                break;

            case CERTIFICATE_ID:
                String certID = "" + ContentUris.parseId(uri);
                // Same inline-id handling as the profile item case, against the certificates
                // table.
                count = db.delete("certificates", DatabaseUtils.concatenateWhere("_id = " + certID, selection), selectionArgs);
                break;

            case NOTIFICATION:
                count = db.delete("notifications", selection, selectionArgs);
                break;

            case NOTIFICATION_ID:
                String notificationID = "" + ContentUris.parseId(uri);
                count = db.delete("notifications", DatabaseUtils.concatenateWhere("_id = " + notificationID, selection), selectionArgs);
                break;

            case FINGERPRINTCREDENTIALS:
                count = db.delete("fingerprint_credentials", selection, selectionArgs);
                break;

            case FINGERPRINTCREDENTIALS_ID:
                String fingerprintId = "" + ContentUris.parseId(uri);
                count = db.delete("fingerprint_credentials", DatabaseUtils.concatenateWhere("_id = " + fingerprintId, selection), selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers of the request URI (table or item) are notified even when count is zero. The
        // same INTERACT_ACROSS_USERS_FULL message is tolerated here as in insert.
        try {
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (SecurityException ep) {
            if (!ep.getMessage().contains("android.permission.INTERACT_ACROSS_USERS_FULL")) throw ep;
        }
        return count;
    }

    /**
     * Updates the values specified by "values" to rows specified by "uri".
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;

        switch (mUriMatcher.match(uri))
        {
            case VPNPROFILE:
                // As in delete, a null selection applies the values to every row of the table.
                count = db.update(VpnProfileTable.TABLE_NAME, values, selection, selectionArgs);
                break;

            case VPNPROFILE_ID:
                String profileId = "" + ContentUris.parseId(uri);
                // The id is written inline as in delete, so selectionArgs bind only the caller's
                // selection. The count is the number of rows changed.
                count = db.update(VpnProfileTable.TABLE_NAME, values, DatabaseUtils.concatenateWhere(VpnProfileTable._ID + " = " + profileId, selection), selectionArgs);
                break;

            case CERTIFICATE:
                count = db.update("certificates", values, selection, selectionArgs);
                break;

            case CERTIFICATE_ID:
                String certificateId = "" + ContentUris.parseId(uri);
                count = db.update("certificates", values, DatabaseUtils.concatenateWhere("_id = " + certificateId, selection), selectionArgs);
                break;

            case NOTIFICATION:
                count = db.update("notifications", values, selection, selectionArgs);
                break;

            case NOTIFICATION_ID:
                String notificationId = "" + ContentUris.parseId(uri);
                count = db.update("notifications", values, DatabaseUtils.concatenateWhere("_id = " + notificationId, selection), selectionArgs);
                break;
            case FINGERPRINTCREDENTIALS:
                count = db.update("fingerprint_credentials", values, selection, selectionArgs);
                break;
            case FINGERPRINTCREDENTIALS_ID:
                String fingerprintId = "" + ContentUris.parseId(uri);
                count = db.update("fingerprint_credentials", values, DatabaseUtils.concatenateWhere("_id = " + fingerprintId, selection), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Notification follows the same rules as in delete, including for a zero count.
        try {
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (SecurityException ep) {
            if (!ep.getMessage().contains("android.permission.INTERACT_ACROSS_USERS_FULL")) throw ep;
        }
        return count;
    }
}
