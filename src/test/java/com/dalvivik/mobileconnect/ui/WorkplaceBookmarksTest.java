/*
 * Robolectric tests of the workplace shortcuts an SMA1000 connection shows on the Connection tab.
 * Each test gets a new Bookmarks helper in setUp and stops it in tearDown. The tests read rows as
 * strings such as "Wiki|Team wiki", or as a title alone. They change the appliance's shortcut list
 * with edit(), replacing one piece of text with another, and fetch it again with refresh(). Taps
 * are checked through the intent each tap starts, and the files handed to other apps are read back
 * through content().
 */
package com.dalvivik.mobileconnect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;

import com.dalvivik.mobileconnect.R;
import com.dalvivik.stub.appliance.Family;
import com.dalvivik.workplace.ui.HTML5Activity;
import com.dalvivik.workplace.ui.InAppBrowserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** SMA1000: the workplace shortcuts on the Connection tab once connected, their filter, refresh and opening. */
@RunWith(RobolectricTestRunner.class)
public class WorkplaceBookmarksTest {
    /**
     * Built again for every test in setUp, so no state carries from one test to the next.
     */
    private Bookmarks b;

    @Before
    public void setUp() throws Exception {
        b = new Bookmarks(Family.SMA1000);
    }

    @After
    public void tearDown() {
        // Guards against setUp having thrown before the field was assigned.
        if (b != null) {
            b.stop();
        }
    }

    @Test
    public void listsSystemAndPersonalShortcutsFiltersAndRefreshes() throws Exception {
        // All ten shortcuts are shown in this order before any filter is applied.
        assertEquals(List.of("Intranet|Company portal", "Wiki|Team wiki", "Desktop|Windows desktop",
                "Citrix apps|Published apps", "Lab VNC|Lab screen", "Virtual desktop", "Build|Build server",
                "Switch|Switch console", "Shares|Shared files", "Mail|My mail"), b.rows());
        // The two drawables are separate instances, so they are compared by ConstantState, which
        // drawables loaded from the same resource share.
        assertEquals(b.home.getDrawable(R.drawable.ic_inappbrowser).getConstantState(),
                ((ImageView) b.row("Wiki").findViewById(R.id.pLinkIcon)).getDrawable().getConstantState());
        String[] filters = b.home.getResources().getStringArray(R.array.filter_items);
        // The filter button's label is the bookmarks_filter string formatted with the current
        // filter, which starts as the first entry of filter_items.
        assertEquals(b.home.getString(R.string.bookmarks_filter, filters[0]),
                ((Button) b.home.findViewById(R.id.bookmarksFilterButton)).getText().toString());
        // Each filter_items entry picked here leaves only the rows listed after it.
        b.filter(filters[3]);
        assertEquals(List.of("Desktop|Windows desktop", "Citrix apps|Published apps", "Lab VNC|Lab screen"), b.rows());
        b.filter(filters[4]);
        assertEquals(List.of("Virtual desktop"), b.rows());
        b.filter(filters[6]);
        assertEquals(List.of("Mail|My mail"), b.rows());

        // Adds a Calendar entry after the one described "My mail"; it appears only after refresh()
        // fetches the list again.
        b.edit("\"description\": \"My mail\"}", "\"description\": \"My mail\"},\n"
                + "{\"id\": \"202\", \"url\": \"https://calendar.corp.example/\", \"title\": \"Calendar\"}");
        b.refresh();
        assertEquals(List.of("Mail|My mail", "Calendar"), b.rows());

        // A shortcut whose address has no scheme costs none of the shortcuts after it.
        b.edit("{\"id\": \"201\"", "{\"id\": \"203\", \"url\": \"notes.corp.example\", \"title\": \"Notes\"},\n{\"id\": \"201\"");
        b.refresh();
        assertTrue(b.rows().toString(), b.rows().containsAll(List.of("Mail|My mail", "Calendar")));
    }

    @Test
    public void opensWebShortcutsInTheInAppOrSystemBrowserAndHtml5OnesInTheirPage() {
        b.tap("Wiki");
        // started() gives the intent the last tap started; Wiki opens in InAppBrowserActivity with
        // its URL and a cookie extra.
        Intent inApp = b.started();
        assertEquals(InAppBrowserActivity.class.getName(), inApp.getComponent().getClassName());
        assertEquals("https://wiki.corp.example/", inApp.getStringExtra("url"));
        assertTrue(inApp.getStringExtra("cookie").startsWith("EXTRAWEB_ID="));

        b.tap("Intranet");
        // Intranet opens through ACTION_VIEW with its URL as data, rather than in the in-app
        // browser.
        Intent system = b.started();
        assertEquals(Intent.ACTION_VIEW, system.getAction());
        assertEquals("https://intranet.corp.example/", system.getDataString());

        b.tap("Switch");
        Intent html5 = b.started();
        assertEquals(HTML5Activity.class.getName(), html5.getComponent().getClassName());
        // The HTML5 page URL is the appliance URL plus the webifier path, with the shortcut's id,
        // resource type, client type and its telnet target.
        assertEquals(b.appliance.url() + "/workplace/access/exec/webifier?id=108&resourceType=host&clientType=HTML5"
                + "&path=telnet://10.0.0.23", html5.getStringExtra("url"));
        assertEquals("Telnet", html5.getStringExtra("serviceType"));
    }

    @Test
    public void handsRdpAndCitrixTheAppliancesFilesThroughTheFileProvider() throws Exception {
        // The packages are installed first so the app finds handlers for RDP and ICA files.
        Bookmarks.install("com.microsoft.rdc.androidx");
        Bookmarks.install("com.citrix.Receiver");
        b.tap("Desktop");
        Intent rdp = b.started();
        assertEquals("application/rdp", rdp.getType());
        assertEquals("com.microsoft.rdc.androidx", rdp.getComponent().getPackageName());
        // The file is shared through the app's FileProvider authority as a content URI, not as a
        // file path.
        assertEquals("com.dalvivik.mobileconnect.fileprovider", rdp.getData().getAuthority());
        String file = Bookmarks.content(rdp.getData());
        // The file the appliance supplies uses CRLF line ends.
        assertTrue(file, file.contains("full address:s:10.0.0.20:3389\r\n") && file.contains("username:s:alice\r\n")
                && file.contains("desktopwidth:i:1024\r\n") && file.contains("alternate shell:s:notepad.exe\r\n"));
        // An appliance that has no file for the shortcut: the app writes it from the shortcut's settings.
        b.edit("\"id\": \"103\"", "\"id\": \"133\"");
        // After the id is changed to 133, the appliance has no file for the shortcut; the file the
        // app writes uses LF line ends, a separate server port line and a width of 1280.
        b.tap("Desktop");
        file = Bookmarks.content(b.started().getData());
        assertTrue(file, file.startsWith("full address:s:10.0.0.20\nserver port:i:3389\ndesktopwidth:i:1280\n"
                + "desktopheight:i:1024\n") && file.contains("alternate shell:s:notepad.exe\nshell working directory:s:C:\\Temp\n"));

        b.tap("Citrix apps");
        Intent ica = b.started();
        assertEquals("application/x-ica", ica.getType());
        file = Bookmarks.content(ica.getData());
        // The ICA file carries a [WFClient] section together with the address, the CGP address and
        // the user name.
        assertTrue(file, file.contains("[WFClient]") && file.contains("Address=10.0.0.30:1494\r\n")
                && file.contains("CGPAddress=*:2598\r\n") && file.contains("Username=alice\r\n"));
    }

    @Test
    public void handsTerminalsAndViewersToTheirAppsOrOffersToInstallThem() {
        b.tap("Lab VNC");
        // With no VNC viewer installed, the tap opens the install dialog, whose appType argument
        // is 500.
        assertEquals(500, b.await("ExternalAppChooseInstallDialog").getArguments().getInt("appType"));
        // Dismissed so the later tap is not answered by a stale dialog.
        b.await("ExternalAppChooseInstallDialog").dismiss();

        Bookmarks.install("com.realvnc.viewer.android");
        Bookmarks.install("org.connectbot");
        Bookmarks.install("com.vmware.view.client.android");
        b.tap("Lab VNC");
        Intent vnc = b.started();
        assertEquals("com.realvnc.viewer.android", vnc.getComponent().getPackageName());
        assertEquals("vnc://10.0.0.21:5900", vnc.getDataString());
        b.tap("Build");
        Intent ssh = b.started();
        assertEquals("org.connectbot", ssh.getComponent().getPackageName());
        // The SSH URI holds the user, host and port, with the shortcut title as its fragment.
        assertEquals("ssh://builder@10.0.0.22:22/#Build", ssh.getDataString());
        b.tap("Virtual desktop");
        // The virtual desktop goes out as a vmware-view URI with the host only.
        assertEquals("vmware-view://10.0.0.40", b.started().getDataString());
    }
}
