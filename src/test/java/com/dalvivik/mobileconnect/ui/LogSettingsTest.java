/*
 * Drives the log settings screen under Robolectric, opened from the home activity's settings tab,
 * and checks the results against files in the log folders. The debug switch changes the log level
 * and so which debug lines reach UI.log. The clear-logs dialog empties the app and plugin logs.
 * Email logs shares copies through a content provider, and a second email does not repeat the
 * current log in the copy. Each test reopens the screen with open() and reads files straight from
 * disk through the small helpers.
 */
package com.dalvivik.mobileconnect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.DialogPreference;
import android.preference.PreferenceFragment;

import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.util.Util;
import com.dalvivik.stub.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogSettingsTest {

    /**
     * Navigates from home to the settings tab, clicks the "log_settings" preference, and returns
     * the activity that click started, as taken by Screens.open.
     */
    private static LogSettingsActivity open() throws Exception {
        HomeActivity home = Screens.home();
        Screens.click(Screens.tab(home, HomeActivity.MC_TAB_SETTINGS), "log_settings");
        return Screens.open(home);
    }

    private static File log(String folder, String name) {
        return new File(folder, name);
    }

    /**
     * Returns "" for a missing file, so checks on cleared or never-written logs compare with the
     * empty string instead of throwing.
     */
    private static String read(File f) throws Exception {
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    /**
     * Overwrites the whole file, creating it if it does not exist.
     */
    private static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void debugLevelFollowsTheSwitch() throws Exception {
        PreferenceFragment screen = Screens.content(open());
        File uiLog = log(Util.getLogFolder(), "UI.log");

        // The first click turns the switch on and gives level 4; the second turns it off and gives
        // level 3. Only the message logged between the clicks may reach UI.log, not the plain
        // message or the exception logged after.
        Screens.click(screen, "debugLogs");
        assertEquals(4, Util.getLogLevel(screen.getActivity()));
        Logger.getInstance().logDebug("T", "debug-while-on");
        Screens.click(screen, "debugLogs");
        assertEquals(3, Util.getLogLevel(screen.getActivity()));
        Logger.getInstance().logDebug("T", "debug-while-off");
        Logger.getInstance().logDebug("T", new Exception("trace-while-off"));

        assertTrue(read(uiLog).contains("debug-while-on"));
        assertFalse(read(uiLog).contains("debug-while-off"));
        assertFalse(read(uiLog).contains("trace-while-off"));
    }

    @Test
    public void clearLogsEmptiesTheLogFiles() throws Exception {
        PreferenceFragment screen = Screens.content(open());
        // Seeds a rotated app log, another log in the log folder, the plugin log and a live logger
        // entry, so every file is non-empty before the clear.
        write(log(Util.getLogFolder(), "UI.log.0"), "old ui");
        write(log(Util.getLogFolder(), "NxPlugin.log"), "old nx");
        write(log(Util.getPluginLogFolder(), "MobileConnect.log"), "old av");
        Logger.getInstance().logError("T", "old entry");

        // The click only shows the dialog. The positive button performs the clear, and Host.pump
        // lets posted work finish before the files are read.
        Screens.click(screen, "clearLogs");
        DialogPreference clear = (DialogPreference) screen.findPreference("clearLogs");
        ((AlertDialog) clear.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.pump();

        assertEquals("", read(log(Util.getLogFolder(), "UI.log.0")));
        assertEquals("", read(log(Util.getLogFolder(), "NxPlugin.log")));
        assertEquals("", read(log(Util.getPluginLogFolder(), "MobileConnect.log")));
        // UI.log is checked with contains rather than equality, because the logger may write to it
        // again after the clear.
        assertFalse(read(log(Util.getLogFolder(), "UI.log")).contains("old entry"));
    }

    @Test
    public void emailLogsSharesCopiesThroughTheFileProvider() throws Exception {
        LogSettingsActivity activity = open();
        // MobileConnect.log.cap is written empty so the test can show that an empty log is left
        // out of the attachments.
        write(log(Util.getLogFolder(), "UI.log.0"), "rotated;");
        write(log(Util.getLogFolder(), "UI.log"), "current");
        write(log(Util.getPluginLogFolder(), "MobileConnect.log"), "av plugin");
        write(log(Util.getPluginLogFolder(), "MobileConnect.log.cap"), "");

        Screens.click(Screens.content(activity), "emailLogs");

        // The share goes out as a chooser wrapping an ACTION_SEND_MULTIPLE intent, and the
        // in-progress flag must be set right after the click.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertTrue(Util.getEmailLogsInProgress());
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        List<String> contents = new ArrayList<>();
        for (Uri uri : files) {
            // The provider resolves each URI to the copy in <external files>/logs.
            try (Cursor c = activity.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(c.moveToFirst());
                // Column 0 of the provider's row is used as the copy's file name and column 1 as
                // its size, which must equal the copy's length on disk.
                File copy = new File(new File(Util.getExternalFilesDir(activity), "logs"), c.getString(0));
                assertEquals(copy.length(), c.getLong(1));
                contents.add(read(copy));
            }
        }
        // The app log joins the rotated and current files; an empty log is not attached.
        assertEquals(2, contents.size());
        // Example: "rotated;" from UI.log.0 followed by "current" from UI.log gives a copy
        // starting with "rotated;current". The startsWith check allows lines appended later.
        assertTrue(contents.get(0), contents.get(0).startsWith("rotated;current"));
        assertEquals("av plugin", contents.get(1));
    }

    @Test
    public void emailLogsAgainMailsTheCurrentLogOnce() throws Exception {
        LogSettingsActivity activity = open();
        write(log(Util.getLogFolder(), "UI.log"), "current;");

        Screens.click(Screens.content(activity), "emailLogs");
        // AppLog.txt is built twice. An indexOf from position 1 returning -1 proves that
        // "current;" appears only once, at the start, so the second run did not add the current
        // log again.
        Screens.click(Screens.content(activity), "emailLogs");

        String copy = read(new File(new File(Util.getExternalFilesDir(activity), "logs"), "AppLog.txt"));
        assertTrue(copy, copy.startsWith("current;"));
        assertEquals(copy, -1, copy.indexOf("current;", 1));
    }
}
