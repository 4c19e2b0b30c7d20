/*
 * Creates and migrates the app's SQLite database: profiles, certificates, notifications and
 * fingerprint credentials, where both certificates and fingerprint credentials cascade-delete with
 * their profile. onConfigure turns on foreign keys each time the database is opened, onCreate
 * builds the version 10 schema directly, and onUpgrade replays, in order, each schema step from
 * the stored version up to the target. The upgrade chain must end at the same schema that onCreate
 * builds, because new installs and upgraded ones then share one set of tables and columns.
 */
package com.dalvivik.mobileconnect.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.util.KeyStoreHelper;
import com.dalvivik.sra.authentication.SraEncryption;

public class DatabaseHelper extends SQLiteOpenHelper
{
    private static final String TAG	= DatabaseHelper.class.getSimpleName();

    private static final String DATABASE_NAME		= "mobile_connect.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so onUpgrade
     * needs a matching outer case for the new value.
     */
    private static final int DATABASE_VERSION		= 10;

    private final Logger mLogger = Logger.getInstance();

    public DatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onConfigure(SQLiteDatabase db)
    {
        // SQLite ignores foreign keys unless they are enabled per connection; without this,
        // deleting a profile would leave its certificate and fingerprint credential rows behind.
        db.setForeignKeyConstraintsEnabled(true);
    }

    /**
     * Runs only when no database file exists; the column set here must equal what the full upgrade
     * chain in onUpgrade produces.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // create tables
        db.execSQL("CREATE TABLE profiles (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "type INTEGER NOT NULL, " +
                "configtype INTEGER, " +
                "name TEXT NOT NULL, " +
                "hostaddress TEXT NOT NULL, " +
                "logingroup TEXT, " +
                "username TEXT, " +
                "password TEXT, " +
                "domain TEXT, " +
                "lastiptype INTEGER, " +
                "lastip TEXT, " +
                "guid TEXT, " +
                "amid TEXT, " +
                "username2 TEXT, " +
                "password2 TEXT, " +
                "domain2 TEXT, " +
                "autocredtype INTEGER, " +
                "caauth INTEGER, " +
                "samlauth INTEGER, " +
                "protocol TEXT" +
                ");");

        // vpnid must name an existing profiles row on insert, and deleting that profile deletes
        // these rows.
        db.execSQL("CREATE TABLE " +
                CertificateTable.TABLE_NAME + " (" +
                CertificateTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                CertificateTable.COLUMN_VPNID + " INTEGER NOT NULL, " +
                CertificateTable.COLUMN_CALIST + " TEXT NOT NULL, " +
                CertificateTable.COLUMN_ALIAS + " TEXT NOT NULL, " +
                CertificateTable.COLUMN_EPC + " INTEGER, " +
                "FOREIGN KEY(" + CertificateTable.COLUMN_VPNID + ") " +
                "REFERENCES profiles(_id) " +
                "ON DELETE CASCADE" + ");"
        );

        db.execSQL("CREATE TABLE " +
                NotificationTable.TABLE_NAME + " (" +
                NotificationTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                NotificationTable.COLUMN_TYPE + " INTEGER NOT NULL, " +
                NotificationTable.COLUMN_TIMESTAMP + " DATETIME NOT NULL, " +
                NotificationTable.COLUMN_MESSAGE + " TEXT" +
                ");");

        db.execSQL("CREATE TABLE " +
                FingerprintCredentialsTable.TABLE_NAME + " (" +
                FingerprintCredentialsTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                FingerprintCredentialsTable.COLUMN_VPNID + " INTEGER NOT NULL, " +
                FingerprintCredentialsTable.COLUMN_SERVER + " TEXT NOT NULL, " +
                FingerprintCredentialsTable.COLUMN_USERNAME + " TEXT NOT NULL, " +
                FingerprintCredentialsTable.COLUMN_DOMAIN + " TEXT NOT NULL, " +
                FingerprintCredentialsTable.COLUMN_PASSWORD + " TEXT NOT NULL, " +
                FingerprintCredentialsTable.COLUMN_PERMITTED + " INTEGER, " +
                "FOREIGN KEY(" + FingerprintCredentialsTable.COLUMN_VPNID + ") " +
                "REFERENCES profiles(_id) " +
                "ON DELETE CASCADE" + ");"
        );
    }

    /**
     * SQLiteOpenHelper runs this inside a transaction and stores the new version only if it
     * returns normally, so an exception from execSQL rolls back every step.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        mLogger.logInfo(TAG,
                "Upgrading database from version " + oldVersion + " to " + newVersion);

        // Every branch of each inner switch returns, so control never falls from one outer case
        // into the next, for example from 9 into 10.
        switch (newVersion)
        {
            case 2:
                // Inner switches rely on deliberate fall-through: entering at the stored version
                // runs that step and every later one in order.
                switch (oldVersion)
                {
                    default:
                        return;

                    case 1:
                        addColumnUsername2(db);
                        return;
                }

            case 3:
                switch (oldVersion)
                {
                    default:
                        return;

                    case 1:
                        addColumnUsername2(db);
                        // fall through

                    case 2:
                        addColumnConfigType(db);
                        return;
                }

            case 4:
                switch (oldVersion)
                {
                    default:
                        return;

                    case 1:
                        addColumnUsername2(db);
                        // fall through

                    case 2:
                        addColumnConfigType(db);
                        // fall through

                    case 3:
                        addColumnSSO2(db);
                        updatePasswords(db);
                        return;
                }

            case 5:
                switch (oldVersion)
                {
                    default:
                        return;

                    case 1:
                        addColumnUsername2(db);
                        // fall through

                    case 2:
                        addColumnConfigType(db);
                        // fall through

                    case 3:
                        addColumnSSO2(db);
                        updatePasswords(db);
                        return;
                }

            case 6:
                switch (oldVersion)
                {
                    default:
                    // An old version equal to the target needs no changes and returns at once.
                    case 6:
                        return;

                    case 1:
                        addColumnUsername2(db);
                        // fall through

                    case 2:
                        addColumnConfigType(db);
                        // fall through

                    case 3:
                        addColumnSSO2(db);
                        updatePasswords(db);
                        // fall through

                    case 4:
                    case 5:
                        createTableNotification(db);
                        return;
                }

            case 7:
                switch (oldVersion)
                {
                    default:
                        return;

                    case 1:
                        addColumnUsername2(db);
                        // fall through

                    case 2:
                        addColumnConfigType(db);
                        // fall through

                    case 3:
                        addColumnSSO2(db);
                        updatePasswords(db);
                        // fall through

                    case 4:
                    case 5:
                        createTableNotification(db);
                        // fall through

                    case 6:
                        updateTables(db);
                        return;
                }

            case 8:
                switch (oldVersion)
                {
                    default:
                        return;

                    case 1:
                        addColumnUsername2(db);
                        // fall through

                    case 2:
                        addColumnConfigType(db);
                        // fall through

                    case 3:
                        addColumnSSO2(db);
                        updatePasswords(db);
                        // fall through

                    case 4:
                    case 5:
                        createTableNotification(db);
                        // fall through

                    case 6:
                        updateTables(db);
                        // fall through

                    case 7:
                        addColumnCAAuth(db);
                        createTableFingerprintCredentials(db);
                        return;
                }

            case 9:
                switch (oldVersion)
                {
                    default:
                        return;

                    case 1:
                        addColumnUsername2(db);
                        // fall through

                    case 2:
                        addColumnConfigType(db);
                        // fall through

                    case 3:
                        addColumnSSO2(db);
                        updatePasswords(db);
                        // fall through

                    case 4:
                    case 5:
                        createTableNotification(db);
                        // fall through

                    case 6:
                        updateTables(db);
                        // fall through

                    case 7:
                        addColumnCAAuth(db);
                        createTableFingerprintCredentials(db);
                        // fall through

                    case 8:
                        addColumnSAMLAuth(db);

                        return;
                }
            // Example: old 6 to new 10 enters at case 6 and runs updateTables, addColumnCAAuth,
            // createTableFingerprintCredentials, addColumnSAMLAuth and addColumnProtocol.
            case 10:
                switch (oldVersion)
                {
                    default:
                        // Any old version without its own case, such as 0 or 10, returns without
                        // touching the schema.
                        return;

                    case 1:
                        addColumnUsername2(db);
                        // fall through

                    case 2:
                        addColumnConfigType(db);
                        // fall through

                    case 3:
                        addColumnSSO2(db);
                        updatePasswords(db);
                        // fall through

                    case 4:
                    case 5:
                        createTableNotification(db);
                        // fall through

                    case 6:
                        updateTables(db);
                        // fall through

                    case 7:
                        addColumnCAAuth(db);
                        createTableFingerprintCredentials(db);
                        // fall through

                    case 8:
                        addColumnSAMLAuth(db);
                        // fall through

                    case 9:
                        addColumnProtocol(db);
                        return;
                }
        }
    }

    /**
     * ALTER TABLE ADD COLUMN fails if the column already exists, so this is reached only on paths
     * that start at version 1.
     */
    private void addColumnUsername2(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE profiles" +
                " ADD COLUMN username2" +
                " TEXT;");
    }

    /**
     * Adds three profile columns at once; reached only on paths that start at version 3 or lower.
     */
    private void addColumnSSO2(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE profiles" +
                " ADD COLUMN password2" +
                " TEXT;");
        db.execSQL("ALTER TABLE profiles" +
                " ADD COLUMN domain2" +
                " TEXT;");
        db.execSQL("ALTER TABLE profiles" +
                " ADD COLUMN autocredtype" +
                " INTEGER;");
    }

    /**
     * Reached only on paths that start at version 2 or lower.
     */
    private void addColumnConfigType(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE profiles" +
                " ADD COLUMN configtype" +
                " INTEGER;");
    }

    /**
     * Reached only on paths that start at version 7 or lower.
     */
    private void addColumnCAAuth(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE profiles" +
                " ADD COLUMN caauth" +
                " INTEGER;");
    }

    /**
     * Reached only on paths that start at version 8 or lower.
     */
    private void addColumnSAMLAuth(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE profiles" +
                " ADD COLUMN samlauth" +
                " INTEGER;");
    }

    /**
     * Reached only on paths that start at version 9 or lower, the last step before version 10.
     */
    private void addColumnProtocol(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE profiles" +
                " ADD COLUMN protocol" +
                " TEXT;");
    }

    /**
     * Same DDL as the certificates table in onCreate; used by updateTables to rebuild the table
     * with the foreign key and cascade.
     */
    private void createTableCertificate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE " +
                CertificateTable.TABLE_NAME + " (" +
                CertificateTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                CertificateTable.COLUMN_VPNID + " INTEGER NOT NULL, " +
                CertificateTable.COLUMN_CALIST + " TEXT NOT NULL, " +
                CertificateTable.COLUMN_ALIAS + " TEXT NOT NULL, " +
                CertificateTable.COLUMN_EPC + " INTEGER, " +
                "FOREIGN KEY(" + CertificateTable.COLUMN_VPNID + ") " +
                "REFERENCES profiles(_id) " +
                "ON DELETE CASCADE" + ");"
        );
    }

    /**
     * Fails if the table already exists, so it runs only on paths that start at version 5 or
     * lower.
     */
    private void createTableNotification(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE " +
                NotificationTable.TABLE_NAME + " (" +
                NotificationTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                NotificationTable.COLUMN_TYPE + " INTEGER NOT NULL, " +
                NotificationTable.COLUMN_TIMESTAMP + " DATETIME NOT NULL, " +
                NotificationTable.COLUMN_MESSAGE + " TEXT" +
                ");");
    }

    /**
     * Runs only on paths that start at version 7 or lower.
     */
    private void createTableFingerprintCredentials(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE " +
                FingerprintCredentialsTable.TABLE_NAME + " (" +
                FingerprintCredentialsTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                FingerprintCredentialsTable.COLUMN_VPNID + " INTEGER NOT NULL, " +
                FingerprintCredentialsTable.COLUMN_SERVER + " TEXT NOT NULL, " +
                FingerprintCredentialsTable.COLUMN_USERNAME + " TEXT NOT NULL, " +
                FingerprintCredentialsTable.COLUMN_DOMAIN + " TEXT NOT NULL, " +
                FingerprintCredentialsTable.COLUMN_PASSWORD + " TEXT NOT NULL, " +
                FingerprintCredentialsTable.COLUMN_PERMITTED + " INTEGER, " +
                "FOREIGN KEY(" + FingerprintCredentialsTable.COLUMN_VPNID + ") " +
                "REFERENCES profiles(_id) " +
                "ON DELETE CASCADE" + ");"
        );
    }

    /**
     * Re-encrypts each profile's stored password: it decrypts the old blob with an AES-128 key
     * derived from the profile's host address, encrypts the result through KeyStoreHelper and
     * writes it back by _id. Failures are logged per step and the loop moves on to the next
     * profile.
     */
    private void updatePasswords(SQLiteDatabase db)
    {
        KeyStoreHelper keyStore = KeyStoreHelper.getInstance();

        // Sorting by name only affects the order of the log lines; each row is updated by its own
        // _id.
        Cursor pCursor = db.query(
                "profiles",
                new String[]{"_id", "name", "hostaddress", "password"},
                null, null, null, null,
                "name COLLATE LOCALIZED ASC");

        if (pCursor != null)
        {
            // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
            // runs.
            for (pCursor.moveToFirst(); !pCursor.isAfterLast(); pCursor.moveToNext())
            {
                int id = pCursor.getInt(pCursor.getColumnIndex("_id"));
                String pName = pCursor.getString(pCursor.getColumnIndex("name"));
                String pHost = pCursor.getString(pCursor.getColumnIndex("hostaddress"));

                mLogger.logInfo(TAG,
                        "Updating Profile <" + pName + "> ...");

                String passwd = null;

                try
                {
                    // The key comes from this row's host address, so a profile whose host changed
                    // after encryption will not decrypt.
                    byte[] key = SraEncryption.createAES128Key(pHost);
                    byte[] blob = pCursor.getBlob(pCursor.getColumnIndex("password"));

                    // A null or empty blob, or a failed decryption, leaves passwd null, and null
                    // is what gets passed to encrypt.
                    if (blob != null && blob.length > 0)
                    {
                        passwd = SraEncryption.decryptAES128(blob, key);
                    }
                }
                catch (Exception e)
                {
                    mLogger.logError(TAG,
                            "Password decryption failed: " + e.toString());
                }

                ContentValues values = new ContentValues();

                try
                {
                    // If encrypt throws, values stays empty and the update below writes no new
                    // password.
                    values.put("password",
                            keyStore.encrypt(passwd));
                }
                catch (Exception e)
                {
                    mLogger.logError(TAG,
                            "Password encryption failed: " + e.toString());
                }

                try
                {
                    // Matches on _id alone; an exception here is logged and does not stop the
                    // other rows.
                    db.update("profiles",
                            values,
                            "(_id=?)",
                            new String[]{Integer.toString(id)}
                    );
                }
                catch (Exception e)
                {
                    mLogger.logError(TAG,
                            "Password update failed: " + e.toString());
                }
            }

            // Closed only after the loop; the catches above keep per-row errors from skipping
            // this.
            pCursor.close();
        }
    }

    /**
     * Rebuilds the certificates table so it gains the foreign key with ON DELETE CASCADE: it
     * renames the old table to certificates_tmp, creates the new one, copies the rows and drops
     * the temporary table.
     */
    private void updateTables(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE " + CertificateTable.TABLE_NAME +
                " RENAME TO " + CertificateTable.TABLE_NAME + "_tmp;");

        createTableCertificate(db);

        try
        {
            // SELECT * maps columns by position, so the old table must have the same columns, in
            // the same order, as the new one.
            db.execSQL("INSERT INTO " + CertificateTable.TABLE_NAME +
                    " SELECT * FROM " + CertificateTable.TABLE_NAME + "_tmp;");
        }
        catch (Exception e)
        {
            mLogger.logError(TAG,
                    "Table(" + CertificateTable.TABLE_NAME + ") update failed: " + e.toString());
        }

        // Runs whether or not the copy above succeeded.
        db.execSQL("DROP TABLE IF EXISTS " + CertificateTable.TABLE_NAME + "_tmp;");
    }
}
