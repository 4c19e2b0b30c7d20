/*
 * Keeps the current user's remote-access bookmarks and opens them with a suitable viewer.
 * setSraBookmarks parses the portal's JSON array into SraLinkItem objects, fills each one through
 * setCommonItems and then the type-specific detail methods, and sorts them into category lists
 * that hold the same objects as allBookmarks. The getters and filters return copies of those
 * lists, selected by category, by comma-separated tab names or by the MC type string.
 * launchBookmark routes one item by its type to an external browser, the in-app browser, an HTML5
 * web view, the file browser activity or an installed external client picked through shared
 * preferences, and shows an install dialog when that client is missing. setContext and
 * setBookmarkAdditional must run before filtering or launching, because those paths read the
 * stored activity, server and session id.
 */
package com.dalvivik.virtualoffice.engine;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.ui.ExternalAppChooseInstallDialog;
import com.dalvivik.mobileconnect.ui.HomeActivity;
import com.dalvivik.mobileconnect.ui.MCFilesActivity;
import com.dalvivik.mobileconnect.util.Util;
import com.dalvivik.sra.service.SraBookmarkHandler;
import com.dalvivik.virtualoffice.links.ISraLinkItem;
import com.dalvivik.virtualoffice.links.SraLinkItem;
import com.dalvivik.workplace.config.webifier.remoteDesktop.RDPConfig;
import com.dalvivik.workplace.config.webifier.remoteDesktop.RDPDisplayInfo;
import com.dalvivik.workplace.config.webifier.remoteDesktop.RDPLocalResRedirectInfo;
import com.dalvivik.workplace.config.webifier.remoteDesktop.RDPSSOInfo;
import com.dalvivik.workplace.config.webifier.remoteDesktop.RDPSessionInfo;
import com.dalvivik.workplace.config.webifier.remoteDesktop.RDPStartupInfo;
import com.dalvivik.workplace.config.webifier.remoteDesktop.ServerFarmConfig;
import com.dalvivik.workplace.links.ILinkConstants;
import com.dalvivik.workplace.ui.HTML5Activity;
import com.dalvivik.workplace.ui.InAppBrowserActivity;
import com.dalvivik.workplace.ui.UserInputDialog;
import com.dalvivik.workplace.util.SortTitle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements UserInputDialogListener so a UserInputDialog can hand its collected address and value
 * back through onUserInput, which then starts the matching external viewer.
 */
public class SraWorkplaceClient implements UserInputDialog.UserInputDialogListener {
    /**
     * Instance created lazily by getInstance; the public constructor still allows extra instances,
     * and these do not share state with it.
     */
    private static SraWorkplaceClient mInstance = null;

    // Log tag
    private static String TAG = "SraWorkplaceClient";

    // Session ID of user that logged onto portal, for use to connect to SRA site
    private String mSessionId;

    // to get server info, mainly to use to connect to SRA site
    private String mServer;

    // activity used to launch bookmarks and show dialogs
    private Activity mParent = null;

    // Logger
    private Logger mLogger = null;

    /**
     * Overwritten by every setSraBookmarks call and forwarded to HTML5Activity as the
     * "bookmarkVersion" extra; it stays at 1 until the first parse.
     */
    private int mMCBookmarkVersion = 1;

    // Lists that hold the links by category; every bookmark is also added to allBookmarks,
    // so the lists refer to the same objects.
    private List<ISraLinkItem> allBookmarks = new ArrayList<>();
    private List<ISraLinkItem> desktopBookmarks = new ArrayList<>();
    private List<ISraLinkItem> webBookmarks = new ArrayList<>();
    private List<ISraLinkItem> fileBookmarks = new ArrayList<>();
    private List<ISraLinkItem> terminalBookmarks = new ArrayList<>();
    /**
     * Scratch list that getMobileBookmarks and getCustomFilteredBookmarks clear and refill;
     * callers only ever receive copies of it, so one filter call cannot change a list returned
     * earlier.
     */
    private List<ISraLinkItem> filteredBookmarks = new ArrayList<>();
    /**
     * Rebuilt by getAllFilters and returned directly rather than as a copy, so the caller's list
     * is cleared and refilled by the next getAllFilters call.
     */
    private final ArrayList<String> allFilters = new ArrayList<>();
    // Host list for web bookmarks
    private ArrayList<String> httpsBookmarkHosts = new ArrayList<>();

    private static final String HTTP_INAPP_REQUEST =
            "https://%s/cgi-bin/http?HOST=%s&bookmarkAccessed=%s";
    private static final String HTTPS_INAPP_REQUEST =
            "https://%s/cgi-bin/https?HOST=%s&bookmarkAccessed=%s";
    /**
     * Each HTML5 template takes the portal server and then the bookmark id, in that order, through
     * String.format in openHTML5Bookmark.
     */
    private static final String HTML5_RDP_REQUEST =
            "https://%s/cgi-bin/tscbookmark?html=1&bmId=%s";
    private static final String HTML5_VNC_REQUEST =
            "https://%s/cgi-bin/vnc?mode=html&bmId=%s";
    private static final String HTML5_SSH_REQUEST =
            "https://%s/cgi-bin/sshv2?mode=html&bmId=%s";
    private static final String HTML5_TELNET_REQUEST =
            "https://%s/cgi-bin/telnet?html=1&bmId=%s";


    public SraWorkplaceClient() {
        mLogger = Logger.getInstance();
    }

    /**
     * Synchronized so two threads calling at the same time cannot both see null and create
     * separate instances.
     */
    public static synchronized SraWorkplaceClient getInstance() {
        if (mInstance == null) {
            mInstance = new SraWorkplaceClient();
        }
        return mInstance;
    }

    public void setContext(Activity context) {
        mParent = context;
    }

    /**
     * Linear search that returns the first item whose id equals the argument exactly, or null when
     * none matches; a null argument throws NullPointerException from String.compareTo.
     */
    public ISraLinkItem getSraBookmarkById(String SraBookmarkId) {
        for (int i = 0; i < allBookmarks.size(); i++) {
            if (allBookmarks.get(i).getId().compareTo(SraBookmarkId) == 0)
                return allBookmarks.get(i);
        }

        return null;
    }

    /**
     * The server is substituted into the HTML5 URLs and passed as "baseUrl", and the session id
     * becomes the "swap=" cookie, so this must run before any launch that uses them.
     */
    public void setBookmarkAdditional(String sessionId, String server) {
        mSessionId = sessionId;
        mServer = server;
    }

    public String getSessionId() {
        return mSessionId;
    }

    // This is where we parse the json that contains the links for the current user, using the org.json library
    public void setSraBookmarks(String bookmarks, int mcBookmarkVersion) {
        // Clears every category list and the host list before parsing, so a null or unparseable
        // input leaves the client with no bookmarks. filteredBookmarks and allFilters are not
        // cleared here and are rebuilt on their next use.
        desktopBookmarks.clear();
        webBookmarks.clear();
        fileBookmarks.clear();
        terminalBookmarks.clear();
        allBookmarks.clear();
        httpsBookmarkHosts.clear();

        mMCBookmarkVersion = mcBookmarkVersion;

        // bookmarks can be null if there are none
        if (bookmarks == null)
            return;
        try {
            JSONArray bookmarkArray = new JSONArray(bookmarks);
            // Cycle through links
            for (int i = 0; i < bookmarkArray.length(); i++) {
                // Skip null entries in the array
                if (bookmarkArray.isNull(i)) {
                    // A trailing null is skipped without a log line. For example, in a three-entry
                    // array with a null at index 2 only the loop continues, while a null at index
                    // 0 is logged.
                    if (i < bookmarkArray.length() - 1)
                        // Only log if not the last item
                        mLogger.logDebug(TAG, "Skipping null bookmark at index " + i);
                    continue;
                }

                JSONObject bookmark;
                try {
                    bookmark = bookmarkArray.getJSONObject(i);
                } catch (JSONException e) {
                    // Handles an issue where bookmarks[i] is not of type JSONObject;
                    // for now, we will just ignore/skip the bookmark.
                    mLogger.logDebug(TAG, "Failed to decode bookmark at index " + i + "; skipping", e);
                    continue;
                }

                // Some bookmark types have more details included; the type of bookmark
                // is determined by the "service" setting in the JSON
                String service = bookmark.getString("service");
                // Web
                if (service.contains("HTTP") || service.contains("URL")) {
                    SraLinkItem bm = new SraLinkItem();
                    // setCommonItems must run before UpdateSraLinkItemWithDetails, because the
                    // detail step reads the type that comes from the "service" field stored here.
                    setCommonItems(bookmark, bm);
                    UpdateSraLinkItemWithDetails(bm, bookmark);
                    webBookmarks.add(bm);
                    allBookmarks.add(bm);
                    // Make a host list of web bookmarks
                    if (!httpsBookmarkHosts.contains(bookmark.getString("hostID")))
                        httpsBookmarkHosts.add(bookmark.getString("hostID"));
                }
                // Remote Desktop
                else if (service.contains("RDP")) {
                    SraLinkItem bm = new SraLinkItem();
                    setCommonItems(bookmark, bm);
                    UpdateSraLinkItemWithDetails(bm, bookmark);
                    desktopBookmarks.add(bm);
                    allBookmarks.add(bm);
                }
                // VNC Remote Desktop
                else if (service.contains("VNC")) {
                    SraLinkItem bm = new SraLinkItem();
                    setCommonItems(bookmark, bm);
                    UpdateSraLinkItemWithDetails(bm, bookmark);
                    desktopBookmarks.add(bm);
                    allBookmarks.add(bm);
                }
                // Citrix
                else if (service.contains("Citrix")) {
                    SraLinkItem bm = new SraLinkItem();
                    setCommonItems(bookmark, bm);
                    UpdateSraLinkItemWithDetails(bm, bookmark);
                    desktopBookmarks.add(bm);
                    allBookmarks.add(bm);
                }
                // Terminal
                else if (service.contains("Telnet") || service.contains("SSH")) {
                    SraLinkItem bm = new SraLinkItem();
                    setCommonItems(bookmark, bm);
                    UpdateSraLinkItemWithDetails(bm, bookmark);
                    terminalBookmarks.add(bm);
                    allBookmarks.add(bm);
                }
                // Files
                else if (service.contains("FTP") || service.contains("CIFS") || service.contains("SFTP")) {
                        SraLinkItem bm = new SraLinkItem();
                        setCommonItems(bookmark, bm);
                        UpdateSraLinkItemWithDetails(bm, bookmark);
                        fileBookmarks.add(bm);
                        allBookmarks.add(bm);
                }
                // Other bookmark types, currently treated as basic shortcuts
                else {
                    // Services that match no category go only into allBookmarks, so they show up
                    // under the All filter and under custom tab filters, but in no category list.
                    mLogger.logDebug(TAG, "" + service);
                    SraLinkItem bm = new SraLinkItem();
                    setCommonItems(bookmark, bm);
                    UpdateSraLinkItemWithDetails(bm, bookmark);
                    allBookmarks.add(bm);
                }
            }
        } catch (Exception e) {
            try {
                // Reached when the text is not a JSON array or parsing stopped midway. The portal
                // can send an object like {"status":"failure"}, which only produces a debug log;
                // text that is neither form causes the original exception to be logged as an
                // error.
                JSONObject obj = new JSONObject(bookmarks);
                String status = obj.getString("status");
                if (status.equalsIgnoreCase("failure")) {
                    mLogger.logDebug(TAG, "no bookmarks found: " + obj.toString());
                }
            } catch (Exception e2) {
                mLogger.logError(TAG, "Error setting bookmarks: " + e);
            }
        }

        // Sorting happens even after a failed parse, so whatever was added before the failure is
        // still sorted. The same SortTitle comparator is applied to every list so each category
        // shows the same order as allBookmarks.
        SortTitle sorter = new SortTitle();
        Collections.sort(allBookmarks, sorter);
        Collections.sort(webBookmarks, sorter);
        Collections.sort(desktopBookmarks, sorter);
        Collections.sort(fileBookmarks, sorter);
        Collections.sort(terminalBookmarks, sorter);
        return;
    }

    public void start() {
    }

    /**
     * Empties the bookmark lists only; the host list, the scratch filter list and the filter names
     * keep their contents until the next parse or filter call.
     */
    public void stop() {
        webBookmarks.clear();
        desktopBookmarks.clear();
        terminalBookmarks.clear();
        fileBookmarks.clear();
        allBookmarks.clear();
    }

    // update the bookmark that is passed in with all of the shared items
    // (e.g. common to any type or bookmark)
    private void setCommonItems(JSONObject currentBookmark, ISraLinkItem newBookmark) {
        try {
            // These five keys are read in order inside one try, so a missing key leaves that field
            // and all later ones unset, and the error is logged.
            newBookmark.setId(currentBookmark.getString("bookmarkId"));
            newBookmark.setTypeStr(currentBookmark.getString("service"));
            newBookmark.setDescription(currentBookmark.getString("description"));
            newBookmark.setTitle(currentBookmark.getString("name"));
            newBookmark.setURL(currentBookmark.getString("hostID"));

            // tabs may not be set if there are none
            try {
                // "tabs" and "MCForceInApp" share one try, so a bookmark without tabs also never
                // gets its force-in-app flag, and that absence is not logged.
                newBookmark.setSraTabs(currentBookmark.getString("tabs"));
                newBookmark.setForceInApp(currentBookmark.getString("MCForceInApp"));
            } catch (JSONException e) {
                ;
            }
        } catch (Exception e) {
            mLogger.logError(TAG, "Error setting common items: " + e);
        }

        try {
            // Any exception is ignored here; for RDP-type items the SSO details are applied again
            // by setRDPDetails once their RDP config exists.
            setSSODetails(newBookmark, currentBookmark);
        } catch (Exception e) {
            ;
        }
    }
    //
    // get a list of the filters used by all bookmarks
    //
    public ArrayList<String> getAllFilters() {
        // Each tab string is split on commas and each piece is trimmed, and a name is added only
        // once, in first-seen order over allBookmarks. Example: "Sales, HR" and "HR,Ops" give
        // [Sales, HR, Ops].
        allFilters.clear();
        for (int i = 0; i < allBookmarks.size(); i++) {
            // if there are no tabs defined before, so skip to next one
            if (allBookmarks.get(i).getSraTabs() == null)
                continue;

            StringTokenizer st = new StringTokenizer(allBookmarks.get(i).getSraTabs(), ",");
            while (st.hasMoreElements()) {
                String trimmedFilter = st.nextToken();
                if (!allFilters.contains(trimmedFilter.trim()))
                    allFilters.add(trimmedFilter.trim());
            }
        }

        return allFilters;
    }


    //-------
    // calls to get the list of a certain type of link
    // by default only a few types have their own special section
    //--------
    public List<ISraLinkItem> getAllBookmarks() {
        return new ArrayList<ISraLinkItem>(allBookmarks);
    }

    // get the list of bookmarks based on the passed in filter tag
    // the filter may be a type, filter, or special value (e.g. All)
    public List<ISraLinkItem> getFilteredBookmarks(String filter) {

        // Named filters are compared case-insensitively with localized strings from mParent, so
        // setContext must have been called before any non-null filter is passed. A tab name equal
        // to one of these labels is handled as the category, never as a custom tab.
        if (filter == null) {
            return getAllBookmarks();
        }
        else if (filter.compareToIgnoreCase(mParent.getString(R.string.bookmark_all)) == 0) {
            return getAllBookmarks();
        }
        else if (filter.compareToIgnoreCase(mParent.getString(R.string.bookmark_desktop)) == 0) {
            return getDesktopBookmarks();
        }
        else if (filter.compareToIgnoreCase(mParent.getString(R.string.bookmark_web)) == 0) {
            return getWebShortcuts();
        }
        else if (filter.compareToIgnoreCase(mParent.getString(R.string.bookmark_files)) == 0) {
            return getFilesBookmarks();
        }
        else if (filter.compareToIgnoreCase(mParent.getString(R.string.bookmark_mobile)) == 0) {
            return getMobileBookmarks();
        }
        else if (filter.compareToIgnoreCase(mParent.getString(R.string.bookmark_terminal)) == 0) {
            return getTerminalBookmarks();
        }
        else {
            return getCustomFilteredBookmarks(filter);
        }
    }

    public int getDesktopBookmarksCount() {

        if (desktopBookmarks != null)
           return desktopBookmarks.size();

        return 0;
    }

    public int getWebBookmarksCount() {

        if (webBookmarks != null)
            return webBookmarks.size();

        return 0;
    }

    public int getFilesBookmarksCount() {

        if (fileBookmarks != null)
            return fileBookmarks.size();

        return 0;
    }

    /**
     * Builds a fresh filtered list on every call just to count it, unlike the other counters,
     * which read their stored list sizes.
     */
    public int getMobileBookmarksCount() {
        List<ISraLinkItem> filtered = getMobileBookmarks();
        if (filtered != null)
            return filtered.size();

        return 0;
    }

    public int getTerminalBookmarksCount() {

        if (terminalBookmarks != null)
            return terminalBookmarks.size();

        return 0;
    }

    private List<ISraLinkItem> getMobileBookmarks() {
        filteredBookmarks.clear();
        for (int i = 0; i < allBookmarks.size(); i++) {
            // Mobile items are those whose service string is "MC", ignoring case; they have no
            // list of their own because setSraBookmarks puts them only in allBookmarks.
            if (allBookmarks.get(i).getTypeStr().compareToIgnoreCase("MC") == 0)
                filteredBookmarks.add(allBookmarks.get(i));
        }
        return new ArrayList<ISraLinkItem>(filteredBookmarks);
    }

    // For a custom filter, this will make sure the pass in string is in the bookmark's
    // tabs list.  Split on commas and make sure subsring is trimmed of spaces before matching.
    public  List<ISraLinkItem> getCustomFilteredBookmarks(String criteria) {
        filteredBookmarks.clear();
        for (int i = 0; i < allBookmarks.size(); i++) {
            // look for tab groups that have only the passed in criteria, or, with other criteria but
            // the filter being first, last or in the middle of list
            String criteriaMatch = "(^|.*,) *" + Pattern.quote(criteria) + " *($|,.*)";
            // Bookmarks whose tabs were never set are skipped, so a custom filter never returns
            // them.
            if (allBookmarks.get(i).getSraTabs() != null) {
                if (allBookmarks.get(i).getSraTabs().matches(criteriaMatch)) {
                    filteredBookmarks.add(allBookmarks.get(i));
                }
            }
        }
        return new ArrayList<ISraLinkItem>(filteredBookmarks);
    }

    public List<ISraLinkItem> getDesktopBookmarks() {
        return new ArrayList<ISraLinkItem>(desktopBookmarks);
    }


    public List<ISraLinkItem> getWebShortcuts() {
        return new ArrayList<ISraLinkItem>(webBookmarks);
    }

    public List<ISraLinkItem> getFilesBookmarks() {
        return new ArrayList<ISraLinkItem>(fileBookmarks);
    }

    public List<ISraLinkItem> getTerminalBookmarks() {
        return new ArrayList<ISraLinkItem>(terminalBookmarks);
    }

    /**
     * True for the hostID of any bookmark sorted into the web list, whether it is plain HTTP,
     * HTTPS or a URL type; the comparison is exact and case-sensitive.
     */
    public boolean isHttpsBookmarkHost(String host) {
        return httpsBookmarkHosts.contains(host);
    }

    // update an sra link item that is http or https
    private void setHTTPDetails(ISraLinkItem newItem, JSONObject currentBookmark) {
        // All keys sit in one try, so the first missing key stops the rest silently. For example,
        // without "httpFbaSSOEnabled" the FBA fields and allowEditURL keep their defaults while
        // the basic SSO fields are already set.
        try {
            newItem.setSsoEnabled(currentBookmark.getString("ssoEnabled"));
            newItem.setSsoName(currentBookmark.getString("ssoName"));
            newItem.setSsoPass(currentBookmark.getString("ssoPass"));
            newItem.setSsoDomain(currentBookmark.getString("ssoDomain"));
            newItem.setSsoFbaEnabled(currentBookmark.getBoolean("httpFbaSSOEnabled"));
            newItem.setSsoFbaUsername(currentBookmark.getString("httpFbaSSOFormUserName"));
            newItem.setSsoFbaPassword(currentBookmark.getString("httpFbaSSOFormUserPassword"));
            newItem.setAllowEditURL((currentBookmark.getBoolean("allowEditURL")));
        } catch (JSONException e) {
            ;
        }
    }

    // update an RDP bookmark
    private void setRDPDetails(ISraLinkItem newItem, JSONObject currentBookmark) {
        // Creates the RDP config on first use, so the getters below have a config object to read
        // from.
        if (newItem.getRdpConfig() == null) {
            newItem.setRdpConfig(new RDPConfig());
        }

        RDPDisplayInfo display = newItem.getRdpConfig().getRdpDisplayInfo();

        // Each display, redirection, session and startup field has its own try, so a missing key
        // is logged and skipped without stopping the others.
        try {
            display.setColorDepth(currentBookmark.getString("rdpColorDepth"));
        } catch (JSONException e) {
            mLogger.logDebug(TAG, "No value for rdpColorDepth");
        }

        try {
            display.setConnectionBar(currentBookmark.getString("rdpDisplayConnectionBar"));
        } catch (JSONException e) {
            mLogger.logDebug(TAG, "No value for rdpDisplayConnectionBar");
        }

        try {
            display.setMultipleMonitors(currentBookmark.getString("rdpSpanMonitors"));
        } catch (JSONException e) {
            mLogger.logDebug(TAG, "No value for rdpSpanMonitors");
        }

        try {
            display.setRemoteApplication(currentBookmark.getString("rdpRemoteapp"));
        } catch (JSONException e) {
            mLogger.logDebug(TAG, "No value for rdpRemoteapp");
        }

        int szVal = 0;
        try {
            // A missing or non-numeric "rdpScreenSize" leaves szVal at 0, which maps to the
            // default size.
            szVal = currentBookmark.getInt("rdpScreenSize");
        } catch (JSONException e) {
            mLogger.logDebug(TAG, "No value for rdpScreenSize");
        }

        String horizontal;
        String vertical;
        // Screen-size code to width and height strings. Codes 0, 1 and any unlisted value give
        // 640x400; 3 and 4 both give 1024x768; code 11 gives 10x10, which launchInWebView reads as
        // "fit in window" rather than as a real size.
        switch (szVal) {
            case 0:
            default:
                horizontal = "640";
                vertical = "400";
                break;
            case 2:
                horizontal = "800";
                vertical = "640";
                break;
            case 3:
                horizontal = "1024";
                vertical = "768";
                break;
            case 4:
                horizontal = "1024";
                vertical = "768";
                break;
            case 5:
                horizontal = "1280";
                vertical = "1024";
                break;
            case 6:
                horizontal = "1920";
                vertical = "1080";
                break;
            case 7:
                horizontal = "1400";
                vertical = "1050";
                break;
            case 8:
                horizontal = "1280";
                vertical = "768";
                break;
            case 9:
                horizontal = "1280";
                vertical = "720";
                break;
            case 10:
                horizontal = "1152";
                vertical = "864";
                break;
            case 11:
                horizontal = "10";
                vertical = "10";
                break;
        }

        display.setHorizontal(horizontal);
        display.setVertical(vertical);

        newItem.getRdpConfig().setRdpDisplayInfo(display);

        RDPLocalResRedirectInfo local = newItem.getRdpConfig().getRdpLocalResRedirectInfo();

        // Audio redirection is "true" only when "rdpAudioMode" is exactly 1; any other number or a
        // missing key gives "false".
        String audioOn = "false";
        try {
            if (currentBookmark.getInt("rdpAudioMode") == 1)
                audioOn = "true";
        } catch (JSONException e) {
            mLogger.logDebug(TAG, "No value for rdpAudioMode");
        }
        local.setAudioRedirection(audioOn);

        try {
            local.setClipboardMapping(currentBookmark.getString("rdpRedirectClipboard"));
        } catch (JSONException e) {
            mLogger.logDebug(TAG, "No value for rdpRedirectClipboard");
        }

        try {
            local.setLocalDriveAccess(currentBookmark.getString("rdpRdrives"));
        } catch (JSONException e) {
            mLogger.logDebug(TAG, "No value for rdpRdrives");
        }

        try {
            local.setLocalPortAccess(currentBookmark.getString("rdpRports"));
        } catch (JSONException e) {
            mLogger.logDebug(TAG, "No value for rdpRports");
        }

        newItem.getRdpConfig().setRdpLocalResRedirectInfo(local);

        RDPSessionInfo session = newItem.getRdpConfig().getRdpSessionInfo();

        try {
            session.setAutoReconnect(currentBookmark.getString("rdpAutoReconnection"));
        } catch (JSONException e) {
            mLogger.logDebug(TAG, "No value for rdpAutoReconnection");
        }

        newItem.getRdpConfig().setRdpSessionInfo(session);

        // Applies SSO now that an RDP config is sure to exist; the earlier call from
        // setCommonItems may have found none.
        setSSODetails(newItem, currentBookmark);

        RDPStartupInfo startup = newItem.getRdpConfig().getRdpStartupInfo();

        try {
            startup.setCmdLineArgs(currentBookmark.getString("rdpAppcmdline"));
        } catch (JSONException e) {
            mLogger.logDebug(TAG, "No value for rdpAppcmdline");
        }


        try {
            startup.setStartupApplication(currentBookmark.getString("rdpApplication"));
        } catch (JSONException e) {
            mLogger.logDebug(TAG, "No value for rdpApplication");
        }

        try {
            startup.setWorkingDirectory(currentBookmark.getString("rdpFolder"));
        } catch (JSONException e) {
            mLogger.logDebug(TAG, "No value for rdpFolder");
        }

        newItem.getRdpConfig().setRdpStartupInfo(startup);

        // The server farm config is read and stored back unchanged, so the JSON does not affect it
        // here.
        ServerFarmConfig serverFarmCfg = newItem.getRdpConfig().getServerFarmConfig();

        newItem.getRdpConfig().setServerFarmConfig(serverFarmCfg);
    }

    private void setSSODetails(ISraLinkItem newItem, JSONObject currentBookmark) {
        // Throws if the item has no RDP config; callers either create one first, as setRDPDetails
        // does, or catch the exception, as setCommonItems does.
        RDPSSOInfo sso = newItem.getRdpConfig().getRdpSSOInfo();

        try {
            // A missing "ssoEnabled" key is ignored silently, while any other exception is logged;
            // in both cases the SSO flag keeps whatever value it already held.
            sso.setEnableServerFarmSSO(currentBookmark.getString("ssoEnabled"));
        } catch (JSONException e) {

        } catch (Exception e) {
            mLogger.logDebug(TAG, "No value for sslEnabled");
      	}

        // Credentials are copied only when SSO is enabled. Otherwise domain, user name and
        // password are blanked so no earlier values remain, and the method returns before storing
        // the info back on the config.
        if (sso.isEnableServerFarmSSO()) {

            try {
                sso.setDomain(currentBookmark.getString("ssoDomain"));
            } catch (JSONException e) {

            } catch (Exception e) {
                mLogger.logDebug(TAG, "No value for sslDomain");
            }

            try {
                sso.setPassword(currentBookmark.getString("ssoPass"));
            } catch (JSONException e) {

            } catch (Exception e) {
                mLogger.logDebug(TAG, "No value for sslPass");
            }

            try {
                sso.setUsername(currentBookmark.getString("ssoName"));
            } catch (JSONException e) {

            } catch (Exception e) {
                mLogger.logDebug(TAG, "No value for ssoUsername");
            }

        } else {
            sso.setDomain("");
            sso.setUsername("");
            sso.setPassword("");
            return;
        }

        newItem.getRdpConfig().setRdpSSOInfo(sso);
    }

    // update an sra link item to have different properties based on the type of bookmark
    private void UpdateSraLinkItemWithDetails(ISraLinkItem newItem, JSONObject currentBookmark) {
        // A null JSON object is a no-op, so the item keeps only its common fields.
        if (currentBookmark == null)
            return;

        // Only web, RDP, VNC and RDP-based HTML5 items get extra details; file, terminal and
        // Citrix items keep just the common fields.
        int itemtype = newItem.getType();

        // web bookmark types
        if (itemtype == ILinkConstants.TYPE_WEB ||
                itemtype == ILinkConstants.TYPE_HTTP ||
                itemtype == ILinkConstants.TYPE_HTTPS
           ) {
            setHTTPDetails(newItem, currentBookmark);
        }
        // remote desktop types
        else if (itemtype == ILinkConstants.TYPE_REMOTE_DESKTOP ||
                 itemtype == ILinkConstants.TYPE_RDP) {
            setRDPDetails(newItem, currentBookmark);
        }
        // VNC
        else if (itemtype == ILinkConstants.TYPE_VNC) {
            setVNCDetails(newItem, currentBookmark);
        }
        // HTML5 bookmark for an RDP service
        else if (itemtype == ILinkConstants.TYPE_HTML5 &&
                 newItem.getTypeStr().contains("RDP")) {
            setRDPDetails(newItem, currentBookmark);
        }
    }


    private void setVNCDetails(ISraLinkItem newItem, JSONObject currentBookmark) {

    }

    public void launchBookmark(ISraLinkItem link) {
        // bail if the link is invalid
        if (link == null) {
            mLogger.logDebug(TAG, "unable to open bookmark - empty link");
            return;
        }

        // we are at this point now opening the link
        mLogger.logDebug(TAG, "opening bookmark " + link.getTitle());

        // The order decides the route: HTTP/HTTPS types and the two URL service strings come
        // first, then the HTML5, RDP and VNC types, then service-string checks for files, Citrix,
        // Telnet and SSH; anything left is opened as a plain URI.
        if (link.getType() == ILinkConstants.TYPE_HTTP ||
               link.getType() == ILinkConstants.TYPE_HTTPS ||
               link.getTypeStr().equals("URL") ||
               link.getTypeStr().equals("URL_https")) {
            openWebBookmark(link);
        } else if (link.getType() == ILinkConstants.TYPE_HTML5) {
            openHTML5Bookmark(link);
        } else if (link.getType() == ILinkConstants.TYPE_RDP) {
            openRdpBookmark(link);
        } else if (link.getType() == ILinkConstants.TYPE_VNC) {
            openVncBookmark(link);
        } else if (link.getTypeStr().equals("CIFS") || link.getTypeStr().equals("CIFS_applet")) {
            mLogger.logInfo(TAG, "FS url: " + link.getURL());
            // The scheme is stored on the shared bookmark item before openFileshareBookmark runs,
            // because that method forwards getProtocol as the "protocol" extra.
            link.setProtocol("smb:");
            openFileshareBookmark(link);
        } else if (link.getTypeStr().equals("FTP")) {
            link.setProtocol("ftp:");
            openFileshareBookmark(link);
        } else if (link.getTypeStr().equals("SFTP")) {
            link.setProtocol("sftp:");
            openFileshareBookmark(link);
        } else if (link.getTypeStr().contains("Citrix")) {
            openCitrixBookmark(link);
        } else if (link.getTypeStr().contains("Telnet")) {
            openTelnetBookmark(link);
        } else if (link.getTypeStr().contains("SSH")) {
            openSshBookmark(link);
        } else {
            mLogger.logDebug(TAG, "generic bookmark: " + link.getURL() + " type: " + link.getType());
            try {
                // The fallback hands the raw URL to whatever app handles ACTION_VIEW for it; if no
                // app or a bad URI makes this throw, the error is logged and a toast is shown
                // instead.
                Uri cifsUrl = Uri.parse(link.getURL());
                Intent i = new Intent(Intent.ACTION_VIEW, cifsUrl);
                mParent.startActivity(i);
            } catch (Exception e) {
                mLogger.logError(TAG, "generic bookmark exception: " + e + "host:" + link.getURL());
                Toast.makeText(mParent, mParent.getString(R.string.erroAppLaunchMessage), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void openCitrixBookmark(ISraLinkItem bookmark) {
        // No version is determined here, so null is always passed to the Citrix launcher.
        String version = null;
        // this is for Citrix Receiver
        if (Util.isApplicationInstalled("com.citrix.Receiver", "com.citrix.Receiver", mParent)) {

            SraBookmarkHandler.launchCitrixBookmark(bookmark, version, bookmark.getURL(), mParent);
        }
        else {
            showChooseInstallDialog(ILinkConstants.TYPE_CITRIX, mParent.getString(R.string.citrixreceiver));
        }
    }

    private void openHTML5Bookmark(ISraLinkItem bookmark) {
        String html5Url = null;
        String serviceType = null;
        // Each HTML5 service has its own preference, defaulting to true. When it is off, the
        // native client path is used and html5Url stays null, so the web view is not started as
        // well.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mParent);

        if (bookmark.getTypeStr().contains("RDP")) {
            if (sp.getBoolean("rdpHTML5Enabled", true)) {
                html5Url = String.format(HTML5_RDP_REQUEST,
                                         mServer,
                                         bookmark.getId());
                serviceType = "RDP";
            }
            else
                openRdpBookmark(bookmark);
        }
        else if (bookmark.getTypeStr().contains("VNC")) {
            if (sp.getBoolean("vncHTML5Enabled", true)) {
                html5Url = String.format(HTML5_VNC_REQUEST,
                                         mServer,
                                         bookmark.getId());
                serviceType = "VNC";
            }
            else
                openVncBookmark(bookmark);
        }
        else if (bookmark.getTypeStr().contains("Telnet")) {
            if (sp.getBoolean("telnetHTML5Enabled", true)) {
                html5Url = String.format(HTML5_TELNET_REQUEST,
                        mServer,
                        bookmark.getId());
                serviceType = "Telnet";
            }
            else
                openTelnetBookmark(bookmark);
        }
        else if (bookmark.getTypeStr().contains("SSH")) {
            if (sp.getBoolean("sshHTML5Enabled", true)) {
                html5Url = String.format(HTML5_SSH_REQUEST,
                                         mServer,
                                         bookmark.getId());
                serviceType = "SSH";
            }
            else
                openSshBookmark(bookmark);
        }
        else {
            mLogger.logWarn(TAG, "unsupported HTML5 type bookmark: " + bookmark.getTypeStr());
        }

        if (html5Url != null) {
            launchInWebView(html5Url, serviceType, bookmark);
        }
    }

    private void launchInWebView(String url, String serviceType, ISraLinkItem bookmark) {

        Intent html5Intent = new Intent(mParent, HTML5Activity.class);
        html5Intent.putExtra("url", url);
        html5Intent.putExtra("baseUrl", mServer);
        // The portal session id goes to the web view as the "swap" cookie so the HTML5 page runs
        // in the logged-in session.
        html5Intent.putExtra("cookie", "swap=" + mSessionId);
        html5Intent.putExtra("serviceType", serviceType);
        html5Intent.putExtra("title", bookmark.getTitle());
        html5Intent.putExtra("bookmarkVersion", mMCBookmarkVersion);
        // For RDP the bookmark must carry an RDP config, which setRDPDetails creates during
        // parsing. Fit-in-window is true only for the 10x10 size that screen-size code 11
        // produces.
        if (serviceType.contains("RDP")) {
            int horizontal = bookmark.getRdpConfig().getRdpDisplayInfo().getHorizontal();
            if ( bookmark.getRdpConfig().getRdpDisplayInfo().getVertical() == 10 && horizontal == 10 )
                html5Intent.putExtra("fitInWindow", true);
            else
                html5Intent.putExtra("fitInWindow", false);
        }
        mParent.startActivity(html5Intent);
    }

    @Override
    public void onUserInput(Bundle bundle) {
        String hostname = bundle.getString("address");
        String password = bundle.getString("value");
        String name = bundle.getString("name");
        String message = bundle.getString("message");
        // The prompt text decides the viewer: only the RealVNC password message launches RealVNC,
        // and every other message launches ConnectBot.
        if (message.equals(mParent.getString(R.string.real_vnc_password_message)))
            SraBookmarkHandler.launchRealVNCViewer(hostname, password, mParent);
        else
            SraBookmarkHandler.launchConnectBot("ssh://" + password + "@" + hostname + "/#" + name, mParent);
    }

    private void showChooseInstallDialog(int appType, String appName) {
        ExternalAppChooseInstallDialog eaCHI = ExternalAppChooseInstallDialog.newInstance(appType);
        try {
            // show throws IllegalStateException when the activity can no longer commit fragment
            // transactions, for example after its state has been saved; in that case a short toast
            // names the missing app and the app store instead.
            eaCHI.show(mParent.getFragmentManager(), "ExternalAppChooseInstallDialog");
        } catch (IllegalStateException ex) {
            Toast.makeText(mParent, String.format(mParent.getString(R.string.missing_app), appName, Util.getAppStoreName(mParent)), Toast.LENGTH_SHORT).show();
        }
    }

    private void openWebBookmark(ISraLinkItem bookmarkItem) {
        // 1 means the external browser; any other value, including 2 when in-app is forced, opens
        // InAppBrowserActivity.
        int useExternal = 1;
        String urlStr = bookmarkItem.getURL();
        int isHTTPS = 0;
        Uri httpUrl = null;

        // This can occur anywhere, so getting in the catch block if an exception is detected
        try {
            // Does the url already have explicit scheme?
            if (bookmarkItem.getTypeStr().equalsIgnoreCase("HTTP") && (!urlStr.toLowerCase().startsWith("http://") && !urlStr.toLowerCase().startsWith("https://"))) {
                httpUrl = Uri.parse("http://" + urlStr);
            } else if (bookmarkItem.getTypeStr().equalsIgnoreCase("HTTPS") && (!urlStr.toLowerCase().startsWith("http://") && !urlStr.toLowerCase().startsWith("https://"))) {
                isHTTPS = 1;
                httpUrl = Uri.parse("https://" + urlStr);
            } else if (bookmarkItem.getTypeStr().equals("URL")) {
                httpUrl = Uri.parse("http://" + urlStr);
            } else if (bookmarkItem.getTypeStr().equals("URL_https")) {
                isHTTPS = 1;
                httpUrl = Uri.parse("https://" + urlStr);
            } else {
                if (bookmarkItem.getTypeStr().equalsIgnoreCase("HTTPS"))
                    isHTTPS = 1;
                httpUrl = Uri.parse(urlStr);
            }

            // get the proper useExternal value
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mParent);

            // The HTTP and HTTPS browser choices are separate preferences; a missing or
            // non-numeric value falls back to 1, the external browser.
            try {
                if (isHTTPS == 0)
                    useExternal = Integer.parseInt(sp.getString("httpApp", "1"));
                else
                    useExternal = Integer.parseInt(sp.getString("httpsApp", "1"));
            } catch (Exception e) {
                e.printStackTrace();
                useExternal = 1;
            }

            // Here check if InApp browser is forced and over-ride user set option
            if (bookmarkItem.getForceInApp() != null && bookmarkItem.getForceInApp().contains("true")) {
                mLogger.logDebug(TAG, "Force Secure Web Browser setting detected");
                useExternal = 2;
            }

            if (useExternal == 1) {
                // use an external web browser
                Intent i = new Intent(Intent.ACTION_VIEW, httpUrl);
                mParent.startActivity(i);
            } else {
                // use the InApp Web Browser
                String requestString = httpUrl.toString();
                Intent mIntent = new Intent(mParent, InAppBrowserActivity.class);

                mIntent.putExtra("url", requestString);
                // Send the authentication URL along with Intent for proper SSO implementation on InAppBrowserActivity level
                mIntent.putExtra("authUrl", urlStr);
                mIntent.putExtra("ssoEnabled", bookmarkItem.getSsoEnabled());
                mIntent.putExtra("ssoName", bookmarkItem.getSsoName());
                mIntent.putExtra("ssoPass", bookmarkItem.getSsoPass());
                mIntent.putExtra("ssoDomain", bookmarkItem.getSsoDomain());
                mIntent.putExtra("baseUrl", mServer);
                mIntent.putExtra("cookie", "swap=" + mSessionId);
                mIntent.putExtra("serviceType", bookmarkItem.getTypeStr());
                // This activity reads the title under "Title", while HTML5Activity is given
                // "title", so each receiver must use its own key.
                mIntent.putExtra("Title", bookmarkItem.getTitle());
                mIntent.putExtra("ssoFbaEnabled", bookmarkItem.getSsoFbaEnabled());
                mIntent.putExtra("ssoFbaUsername", bookmarkItem.getSsoFbaUsername());
                mIntent.putExtra("ssoFbaPassword", bookmarkItem.getSsoFbaPassword());
                mIntent.putExtra("allowEditURL", bookmarkItem.getAllowEditURL());

                mParent.startActivity(mIntent);
            }
        } catch (Exception e) {
            mLogger.logError(TAG, "error launching HTTP bookmark: " + e);
        }
    }

    private void openRdpBookmark(ISraLinkItem bookmarkItem) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mParent);
        int useExternal = 1;

        try {
            // A missing or non-numeric "rdpApp" keeps the value 1, so Microsoft Remote Desktop is
            // the default for any value other than 2 to 5.
            useExternal = Integer.parseInt(sp.getString("rdpApp", "1"));
        } catch (Exception e) {
        }

        switch (useExternal) {
            case 1:
                // Microsoft Remote Desktop is the default
            default:
                if (Util.isApplicationInstalled("com.microsoft.rdc.androidx",  "com.microsoft.windowsapp.ui.HomeActivity", mParent)) {
                    // Every RDP client is passed a fixed "1024x768" size; the screen size parsed
                    // into the bookmark's RDP config is not used on this path.
                    SraBookmarkHandler.launchMSRDClient(bookmarkItem, bookmarkItem.getURL(), "1024x768", mParent);
                }
                else {
                    showChooseInstallDialog(ILinkConstants.TYPE_RDP, mParent.getString(R.string.msrdp));
                }
                break;

            case 2:
                // this is for the 2X client
                if (Util.isApplicationInstalled("com.tux.client", "com.tux.client.menus.ActFarmsList", mParent)) {
                    SraBookmarkHandler.launch2XClient(bookmarkItem, bookmarkItem.getURL(), "1024x768", mParent);
                }
                else {
                    showChooseInstallDialog(ILinkConstants.TYPE_RDP, mParent.getString(R.string.rdp2xclient));
                }
                break;

            case 3:
                // this is for Remote RDP Lite
                if (Util.isApplicationInstalled("org.toremote.rdpdemo", "com.toremote.RemoteActivity", mParent)) {
                    SraBookmarkHandler.launchRemoteRDP(bookmarkItem, bookmarkItem.getURL(), "1024x768", mParent,
                            "org.toremote.rdpdemo", mParent.getString(R.string.remoterdplite));
                }
                else {
                    showChooseInstallDialog(ILinkConstants.TYPE_RDP, mParent.getString(R.string.remoterdplite));
                }
                break;

            case 4:
                // this is for Remote RDP
                if (Util.isApplicationInstalled("org.toremote.serversmanager", "com.toremote.RemoteActivity", mParent)) {
                    SraBookmarkHandler.launchRemoteRDP(bookmarkItem, bookmarkItem.getURL(), "1024x768", mParent,
                            "org.toremote.serversmanager", mParent.getString(R.string.remoterdp));
                }
                else {
                    showChooseInstallDialog(ILinkConstants.TYPE_RDP, mParent.getString(R.string.remoterdp));
                }
                break;

            case 5:
                // this is for Remote RDP Enterprise
                if (Util.isApplicationInstalled("com.toremote.serversmanager", "com.toremote.RemoteActivity", mParent)) {
                    SraBookmarkHandler.launchRemoteRDP(bookmarkItem, bookmarkItem.getURL(), "1024x768", mParent,
                            "com.toremote.serversmanager", mParent.getString(R.string.remoterdpenterprise));
                }
                else {
                    showChooseInstallDialog(ILinkConstants.TYPE_RDP, mParent.getString(R.string.remoterdpenterprise));
                }
                break;
        }
    }

    private void openFileshareBookmark(ISraLinkItem bookmarkItem) {
        Intent filesIntent = new Intent();
        filesIntent.setClass(mParent, MCFilesActivity.class);
        // The file browser is told it serves this appliance type and gets the server and session
        // id so it can reach the share through the portal.
        filesIntent.putExtra("appType", VPNConfiguration.AppType.SMA100.value());
        filesIntent.putExtra("server", mServer);
        filesIntent.putExtra("sessionId", mSessionId);
        filesIntent.putExtra("url", bookmarkItem.getURL());
        filesIntent.putExtra("root", (boolean) true);
        filesIntent.putExtra("bookmarkId", bookmarkItem.getId());
        filesIntent.putExtra("protocol", bookmarkItem.getProtocol());
        // Started for a result, so the outcome returns to mParent's onActivityResult under
        // HomeActivity.REQUEST_CODE_MC_FILES; mParent must be the activity that handles that code.
        mParent.startActivityForResult(filesIntent, HomeActivity.REQUEST_CODE_MC_FILES);
    }

    private void openVncBookmark(ISraLinkItem bookmarkItem) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mParent);
        String url = bookmarkItem.getURL();
        int useExternal = 1;

        try {
            useExternal = Integer.parseInt(sp.getString("vncApp", "1"));
        } catch (Exception e) {
        }

        // RealVNC Viewer is used for every setting
        switch (useExternal) {
            case 1:
            default:
                if (Util.isApplicationInstalled("com.realvnc.viewer.android", "com.realvnc.viewer.android.app.DesktopActivity", mParent)) {
                    // No password is passed from the bookmark; RealVNC is given only the stored
                    // URL.
                    SraBookmarkHandler.launchRealVNCViewer(url, null, mParent);
                } else {
                    showChooseInstallDialog(ILinkConstants.TYPE_VNC, mParent.getString(R.string.androidrealvncviewer));
                }
                break;
        }
    }

    private void openTelnetBookmark(ISraLinkItem bookmarkItem) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mParent);
        // get the app preference   1-connect bot (default),  2-juice ssh
        int useExternal = 1;
        try {
            useExternal = Integer.parseInt(sp.getString("telnetApp", "1"));
        } catch (Exception e) {

        }

        switch (useExternal) {
             case 2:
                if (Util.isApplicationInstalled("com.sonelli.juicessh", "com.sonelli.juicessh.activities.TerminalEmulatorActivity", mParent)) {
                    String url = "telnet://" + bookmarkItem.getURL();
                    SraBookmarkHandler.launchJuiceSSH(url, mParent);
                }
                else {
                    showChooseInstallDialog(ILinkConstants.TYPE_TELNET, mParent.getString(R.string.juicessh));
                }
                break;

            case 1:
            default:
                 if ( Util.isApplicationInstalled("org.connectbot", "org.connectbot.ConsoleActivity", mParent)) {
                    String url = "telnet://" + bookmarkItem.getURL()+ "/#" + bookmarkItem.getTitle();

                    SraBookmarkHandler.launchConnectBot(url, mParent);
                }
                else {
                    showChooseInstallDialog(ILinkConstants.TYPE_TELNET, mParent.getString(R.string.connectbot));
               }
                break;
        }
    }

    private void openSshBookmark(ISraLinkItem bookmarkItem) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mParent);
        // get the app preference   1-connect bot (default),  2-juice ssh,  3-termius
        int useExternal = 1;
        try {
            useExternal = Integer.parseInt(sp.getString("sshApp", "1"));
        } catch (Exception e) {

        }

        switch (useExternal) {

            case 2:
                if (Util.isApplicationInstalled("com.sonelli.juicessh", "com.sonelli.juicessh.activities.TerminalEmulatorActivity", mParent)) {
                    String url = "ssh://" + bookmarkItem.getURL();
                    SraBookmarkHandler.launchJuiceSSH(url, mParent);
                }
                else {
                    showChooseInstallDialog(ILinkConstants.TYPE_SSH, mParent.getString(R.string.juicessh));
                }
                break;

            case 3:
                if (Util.isApplicationInstalled("com.server.auditor.ssh.client", "com.server.auditor.ssh.client.navigation.MainActivity", mParent)) {
                    String url = bookmarkItem.getURL();
                    if (!url.contains(":"))
                        url = url + ":22";
                    String uri = "ssh://" + url;

                    SraBookmarkHandler.launchTermius(uri, null, mParent);
                }
                else {
                    showChooseInstallDialog(ILinkConstants.TYPE_SSH, mParent.getString(R.string.termius));
                }
                break;

            case 1:
            default:
                // this is for connect bot, any unknown or unsupported set just goes back to connect bot
                if (Util.isApplicationInstalled("org.connectbot", "org.connectbot.ConsoleActivity", mParent)) {
                    // The title follows "/#" in the ConnectBot URI, in the same form onUserInput
                    // builds for SSH.
                    String url = "ssh://" + bookmarkItem.getURL() + "/#" + bookmarkItem.getTitle();
                    SraBookmarkHandler.launchConnectBot(url, mParent);
                }
                else {
                    showChooseInstallDialog(ILinkConstants.TYPE_SSH, mParent.getString(R.string.connectbot));
                }
                break;
        }
    }
}
