/*
 * Checks that the dynamic launcher shortcuts published through ShortcutManager follow AppState and
 * the selected profile, and that each shortcut's intent opens the right screen. ids gathers the
 * current shortcut ids into a set, so order does not matter. open resolves a shortcut's intent
 * through the package manager and asserts it reaches the expected activity class. It then builds
 * that activity with the resolved component set.
 */
package com.dalvivik.mobileconnect.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.dao.AppState;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.stub.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** Launcher shortcuts: kept in step with the state, and opened by the launcher through their intents. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

    static Set<String> ids() {
        Set<String> ids = new HashSet<>();
        for (ShortcutInfo s : manager().getDynamicShortcuts()) {
            ids.add(s.getId());
        }
        return ids;
    }

    static ShortcutManager manager() {
        return RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);
    }

    /** Opens a shortcut as the launcher does: its intent, resolved through the manifest. */
    static <T extends android.app.Activity> T open(String id, Class<T> cls) {
        for (ShortcutInfo s : manager().getDynamicShortcuts()) {
            if (s.getId().equals(id)) {
                // Works on a copy, so the ShortcutInfo's own intent keeps no explicit component.
                Intent intent = new Intent(s.getIntent());
                ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
                // Fails when the manifest routes the intent to a different activity.
                assertEquals(cls.getName(), target.activityInfo.name);
                intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
                T a = Robolectric.buildActivity(cls, intent).setup().get();
                Host.pump();
                return a;
            }
        }
        // Reached when no dynamic shortcut has this id.
        throw new AssertionError("no shortcut " + id);
    }

    @Test
    public void followTheStateAndOpenTheirScreens() {
        Host.start();
        Host.waitForTasks(5000);
        // With no profile, only the add shortcut exists.
        assertEquals(Set.of("addConnection"), ids());
        Jobs.select("Office", "vpn.example", VPNConfiguration.AppType.SMA100);
        // Selecting a profile adds the edit and connect shortcuts beside add.
        assertEquals(Set.of("addConnection", "editConnection", "connect"), ids());
        VpnProfileActivity edit = open("editConnection", VpnProfileActivity.class);
        assertEquals("vpn.example", ((EditText) edit.findViewById(R.id.hostnameEdit)).getText().toString());

        // While a connection is in progress every shortcut is removed; once connected, the set
        // becomes monitor, bookmarks and disconnect.
        Jobs.state().setAppUIState(AppState.UiState.INPROGRESS);
        assertEquals(Set.of(), ids());
        Jobs.state().setAppUIState(AppState.UiState.CONNECTED);
        assertEquals(Set.of("monitor", "bookmarks", "disconnect"), ids());
        HomeActivity monitor = open("monitor", HomeActivity.class);
        // The monitor shortcut opens HomeActivity on the monitor tab.
        assertEquals(HomeActivity.MC_TAB_MONITOR, ((ViewPager) monitor.findViewById(R.id.pager)).getCurrentItem());

        // Going through INPROGRESS back to DEFAULT restores the three profile shortcuts.
        Jobs.state().setAppUIState(AppState.UiState.INPROGRESS);
        Jobs.state().setAppUIState(AppState.UiState.DEFAULT);
        assertEquals(Set.of("addConnection", "editConnection", "connect"), ids());
    }
}
