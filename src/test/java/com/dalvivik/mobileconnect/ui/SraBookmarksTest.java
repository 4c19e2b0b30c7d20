/*
 * Tests SMA100 bookmarks through the Bookmarks helper, which each test gets fresh in setUp and
 * stops in tearDown. Rows are compared as name and description joined by '|', in the order the
 * list shows them, and filters are chosen by their label. A tap is checked by the intent it
 * starts, by a dialog awaited by tag, or by the bookmark ids the appliance records as accessed.
 * Apps that a bookmark hands off to are registered with Bookmarks.install before the tap that
 * needs them.
 */
package com.dalvivik.mobileconnect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.dalvivik.mobileconnect.R;
import com.dalvivik.stub.appliance.Family;
import com.dalvivik.stub.host.Host;
import com.dalvivik.workplace.ui.HTML5Activity;
import com.dalvivik.workplace.ui.InAppBrowserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** SMA100: the bookmarks on the Connection tab once connected, their filters, refresh and opening. */
@RunWith(RobolectricTestRunner.class)
public class SraBookmarksTest {
    /**
     * Built anew for each test; null only if the constructor threw, which tearDown checks before
     * stopping it.
     */
    private Bookmarks b;

    @Before
    public void setUp() throws Exception {
        b = new Bookmarks(Family.SMA100);
    }

    @After
    public void tearDown() {
        if (b != null) {
            b.stop();
        }
    }

    @Test
    public void listsTheBookmarksFiltersThemAndRefreshes() throws Exception {
        assertEquals(List.of("Build|Build server", "Citrix apps|Published apps", "Desktop|Windows desktop",
                "HTML5 desktop|Desktop in the browser", "Intranet|Company portal", "Lab VNC|Lab screen",
                "Shares|Shared files", "Switch|Switch console", "Wiki|Team wiki"), b.rows());
        // The filter labels come straight from the SRA service, with All first; their order is
        // part of the check.
        assertEquals(List.of("All", "Desktops", "Files", "Terminals", "Web", "Dev", "Staff"),
                List.of(SraVpnServiceManager.getInstance().getSraVpnServiceImpl().getSraFilters()));
        b.filter("Terminals");
        // Terminals keeps two of the nine rows, and Dev then keeps a different two, so each filter
        // replaces the previous one.
        assertEquals(List.of("Build|Build server", "Switch|Switch console"), b.rows());
        b.filter("Dev");
        assertEquals(List.of("Build|Build server", "Wiki|Team wiki"), b.rows());

        // The description is changed in the appliance's data by text replacement; the row shows it
        // only after refresh, still under the Dev filter.
        b.edit("\"description\": \"Team wiki\"", "\"description\": \"Team wiki, new\"");
        b.refresh();
        assertEquals(List.of("Build|Build server", "Wiki|Team wiki, new"), b.rows());
        b.filter("All"); // the chosen filter outlives the session
        assertEquals(9, b.rows().size());
    }

    @Test
    public void opensWebBookmarksPerTheSettingsHtml5OnesInTheirPageAndReportsThem() {
        // httpApp is stored as 2 before the tap; with that value the web bookmark opens in
        // InAppBrowserActivity, carrying URL, user name and a session cookie as extras.
        PreferenceManager.getDefaultSharedPreferences(b.home).edit().putString("httpApp", "2").commit();
        b.tap("Wiki");
        Intent inApp = b.started();
        assertEquals(InAppBrowserActivity.class.getName(), inApp.getComponent().getClassName());
        assertEquals("http://wiki.corp.example/start", inApp.getStringExtra("url"));
        assertEquals("alice", inApp.getStringExtra("ssoName"));
        assertTrue(inApp.getStringExtra("cookie").startsWith("swap="));

        // The Intranet bookmark goes out as a plain ACTION_VIEW instead.
        b.tap("Intranet");
        Intent system = b.started();
        assertEquals(Intent.ACTION_VIEW, system.getAction());
        assertEquals("https://intranet.corp.example", system.getDataString());

        b.tap("HTML5 desktop");
        Intent html5 = b.started();
        assertEquals(HTML5Activity.class.getName(), html5.getComponent().getClassName());
        // HTML5 bookmarks load from the appliance's own address with the bookmark id as bmId, in a
        // page fitted to the window.
        assertEquals("https://" + b.appliance.address() + "/cgi-bin/tscbookmark?html=1&bmId=9", html5.getStringExtra("url"));
        assertTrue(html5.getBooleanExtra("fitInWindow", false));
        // The appliance lists accessed ids in tap order; the list is polled for up to 10 s.
        assertTrue(Host.waitFor(() -> b.appliance.accessedBookmarks().equals(List.of("2", "1", "9")), 10000));
    }

    @Test
    public void handsRdpItsFileAndCitrixItsProfile() throws Exception {
        // Both receiving packages are installed first, so the taps start them instead of offering
        // installation.
        Bookmarks.install("com.microsoft.rdc.androidx");
        Bookmarks.install("com.citrix.Receiver");
        b.tap("Desktop");
        Intent rdp = b.started();
        assertEquals("application/rdp", rdp.getType());
        // The RDP file goes out as a content URI from the app's file provider, and
        // Bookmarks.content reads it back for the checks below.
        assertEquals("com.dalvivik.mobileconnect.fileprovider", rdp.getData().getAuthority());
        String file = Bookmarks.content(rdp.getData());
        assertTrue(file, file.startsWith("full address:s:10.0.0.20\nserver port:i:3389\ndesktopwidth:i:1280\n"
                + "desktopheight:i:1024\n") && file.contains("alternate shell:s:notepad.exe\n")
                && file.contains("username:s:alice\ndomain:s:LocalDomain"));
        assertTrue(file, file.contains("\naudiomode:i:0\n")); // audio on: played on this device

        b.tap("Citrix apps");
        // The receiver gets a profile-creation URI with the web address and the profile name
        // URL-encoded.
        assertEquals("citrixreceiver://127.0.0.1/createprofile?s=http%3A%2F%2Fcitrix.corp.example"
                + "&pname=Citrix%20apps&wi=1&witype=1&gw=0", b.started().getDataString());
    }

    @Test
    public void handsTerminalsAndVncToTheirAppsOrOffersToInstallThem() {
        b.tap("Lab VNC");
        // With no viewer installed, the tap offers installation, with appType 500 in the dialog's
        // arguments; the dialog is dismissed before the next tap.
        assertEquals(500, b.await("ExternalAppChooseInstallDialog").getArguments().getInt("appType"));
        b.await("ExternalAppChooseInstallDialog").dismiss();

        Bookmarks.install("com.realvnc.viewer.android");
        Bookmarks.install("org.connectbot");
        // Once the packages are installed, the VNC and telnet bookmarks start view intents
        // directly.
        b.tap("Lab VNC");
        assertEquals("vnc://10.0.0.21:5900", b.started().getDataString());
        b.tap("Switch");
        assertEquals("telnet://10.0.0.23/#Switch", b.started().getDataString());
        b.tap("Build");
        // The SSH bookmark first asks for a user name; the entered name becomes the user part of
        // the ssh URI, and the intent targets the terminal package.
        DialogFragment user = b.await("UserInputDialog");
        ((EditText) user.getDialog().findViewById(R.id.inputEditText)).setText("alice");
        user.getDialog().findViewById(R.id.okButton).performClick();
        Intent ssh = b.started();
        assertEquals("org.connectbot", ssh.getComponent().getPackageName());
        assertEquals("ssh://alice@10.0.0.22/#Build", ssh.getDataString());
    }
}
