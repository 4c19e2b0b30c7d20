/*
 * Checks that events passed to VpnNotificationManager are stored as rows behind
 * NotificationTable.CONTENT_URI and posted as system notifications, that tapping one opens
 * NotificationsActivity listing them, and that the screen's clear button and show-notifications
 * switch act on rows and posted notifications. Two helpers read the results back: recorded counts
 * stored rows through the content resolver, and shown finds a posted notification by its text
 * through the notification manager's shadow. Each test starts the host first. Row counts and list
 * sizes are polled with Host.waitFor rather than asserted straight after the call.
 */
package com.dalvivik.mobileconnect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.db.NotificationTable;
import com.dalvivik.mobileconnect.util.Util;
import com.dalvivik.stub.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Counts every stored event row; the query has no selection, so the whole table is returned,
     * and try-with-resources closes the cursor once the count is read.
     */
    private static int recorded(Application app) {
        try (Cursor c = app.getContentResolver().query(NotificationTable.CONTENT_URI, NotificationTable.PROJECTION, null, null, "_id")) {
            return c.getCount();
        }
    }

    /**
     * Scans every notification the shadow manager holds and returns the first whose EXTRA_TEXT
     * equals the given text, or null when none matches; text must be non-null because equals is
     * called on it.
     */
    private static Notification shown(Application app, String text) {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (text.equals(n.extras.getString(Notification.EXTRA_TEXT))) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void recordedEventIsListedFromItsNotificationAndCleared() {
        Application app = Host.start();
        // Level WARN, time 1000, a title and a text; the text is what shown matches on below.
        VpnNotificationManager.getInstance().notify(VpnNotificationManager.WARN, 1000L, "VPN", "Tunnel lost");
        assertTrue(Host.waitFor(() -> recorded(app) == 1, 5000));

        // The pending intent's saved intents are what a tap would fire; the last one is the intent
        // used to build the screen.
        Intent[] tap = shadowOf(shown(app, "Tunnel lost").contentIntent).getSavedIntents();
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class, tap[tap.length - 1]).setup().get();
        ListView list = screen.findViewById(android.R.id.list);
        // The adapter fills after setup, so its count is polled instead of being read once.
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 1, 5000));
        // getView with a null convertView inflates a fresh row for position 0, whose message view
        // must carry the notified text.
        TextView message = list.getAdapter().getView(0, null, list).findViewById(R.id.eventMessage);
        assertEquals("Tunnel lost", message.getText().toString());

        screen.findViewById(R.id.clearNotifications).performClick();
        // The table must be empty before the looper clock is advanced below, so the reload that
        // follows reads no rows.
        assertTrue(Host.waitFor(() -> recorded(app) == 0, 5000));
        // The list reloads at most every 2 s (of the looper's clock).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 0, 5000));
    }

    @Test
    public void switchedOffEventsAreRecordedButNotShown() {
        Application app = Host.start();
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        // One tap turns the setting off, and Util.showNotifications reads it back as false.
        screen.findViewById(R.id.showNotifications).performClick();
        assertFalse(Util.showNotifications(app));

        // A null title is passed; a count of 1 shows the event was still stored, and shown
        // returning null shows nothing was posted with that text.
        VpnNotificationManager.getInstance().notify(VpnNotificationManager.ERROR, 2000L, null, "Login failed");
        assertTrue(Host.waitFor(() -> recorded(app) == 1, 5000));
        assertNull(shown(app, "Login failed"));
    }
}
