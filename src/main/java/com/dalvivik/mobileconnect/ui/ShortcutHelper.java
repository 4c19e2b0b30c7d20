/*
 * Maintains the app's launcher shortcuts so the choices offered match the VPN UI state and whether
 * a profile exists. setShortcuts is the entry point. It publishes dynamic shortcuts that open the
 * add and edit screens, connect, disconnect, or a home screen tab, and it disables the ones that
 * don't apply. getShortcuts gathers the mutable dynamic and pinned shortcuts, without duplicates,
 * as the set to check for disabling. Shortcuts are added only when the dynamic list is empty, or,
 * in the idle state with a profile, when it holds fewer than three.
 */
package com.dalvivik.mobileconnect.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;

import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.dao.AppState;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ShortcutHelper {
    /**
     * Public actions carried by the Connect and Disconnect shortcuts.
     */
    public final static String ACTION_CONNECT = "com.dalvivik.mobileconnect.action.CONNECT";
    public final static String ACTION_DISCONNECT = "com.dalvivik.mobileconnect.action.DISCONNECT";

    /**
     * Package-private actions for the add and edit screens; the Quick Settings tile uses them as
     * well.
     */
    final static String ACTION_ADD = "com.dalvivik.mobileconnect.action.ADD_CONNECTION";
    final static String ACTION_EDIT = "com.dalvivik.mobileconnect.action.EDIT_CONNECTION";

    /**
     * Shortcut ids; setShortcuts matches on these to decide which shortcuts to disable.
     */
    private final static String ID_ADD = "addConnection";
    private final static String ID_EDIT = "editConnection";
    private final static String ID_CONNECT = "connect";
    private final static String ID_DISCONNECT = "disconnect";
    private final static String ID_MONITOR = "monitor";
    private final static String ID_BOOKMARKS = "bookmarks";



    private final ShortcutManager mShortcutManager;
    private final Context mContext;

    public ShortcutHelper(Context context) {
        mContext = context;
        // Obtained once at construction; every other method goes through it.
        mShortcutManager = mContext.getSystemService(ShortcutManager.class);
    }

    private List<ShortcutInfo> getShortcuts() {
        List<ShortcutInfo> shortcuts = new ArrayList<>();
        // Ids seen so far, so a pinned shortcut that is also dynamic is listed once, as its
        // dynamic entry.
        Set<String> ids = new HashSet<>(); // shortcut id collection

        List<ShortcutInfo> items = mShortcutManager.getDynamicShortcuts();
        for (ShortcutInfo i : items) {
            // Immutable shortcuts are left out and so are never passed to disableShortcuts.
            if (!i.isImmutable()) {
                shortcuts.add(i);
                ids.add(i.getId());
            }
        }

        items = mShortcutManager.getPinnedShortcuts();
        for (ShortcutInfo i : items) {
            if (!i.isImmutable()) {
                if (!ids.contains(i.getId())) {
                    shortcuts.add(i);
                    ids.add(i.getId());
                }
            }
        }
        return shortcuts;
    }

    public void setShortcuts(AppState.UiState uiState, VPNConfiguration config) {
        // The default branch handles DEFAULT and every state other than INPROGRESS and CONNECTED.
        switch (uiState) {
            default:
                // "Add Connection" is always allowed.
                // "Edit Connection"/"Connect" are allowed depending on the existence of
                // VPN profile. Monitor, Bookmarks and Disconnect are disabled.
                if (mShortcutManager.getDynamicShortcuts().size() == 0) {
                    // add "add connection"
                    Intent intent = new Intent(ACTION_ADD);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    addShortcut(ID_ADD, mContext.getString(R.string.shortcut_add),
                            R.drawable.shortcut_add, intent);

                    // Edit and Connect need a profile; without one, only Add is published.
                    if (config != null) {
                        // add "edit connection"
                        intent = new Intent(ACTION_EDIT);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK);
                        addShortcut(ID_EDIT, mContext.getString(R.string.shortcut_edit),
                                R.drawable.shortcut_edit, intent);

                        // add "connect"
                        intent = new Intent(ACTION_CONNECT);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK);
                        addShortcut(ID_CONNECT, mContext.getString(R.string.shortcut_connect),
                                R.drawable.shortcut_connect, intent);
                    }
                } else if ((mShortcutManager.getDynamicShortcuts().size() < 3) && (config != null)) {
                    // add "edit connection"
                    Intent intent = new Intent(ACTION_EDIT);
                    // Reached with one or two dynamic shortcuts and a profile, for example when
                    // only Add was published while no profile existed. Edit and Connect are then
                    // published, and adding an id that already exists updates that shortcut rather
                    // than duplicating it, bringing the count to three.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    addShortcut(ID_EDIT, mContext.getString(R.string.shortcut_edit),
                            R.drawable.shortcut_edit, intent);

                    // add "connect"
                    intent = new Intent(ACTION_CONNECT);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    addShortcut(ID_CONNECT, mContext.getString(R.string.shortcut_connect),
                            R.drawable.shortcut_connect, intent);
                }

                // After any adding, the connected-only shortcuts are disabled in every case, and
                // Edit and Connect are disabled too when there is no profile.
                List<ShortcutInfo> shortcuts = getShortcuts();
                for (ShortcutInfo shortcut : shortcuts) {
                    if (shortcut.getId().equals(ID_MONITOR) ||
                            shortcut.getId().equals(ID_BOOKMARKS)||
                            shortcut.getId().equals(ID_DISCONNECT)) {
                        disableShortcut(shortcut);
                    } else if ((shortcut.getId().equals(ID_EDIT) || shortcut.getId().equals(ID_CONNECT))    &&
                            (config == null)) {
                        // no VPN profile, so "Edit Connection" and "Connect" are disabled
                        disableShortcut(shortcut);
                    }
                }
                break;

            case INPROGRESS:
                // All shortcuts are disabled while connecting or disconnecting.
                shortcuts = getShortcuts();
                for (ShortcutInfo shortcut : shortcuts) {
                    // Disables every mutable dynamic and pinned shortcut, whatever its id.
                    disableShortcut(shortcut);
                }
                break;

            case CONNECTED:
                // Add "Monitor", "Bookmark" and "Disconnect" if there are no dynamic shortcuts.
                if (mShortcutManager.getDynamicShortcuts().size() == 0) {
                    // add "Monitor"
                    Intent intent = new Intent(mContext, HomeActivity.class);
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Monitor opens HomeActivity on tab 1; the same Intent is then given selectTab
                    // 0 for Bookmarks.
                    intent.putExtra("selectTab", 1);
                    addShortcut(ID_MONITOR, mContext.getString(R.string.shortcut_monitor),
                            R.drawable.shortcut_monitor, intent);

                    // add "Bookmark"
                    intent.putExtra("selectTab", 0);
                    addShortcut(ID_BOOKMARKS, mContext.getString(R.string.shortcut_bookmarks),
                            R.drawable.shortcut_bookmarks, intent);

                    // add "Disconnect"
                    intent = new Intent(ACTION_DISCONNECT);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    addShortcut(ID_DISCONNECT, mContext.getString(R.string.shortcut_disconnect),
                            R.drawable.shortcut_disconnect, intent);
                }
                break;
        }
    }

    private void addShortcut(String id, String label, int iconId, Intent intent) {
        // The short and long labels are the same text; addDynamicShortcuts publishes this one
        // shortcut and updates any existing shortcut with the same id.
        ShortcutInfo shortcut = new ShortcutInfo.Builder(mContext, id)
                .setShortLabel(label)
                .setLongLabel(label)
                .setIcon(Icon.createWithResource(mContext, iconId))
                .setIntent(intent)
                .build();

        mShortcutManager.addDynamicShortcuts(Collections.singletonList(shortcut));
    }

    private void disableShortcut(ShortcutInfo shortcut) {
        // Disables by id; a disabled pinned shortcut stays on the launcher but cannot be started.
        mShortcutManager.disableShortcuts(Collections.singletonList(shortcut.getId()));
    }
}
