/*
 * Runs a multi-step login, two-factor, password-change and logout exchange with a VPN server over
 * HTTPS, and reports every outcome to an SraLoginManagerDelegate. Each public login or send method
 * builds a connection through SraHttpClientManager, posts a form or issues a GET, and passes the
 * reply to a matching onReceive handler. That handler reads the X-NE-* headers, the "swap" cookie
 * or a JSON body and picks the next delegate callback. A login call stores server, user, domain,
 * RSA state and session id in fields that the later OTP, RSA, RADIUS, password-change and logout
 * calls reuse, so the delegate, context and VPNConfiguration must be set first. Most handlers
 * check the flag set by cancel before acting.
 */
package com.dalvivik.sra.authentication;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.dalvivik.connect.util.CertDetails;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.mobileconnect.db.FingerprintCredentialsTable;
import com.dalvivik.mobileconnect.exception.ServerCertHostnameMismatchException;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.util.KeyStoreHelper;
import com.dalvivik.mobileconnect.util.TrustManagerListener;
import com.dalvivik.mobileconnect.util.Util;
import com.dalvivik.sra.service.SraHttpClientManager;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides the management for executing login-related
 * requests to the DalviVik SSL VPN
 *
 */

public class SraLoginManager implements TrustManagerListener {
    private static final Logger logger = Logger.getInstance();

    private static final String TAG = "SraLoginManager";

    /**
     * Header names read from responses. X-NE-pda and X-NE-SESSIONPROMPT are also sent as request
     * headers with the value "true", and X-NE-pendingId carries the pending id on a confirmation
     * retry. A response X-NE-pda of "pdarequired" makes the handlers call loginRequiresPDAuth
     * before reporting success.
     */
    private static final String NETEXTENDER_HEADER_PDA = "X-NE-pda";
    private static final String NETEXTENDER_HEADER_MESSAGE = "X-NE-message";
    private static final String NETEXTENDER_HEADER_TWOFACTOR = "X-NE-tf";
    private static final String NETEXTENDER_HEADER_TWOFACTOR_RESULT = "X-NE-tfresult";
    private static final String NETEXTENDER_HEADER_RSA_STATE = "X-NE-rsastate";
    private static final String NETEXTENDER_HEADER_PENDINGID ="X-NE-pendingId";
    private static final String NETEXTENDER_HEADER_MAY_CHANGE_PWD ="X-NE-maychangepwd";
    private static final String NETEXTENDER_HEADER_PWD_EXP_DAYS ="X-NE-pwdexpdays";
    private static final String NETEXTENDER_HEADER_LOGONID = "X-MC-logonid";
    private static final String NETEXTENDER_HEADER_SESSIONPROMPT ="X-NE-SESSIONPROMPT";
    private static final String NETEXTENDER_HEADER_SAML ="X-NE-saml";
    private static final String NETEXTENDER_HEADER_GEO_BOT = "X-NE-geobot";

    /**
     * Response header that sets mSraBookmarkVersion; version 3 is kept when the header is absent
     * or when the login response marks a SAML login.
     */
    private static final String MOBILECONNECT_HEADER_SUPPORTS_BOOKMARKS = "MC-bookmarks";
    private static final int MOBILECONNECT_BOOKMARK_VERSION = 3;

    /**
     * Values of the JSON "status" field returned by the /__api__/v1 logon endpoints, compared in
     * continueAuthentication and onReceiveSAMLResponse. needPda, success and needEpc count as a
     * successful login; the two logout values end a SAML login through loginCancelledByFailure.
     */
    private static final String AUTHENTICATE_API_NEED_PDA = "needPda";
    private static final String AUTHENTICATE_API_NEED_SUCCESS = "success";
    private static final String AUTHENTICATE_API_NEED_SAML_LOGOUT = "needlogout";
    private static final String AUTHENTICATE_API_NEED_SAML_LOGOUT_UTM = "needSendSLO";
    private static final String AUTHENTICATE_API_NEED_EPC = "needEpc";
    private static final String NETEXTENDER_PDA_REQUIRED = "pdarequired";

    private static final String HEADER_PASSWORD_CHANGE_RESULT = "X-PWD-change";

    /**
     * By how the handlers compare them, X-NE-tf carries the next step (0 none, 1 OTP, 2 user new
     * PIN, 3 system new PIN, 4 next code, 5 challenge, 7 Duo) and X-NE-tfresult carries an outcome
     * (0 success, 1 retry, 2 failure). Several constants share a value, so the login response
     * compares X-NE-tf against NETEXTENDER_TWOFACTOR_FAILURE to detect the user-new-PIN step, and
     * the RADIUS handler treats an X-NE-tf of "0" as success.
     */
    private static final String NETEXTENDER_TWOFACTOR_NONE = "0";
    private static final String NETEXTENDER_TWOFACTOR_OTP = "1";
    private static final String NETEXTENDER_TWOFACTOR_USER_NEW_PIN = "2";
    private static final String NETEXTENDER_TWOFACTOR_SYS_NEW_PIN = "3";
    private static final String NETEXTENDER_TWOFACTOR_NEXT_CODE = "4";
    private static final String NETEXTENDER_TWOFACTOR_NEED_CHALLENGE = "5";
    private static final String NETEXTENDER_TWOFACTOR_SUCCESS = "0";
    private static final String NETEXTENDER_TWOFACTOR_FAILURE = "2";
    private static final String NETEXTENDER_TWOFACTOR_RETRY = "1";
    private static final String NETEXTENDER_TWOFACTOR_DUO_AUTH = "7";
    private static final String PASSWORD_CHANGE_SUCCESS = "0";

    /**
     * Login endpoints, with the server host filled in by String.format. The cert-bin form is used
     * for client-certificate logins and for the issuer request.
     */
    private static final String USER_LOGIN_URL_FORMAT = "https://%s/cgi-bin/userLogin";
    private static final String CERT_LOGIN_URL_FORMAT = "https://%s/cert-bin/certVerifyLogin";

    /**
     * A challenge response (X-NE-tf "5") whose message contains this text is handled as Duo
     * instead of RADIUS.
     */
    private static final String DUO_AUTHENTICATE_KEY = "Duo_Init";
    /**
     * Message text that turns a sessionless login reply into a request for a client certificate.
     */
    private static final String CLIENT_CERT_ERROR_MSG = "Unable to verify client certificate";

    private Context mContext;
    private String mServer;
    private String mUsername;
    private String mDomain;
    /**
     * The pstate value last received in X-NE-rsastate. Every RSA PIN, next-code and RADIUS request
     * posts it back, and each reply overwrites it, possibly with null.
     */
    private String mRsaState;
    /**
     * Value of the "swap" cookie after the last login step. onReceiveLoginResponse branches on
     * whether it is null, and sendLogout sends it back as a cookie.
     */
    private String mEncodedSessionId;
    /**
     * Kept from sendPasswordChange until its response arrives, so that onPasswordChangeSuccess can
     * receive the new password.
     */
    private String mNewPassword;
    /**
     * Null means no client certificate alias has been chosen. The value is passed to initSSL, and
     * whether it is null is reported through loginRequiresClientCertificate.
     */
    private String mClientCertAlias = null;
    /**
     * Integer.MAX_VALUE means no expiry was reported and suppresses the warning in
     * loginDidSucceed. A value of -1 makes the login and OTP handlers demand a password change.
     */
    private int mPasswordExpirationDays;
    private boolean mUserMayChangePassword;
    /**
     * Starts at 3 and is replaced from the MC-bookmarks header of login, OTP, next-code and RADIUS
     * responses.
     */
    private int mSraBookmarkVersion = MOBILECONNECT_BOOKMARK_VERSION;

    /**
     * Set by cancel and never cleared in this class, so once an instance is cancelled every later
     * response is dropped by the handlers that check the flag.
     */
    private boolean mCancelled = false;

    private SraLoginManagerDelegate mDelegate;
    private VPNConfiguration mVPNConfiguration;
    /**
     * Both flags are stored by loginToServer. Either one lets validateLoginParams skip the
     * username and password check. mIsSAMLAuth also switches sendLogout to the SAML logout API and
     * decides how logout replies are parsed.
     */
    private boolean mIsCAAuth = false;
    private boolean mIsSAMLAuth = false;
    private HttpsURLConnection mCurrentHttpsConnection = null;

    /**
     * The context supplies the content resolver, the default shared preferences and string
     * resources. It must be set before fingerprint lookups or any handler that builds a message
     * from resources.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    public void setVPNConfiguration(VPNConfiguration vpnProfile) {
        mVPNConfiguration = vpnProfile;
    }

    /**
     * Returns a VPNConfiguration holding vpnId and hostAddress and, when a permitted row exists,
     * the stored username, domain and password. With a null hostAddress no query runs and the
     * credentials stay null. If checkDuplicateUsername is non-blank, the stored username is
     * decrypted and compared with it; a mismatch, or any exception during that step, nulls the
     * username, and loginToServer then treats the lookup as empty. The password and domain are
     * left as read from the table.
     */
    private VPNConfiguration getFingerprintCredentials(int vpnId, String hostAddress, String checkDuplicateUsername) {
        VPNConfiguration config = new VPNConfiguration();
        config.setHostAddress(hostAddress);
        config.setID(vpnId);

        if(hostAddress != null) {
            ContentResolver resolver = mContext.getContentResolver();
            // Values are bound through the ? placeholders from args rather than concatenated into
            // the selection.
            String selection = "((vpnid=?) AND (server=?))";
            String[] args = {Integer.toString(vpnId), hostAddress};
            Cursor c = resolver.query(FingerprintCredentialsTable.CONTENT_URI,
                    FingerprintCredentialsTable.PROJECTION,
                    selection,
                    args,
                    "vpnid COLLATE LOCALIZED ASC");
            if(c != null) {
                // Only the first row of the result is used; an empty cursor leaves all credentials
                // null.
                c.moveToFirst();
                if (!c.isAfterLast()) {
                    // A row whose permitted column is 0 is ignored, as if no credentials were
                    // stored.
                    if (c.getInt(c.getColumnIndex("permitted")) != 0) {
                        config.setUsername(c.getString(c.getColumnIndex("username")));
                        config.setDomain(c.getString(c.getColumnIndex("domain")));
                        config.setPassword(c.getString(c.getColumnIndex("password")));
                    }
                }
                c.close();
            }

            // Drop the stored username if it does not match the requested one.
            try {
                // Example: if the requested username is "alice" and the stored one decrypts to
                // "bob", the username is set to null, so the caller falls back to asking for basic
                // credentials. A blank checkDuplicateUsername skips the comparison entirely.
                if ((!isEmptyString(checkDuplicateUsername)) && !(KeyStoreHelper.getInstance().decrypt(config.getUsername()).equals(checkDuplicateUsername))) {
                    config.setUsername(null);
                }
            }catch (Exception e) {
                config.setUsername(null);
                logger.logError(TAG, "failed to decrypt fingerprint credentials", e);
            }
        }

        return config;
    }

    /**
     * True only when Util reports fingerprint support and the "fingerprintAuth" preference is set;
     * the preference defaults to false.
     */
    public boolean isFingerprintEnabled() {
        if (Util.isFingerprintAvailable()) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
            return pref.getBoolean("fingerprintAuth", false);
        }

        return false;
    }

    /**
     * Starts a username/password login. Parameters that fail validateLoginParams never reach the
     * network: the delegate receives either stored fingerprint credentials or a prefilled
     * configuration for the basic login screen. Otherwise per-login fields and cookies are reset,
     * the form is posted to /cgi-bin/userLogin, and onReceiveLoginResponse chooses the next
     * delegate callback. Exceptions from building or posting the request propagate to the caller.
     */
    public void loginToServer(
            int vpnId,
            String server,
            String username,
            String password,
            String domain,
            boolean isCAAuth,
            boolean isSAMLAuth,
            boolean cancelFingerprint,
            String profileType
    ) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        logger.logDebug(TAG, "loginToServer()");

        if (!validateLoginParams(username, password, domain, isCAAuth, isSAMLAuth)) {
            // try username/password from fingerprint credentials.
            if(!isSAMLAuth && !isCAAuth && !cancelFingerprint &&
                    (isEmptyString(username) || isEmptyString(password)) && Util.isFingerprintAvailable() ) {

                // Reached only for a plain login with a blank username or password and without
                // cancelFingerprint. A blank domain with both credentials given skips this path
                // and goes straight to loginRequiresBasicCredentials. Passing username lets
                // getFingerprintCredentials discard credentials stored for a different user.
                VPNConfiguration fingerPrintCreds = getFingerprintCredentials(vpnId, server, username);
                if (!isEmptyString(fingerPrintCreds.getUsername()) && !isEmptyString(fingerPrintCreds.getPassword())) {
                    // Both stored values must be non-blank. They are handed over exactly as read
                    // from the table, together with the caller's domain, and no request is sent.
                    mDelegate.loginRequiresFingerprintCredentials(fingerPrintCreds.getUsername(), fingerPrintCreds.getPassword(), domain);
                    return;
                }
            }

            // they have not opted for fingerprint login, or we don't have saved credentials for this user.
            // let's go back to the manual login screen for this profile.
            VPNConfiguration vpnConfig = new VPNConfiguration();
            // Carries whatever the caller supplied, including blank values and the profile type as
            // protocol, so the login screen can be prefilled.
            vpnConfig.setID(vpnId);
            vpnConfig.setHostAddress(server);
            vpnConfig.setUsername(username);
            vpnConfig.setPassword(password);
            vpnConfig.setDomain(domain);
            vpnConfig.setProtocol(profileType);

            mDelegate.loginRequiresBasicCredentials(vpnConfig);

            return;
        }

        // These fields are reused by loginToServerPending, the two-factor calls and logout, so
        // they are overwritten only after validation passes. The pstate and session id are cleared
        // so that values from an earlier attempt do not carry over.
        mServer = server;
        mUsername = username;
        mDomain = domain;
        mIsCAAuth = isCAAuth;
        mIsSAMLAuth = isSAMLAuth;
        mRsaState = null;
        mEncodedSessionId = null;

        // Cookies are cleared before the request; onReceiveLoginResponse later treats a non-null
        // "swap" cookie as an established session.
        SraHttpClientManager.clearCookies();
        // Reset to empty, so a logout URL exists only if a later SAML logout reply carries a
        // location.
        mVPNConfiguration.setSAMLLogoutUrl("");

        String urlString = String.format(USER_LOGIN_URL_FORMAT, mServer);
        logger.logDebug(TAG, "url = " + urlString);

        // Only the login and issuer requests pass this as the TrustManagerListener; every
        // follow-up request passes null.
        HttpsURLConnection connection = SraHttpClientManager.initSSL(
                urlString,
                mServer,
                this,
                mClientCertAlias,
                false);
        connection.setRequestProperty("accept-charset", "UTF-8");
        connection.setRequestProperty(NETEXTENDER_HEADER_PDA, "true");
        // 120000 ms, a two-minute read timeout, is used by every request in this class.
        connection.setReadTimeout(120000);
        // Only this username/password login sends the session-prompt header; the certificate and
        // pending variants omit it.
        connection.setRequestProperty(NETEXTENDER_HEADER_SESSIONPROMPT,"true");

        // Form body with each value URL-encoded as UTF-8 and null values sent as empty. For
        // example, username "a b", password "p" and domain null give
        // "username=a+b&password=p&domain=&login=true&web=true".
        String params = "username=" + ((mUsername == null) ? "" : URLEncoder.encode(mUsername, "UTF-8"))
                + "&password=" + ((password == null) ? "" : URLEncoder.encode(password, "UTF-8"))
                + "&domain=" + ((mDomain == null) ? "" : URLEncoder.encode(mDomain, "UTF-8"))
                + "&login=true&web=true";

        logger.logDebug(TAG, "Sending login request");
        SraHttpClientManager.post(connection, params);

        // The hostname and local address are cached only after the response has been handled; an
        // IOException from the handler skips both.
        onReceiveLoginResponse(connection);

        SraHttpClientManager.cacheHostname(urlString);
        SraHttpClientManager.cacheLocalAddr(connection);
    }

    /**
     * Same form post as loginToServer, but sent to /cert-bin/certVerifyLogin, with the alias from
     * setClientCertAlias passed to requireClientCertificate first. It does no parameter
     * validation, does not clear cookies, leaves the CA and SAML flags unchanged, and shares
     * onReceiveLoginResponse for the outcome.
     */
    public void loginToServerWithClientCertificate(
            String server,
            String username,
            String password,
            String domain
    ) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        logger.logDebug(TAG, "loginToServerWithClientCertificate()");

        mServer = server;
        mUsername = username;
        mDomain = domain;
        mRsaState = null;
        mEncodedSessionId = null;

        mVPNConfiguration.setSAMLLogoutUrl("");

        String urlString = String.format(CERT_LOGIN_URL_FORMAT, mServer);
        logger.logDebug(TAG, "url = " + urlString);

        SraHttpClientManager.requireClientCertificate(mClientCertAlias);

        HttpsURLConnection connection = SraHttpClientManager.initSSL(
                urlString,
                mServer,
                this,
                mClientCertAlias,
                false);

        connection.setRequestProperty("accept-charset", "UTF-8");
        connection.setRequestProperty(NETEXTENDER_HEADER_PDA, "true");
        connection.setReadTimeout(120000);

        String params = "username=" + ((mUsername == null) ? "" : URLEncoder.encode(mUsername, "UTF-8"))
                + "&password=" + ((password == null) ? "" : URLEncoder.encode(password, "UTF-8"))
                + "&domain=" + ((mDomain == null) ? "" : URLEncoder.encode(mDomain, "UTF-8"))
                + "&login=true&web=true";

        logger.logDebug(TAG, "Sending client certificate login request");
        SraHttpClientManager.post(connection, params);

        onReceiveLoginResponse(connection);

        SraHttpClientManager.cacheHostname(urlString);
        SraHttpClientManager.cacheLocalAddr(connection);
    }


    /**
     * Repeats the login after loginRequiresConfirmation, sending the pending id in place of a
     * password. It relies on mServer, mUsername, mDomain and the auth flags left by loginToServer.
     * pendingId takes the password's place in validation, so a blank id in a plain login, or a
     * blank stored domain, leads to loginRequiresBasicCredentials(null) instead of a request.
     */
    public void loginToServerPending(
            String pendingId
    ) throws IOException, KeyManagementException, NoSuchAlgorithmException {

        if (!validateLoginParams(mUsername, pendingId, mDomain, mIsCAAuth, mIsSAMLAuth)) {
            mDelegate.loginRequiresBasicCredentials(null);
            return;
        }

        String urlString = String.format(USER_LOGIN_URL_FORMAT, mServer);
        logger.logDebug(TAG, "url = " + urlString);

        HttpsURLConnection connection = SraHttpClientManager.initSSL(
                urlString,
                mServer,
                this,
                mClientCertAlias,
                false);
        connection.setRequestProperty("accept-charset", "UTF-8");
        connection.setRequestProperty(NETEXTENDER_HEADER_PDA, "true");
        connection.setReadTimeout(120000);
        // The pending id goes out both as this header and in the form body.
        connection.setRequestProperty(NETEXTENDER_HEADER_PENDINGID,pendingId);

        String params = "username=" + ((mUsername == null) ? "" : URLEncoder.encode(mUsername, "UTF-8"))
                + "&domain=" + ((mDomain == null) ? "" : URLEncoder.encode(mDomain, "UTF-8"))
                + "&pendingId=" + ((pendingId == null) ? "" : URLEncoder.encode(pendingId, "UTF-8"))
                + "&login=true&web=true";

        logger.logDebug(TAG, "Sending login request with remove old session");
        SraHttpClientManager.post(connection, params);

        onReceiveLoginResponse(connection);

        SraHttpClientManager.cacheHostname(urlString);
        SraHttpClientManager.cacheLocalAddr(connection);
    }

    /**
     * Ends the session. Plain logins post userLogout=1 to /cgi-bin/userLogout; SAML logins post an
     * empty body to the logon logout API. Failures of the post or of response handling are only
     * logged, but errors from initSSL still propagate. The hostname cache reference is cleared
     * either way.
     */
    public void sendLogout() throws IOException, URISyntaxException, KeyManagementException, NoSuchAlgorithmException {

        String urlString = "https://" +  mServer +"/cgi-bin/userLogout";
        String params = "userLogout=1";

        if(mIsSAMLAuth) {
            urlString = "https://" + mServer + "/__api__/v1/logon/logout";
            params = "";
        }

        HttpsURLConnection connection;

        // The last initSSL argument is false only for SAML on a UTM-type configuration; every
        // other logout here passes true.
        if(mIsSAMLAuth && mVPNConfiguration.getType() == VPNConfiguration.AppType.UTM) {
            connection = SraHttpClientManager.initSSL(
                    urlString,
                    mServer,
                    null,
                    null,
                    false);
        }
        else {
            connection = SraHttpClientManager.initSSL(
                    urlString,
                    mServer,
                    null,
                    null,
                    true);
        }

        connection.setRequestProperty("accept-charset", "UTF-8");
        connection.setReadTimeout(120000);
        connection.setRequestProperty("User-Agent", Util.getUserAgentString());

        // The session id captured during login is sent back as the "swap" cookie for path "/" on
        // the server host.
        SraHttpClientManager.addCookie("swap", mEncodedSessionId, mServer, "/");

        try {
            SraHttpClientManager.post(connection, params);
            onReceiveLogoutResponse(connection, false);
        } catch (Exception e) {

            // This message logs only the cause; the full exception is logged as well when a cause
            // exists.
            logger.logError(TAG, "Failed to send logout: " + e.getCause());
            if(e.getCause() != null) {
                logger.logError(TAG, e);
            }
        } finally {
            SraHttpClientManager.clearHostnameCacheReference(connection);
        }
    }

    /**
     * Logs out one logon by id through the __api__ logon endpoint; an empty id returns without a
     * request. Like sendLogout, it logs post or handling failures instead of throwing.
     * onReceiveLogoutResponse receives isByLogonID true, which for SAML logins reports the parsed
     * message through loginDidFail instead of logoutDidFinish.
     */
    public void sendLogoutByLogonID(String id) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        if (id.isEmpty()){
            return;
        }

        HttpsURLConnection connection = SraHttpClientManager.initSSL(
                "https://" + mServer + "/__api__/v1/logon/" + id + "/logout",
                mServer,
                null,
                null,
                true);
        connection.setRequestProperty("accept-charset", "UTF-8");
        connection.setReadTimeout(120000);

        try {
            SraHttpClientManager.post(connection,"");
            onReceiveLogoutResponse(connection,true);
        } catch (Exception e) {

            logger.logError(TAG, "Failed to send logout: " + e.getCause());
            if(e.getCause() != null) {
                logger.logError(TAG, e);
            }
        } finally {
            SraHttpClientManager.clearHostnameCacheReference(connection);
        }

    }

    /**
     * Posts only the code, as the password field, to /cgi-bin/otpLogin, with no username or
     * domain; onReceiveOtpResponse interprets the reply.
     */
    public void sendOtp(
            String otp
    ) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        HttpsURLConnection connection = SraHttpClientManager.initSSL(
                "https://" + mServer + "/cgi-bin/otpLogin",
                mServer,
                null,
                null,
                false);
        connection.setRequestProperty("accept-charset", "UTF-8");
        connection.setReadTimeout(120000);

        String params = "password=" + URLEncoder.encode(otp, "UTF-8");

        logger.logDebug(TAG, "Sending OTP");
        SraHttpClientManager.post(connection, params);

        onReceiveOtpResponse(connection);
    }

    /**
     * Posts the change to /cgi-bin/loginChangePass, repeating the new password as newPass1 and
     * newPass2 and using mUsername and mDomain from the login. mNewPassword is stored before
     * posting because onReceivePasswordChangeResponse hands it to onPasswordChangeSuccess.
     * Exceptions propagate, but the hostname cache reference is cleared in all cases.
     */
    public void sendPasswordChange(
            String oldPassword,
            String newPassword
    ) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        HttpsURLConnection connection = SraHttpClientManager.initSSL(
                "https://" + mServer + "/cgi-bin/loginChangePass",
                mServer,
                null,
                null,
                true);
        connection.setRequestProperty("accept-charset", "UTF-8");
        connection.setReadTimeout(120000);

        String params =
                "fromSAC=1"
                        + "&username=" + URLEncoder.encode(mUsername, "UTF-8")
                        + "&domain=" + URLEncoder.encode(mDomain, "UTF-8")
                        + "&oldPass=" + URLEncoder.encode(oldPassword, "UTF-8")
                        + "&newPass1=" + URLEncoder.encode(newPassword, "UTF-8")
                        + "&newPass2=" + URLEncoder.encode(newPassword, "UTF-8");

        mNewPassword = newPassword;

        try {
            SraHttpClientManager.post(connection, params);

            onReceivePasswordChangeResponse(connection);
        } finally {
            SraHttpClientManager.clearHostnameCacheReference(connection);
        }
    }

    /**
     * Answers a system-generated new-PIN prompt (loginRequiresRSASysPin) by posting state
     * RSANEWPIN with sysreply and the stored pstate. It needs mRsaState, mUsername and mDomain
     * from an earlier reply.
     */
    public void sendRsaSysReply(
            String nextPin
    ) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        HttpsURLConnection connection = SraHttpClientManager.initSSL(
                "https://" + mServer + "/cgi-bin/userLogin",
                mServer,
                null,
                null,
                false);
        connection.setRequestProperty("accept-charset", "UTF-8");
        connection.setReadTimeout(120000);
        connection.setRequestProperty(NETEXTENDER_HEADER_PDA, "true");

        String params = "state=RSANEWPIN"
                + "&sysreply=" + URLEncoder.encode(nextPin, "UTF-8")
                + "&pstate=" + URLEncoder.encode(mRsaState, "UTF-8")
                + "&username=" + URLEncoder.encode(mUsername, "UTF-8")
                + "&domain=" + URLEncoder.encode(mDomain, "UTF-8");

        SraHttpClientManager.post(connection, params);

        onReceiveRsaSysReplyResponse(connection);
    }

    /**
     * Fetches the status of a SAML logon by id with a GET and passes the JSON body to
     * onReceiveSAMLResponse.
     */
    public void sendSAMLResponse(String logonId) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        HttpsURLConnection connection = SraHttpClientManager.initSSL(
                "https://" + mServer + "/__api__/v1/logon/" + logonId + "/status",
                mServer,
                null,
                null,
                false);
        connection.setRequestProperty("accept-charset", "UTF-8");
        connection.setReadTimeout(120000);

        String response = SraHttpClientManager.get(connection);

        onReceiveSAMLResponse(response, logonId);
    }

    /**
     * Maps a status string from the logon API to delegate calls. needPda asks for PDA and then
     * goes through loginDidSucceed, which may add the expiry warning. success and needEpc call the
     * delegate's loginDidSucceed directly. Anything else, including null, is reported verbatim
     * through loginDidFail.
     */
    public void continueAuthentication(String response) {
        if(AUTHENTICATE_API_NEED_PDA.equals(response)) {
            mDelegate.loginRequiresPDAuth();
            loginDidSucceed();
            return;
        }
        if(!AUTHENTICATE_API_NEED_SUCCESS.equals(response) && !AUTHENTICATE_API_NEED_EPC.equals(response)) {
            mDelegate.loginDidFail(response);
            return;
        }

        mDelegate.loginDidSucceed();
    }

    /**
     * Polls the logon status endpoint, appending retryMessage to the query string without
     * encoding, and returns the "status" value or the defaultMessage fallback. A cancelled login
     * returns null after reporting the cancellation. Otherwise mEncodedSessionId is refreshed from
     * the "swap" cookie, so a later logout uses it.
     */
    public String getAuthenticationStatus(String logonId, String retryMessage) throws IOException, KeyManagementException, NoSuchAlgorithmException {

        HttpsURLConnection connection = SraHttpClientManager.initSSL(
                "https://" + mServer + "/__api__/v1/logon/" + logonId + "/status?" +retryMessage,
                mServer,
                null,
                null,
                false);
        connection.setRequestProperty("accept-charset", "UTF-8");
        connection.setReadTimeout(120000);

        String response = SraHttpClientManager.get(connection);

        String errorMessage = onReceiveCallGetApi(response, "status");

        if (mCancelled) {
            logger.logDebug(TAG, "Login cancelled by user; ignoring response");
            mDelegate.loginCancelledByUser();
            return null;
        }

        mEncodedSessionId = SraHttpClientManager.getCookie("swap");

        return errorMessage;

    }

    /**
     * Sends a GET to /__api__/v1/ followed by key and returns the JSON field named defaultKey, or
     * defaultMessage when that field is absent. Any exception while connecting or reading is
     * logged and yields null, as do malformed JSON and a cancelled login.
     */
    public String callAuthenticateApi(String key, String defaultKey, VPNConfiguration vpnConfig) throws IOException {

        String urlString = "https://" +  mServer +"/__api__/v1/"+ key;

        // Credentials are appended only when "authenticate" occurs after the start of key and
        // mDomain is set. For example, "logon/authenticate" (index 6) gets the query, while
        // "authenticate" alone (index 0) does not. The password comes from vpnConfig, not from a
        // field.
        if(key.indexOf("authenticate")>0)
        {
            if(mDomain != null) {
                urlString = urlString + "?userName="
                        + ((mUsername == null) ? "" : URLEncoder.encode(mUsername, "UTF-8"))
                        + "&password="
                        + ((vpnConfig.getPassword() == null) ? "" : URLEncoder.encode(vpnConfig.getPassword(), "UTF-8"))
                        + "&domainName="
                        + URLEncoder.encode(mDomain, "UTF-8")
                        + "&clientSupportPDA=" + "true";
            }

        }

        String response = null;
        try {

            HttpsURLConnection connection = SraHttpClientManager.initSSL(
                    urlString,
                    mServer,
                    null,
                    null,
                    false);
            connection.setRequestProperty("accept-charset", "UTF-8");
            connection.setReadTimeout(120000);

            response = SraHttpClientManager.get(connection);

        } catch (Exception e) {
            logger.logError(TAG, e.toString());
            return null;
       }

        return onReceiveCallGetApi(response, defaultKey);
    }

    /**
     * Returns the string at key from a JSON body without the defaultMessage fallback, so callers
     * can tell a missing key (null) from a present one. Cancellation and malformed JSON also give
     * null.
     */
    private String onReceiveCallGetApiWithKey(String response, String key){
        logger.logDebug(TAG, "Received Get type API response");
        if (mCancelled) {
            logger.logDebug(TAG, "Login cancelled by user; ignoring response");
            mDelegate.loginCancelledByUser();

            return null;
        }

        // The whole response body is written to the debug log.
        logger.logDebug(TAG, "Page content:\n\n" + response);

        try {
            JSONObject jsonObj = new JSONObject(response);

            if (jsonObj.has(key)) {
                return jsonObj.getString(key);
            }

        } catch (JSONException e) {
            logger.logDebug(TAG, e.toString());
            return null;
        }

        return null;
    }

    /**
     * Parses a JSON body and returns the value at key, else defaultMessage, else null. For
     * example, {"status":"success"} with key "status" gives "success", and
     * {"defaultMessage":"Denied"} gives "Denied". When the login was cancelled it reports
     * loginCancelledByUser and returns null without parsing.
     */
    private String onReceiveCallGetApi(String response, String key){
        logger.logDebug(TAG, "Received Get type API response");
        if (mCancelled) {
            logger.logDebug(TAG, "Login cancelled by user; ignoring response");
            mDelegate.loginCancelledByUser();

            return null;
        }

        logger.logDebug(TAG, "Page content:\n\n" + response);

        try {
            JSONObject jsonObj = new JSONObject(response);

            if (jsonObj.has(key)) {
                return jsonObj.getString(key);
            }

            if (jsonObj.has("defaultMessage")) {
                return jsonObj.getString("defaultMessage");
            }

        } catch (JSONException e) {
            logger.logDebug(TAG, e.toString());
            return null;
       }

        return null;
    }

    /**
     * Answers a user-new-PIN prompt by sending the PIN twice, as reply and rereply, with state
     * RSANEWPIN and the stored pstate. The reply goes through the shared RSA PIN handler.
     */
    public void sendRsaUserPin(
            String pin
    ) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        HttpsURLConnection connection = SraHttpClientManager.initSSL(
                "https://" + mServer + "/cgi-bin/userLogin",
                mServer,
                null,
                null,
                false);
        connection.setRequestProperty("accept-charset", "UTF-8");
        connection.setReadTimeout(120000);
        connection.setRequestProperty(NETEXTENDER_HEADER_PDA, "true");

        String params = "state=RSANEWPIN"
                + "&reply=" + URLEncoder.encode(pin, "UTF-8")
                + "&rereply=" + URLEncoder.encode(pin, "UTF-8")
                + "&pstate=" + URLEncoder.encode(mRsaState, "UTF-8")
                + "&username=" + URLEncoder.encode(mUsername, "UTF-8")
                + "&domain=" + URLEncoder.encode(mDomain, "UTF-8");

        SraHttpClientManager.post(connection, params);

        onReceiveRsaUserPinResponse(connection);
    }

    /**
     * Sends the next token code after loginRequiresRSANextCode, together with the stored pstate,
     * and handles the reply in onReceiveRsaNextCodeResponse.
     */
    public void sendRsaNextCode(
            String nextCode
    ) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        HttpsURLConnection connection = SraHttpClientManager.initSSL(
                "https://" + mServer + "/cgi-bin/userLogin",
                mServer,
                null,
                null,
                false);
        connection.setRequestProperty("accept-charset", "UTF-8");
        connection.setReadTimeout(120000);
        connection.setRequestProperty(NETEXTENDER_HEADER_PDA, "true");

        String params = "state=RSANEWPIN"
                + "&nextcode=" + URLEncoder.encode(nextCode, "UTF-8")
                + "&pstate=" + URLEncoder.encode(mRsaState, "UTF-8")
                + "&username=" + URLEncoder.encode(mUsername, "UTF-8")
                + "&domain=" + URLEncoder.encode(mDomain, "UTF-8");

        SraHttpClientManager.post(connection, params);

        onReceiveRsaNextCodeResponse(connection);
    }

    /**
     * Answers a RADIUS challenge with state RADIUSCHALLENGE and the stored pstate. The reply can
     * lead to success, another challenge, an OTP prompt or a PIN prompt.
     */
    public void sendRadiusHandshake(
            String radiusResponse
    ) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        HttpsURLConnection connection = SraHttpClientManager.initSSL(
                "https://" + mServer + "/cgi-bin/userLogin",
                mServer,
                null,
                null,
                false);
        connection.setRequestProperty("accept-charset", "UTF-8");
        connection.setReadTimeout(120000);
        connection.setRequestProperty(NETEXTENDER_HEADER_PDA, "true");

        String params = "state=RADIUSCHALLENGE"
                + "&radiusReply=" + URLEncoder.encode(radiusResponse, "UTF-8")
                + "&pstate=" + URLEncoder.encode(mRsaState, "UTF-8")
                + "&username=" + URLEncoder.encode(mUsername, "UTF-8")
                + "&domain=" + URLEncoder.encode(mDomain, "UTF-8");

        SraHttpClientManager.post(connection, params);

        onReceiveRadiusHandshakeResponse(connection);
    }

    /**
     * A non-blank domain is always required; username and password are required only when neither
     * CA nor SAML authentication is used. Example: SAML with a blank username and domain
     * "LocalDomain" passes, while a plain login with password "  " fails.
     */
    private boolean validateLoginParams(String username, String password, String domain, boolean isCAAuth, boolean isSAMLAuth) {
        if (!isCAAuth && !isSAMLAuth && ((isEmptyString(username)) || (isEmptyString(password)))) {
            return false;
        }

        return !isEmptyString(domain);
    }

    /**
     * Null and whitespace-only strings both count as empty.
     */
    private boolean isEmptyString(String string) {
        return ((string == null) || (string.trim().length() == 0));
    }

    /**
     * Posts username and domain, without a password, to the certificate login endpoint, with this
     * as TrustManagerListener and the current alias. The response body is only logged; no delegate
     * method is called here.
     */
    public void getIssuerByClientCertificateRequest() throws IOException, KeyManagementException, NoSuchAlgorithmException {
        logger.logDebug(TAG, "getIssuerByClientCertificate()");

        String urlString = String.format(CERT_LOGIN_URL_FORMAT, mServer);
        logger.logDebug(TAG, "url = " + urlString);

        HttpsURLConnection connection = SraHttpClientManager.initSSL(
                urlString,
                mServer,
                this,
                mClientCertAlias,
                false
        );

        connection.setRequestProperty("accept-charset", "UTF-8");
        connection.setReadTimeout(120000);

        String params = "username=" + ((mUsername == null) ? "" : URLEncoder.encode(mUsername, "UTF-8"))
                + "&domain=" + ((mDomain == null) ? "" : URLEncoder.encode(mDomain, "UTF-8"))
                + "&login=true&web=true";

        logger.logDebug(TAG, "Sending client certificate login request to get issuer.");
        SraHttpClientManager.post(connection, params);

        logResponsePageContent(connection);
    }

    /**
     * Interprets the reply to any of the three login posts. It first logs the body, captures
     * pstate, the "swap" cookie and the two-factor, message, PDA, SAML, logon-id and geo headers,
     * and updates the expiry, may-change and bookmark fields. With a session cookie, the remaining
     * checks are expiry, two-factor failure, OTP and PDA. Without one, the X-NE-tf code selects
     * failure, confirmation, certificate, SAML or a two-factor prompt.
     */
    private void onReceiveLoginResponse(
            HttpsURLConnection connection
    ) throws IOException {
        logger.logDebug(TAG, "Received login response");

        logResponsePageContent(connection);

        mRsaState = connection.getHeaderField(NETEXTENDER_HEADER_RSA_STATE);
        mEncodedSessionId = SraHttpClientManager.getCookie("swap");

        String result = connection.getHeaderField(NETEXTENDER_HEADER_TWOFACTOR);
        String message = connection.getHeaderField(NETEXTENDER_HEADER_MESSAGE);
        String resultOtp = connection.getHeaderField(NETEXTENDER_HEADER_TWOFACTOR_RESULT);
        String pda = connection.getHeaderField(NETEXTENDER_HEADER_PDA);
        String saml = connection.getHeaderField(NETEXTENDER_HEADER_SAML);
        String logonId = connection.getHeaderField(NETEXTENDER_HEADER_LOGONID);
        String geoBot = connection.getHeaderField(NETEXTENDER_HEADER_GEO_BOT);

        getPasswordExpirationDaysHeader(connection, true);
        getUserMayChangePassswordHeader(connection, true);

        // SAML logins always use the default bookmark version.
        if (saml != null && saml.equals("authType:SAML")) {
            mSraBookmarkVersion = MOBILECONNECT_BOOKMARK_VERSION;
        } else {
            getSraBookmarkVersionHeader(connection, true);
        }

        // The fields above are updated even for a cancelled login, because this check comes after
        // them.
        if (mCancelled) {
            logger.logDebug(TAG, "Login cancelled by user");
            mDelegate.loginCancelledByUser();
            return;
        }

        if (mEncodedSessionId != null)
        {
            logger.logDebug(TAG, "Find session id in cookie");

            // The raw header is compared as text. "-1" with X-NE-maychangepwd "1" asks for a
            // password change; "-1" with any other value cancels and fails with the same message.
            if ("-1".equals(connection.getHeaderField(NETEXTENDER_HEADER_PWD_EXP_DAYS)))
            {
                if ("1".equals(connection.getHeaderField(NETEXTENDER_HEADER_MAY_CHANGE_PWD))) {
                    mDelegate.loginRequiresPasswordChange(mContext.getString(R.string.authPasswordMustChange));
                } else {
                    mDelegate.loginCancelledByFailure();
                    mDelegate.loginDidFail(mContext.getString(R.string.authPasswordMustChange));
                }
                return;
            }

            // Checked before the OTP step, so a reported two-factor failure wins even when X-NE-tf
            // also asks for an OTP.
            if (NETEXTENDER_TWOFACTOR_FAILURE.equals(resultOtp)) {
                mDelegate.loginCancelledByFailure();
                mDelegate.loginDidFail(message);
                return;
            }

            if (NETEXTENDER_TWOFACTOR_OTP.equals(result)) {
                mDelegate.loginRequiresOTP(message);
                return;
            }

            // The PDA prompt does not end the flow; loginDidSucceed still follows.
            if (NETEXTENDER_PDA_REQUIRED.equals(pda)) {
                mDelegate.loginRequiresPDAuth();
            }

            loginDidSucceed();
        }
        else
        {
            logger.logDebug(TAG, "Don't find session id in cookie");

            // With no session and no two-factor step, the checks run in a fixed order: forced
            // password change (only if allowed), pending confirmation, client-certificate error,
            // SAML, server message, geo header, and finally a generic error string.
            if (result == null || NETEXTENDER_TWOFACTOR_NONE.equals(result))
            {
                // Unlike the session branch, a forced change without permission does not fail
                // here; it falls through to the later checks.
                if ("-1".equals(connection.getHeaderField(NETEXTENDER_HEADER_PWD_EXP_DAYS))) {
                    if ("1".equals(connection.getHeaderField(NETEXTENDER_HEADER_MAY_CHANGE_PWD))) {
                        mDelegate.loginRequiresPasswordChange(mContext.getString(R.string.authPasswordMustChange));
                        return;
                    }
                }

                String pendingId = connection.getHeaderField(NETEXTENDER_HEADER_PENDINGID);

                if(pendingId != null) {
                    mDelegate.loginRequiresConfirmation(message, pendingId);
                    return;
                }

                // The argument is true when no client certificate alias has been set yet.
                if (message != null && message.contains(CLIENT_CERT_ERROR_MSG)) {
                    mDelegate.loginRequiresClientCertificate(mClientCertAlias == null);
                    return;
                }

                if(saml != null) {
                    mDelegate.loginRequiresSAML();
                    return;
                }

                if (message != null) {

                    // Only this exact text clears the cached password before the failure is
                    // reported.
                    if(message.contains("Login failed - Incorrect username/password")){
                        mDelegate.clearPasswordFromCache();
                    }
                    mDelegate.loginDidFail(message);
                    return;
                }

                if (geoBot != null) {
                    mDelegate.loginDidFail(geoBot);
                    return;
                }


                mDelegate.loginDidFail(mContext.getString(R.string.sraLoginError));
                return;
            }

            // X-NE-tf "2" (the same value as the user-new-PIN code) asks for a user PIN, "3" for a
            // system PIN and "4" for the next code. "5" is a RADIUS challenge unless the message
            // contains Duo_Init; "5" with Duo, or "7", needs X-MC-logonid to start Duo. Any other
            // code, for example "6", fails with "Two-factor login type 6 not yet implemented for
            // Android".
            if (NETEXTENDER_TWOFACTOR_FAILURE.equals(result)) {
                mDelegate.loginRequiresRSAUserPin(message);
            } else if (NETEXTENDER_TWOFACTOR_SYS_NEW_PIN.equals(result)) {
                mDelegate.loginRequiresRSASysPin(message);
            } else if (NETEXTENDER_TWOFACTOR_NEXT_CODE.equals(result)) {
                mDelegate.loginRequiresRSANextCode(message);
            } else if (NETEXTENDER_TWOFACTOR_NEED_CHALLENGE.equals(result)) {
                if ( !message.contains(DUO_AUTHENTICATE_KEY )  ) { // challenge is not a Duo one
                    mDelegate.loginRequiresRadiusHandshake(message);
                }
                else {
                    if (logonId != null) {
                        mDelegate.loginRequiresDUO(message, logonId);
                    } else {
                        mDelegate.loginDidFail("Duo Two-factor login type error");
                    }
                }
            } else if (NETEXTENDER_TWOFACTOR_DUO_AUTH.equals(result)) {
                if (logonId != null) {
                    mDelegate.loginRequiresDUO(message, logonId);
                } else {
                    mDelegate.loginDidFail("Duo Two-factor login type error");
                }
            } else {
                mDelegate.loginDidFail("Two-factor login type " + result + " not yet implemented for Android");
            }
        }
    }

    /**
     * Reads the logout reply body. When the raw text contains "location", it Base64-decodes that
     * field into the configuration's SAML logout URL and returns errorMsg with {0}, {1} and so on
     * replaced by the comma-separated messageValues. Because onReceiveCallGetApi falls back to
     * defaultMessage, errorMsg may hold that text when the key is absent. Returns null for a null
     * read, a body without "location", or no message.
     */
    private String handleSAMLLogoutResponse(HttpsURLConnection connection) throws IOException {
        String response =  SraHttpClientManager.readResponseContent(connection);

        if(response == null) {
            return null;
        }

        if(response.contains("location")) {
            String location = onReceiveCallGetApi(response, "location");
            String errorMsg = onReceiveCallGetApi(response, "errorMsg");
            mVPNConfiguration.setSAMLLogoutUrl(new String(Base64.decode(location, Base64.DEFAULT)));

            String values = onReceiveCallGetApiWithKey(response, "messageValues");
            if(errorMsg != null) {
                if (values != null && !values.isEmpty()) {
                    // Example: errorMsg "User {0} has {1} sessions" with messageValues "bob,2"
                    // gives "User bob has 2 sessions"; placeholders beyond the number of values
                    // stay as they are.
                    List<String> arrMessageValues = Arrays.stream(values.split(",")).collect(Collectors.toList());

                    for (int i = 0; i < arrMessageValues.size(); i++) {
                        errorMsg = errorMsg.replace("{" + i + "}", arrMessageValues.get(i));
                    }
                }

                return errorMsg;
            }
        }

        return null;


    }

    /**
     * For SAML logins the body is parsed by handleSAMLLogoutResponse. A logout by logon id reports
     * its message through loginDidFail, which may receive null, while a normal logout reports
     * logoutDidFinish. Non-SAML logouts ignore isByLogonID.
     */
    private void onReceiveLogoutResponse(
            HttpsURLConnection connection, Boolean isByLogonID
    ) throws IOException {
        String errorMessage;
        if(mIsSAMLAuth) {
            errorMessage = handleSAMLLogoutResponse(connection);
            if (isByLogonID){
                mDelegate.loginDidFail(errorMessage);
            }
            else {
                mDelegate.logoutDidFinish();
            }
        }
        else {
            // The response stream is closed on a pool thread. logoutDidFinish runs right away
            // without waiting for it, so errors while closing are only logged.
            new AsyncTask<HttpsURLConnection, Void, Void>() {
                @Override
                protected Void doInBackground(HttpsURLConnection... params) {
                    try {
                        params[0].getInputStream().close();
                        return null;
                    } catch (Exception e) {
                        logger.logWarn(TAG, "Failed to get logout response: " + e.getCause());
                        if (e.getCause() != null) {
                            logger.logError(TAG, e);
                        }
                    }
                    return null;
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connection);

            mDelegate.logoutDidFinish();
        }
    }

    /**
     * X-NE-tfresult "1" asks for the OTP again and "0" counts as success; any other value,
     * including a missing header, cancels and fails with the server message. On success, a
     * password expiring now (-1) ends in a change prompt or a failure, depending on
     * X-NE-maychangepwd, before PDA and loginDidSucceed are considered.
     */
    private void onReceiveOtpResponse(
            HttpsURLConnection connection
    ) throws IOException {
        logger.logDebug(TAG, "Received OTP response");

        if (mCancelled) {
            logger.logDebug(TAG, "Login cancelled by user; ignoring response");
            mDelegate.loginCancelledByUser();
            return;
        }

        logger.logDebug(TAG, connection.getHeaderFields().toString());
        getSraBookmarkVersionHeader(connection, false);
        String result = connection.getHeaderField(NETEXTENDER_HEADER_TWOFACTOR_RESULT);
        String message = connection.getHeaderField(NETEXTENDER_HEADER_MESSAGE);
        String pda = connection.getHeaderField(NETEXTENDER_HEADER_PDA);

        // Defaults apply when the headers are absent: no expiry (Integer.MAX_VALUE) and no
        // permission to change.
        mPasswordExpirationDays = Integer.MAX_VALUE;
        mUserMayChangePassword = false;

        mPasswordExpirationDays = connection.getHeaderFieldInt(NETEXTENDER_HEADER_PWD_EXP_DAYS, Integer.MAX_VALUE);

        mUserMayChangePassword = connection.getHeaderFieldInt(NETEXTENDER_HEADER_MAY_CHANGE_PWD, 0) == 1;

        if (NETEXTENDER_TWOFACTOR_RETRY.equals(result)) {
            mDelegate.loginRequiresOTP(message);
        } else if (NETEXTENDER_TWOFACTOR_SUCCESS.equals(result)) {
            if (mPasswordExpirationDays == -1) {
                if (mUserMayChangePassword) {
                    mDelegate.loginRequiresPasswordChange(mContext.getString(R.string.authPasswordMustChange));
                } else { 
                    mDelegate.loginCancelledByFailure();
                    mDelegate.loginDidFail(mContext.getString(R.string.authPasswordMustChange));
                }
                return;
            }

            if (NETEXTENDER_PDA_REQUIRED.equals(pda)) {
                mDelegate.loginRequiresPDAuth();
            }

            loginDidSucceed();
        } else {
            mDelegate.loginCancelledByFailure();
            mDelegate.loginDidFail(message);
        }
    }

    /**
     * Reports a cancelled login through onPasswordChangeCancel rather than loginCancelledByUser.
     * X-PWD-change "0" passes mNewPassword to onPasswordChangeSuccess; any other value, or no
     * header, passes X-NE-message to onPasswordChangeFail. A failure while logging the body is
     * itself logged and does not stop the result check.
     */
    private void onReceivePasswordChangeResponse(
            HttpsURLConnection connection
    ) {
        logger.logDebug(TAG, "Received password change response");

        if (mCancelled) {
            logger.logDebug(TAG, "Login cancelled by user; ignoring response");
            mDelegate.onPasswordChangeCancel();
            return;
        }

        logger.logDebug(TAG, connection.getHeaderFields().toString());

        try {
            logResponsePageContent(connection);
        } catch (IOException ioException) {
            logger.logError(TAG, ioException);
        }

        String result = connection.getHeaderField(HEADER_PASSWORD_CHANGE_RESULT);
        String message = connection.getHeaderField(NETEXTENDER_HEADER_MESSAGE);

        if (PASSWORD_CHANGE_SUCCESS.equals(result)) {
            mDelegate.onPasswordChangeSuccess(mNewPassword);
        } else {
            mDelegate.onPasswordChangeFail(message);
        }
    }

    /**
     * System-PIN replies share onReceiveRsaPinResponse with user-PIN replies; only the log line
     * differs.
     */
    private void onReceiveRsaSysReplyResponse(
            HttpsURLConnection connection
    ) {
        logger.logDebug(TAG, "Received RSA sys PIN response");
        onReceiveRsaPinResponse(connection);
    }

    /**
     * Interprets the JSON from a SAML status poll. A cancelled login and the two SAML logout
     * statuses report loginCancelledByFailure with the logon id. needPda adds a PDA prompt before
     * loginDidSucceed, and success and needEpc call the delegate's loginDidSucceed directly. Any
     * other status fails; for UTM configurations, defaultMessage with substituted messageValues is
     * preferred, then the "message" field.
     */
    private void onReceiveSAMLResponse(
            String response, String logonId
    ) {
        String errorMessage = onReceiveCallGetApi(response, "status");

        if (mCancelled) {
            logger.logDebug(TAG, "Login cancelled by user; ignoring response");
            mDelegate.loginCancelledByFailure(logonId);
            return;
        }

        // The session id is refreshed from the "swap" cookie before the status is judged, so it is
        // current even on failure.
        mEncodedSessionId = SraHttpClientManager.getCookie("swap");

        if (AUTHENTICATE_API_NEED_SAML_LOGOUT.equals(errorMessage) || (AUTHENTICATE_API_NEED_SAML_LOGOUT_UTM.equals(errorMessage))) {
            mDelegate.loginCancelledByFailure(logonId);
            return;
        }
        if (AUTHENTICATE_API_NEED_PDA.equals(errorMessage)) {
            mDelegate.loginRequiresPDAuth();
            loginDidSucceed();
            return;
        }

        if(!AUTHENTICATE_API_NEED_SUCCESS.equals(errorMessage) && !AUTHENTICATE_API_NEED_EPC.equals(errorMessage)) {
            if(mVPNConfiguration.getType() == VPNConfiguration.AppType.UTM) {
                // Example: defaultMessage "Login denied for {0}" with messageValues "bob" gives
                // "Login denied for bob". Without defaultMessage, the "message" field, or null, is
                // reported.
                errorMessage = onReceiveCallGetApiWithKey(response,"message");
                logger.logDebug(TAG, "SAML session status message is " + errorMessage);
                String errorMsgFromUTM = onReceiveCallGetApiWithKey(response, "defaultMessage");
                logger.logDebug(TAG, "SAML session status defaultMessage is " + errorMsgFromUTM);
                String values = onReceiveCallGetApiWithKey(response, "messageValues");
                logger.logDebug(TAG, "SAML session status messageValues is " + values);
                if(errorMsgFromUTM != null) {
                    if (values != null && !values.isEmpty()) {
                        List<String> arrMessageValues = Arrays.stream(values.split(",")).collect(Collectors.toList());

                        for (int i = 0; i < arrMessageValues.size(); i++) {
                            errorMsgFromUTM = errorMsgFromUTM.replace("{" + i + "}", arrMessageValues.get(i));
                        }
                    }
                    mDelegate.loginDidFail(errorMsgFromUTM);
                }
                else
                    mDelegate.loginDidFail(errorMessage);

            }
            else {

                mDelegate.loginDidFail(errorMessage);
            }
            return;
        }

        mDelegate.loginDidSucceed();
    }

    private void onReceiveRsaUserPinResponse(
            HttpsURLConnection connection
    ) {
        logger.logDebug(TAG, "Received RSA user PIN response");
        onReceiveRsaPinResponse(connection);
    }

    /**
     * Shared handler for both RSA PIN replies. X-NE-tfresult "2" fails, and "0" means a PIN was
     * set and the user must log in again. Otherwise X-NE-tf "3" or "2" prompts for a system or
     * user PIN again, and anything else fails. If the expiry headers cannot be read, the earlier
     * expiry values are kept.
     */
    private void onReceiveRsaPinResponse(
            HttpsURLConnection connection
    ) {
        if (mCancelled) {
            logger.logDebug(TAG, "Login cancelled by user; ignoring response");
            mDelegate.loginCancelledByUser();
            return;
        }

        logger.logDebug(TAG, connection.getHeaderFields().toString());

        try {
            logResponsePageContent(connection);
        } catch (IOException ioException) {
            logger.logError(TAG, ioException);
        }

        String result = connection.getHeaderField(NETEXTENDER_HEADER_TWOFACTOR);
        String resultOtp = connection.getHeaderField(NETEXTENDER_HEADER_TWOFACTOR_RESULT);
        String message = connection.getHeaderField(NETEXTENDER_HEADER_MESSAGE);

        // Overwritten on every reply, so the next PIN or code request carries the newest pstate.
        mRsaState = connection.getHeaderField(NETEXTENDER_HEADER_RSA_STATE);

        getPasswordExpirationDaysHeader(connection, false);
        getUserMayChangePassswordHeader(connection, false);

        if (NETEXTENDER_TWOFACTOR_FAILURE.equals(resultOtp)) {
            mDelegate.loginDidFail(message);
        }
        else  if (NETEXTENDER_TWOFACTOR_SUCCESS.equals(resultOtp)) { //PIN generated. The user must try to log on with the generated pin
            mDelegate.loginRequiresRelogin(message);
        }
        else {
            if (NETEXTENDER_TWOFACTOR_SYS_NEW_PIN.equals(result)) {
                mDelegate.loginRequiresRSASysPin(message);
            } else if (NETEXTENDER_TWOFACTOR_USER_NEW_PIN.equals(result)) {
                mDelegate.loginRequiresRSAUserPin(message);
            } else {
                mDelegate.loginDidFail(message);
            }
        }
    }

    /**
     * X-NE-tfresult "0" refreshes the session cookie value and succeeds, with a PDA prompt first
     * when required. "2" fails, and "1" together with X-NE-tf "4" asks for another next code.
     * Every other combination fails with the server message.
     */
    private void onReceiveRsaNextCodeResponse(
            HttpsURLConnection connection
    ) throws IOException {
        logger.logDebug(TAG, "Received RSA next code response");

        if (mCancelled) {
            logger.logDebug(TAG, "Login cancelled by user; ignoring response");
            mDelegate.loginCancelledByUser();
            return;
        }

        logger.logDebug(TAG, connection.getHeaderFields().toString());

        try {
            logResponsePageContent(connection);
        } catch (IOException ioException) {
            logger.logError(TAG, ioException);
        }

        String result = connection.getHeaderField(NETEXTENDER_HEADER_TWOFACTOR);
        String resultOtp = connection.getHeaderField(NETEXTENDER_HEADER_TWOFACTOR_RESULT);
        String message = connection.getHeaderField(NETEXTENDER_HEADER_MESSAGE);
        String pda = connection.getHeaderField(NETEXTENDER_HEADER_PDA);

        mRsaState = connection.getHeaderField(NETEXTENDER_HEADER_RSA_STATE);

        getPasswordExpirationDaysHeader(connection, false);
        getUserMayChangePassswordHeader(connection, false);
        getSraBookmarkVersionHeader(connection, false);

        if (NETEXTENDER_TWOFACTOR_SUCCESS.equals(resultOtp)) {
            mEncodedSessionId = SraHttpClientManager.getCookie("swap");

            if (NETEXTENDER_PDA_REQUIRED.equals(pda)) {
                mDelegate.loginRequiresPDAuth();
            }

            loginDidSucceed();
        } else if (NETEXTENDER_TWOFACTOR_FAILURE.equals(resultOtp)) {
            mDelegate.loginDidFail(message);
        } else if (NETEXTENDER_TWOFACTOR_RETRY.equals(resultOtp) && NETEXTENDER_TWOFACTOR_NEXT_CODE.equals(result)) {
            mDelegate.loginRequiresRSANextCode(message);

        } else {
            mDelegate.loginDidFail(message);
        }
    }

    /**
     * Outcomes are tested in order. "0" in either X-NE-tf or X-NE-tfresult succeeds; X-NE-tf "1"
     * asks for an OTP unless the result is "2"; X-NE-tf "5" brings another challenge; result "2"
     * fails; then X-NE-tf "3" or "2" asks for a system or user PIN, and anything else fails. For
     * example, X-NE-tf "1" with X-NE-tfresult "2" ends in the failure branch.
     */
    private void onReceiveRadiusHandshakeResponse(
            HttpsURLConnection connection
    ) throws IOException {
        logger.logDebug(TAG, "Received RADIUS handshake response");

        if (mCancelled) {
            logger.logDebug(TAG, "Login cancelled by user; ignoring response");
            mDelegate.loginCancelledByUser();
            return;
        }

        logResponsePageContent(connection);

        mRsaState = connection.getHeaderField(NETEXTENDER_HEADER_RSA_STATE);

        getPasswordExpirationDaysHeader(connection, false);
        getUserMayChangePassswordHeader(connection, false);
        getSraBookmarkVersionHeader(connection, false);

        String resultOtp = connection.getHeaderField(NETEXTENDER_HEADER_TWOFACTOR_RESULT);
        String result = connection.getHeaderField(NETEXTENDER_HEADER_TWOFACTOR);
        String message = connection.getHeaderField(NETEXTENDER_HEADER_MESSAGE);
        String pda = connection.getHeaderField(NETEXTENDER_HEADER_PDA);

        if( NETEXTENDER_TWOFACTOR_SUCCESS.equals(result) || NETEXTENDER_TWOFACTOR_SUCCESS.equals(resultOtp)) {
            mEncodedSessionId = SraHttpClientManager.getCookie("swap");

            if (NETEXTENDER_PDA_REQUIRED.equals(pda)) {
                mDelegate.loginRequiresPDAuth();
            }

            loginDidSucceed();
        }
        else if (NETEXTENDER_TWOFACTOR_OTP.equals(result) && !NETEXTENDER_TWOFACTOR_FAILURE.equals(resultOtp))
        {
            // The session id is taken from the cookie already at the OTP step, as it is on
            // success.
            mEncodedSessionId = SraHttpClientManager.getCookie("swap");
            mDelegate.loginRequiresOTP(message);
        }
        else if (NETEXTENDER_TWOFACTOR_NEED_CHALLENGE.equals(result)) {
            mDelegate.loginRequiresRadiusHandshake(message);
        }
        else if (NETEXTENDER_TWOFACTOR_FAILURE.equals(resultOtp)) {
            mDelegate.loginDidFail(message);
        }
        else  if (NETEXTENDER_TWOFACTOR_SUCCESS.equals(resultOtp)) { //PIN generated. The user must try to log on with the generated pin
            mDelegate.loginRequiresRelogin(message);
        }
        else {
            if (NETEXTENDER_TWOFACTOR_SYS_NEW_PIN.equals(result)) {
                mDelegate.loginRequiresRSASysPin(message);
            } else if (NETEXTENDER_TWOFACTOR_USER_NEW_PIN.equals(result)) {
                mDelegate.loginRequiresRSAUserPin(message);
            } else {
                mDelegate.loginDidFail(message);
            }

        }

    }

    /**
     * Notifies success first and then, when an expiry was reported, warns about it. For example,
     * X-NE-pwdexpdays "5" leads to passwordWillExpireSoon(5, mUserMayChangePassword), while an
     * absent header leaves Integer.MAX_VALUE and no warning.
     */
    private void loginDidSucceed() {
        mDelegate.loginDidSucceed();

        if (mPasswordExpirationDays < Integer.MAX_VALUE) {
            logger.logDebug(TAG, "Password will expire in " + mPasswordExpirationDays + " days");

            mDelegate.passwordWillExpireSoon(mPasswordExpirationDays, mUserMayChangePassword);
        }
    }

    /**
     * An absent header yields Integer.MAX_VALUE. If reading throws, a login response resets the
     * field to that default, while a follow-up response keeps the value from the earlier step.
     */
    private void getPasswordExpirationDaysHeader(HttpsURLConnection connection, boolean forLoginResponse) {
        try {
            mPasswordExpirationDays = connection.getHeaderFieldInt(NETEXTENDER_HEADER_PWD_EXP_DAYS, Integer.MAX_VALUE);
        } catch (Throwable tr) {
            if (forLoginResponse) {
                mPasswordExpirationDays = Integer.MAX_VALUE;
            }
        }
    }

    /**
     * Only an integer 1 counts as permission; a missing header gives 0 and so false. If reading
     * throws, the field is reset to false only for a login response.
     */
    private void getUserMayChangePassswordHeader(HttpsURLConnection connection, boolean forLoginResponse) {
        try {
            mUserMayChangePassword = connection.getHeaderFieldInt(NETEXTENDER_HEADER_MAY_CHANGE_PWD, 0) == 1;
        } catch (Throwable tr) {
            if (forLoginResponse) {
                mUserMayChangePassword = false;
            }
        }
    }

    /**
     * A missing header gives the default version 3. On an exception the default is forced only for
     * a login response; otherwise the earlier version remains.
     */
    private void getSraBookmarkVersionHeader(HttpsURLConnection connection, boolean forLoginResponse) {
        try {
            mSraBookmarkVersion = connection.getHeaderFieldInt(MOBILECONNECT_HEADER_SUPPORTS_BOOKMARKS, MOBILECONNECT_BOOKMARK_VERSION);
        } catch (Throwable tr) {
            if (forLoginResponse) {
                mSraBookmarkVersion = MOBILECONNECT_BOOKMARK_VERSION;
            }
        }
    }

    /**
     * Logs the body only when Content-Length is positive; a length of 0 or an unknown length (-1)
     * skips reading entirely.
     */
    private void logResponsePageContent(
            HttpsURLConnection connection
    ) throws IOException {
        if (connection.getContentLength() <= 0) return;

        String response = SraHttpClientManager.readResponseContent(connection);

        logger.logDebug(TAG, "Page content:\n\n" + response);
    }

    /**
     * Every outcome is delivered through this delegate, so it must be set before any login, send
     * or cancel call.
     */
    public void setDelegate(SraLoginManagerDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * The alias is passed to initSSL by the login and issuer requests and to
     * requireClientCertificate by the certificate login. Whether it is null is reported when the
     * server rejects the client certificate.
     */
    public void setClientCertAlias(String clientCertAlias) {
        mClientCertAlias = clientCertAlias;
    }

    public String getEncodedSessionId() {
        return mEncodedSessionId;
    }

    /**
     * Lets a caller restore a session id, so sendLogout can send it as the "swap" cookie without a
     * login on this instance.
     */
    public void setEncodedSessionId(String encodedSessionId) {
        mEncodedSessionId = encodedSessionId;
    }

    /**
     * Sets the host used to build every URL; the follow-up calls read it without checking it.
     */
    public void setServer(String server) {
        mServer = server;
    }
    
    public String getServer() {
        return mServer;
    }

    public int getSraBookmarkVersion() {
        return mSraBookmarkVersion;
    }

    /**
     * Marks the manager cancelled. For SAML logins the delegate is told immediately; for other
     * logins the cancellation is reported when the next response handler sees the flag.
     */
    public void cancel() {
        mCancelled = true;

        if(mIsSAMLAuth) {
            logger.logDebug(TAG, "SAML login cancelled by user");
            mDelegate.loginCancelledByUser();
        }
    }

    /**
     * Receives hostname-verification failures through TrustManagerListener, wraps the host and
     * certificate details in a ServerCertHostnameMismatchException, and hands it to the delegate
     * rather than throwing it.
     */
    @Override
    public void onFailVerifyHostname(String serverHostname, CertDetails certDetails) {
        ServerCertHostnameMismatchException exc = new ServerCertHostnameMismatchException(serverHostname, certDetails);
        mDelegate.loginFailVerifyHost(exc);
    }
}
