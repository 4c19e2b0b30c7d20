/*
 * Exercises the app's managed-configuration path under Robolectric. deliver puts a bundle into the
 * shadow RestrictionsManager, broadcasts the restrictions-changed intent and pumps Host, and row
 * queries the VPN profile provider for one profile by name. The single test starts Host, sets up
 * HomeActivity and waits for its tasks before any delivery. It then delivers three bundles in
 * order (update, then "0", then delete) and checks the stored row after each one.
 */
package com.dalvivik.mobileconnect.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.database.Cursor;
import android.os.Bundle;

import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.mobileconnect.db.VpnProfileTable;
import com.dalvivik.mobileconnect.ui.HomeActivity;
import com.dalvivik.stub.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Managed configuration: the device policy delivers restrictions, the running app turns them into an admin profile. */
@RunWith(RobolectricTestRunner.class)
public class RestrictionsTest {

    /** Delivers restrictions as the device policy does: stores them and announces the change. */
    static void deliver(String... pairs) {
        Bundle b = new Bundle();
        // Arguments are read as key, value, key, value, so callers pass an even number of strings,
        // each value stored as a string.
        for (int i = 0; i < pairs.length; i += 2) {
            b.putString(pairs[i], pairs[i + 1]);
        }
        Context app = RuntimeEnvironment.getApplication();
        // The bundle is stored before the broadcast goes out, so whatever handles the broadcast
        // reads the new restrictions.
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(b);
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        Host.pump();
    }

    static Cursor row(String name) {
        // The projection fixes the column indices the assertions use: 0 host address, 1 login
        // group, 2 username, 3 password, 4 domain, 5 config type, 6 type. The caller closes the
        // cursor.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(VpnProfileTable.CONTENT_URI,
                new String[] {"hostaddress", "logingroup", "username", "password", "domain", "configtype", "type"},
                "(name=?)", new String[] {name}, null);
        return c;
    }

    @Test
    public void restrictionsCreateUpdateAndDeleteAnAdminProfile() {
        Host.start();
        Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // The activity is set up and up to 5000 ms of Host tasks are awaited before the first
        // delivery.
        Host.waitForTasks(5000);
        deliver("profile_name", "Managed", "profile_action", "update", "server", "vpn.example", "realm", "Employees",
                "authentication_type", "userpass", "username", "alice", "password", "alice-pass", "domain", "Corp");
        try (Cursor c = row("Managed")) {
            assertTrue(c.moveToFirst());
            assertEquals("vpn.example", c.getString(0));
            assertEquals("Employees", c.getString(1));
            assertEquals("alice", c.getString(2));
            // The password column holds encrypted text; decrypting it with KeyStoreHelper must
            // give back the delivered value.
            assertEquals("alice-pass", KeyStoreHelper.getInstance().decrypt(c.getString(3)));
            assertEquals("Corp", c.getString(4));
            // A profile made from restrictions is stored with the ADMIN config type and the
            // UNKNOWN app type.
            assertEquals(VPNConfiguration.ConfigType.ADMIN.value(), c.getInt(5));
            assertEquals(VPNConfiguration.AppType.UNKNOWN.value(), c.getInt(6));
        } catch (Exception e) {
            // decrypt can throw checked exceptions, so any failure here is rethrown as an
            // assertion error that keeps the cause.
            throw new AssertionError(e);
        }
        // Credentials are taken only for the authentication types that use them.
        deliver("profile_name", "Managed", "profile_action", "0", "server", "vpn2.example",
                "authentication_type", "clientcert", "username", "bob");
        try (Cursor c = row("Managed")) {
            // A count of 1 shows that the second delivery, with action "0", rewrote the row named
            // "Managed" rather than adding a second one.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("vpn2.example", c.getString(0));
            // The username delivered with clientcert was not stored, and the earlier username was
            // cleared.
            assertEquals(null, c.getString(2));
        }
        deliver("profile_name", "Managed", "profile_action", "delete");
        try (Cursor c = row("Managed")) {
            // After the delete delivery the query returns an empty cursor, so moveToFirst is
            // false.
            assertFalse(c.moveToFirst());
        }
    }
}
