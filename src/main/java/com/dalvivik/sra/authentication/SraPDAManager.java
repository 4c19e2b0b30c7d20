/*
 * Registers this device with the appliance through its registerDevice CGI endpoint over HTTPS and
 * reports each outcome to a SraPDAManagerDelegate. sendRegisterRequest posts base64 JSON device
 * details; its response's X-NE-pda header is mapped to a status code, and the body supplies a
 * statement line and, for SAML configurations, a logout URL. sendUserChoice stores the user's
 * accept or decline in mAccepted before posting it, and the handler for that response reads
 * mAccepted to tell a cancel from a failure. Both handlers refresh the shared password-expiry
 * fields from X-NE headers and run on the calling thread. A non-200 response only disconnects,
 * with no delegate callback.
 */
package com.dalvivik.sra.authentication;

import android.content.Context;
import android.util.Base64;

import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.util.Util;
import com.dalvivik.sra.service.SraHttpClientManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

public class SraPDAManager {

    /**
     * Status codes passed to pdaGetRegisterStatus; PDA_STATUS_UNSUPPORT is the fallback when the
     * X-NE-pda header is absent or contains none of the DEVICE_STATUS words.
     */
    public final static int PDA_STATUS_NEW = 1;
    public final static int PDA_STATUS_FULL = 2;
    public final static int PDA_STATUS_PENDING = 3;
    public final static int PDA_STATUS_REJECTED = 4;
    public final static int PDA_STATUS_APPROVED = 5;
    public final static int PDA_STATUS_UNSUPPORT = 6;

    public final static String PDA_FAILED_DEFAULT_MESSAGE = "Error happened during register device to the appliance";

    /**
     * Words searched for as substrings, not exact matches, in the X-NE-pda header value.
     */
    private static final String DEVICE_STATUS_NEW = "new";
    private static final String DEVICE_STATUS_APPROVED = "approved";
    private static final String DEVICE_STATUS_PENDING = "pending";
    private static final String DEVICE_STATUS_REJECTED = "rejected";
    private static final String DEVICE_STATUS_FULL = "full";

    private static final String PDA_HEADER_STATUS = "pdaStatus=";
    /**
     * Body line marker; the rest of the line after the marker's length becomes the statement
     * passed to the delegate.
     */
    private static final String PDA_HEADER_STATEMENT = "pdaStatement=";

    // SAML specific response value
    private static final String SAML_AUTHENTICATE_LOGOUT_URL = "samlIdpLogoutUrl=";

    private static final String TAG = "SraPDAManager";
    private static final Logger logger = Logger.getInstance();
    private SraPDAManagerDelegate mDelegate;
    private Context mContext;
    private String mServer;
    /**
     * Starts at PDA_STATUS_UNSUPPORT and is set only from the register response.
     */
    private int mPDAStatus;
    /**
     * Set by sendUserChoice before its request goes out, so onReceiveServerResponse can tell a
     * declined registration from a rejected one.
     */
    private boolean mAccepted;
    private VPNConfiguration mVPNConfiguration;

    /**
     * Integer.MAX_VALUE means no expiry was reported, -1 means the password must be changed now,
     * and any other value is the days left; a header of 7 leads to pdaComplete followed by
     * pdaPasswordWillExpireSoon(7, ...).
     */
    private int mPasswordExpirationDays;
    private boolean mUserMayChangePassword;

    private static final String NETEXTENDER_HEADER_PWD_EXP_DAYS = "X-NE-pwdexpdays";
    private static final String NETEXTENDER_HEADER_MAY_CHANGE_PWD = "X-NE-maychangepwd";
    private static final String NETEXTENDER_HEADER_PDA = "X-NE-pda";

    /**
     * The configuration may be null, in which case SAML logout lines in response bodies are
     * ignored and only statements are read.
     */
    public SraPDAManager(Context context, SraPDAManagerDelegate delegate, String server, VPNConfiguration configuration) {

        mContext = context;
        mDelegate = delegate;
        mServer = server;
        mPDAStatus = PDA_STATUS_UNSUPPORT;
        mAccepted = false;
        mVPNConfiguration = configuration;
    }

    public void setDelegate(SraPDAManagerDelegate delegate) {
        mDelegate = delegate;
    }
    /**
     * Posts the register action and handles the reply synchronously, so the delegate is called
     * before this returns; SSL setup and I/O exceptions from initSSL or post reach the caller, but
     * read errors in the body are only logged.
     */
    public void sendRegisterRequest() throws IOException, KeyManagementException, NoSuchAlgorithmException {

        HttpsURLConnection connection = SraHttpClientManager.initSSL(
                "https://" + mServer + "/cgi-bin/registerDevice",
                mServer, null, null, false);

        connection.setRequestProperty("accept-charset", "UTF-8");
        // 2 * 60 * 1000 = 120000 ms, a two-minute read timeout.
        connection.setReadTimeout(2 * 60 * 1000);

        // The device info is base64 with line breaks removed so it stays one form value.
        String content = "pdaAction=register&pdajson=" + getBase64FormatOsInfo();
        logger.logDebug(TAG, "Sending Register PDA request");
        SraHttpClientManager.post(connection, content);
        onReceiveRegisterResponse(connection);
    }


    // access: whether the user accepted the device registration
    public void sendUserChoice(boolean access) throws IOException, KeyManagementException, NoSuchAlgorithmException {

        // Same endpoint and timeout as sendRegisterRequest, but the body carries only the user's
        // decision.
        HttpsURLConnection connection = SraHttpClientManager.initSSL(
                "https://" + mServer + "/cgi-bin/registerDevice",
                mServer, null, null, false);

        connection.setRequestProperty("accept-charset", "UTF-8");
        connection.setReadTimeout(2 * 60 * 1000);

        mAccepted = access;
        // Produces either "pdaResult=accept" or "pdaResult=decline".
        String text = "pdaResult=".concat(mAccepted == true ? "accept" : "decline");
        logger.logDebug(TAG, "Sending PDA result");
        logger.logDebug(TAG, "pdaResult=".concat(mAccepted == true ? "accept" : "decline"));

        SraHttpClientManager.post(connection, text);
        onReceiveServerResponse(connection);
    }


    /**
     * Maps the register reply to a status; approved continues into the password checks, any other
     * status goes to pdaGetRegisterStatus for display.
     */
    private void onReceiveRegisterResponse(HttpsURLConnection connection) throws IOException {

        int responseCode = connection.getResponseCode();
        if (responseCode == HttpsURLConnection.HTTP_OK) {

            // getHeaderFieldInt returns the given default when a header is missing or not a
            // number, so an absent X-NE-pwdexpdays leaves the no-expiry sentinel.
            mPasswordExpirationDays = Integer.MAX_VALUE;
            mUserMayChangePassword = false;
            int days = connection.getHeaderFieldInt(NETEXTENDER_HEADER_PWD_EXP_DAYS, Integer.MAX_VALUE);
            mPasswordExpirationDays = days;
            // Only the value 1 allows a password change; missing or any other number means false.
            int may_change_pwd = connection.getHeaderFieldInt(NETEXTENDER_HEADER_MAY_CHANGE_PWD, 0);
            mUserMayChangePassword = (may_change_pwd == 1) ? true : false;

            int status = PDA_STATUS_UNSUPPORT;
            String responseStatus = connection.getHeaderField(NETEXTENDER_HEADER_PDA);
            if (responseStatus != null) {

                logger.logDebug(TAG, "X-NE-pda" + responseStatus);
                // The first matching word wins in this order, so a value containing both "pending"
                // and "approved" maps to PDA_STATUS_PENDING.
                if (responseStatus.contains(DEVICE_STATUS_NEW)) {
                    status = PDA_STATUS_NEW;
                } else if (responseStatus.contains(DEVICE_STATUS_FULL)) {
                    status = PDA_STATUS_FULL;
                } else if (responseStatus.contains(DEVICE_STATUS_PENDING)) {
                    status = PDA_STATUS_PENDING;
                } else if (responseStatus.contains(DEVICE_STATUS_REJECTED)) {
                    status = PDA_STATUS_REJECTED;
                } else if (responseStatus.contains(DEVICE_STATUS_APPROVED)) {
                    status = PDA_STATUS_APPROVED;
                }
            }

            String statement = "";
            InputStream inputStream = connection.getInputStream();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                try {
                    String inline = reader.readLine();
                    while (inline != null) {
                        // A SAML logout line takes precedence over a statement line; for non-SAML
                        // configurations such lines fall through to the statement check.
                        if (mVPNConfiguration != null && mVPNConfiguration.getIsSAMLAuth() && inline.contains(SAML_AUTHENTICATE_LOGOUT_URL)) {
                            String url = inline.substring(SAML_AUTHENTICATE_LOGOUT_URL.length());
                            mVPNConfiguration.setSAMLLogoutUrl(url);
                        } else if (inline.contains(PDA_HEADER_STATEMENT)) {
                            statement = inline.substring(PDA_HEADER_STATEMENT.length());
                        }

                        inline = reader.readLine();
                    }
                } catch (IOException e) {
                    // Read errors are logged and swallowed so the delegate is still called with
                    // whatever statement was read so far.
                    logger.logError(TAG, "IOException during fetch register PDA content:" + e);
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                logger.logError(TAG, "IOException during fetch content:" + e);
            }

            logger.logDebug(TAG, "pdaStatus="+responseStatus);
            logger.logDebug(TAG, "pdaStatement="+statement);

            mPDAStatus = status;
            // Any status other than approved, including the unsupported fallback, goes to
            // pdaGetRegisterStatus with the statement.
            if (mPDAStatus == PDA_STATUS_APPROVED) {

                // -1 is checked first so a forced password change replaces pdaComplete rather than
                // following it.
                if (mPasswordExpirationDays == (-1)) {

                    //认证通过，密码必须要修改
                    mDelegate.pdaLoginRequiresPasswordChange(mUserMayChangePassword, mContext.getString(R.string.authPasswordMustChange));
                } else {

                    //认证通过
                    mDelegate.pdaComplete();
                    // 认证通过，但是密码即将到期
                    if (mPasswordExpirationDays < Integer.MAX_VALUE) {
                        // Skipped when the sentinel Integer.MAX_VALUE is still set, meaning no
                        // expiry header was sent.
                        logger.logDebug(TAG, "Password will expire in " + mPasswordExpirationDays + " days");
                        mDelegate.pdaPasswordWillExpireSoon(mPasswordExpirationDays, mUserMayChangePassword);
                    }
                }

            } else {
                //显示设备状态
                mDelegate.pdaGetRegisterStatus(mPDAStatus, statement);
            }
        } else {
            // Disconnecting closes the unread error stream with the socket.
            connection.disconnect();
        }
    }

    /**
     * Parses the reply to the user's choice the same way as the register reply, but recognises
     * only "approved"; every other header value leads to a cancel or failure callback.
     */
    private void onReceiveServerResponse(HttpsURLConnection connection) throws IOException {

        int responseCode = connection.getResponseCode();
        if (responseCode == HttpsURLConnection.HTTP_OK) {

            mPasswordExpirationDays = Integer.MAX_VALUE;
            mUserMayChangePassword = false;
            int days = connection.getHeaderFieldInt(NETEXTENDER_HEADER_PWD_EXP_DAYS, Integer.MAX_VALUE);
            mPasswordExpirationDays = days;
            int may_change_pwd = connection.getHeaderFieldInt(NETEXTENDER_HEADER_MAY_CHANGE_PWD, 0);
            mUserMayChangePassword = (may_change_pwd == 1) ? true : false;

            int status = PDA_STATUS_UNSUPPORT;
            String responseStatus = connection.getHeaderField(NETEXTENDER_HEADER_PDA);
            if (responseStatus != null) {
                if (responseStatus.contains(DEVICE_STATUS_APPROVED)) {
                    status = PDA_STATUS_APPROVED;
                }
            }

            String statement = "";
            InputStream inputStream = connection.getInputStream();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                try {
                    String inline = reader.readLine();
                    while (inline != null) {
                        if (mVPNConfiguration != null && mVPNConfiguration.getIsSAMLAuth() && inline.contains(SAML_AUTHENTICATE_LOGOUT_URL)) {
                            String url = inline.substring(SAML_AUTHENTICATE_LOGOUT_URL.length());
                            mVPNConfiguration.setSAMLLogoutUrl(url);
                        } else if (inline.contains(PDA_HEADER_STATEMENT)) {
                            statement = inline.substring(PDA_HEADER_STATEMENT.length());
                        }

                        inline = reader.readLine();
                    }
                } catch (IOException e) {
                    logger.logError(TAG, "IOException during fetch register PDA content:" + e);
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                logger.logError(TAG, "IOException during fetch content:" + e);
            }

            logger.logDebug(TAG, "pdaStatus="+responseStatus);
            logger.logDebug(TAG, "pdaStatement="+statement);

            // Tests the local status, so mPDAStatus keeps the value from the register response.
            if (status == PDA_STATUS_APPROVED) {

                if (mPasswordExpirationDays == (-1)) {

                    //认证通过，密码必须要修改
                    mDelegate.pdaLoginRequiresPasswordChange(mUserMayChangePassword, mContext.getString(R.string.authPasswordMustChange));
                } else {

                    //认证通过
                    mDelegate.pdaComplete();
                    // 认证通过，但是密码即将到期
                    if (mPasswordExpirationDays < Integer.MAX_VALUE) {
                        logger.logDebug(TAG, "Password will expire in " + mPasswordExpirationDays + " days");
                        mDelegate.pdaPasswordWillExpireSoon(mPasswordExpirationDays, mUserMayChangePassword);
                    }
                }

            } else {

                // A declined choice reports a user cancel; an accepted choice that the appliance
                // did not approve reports failure with the body statement.
                if (!mAccepted) {

                    //用户取消，再次尝试登录
                    mDelegate.pdaUserCanceledAuthentication();
                } else {
                    //未通过验证，信息反馈
                    mDelegate.pdaFailed(statement);
                }
            }
        } else {
            // Disconnecting closes the unread error stream with the socket.
            connection.disconnect();
        }
    }

    /**
     * Builds {"os":..., "deviceid":..., "detail":{"Model":...}} from Util values and encodes its
     * UTF-8 bytes as base64.
     */
    private String getBase64FormatOsInfo() {

        String str = String.format("{\"os\":\"%s\", \"deviceid\":\"%s\", \"detail\":{\"Model\": \"%s\"}}",
                Util.getDeviceOS(mContext),
                Util.getDeviceID(mContext),
                Util.getDeviceModel());

        String results = "";
        try {
            // Base64.DEFAULT wraps output at 76 characters and ends with a newline, which is why
            // the newlines are stripped on return.
            results = Base64.encodeToString(str.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
        }
        return results.replaceAll("\n", "");
    }
}
