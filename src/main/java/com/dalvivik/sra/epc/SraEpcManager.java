/*
 * Runs an endpoint control check against a VPN server over HTTPS in two round trips. checkEpc
 * fetches allow and deny profiles plus recurring-check settings, evaluates each profile literal on
 * the device through SraEvaluator, and records per-profile leftovers in the failed vectors.
 * getEpcResult then serialises those vectors into a braced, backslash-escaped text form and posts
 * them. The server's reply decides success, failure or a required password change, each reported
 * through the delegate. getEpcResult reads the failed vectors that checkEpc fills, so checkEpc
 * must run first; a passing result may start or retune a SraRecurEPCThread given this manager and
 * an interval.
 */
package com.dalvivik.sra.epc;

import android.content.Context;

import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.sra.service.SraHttpClientManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

public class SraEpcManager {
    /**
     * Header prefixes are matched anywhere in a response line with contains, but the value is
     * taken by cutting the prefix's length from the line start, so each header must open its line.
     */
    public static final String NETEXTENDER_HEADER_EPC_RET             = "X-NE-epcret: ";
    public static final String NETEXTENDER_HEADER_EPC_MSG             = "X-NE-epcmsg: ";
    public static final String NETEXTENDER_HEADER_SSLVPNNAC_ALLOW     = "X-NE-sslvpnnac-allow: ";
    public static final String NETEXTENDER_HEADER_SSLVPNNAC_DENY      = "X-NE-sslvpnnac-deny: ";
    public static final String NETEXTENDER_HEADER_NAC_RECURRING_MODE  = "X-NE-recurring-mode: ";
    public static final String NETEXTENDER_HEADER_NAC_RECURRING_PERIOD= "X-NE-recurring-period: ";
    /**
     * These two carry no trailing space; their values have all whitespace stripped before parsing,
     * so "X-NE-pwdexpdays: 30" yields 30.
     */
    private static final String NETEXTENDER_HEADER_MAY_CHANGE_PWD_IN_CONTENT = "X-NE-maychangepwd:";
    private static final String NETEXTENDER_HEADER_PWD_EXP_DAYS_IN_CONTENT   = "X-NE-pwdexpdays:";
    public static final String NETEXTENDER_HEADER_EPC_SHOW_CUSTOM    = "X-NE-show-custom-message: ";
    public static final String NETEXTENDER_HEADER_EPC_LOG_DETAIL     = "X-NE-log-detail-message: ";
    private static final String TAG = "SraEpcManager";

    public static final int PRO_TYPE_ALLOW    = 0;
    public static final int PRO_TYPE_DENY     = 1;
    private static final Logger logger = Logger.getInstance();
    private static final String SAML_AUTHENTICATE_LOGOUT_URL = "samlIdpLogoutUrl=";

    /**
     * Profiles as parsed from the server, refilled by each profiles response and cleared again
     * when a result response arrives.
     */
    private Vector<SraEpcProfile> mAllowProfiles;
    private Vector<SraEpcProfile> mDenyProfiles;
    /**
     * One entry per allow profile, in the same order, holding the literals the device did not
     * satisfy; a passing profile keeps its name but has no literals.
     */
    private Vector<SraEpcProfile> mFailedAllowProfiles;
    /**
     * One entry per deny profile, holding only the literals the device did match.
     */
    private Vector<SraEpcProfile> mFailedDenyProfiles;

    private SraEpcManagerDelegate mDelegate;
    private Context mAppContext;
    private String mServer;
    private VPNConfiguration mVPNConfiguration;

    private int mEpcCheckResult;
    private String mEpcFailedDetail;
    /**
     * Filled from the profiles response; only mode 1 with a positive period starts the recurring
     * thread.
     */
    private int mRecurringMode;
    private int mRecurringPeriod;
    private SraRecurEPCThread mRecurEPCThread = null;
    /**
     * Set from the result response; reset to Integer.MAX_VALUE on each 200 reply, and -1 means a
     * password change is required before the check can pass.
     */
    private int mPasswordExpirationDays;
    private boolean mUserMayChangePassword;
    private boolean mEpcShowCustomMsg;
    private boolean mEpcLogDetail;

    private static final int EPC_ENCODE_LEN  = 8;
    /**
     * Characters that delimit the profile text format; any of them inside a name or literal is
     * prefixed with a backslash when encoding. EPC_ENCODE_LEN must match this table's length.
     */
    private static final char EPCENCODETABLE[] = { '{', '[', ':', ';', '|', '\\', ']', '}'};

    public SraEpcManager(Context ctx, VPNConfiguration config)
    {
        mAppContext  = ctx;
        mAllowProfiles = new Vector<SraEpcProfile>();
        mDenyProfiles  = new Vector<SraEpcProfile>();
        mFailedAllowProfiles = new Vector<SraEpcProfile>();
        mFailedDenyProfiles  = new Vector<SraEpcProfile>();
        mEpcCheckResult = -1;
        mEpcFailedDetail = "";
        mServer = "";
        mVPNConfiguration = config;
    }

    public void setServer(String server){
        mServer = server;
    }

    /**
     * Fetches profiles, then either reports success at once when the server sent no allow or deny
     * profiles and recurring mode is 0, or evaluates the profiles locally and calls
     * onEpcCheckFinished, leaving the verdict to getEpcResult. A failed profile fetch clears all
     * profile state, so it lands in the immediate-success branch.
     */
    public void checkEpc() throws IOException, NoSuchAlgorithmException, KeyManagementException{
        if (mServer == null || mServer.length() == 0) {
            logger.logError(TAG, "Server not properly set");
            if (mDelegate != null) {
                mDelegate.onEpcCheckException(null);
            }
        }
        getEpcProfiles();
        if (mAllowProfiles.isEmpty() && mDenyProfiles.isEmpty() && mRecurringMode == 0) {
            mDelegate.onEpcCheckSuccess();
        } else {
            checkEpcProfiles();
            if (mDelegate != null) {
                mDelegate.onEpcCheckFinished();
            }
        }
    }

    public boolean getEpcShowCustomMessage(){
        return mEpcShowCustomMsg;
    }

    public int getCheckResult(){
        return mEpcCheckResult;
    }

    public String getEpcFailedDetail(){
        return mEpcFailedDetail;
    }

    public void setDelegate(SraEpcManagerDelegate listener){
        mDelegate = listener;
    }

    /**
     * Posts the local evaluation outcome to the server's epcs endpoint and hands the reply to
     * onReceiveEpcResultResponse, which notifies the delegate.
     */
    public void getEpcResult() throws IOException, KeyManagementException, NoSuchAlgorithmException {
        logger.logError(TAG, "getEpcResult("+mServer+")");
        String urlStr = "https://" + mServer + "/" + "cgi-bin/epcs";
        HttpsURLConnection urlConnection = (HttpsURLConnection) SraHttpClientManager.initSSL(urlStr, mServer, null, null, false);
        String params = "";
        urlConnection.setRequestProperty("accept-charset", "UTF-8");
        // The 120000 ms read timeout gives the server up to two minutes to answer.
        urlConnection.setReadTimeout(120000);

        String epcAllowStr = proVecToStr(mFailedAllowProfiles);
        String epcDenyStr = proVecToStr(mFailedDenyProfiles);

        //Send failed section to get epc result.
        if (epcAllowStr.contains("Literal") || epcDenyStr.contains("Literal")) {
            // Both flags turn true only when some failed profile name or literal contains the text
            // Literal, checked on the encoded strings.
            params = "checkfailed=true&logoutneeded=true";
        } else {
            params = "checkfailed=false&logoutneeded=false";
        }

        // proVecToStr returns at least "{}", so this length test always holds and epcdeny is sent
        // even when empty, as %7B%7D.
        if (epcDenyStr.length() > 0) {
            params += "&epcdeny="+ URLEncoder.encode(epcDenyStr, "UTF-8");
        }

        if (epcAllowStr.length() > 0) {
            params += "&epcallow="+ URLEncoder.encode(epcAllowStr, "UTF-8");
        }
        SraHttpClientManager.post(urlConnection,params);
        onReceiveEpcResultResponse(urlConnection);
    }

    /**
     * The GET is sent implicitly when onReceiveEpcProfilesResponse asks for the response code. An
     * IOException while reading is logged and swallowed, leaving the state that method reset
     * first: no profiles and recurring mode 0.
     */
    private void getEpcProfiles() throws IOException, KeyManagementException, NoSuchAlgorithmException{
        String urlStr;

        urlStr = "https://" + mServer + "/" + "cgi-bin/sslvpnclient?getepcprofiles=true";
        HttpsURLConnection urlConnection = (HttpsURLConnection) SraHttpClientManager.initSSL(urlStr, mServer, null, null, false);
        urlConnection.setRequestProperty("accept-charset", "UTF-8");
        urlConnection.setReadTimeout(120000);
        logger.logDebug(TAG, "Sending fetch EPC profiles");
        try {
            onReceiveEpcProfilesResponse(urlConnection);
        } catch (IOException e) {
            //No response returned, maybe connect to EPC not supported firmware
            logger.logDebug(TAG, "No response returned, maybe connect to EPC not supported frimwware");
        }
    }

    /**
     * Prefixes each delimiter from EPCENCODETABLE with a backslash, e.g. "a;b]" becomes "a\;b\]";
     * other characters pass unchanged.
     */
    private String EncodeEpcLiteral(String literal) {
        String s = "";
        char c;

        for (int i = 0; i < literal.length(); i++) {
            c = literal.charAt(i);
            for (int j = 0; j < EPC_ENCODE_LEN; j++) {
                if (c == EPCENCODETABLE[j]) {
                    s += "\\";
                    break;
                }
            }
            s += c;
        }

        return s;
    }

    /**
     * Inverse of EncodeEpcLiteral: a backslash is dropped and the following character kept, so
     * "a\;b" gives "a;b" and two backslashes give one; a lone trailing backslash is kept.
     */
    private String DecodeEpcLiteral(String literal) {
        String s = "";
        char c;

        for (int i = 0; i < literal.length(); i++) {
            c = literal.charAt(i);
            // an escaped character is taken as is, without its backslash
            if (c == '\\' && i + 1 < literal.length()) {
                i++;
                c = literal.charAt(i);
            }
            s += c;
        }
        return s;
    }


    /**
     * Parses a profile set such as "{A:[x;y]|B:[z]}" into vec, replacing its contents. The text is
     * split on "]|" into "{A:[x;y" and "B:[z]}", stray braces and the closing bracket are trimmed,
     * and each piece is split on ":[" into a name and an attribute list.
     */
    private void proStrToVec(String instr, Vector<SraEpcProfile> vec)
    {
        int pos;
        int nstart = 0;

        vec.clear();

        // Anything of two characters or fewer, such as "{}", yields no profiles.
        if (instr.isEmpty() || instr.length() <= 2) {
            // allow or deny profiles empty
            return;
        }
        String profileSet = instr;

        String[] vecProfile = profileSet.split("]\\|");
        for(int i= 0; i<vecProfile.length; i++){
            String profile = vecProfile[i];
            if (profile.length() == 0) {
                continue;
            }

            if (profile.length() > 0 && profile.charAt(0) == '{')
            {
                profile = profile.substring(1);
            }
            if (profile.length() > 0 && profile.charAt(profile.length() - 1) == '}')
            {
                profile = profile.substring(0, profile.length() - 1);
            }
            if (profile.length() > 0 && profile.charAt(profile.length() - 1) == ']')
            {
                profile = profile.substring(0, profile.length() - 1);
            }
            String [] vecAtt = profile.split(":\\[");
            // Pieces without exactly one ":[" are skipped. An empty list such as "A:[]" also lands
            // here: after trimming it is "A:[", which String.split turns into one element because
            // trailing empty strings are dropped.
            if (vecAtt.length != 2) {
                continue;
            }
            SraEpcProfile epcProfile = new SraEpcProfile();
            epcProfile.setName(DecodeEpcLiteral(vecAtt[0]));

            // Walks the attribute text, cutting at each unescaped ';'; a backslash makes the loop
            // skip the next character so an escaped ';' stays inside the literal. For "x;y" this
            // adds "x" at pos 1, then "y" when pos reaches the last index 2.
            nstart = 0;// begin to next att
            for(pos = 0; pos < vecAtt[1].length(); pos++){
                if (vecAtt[1].charAt(pos) == '\\')
                {
                    pos++;
                }
                else if (vecAtt[1].charAt(pos) == ';')
                {
                    epcProfile.addAttributes(DecodeEpcLiteral(vecAtt[1].substring(nstart, pos)));
                    nstart = pos + 1;
                }

                // At the last index the remainder from nstart is added; when the text ends in ';',
                // as in "x;", nstart has passed the end and nothing more is added.
                if (pos >= (vecAtt[1].length() - 1))
                {
                    if (nstart < vecAtt[1].length())
                    {
                        epcProfile.addAttributes(DecodeEpcLiteral(vecAtt[1].substring(nstart)));
                        break;
                    }
                    else
                    {
                        break;
                    }
                }
            }
            if(!epcProfile.isEmpty()){
                vec.add(epcProfile);
            }
        }
    }

    /**
     * Serialises profiles back to the form proStrToVec reads: "{", then name:[lit;lit] entries
     * joined by "|", then "}", with names and literals escaped. A profile "A" with literals "x;1"
     * and "y" gives "{A:[x\;1;y]}"; an empty vector or one with only unnamed profiles gives "{}".
     * A named profile with no literals still appears, as "A:[]".
     */
    private String proVecToStr(Vector<SraEpcProfile> profileset)
    {
        String ret_val = "{";
        Vector<String> att;
        for(int i = 0; i < profileset.size(); i++){
            String profile = profileset.elementAt(i).getName();
            if (profile != null && !profile.isEmpty())
            {
                // A length above 1 means an entry already follows the opening brace.
                if (ret_val.length()>1)
                {
                    ret_val += "|";
                }

                ret_val += EncodeEpcLiteral(profile);
                ret_val += ":[";
                att = profileset.elementAt(i).getLiterals();
                for(int j = 0;j < att.size();j++){
                    if (j > 0){
                        ret_val += ";";
                    }

                    ret_val += EncodeEpcLiteral(att.elementAt(j));
                }
                ret_val += "]";
            }
        }

        ret_val += "}";
        return ret_val;
    }

    /**
     * Resets every profile-derived field first, so a non-200 reply or a read error leaves no
     * profiles and recurring mode 0. Each body line is tested against the header prefixes in order
     * and the first match wins; boolean headers are true only for the value 1. Values go to
     * Integer.parseInt as they stand, so they must be bare integers.
     */
    private void onReceiveEpcProfilesResponse(HttpsURLConnection connection) throws IOException {
        mAllowProfiles.clear();
        mDenyProfiles.clear();
        mRecurringPeriod = 0;
        mRecurringMode = 0;
        mEpcShowCustomMsg = false;
        mEpcLogDetail = false;
        String responseStr;
        if (connection.getResponseCode() == 200) {
            InputStream istr = connection.getInputStream();
            String line = null;
            try
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(istr, "UTF-8"));
                try
                {
                    while ((line = reader.readLine()) != null)
                    {
                        if(line.contains(NETEXTENDER_HEADER_SSLVPNNAC_ALLOW)){
                            responseStr = line.substring(NETEXTENDER_HEADER_SSLVPNNAC_ALLOW.length());
                            proStrToVec(responseStr, mAllowProfiles);
                        } else if(line.contains(NETEXTENDER_HEADER_SSLVPNNAC_DENY)){
                            responseStr = line.substring(NETEXTENDER_HEADER_SSLVPNNAC_DENY.length());
                            proStrToVec(responseStr, mDenyProfiles);
                        } else if(line.contains(NETEXTENDER_HEADER_NAC_RECURRING_MODE)){
                            responseStr = line.substring(NETEXTENDER_HEADER_NAC_RECURRING_MODE.length());
                            mRecurringMode = Integer.parseInt(responseStr);
                            logger.logDebug(TAG, "Recurring Mode: "+ mRecurringMode);
                        } else if(line.contains(NETEXTENDER_HEADER_NAC_RECURRING_PERIOD)){
                            responseStr = line.substring(NETEXTENDER_HEADER_NAC_RECURRING_PERIOD.length());
                            mRecurringPeriod = Integer.parseInt(responseStr);
                            logger.logDebug(TAG, "Recurring Period: "+ mRecurringPeriod);
                        } else if(line.contains(NETEXTENDER_HEADER_EPC_LOG_DETAIL)){
                            responseStr = line.substring(NETEXTENDER_HEADER_EPC_LOG_DETAIL.length());
                            mEpcLogDetail = (1 == Integer.parseInt(responseStr)) ?  true: false;
                            logger.logDebug(TAG, "EPC Log Detail: "+ mEpcLogDetail);
                        } else if(line.contains(NETEXTENDER_HEADER_EPC_SHOW_CUSTOM)){
                            responseStr = line.substring(NETEXTENDER_HEADER_EPC_SHOW_CUSTOM.length());
                            mEpcShowCustomMsg = (1 == Integer.parseInt(responseStr)) ?  true: false;
                            logger.logDebug(TAG, "EPC Show Custom Message: "+ mEpcShowCustomMsg);
                        }
                    }
                }
                catch (IOException e)
                {
                    logger.logError(TAG ,"IOException during fetch content:"+e);
                }
                finally
                {
                    reader.close();
                }
            }
            catch (IOException e)
            {
                logger.logError(TAG ,"IOException during fetch content:"+e);
            }
        }
    }

    /**
     * Parses the server's verdict. After scanning lines for the message, status and password
     * headers, a status containing "pass" means success unless the expiry is -1, in which case the
     * delegate is asked for a password change and neither success nor failure is reported. Success
     * starts or retunes the recurring thread; failure passes the server message to the delegate
     * and logs details.
     */
    private void onReceiveEpcResultResponse(HttpsURLConnection connection) throws IOException{
        // The fetched profile lists are no longer needed once results are posted; the failed
        // vectors are kept for epcLogFailedDetail.
        mAllowProfiles.clear();
        mDenyProfiles.clear();
        boolean checkResult = false;
        if (connection.getResponseCode() == 200) {
            // Reset per reply so a missing header means no expiry and no permission to change the
            // password.
            mPasswordExpirationDays = Integer.MAX_VALUE;
            mUserMayChangePassword = false;

            InputStream istr = connection.getInputStream();
            String line = null;
            String responseStr = null;

            String epcFailMsg = null;
            String epcExitStatus = null;

            try
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(istr, "UTF-8"));
                try
                {
                    while ((line = reader.readLine()) != null)
                    {
                        // For SAML logins the logout URL line is stored in the configuration and
                        // not matched against the EPC headers; the value is cut from the line
                        // start by the key's length.
                        if (mVPNConfiguration != null && mVPNConfiguration.getIsSAMLAuth()) {
                            if (line.contains(SAML_AUTHENTICATE_LOGOUT_URL)) {
                                responseStr = line.substring(SAML_AUTHENTICATE_LOGOUT_URL.length());
                                mVPNConfiguration.setSAMLLogoutUrl(responseStr);
                                continue;
                            }
                        }

                        if(line.contains(NETEXTENDER_HEADER_EPC_MSG)){
                            epcFailMsg = line.substring(NETEXTENDER_HEADER_EPC_MSG.length());
                        } else if(line.contains(NETEXTENDER_HEADER_EPC_RET)){
                            epcExitStatus = line.substring(NETEXTENDER_HEADER_EPC_RET.length());
                        } else if(line.contains(NETEXTENDER_HEADER_PWD_EXP_DAYS_IN_CONTENT)) {
                            responseStr = line.substring(NETEXTENDER_HEADER_PWD_EXP_DAYS_IN_CONTENT.length());
                            mPasswordExpirationDays = Integer.parseInt(responseStr.replaceAll("\\s",""));
                        } else if(line.contains(NETEXTENDER_HEADER_MAY_CHANGE_PWD_IN_CONTENT)) {
                            responseStr = line.substring(NETEXTENDER_HEADER_MAY_CHANGE_PWD_IN_CONTENT.length());
                            mUserMayChangePassword = (1 == Integer.parseInt(responseStr.replaceAll("\\s",""))) ?  true: false;
                        }
                    }

                    // A missing status line counts as failure.
                    if (epcExitStatus != null && epcExitStatus.contains("pass")) {
                        if (-1 == mPasswordExpirationDays) {
                            mDelegate.epcLoginRequiresPasswordChange(mUserMayChangePassword, mAppContext.getString(R.string.authPasswordMustChange));
                            return;
                        }

                        checkResult = true;
                    } else {
                        checkResult = false;
                    }
                    if (checkResult) {
                        startRecurEPCThread();
                        mDelegate.onEpcCheckSuccess();
                        logger.logInfo(TAG, "EPC check passed");
                    } else {
                        mDelegate.onEpcCheckFailed(epcFailMsg);
                        epcLogFailedDetail(epcFailMsg);
                    }
                }
                catch (IOException e)
                {
                    logger.logError(TAG ,"IOException during fetch content:"+e);
                    mDelegate.onEpcCheckException(e);
                }
                finally
                {
                    reader.close();
                }
            }
            catch (IOException e)
            {
                logger.logError(TAG ,"IOException during fetch content:"+e);
                mDelegate.onEpcCheckException(e);
            }
        } else {
            // Non-200 replies are reported as an exception carrying the status code, e.g. "EPC
            // result response code 500".
            mDelegate.onEpcCheckException(new IOException("EPC result response code " + connection.getResponseCode()));
        }
    }

    /**
     * Evaluates profile literals on the device with SraEvaluator. For allow profiles, literals of
     * types 12, 13 and 11 each form a group that passes when at least one member is found, while
     * every literal of another type must be found; literals of types 12, 12 and another type, with
     * only the first 12 and the other found, still pass. Unfound literals go into a copy added to
     * mFailedAllowProfiles; for deny profiles, found literals go into a copy added to
     * mFailedDenyProfiles.
     */
    private void checkEpcProfiles() {
        boolean profilePassed = false;
        int  Result;
        SraEpcProfile profile;
        Vector<String> att;
        SraEvaluator evaluator = new SraEvaluator(mAppContext);

        mFailedAllowProfiles.clear();
        if (!mAllowProfiles.isEmpty()) {
            int len = mAllowProfiles.size();
            for(int i = 0; i < len ; i++) {
                att = mAllowProfiles.elementAt(i).getLiterals();
                profile = new SraEpcProfile();
                profile.setName(mAllowProfiles.elementAt(i).getName());
                profilePassed = true;
                int haspasswdAtt = 0, hasAgentAtt = 0, hasAntispyAtt = 0, hasServiceAtt = 0;
                int pass_n = 0, antispy_n = 0, agent_n = 0, service_n = 0;
                for(int ii=0; ii<att.size(); ii++) {
                    Result = evaluator.evaluateLiteral(att.elementAt(ii));
                    // Unfound literals are copied even for grouped types, so a passing profile can
                    // collect some; they are discarded at the end when it passes.
                    if (SraEvaluator.EVA_RET_FOUND != Result) {
                        profile.addAttributes(att.elementAt(ii));
                    }
                    if (12 == evaluator.getLiteralType(att.elementAt(ii))) {
                        haspasswdAtt = 1;
                        if (SraEvaluator.EVA_RET_FOUND == Result) {
                            pass_n++;
                        }

                    } else if (13 == evaluator.getLiteralType(att.elementAt(ii))) {
                        hasServiceAtt = 1;
                        if (SraEvaluator.EVA_RET_FOUND == Result) {
                            service_n++;
                        }

                    } else if (11 == evaluator.getLiteralType(att.elementAt(ii))) {
                        hasAntispyAtt = 1;
                        if (SraEvaluator.EVA_RET_FOUND == Result) {
                            antispy_n++;
                        }

                    } else {
                        if (SraEvaluator.EVA_RET_FOUND != Result) {
                            profilePassed = false;
                            agent_n++;
                        }
                        hasAgentAtt = 1;
                    }
                }

                if(haspasswdAtt == 1){
                    if(pass_n == 0){
                        profilePassed = false;
                    }
                }
                if(hasServiceAtt == 1){
                    if(service_n == 0){
                        profilePassed = false;
                    }
                }

                if(hasAntispyAtt == 1){
                    if(antispy_n == 0){
                        profilePassed = false;
                    }
                }

                if(hasAgentAtt == 1){
                    if(agent_n > 0){
                        profilePassed = false;
                    }
                }
                // Every allow profile gets an entry, keeping the failed vector aligned with
                // mAllowProfiles; a passing one keeps only its name.
                if(!profilePassed){
                    mFailedAllowProfiles.add(profile);
                } else {
                    profile.clear();
                    mFailedAllowProfiles.add(profile);
                }
            }
        }

        mFailedDenyProfiles.clear();
        if (!mDenyProfiles.isEmpty()) {
            int len = mDenyProfiles.size();
            for(int i = 0; i < len ; i++) {
                att = mDenyProfiles.elementAt(i).getLiterals();
                profile = new SraEpcProfile();
                profile.setName(mDenyProfiles.elementAt(i).getName());
                for(int j = 0; j < att.size(); j++) {
                    Result = evaluator.evaluateLiteral(att.elementAt(j));
                    if (SraEvaluator.EVA_RET_FOUND == Result) {
                        profile.addAttributes(att.elementAt(j));
                    }
                }
                // Each deny profile also gets an entry, with no literals when nothing matched.
                mFailedDenyProfiles.add(profile);
            }
        }
    }

    /**
     * Logs a server-supplied failure message when there is one; otherwise logs each literal of
     * every named failed profile, re-encoded and turned into text by SraEpcHelper with
     * mEpcLogDetail passed along. Passing allow profiles and unmatched deny profiles have no
     * literals, so they log nothing.
     */
    private void epcLogFailedDetail(String detail) {
        if (detail != null && detail.length() > 0) {
            logger.logWarn(TAG, "Epc check failed:" + detail);
            return;
        }

        int size = mFailedAllowProfiles.size();
        int j = 0;
        for (int i = 0; i < size; i++) {
            String name = mFailedAllowProfiles.elementAt(i).getName();
            if (name != null && !name.isEmpty()) {
                Vector<String> att = mFailedAllowProfiles.elementAt(i).getLiterals();
                int length = att.size();
                for(j = 0; j < length ; j++ ) {
                    logger.logWarn(TAG, SraEpcHelper.EPCGetReadableString(EncodeEpcLiteral(att.elementAt(j)), 0, mEpcLogDetail));
                }
            } else {
                continue;
            }

        }

        size = mFailedDenyProfiles.size();
        for (int i = 0; i < size; i++) {
            String name = mFailedDenyProfiles.elementAt(i).getName();
            if (name != null && !name.isEmpty()) {
                Vector<String> att = mFailedDenyProfiles.elementAt(i).getLiterals();
                int length = att.size();
                for(j = 0; j < length ; j++ ) {
                    logger.logWarn(TAG, SraEpcHelper.EPCGetReadableString(EncodeEpcLiteral(att.elementAt(j)), 0, mEpcLogDetail));
                }
            } else {
                continue;
            }
        }
    }

    /**
     * With mode 1 and a positive period, keeps one live thread at the period times 60, so period 5
     * gives 300: a live thread is only retuned when its interval differs, otherwise a new one is
     * created and started. Any other setting stops an existing thread.
     */
    private void startRecurEPCThread(){
        if (mRecurringMode == 1 && mRecurringPeriod > 0) {
            if (mRecurEPCThread != null && mRecurEPCThread.isAlive()) {
                if((mRecurringPeriod * 60) != mRecurEPCThread.getEPCInterval()) {
                    mRecurEPCThread.setEPCInterval(mRecurringPeriod * 60);
                }
            }else{
                mRecurEPCThread = new SraRecurEPCThread(this, mRecurringPeriod * 60);
                mRecurEPCThread.start();
            }
        } else {
            stopRecurEPCThread();
        }
    }

    /**
     * Closes the thread and drops the reference so the next start creates a fresh one; does
     * nothing when no thread exists.
     */
    public void stopRecurEPCThread(){
        if (mRecurEPCThread != null) {
            mRecurEPCThread.closeThread();
            mRecurEPCThread = null;
        }
    }

}
