/*
 * Stand-in for the device's shortcut service behind ShortcutManager (listed in src/test/resources/robolectric.properties).
 * Robolectric's ShortcutManager keeps a disabled shortcut in the dynamic set; the device's service takes it out of
 * the dynamic set (and keeps it only if it is pinned, disabled), which ui/ShortcutHelper relies on.
 */
package com.dalvivik.stub.host;

import android.content.pm.ShortcutManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowShortcutManager;

import java.util.List;

@Implements(ShortcutManager.class)
public class ShortcutService extends ShadowShortcutManager {
    @Resetter
    public static void reset() {
        ShadowShortcutManager.reset();
    }

    @Implementation
    @Override
    protected void disableShortcuts(List<String> ids, CharSequence message) {
        removeDynamicShortcuts(ids);
        super.disableShortcuts(ids, message);
    }
}
