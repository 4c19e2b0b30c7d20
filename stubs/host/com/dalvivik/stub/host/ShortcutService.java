/*
 * Stand-in for the device's shortcut service behind ShortcutManager (listed in src/test/resources/robolectric.properties).
 * Robolectric's ShortcutManager keeps a disabled shortcut in the dynamic set; the device's service takes it out of
 * the dynamic set (and keeps it only if it is pinned, disabled), which ui/ShortcutHelper relies on. Like the device's
 * service, it takes the calls of the app's threads one at a time (Robolectric's is not thread-safe).
 */
package com.dalvivik.stub.host;

import android.content.pm.ShortcutManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowShortcutManager;

import android.content.pm.ShortcutInfo;

import java.util.List;

@Implements(ShortcutManager.class)
public class ShortcutService extends ShadowShortcutManager {
    @Resetter
    public static void reset() {
        ShadowShortcutManager.reset();
    }

    @Implementation
    @Override
    protected synchronized void disableShortcuts(List<String> ids, CharSequence message) {
        removeDynamicShortcuts(ids);
        super.disableShortcuts(ids, message);
    }

    @Implementation
    @Override
    protected synchronized boolean addDynamicShortcuts(List<ShortcutInfo> shortcutInfoList) {
        return super.addDynamicShortcuts(shortcutInfoList);
    }

    @Implementation
    @Override
    protected synchronized List<ShortcutInfo> getDynamicShortcuts() {
        return super.getDynamicShortcuts();
    }

    @Implementation
    @Override
    protected synchronized List<ShortcutInfo> getPinnedShortcuts() {
        return super.getPinnedShortcuts();
    }
}
