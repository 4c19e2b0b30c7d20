/*
 * Drives the files browser end to end against an Appliance serving a temporary copy of the
 * stubs/appliance/files folder. start() makes the copy and points the appliance's "folder" setting
 * at it. sma100Shares then connects, logs in, launches the "Shares" bookmark and builds the
 * MCFilesActivity from the intent that launch started. Tests read rows through the adapter, tap
 * rows, answer dialogs found by tag, and poll with Host.waitFor until the refresh spinner stops.
 * They check each outcome both in the list and on disk under folder/public, and tearDown turns off
 * the connection and stops the appliance.
 */
package com.dalvivik.mobileconnect.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.dao.AppState;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.mobileconnect.util.MCFilesHelper;
import com.dalvivik.virtualoffice.links.ISraLinkItem;
import com.dalvivik.stub.appliance.Appliance;
import com.dalvivik.stub.appliance.Family;
import com.dalvivik.stub.host.Host;
import com.dalvivik.virtualoffice.engine.SraWorkplaceClient;
import com.dalvivik.workplace.engine.WorkplaceClient;
import com.dalvivik.workplace.links.ILinkItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/** The files browser, opened from the file-share bookmark "Shares" once connected, on the stand-in's folder. */
@RunWith(RobolectricTestRunner.class)
public class MCFilesTest {
    /**
     * Set by start() and stopped in tearDown.
     */
    private Appliance appliance;
    /**
     * Temporary copy of the appliance's files. Paths such as public/readme.txt are resolved
     * against it to check what the browser changed on disk.
     */
    private Path folder;
    /**
     * Set only by the flows that connect; tearDown uses it to turn the connection off.
     */
    private HomeActivity home;

    @After
    public void tearDown() {
        // Disconnects as the user would, so the next test's device starts with no tunnel.
        if (home != null) {
            Jobs.turnOff(home);
        }
        if (appliance != null) {
            appliance.stop();
        }
    }

    @Test
    public void listsAFolderWalksIntoItAndBackUp() throws Exception {
        // The root listing must show readme.txt with a description ending "; 53 bytes" and the
        // Reports folder, and hide ".settings". Tapping Reports loads its listing and sets the
        // title. The first back press returns to the root and the second finishes the activity.
        MCFilesActivity files = sma100Shares();
        List<String> rows = rows(files);
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("readme.txt|") && r.endsWith("; 53 bytes")));
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("Reports|")));
        assertFalse(rows.toString(), rows.stream().anyMatch(r -> r.startsWith(".settings")));
        tap(files, "Reports");
        // Each browsing step runs asynchronously, so every check polls for up to 20 s instead of
        // asserting once.
        assertTrue(Host.waitFor(() -> rows(files).stream().anyMatch(r -> r.startsWith("q1.txt|") && r.endsWith("28 bytes")), 20000));
        assertEquals("Reports", files.getSupportActionBar().getTitle().toString());
        files.onBackPressed();
        // Waiting for idle as well as for the row makes sure the refresh has finished before the
        // next back press is sent.
        assertTrue(Host.waitFor(() -> rows(files).stream().anyMatch(r -> r.startsWith("readme.txt|")) && idle(files), 20000));
        files.onBackPressed();
        assertTrue(files.isFinishing());
    }

    @Test
    public void opensAFileSavesAZipToDownloadsAndClearsTheCache() throws Exception {
        MCFilesActivity files = sma100Shares();
        // Registers a viewer for text/plain ACTION_VIEW so readme.txt has an app that can open it;
        // no viewer is registered for zip.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.ViewActivity");
        shadowOf(files.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(files.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        tap(files, "readme.txt");
        Intent[] view = new Intent[1];
        // view is a one-element array so the lambda can keep the intent it found.
        assertTrue(Host.waitFor(() -> (view[0] = next(Intent.ACTION_VIEW)) != null, 20000));
        assertEquals("content", view[0].getData().getScheme());
        try (InputStream in = files.getContentResolver().openInputStream(view[0].getData())) {
            // The content URI must stream exactly the source file's bytes, and opening the file
            // leaves one file in the cache.
            assertArrayEquals(Files.readAllBytes(folder.resolve("public/readme.txt")), in.readAllBytes());
        }
        assertEquals(1, MCFilesHelper.getCachedFilesCount(files));

        // No app views a zip: after "Try anyway" it is saved to Downloads.
        assertTrue(Host.waitFor(() -> idle(files) && browser(files).isResumed(), 20000));
        // Tapping the zip brings up a confirm dialog. Accepting it saves the file to the public
        // Downloads directory, as the toast reports, and raises the cache count to 2.
        tap(files, "archive.zip");
        confirm(files);
        String saved = files.getString(R.string.file_saved_to_downloads);
        assertTrue(Host.waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertArrayEquals(Files.readAllBytes(folder.resolve("public/archive.zip")), Files.readAllBytes(
                new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
                        android.os.Environment.DIRECTORY_DOWNLOADS), "archive.zip").toPath()));
        assertEquals(2, MCFilesHelper.getCachedFilesCount(files));

        // Drains the activities started so far. The "files_settings" screen on tab 2 then clears
        // the cache through its dialog, and the count must drop to 0.
        while (next(null) != null) { }
        Screens.click(Screens.tab(home, 2), "files_settings");
        PreferenceFragment settings = Screens.content(Screens.open(home));
        Screens.click(settings, "clearFilesCache");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pump();
        assertEquals(0, MCFilesHelper.getCachedFilesCount(files));
    }

    @Test
    public void makesRenamesAndDeletesAFolderAndRefusesABadName() throws Exception {
        MCFilesActivity files = sma100Shares();
        shadowOf(files).clickMenuItem(R.id.menu_newFolder);
        // The name "a|b" is refused: the test expects the toast text "400" and no folder on disk.
        input(files, "UserInputDialog", "a|b");
        assertTrue(Host.waitFor(() -> "400".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertFalse(Files.exists(folder.resolve("public/a|b")));
        shadowOf(files).clickMenuItem(R.id.menu_newFolder);
        input(files, "UserInputDialog", "Minutes");
        assertTrue(Host.waitFor(() -> rows(files).stream().anyMatch(r -> r.startsWith("Minutes|")) && idle(files), 20000));
        assertTrue(Files.isDirectory(folder.resolve("public/Minutes")));

        tap(files, "Minutes");
        // A new, empty folder lists a single row starting with "No files found.".
        assertTrue(Host.waitFor(() -> idle(files) && rows(files).get(0).startsWith("No files found."), 20000));
        // The rename acts on the folder currently open. The wait then expects "Notes" as a row,
        // that is, the parent listing.
        shadowOf(files).clickMenuItem(R.id.menu_renameFolder);
        input(files, "UserInputDialog", "Notes");
        assertTrue(Host.waitFor(() -> rows(files).stream().anyMatch(r -> r.startsWith("Notes|")) && idle(files), 20000));
        assertTrue(Files.isDirectory(folder.resolve("public/Notes")));
        assertFalse(Files.exists(folder.resolve("public/Minutes")));

        tap(files, "Notes");
        assertTrue(Host.waitFor(() -> idle(files) && rows(files).get(0).startsWith("No files found."), 20000));
        // Deleting the open folder and confirming must return to the parent, where readme.txt is
        // listed, Notes is gone, and the folder no longer exists on disk.
        shadowOf(files).clickMenuItem(R.id.menu_deleteFolder);
        confirm(files);
        assertTrue(Host.waitFor(() -> rows(files).stream().anyMatch(r -> r.startsWith("readme.txt|")) && idle(files), 20000));
        assertFalse(Files.exists(folder.resolve("public/Notes")));
        assertFalse(rows(files).toString(), rows(files).stream().anyMatch(r -> r.startsWith("Notes|")));
    }

    @Test
    public void renamesAndDeletesAFile() throws Exception {
        MCFilesActivity files = sma100Shares();
        byte[] bytes = Files.readAllBytes(folder.resolve("public/readme.txt"));
        // File actions come from the selection's action bar rather than a tap, and actionItem
        // drives that bar.
        actionItem(files, "readme.txt", R.id.menu_renameFile);
        input(files, "UserInputDialog", "minutes.txt");
        assertTrue(Host.waitFor(() -> rows(files).stream().anyMatch(r -> r.startsWith("minutes.txt|")) && idle(files), 20000));
        // The rename must keep the file's bytes and remove the old name.
        assertArrayEquals(bytes, Files.readAllBytes(folder.resolve("public/minutes.txt")));
        assertFalse(Files.exists(folder.resolve("public/readme.txt")));

        actionItem(files, "minutes.txt", R.id.menu_deleteFile);
        confirm(files);
        assertTrue(Host.waitFor(() -> rows(files).stream().noneMatch(r -> r.startsWith("minutes.txt|")) && idle(files), 20000));
        assertFalse(Files.exists(folder.resolve("public/minutes.txt")));
    }

    /** A share that asks for credentials: 401, the credentials dialog, the listing; its policy then forbids opening. */
    @Test
    public void asksForCredentialsOn401AndHonoursTheFilePermissions() throws Exception {
        // The strings are replaced in pairs. loginShares changes from "private" to "public", and
        // the "apps": false setting moves to the public share. Because replace is non-empty,
        // sma100Shares does not wait for the listing.
        MCFilesActivity files = sma100Shares("\"loginShares\": [\"private\"]", "\"loginShares\": [\"public\"]",
                "\"private\": {\"apps\": false", "\"public\": {\"apps\": false");
        // MCFileAuthDlg appears after the listing answers 401. Username, password and domain are
        // filled in before OK.
        DialogFragment auth = dialog(files, "MCFileAuthDlg");
        ((EditText) auth.getView().findViewById(R.id.authdiag_username)).setText("alice");
        ((EditText) auth.getView().findViewById(R.id.authdiag_password)).setText("alice-pass");
        ((EditText) auth.getView().findViewById(R.id.authdiag_domain)).setText("LocalDomain");
        auth.getView().findViewById(R.id.okButton).performClick();
        assertTrue(Host.waitFor(() -> rows(files).stream().anyMatch(r -> r.startsWith("readme.txt|")) && idle(files), 20000));

        // With apps set to false, confirming the open must show the deny toast, start no
        // ACTION_VIEW and cache nothing.
        tap(files, "readme.txt");
        confirm(files);
        String denied = files.getString(R.string.file_deny_open_in_app);
        assertTrue(Host.waitFor(() -> denied.equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertNull(next(Intent.ACTION_VIEW));
        assertEquals(0, MCFilesHelper.getCachedFilesCount(files));
    }

    @Test
    public void sma1000UploadsAFile() throws Exception {
        // The SMA1000 flow clicks the connect switch, picks the first realm and answers the
        // authentication dialog. It then answers the activity started for result with request code
        // 123 with RESULT_OK, and only after that must the state reach CONNECTED.
        start(Family.SMA1000);
        home = Jobs.office(appliance, VPNConfiguration.AppType.SMA1000, new ContentValues());
        home.findViewById(R.id.connectSwitch).performClick();
        assertTrue(Jobs.acceptUntil(home, () -> home.getFragmentManager().findFragmentByTag("RealmsDialog") != null, 20000));
        ListView realms = ((androidx.appcompat.app.AlertDialog) Jobs.await(home, "RealmsDialog").getDialog()).getListView();
        realms.performItemClick(null, 0, 0);
        Host.pump();
        Jobs.answer(Jobs.await(home, "AuthenticationDialog"), "OK", "alice", "alice-pass");
        ShadowActivity.IntentForResult[] consent = new ShadowActivity.IntentForResult[1];
        assertTrue(Host.waitFor(() -> (consent[0] = shadowOf(home).getNextStartedActivityForResult()) != null
                && consent[0].requestCode == 123, 20000));
        shadowOf(home).receiveResult(consent[0].intent, Activity.RESULT_OK, null);
        assertTrue(Host.waitFor(() -> Jobs.state().getAppUIState() == AppState.UiState.CONNECTED, 20000));
        assertTrue(Host.waitFor(() -> WorkplaceClient.getInstance().getAllShortcuts().stream()
                .anyMatch(l -> "Shares".equals(l.getTitle())), 20000));
        ILinkItem shares = WorkplaceClient.getInstance().getAllShortcuts().stream()
                .filter(l -> "Shares".equals(l.getTitle())).findFirst().get();
        // The client gets home as its context before the "Shares" shortcut is launched; openFiles
        // then picks up the browser that the launch started.
        WorkplaceClient.getInstance().setContext(home);
        WorkplaceClient.getInstance().launchShortcut(shares);
        MCFilesActivity files = openFiles();
        assertTrue(Host.waitFor(() -> rows(files).stream().anyMatch(r -> r.startsWith("readme.txt|")) && idle(files), 20000));

        // The upload source is created in the app's external files directory and returned through
        // FileProvider as the ACTION_OPEN_DOCUMENT result. The uploaded copy under public must
        // match it byte for byte.
        java.io.File doc = new java.io.File(files.getExternalFilesDir(null), "agenda.txt");
        Files.write(doc.toPath(), "Agenda: files, budget, travel.\n".getBytes("UTF-8"));
        shadowOf(files).clickMenuItem(R.id.menu_uploadFile);
        ShadowActivity.IntentForResult pick = shadowOf(files).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        Uri uri = FileProvider.getUriForFile(files, "com.dalvivik.mobileconnect.fileprovider", doc);
        shadowOf(files).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertTrue(Host.waitFor(() -> rows(files).stream().anyMatch(r -> r.startsWith("agenda.txt|")) && idle(files), 20000));
        assertArrayEquals(Files.readAllBytes(doc.toPath()), Files.readAllBytes(folder.resolve("public/agenda.txt")));
    }

    /** The listing's records: "na" fields, the folder and hidden flags, the sort, a short record dropped, none at all. */
    @Test
    public void listingParserRules() throws Exception {
        Host.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MCFilesActivity.class)
                .putExtra("appType", VPNConfiguration.AppType.SMA100.value()).putExtra("server", "127.0.0.1:1")
                .putExtra("url", "10.0.0.24/public").putExtra("root", true).putExtra("bookmarkId", "8")
                .putExtra("protocol", "smb:");
        MCFilesActivity files = Robolectric.buildActivity(MCFilesActivity.class, intent).setup().get();
        assertTrue(Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && idle(files), 20000));
        MCFilesFragment list = browser(files);
        // Records are separated by '?' and fields by '|'. "b.TXT|na|na|rw" shows "0 byte", and
        // "A.txt|1025|na" shows "1.00 KB". "docs" and "x" carry a d flag and show no description.
        // ".cache" with flags "rh" and the two-field "short.txt|5" are both absent. The assertion
        // fixes the order as A.txt, b.TXT, docs, x.
        list.displayContents("b.TXT|na|na|rw?docs|na|0|d?.cache|9|na|rh?short.txt|5?A.txt|1025|na?x|1|na|dw");
        Host.pump();
        assertEquals(List.of("A.txt|1.00 KB", "b.TXT|0 byte", "docs|", "x|"), rows(files));
        // Empty input yields a single placeholder row, "No files found.", with no description.
        list.displayContents("");
        Host.pump();
        assertEquals(List.of("No files found.|"), rows(files));
    }

    // ---------------------------------------------------------------- the device and the user

    /** Starts the appliance on a copy of its folder, its settings with these texts replaced (pairs). */
    private void start(Family family, String... replace) throws Exception {
        // Files.walk yields a directory before its contents, so each folder exists before its
        // files are copied. The walk's root maps to the new empty temporary folder itself, which
        // REPLACE_EXISTING allows.
        folder = Files.createTempDirectory("shares");
        Path from = Paths.get("stubs/appliance/files");
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                Files.copy(p, folder.resolve(from.relativize(p).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The first pair points the appliance's "folder" setting at the temporary copy, and the
        // caller's pairs follow it in the list passed to Jobs.appliance.
        List<String> edits = new ArrayList<>(List.of("\"folder\": \"files\"", "\"folder\": \"" + folder + "\""));
        edits.addAll(List.of(replace));
        appliance = Jobs.appliance(family, edits.toArray(new String[0]));
    }

    /** Connects the SMA100 profile from the Connection tab and opens the bookmark "Shares" as its bookmark handler does. */
    private MCFilesActivity sma100Shares(String... replace) throws Exception {
        start(Family.SMA100, replace);
        Host.start();
        home = Jobs.officeOn(appliance, null);
        home.findViewById(R.id.connectSwitch).performClick();
        Host.pump();
        DialogFragment login = Jobs.await(home, "SraLoginActivity");
        // After the domains are awaited, only the password is typed before OK.
        Jobs.awaitDomains(home, login);
        ((EditText) login.getView().findViewById(R.id.passwordEditText)).setText("alice-pass");
        login.getView().findViewById(R.id.okButton).performClick();
        assertTrue(Host.waitFor(() -> Jobs.state().getAppUIState() == AppState.UiState.CONNECTED, 30000));
        assertTrue(Host.waitFor(() -> SraWorkplaceClient.getInstance().getAllBookmarks().stream()
                .anyMatch(b -> "Shares".equals(b.getTitle())), 20000));
        ISraLinkItem shares = SraWorkplaceClient.getInstance().getAllBookmarks().stream()
                .filter(b -> "Shares".equals(b.getTitle())).findFirst().get();
        // Drains the activities started so far, so openFiles sees only what launchBookmark starts.
        while (next(null) != null) { }
        SraWorkplaceClient.getInstance().launchBookmark(shares);
        MCFilesActivity files = openFiles();
        // With replaced settings the listing may not appear on its own (a 401, for example), so
        // callers that pass replacements do their own waiting.
        if (replace.length == 0) {
            assertTrue(Host.waitFor(() -> rows(files).stream().anyMatch(r -> r.startsWith("readme.txt|")) && idle(files), 20000));
        }
        return files;
    }

    /** Opens the files browser that the bookmark handler started. */
    private static MCFilesActivity openFiles() {
        // Skips started intents until one targets MCFilesActivity, then builds the activity from
        // it with setup(), which runs create, start and resume.
        Intent intent = next(null);
        while (intent != null && (intent.getComponent() == null
                || !MCFilesActivity.class.getName().equals(intent.getComponent().getClassName()))) {
            intent = next(null);
        }
        assertTrue("files browser not started", intent != null);
        MCFilesActivity files = Robolectric.buildActivity(MCFilesActivity.class, intent).setup().get();
        Host.pump();
        return files;
    }

    /** The next activity started on the device (with this action, skipping others), or null. */
    private static Intent next(String action) {
        Intent i;
        // Each intent skipped here is consumed, so a caller that needs a later intent must not let
        // an earlier call pass over it.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (action == null || action.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    private static MCFilesFragment browser(MCFilesActivity files) {
        // Takes the first MCFilesFragment; get() throws if there is none.
        return (MCFilesFragment) files.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MCFilesFragment).findFirst().get();
    }

    private static boolean idle(MCFilesActivity files) {
        View v = browser(files).getView();
        // The browser counts as idle once its view exists and the refresh spinner is off. Without
        // a view it is treated as busy.
        return v != null && !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout)).isRefreshing();
    }

    /** The browser's rows as "title|description" (the description when shown). */
    private static List<String> rows(MCFilesActivity files) {
        List<String> rows = new ArrayList<>();
        ListView list = browser(files).getListView();
        // Builds every row view from the adapter rather than from the list's children, so rows off
        // screen are included. A null adapter gives an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView desc = row.findViewById(R.id.mcflistDesc);
            rows.add(((TextView) row.findViewById(R.id.mcflistTitle)).getText() + "|"
                    + (desc.getVisibility() == View.VISIBLE ? desc.getText() : ""));
        }
        return rows;
    }

    private static int position(MCFilesActivity files, String title) {
        List<String> rows = rows(files);
        for (int i = 0; i < rows.size(); i++) {
            // Matches the title followed by "|", so "Notes" cannot match a row such as "Notes2".
            if (rows.get(i).startsWith(title + "|")) {
                return i;
            }
        }
        throw new AssertionError("no row " + title + " in " + rows);
    }

    private static void tap(MCFilesActivity files, String title) {
        ListView list = browser(files).getListView();
        int i = position(files, title);
        // The position is passed as the row id too.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        Host.pump();
    }

    /** Long-press selection of the row, then the action item of the selection's bar. */
    private static void actionItem(MCFilesActivity files, String title, int item) throws Exception {
        ListView list = browser(files).getListView();
        // Checking the item starts the list's multi-choice action mode. AbsListView's private
        // action-mode and callback fields are then read by reflection, and the callback receives a
        // RoboMenuItem with the given id.
        list.setItemChecked(position(files, title), true);
        Host.pump();
        Field mode = AbsListView.class.getDeclaredField("mChoiceActionMode");
        mode.setAccessible(true);
        Field callback = AbsListView.class.getDeclaredField("mMultiChoiceModeCallback");
        callback.setAccessible(true);
        MenuItem menuItem = new RoboMenuItem(item);
        ((android.view.ActionMode.Callback) callback.get(list)).onActionItemClicked((android.view.ActionMode) mode.get(list), menuItem);
        Host.pump();
    }

    private static DialogFragment dialog(MCFilesActivity files, String tag) {
        DialogFragment[] found = new DialogFragment[1];
        assertTrue("no " + tag, Host.waitFor(() -> {
            // Looks the tag up on the framework fragment manager and waits until its dialog is
            // showing, so callers can use its views.
            found[0] = (DialogFragment) files.getFragmentManager().findFragmentByTag(tag);
            return found[0] != null && found[0].getDialog() != null && found[0].getDialog().isShowing();
        }, 20000));
        return found[0];
    }

    private static void input(MCFilesActivity files, String tag, String text) {
        DialogFragment d = dialog(files, tag);
        ((EditText) d.getDialog().findViewById(R.id.inputEditText)).setText(text);
        d.getDialog().findViewById(R.id.okButton).performClick();
        Host.pump();
    }

    private static void confirm(MCFilesActivity files) {
        // Presses the positive button of the shared "ConfirmDialog".
        DialogFragment d = dialog(files, "ConfirmDialog");
        ((androidx.appcompat.app.AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pump();
    }
}
