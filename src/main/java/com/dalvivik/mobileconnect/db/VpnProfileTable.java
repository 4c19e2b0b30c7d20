/*
 * Defines the profile table's column names, content URIs, MIME types, default sort and full
 * projection, which the provider uses to serve this table. getVPNConfiguration reads the cursor's
 * current row into a VPNConfiguration, looking up each column by name, so it expects every column
 * it reads to be present in the cursor. It then replaces the stored passwords with their decrypted
 * form through the keystore helper, unless the profile uses biometric credentials.
 */
package com.dalvivik.mobileconnect.db;

import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.util.KeyStoreHelper;

/**
 * ProviderContract for all VPN profiles.
 */
public class VpnProfileTable implements BaseColumns
{
    // Column names
    public static final String   COLUMN_TYPE = "type";
    public static final String   COLUMN_CONFIGTYPE = "configtype";
    public static final String   COLUMN_PROFILENAME = "name";
    public static final String   COLUMN_HOSTADDRESS = "hostaddress";
    public static final String   COLUMN_LOGINGROUP = "logingroup";
    public static final String   COLUMN_USERNAME = "username";
    public static final String   COLUMN_PASSWORD = "password";
    public static final String   COLUMN_DOMAIN = "domain";
    public static final String   COLUMN_LASTIPTYPE = "lastiptype";
    public static final String   COLUMN_LASTIP = "lastip";
    public static final String   COLUMN_GUID = "guid";
    public static final String   COLUMN_AMID = "amid";
    public static final String   COLUMN_USERNAME2 = "username2";
    public static final String   COLUMN_PASSWORD2 = "password2";
    public static final String   COLUMN_DOMAIN2 = "domain2";
    public static final String   COLUMN_AUTOCREDTYPE = "autocredtype";
    public static final String   COLUMN_CA_AUTH = "caauth";
    public static final String   COLUMN_SAML_AUTH = "samlauth";
    public static final String   COLUMN_PROTOCOL= "protocol";

    /**
     * Used as the URI path and as the suffix of both MIME types, so changing it changes all of
     * them.
     */
    public static final String TABLE_NAME = "profiles";
    public static final String AUTHORITY = "com.dalvivik.mobileconnect.db.vpnprofile";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
    public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/");

    /**
     * Evaluates to "vnd.android.cursor.dir/com.dalvivik.mobileconnect-profiles". The item form
     * differs only in "item".
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.dalvivik.mobileconnect-" + TABLE_NAME;
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.dalvivik.mobileconnect-" + TABLE_NAME;

    /**
     * Orders rows by display name in ascending, locale-aware order. The provider applies this
     * whenever a query gives no sort order.
     */
    public static final String DEFAULT_SORT_ORDER = COLUMN_PROFILENAME + " COLLATE LOCALIZED ASC";

    /**
     * Twenty columns, the same set as the provider's profile map; a name not in that map would be
     * rejected by the query builder.
     */
    public static final String[] PROJECTION = {_ID, COLUMN_TYPE, COLUMN_CONFIGTYPE, COLUMN_PROFILENAME, COLUMN_HOSTADDRESS, COLUMN_LOGINGROUP, COLUMN_USERNAME, COLUMN_PASSWORD,
                                               COLUMN_DOMAIN, COLUMN_LASTIPTYPE, COLUMN_LASTIP, COLUMN_GUID, COLUMN_AMID, COLUMN_USERNAME2, COLUMN_PASSWORD2, COLUMN_DOMAIN2, COLUMN_AUTOCREDTYPE, COLUMN_CA_AUTH, COLUMN_SAML_AUTH, COLUMN_PROTOCOL};

    /**
     * Only static members exist, so no instance is ever created.
     */
    private VpnProfileTable(){}

    private static final Logger logger = Logger.getInstance();
    private static final String TAG = "VpnProfileTable";


    /**
     * Retrieves a VPNConfiguration object based on DB data at the cursor's current row.
     * Passwords are decrypted unless the profile uses biometric credentials.
     */
    public static VPNConfiguration getVPNConfiguration(Cursor cur) {
        VPNConfiguration vpnProfile = new VPNConfiguration();
        KeyStoreHelper keyStoreHelper = KeyStoreHelper.getInstance();

        // Columns are looked up by name, so their order in the cursor does not matter, but each
        // one read here must be in the projection used.
        vpnProfile.setID(cur.getInt(cur.getColumnIndex(VpnProfileTable._ID))); // VPN profile ID
        vpnProfile.setType(cur.getInt(cur.getColumnIndex(VpnProfileTable.COLUMN_TYPE))); // VPN profile type
        vpnProfile.setConfigType(cur.getInt(cur.getColumnIndex(VpnProfileTable.COLUMN_CONFIGTYPE))); // VPN config type
        vpnProfile.setDisplayName(cur.getString(cur.getColumnIndex(VpnProfileTable.COLUMN_PROFILENAME))); // VPN profile name
        vpnProfile.setHostAddress(cur.getString(cur.getColumnIndex(VpnProfileTable.COLUMN_HOSTADDRESS))); // VPN server host address
        vpnProfile.setLoginGroup(cur.getString(cur.getColumnIndex(VpnProfileTable.COLUMN_LOGINGROUP))); // VPN server login group
        vpnProfile.setUsername(cur.getString(cur.getColumnIndex(VpnProfileTable.COLUMN_USERNAME)));
        vpnProfile.setPassword(cur.getString(cur.getColumnIndex(VpnProfileTable.COLUMN_PASSWORD)));
        vpnProfile.setDomain(cur.getString(cur.getColumnIndex(VpnProfileTable.COLUMN_DOMAIN)));
        // The stored int is narrowed to a byte, so only values in -128..127 keep their value.
        vpnProfile.setVPNLastIpType((byte) cur.getInt(cur.getColumnIndex(VpnProfileTable.COLUMN_LASTIPTYPE)));
        vpnProfile.setVPNLastIp(cur.getString((cur.getColumnIndex(VpnProfileTable.COLUMN_LASTIP))));
        vpnProfile.setVPNAmid(cur.getString((cur.getColumnIndex(VpnProfileTable.COLUMN_AMID))));
        vpnProfile.setUsername2(cur.getString(cur.getColumnIndex(VpnProfileTable.COLUMN_USERNAME2)));
        vpnProfile.setPassword2(cur.getString(cur.getColumnIndex(VpnProfileTable.COLUMN_PASSWORD2)));
        vpnProfile.setDomain2(cur.getString(cur.getColumnIndex(VpnProfileTable.COLUMN_DOMAIN2)));
        vpnProfile.setAutoCredType(cur.getInt(cur.getColumnIndex(VpnProfileTable.COLUMN_AUTOCREDTYPE)));
        // Each auth flag is true only when the stored value is exactly 1; 0 or any other number
        // gives false.
        vpnProfile.setIsCAAuth((cur.getInt(cur.getColumnIndex(VpnProfileTable.COLUMN_CA_AUTH)) == 1));
        vpnProfile.setIsSAMLAuth((cur.getInt(cur.getColumnIndex(VpnProfileTable.COLUMN_SAML_AUTH)) == 1));
        vpnProfile.setProtocol(cur.getString(cur.getColumnIndex(VpnProfileTable.COLUMN_PROTOCOL)));

        // The check runs after every field is set, so it sees the stored values. Biometric
        // profiles keep both password fields exactly as read from the row.
        if (!vpnProfile.isBiometricCreds()) {
            // A decryption failure is logged, not thrown. If the first decrypt fails, both
            // passwords are left null. If only the second fails, password is already
            // plain text and password2 is left null.
            try {
                String encryptedPassword = vpnProfile.getPassword();
                String encryptedRspwd = vpnProfile.getPassword2();
                // Clearing both fields before decrypting means a failed decrypt leaves null, never
                // the stored ciphertext, in the returned object.
                vpnProfile.setPassword(null);
                vpnProfile.setPassword2(null);
                vpnProfile.setPassword(keyStoreHelper.decrypt(encryptedPassword));

                vpnProfile.setPassword2(keyStoreHelper.decrypt(encryptedRspwd));
            } catch (Exception e) {
                logger.logError(TAG, "Password decryption failed", e);
            }
        }
        return vpnProfile;
    }
}
