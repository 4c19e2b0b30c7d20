/*
 * Turns the managed app restrictions from Android's RestrictionsManager into a VPN profile row,
 * written through the VpnProfileTable content provider. applyRestrictions reads the bundle and
 * requires a profile name. It then either upserts the row with that name (the update action) or
 * deletes it (the delete action). Any other action value does nothing after the name check. One
 * lazily created instance is shared through getInstance.
 */
package com.dalvivik.mobileconnect.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.mobileconnect.db.VpnProfileTable;
import com.dalvivik.mobileconnect.logging.Logger;

public class RestrictionHelper {

    public static final String TAG = "RestrictionHelper";

    public static final String KEY_PROFILE_NAME  = "profile_name";
    public static final String KEY_PROFILE_ACTION  = "profile_action";
    public static final String KEY_SERVER        = "server";
    public static final String KEY_LOGINGROUP    = "realm";
    public static final String KEY_AUTH_TYPE     = "authentication_type";
    public static final String KEY_USERNAME      = "username";
    public static final String KEY_PASSWORD      = "password";
    public static final String KEY_DOMAIN        = "domain";
    public static final String KEY_CLIENTCERT_ALIAS = "clientcert_alias";
    public static final String KEY_PERAPPVPN_ACTION = "perappvpn_action";
    public static final String KEY_APPAPCKAGES   = "app_packages";

    private final Logger mLogger = Logger.getInstance();

    private static RestrictionHelper mInstance;

    private RestrictionHelper() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized RestrictionHelper getInstance() {
        if (mInstance == null) {
            mInstance = new RestrictionHelper();
        }

        return mInstance;
    }

    public void applyRestrictions(Context context) {
        RestrictionsManager manager = (RestrictionsManager)context.getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle restrictions = manager.getApplicationRestrictions();

        // No restrictions, or an empty bundle, leaves stored profiles untouched.
        if (restrictions == null || restrictions.isEmpty()) {
            return;
        }

        mLogger.logDebug(TAG, "received app restrictions");

        for (String key: restrictions.keySet()) {
            // The password value is never written to the log
            Object value = KEY_PASSWORD.equals(key) ? "********" : restrictions.get(key);
            mLogger.logDebug(TAG, key + " = \"" + value + "\"");
        }

        VPNConfiguration config = new VPNConfiguration();

        if (restrictions.containsKey(KEY_PROFILE_NAME)) {
            String profileName = restrictions.getString(KEY_PROFILE_NAME);
            config.setDisplayName(profileName);
        }

        // The display name is the row key for both update and delete, so without it nothing is
        // written or removed.
        if (config.getDisplayName() == null || config.getDisplayName().isEmpty()) {
            mLogger.logError(TAG, "Connection name is required");
            return;
        }

        // A missing action becomes the empty string, which matches neither branch below. "0"
        // stands for "update" and "1" for "delete".
        String action = (restrictions.containsKey(KEY_PROFILE_ACTION))?
                restrictions.getString(KEY_PROFILE_ACTION,""):"";

        if (action.equals("update") || action.equals("0")) {
            if (restrictions.containsKey(KEY_SERVER)) {
                String server = restrictions.getString(KEY_SERVER);
                config.setHostAddress(server);
            }

            if (config.getHostAddress() == null || config.getHostAddress().isEmpty()) {
                mLogger.logError(TAG, "VPN server is required");
                return;
            }

            if (restrictions.containsKey(KEY_LOGINGROUP)) {
                config.setLoginGroup(restrictions.getString(KEY_LOGINGROUP));
            }

            // authentication type and related fields

            String authType = (restrictions.containsKey(KEY_AUTH_TYPE))?
                    restrictions.getString(KEY_AUTH_TYPE,""):"";

            // Username and password are read for "userpass" and "2factors" (also "0" and "2"). The
            // certificate alias below is read for "clientcert" and "2factors" (also "1" and "2").
            // So "2factors" sets both, and an unknown or missing type sets neither.
            if (authType.equals("userpass") || authType.equals("2factors") || authType.equals("0") || authType.equals("2")) {
                if (restrictions.containsKey(KEY_USERNAME)) {
                    config.setUsername(restrictions.getString(KEY_USERNAME));
                }
                if (restrictions.containsKey(KEY_PASSWORD)) {
                    config.setPassword(restrictions.getString(KEY_PASSWORD));
                }
            }

            if (authType.equals("clientcert") || authType.equals("2factors") || authType.equals("1") || authType.equals("2")) {
                if (restrictions.containsKey(KEY_CLIENTCERT_ALIAS)) {
                    config.setCertificateAlias(restrictions.getString(KEY_CLIENTCERT_ALIAS));
                }
            }

            if (restrictions.containsKey(KEY_DOMAIN)) {
                String domain = restrictions.getString(KEY_DOMAIN);
                config.setDomain(domain);
            }

            if (restrictions.containsKey(KEY_PERAPPVPN_ACTION)) {
                String perappvpnAction= restrictions.getString(KEY_PERAPPVPN_ACTION);

                if (restrictions.containsKey(KEY_APPAPCKAGES)) {
                    String appPackages = restrictions.getString(KEY_APPAPCKAGES);
                }
            }

            ContentResolver resolver = context.getContentResolver();
            KeyStoreHelper keyStore = KeyStoreHelper.getInstance();

            ContentValues values = new ContentValues();

            // The row is marked as an admin-provided configuration of unknown appliance type.
            // Login group, username and domain are null when their keys were absent.
            values.put("type", VPNConfiguration.AppType.UNKNOWN.value());
            values.put("configtype", VPNConfiguration.ConfigType.ADMIN.value());
            values.put("name", config.getDisplayName());
            values.put("hostaddress", config.getHostAddress());
            values.put("logingroup", config.getLoginGroup());
            values.put("username", config.getUsername());
            try {
                // The stored password is the form returned by KeyStoreHelper.encrypt. If
                // encryption throws, the error is logged and the row is written without a password
                // column.
                values.put("password", keyStore.encrypt(config.getPassword()));
            } catch (Exception ex) {
                mLogger.logError(TAG, "Password encryption failed", ex);
            }
            values.put("domain", config.getDomain());

            String selection = "(name=?)";
            String [] selectionArgs = new String[] { config.getDisplayName() };

            // Upsert by name: rows whose name equals the display name are updated, and a row is
            // inserted only when none matched. A second push with the same profile_name therefore
            // rewrites the existing row instead of adding a duplicate.
            int rowsAffected = resolver.update(VpnProfileTable.CONTENT_URI, values, selection, selectionArgs);

            if (rowsAffected == 0) {
                resolver.insert(VpnProfileTable.CONTENT_URI, values);
            }
        }
        else if (action.equals("delete") || action.equals("1")) {
            ContentResolver resolver = context.getContentResolver();
            String selection = "(name=?)";
            String [] selectionArgs = new String[] { config.getDisplayName() };
            // Removes every profile row with that name; a delete needs no server or other keys.
            resolver.delete(VpnProfileTable.CONTENT_URI,selection,selectionArgs);
        }
    }
}
