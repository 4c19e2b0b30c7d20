package com.dalvivik.mobileconnect.knox;

import android.app.Service;
import android.app.enterprise.CertificateInfo;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.sec.enterprise.mdm.services.vpn.knoxvpn.IKnoxVpnService;
import com.dalvivik.mobileconnect.MobileConnectApplication;
import com.dalvivik.mobileconnect.dao.AppState;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.mobileconnect.db.CertificateTable;
import com.dalvivik.mobileconnect.db.VpnProfileTable;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.ui.SraVpnServiceManager;
import com.dalvivik.mobileconnect.util.KeyStoreHelper;
import com.dalvivik.sra.service.SraVpnServiceKnox;
import com.dalvivik.sra.service.SraVpnServiceStatus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KnoxVpnService extends Service {
	private static final String TAG = "KnoxVpnService";

	/**
	 * Knox state codes that getState returns; the values are part of the binder contract, so they
	 * must not be renumbered.
	 */
	static final int KNOX_VPN_STATE_IDLE = 1;
	static final int KNOX_VPN_STATE_CONNECTING = 2;
	static final int KNOX_VPN_STATE_DISCONNECTING = 3;
	static final int KNOX_VPN_STATE_CONNECTED = 4;
	static final int KNOX_VPN_STATE_FAILED = 5;
	static final int KNOX_VPN_STATE_DELETED = 6;

	/**
	 * One stub instance is shared by every binding, so all clients go through the same KnoxBinder
	 * and see the same mLastError.
	 */
	private final IKnoxVpnService.Stub mBinder = new KnoxBinder();
	private final Logger mLogger = Logger.getInstance();
	/**
	 * Last failure text, overwritten by verifyCaller and by the catch blocks of createConnection,
	 * removeConnection, getAllConnections and getConnection; getErrorString hands it back to
	 * callers that fail the UID check.
	 */
	private String mLastError;

	@Override
	public IBinder onBind(Intent intent) {
		mLogger.logDebug(TAG, "bind KnoxVpnService.");
		return mBinder;
	}

	/**
	 * Only a binder caller whose UID equals 1000 passes. Any other caller gets false and
	 * "Unauthorized Caller" stored in mLastError, which every binder method turns into its own
	 * failure value.
	 */
	private boolean verifyCaller() {
		//from MDM framework
		if (Binder.getCallingUid() != 1000) {
			mLogger.logError(TAG, "Unauthorized Caller");
			mLastError = "Unauthorized Caller";
			return false;
		}
		return true;
	}

	/**
	 * Binder implementation whose methods return codes rather than throwing. Each method rejects
	 * unauthorized callers first and then delegates storage work to the outer service's private
	 * helpers.
	 */
	private class KnoxBinder extends IKnoxVpnService.Stub {
		@Override
		public int createConnection(String profile) throws RemoteException {
			// The profile is logged through filterJSONProfile so the password value is blanked
			// before it reaches the log.
			mLogger.logDebug(TAG, "createConnection: " + filterJSONProfile(profile));
			if (!verifyCaller()) {
				return 1;
			}

			if (profile.isEmpty()) {
				return 1;
			}

			// Expects
			// {"KNOX_VPN_PARAMETERS":{"profile_attribute":{...},"ssl":{"basic":{...}},"vendor":{...}}};
			// getJSONObject throws JSONException when any of these objects is absent, so all of
			// them are required even when empty.
			VPNConfiguration vpnConfig = new VPNConfiguration();
			try {
				JSONObject jsonObject = new JSONObject(profile);
				JSONObject vpnParams = jsonObject.getJSONObject("KNOX_VPN_PARAMETERS");
				JSONObject profileAttr = vpnParams.getJSONObject("profile_attribute");
				if (!profileAttr.has("profileName")) {
					throw new JSONException("Missing attribute: \"profileName\"");
				}
				// The name is only trimmed for the emptiness test and is stored untrimmed, so "
				// vpn1 " is saved with its spaces and later lookups by name must match them
				// exactly.
				if (profileAttr.getString("profileName").trim().isEmpty()) {
					throw new JSONException("Missing attribute: \"profileName\"");
				}
				vpnConfig.setDisplayName(profileAttr.getString("profileName"));

				if (!profileAttr.has("host")) {
					throw new JSONException("Missing attribute: \"host\"");
				}
				String host = profileAttr.getString("host").trim();
				if (host.isEmpty()) {
					throw new JSONException("Missing attribute: \"host\"");
				}
				vpnConfig.setHostAddress(host);

				if (!profileAttr.has("vpn_type")) {
					throw new JSONException("Missing attribute: \"vpn_type\"");
				}
				String vpnType = profileAttr.getString("vpn_type").trim();
				if (!vpnType.equalsIgnoreCase("ssl")) {
					throw new JSONException("unsupported VPN type:" + vpnType);
				}

				if (!profileAttr.has("vpn_route_type")) {
					throw new JSONException("Missing attribute: \"vpn_route_type\"");
				}
				// Route type 0 maps to a system-wide Knox profile and 1 to a per-app one;
				// vpnConfig2Json maps them back the same way, so the pair must stay in step.
				int routeType = profileAttr.getInt("vpn_route_type");
				if (0 == routeType) {
					vpnConfig.setConfigType(VPNConfiguration.ConfigType.KNOX_SYS.value());
				} else if (1 == routeType){
					vpnConfig.setConfigType(VPNConfiguration.ConfigType.KNOX_APP.value());
				} else {
					throw new JSONException("unsupported VPN route type:" + routeType);
				}

				JSONObject sslParams = vpnParams.getJSONObject("ssl");
				JSONObject sslBasic = sslParams.getJSONObject("basic");
				// Username and password are optional here; saveVpnConfig keeps them only for the
				// SMA100 and UTM types.
				if (sslBasic.has("username")) {
					vpnConfig.setUsername(sslBasic.getString("username").trim());
				}
				if (sslBasic.has("password")) {
					vpnConfig.setPassword(sslBasic.getString("password"));
				}

				JSONObject vendor = vpnParams.getJSONObject("vendor");
				// Only the four listed strings are accepted, matched case-sensitively after
				// trimming. When appType is absent, the type stays whatever VPNConfiguration sets
				// by default.
				if (vendor.has("appType")) {
					String appType = vendor.getString("appType").trim();
					if (appType.equals("E-Class SRA")) {
						vpnConfig.setType(VPNConfiguration.AppType.SMA1000);
					} else if (appType.equals("SRA")) {
						vpnConfig.setType(VPNConfiguration.AppType.SMA100);
					} else if (appType.equals("UTM")) {
						vpnConfig.setType(VPNConfiguration.AppType.UTM);
					} else if (appType.equals("Unknown")) {
						vpnConfig.setType(VPNConfiguration.AppType.UNKNOWN);
					} else {
						throw new JSONException("invalid appliance type: " + appType);
					}
				}
				if (vendor.has("domain")) {
					vpnConfig.setDomain(vendor.getString("domain").trim());
				}

				// A duplicate profile name makes saveVpnConfig throw, which the generic catch
				// below turns into return 1 with the message in mLastError.
				saveVpnConfig(vpnConfig);
			} catch (JSONException jsonException) {
				mLastError = "Failed to parse JSON profile" + jsonException.getMessage();
				mLogger.logError(TAG, "Failed to parse JSON profile:\n" + filterJSONProfile(profile) +
						"\nException:\n" + jsonException.toString());
				return 1;
			} catch (Exception exception) {
				mLastError = "Failed to parse JSON profile" + exception.getMessage();
				exception.printStackTrace();
				mLogger.logError(TAG, "Failed to parse JSON profile:\n" + filterJSONProfile(profile) +
						"\nException:\n" + exception.toString());
				return 1;
			}
			return 0;
		}

		@Override
		public int removeConnection(String profile) throws RemoteException {
			mLogger.logDebug(TAG, "removeConnection: " + profile);
			if (!verifyCaller()) {
				return -1;
			}
			if (!vpnConfigExists(profile)) {
				mLogger.logDebug(TAG, "removeConnection: profile " + profile + "does not exist.");
				return 1;
			}
			// The VPN service is stopped before the rows are deleted, whether or not this profile
			// is the active one.
			SraVpnServiceManager.getInstance().stopVpnService();
			try {
				return removeVpnConfig(profile);
			} catch (Exception e) {
				mLastError = "Failed to remove profile" + profile;
				e.printStackTrace();
				mLogger.logError(TAG, "Failed to remove profile:\n" + profile +
						"\nException:\n" + e.toString());
				return -1;
			}
		}

		@Override
		public List<String> getAllConnections() throws RemoteException {
			mLogger.logDebug(TAG, "getAllConnections");
			if (!verifyCaller()) {
				return null;
			}
			List<String> profiles;
			try {
				profiles = queryVpnConfigs();
			} catch (Exception e) {
				mLastError = "Failed to query profiles" + e.getMessage();
				mLogger.logError(TAG, "Failed to query profiles, Exception:\n" + e.toString());
				return null;
			}
			if (null == profiles || profiles.isEmpty()) {
				return null;
			}

			return profiles;
		}

		@Override
		public String getConnection(String profileName) throws RemoteException {
			mLogger.logDebug(TAG, "getConnection: " + profileName);
			if (!verifyCaller()) {
				return null;
			}

			String profile;
			try {
				profile = queryVpnConfig(profileName);
			} catch (Exception e) {
				mLastError = "Failed to query profile" + profileName;
				mLogger.logError(TAG, "Failed to query profile:\n" + profileName +
						"\nException:\n" + e.toString());
				return null;
			}

			return profile;
		}

		@Override
		public boolean setUserCertificate(String name, byte[] bytes, String password) throws RemoteException {
			mLogger.logDebug(TAG, "setUserCertificate: " + name);
			if (!verifyCaller()) {
				return false;
			}
			mLogger.logError(TAG, "setUserCertificate: Operation is not supported.");
			return false;
		}

		@Override
		public boolean setCACertificate(String name, byte[] bytes) throws RemoteException {
			mLogger.logDebug(TAG, "setCACertificate: " + name);
			if (!verifyCaller()) {
				return false;
			}
			mLogger.logError(TAG, "setCACertificate: Operation is not supported.");
			return false;
		}

		@Override
		public CertificateInfo getUserCertificate(String name) throws RemoteException {
			mLogger.logDebug(TAG, "getUserCertificate: " + name);
			if (!verifyCaller()) {
				return null;
			}
			mLogger.logError(TAG, "getUserCertificate: Operation is not supported.");
			return null;
		}

		@Override
		public CertificateInfo getCACertificate(String name) throws RemoteException {
			mLogger.logDebug(TAG, "getCACertificate: " + name);
			if (!verifyCaller()) {
				return null;
			}
			mLogger.logError(TAG, "getCACertificate: Operation is not supported.");
			return null;
		}

		@Override
		public int startConnection(String profile) throws RemoteException {
			mLogger.logDebug(TAG, "startConnection: " + profile);
			if (!verifyCaller()) {
				return -1;
			}
			if (!vpnConfigExists(profile)) {
				mLogger.logDebug(TAG, "startConnection: profile " + profile + "does not exist.");
				return 1;
			}
			try {
				//sample Uri to start the connection
				//dalvivikmobileconnect://connect?name=ssl1&knox
				Uri uri = Uri.parse("dalvivikmobileconnect://connect?name="
						+ URLEncoder.encode(profile, "utf-8") + "&knox");
				mLogger.logDebug(TAG, "Knox start connection URI: " + uri.toString());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// A Service has no activity task of its own, so starting an activity from it needs
				// FLAG_ACTIVITY_NEW_TASK.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (ActivityNotFoundException anfe) {
				mLogger.logError(TAG, "Failed to start connection " + profile + ", Uri activity not found.");
				return -1;
			} catch (UnsupportedEncodingException exception) {
				mLogger.logError(TAG, "Failed to start connection " + profile + ", unable to encode profile name.");
				return -1;
			}

			return 0;
		}

		@Override
		public int stopConnection(String profile) throws RemoteException {
			mLogger.logDebug(TAG, "stopConnection: " + profile);
			if (!verifyCaller()) {
				return -1;
			}
			if (!vpnConfigExists(profile)) {
				mLogger.logDebug(TAG, "stopConnection: profile " + profile + "does not exist.");
				return 1;
			}
			MobileConnectApplication app = (MobileConnectApplication) getApplicationContext();
			AppState appState = app.getAppState();
			// Only the profile held in AppState can be stopped. Naming another stored profile
			// returns 0 without sending an intent.
			if (!appState.getVpnConfig().getDisplayName().equals(profile)) {
				mLogger.logError(TAG, "stopConnection: profile " + profile + " is not active, current active profile is " + appState.getVpnConfig().getDisplayName());
				return 0;
			}
			try {
				//sample Uri to stop the connection
				//dalvivikmobileconnect://disconnect?name=ssl1&knox
				Uri uri = Uri.parse("dalvivikmobileconnect://disconnect?name="
						+ URLEncoder.encode(profile, "utf-8") + "&knox");
				mLogger.logDebug(TAG, "Knox stop connection URI: " + uri.toString());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (ActivityNotFoundException anfe) {
				mLogger.logError(TAG, "Failed to stop connection " + profile + ", Uri activity not found.");
				return -1;
			} catch (UnsupportedEncodingException exception) {
				mLogger.logError(TAG, "Failed to stop connection " + profile + ", unable to encode profile name.");
				return -1;
			}

			return 0;
		}

		@Override
		public int getState(String profile) throws RemoteException {
			mLogger.logDebug(TAG, "getState: " + profile);
			if (!verifyCaller()) {
				return KNOX_VPN_STATE_IDLE;
			}
			if (!vpnConfigExists(profile)) {
				mLogger.logDebug(TAG, "getState: profile " + profile + "does not exist.");
				// A name with no stored row reports DELETED (6), while an unauthorized caller gets
				// IDLE (1).
				return KNOX_VPN_STATE_DELETED;
			}
			MobileConnectApplication app = (MobileConnectApplication) getApplicationContext();
			AppState appState = app.getAppState();
			int knoxVpnState;
			if (!appState.getVpnConfig().getDisplayName().equals(profile)) {
				mLogger.logError(TAG, "getState: profile " + profile + " is not active, current active profile is " + appState.getVpnConfig().getDisplayName());
				return KNOX_VPN_STATE_IDLE;
			} else if (!SraVpnServiceKnox.isKnoxProfile(appState.getVpnConfig())) {
				mLogger.logError(TAG, "getState: profile is not a Knox profile - " + profile);
				return KNOX_VPN_STATE_IDLE;
			} else if (appState.getStatus().equals(getString(SraVpnServiceStatus.DISCONNECTED.getStringId()))) {
				knoxVpnState = KNOX_VPN_STATE_IDLE;
			} else if (appState.getStatus().equals(getString(SraVpnServiceStatus.AUTHENTICATING.getStringId())) ||
					appState.getStatus().equals(getString(SraVpnServiceStatus.NEGOTIATING_PARAMS.getStringId())) ||
					appState.getStatus().equals(getString(SraVpnServiceStatus.NEGOTIATING_PPP.getStringId())) ||
					appState.getStatus().equals(getString(SraVpnServiceStatus.EPCCHECKING.getStringId())) ||
					appState.getStatus().equals(getString(SraVpnServiceStatus.WAITING_TO_RECONNECT.getStringId())) ||
					appState.getStatus().equals(getString(SraVpnServiceStatus.RECONNECTING.getStringId()))) {
				knoxVpnState = KNOX_VPN_STATE_CONNECTING;
			} else if (appState.getStatus().equals(getString(SraVpnServiceStatus.CONNECTED.getStringId()))) {
				knoxVpnState = KNOX_VPN_STATE_CONNECTED;
			} else if (appState.getStatus().equals(getString(SraVpnServiceStatus.DISCONNECTING.getStringId())) ||
					appState.getStatus().equals(getString(SraVpnServiceStatus.LOGGING_OUT.getStringId()))) {
				knoxVpnState = KNOX_VPN_STATE_DISCONNECTING;
			} else {
				knoxVpnState = KNOX_VPN_STATE_IDLE;
			}

			return knoxVpnState;
		}

		@Override
		public String getErrorString(String profile) throws RemoteException {
			mLogger.logDebug(TAG, "getErrorString: " + profile);
			if (!verifyCaller()) {
				return mLastError;
			}
			if (!vpnConfigExists(profile)) {
				return "Profile does not exist.";
			}
			MobileConnectApplication app = (MobileConnectApplication) getApplicationContext();
			AppState appState = app.getAppState();
			if (!appState.getVpnConfig().getDisplayName().equals(profile)) {
				return "Profile is idle.";
			} else if (!SraVpnServiceKnox.isKnoxProfile(appState.getVpnConfig())) {
				return "Profile is not a Knox profile.";
			} else {
				return appState.getStatus();
			}
		}

		@Override
		public int setVpnModeOfOperation(String profileName, int mode) throws RemoteException {
			mLogger.logDebug(TAG, "setVpnModeOfOperation: " + profileName);
			if (!verifyCaller()) {
				return 1;
			}
			// Mode 0 is accepted as a no-op returning 0; any other mode returns 1.
			if (0 == mode) {
				return 0;
			} else {
				mLogger.logDebug(TAG, "FIPS mode is not supported.");
				return 1;
			}
		}

		@Override
		public int getVpnModeOfOperation(String profileName) throws RemoteException {
			mLogger.logDebug(TAG, "getVpnModeOfOperation: " + profileName);
			if (!verifyCaller()) {
				return 0;
			} else {
				//only Non-FIPS mode is supported
				mLogger.logDebug(TAG, "only Non-FIPS mode is supported.");
				return 0;
			}
		}

		@Override
		public boolean setServerCertValidationUserAcceptanceCriteria(String profileName,
				boolean bMalicious, List uaCert, int dwAlertMode) throws RemoteException {
			mLogger.logDebug(TAG, "setServerCertValidationUserAcceptanceCriteria: " + profileName);
			if (!verifyCaller()) {
				return false;
			}
			mLogger.logDebug(TAG, "setAutoRetryOnConnectionError: operation is not supported.");
			return false;
		}

		@Override
		public boolean setAutoRetryOnConnectionError(String profileName, boolean isEnter)
				throws RemoteException {
			mLogger.logDebug(TAG, "setAutoRetryOnConnectionError: " + profileName);
			if (!verifyCaller()) {
				return false;
			}
			mLogger.logDebug(TAG, "setAutoRetryOnConnectionError: operation is not supported.");
			return false;
		}
	}

	//filter out password for log and debug purpose
	private String filterJSONProfile(String json) {
		// Blanks every value that follows the text "password" up to its closing quote, so
		// {"password":"abc"} becomes {"password":""}. Each occurrence, including a key such as
		// "password2", is handled in turn.
		StringBuffer jsonb = new StringBuffer(json);
		int index = 0;
		int endIndex;
		while (index < jsonb.length()) {
			index = jsonb.indexOf("password", index);
			if (index < 0) {
				break;
			}
			//count over "password"
			index += 8;
			//move index to colon char
			while (index < jsonb.length() && jsonb.charAt(index) != ':') {
				index++;
			}
			//move index to first double quote char
			while (index < jsonb.length() && jsonb.charAt(index) != '\"') {
				index++;
			}
			//move index to first char after double quote char
			index++;
			//move endIndex to second double quote char
			endIndex = index;
			while (endIndex < jsonb.length() && jsonb.charAt(endIndex) != '\"') {
				endIndex++;
			}
			// An empty value leaves endIndex equal to index and nothing is deleted. The next
			// search resumes at the closing quote, which keeps the loop moving forward.
			if (endIndex > index) {
				jsonb.delete(index, endIndex);
			}
		}
		return jsonb.toString();
	}

	/**
	 * Matches a row by name alone, whatever its configtype, so a non-Knox profile with the same
	 * name also counts as existing here.
	 */
	private boolean vpnConfigExists(String vpnName) {
		ContentResolver cr = getContentResolver();

		Cursor c = cr.query(VpnProfileTable.CONTENT_URI, VpnProfileTable.PROJECTION,
				"(name=?)",
				new String[]{vpnName}, null);
		boolean b = false;
		if (c != null) {
			c.moveToFirst();
			if (c.getCount() > 0) {
				b = true;
			}
			c.close();
		}

		return b;
	}

	/**
	 * Declares Exception so that the duplicate-name check can abort the insert. createConnection
	 * reports it as a parse failure.
	 */
	private void saveVpnConfig(VPNConfiguration vpnConfig) throws Exception {
		ContentResolver cr = getContentResolver();
		KeyStoreHelper keyStoreHelper = KeyStoreHelper.getInstance();
		ContentValues values = new ContentValues();
		boolean exists = false;

		Cursor c = cr.query(VpnProfileTable.CONTENT_URI, VpnProfileTable.PROJECTION,
				"(name=?)", new String[]{vpnConfig.getDisplayName()}, null);
		if (c != null) {
			c.moveToFirst();
			if (c.getCount() > 0) {
				exists = true;
			}
			c.close();
		}

		if (exists) {
			throw new Exception("The profile already exists!");
		}

		values.put("type", vpnConfig.getType().value());
		values.put("name", vpnConfig.getDisplayName());
		values.put("hostaddress", vpnConfig.getHostAddress());
		// Every credential column is first set to an empty string, so only the SMA100 and UTM
		// types below ever get a stored username, password or domain.
		values.put("logingroup", "");
		values.put("username", "");
		values.put("password", "");
		values.put("domain", "");
		values.put("username2", "");
		values.put("password2", "");
		values.put("domain2", "");
		values.put("autocredtype", VPNConfiguration.CredentialType.NEVER.value());

		if (vpnConfig.getType() == VPNConfiguration.AppType.SMA100 ||
				vpnConfig.getType() == VPNConfiguration.AppType.UTM) {
			values.put("username", vpnConfig.getUsername());
			try {
				// Only a non-empty password is encrypted with KeyStoreHelper. If encryption fails,
				// the error is logged and the empty password column is saved.
				if (!vpnConfig.getPassword().isEmpty()) {
					values.put("password", keyStoreHelper.encrypt(vpnConfig.getPassword()));
				}
			} catch (Exception e) {
				mLogger.logError(TAG, "Password encryption failed", e);
			}
			values.put("domain", vpnConfig.getDomain());
		}
		values.put("configtype", vpnConfig.getConfigType().value());
		cr.insert(VpnProfileTable.CONTENT_URI, values);
	}

	/**
	 * Looks up the first row with the name and a Knox configtype, then deletes certificate rows
	 * keyed by its id before deleting the profile row itself. The second delete is limited by id,
	 * name and configtype together. Returns 1 when no such row exists, else 0.
	 */
	private int removeVpnConfig(String vpnName) {
		ContentResolver cr = getContentResolver();
		String whereClause = "((name=?) AND ((configtype=?) OR (configtype=?)))";
		String[] whereArgs = new String[]{vpnName,
				Integer.toString(VPNConfiguration.ConfigType.KNOX_SYS.value()),
				Integer.toString(VPNConfiguration.ConfigType.KNOX_APP.value())};
		VPNConfiguration vpnConfiguration = null;
		Cursor cursor = cr.query(VpnProfileTable.CONTENT_URI, VpnProfileTable.PROJECTION,
				whereClause, whereArgs, null);
		if (cursor != null) {
			cursor.moveToFirst();

			if (!cursor.isAfterLast()) {
				vpnConfiguration = VpnProfileTable.getVPNConfiguration(cursor);
			}
			cursor.close();
		}
		if (null != vpnConfiguration) {
			//WHERE(vpnid=?)
			whereClause = "(vpnid=?)";
			whereArgs = new String[]{Integer.toString(vpnConfiguration.getID())};
			cr.delete(CertificateTable.CONTENT_URI, whereClause, whereArgs);
			whereClause = "((_id=?) AND (name=?) AND ((configtype=?) OR (configtype=?)))";
			whereArgs = new String[]{Integer.toString(vpnConfiguration.getID()), vpnConfiguration.getDisplayName(),
					Integer.toString(VPNConfiguration.ConfigType.KNOX_SYS.value()),
					Integer.toString(VPNConfiguration.ConfigType.KNOX_APP.value())};
			cr.delete(VpnProfileTable.CONTENT_URI, whereClause, whereArgs);
		} else {
			return 1;
		}

		return 0;
	}

	/**
	 * Rebuilds the same nested shape that createConnection parses. It adds fixed fields:
	 * authentication_type 0, isUserAuthEnabled true, and a forwardRoutes array holding a single
	 * empty route.
	 */
	private String vpnConfig2Json(VPNConfiguration vpnConfig) throws JSONException {
		JSONObject vpnObject = new JSONObject();
		JSONObject vpnAttr = new JSONObject();
		JSONObject sslParams = new JSONObject();
		JSONObject sslBasic = new JSONObject();
		JSONObject tunnelInfo = new JSONObject();

		JSONObject vendor = new JSONObject();
		vendor.put("domain", vpnConfig.getDomain());

		if (vpnConfig.getType() == VPNConfiguration.AppType.SMA1000) {
			vendor.put("appType", "E-Class SRA");
		} else if (vpnConfig.getType() == VPNConfiguration.AppType.SMA100) {
			vendor.put("appType", "SRA");
		} else if (vpnConfig.getType() == VPNConfiguration.AppType.UTM) {
			vendor.put("appType", "UTM");
		} else {
			vendor.put("appType", "Unknown");
		}

		sslBasic.put("username", vpnConfig.getUsername());
		// The password is written exactly as VPNConfiguration holds it. Callers that log the
		// result mask it with filterJSONProfile first.
		sslBasic.put("password", vpnConfig.getPassword());
		sslBasic.put("authentication_type", 0);

		// Per-app profiles get splitTunnelType 0 and vpn_route_type 0 is never paired with it.
		// System-wide profiles get splitTunnelType 1 and vpn_route_type 0.
		if (SraVpnServiceKnox.isKnoxPerAppVpn(vpnConfig)) {
			sslBasic.put("splitTunnelType", 0);
		} else {
			sslBasic.put("splitTunnelType", 1);
		}

		tunnelInfo.put("route", "");
		JSONArray forwardRoutes = new JSONArray();
		forwardRoutes.put(tunnelInfo);
		sslBasic.put("forwardRoutes", forwardRoutes);

		// ssl object
		sslParams.put("basic", sslBasic);

		// profile_attribute object
		vpnAttr.put("profileName", vpnConfig.getDisplayName());
		vpnAttr.put("host", vpnConfig.getHostAddress());
		vpnAttr.put("isUserAuthEnabled", true);
		vpnAttr.put("vpn_type", "ssl");
		if (SraVpnServiceKnox.isKnoxPerAppVpn(vpnConfig)) {
			vpnAttr.put("vpn_route_type", 1);
		} else {
			vpnAttr.put("vpn_route_type", 0);
		}

		vpnObject.put("profile_attribute", vpnAttr);
		vpnObject.put("ssl", sslParams);
		vpnObject.put("vendor", vendor);


		JSONObject json = new JSONObject();
		json.put("KNOX_VPN_PARAMETERS", vpnObject);
		String jsonString = json.toString();

		return jsonString;
	}

	/**
	 * Only rows with a Knox configtype are found, so a non-Knox profile of the same name yields
	 * null. When several rows match, only the first is used.
	 */
	private String queryVpnConfig(String vpnName) throws JSONException {
		ContentResolver cr = getContentResolver();

		Cursor cursor = cr.query(VpnProfileTable.CONTENT_URI, VpnProfileTable.PROJECTION,
				"((name=?) AND ((configtype=?) OR (configtype=?)))",
				new String[]{vpnName,
						Integer.toString(VPNConfiguration.ConfigType.KNOX_SYS.value()),
						Integer.toString(VPNConfiguration.ConfigType.KNOX_APP.value())}, null);
		VPNConfiguration vpnConfiguration = null;
		if (cursor != null) {
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				vpnConfiguration = VpnProfileTable.getVPNConfiguration(cursor);
			}

			cursor.close();
		}
		if (vpnConfiguration != null) {
			String profile = vpnConfig2Json(vpnConfiguration);
			mLogger.logDebug(TAG, "profile " + vpnName + ": " + filterJSONProfile(profile));
			return profile;
		}
		else {
			return null;
		}
	}

	/**
	 * Converts every Knox-typed row, in cursor order, into its JSON form. It returns null only
	 * when the provider returns no cursor, and an empty list when no rows match.
	 */
	private List<String> queryVpnConfigs() throws JSONException {
		ContentResolver cr = getContentResolver();

		Cursor cursor = cr.query(VpnProfileTable.CONTENT_URI, VpnProfileTable.PROJECTION,
				"((configtype=?) OR (configtype=?))",
				new String[]{Integer.toString(VPNConfiguration.ConfigType.KNOX_SYS.value()),
						Integer.toString(VPNConfiguration.ConfigType.KNOX_APP.value())}, null);
		if (cursor != null) {
			List<String> profileList = new Vector<>();
			VPNConfiguration vpnConfiguration;
			cursor.moveToFirst();
			// Iteration begins at moveToFirst; on an empty cursor isAfterLast is already true, so
			// the loop body never runs.
			while (!cursor.isAfterLast()) {
				vpnConfiguration = VpnProfileTable.getVPNConfiguration(cursor);
				String profile = vpnConfig2Json(vpnConfiguration);
				if (!profile.isEmpty()) {
					profileList.add(profile);
					mLogger.logDebug(TAG, "profile " + vpnConfiguration.getDisplayName() + ": " + filterJSONProfile(profile));
				}
				cursor.moveToNext();
			}

			cursor.close();
			return profileList;
		} else {
			return null;
		}
	}
}
