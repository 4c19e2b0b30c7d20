package com.dalvivik.mobileconnect.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.dao.AppState;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.stub.appliance.Appliance;
import com.dalvivik.stub.appliance.Family;
import com.dalvivik.stub.host.Host;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper for the bookmark jobs: the appliance on a private copy of the settings, a profile on it connected from
 * the Connection tab's switch as AvConnectTest / SraConnectTest do, and the Connection tab's rows, filter and refresh.
 */
final class Bookmarks {
    final Path settings;
    final Appliance appliance;
    final HomeActivity home;

    /** Starts the appliance of this family on a copy of the project's settings and connects a profile to it. */
    Bookmarks(Family family) throws Exception {
        settings = Files.createTempFile("settings", ".json");
        Files.copy(Paths.get("stubs/appliance/settings.json"), settings, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        appliance = Appliance.start(family, settings);
        ContentValues v = new ContentValues();
        if (family != Family.SMA1000) {
            v.put("username", "alice");
            v.put("domain", "LocalDomain");
        }
        home = Jobs.office(appliance, family == Family.SMA1000 ? VPNConfiguration.AppType.SMA1000
                : family == Family.UTM ? VPNConfiguration.AppType.UTM : VPNConfiguration.AppType.SMA100, v);
        home.findViewById(R.id.connectSwitch).performClick();
        Host.pump();
        if (family == Family.SMA1000) {
            // The app asks about the certificate when it isn't trusted yet, the engine when it starts the tunnel.
            assertTrue("no realms", Jobs.acceptUntil(home, () -> Jobs.showing(home, "RealmsDialog") != null, 20000));
            DialogFragment realms = await("RealmsDialog");
            ((AlertDialog) realms.getDialog()).getListView().performItemClick(null, 0, 0);
            Host.pump();
            Jobs.answer(await("AuthenticationDialog"), "OK", "alice", "alice-pass");
        } else {
            ShadowActivity.IntentForResult consent = shadowOf(home).getNextStartedActivityForResult();
            ShadowVpnService.setPrepareResult(null);
            if (consent != null) {
                shadowOf(home).receiveResult(consent.intent, Activity.RESULT_OK, null);
            }
            DialogFragment login = await("SraLoginActivity");
            Jobs.awaitDomains(home, login);
            ((EditText) login.getView().findViewById(R.id.passwordEditText)).setText("alice-pass");
            login.getView().findViewById(R.id.okButton).performClick();
        }
        Host.pump();
        // The device asks for the VPN consent until it has been given once; the app or the tunnel asks about the
        // appliance's certificate until it is trusted.
        assertTrue("not connected", Jobs.acceptUntil(home, () -> {
            ShadowActivity.IntentForResult next = shadowOf(home).getNextStartedActivityForResult();
            if (next != null && next.requestCode == 123) {
                shadowOf(home).receiveResult(next.intent, Activity.RESULT_OK, null);
            }
            return Jobs.state().getAppUIState() == AppState.UiState.CONNECTED;
        }, 30000));
        assertTrue("no bookmarks", Host.waitFor(() -> list().getCount() > 1, 20000));
        shadowOf(home).clearNextStartedActivities();
    }

    /** Turns the switch off as the user does (the app's managers outlive a test in this JVM), then the appliance. */
    void stop() {
        Jobs.turnOff(home);
        appliance.stop();
    }

    ConnectionFragment connection() {
        return (ConnectionFragment) home.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
    }

    ListView list() {
        return connection().getListView();
    }

    /** The bookmark rows below the header, each as "title|description" (description only if shown). */
    List<String> rows() {
        Host.pump();
        ListView list = list();
        List<String> rows = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView desc = row.findViewById(R.id.pLinkDesc);
            rows.add(((TextView) row.findViewById(R.id.pLinkTitle)).getText()
                    + (desc.getVisibility() == View.VISIBLE ? "|" + desc.getText() : ""));
        }
        return rows;
    }

    /** The row of the bookmark with this title. */
    View row(String title) {
        int i = position(title);
        return list().getAdapter().getView(i, null, list());
    }

    /** Taps the bookmark with this title. */
    void tap(String title) {
        int i = position(title);
        list().performItemClick(row(title), i, list().getItemIdAtPosition(i));
        Host.pump();
    }

    private int position(String title) {
        ListView list = list();
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(R.id.pLinkTitle)).getText().toString())) {
                return i;
            }
        }
        throw new AssertionError("no bookmark " + title + " in " + rows());
    }

    /** Taps the filter button and picks this label in the filter dialog. */
    void filter(String label) {
        home.findViewById(R.id.bookmarksFilterButton).performClick();
        Host.pump();
        ListView items = ((AlertDialog) await("BookmarksFilterDialog").getDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (label.equals(items.getItemAtPosition(i))) {
                items.performItemClick(null, i, i);
                Host.pump();
                return;
            }
        }
        throw new AssertionError("no filter " + label);
    }

    /** Pulls the list down, as the user does to refresh it, and waits until the rows change. */
    void refresh() throws ReflectiveOperationException {
        SwipeRefreshLayout swipe = connection().getView().findViewById(R.id.swipeRefreshLayout);
        assertTrue("refresh disabled", swipe.isEnabled());
        List<String> before = rows();
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        Host.waitFor(() -> !rows().equals(before), 15000);
    }

    /** Edits the appliance's settings file. */
    void edit(String from, String to) throws Exception {
        String text = new String(Files.readAllBytes(settings), StandardCharsets.UTF_8);
        assertTrue(text.contains(from));
        Files.write(settings, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /** The device has this app installed. */
    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The next activity the app starts (waiting for background work). */
    Intent started() {
        Intent[] next = new Intent[1];
        assertTrue("nothing started", Host.waitFor(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null, 15000));
        return next[0];
    }

    /** The text of a file the app shares through its FileProvider (path "files" = the external files folder). */
    static String content(Uri uri) throws Exception {
        assertTrue(uri.toString(), uri.getPath().startsWith("/files/"));
        return new String(Files.readAllBytes(new java.io.File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                uri.getPath().substring("/files/".length())).toPath()), StandardCharsets.UTF_8);
    }

    DialogFragment await(String tag) {
        return Jobs.await(home, tag);
    }
}
