/*
 * Fetches a server's login domains over HTTPS on an AsyncTask and reports the start, the result or
 * a failure to a DomainListManagerListener. fetchDomainsFromServer records the server and starts a
 * DomainFetchTask on the UTM login page. If the response's Server header names the SSL-VPN web
 * server, a second task fetches the SMB SSL-VPN welcome page instead. The task parses the domain
 * select element from the HTML, sorts the entries and stores them as mDomains with
 * STATUS_DOMAINS_FETCHED. Header errors, certificate or host name failures, empty lists and
 * access-denied pages are reported as failures, and network errors may be retried every five
 * seconds depending on NetworkErrorMode.
 */
package com.dalvivik.sra.authentication;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.Html;

import com.dalvivik.connect.util.CertDetails;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.exception.NoDomainsFoundException;
import com.dalvivik.mobileconnect.exception.ServerCertException;
import com.dalvivik.mobileconnect.exception.ServerCertHostnameMismatchException;
import com.dalvivik.mobileconnect.exception.UtmAccessDeniedException;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.util.MCSSLSocketFactory;
import com.dalvivik.mobileconnect.util.MCX509TrustManager;
import com.dalvivik.mobileconnect.util.TrustManagerListener;
import com.dalvivik.mobileconnect.util.Util;

import java.io.IOException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Fetches the domain list from a server
 */
public class DomainListManager {
    /**
     * The second-stage path, requested only after the UTM page's Server header named the SSL-VPN
     * web server.
     */
    private static final String DOMAIN_URL_PATH_SMBSSLVPN = "/cgi-bin/welcome?userLogin=true";
    /**
     * Fetched first. If the Server header names the DalviVik SSL-VPN web server, the SMB SSL-VPN
     * path is fetched next.
     */
    private static final String DOMAIN_URL_PATH_UTM = "/sslvpnLogin.html";

    private static final String TAG = "DomainListManager";
    private static final Logger logger = Logger.getInstance();

    public enum DomainListManagerStatus {
        STATUS_NO_DOMAINS,
        STATUS_FETCHING,
        STATUS_DOMAINS_FETCHED
    }

    public enum DomainRequirement {
        DOMAIN_OPTIONAL,
        DOMAIN_REQUIRED
    }

    public enum DomainEntryMode {
        MODE_DISABLED,
        MODE_PICKER,
        MODE_MANUAL
    }

    /**
     *  Determines how network errors are handled.
     *  RETRY_ON_NETWORK_ERROR - retries only if error is not related to certificate or authentication
     *  FAIL_ON_NETWORK_ERROR - fails on all errors
     */
    public enum NetworkErrorMode {
        RETRY_ON_NETWORK_ERROR,
        FAIL_ON_NETWORK_ERROR,
    }

    private DomainListManagerListener mListener;

    /**
     * Set to FETCHING in onPreExecute. It becomes DOMAINS_FETCHED on success and returns to
     * NO_DOMAINS on a reported failure or on cancelFetch.
     */
    private DomainListManagerStatus mStatus;
    private String mServer;
    private DomainRequirement mDomainRequirement;
    /**
     * Null until a fetch succeeds, and cleared when a new fetch starts. getDomain and
     * getDomainCount use it directly, so they need STATUS_DOMAINS_FETCHED first.
     */
    private ArrayList<DomainWithAuthType> mDomains;

    /**
     * Created on the first retry. Its being non-null is also what lets a pending retry start, and
     * cancelFetch clears it.
     */
    private Timer mRetryTimer;
    private NetworkErrorMode mNetworkErrorMode;
    private Activity mActivity;
    private DomainFetchTask mWorker;

    public DomainListManager(DomainListManagerListener listener,
                             DomainRequirement domainRequirement,
                             NetworkErrorMode networkErrorMode,
                             Activity activity) {
        mListener = listener;
        mDomainRequirement = domainRequirement;
        mStatus = DomainListManagerStatus.STATUS_NO_DOMAINS;
        mNetworkErrorMode = networkErrorMode;
        mActivity = activity;
    }

    /**
     * A repeat call for the same server (ignoring case) while a fetch runs is ignored. A different
     * server cancels the running task and any retry before starting over. In both the new and
     * changed cases, the previous domain list is dropped first.
     */
    public void fetchDomainsFromServer(String serverName) {
        logger.logDebug(TAG, "fetchDomainsFromServer(\"" + serverName + "\")");

        // If a fetch is already running
        if (mStatus == DomainListManagerStatus.STATUS_FETCHING) {
            // mServer is set here, because FETCHING is only reached by a task started after
            // mServer was assigned.
            if (mServer.equalsIgnoreCase(serverName)) {
                // Same server; do not reschedule the fetch worker task,
                // no need to do anything since the task is already running and the listeners will be notified automatically
                return;
            }

            // Else, it's an update, so cancel the existing fetch
            cancelFetch();
        }

        mServer = serverName;
        mDomains = null;

        startFetch();
    }

    /**
     * Every fetch, retries included, starts from the UTM path.
     */
    private void startFetch() {
        mWorker = new DomainFetchTask();
        mWorker.execute(DOMAIN_URL_PATH_UTM);
    }

    /**
     * cancel(true) may interrupt doInBackground, and AsyncTask skips onPostExecute for a cancelled
     * task, so a cancelled fetch gives the listener no failure callback.
     */
    public void cancelFetch() {
        logger.logDebug(TAG,"cancelFetch()");
        if (mWorker != null) {
            mWorker.cancel(true);
            mWorker = null;
        }

        if (mRetryTimer != null) {
            mRetryTimer.cancel();
            mRetryTimer = null;
        }
        mStatus = DomainListManagerStatus.STATUS_NO_DOMAINS;
    }

    /**
     * Index order follows the sorted list; when domains are optional, the placeholder entry is
     * last.
     */
    public DomainWithAuthType getDomain(int index) {
        return mDomains.get(index);
    }

    public String getServer() {
        return mServer;
    }

    public DomainListManagerStatus getStatus() {
        return mStatus;
    }

    public DomainListManagerListener getListener() {
        return mListener;
    }

    public int getDomainCount() {
        return mDomains.size();
    }

    /**
     * Exact, case-sensitive match on the domain name. A null or empty name, or no list yet,
     * returns null.
     */
    public DomainWithAuthType findDomainByName(String domainName) {
        if (domainName == null || domainName.isEmpty() || mDomains == null) {
            return null;
        }

        for (DomainWithAuthType domain: mDomains) {
            if (domain.getDomainName().equals(domainName)) {
                return domain;
            }
        }

        return null;
    }

    /**
     * One task runs per request path. It is also the trust manager's listener, so a host name
     * mismatch found during the handshake becomes the task's error.
     */
    private final class DomainFetchTask
            extends AsyncTask<String, Void, String>
            implements TrustManagerListener {

        /**
         * An IOException does not replace an error already set, so a mismatch recorded by
         * onFailVerifyHostname outlives the IOException that follows it.
         */
        private Throwable mError = null;
        /**
         * Error text the server sent in the X-NE-message header.
         */
        private Throwable mServerError = null;
        /**
         * Set when the first request reveals an SSL-VPN server; it tells onPostExecute to issue
         * the second request.
         */
        private  boolean isSslvpn = false;

        @Override
        protected void onPreExecute() {
            logger.logDebug(TAG,"DomainFetchTask.onPreExecute");
            mStatus = DomainListManagerStatus.STATUS_FETCHING;
            if (mListener != null) {
                mListener.onStartFetch(DomainListManager.this);
            }
        }

        /**
         * Each connection gets a fresh TLS context whose only trust manager is an
         * MCX509TrustManager. That object is also the host name verifier, and this task receives
         * its host name failures.
         */
        void initSsl(HttpsURLConnection connection) throws NoSuchAlgorithmException, KeyManagementException {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            MCX509TrustManager trustManager = new MCX509TrustManager();
            trustManager.setListener(this);

            sslContext.init(null, new TrustManager[] { trustManager }, new SecureRandom());
            MCSSLSocketFactory sf = new MCSSLSocketFactory(sslContext);
            connection.setSSLSocketFactory(sf);
            connection.setHostnameVerifier(trustManager);
        }

        @Override
        protected String doInBackground(String...args) {
            String path = args[0];
            logger.logDebug(TAG,"DomainFetchTask.doInBackground  https://" + mServer+path);
            try {
                URL url = new URL("https://" + mServer+path);
                HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
                initSsl(connection);

                // Connect timeout of 20 seconds.
                connection.setConnectTimeout(20000);
                connection.setRequestProperty("User-Agent", Util.getUserAgentString());

                String server=connection.getHeaderField("Server");
                // A case-insensitive substring match on the Server header, applied only to the UTM
                // request, so the follow-up request can never trigger a third one.
                if(server!=null && server.toLowerCase().contains("dalvivik ssl-vpn web server") && path.equals(DOMAIN_URL_PATH_UTM)){
                    //server is an SSLVPN/SRA, and we need to send a third-party request.
                    mStatus= DomainListManagerStatus.STATUS_NO_DOMAINS;
                    mDomains=null;
                    isSslvpn=true; //set a flag to send next request.
                    // Returning null with isSslvpn set sends onPostExecute to the follow-up
                    // request instead of a failure.
                    return null;
                }

                // When the server reports an error in this header, the fetch ends with that text
                // as the failure, reported on the main thread.
                String neMessage = connection.getHeaderField("X-NE-message");
                if (neMessage != null) {
                    //the server reported an error message in the response header
                    mServerError = new Throwable(neMessage);
                    return null;
                }

                // The whole body is returned as one string and parsed later in onPostExecute.
                return Util.readResponseContents(connection.getInputStream());

            } catch(IOException ex){
                if (mError == null)
                    mError = ex;
            } catch(Throwable tr) {
                logger.logDebug(TAG, "Request error", tr);

                mError = tr;
            }

            return null;
        }

        /**
         * Chooses one outcome in priority order: the SSL-VPN follow-up, then a server header
         * error, then a local error with a possible retry, and finally parsing of a non-blank
         * body.
         */
        @Override
        protected void onPostExecute(String response) {
            logger.logDebug(TAG,"DomainFetchTask.onPostExecute");
            if (response == null || response.trim().length() == 0) {
                //domain fetch failed
                if(isSslvpn){ //if server responded and header is sslvpn, send a third-party request
                    logger.logDebug(TAG,"Server is an SRA/SSLVPN - sending domain list request");
                    // The new task replaces mWorker so cancelFetch can still stop it. Its
                    // onPreExecute sets FETCHING again and calls onStartFetch a second time.
                    mWorker = new DomainFetchTask();
                    mWorker.execute(DOMAIN_URL_PATH_SMBSSLVPN);
                }
                else if (mServerError != null) {
                    mStatus = DomainListManagerStatus.STATUS_NO_DOMAINS;
                    if (mListener != null) {
                        mListener.onFetchDomainsFailure(DomainListManager.this, mServerError);
                    }
                }
                else if(mError != null)

                {
                    // Extracts a certificate failure from a handshake exception; null means none
                    // was found inside mError.
                    Throwable certException = ServerCertException
                            .retrieveFromSSLHandShakeException(mError);
                    // Retries only in RETRY_ON_NETWORK_ERROR mode, and only when the error neither
                    // wraps a certificate failure nor is itself a ServerCertException. Otherwise
                    // the failure is reported once.
                    if (mNetworkErrorMode == NetworkErrorMode.RETRY_ON_NETWORK_ERROR
                            && certException == null
                            && !(mError instanceof ServerCertException)) {
                        // since we want to retry when the network is shoddy, we shouldn't retry on detection of certificate problem
                        logger.logDebug(TAG, "Domain fetch failed; will retry in 5 seconds");
                        // One timer thread is reused for all retries until cancelFetch cancels it.
                        if (mRetryTimer == null) {
                            mRetryTimer = new Timer("retryFetchDomains");
                        }
                        // Everything else should be retried
                        mRetryTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // A retry always restarts from the UTM path, on the main thread
                                // unless cancelFetch came first.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mRetryTimer != null) {
                                            startFetch();
                                        }
                                    }
                                });
                            }
                        },5000);
                    } else {
                        mStatus = DomainListManagerStatus.STATUS_NO_DOMAINS;
                        if (certException == null) {
                            // With no certificate failure inside, the original error is reported
                            // as is.
                            certException = mError;
                        }
                        if (mListener != null) {
                            mListener.onFetchDomainsFailure(DomainListManager.this, certException);
                        }
                    }
                }
            } else {
                ArrayList<DomainWithAuthType> domains = parseResponseContents(response);
                logger.logInfo(TAG,"parseResponseContents returned " + domains);

                if (domains == null || domains.isEmpty()) {
                    // An empty parse of a page containing "Access Denied" is reported as
                    // UtmAccessDeniedException. Any other empty result, including a page with no
                    // domain select, is reported as NoDomainsFoundException.
                    if (response.contains("Access Denied")) {
                        // The server denied access to the request
                        mStatus = DomainListManagerStatus.STATUS_NO_DOMAINS;
                        if (mListener != null) {
                            mListener.onFetchDomainsFailure(DomainListManager.this, new UtmAccessDeniedException());
                        }
                    } else {
                        mStatus = DomainListManagerStatus.STATUS_NO_DOMAINS;

                        if (mListener != null) {
                            mListener.onFetchDomainsFailure(DomainListManager.this, new NoDomainsFoundException());
                        }
                    }

                } else {
                    mDomains = domains;

                    mStatus = DomainListManagerStatus.STATUS_DOMAINS_FETCHED;

                    if (mListener != null) {
                        mListener.onFetchDomains(DomainListManager.this, domains);
                    }
                }
            }
        }

        /**
         * Takes the text from the first "<select name='domain'" up to the next "</select>", and
         * returns null if either marker is missing. Option k is flagged for certificate or SAML
         * authentication when that section contains "isCAArray[k] = 1;" or "isSAMLArray[k] = 1;".
         * For example, the second option with "isCAArray[1] = 1;" present gets CA auth.
         */
        private ArrayList<DomainWithAuthType> parseResponseContents(String contents) {
            logger.logDebug(TAG,"parseResponseContents(...)");

            // Find the SELECT element's start index
            int selectStartIndex = contents.indexOf("<select name='domain'");
            if (selectStartIndex < 0) {
                return null;
            }

            int selectEndIndex = contents.indexOf("</select>", selectStartIndex);
            if (selectEndIndex < 0) {
                return null;
            }

            ArrayList<DomainWithAuthType> domains  = new ArrayList<DomainWithAuthType>();

            String domainSelect = contents.substring(selectStartIndex,selectEndIndex);

            // Parse out the OPTION values
            final String OPTION_PATTERN = "<option value=\"(.*?)\">.*?</option>";
            // Matches only options whose value is in double quotes and that close with </option>.
            // The groups are non-greedy, so each match stops at the first closing quote and tag.
            Pattern r = Pattern.compile(OPTION_PATTERN);
            // Now create matcher object.
            Matcher m = r.matcher(domainSelect);

            // Counts matches in page order, so the flags are paired with options before the list
            // is sorted.
            Integer index=0;
            while (m.find()) {
                DomainWithAuthType domain = new DomainWithAuthType();
                String optionValue = convertHtmlEntities(m.group(1));

                domain.setDomainName(optionValue);
                  //domain cert support - parse the response to determine correct auth method.
                boolean isCA=domainSelect.contains("isCAArray[" + index + "] = 1;");
                domain.setIsCAAuth(isCA);
                boolean isSAML =domainSelect.contains("isSAMLArray[" + index + "] = 1;");
                domain.setIsSAMLAuth(isSAML);
                logger.logDebug(TAG,
                        "  domainName = " + domain.getDomainName() +
                        "isCAAuth = " + domain.getIsCAAuth() + "isSAMLArray = " + domain.getIsSAMLAuth() );
                domains.add(domain);
                index++;
            }

            // Sorts by name ignoring case, so "beta", "Alpha" becomes "Alpha", "beta".
            Collections.sort(domains, new Comparator<DomainWithAuthType>() {
                @Override
                public int compare(DomainWithAuthType lhs, DomainWithAuthType rhs) {
                    return lhs.getDomainName().compareToIgnoreCase(rhs.getDomainName());
                }
            });

            // The localized placeholder is appended after sorting, so it is always last. A select
            // with no options then still yields a one-entry list, which counts as success.
            if (mDomainRequirement == DomainRequirement.DOMAIN_OPTIONAL) {
                domains.add(new DomainWithAuthType(mActivity.getString(R.string.vpnCnfg_choose_domain), false));
            }

            return domains;
        }

        private String convertHtmlEntities(String input)
        {
            if (input == null) {
                return null;
            }

            // Decodes entities, so "&amp;" becomes "&".
            return Html.fromHtml(input,Html.FROM_HTML_MODE_LEGACY).toString();
        }

        /**
         * Called from TrustManager when server presents a certificate that is not
         * accepted for server name.
         * @param hostname
         * @param certDetails
         */
        public void onFailVerifyHostname(String hostname, CertDetails certDetails) {
            // Runs during the connection on the worker thread. The exception built here replaces
            // any earlier error and is reported unless a server header error or the SSL-VPN
            // follow-up takes precedence.
            mError = new ServerCertHostnameMismatchException(hostname, certDetails);
        }
    }

}
