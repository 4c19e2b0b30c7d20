/*
 * Robolectric tests that act as a user on the VPN profile screens: the Connection tab of
 * HomeActivity, the profile list and the profile editor. Each test captures the intent a screen
 * starts and builds that activity from it with Robolectric, then reads the outcome from
 * VpnProfileTable through the content resolver. Host.pump and Host.waitFor let queued and
 * background work finish between steps. The app field must be set by start(), or by home(), which
 * calls it when app is null, before profile(), column(), count() or profiles() are used. Profiles
 * are seeded after start() and before home(), so the home screen already sees them.
 */
package com.dalvivik.mobileconnect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvivik.connect.util.CertDetails;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.db.VpnProfileTable;
import com.dalvivik.mobileconnect.util.KeyStoreHelper;
import com.dalvivik.stub.appliance.Appliance;
import com.dalvivik.stub.appliance.Family;
import com.dalvivik.stub.host.Host;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VpnProfileTest {
    /**
     * Only tests that need a server set this; it is null otherwise, or after a test stops the
     * server itself.
     */
    private Appliance appliance;
    /**
     * The Application returned by Host.start; every content resolver helper below reads through
     * it.
     */
    private Application app;

    @After
    public void stopAppliance() {
        // The null check covers tests that never start an appliance and the test that stops its
        // own and clears the field.
        if (appliance != null) {
            appliance.stop();
        }
    }

    /** Add an SMA100 profile from the Connection tab: detection (certificate accepted), domain list, save. */
    @Test
    public void addProfileFromConnectionTab() throws Exception {
        // An SMA100-family appliance started from the settings file; its address is typed in as
        // the server.
        appliance = Appliance.start(Family.SMA100, "stubs/appliance/settings.json");
        HomeActivity home = home();
        // With no profile saved yet, the row starts the editor for a result; the request is kept
        // so a result can be sent back to home at the end.
        home.findViewById(R.id.connectionRow).performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(VpnProfileActivity.class.getName(), request.intent.getComponent().getClassName());
        // Robolectric does not launch started activities by itself, so the editor is built from
        // the captured intent and gets the same extras.
        Activity editor = Robolectric.buildActivity(VpnProfileActivity.class, request.intent).setup().get();

        type(editor, R.id.confignameEdit, "Office");
        type(editor, R.id.hostnameEdit, appliance.address());
        // The first save, with only name and server filled in, starts detection; detection shows
        // the certificate dialog answered next.
        shadowOf(editor).clickMenuItem(R.id.saveOption);
        answerCertificate(editor, R.id.acceptButton, false);
        Spinner domains = editor.findViewById(R.id.domainSpinner);
        // Once the certificate is accepted, detection fills the domain spinner; this waits up to
        // 10 s for its three entries, with "Corp" selected first.
        assertTrue(Host.waitFor(() -> domains.getCount() == 3, 10000));
        assertEquals("Corp", domains.getSelectedItem());
        assertEquals("LocalDomain", domains.getItemAtPosition(1));
        type(editor, R.id.usernameEditText, "alice");
        type(editor, R.id.passwordEditText, "alice-pass");
        domains.setSelection(1);
        Spinner protocol = editor.findViewById(R.id.protocolSpinner);
        // A touch is sent to the protocol spinner before the selection, as a user's pick would do;
        // position 1 is expected to be saved as the WireGuard protocol string.
        protocol.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        protocol.setSelection(1);
        // Runs queued main-thread work from the selections before the second save.
        Host.pump();
        shadowOf(editor).clickMenuItem(R.id.saveOption);
        // The second save stores the profile and finishes the editor, so finishing shows the save
        // went through.
        assertTrue(Host.waitFor(editor::isFinishing, 10000));

        try (Cursor row = profiles()) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            // SMA100 detection stores type 1; the other tests expect 0 for SMA1000, 2 for UTM and
            // -1 when the type is unknown.
            assertEquals(1, row.getInt(row.getColumnIndex("type")));
            // configtype 0 is the value the list and editor treat as a profile the user may delete
            // (see editAndDeleteUserProfileOnly).
            assertEquals(0, row.getInt(row.getColumnIndex("configtype")));
            assertEquals("Office", row.getString(row.getColumnIndex("name")));
            assertEquals(appliance.address(), row.getString(row.getColumnIndex("hostaddress")));
            assertEquals("alice", row.getString(row.getColumnIndex("username")));
            assertEquals("LocalDomain", row.getString(row.getColumnIndex("domain")));
            assertEquals(editor.getString(R.string.vpnCnfg_vpn_protocol_wireguard), row.getString(row.getColumnIndex("protocol")));
            String password = row.getString(row.getColumnIndex("password"));
            // The stored password is not the typed text, yet KeyStoreHelper decrypts it back to
            // that text.
            assertNotEquals("alice-pass", password);
            assertEquals("alice-pass", KeyStoreHelper.getInstance().decrypt(password));
        }
        // Even a cancelled result makes home show the saved profile's name in the Connection row.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        Host.pump();
        assertEquals("Office", ((TextView) home.findViewById(R.id.addConnectionText)).getText().toString());
    }

    /** Edit a USER profile from the list's edit button and rename it; delete it; an ADMIN profile offers no delete. */
    @Test
    public void editAndDeleteUserProfileOnly() {
        start();
        // The id is kept so the rename can be checked on this exact row.
        int work = profile("Work", 0, 0, "vpn.example");
        profile("Managed", 0, 1, "vpn.example");
        Activity list = openList(home());
        // The list shows the configtype 1 profile first, so row 0 is "Managed" and row 1 is
        // "Work", although they were inserted in the other order.
        Activity editor = openEditor(list, 0);
        assertEquals("Managed", ((EditText) editor.findViewById(R.id.confignameEdit)).getText().toString());
        // The configtype 1 profile can be neither deleted nor renamed in the editor.
        assertEquals(View.GONE, editor.findViewById(R.id.deleteButton).getVisibility());
        assertTrue(!editor.findViewById(R.id.confignameEdit).isEnabled());

        editor = openEditor(list, 1);
        type(editor, R.id.confignameEdit, "Work 2");
        shadowOf(editor).clickMenuItem(R.id.saveOption);
        assertTrue(Host.waitFor(editor::isFinishing, 10000));
        assertEquals("Work 2", column(work, "name"));
        // The renamed row keeps the type it was seeded with.
        assertEquals("0", column(work, "type"));

        // idleFor advances the looper's simulated clock, so the test does not actually sleep for
        // these 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the list's loader reloads at most every 2 s
        // openEditor picks a row by position, so this waits until the reloaded list shows the new
        // name in row 1.
        assertTrue(Host.waitFor(() -> "Work 2".equals(rowName(list, 1)), 10000));
        editor = openEditor(list, 1);
        editor.findViewById(R.id.deleteButton).performClick();
        // Checked without waiting: deleting finishes the editor at once, with no confirmation
        // dialog.
        assertTrue(editor.isFinishing());
        try (Cursor rows = profiles()) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals("Managed", rows.getString(rows.getColumnIndex("name")));
        }
    }

    /** Tap one of several profiles in the list: it becomes the current one and the Connection tab shows its name. */
    @Test
    public void selectOneOfSeveral() {
        start();
        profile("Alpha", 0, 0, "a.example");
        profile("Beta", 0, 0, "b.example");
        // The id is kept to compare with the preference the selection writes.
        int gamma = profile("Gamma", 0, 0, "c.example");
        HomeActivity home = home();
        // Before any selection, home shows the first seeded profile.
        assertEquals("Alpha", ((TextView) home.findViewById(R.id.addConnectionText)).getText().toString());
        Activity list = openList(home);
        ListView rows = list.findViewById(android.R.id.list);
        // A short tap (hold is false) on the third row.
        touch(rows, 2, false);
        assertTrue(list.isFinishing());
        // The selection is stored in the default SharedPreferences as the row id under
        // "vpnProfileId"; the default -1 makes a missing key fail the check.
        assertEquals(gamma, PreferenceManager.getDefaultSharedPreferences(app).getInt("vpnProfileId", -1));
        // The home instance already built shows the new name without being rebuilt.
        assertEquals("Gamma", ((TextView) home.findViewById(R.id.addConnectionText)).getText().toString());
    }

    /** Long-press a profile and tap two more, then delete them: the USER ones go, an ADMIN one stays. */
    @Test
    public void deleteSeveralByLongPress() {
        start();
        profile("Alpha", 0, 0, "a.example");
        profile("Beta", 0, 1, "b.example");
        profile("Gamma", 0, 0, "c.example");
        Activity list = openList(home());
        ListView rows = list.findViewById(android.R.id.list);
        // Only the first touch is held, which starts multi-choice mode; the next two taps add rows
        // to the checked set, giving three checked items.
        for (int i = 0; i < 3; i++) {
            touch(rows, i, i == 0);
        }
        assertEquals(3, rows.getCheckedItemCount());
        // ListView has no public getter for its choice action mode or its callback, so the private
        // framework fields are read through ReflectionHelpers and the delete item is passed to the
        // callback as if it were tapped.
        ActionMode mode = ReflectionHelpers.getField(rows, "mChoiceActionMode");
        ActionMode.Callback callback = ReflectionHelpers.getField(rows, "mMultiChoiceModeCallback");
        assertTrue(callback.onActionItemClicked(mode, mode.getMenu().findItem(R.id.menu_deleteConnection)));
        Host.pump();
        // Delete asks for confirmation in a dialog tagged "ConfirmDialog"; the positive button
        // confirms.
        clickDialogButton(list, "ConfirmDialog", DialogInterface.BUTTON_POSITIVE);
        // Rows are removed in the background, so this waits until only the configtype 1 profile,
        // "Beta", is left.
        assertTrue(Host.waitFor(() -> count() == 1, 10000));
        try (Cursor left = profiles()) {
            left.moveToFirst();
            assertEquals("Beta", left.getString(left.getColumnIndex("name")));
        }
    }

    /** Saving a new profile of an SMA1000 appliance: detected (certificate accepted once) and saved at once. */
    @Test
    public void sma1000DetectedOnSave() throws Exception {
        appliance = Appliance.start(Family.SMA1000, "stubs/appliance/settings.json");
        // newProfile already taps save, so detection starts here.
        Activity editor = newProfile(home(), "Head office", appliance.address());
        answerCertificate(editor, R.id.acceptButton, false);
        // Unlike SMA100, one accepted certificate is enough: the editor saves and finishes without
        // a second save.
        assertTrue(Host.waitFor(editor::isFinishing, 10000));
        try (Cursor row = profiles()) {
            assertTrue(row.moveToFirst());
            assertEquals(0, row.getInt(row.getColumnIndex("type")));
            assertEquals(appliance.address(), row.getString(row.getColumnIndex("hostaddress")));
        }
    }

    /** A UTM appliance on connect for a profile of unknown type: the certificate is always trusted and the type saved. */
    @Test
    public void utmDetectedOnConnect() throws Exception {
        appliance = Appliance.start(Family.UTM, "stubs/appliance/settings.json");
        start();
        // A type of -1 marks an unknown appliance type, so connecting has to detect the type
        // first.
        int id = profile("Branch", -1, 0, appliance.address());
        HomeActivity home = home();
        home.findViewById(R.id.connectSwitch).performClick();
        // Accepted with the always checkbox ticked, which is what stores the certificate checked
        // below.
        answerCertificate(home, R.id.acceptButton, true);
        // column() returns text, so the stored type 2 is compared as "2".
        assertTrue(Host.waitFor(() -> "2".equals(column(id, "type")), 10000));
        // A non-empty trusted-certificates preference file shows that the always choice was kept.
        assertTrue(app.getSharedPreferences(CertDetails.TRUSTED_CERTS_PREF, 0).getAll().size() > 0);
    }

    /** A rejected certificate ends detection without a word and saves nothing; an unreachable server offers to save the profile as of unknown type. */
    @Test
    public void rejectedCertificateAndUnreachableServer() throws Exception {
        appliance = Appliance.start(Family.SMA100, "stubs/appliance/settings.json");
        Activity editor = newProfile(home(), "Office", appliance.address());
        answerCertificate(editor, R.id.rejectButton, false);
        // The progress dialog going away marks the end of detection.
        assertTrue(Host.waitFor(() -> editor.getFragmentManager().findFragmentByTag("VpnProgressDialog") == null, 10000));
        // A rejection does not offer to save the profile as of unknown type, and nothing is
        // stored.
        assertEquals(null, editor.getFragmentManager().findFragmentByTag("ApplianceTypeUnknownDialog"));
        assertEquals(0, count());

        // Built from the appliance's port before it is stopped, so the address then points at a
        // port where nothing is expected to answer.
        String closed = "127.0.0.1:" + appliance.port();
        appliance.stop();
        // Cleared so stopAppliance does not stop the server a second time.
        appliance = null;
        type(editor, R.id.hostnameEdit, closed);
        shadowOf(editor).clickMenuItem(R.id.saveOption);
        // 15 s is allowed here rather than 10, since the failed connection must be reported before
        // the dialog appears.
        assertTrue(Host.waitFor(() -> editor.getFragmentManager().findFragmentByTag("ApplianceTypeUnknownDialog") != null, 15000));
        // The positive button saves the profile even though detection failed.
        clickDialogButton(editor, "ApplianceTypeUnknownDialog", DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.waitFor(editor::isFinishing, 10000));
        try (Cursor row = profiles()) {
            assertTrue(row.moveToFirst());
            assertEquals(-1, row.getInt(row.getColumnIndex("type")));
            assertEquals(closed, row.getString(row.getColumnIndex("hostaddress")));
        }
    }

    /** Saving with an empty name or server shows the code's message and saves nothing. */
    @Test
    public void emptyNameOrServerIsRefused() {
        // An empty name is refused with a toast and the same editor stays open for the next try.
        Activity editor = newProfile(home(), "", "vpn.example");
        assertEquals(editor.getString(R.string.vpnCnfg_errorName), ShadowToast.getTextOfLatestToast());
        type(editor, R.id.confignameEdit, "Office");
        // A server made only of spaces also counts as empty and is refused with the address
        // message.
        type(editor, R.id.hostnameEdit, "  ");
        shadowOf(editor).clickMenuItem(R.id.saveOption);
        assertEquals(editor.getString(R.string.vpnCnfg_errorAddress), ShadowToast.getTextOfLatestToast());
        // After pending work has run, no progress dialog has appeared: detection never started,
        // the editor is still open and nothing is saved.
        Host.pump();
        assertEquals(null, editor.getFragmentManager().findFragmentByTag("VpnProgressDialog"));
        assertTrue(!editor.isFinishing());
        assertEquals(0, count());
    }

    // ------------------------------------------------------------------ the user's hands

    /** A fresh start of the app's process (profiles saved before it are then seeded with profile()). */
    private void start() {
        // Host.waitForTasks waits up to 10 s for the work the start leaves running, so seeds
        // inserted afterwards do not race with it.
        app = Host.start();
        assertTrue(Host.waitForTasks(10000));
    }

    /** The launcher screen. */
    private HomeActivity home() {
        // Starts the process lazily, so a test can call start() itself, seed profiles and only
        // then open home.
        if (app == null) {
            start();
        }
        // A launcher intent, as from the device's home screen; setup() runs the activity through
        // create, start and resume.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Lets work posted during setup, such as loading the current profile, run before the test
        // looks at the views.
        Host.pump();
        return home;
    }

    /**
     * Replaces the field's whole text through setText, without sending key events.
     */
    private static void type(Activity a, int id, String text) {
        EditText edit = a.findViewById(id);
        edit.setText(text);
    }

    /** Waits for the server certificate dialog and answers it with the accept or reject button. */
    private static void answerCertificate(Activity a, int button, boolean always) {
        // The dialog comes up asynchronously during detection; the assertion message names it if
        // it does not appear within 10 s.
        assertTrue("certificate dialog", Host.waitFor(() -> a.getFragmentManager().findFragmentByTag("CertDialog") != null, 10000));
        DialogFragment dialog = (DialogFragment) a.getFragmentManager().findFragmentByTag("CertDialog");
        ((CheckBox) dialog.getDialog().findViewById(R.id.alwaysAccept)).setChecked(always);
        // button is the accept or the reject button's id, as the caller chooses.
        dialog.getDialog().findViewById(button).performClick();
        Host.pump();
    }

    /** Opens the editor from the Connection tab (no profile yet), types name and server and taps save. */
    private static Activity newProfile(HomeActivity home, String name, String server) {
        home.findViewById(R.id.connectionRow).performClick();
        // getNextStartedActivity takes whatever intent home started, which is the editor when no
        // profile exists.
        Activity editor = Robolectric.buildActivity(VpnProfileActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        type(editor, R.id.confignameEdit, name);
        type(editor, R.id.hostnameEdit, server);
        shadowOf(editor).clickMenuItem(R.id.saveOption);
        return editor;
    }

    /** Opens the profile list from the Connection tab's profile row, its rows loaded. */
    private Activity openList(HomeActivity home) {
        // With profiles present, the same row starts the list rather than the editor, as the next
        // check asserts.
        home.findViewById(R.id.connectionRow).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(VpnProfileListActivity.class.getName(), intent.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(VpnProfileListActivity.class, intent).setup().get();
        // The expected row count comes from the provider, and the wait lasts until the list has
        // loaded all of them.
        int n = count();
        assertTrue(Host.waitFor(() -> ((ListView) list.findViewById(android.R.id.list)).getCount() == n, 10000));
        ((ListView) list.findViewById(android.R.id.list)).layout(0, 0, 480, 800);
        return list;
    }

    /** Taps the edit button of a row of the list and opens the editor it starts. */
    private static Activity openEditor(Activity list, int row) {
        ListView rows = list.findViewById(android.R.id.list);
        // Laid out again because the list's data may have changed since it was last laid out.
        rows.layout(0, 0, 480, 800);
        // getChildAt counts visible children, which equals the position as long as the list is not
        // scrolled.
        rows.getChildAt(row).findViewById(R.id.vpnCnfgEdit).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        // The edit intent carries the profile as the Parcelable extra "vpnProfile".
        assertNotNull(intent.getParcelableExtra("vpnProfile"));
        return Robolectric.buildActivity(VpnProfileActivity.class, intent).setup().get();
    }

    /** Touches a row of the list: a tap, or a press held past the long-press timeout. */
    private static void touch(ListView rows, int row, boolean hold) {
        View v = rows.getChildAt(row);
        // The touch point is a quarter of the way across the row and at its vertical middle, in
        // the list's coordinates (hence v.getTop).
        float x = v.getWidth() / 4f, y = v.getTop() + v.getHeight() / 2f;
        // Both events share this down time, so they form one gesture.
        long t = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A hold idles twice the long-press timeout, so the long press fires before ACTION_UP; a
        // tap idles only 10 ms, well below it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold ? 2 * ViewConfiguration.getLongPressTimeout() : 10));
        rows.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // One simulated second lets the work the touch triggered run, such as finishing the list
        // or updating checked rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String rowName(Activity list, int row) {
        ListView rows = list.findViewById(android.R.id.list);
        rows.layout(0, 0, 480, 800);
        View v = rows.getChildAt(row);
        // Returns null when no child exists at that position, so a waitFor caller keeps polling
        // instead of throwing.
        return v == null ? null : ((TextView) v.findViewById(R.id.vpnCnfgName)).getText().toString();
    }

    private static void clickDialogButton(Activity a, String tag, int which) {
        DialogFragment dialog = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        // The dialog may be an androidx AlertDialog or a framework AlertDialog; the two classes
        // are unrelated, so the right cast is chosen with instanceof.
        if (dialog.getDialog() instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getButton(which).performClick();
        } else {
            ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        }
        Host.pump();
    }

    /** A profile row as an earlier run of the app (or its administrator) left it; returns its id. */
    private int profile(String name, int type, int configType, String server) {
        // Only name, type, configtype and hostaddress are set; the provider decides every other
        // column.
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("type", type);
        v.put("configtype", configType);
        v.put("hostaddress", server);
        // insert returns the new row's URI, and its last path segment is the id that is parsed
        // here.
        return Integer.parseInt(app.getContentResolver().insert(VpnProfileTable.CONTENT_URI, v).getLastPathSegment());
    }

    private String column(int id, String column) {
        // Filters on _id with a bound argument; a missing row yields null, and getString returns
        // numeric columns as text, e.g. "0".
        try (Cursor c = app.getContentResolver().query(VpnProfileTable.CONTENT_URI, VpnProfileTable.PROJECTION, "(_id=?)",
                new String[] {Integer.toString(id)}, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        }
    }

    private int count() {
        try (Cursor c = profiles()) {
            return c.getCount();
        }
    }

    private Cursor profiles() {
        // Sorted by _id, so rows come back in insertion order.
        return app.getContentResolver().query(VpnProfileTable.CONTENT_URI, VpnProfileTable.PROJECTION, null, null, "_id");
    }
}
