/*
 * Checks the app's SQLite schema two ways: through the content provider on a freshly started app,
 * and by upgrading a hand-built version 1 database in place. Both tests begin with start(), which
 * waits for start-up work so the database exists before it is touched. The upgrade test builds a
 * reference schema by running the helper's onCreate on an in-memory database. It then compares
 * that with the upgraded file through schema(), which reduces each database to table names mapped
 * to sets of column names, so column order and types play no part in the match.
 */
package com.dalvivik.mobileconnect.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.sra.authentication.SraEncryption;
import com.dalvivik.stub.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /** A new install: the provider serves the profile columns, and deleting a profile removes its certificates. */
    @Test
    public void newInstallSchemaServesProfilesAndCascades() {
        Application app = start();
        ContentResolver cr = app.getContentResolver();
        ContentValues p = new ContentValues();
        p.put("type", VPNConfiguration.AppType.SMA100.value());
        p.put("name", "Office");
        p.put("hostaddress", "vpn.example");
        // The provider returns the new row's URI; its last path segment is the row id, which links
        // the certificate row below to this profile.
        long id = Long.parseLong(cr.insert(VpnProfileTable.CONTENT_URI, p).getLastPathSegment());
        ContentValues c = new ContentValues();
        c.put("vpnid", id);
        c.put("calist", "");
        c.put("alias", "mycert");
        c.put("epc", 0);
        cr.insert(CertificateTable.CONTENT_URI, c);

        try (Cursor all = cr.query(VpnProfileTable.CONTENT_URI, VpnProfileTable.PROJECTION, null, null, null)) {
            // Comparing sorted sets checks that the cursor has exactly the projection's columns,
            // whatever their order.
            assertEquals(new TreeSet<>(Arrays.asList(VpnProfileTable.PROJECTION)), new TreeSet<>(Arrays.asList(all.getColumnNames())));
            assertEquals(1, all.getCount());
            all.moveToFirst();
            assertEquals("Office", all.getString(all.getColumnIndex("name")));
        }
        // The delete by _id must report one row; the certificate query after it expects zero rows,
        // so removing the profile has to take its certificate with it.
        assertEquals(1, cr.delete(VpnProfileTable.CONTENT_URI, "(_id=?)", new String[] {Long.toString(id)}));
        try (Cursor certs = cr.query(CertificateTable.CONTENT_URI, CertificateTable.PROJECTION, null, null, "vpnid")) {
            assertEquals(0, certs.getCount());
        }
    }

    /** A version 1 database (AES passwords, 5-column certificates) upgrades to the new-install schema, keeping its rows. */
    @Test
    public void upgradeFromVersion1() throws Exception {
        Application app = start();
        // The database that the started app made is swapped for one left by version 1 of the app.
        app.deleteDatabase("mobile_connect.db");
        File path = app.getDatabasePath("mobile_connect.db");
        try (SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(path, null)) {
            v1.execSQL("CREATE TABLE profiles (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL, name TEXT NOT NULL, "
                    + "hostaddress TEXT NOT NULL, logingroup TEXT, username TEXT, password TEXT, domain TEXT, lastiptype INTEGER, "
                    + "lastip TEXT, guid TEXT, amid TEXT);");
            v1.execSQL("CREATE TABLE certificates (_id INTEGER PRIMARY KEY AUTOINCREMENT, vpnid INTEGER NOT NULL, "
                    + "calist TEXT NOT NULL, alias TEXT NOT NULL, epc INTEGER);");
            ContentValues p = new ContentValues();
            p.put("type", VPNConfiguration.AppType.SMA100.value());
            p.put("name", "Old");
            p.put("hostaddress", "vpn.example:4433");
            p.put("username", "alice");
            // Stored as a version 1 row would be, AES-encrypted with a key made from the host
            // address; after the upgrade, getVPNConfiguration must still return the plain
            // password.
            p.put("password", SraEncryption.encryptAES128("alice-pass", SraEncryption.createAES128Key("vpn.example:4433")));
            long id = v1.insert("profiles", null, p);
            ContentValues c = new ContentValues();
            c.put("vpnid", id);
            c.put("calist", "ca1");
            c.put("alias", "mycert");
            c.put("epc", 1);
            v1.insert("certificates", null, c);
            // Version 1 is below the helper's version, so opening it through the helper runs the
            // upgrade path rather than onCreate.
            v1.setVersion(1);
        }

        // An in-memory database given only onCreate serves as the schema a new install gets.
        SQLiteDatabase fresh = SQLiteDatabase.create(null);
        new DatabaseHelper(app).onCreate(fresh);
        // A second helper opens the version 1 file and upgrades it, after which the version must
        // read 10.
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        assertEquals(10, db.getVersion());
        assertEquals(schema(fresh), schema(db));

        try (Cursor cur = db.query("profiles", VpnProfileTable.PROJECTION, null, null, null, null, null)) {
            assertTrue(cur.moveToFirst());
            // The raw column must not hold the plain text, while the configuration read from the
            // same row must give it back.
            assertNotEquals("alice-pass", cur.getString(cur.getColumnIndex("password")));
            VPNConfiguration config = VpnProfileTable.getVPNConfiguration(cur);
            assertEquals("Old", config.getDisplayName());
            assertEquals("alice", config.getUsername());
            assertEquals("alice-pass", config.getPassword());
        }
        try (Cursor certs = db.query("certificates", null, null, null, null, null, null)) {
            assertTrue(certs.moveToFirst());
            assertEquals("mycert", certs.getString(certs.getColumnIndex("alias")));
            assertEquals("ca1", certs.getString(certs.getColumnIndex("calist")));
        }
    }

    /** The app as started, its start-up work done. */
    private static Application start() {
        Application app = Host.start();
        // Fails the test if start-up tasks don't finish within ten seconds, so callers don't work
        // on a database still being built.
        assertTrue(Host.waitForTasks(10000));
        return app;
    }

    /** Table name -> its column names. */
    private static TreeMap<String, TreeSet<String>> schema(SQLiteDatabase db) {
        TreeMap<String, TreeSet<String>> tables = new TreeMap<>();
        // Lists the app's own tables only: SQLite's internal ones (such as sqlite_sequence, made
        // by AUTOINCREMENT) and Android's android_metadata are left out, so both databases compare
        // on the same footing.
        try (Cursor t = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite%' AND name<>'android_metadata'", null)) {
            while (t.moveToNext()) {
                TreeSet<String> columns = new TreeSet<>();
                try (Cursor c = db.rawQuery("PRAGMA table_info(" + t.getString(0) + ")", null)) {
                    while (c.moveToNext()) {
                        columns.add(c.getString(c.getColumnIndex("name")));
                    }
                }
                tables.put(t.getString(0), columns);
            }
        }
        return tables;
    }
}
