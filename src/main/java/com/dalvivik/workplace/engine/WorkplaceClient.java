/*
 * Holds one shared session with a remote access gateway. It turns the gateway's bookmark JSON into
 * link items sorted into per-type lists, and opens a chosen link either in the app's own browser
 * screens or in an external client app. start must run before any download or launch, since it
 * sets the base URL and session cookie that every gateway request carries. setContext supplies the
 * activity used for intents, toasts, preferences and dialogs. Launches that need more input (a
 * host inside a network range, or an SSH user name) store the pending link or address, show a
 * dialog, and resume through onUserInput. Remote desktop connection files are fetched from the
 * gateway or built locally on a background task, then written under a temporary folder that stop
 * deletes.
 */
package com.dalvivik.workplace.engine;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dalvivik.mobileconnect.MobileConnectApplication;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.ui.AvVpnServiceManager;
import com.dalvivik.mobileconnect.ui.ExternalAppChooseInstallDialog;
import com.dalvivik.mobileconnect.ui.HomeActivity;
import com.dalvivik.mobileconnect.ui.MCFilesActivity;
import com.dalvivik.mobileconnect.util.AvX509TrustManager;
import com.dalvivik.mobileconnect.util.MCSSLSocketFactory;
import com.dalvivik.mobileconnect.util.Util;
import com.dalvivik.workplace.config.webifier.commandLine.CLConfig;
import com.dalvivik.workplace.config.webifier.commandLine.CLDisplayInfo;
import com.dalvivik.workplace.config.webifier.commandLine.CLSSOInfo;
import com.dalvivik.workplace.config.webifier.commandLine.CLSessionInfo;
import com.dalvivik.workplace.config.webifier.remoteDesktop.RDPConfig;
import com.dalvivik.workplace.config.webifier.remoteDesktop.RDPDisplayInfo;
import com.dalvivik.workplace.config.webifier.remoteDesktop.RDPLocalResRedirectInfo;
import com.dalvivik.workplace.config.webifier.remoteDesktop.RDPSSOInfo;
import com.dalvivik.workplace.config.webifier.remoteDesktop.RDPSessionInfo;
import com.dalvivik.workplace.config.webifier.remoteDesktop.RDPStartupInfo;
import com.dalvivik.workplace.config.webifier.remoteDesktop.ServerFarmConfig;
import com.dalvivik.workplace.links.ILinkConstants;
import com.dalvivik.workplace.links.ILinkItem;
import com.dalvivik.workplace.links.LinkItem;
import com.dalvivik.workplace.ui.AvBrowserActivity;
import com.dalvivik.workplace.ui.HTML5Activity;
import com.dalvivik.workplace.ui.InAppBrowserActivity;
import com.dalvivik.workplace.ui.UserInputDialog;
import com.dalvivik.workplace.util.AvEncryption;
import com.dalvivik.workplace.util.CredentialsForm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the dialog listener so that every UserInputDialog shown here calls back into
 * onUserInput on this same shared instance.
 */
public class WorkplaceClient implements UserInputDialog.UserInputDialogListener {
    private static String TAG = "WorkplaceClient";
    private Logger mLogger;
    /**
     * Lazily created by getInstance, so every caller in the process shares the session, the lists
     * and any pending dialog state.
     */
    private static WorkplaceClient mInstance;
    /**
     * Activity used for startActivity, toasts, preferences, resources and fragment dialogs; most
     * launch paths dereference it without a null check, so setContext has to be called first.
     */
    private Activity mParent = null;
    private String mServer = null;
    private String mSessionId = null;
    private String mBaseUrl = null;
    /**
     * Cookie header value "EXTRAWEB_ID=<sessionId>", sent on every download and handed to the
     * browser and HTML5 activities so they share the gateway session.
     */
    private String mEwCookie;
    /**
     * Index chosen by getFilteredShortcuts: 1 web, 2 file shares, 3 and 4 the two remote desktop
     * groups, 5 terminal, 6 personal bookmarks, and any other value means all shortcuts.
     */
    private int mCurrentFilter;
    /**
     * Master list rebuilt by loadBookmarks. The five per-type lists that follow are derived from
     * it by filterBookmarks and must be rebuilt whenever it changes.
     */
    private List<ILinkItem> allShortcuts;
    private List<ILinkItem> webShortcuts;
    private List<ILinkItem> smbShortcuts;
    private List<ILinkItem> gtShortcuts;
    private List<ILinkItem> vdShortcuts;
    private List<ILinkItem> ttShortcuts;
    /**
     * User bookmarks only; each one is also present in allShortcuts, so it shows up in the
     * per-type lists as well.
     */
    private List<ILinkItem> personalBookmarks;
    /**
     * Link waiting for dialog input; when it is non-null, onUserInput resumes launchShortcut with
     * it before it checks mQuery.
     */
    private ILinkItem mLink;
    /**
     * Direct-access address waiting for an SSH user name; onUserInput replays it through
     * execDirectAccess only when mLink is null.
     */
    private String mQuery;
    /**
     * Host entered by the user for a non-host resource. When set, getAddress uses it in place of
     * the URL host, and the public launchShortcut clears it before each new launch.
     */
    private String mNamHost;

    private WorkplaceClient() {
        mLogger = Logger.getInstance();
        mCurrentFilter = 0;
        allShortcuts = new ArrayList<>();
        webShortcuts = new ArrayList<>();
        smbShortcuts = new ArrayList<>();
        gtShortcuts = new ArrayList<>();
        vdShortcuts = new ArrayList<>();
        ttShortcuts = new ArrayList<>();
        personalBookmarks = new ArrayList<>();
        mLink = null;
        mQuery = null;
        mNamHost = null;
    }

    /**
     * Synchronized so that two threads calling it for the first time cannot each create an
     * instance; the state methods themselves are not synchronized.
     */
    public static synchronized WorkplaceClient getInstance() {
        if (mInstance == null) {
            mInstance = new WorkplaceClient();
        }

        return mInstance;
    }

    public void setContext(Activity parent) {
        mParent = parent;
    }

    /**
     * Only records the values; nothing is contacted here. The session id also becomes the key that
     * setRDPDetails uses to decrypt SSO passwords, so start must run before setPersonalBookmarks.
     */
    public void start(String server, String sessionId) {
        mServer = server;
        mSessionId = sessionId;
        mBaseUrl = "https://" + mServer;
        mEwCookie = "EXTRAWEB_ID=" + sessionId;
    }

    /**
     * A null or empty string leaves the current lists untouched. Otherwise the master lists are
     * reloaded and the per-type lists are rebuilt in that order, because filterBookmarks reads
     * allShortcuts.
     */
    public void setPersonalBookmarks(String bookmarks) {
        if (bookmarks != null && !bookmarks.isEmpty()) {
            loadBookmarks(bookmarks);
            filterBookmarks();
        }
    }

    /**
     * Clears the session values and every list, resets the filter to show all, closes the file
     * browser started for REQUEST_CODE_MC_FILES, and deletes the temporary folder that holds
     * generated connection files.
     */
    public void stop() {
        mServer = null;
        mSessionId = null;
        mBaseUrl = null;
        mEwCookie = null;
        mCurrentFilter = 0;
        allShortcuts.clear();
        webShortcuts.clear();
        smbShortcuts.clear();
        gtShortcuts.clear();
        vdShortcuts.clear();
        ttShortcuts.clear();
        personalBookmarks.clear();

        if (mParent != null) {
            mParent.finishActivity(HomeActivity.REQUEST_CODE_MC_FILES);
        }

        // Deletion failures are ignored so that stop always finishes; a folder that is left over
        // is simply reused by createTempFile.
        try {
            Util.deleteFolder(new File(Util.getExternalFilesDir(), "webifiers"));
        } catch (Exception ignored) {
        }
    }

    public int getCurrentFilter() {
        return mCurrentFilter;
    }

    public void setcurrentFilter(int filterId) {
        mCurrentFilter = filterId;
    }

    /**
     * Returns a copy of the list chosen by mCurrentFilter, so callers can sort or edit it without
     * touching the stored lists. For example, a filter of 4 gives the vdShortcuts copy and 9 falls
     * back to all shortcuts.
     */
    public List<ILinkItem> getFilteredShortcuts() {
        List<ILinkItem> list;
        switch (mCurrentFilter) {
            case 1:
                list = getWebShortcuts();
                break;
            case 2:
                list = getSmbShortcuts();
                break;
            case 3:
                list = getGtShortcuts();
                break;
            case 4:
                list = getVdShortcuts();
                break;
            case 5:
                list = getTtShortcuts();
                break;
            case 6:
                list = getPersonalBookmarks();
                break;
            default:
                list = getAllShortcuts();
                break;
        }
        return list;
    }

    public List<ILinkItem> getAllShortcuts() {
        return new ArrayList<>(allShortcuts);
    }

    private List<ILinkItem> getWebShortcuts() {
        return new ArrayList<>(webShortcuts);
    }

    private List<ILinkItem> getSmbShortcuts() {
        return new ArrayList<>(smbShortcuts);
    }

    private List<ILinkItem> getGtShortcuts() {
        return new ArrayList<>(gtShortcuts);
    }

    private List<ILinkItem> getVdShortcuts() {
        return new ArrayList<>(vdShortcuts);
    }

    private List<ILinkItem> getTtShortcuts() {
        return new ArrayList<>(ttShortcuts);
    }

    private List<ILinkItem> getPersonalBookmarks() {
        return new ArrayList<>(personalBookmarks);
    }

    /**
     * personalBookmarks is not cleared here because loadBookmarks already rebuilds it; only the
     * lists derived from allShortcuts are rebuilt.
     */
    private void filterBookmarks() {
        webShortcuts.clear();
        smbShortcuts.clear();
        gtShortcuts.clear();
        vdShortcuts.clear();
        ttShortcuts.clear();

        for (ILinkItem shortcut : allShortcuts) {
            // Each shortcut is placed by its numeric type; a type that matches no case lands in no
            // per-type list but is still in allShortcuts.
            switch (shortcut.getType()) {
                case ILinkConstants.TYPE_FS:
                    smbShortcuts.add(shortcut);
                    break;
                case ILinkConstants.TYPE_WEB:
                    webShortcuts.add(shortcut);
                    break;
                // Reads getRdpConfig without a null check, so it depends on getLink having built
                // an RDP config for every remote desktop link.
                case ILinkConstants.TYPE_REMOTE_DESKTOP:
                    // Remote desktop shortcuts are split by their session type
                    switch (shortcut.getRdpConfig().getRdpSessionInfo().getType()) {
                        // RDP, Citrix and VNC sessions go to gtShortcuts, XenDesktop and VMware
                        // sessions go to vdShortcuts, and any other session type is left out of
                        // both.
                        case ILinkConstants.TYPE_RDP:
                        case ILinkConstants.TYPE_CITRIX:
                        case ILinkConstants.TYPE_VNC:
                            gtShortcuts.add(shortcut);
                            break;
                        case ILinkConstants.TYPE_CITRIX_XENDESKTOP:
                        case ILinkConstants.TYPE_VMWARE:
                            vdShortcuts.add(shortcut);
                            break;
                    }
                    break;
                case ILinkConstants.TYPE_HAM:
                    ttShortcuts.add(shortcut);
                    break;
            }
        }
    }

    /**
     * Expects an object with arrays "system" (gateway shortcuts) and "user" (personal bookmarks);
     * a missing array or malformed JSON is logged and ends the load early, keeping whatever was
     * added up to that point.
     */
    private void loadBookmarks(String json) {
        allShortcuts.clear();
        personalBookmarks.clear();

        try {
            JSONObject jsonResult = new JSONObject(json);
            JSONArray shortcuts = jsonResult.getJSONArray("system");
            JSONArray bookmarks = jsonResult.getJSONArray("user");

            JSONObject shortcut;
            for (int i = 0; i < shortcuts.length(); i++) {
                shortcut = shortcuts.getJSONObject(i);
                mLogger.logDebug(TAG, i+1 + ") Shortcut :" + shortcut.toString());
                ILinkItem link = getLink(shortcut);
                // Skips a system shortcut whose URL equals that loopback download address,
                // compared without case; entries that getLink rejects are skipped too.
                if (link != null && !link.getURL().equalsIgnoreCase("http://127.0.0.1:8085/ctdownload/")) {
                    allShortcuts.add(link);
                }
            }

            JSONObject bookmark;
            for (int i = 0; i < bookmarks.length(); i++) {
                bookmark = bookmarks.getJSONObject(i);
                mLogger.logDebug(TAG, i+1 + ") Bookmark :" + bookmark.toString());
                ILinkItem link = getLink(bookmark);
                // User bookmarks go into both lists, so the same object is in allShortcuts and
                // personalBookmarks, and launchShortcut relies on that when it uses contains to
                // pick the id parameter name.
                if (link != null) {
                    allShortcuts.add(link);
                    personalBookmarks.add(link);
                }
            }

        } catch (Exception ex) {
            mLogger.logError(TAG, ex);
        }
    }

    /**
     * Builds one LinkItem from a shortcut or bookmark object. Missing "url" or "id", or a name
     * field missing in both forms, throws JSONException, which is logged, and null is returned.
     */
    private ILinkItem getLink(JSONObject mLinkObject) {
        try {
            String url = mLinkObject.getString("url");
            if (url.startsWith("\\\\") || url.startsWith("//")) {
                url = "smb:" + url.replace("\\", "/");
            }

            ILinkItem mLink = new LinkItem();
            mLink.setId(mLinkObject.getString("id"));
            // System shortcuts may carry "title" and bookmarks "name"; whichever is present
            // becomes the title.
            mLink.setTitle(mLinkObject.getString(mLinkObject.has("title") ? "title" : "name"));
            mLink.setDescription(mLinkObject.optString("description", null));
            // An explicit "type" wins; otherwise the type string is derived from the URL scheme,
            // for example "web" for an https URL.
            mLink.setTypeStr(mLinkObject.optString("type", getBookmarkType(url)));
            mLink.setURL(url);
            mLink.setResourceType(mLinkObject.optString("resourceType", "avtHost"));

            JSONObject attr = mLinkObject.optJSONObject("attributes");
            if (attr != null) {
                mLink.setUseBuiltInBrowser(attr.optString("useBuiltInBrowser", null));
            }

            String protocol = Uri.parse(url).getScheme();
            switch (protocol == null ? "" : protocol.toLowerCase()) {
                case "rdp":
                case "citrix":
                case "vnc":
                case "vmware":
                    JSONObject mJsonObject = mLinkObject.has("attributes") ? mLinkObject.optJSONObject("attributes") : mLinkObject.has("options") ? mLinkObject.optJSONObject("options") : mLinkObject;
                    setRDPDetails(mLink, mJsonObject);
                    break;
                case "ssh":
                case "telnet":
                    JSONObject mSetJsonObject = mLinkObject.has("attributes") ? mLinkObject.optJSONObject("attributes") : mLinkObject.has("options") ? mLinkObject.optJSONObject("options") : mLinkObject;
                    setCLCDetails(mLink, mSetJsonObject);
                    break;
            }

            return mLink;

        } catch (JSONException ex) {
            mLogger.logError(TAG, ex);
        }

        return null;
    }

    /**
     * Fills the link's RDP config from JSON. Each section (display, session, single sign-on,
     * startup, redirection) is read from its nested object when present, else from the flat
     * object, where some keys have other names (for example "xres" for "width"). Only keys that
     * are present are copied, so defaults in the config objects stay in place otherwise.
     */
    private void setRDPDetails(ILinkItem mLink, JSONObject mJsonObject) {
        if (mLink.getRdpConfig() == null) {
            mLink.setRdpConfig(new RDPConfig());
        }

        if (mJsonObject != null) {
            RDPDisplayInfo rdpDisplayInfo = mLink.getRdpConfig().getRdpDisplayInfo();

            JSONObject mJsonDispObject = mJsonObject.has("display") ? mJsonObject.optJSONObject("display") : mJsonObject;
            // VNC options come from a "vnc" object nested inside display; when it is absent they
            // are read from the top-level object, not from the display object.
            JSONObject mJsonVncObject = mJsonDispObject.has("vnc") ? mJsonDispObject.optJSONObject("vnc") : mJsonObject;

            // The nested key name is checked first, so if both "width" and "xres" are present,
            // "width" is used.
            if (mJsonDispObject.has("width")) {
                rdpDisplayInfo.setHorizontal(mJsonDispObject.optString("width"));
            } else if (mJsonDispObject.has("xres")) {
                rdpDisplayInfo.setHorizontal(mJsonDispObject.optString("xres"));
            }

            if (mJsonDispObject.has("height")) {
                rdpDisplayInfo.setVertical(mJsonDispObject.optString("height"));
            } else if (mJsonDispObject.has("yres")) {
                rdpDisplayInfo.setVertical(mJsonDispObject.optString("yres"));
            }

            if (mJsonDispObject.has("colorDepth")) {
                rdpDisplayInfo.setColorDepth(mJsonDispObject.optString("colorDepth"));
            }

            if (mJsonDispObject.has("showConnectionBar")) {
                rdpDisplayInfo.setConnectionBar(mJsonDispObject.optString("showConnectionBar"));
            } else if (mJsonDispObject.has("connectionBar")) {
                rdpDisplayInfo.setConnectionBar(mJsonDispObject.optString("connectionBar"));
            }

            if (mJsonDispObject.has("multipleMonitors")) {
                rdpDisplayInfo.setMultipleMonitors(mJsonDispObject.optString("multipleMonitors"));
            } else if (mJsonDispObject.has("multiMonitors")) {
                rdpDisplayInfo.setMultipleMonitors(mJsonDispObject.optString("multiMonitors"));
            }

            if (mJsonDispObject.has("remoteApplication")) {
                rdpDisplayInfo.setRemoteApplication(mJsonDispObject.optString("remoteApplication"));
            }

            if (mJsonVncObject.has("encoding")) {
                rdpDisplayInfo.setEncoding(mJsonVncObject.optString("encoding"));
            }

            if (mJsonVncObject.has("compressionLevel")) {
                rdpDisplayInfo.setCompressionLevel(mJsonVncObject.optString("compressionLevel"));
            }

            if (mJsonVncObject.has("jpegImageQuality")) {
                rdpDisplayInfo.setJpegImageQuality(mJsonVncObject.optString("jpegImageQuality"));
            }

            if (mJsonVncObject.has("cursorShapeUpdates")) {
                rdpDisplayInfo.setCursorUpdates(mJsonVncObject.optString("cursorShapeUpdates"));
            } else if (mJsonVncObject.has("cursorUpdates")) {
                rdpDisplayInfo.setCursorUpdates(mJsonVncObject.optString("cursorUpdates"));
            }

            if (mJsonVncObject.has("useCopyRect")) {
                rdpDisplayInfo.setUseCopyRect(mJsonVncObject.optString("useCopyRect"));
            }

            if (mJsonVncObject.has("restrictedColors")) {
                rdpDisplayInfo.setRestrictedColors(mJsonVncObject.optString("restrictedColors"));
            }

            if (mJsonVncObject.has("viewOnly")) {
                rdpDisplayInfo.setViewOnly(mJsonVncObject.optString("viewOnly"));
            }

            if (mJsonVncObject.has("shareDesktop")) {
                rdpDisplayInfo.setShareDesktop(mJsonVncObject.optString("shareDesktop"));
            }

            RDPSessionInfo rdpSessionInfo = mLink.getRdpConfig().getRdpSessionInfo();

            JSONObject sessionObject = mJsonObject.has("session") ? mJsonObject.optJSONObject("session") : mJsonObject;
            JSONObject wakeOnLanObject = sessionObject.has("wakeOnLAN") ? sessionObject.optJSONObject("wakeOnLAN") : mJsonObject;

            String sessionType = sessionObject.optString("type");
            if (!sessionType.isEmpty() && !sessionType.equals("admin") && !sessionType.equals("user")) {
                rdpSessionInfo.setType(sessionType);
            } else {
                rdpSessionInfo.setType(Uri.parse(mLink.getURL()).getScheme());
            }

            if (sessionObject.has("port")) {
                rdpSessionInfo.setPort(sessionObject.optString("port"));
            }

            if (sessionObject.has("icaFile")) {
                rdpSessionInfo.setIcaFile(sessionObject.optString("icaFile"));
            }

            if (sessionObject.has("rdpFile")) {
                rdpSessionInfo.setRdpFile(sessionObject.optString("rdpFile"));
            }

            if (sessionObject.has("allowChangeSettings")) {
                rdpSessionInfo.setUserCustomization(sessionObject.optString("allowChangeSettings"));
            }

            if (sessionObject.has("autoReconnect")) {
                rdpSessionInfo.setAutoReconnect(sessionObject.optString("autoReconnect"));
            }

            if (sessionObject.has("clientType")) {
                rdpSessionInfo.setClientType(sessionObject.optString("clientType"));
            }

            if (sessionObject.has("connectToConsole")) {
                rdpSessionInfo.setConsoleSession(sessionObject.optString("connectToConsole"));
            } else if (sessionObject.has("consoleSession")) {
                rdpSessionInfo.setConsoleSession(sessionObject.optString("consoleSession"));
            }

            if (wakeOnLanObject.has("enabled")) {
                rdpSessionInfo.setWakeOnLan(wakeOnLanObject.optString("enabled"));
            } else if (wakeOnLanObject.has("wakeOnLan")) {
                rdpSessionInfo.setWakeOnLan(wakeOnLanObject.optString("wakeOnLan"));
            }

            if (wakeOnLanObject.has("macAddress")) {
                rdpSessionInfo.setMacAddress(wakeOnLanObject.optString("macAddress"));
            }

            if (wakeOnLanObject.has("delay")) {
                rdpSessionInfo.setWolDelay(wakeOnLanObject.optString("delay"));
            }

            if (wakeOnLanObject.has("sendToHostname")) {
                rdpSessionInfo.setWolUseHostAddress(wakeOnLanObject.optString("sendToHostname"));
            }

            if (sessionObject.has("thirdPartyDLLs")) {
                rdpSessionInfo.setPluginDlls(sessionObject.optString("thirdPartyDLLs"));
            } else if (sessionObject.has("pluginDlls")) {
                rdpSessionInfo.setPluginDlls(sessionObject.optString("pluginDlls"));
            }

            if (sessionObject.has("clientComputerName")) {
                rdpSessionInfo.setClientComputerName(sessionObject.optString("clientComputerName"));
            }

            if (sessionObject.has("loadBalanceInfo")) {
                rdpSessionInfo.setLoadBalanceInfo(sessionObject.optString("loadBalanceInfo"));
            }

            if (sessionObject.has("serverAuthFailureOption")) {
                // The failure option is stored as a numeric string: "connect" gives "1", "fail"
                // gives "3", and anything else gives "2".
                rdpSessionInfo.setAuthLevel(getAuthLevel(sessionObject.optString("serverAuthFailureOption")));
            }

            if (sessionObject.has("keyboardLayout")) {
                rdpSessionInfo.setKeyboard(sessionObject.optString("keyboardLayout"));
            } else if (sessionObject.has("keyboard")) {
                rdpSessionInfo.setKeyboard(sessionObject.optString("keyboard"));
            }

            // A "speed" word is mapped to a numeric string through getConnectionType, while a
            // "connectionType" value is stored as it is, with no mapping.
            if (sessionObject.has("speed")) {
                rdpSessionInfo.setConnectionType(getConnectionType(sessionObject.optString("speed")));
            } else if (sessionObject.has("connectionType")) {
                rdpSessionInfo.setConnectionType(sessionObject.optString("connectionType"));
            }

            RDPSSOInfo rdpSSOInfo = mLink.getRdpConfig().getRdpSSOInfo();

            JSONObject ssoObject = mJsonObject.has("singleSignOn") ? mJsonObject.optJSONObject("singleSignOn") : mJsonObject;

            if (ssoObject.has("type")) {
                rdpSSOInfo.setType(ssoObject.optString("type"));
            } else if (ssoObject.has("ssoType")) {
                rdpSSOInfo.setType(ssoObject.optString("ssoType"));
            }

            if (ssoObject.has("username")) {
                rdpSSOInfo.setUsername(ssoObject.optString("username"));
            }

            // An empty password is stored unchanged. A value starting with "$1$" has that prefix
            // removed and the rest decrypted with AES-256; any other value is logged and decrypted
            // with AES-128. Both use the session id from start as the key.
            if (ssoObject.has("password")) {
                String password = ssoObject.optString("password");
                if (password != null && !password.isEmpty()) {
                    if (password.startsWith("$1$")) {
                        password = password.substring(3);
                        password = AvEncryption.decryptAES256(password, mSessionId);
                    } else {
                        mLogger.logError(TAG, "Unrecognized SSO token scheme");
                        password = AvEncryption.decryptAES128(password, mSessionId);
                    }
                }
                rdpSSOInfo.setPassword(password);
            }

            if (ssoObject.has("domain")) {
                rdpSSOInfo.setDomain(ssoObject.optString("domain"));
            }

            RDPStartupInfo rdpStartupInfo = mLink.getRdpConfig().getRdpStartupInfo();

            JSONObject startupObject = mJsonObject.has("startupApplication") ? mJsonObject.optJSONObject("startupApplication") : mJsonObject;

            if (startupObject.has("application")) {
                rdpStartupInfo.setStartupApplication(startupObject.optString("application"));
            }

            if (startupObject.has("arguments")) {
                rdpStartupInfo.setCmdLineArgs(startupObject.optString("arguments"));
            }

            if (startupObject.has("directory")) {
                rdpStartupInfo.setWorkingDirectory(startupObject.optString("directory"));
            }

            // Redirection flags are stored as strings; generateRDPFile and the launchers later
            // read the audio flag as a boolean.
            RDPLocalResRedirectInfo localRedirect = mLink.getRdpConfig().getRdpLocalResRedirectInfo();

            JSONObject redirectObject = mJsonObject.has("resourceRedirection") ? mJsonObject.optJSONObject("resourceRedirection") : mJsonObject;

            if (redirectObject.has("drives")) {
                localRedirect.setLocalDriveAccess(redirectObject.optString("drives"));
            }

            if (redirectObject.has("printers")) {
                localRedirect.setLocalPrinterAccess(redirectObject.optString("printers"));
            }

            if (redirectObject.has("clipboard")) {
                localRedirect.setClipboardMapping(redirectObject.optString("clipboard"));
            }

            if (redirectObject.has("audio")) {
                localRedirect.setAudioRedirection(redirectObject.optString("audio"));
            }

            if (redirectObject.has("audioRecording")) {
                localRedirect.setAudioRecording(redirectObject.optString("audioRecording"));
            }

            if (redirectObject.has("cameras")) {
                localRedirect.setLocalCameraAccess(redirectObject.optString("cameras"));
            }

            if (redirectObject.has("smartcards")) {
                localRedirect.setLocalSmartCardAccess(redirectObject.optString("smartcards"));
            }

            if (redirectObject.has("plugAndPlay")) {
                localRedirect.setLocalPlugAndPlayAccess(redirectObject.optString("plugAndPlay"));
            }

            if (redirectObject.has("ports")) {
                localRedirect.setLocalPortAccess(redirectObject.optString("ports"));
            }
        }
    }

    /**
     * Same nested-or-flat lookup as setRDPDetails for a terminal link, but display width and
     * height become columns and rows, and the SSO password is stored as given, with no decryption.
     */
    private void setCLCDetails(ILinkItem mLink, JSONObject mJsonObject) {
        if (mLink.getClConfig() == null) {
            mLink.setClConfig(new CLConfig());
        }

        if (mJsonObject != null) {
            CLDisplayInfo clDisplayInfo = mLink.getClConfig().getClDisplayInfo();

            JSONObject mJsonDispObject = mJsonObject.has("display") ? mJsonObject.optJSONObject("display") : mJsonObject;

            if (mJsonDispObject.has("width")) {
                clDisplayInfo.setColumns(mJsonDispObject.optString("width"));
            }

            if (mJsonDispObject.has("height")) {
                clDisplayInfo.setRows(mJsonDispObject.optString("height"));
            }

            if (mJsonDispObject.has("fontSize")) {
                clDisplayInfo.setFontSize(mJsonDispObject.optString("fontSize"));
            }

            if (mJsonDispObject.has("bufferSize")) {
                clDisplayInfo.setBufferSize(mJsonDispObject.optString("bufferSize"));
            }

            CLSessionInfo clSessionInfo = mLink.getClConfig().getClSessionInfo();

            JSONObject sessionObject = mJsonObject.has("session") ? mJsonObject.optJSONObject("session") : mJsonObject;

            String sessionType = sessionObject.optString("type");
            if (!sessionType.isEmpty() && !sessionType.equals("admin") && !sessionType.equals("user")) {
                clSessionInfo.setType(sessionType);
            } else {
                clSessionInfo.setType(Uri.parse(mLink.getURL()).getScheme());
            }

            if (sessionObject.has("port")) {
                clSessionInfo.setPort(sessionObject.optString("port"));
            }

            if (sessionObject.has("allowChangeSettings")) {
                clSessionInfo.setUserCustomization(sessionObject.optString("allowChangeSettings"));
            }

            if (sessionObject.has("clientType")) {
                clSessionInfo.setClientType(sessionObject.optString("clientType"));
            }

            if (sessionObject.has("autoAcceptHostKey")) {
                clSessionInfo.setAutoAcceptHostKey(sessionObject.optString("autoAcceptHostKey"));
            }

            CLSSOInfo clSsoInfo = mLink.getClConfig().getClSSOInfo();

            JSONObject ssoObject = mJsonObject.has("singleSignOn") ? mJsonObject.optJSONObject("singleSignOn") : mJsonObject;

            if (ssoObject.has("type")) {
                clSsoInfo.setType(ssoObject.optString("type"));
            } else if (ssoObject.has("ssoType")) {
                clSsoInfo.setType(ssoObject.optString("ssoType"));
            }

            if (ssoObject.has("username")) {
                clSsoInfo.setUsername(ssoObject.optString("username"));
            }

            if (ssoObject.has("password")) {
                clSsoInfo.setPassword(ssoObject.optString("password"));
            }
        }
    }

    /**
     * Maps a URL scheme to the type string that LinkItem parses, for example "telnet" to "ham". An
     * unknown scheme is returned as it is, and a URL with no scheme gives "".
     */
    private String getBookmarkType(String url) {
        String scheme = Uri.parse(url).getScheme();
        if (scheme == null) {
            scheme = "";
        }
        switch (scheme) {
            case "rdp":
            case "vnc":
            case "citrix":
            case "vmware":
                return "remoteDesktop";

            case "http":
            case "https":
                return "web";

            case "smb":
                return "smb";

            case "ssh":
            case "telnet":
                return "ham";
        }

        return scheme;
    }

    /**
     * A null or unknown value gives the middle setting "2".
     */
    private String getAuthLevel(String level) {
        if (level == null) {
            return "2";
        }

        switch (level) {
            case "connect":
                return "1";
            case "fail":
                return "3";
        }

        return "2";
    }

    /**
     * Maps a speed word to a numeric string, for example "wan" to "5" and "modem" to "1"; null and
     * unknown words give "2".
     */
    private String getConnectionType(String type) {
        if (type == null) {
            return "2";
        }

        switch (type) {
            case "modem":
                return "1";
            case "lan":
                return "6";
            case "wan":
                return "5";
            case "highspeed":
                return "4";
            case "satellite":
                return "3";
            default:
                return "2";
        }
    }

    /**
     * Form-style encoding, so a space becomes '+'. Returns null for null input, and also returns
     * null if UTF-8 were unsupported.
     */
    private String urlEncode(String data) {
        if (data == null) {
            return null;
        }

        String ret = null;
        try {
            ret = URLEncoder.encode(data, "UTF-8");
            ret = ret.replaceAll(",", "%2C");
        } catch (UnsupportedEncodingException ignored) {
        }
        return ret;
    }

    private String urlDecode(String data) {
        if (data == null) {
            return null;
        }

        String ret = null;
        try {
            ret = URLDecoder.decode(data, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }
        return ret;
    }

    private String getAddress(ILinkItem mLink) {
        Uri uri = Uri.parse(mLink.getURL());
        String host = mNamHost == null ? uri.getHost() : mNamHost;
        int port = uri.getPort();
        if (port == -1) {
            String protocol = uri.getScheme();
            switch (protocol) {
                case "rdp":
                    port = 3389;
                    break;
                case "vnc":
                    port = 5900;
                    break;
                case "citrix":
                    port = 1494;
                    break;
                case "ssh":
                    port = 22;
                    break;
                case "telnet":
                    port = 23;
                    break;
            }
        }

        return host + ":" + port;
    }

    /**
     * Uses a TLS context whose only trust manager is built from the application trust store; the
     * same object also acts as the hostname verifier. The application object is reached through
     * the VPN service manager's context rather than through mParent.
     */
    private void initSsl(HttpsURLConnection conn) throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance("TLS");

        TrustManager[] trustManagers = new TrustManager[1];
        MobileConnectApplication application = (MobileConnectApplication) AvVpnServiceManager.getInstance().getAppContext().getApplicationContext();

        AvX509TrustManager trustManager = new AvX509TrustManager(application.getTrustStore());
        trustManagers[0] = trustManager;
        sslContext.init(null, trustManagers, new SecureRandom());

        conn.setSSLSocketFactory(new MCSSLSocketFactory(sslContext));
        conn.setHostnameVerifier(trustManager);
    }

    /**
     * Synchronized so that only one gateway request runs at a time on this instance. It returns
     * the body decoded as UTF-8, or null when the status is not 200 or any step throws.
     */
    private synchronized String downloadUrl(String url) {
        StringBuilder builder = new StringBuilder();
        HttpsURLConnection conn = null;

        try {
            conn = (HttpsURLConnection) new URL(url).openConnection();
            initSsl(conn);
            conn.setRequestProperty("Cookie", mEwCookie);
            conn.setRequestProperty("User-Agent", Util.getUserAgentString());
            conn.setRequestProperty("X-Requested-With", "com.dalvivik.mobileconnect");

            byte[] buff = new byte[1024];
            int nRead;

            // The input stream is requested before the status code; for an error status it throws,
            // and the catch below returns null.
            InputStream in = conn.getInputStream();
            if (conn.getResponseCode() != 200) {
                return null;
            }

            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                while ((nRead = in.read(buff)) > 0) {
                    bytes.write(buff, 0, nRead);
                }
                builder.append(bytes.toString("UTF-8"));
            } finally {
                in.close();
            }

        } catch (Exception ex) {
            mLogger.logError(TAG, ex);
            return null;
        }

        return builder.toString();
    }

    /**
     * Creates a uniquely named file under "webifiers" in external storage. Returns null if the
     * folder or file cannot be created, and callers then abort the launch.
     */
    private File createTempFile(String prefix, String suffix) {
        try {
            File directory = new File(Util.getExternalFilesDir(), "webifiers");
            directory.mkdirs();
            File tempFile = File.createTempFile(prefix, suffix, directory);
            tempFile.deleteOnExit();
            return tempFile;
        } catch (Exception ignored) {

        }
        return null;
    }

    /**
     * Asks the gateway to build an .rdp file for the link or the desktop name. The reply is
     * accepted only if it contains the "full address:s:" line; otherwise null is returned.
     */
    private synchronized String downloadRDPFile(ILinkItem mLink, String apd, String address, String res) {
        try {
            StringBuilder builder = new StringBuilder();
            builder.append(mBaseUrl);
            builder.append("/workplace/access/exec/webifierrdp?");
            if (mLink != null) {
                builder.append("webifierId=");
                builder.append(mLink.getId());
                builder.append("&");
            }
            if (apd != null) {
                builder.append("desktop=");
                builder.append(urlEncode(apd));
                builder.append("&");
            }
            int pos = address.lastIndexOf(":");
            String host = address.substring(0, pos);
            String port = address.substring(pos + 1);
            builder.append("host=");
            builder.append(host);
            builder.append("&port=");
            builder.append(port);
            builder.append("&res=");
            builder.append(res);

            String response = downloadUrl(builder.toString());
            return response != null && response.contains("full address:s:") ? response : null;
        } catch (Exception ex) {
            mLogger.logError(TAG, ex);
        }

        return null;
    }

    /**
     * Writes an .rdp file. In legacy mode it first tries the gateway copy, and if that fails it
     * builds "key:type:value" lines locally from the link's config, or only from res when there is
     * no config. Returns null if the file cannot be created or written.
     */
    private File generateRDPFile(ILinkItem mLink, String address, String res, boolean useLegacy) {
        File file = createTempFile("avc", ".rdp");
        if (file == null) {
            return null;
        }
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(file, "UTF-8");
            if (useLegacy) {
                String response = downloadRDPFile(mLink, null, address, res);
                if (response != null) {
                    writer.println(response);
                    // Returns early with the gateway content, so none of the local settings below
                    // are added to it.
                    writer.close();
                    return file;
                }
            }
            StringBuilder builder = new StringBuilder();
            builder.append("full address:s:");
            int pos = address.lastIndexOf(":");
            String host = address.substring(0, pos);
            String port = address.substring(pos + 1);
            builder.append(host);
            builder.append("\nserver port:i:").append(port);

            if (mLink != null && mLink.getRdpConfig() != null) {
                RDPConfig rdpConfig = mLink.getRdpConfig();

                RDPDisplayInfo rdpDisplayInfo = rdpConfig.getRdpDisplayInfo();
                int horizontal = rdpDisplayInfo.getHorizontal();
                int vertical = rdpDisplayInfo.getVertical();
                builder.append("\ndesktopwidth:i:").append(horizontal);
                builder.append("\ndesktopheight:i:").append(vertical);

                boolean sound = rdpConfig.getRdpLocalResRedirectInfo().isAudioRedirection();
                // audiomode is 0 when audio redirection is on and 1 when it is off.
                builder.append("\naudiomode:i:").append(sound ? 0 : 1);

                RDPStartupInfo rdpStartupInfo = rdpConfig.getRdpStartupInfo();
                String application = rdpStartupInfo.getStartupApplication();
                String directory = rdpStartupInfo.getWorkingDirectory();
                builder.append("\nalternate shell:s:");
                if (application != null) {
                    builder.append(application);
                }
                builder.append("\nshell working directory:s:");
                if (directory != null) {
                    builder.append(directory);
                }

                // User name and domain follow the SSO rules in getWebifierCredentials; the
                // password is not written into the file.
                CredentialsForm credentialsForm = getWebifierCredentials(mLink);
                String username = credentialsForm.getUsername();
                String domain = credentialsForm.getDomain();
                builder.append("\nusername:s:");
                if (username != null) {
                    builder.append(username);
                }
                builder.append("\ndomain:s:");
                if (domain != null) {
                    builder.append(domain);
                }

            } else {
                // Used for direct-access launches with no link config: "1024x768" gives width 1024
                // and height 768.
                String[] fa = res.split("x");
                builder.append("\ndesktopwidth:i:").append(fa[0]);
                builder.append("\ndesktopheight:i:").append(fa[1]);
            }

            writer.println(builder.toString());
            writer.close();
        } catch (Exception ex) {
            mLogger.logError(TAG, ex);
            return null;
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
        return file;
    }

    /**
     * Requests an ICA file from the gateway. A port of 2598 is sent as 1494, and port2 is always
     * 2598. The reply must contain "WFClient", otherwise null is returned.
     */
    private synchronized String downloadICAFile(ILinkItem mLink, String apd, String address) {
        try {
            StringBuilder builder = new StringBuilder();
            builder.append(mBaseUrl);
            builder.append("/workplace/access/exec/webifierica?");
            if (mLink != null) {
                builder.append("webifierId=");
                builder.append(mLink.getId());
                builder.append("&");
            }
            if (apd != null) {
                builder.append("apd=");
                builder.append(urlEncode(apd));
                builder.append("&");
            }
            int pos = address.lastIndexOf(":");
            String host = address.substring(0, pos);
            String port = address.substring(pos + 1);
            builder.append("host=");
            builder.append(host);
            builder.append("&port=");
            if (port.equals("2598")) {
                builder.append("1494");
            } else {
                builder.append(port);
            }

            String port2 = "2598";
            builder.append("&port2=");
            builder.append(port2);

            String response = downloadUrl(builder.toString());
            return response != null && response.contains("WFClient") ? response : null;
        } catch (Exception ex) {
            mLogger.logError(TAG, ex);
        }

        return null;
    }

    /**
     * Writes the gateway ICA file, or, if that download fails, a minimal one built locally. Any
     * exception while writing is swallowed and the file is returned as far as it was written.
     */
    private File generateICAFile(ILinkItem mLink, String apd, String address) {
        File file = createTempFile("avc", ".ica");
        if (file == null) {
            return null;
        }
        try {
            PrintWriter writer = new PrintWriter(file);
            String response = downloadICAFile(mLink, apd, address);
            if (response != null) {
                writer.println(response);
            } else {
                writer.println("[Encoding]");
                writer.println("InputEncoding=UTF8");

                writer.println("[WFClient]");
                writer.println("RemoveICAFile=yes");
                writer.println("Version=2");
                writer.println("TransportReconnectEnabled=Off");
                writer.println("ClientName=Android");

                writer.println("[ApplicationServers]");
                writer.println(address + "=");

                writer.println("[" + address + "]");
                writer.println("Address=" + address);
                // A startup application in the link config takes precedence over the desktop name
                // passed in; the chosen name is written after '#' in InitialProgram.
                String startup = mLink != null && mLink.getRdpConfig() != null
                        ? mLink.getRdpConfig().getRdpStartupInfo().getStartupApplication() : null;
                if (startup != null) {
                    apd = startup;
                }
                if (apd != null) {
                    writer.println("InitialProgram=#" + apd);
                }
                writer.println("DesiredColor=8");
                writer.println("DesiredHRES=1024");
                writer.println("DesiredVRES=768");
                writer.println("TransportDriver=TCP/IP");
                writer.println("WinStationDriver=ICA 3.0");
                writer.println("AutologonAllowed=ON");
            }
            writer.close();
        } catch (Exception ex) {

        }
        return file;
    }

    /**
     * Returns the first browser address from the link's server farm config, or null when there is
     * no link, config, farm or entry.
     */
    private String getAddressFromServerFarm(ILinkItem mLink) {
        if (mLink != null && mLink.getRdpConfig() != null) {
            ServerFarmConfig serverFarm = mLink.getRdpConfig().getServerFarmConfig();
            if (serverFarm != null) {
                List<String> list = serverFarm.getBrowsers();
                if (!list.isEmpty()) {
                    return list.get(0);
                }
            }
        }

        return null;
    }

    /**
     * Collects single sign-on credentials, taking RDP SSO first and then command line SSO, which
     * has no domain. Type "forward" swaps in the VPN login user name and password, and uses the
     * VPN domain only if the link gave none. A null type or "none" returns an empty form.
     */
    private CredentialsForm getWebifierCredentials(ILinkItem mLink) {
        CredentialsForm credentialsForm = new CredentialsForm();

        if (mLink != null) {
            String ssoType = null;
            String username = null;
            String password = null;
            String domain = null;

            if (mLink.getRdpConfig() != null) {
                RDPSSOInfo rdpSSOInfo = mLink.getRdpConfig().getRdpSSOInfo();
                ssoType = rdpSSOInfo.getType();
                username = rdpSSOInfo.getUsername();
                password = rdpSSOInfo.getPassword();
                domain = rdpSSOInfo.getDomain();

            } else if (mLink.getClConfig() != null) {
                CLSSOInfo clSSOInfo = mLink.getClConfig().getClSSOInfo();
                ssoType = clSSOInfo.getType();
                username = clSSOInfo.getUsername();
                password = clSSOInfo.getPassword();
            }

            if (ssoType != null) {
                if (ssoType.equalsIgnoreCase("forward")) {
                    // Casts the activity's application context to the app class, so this path
                    // needs setContext to have been called with an activity of this app.
                    VPNConfiguration config = ((MobileConnectApplication) mParent.getApplicationContext()).getAppState().getVpnConfig();
                    if (config != null) {
                        username = config.getUsername();
                        password = config.getPassword();
                        if (domain == null || domain.isEmpty()) {
                            domain = config.getDomain();
                        }
                    }
                }

                if (!ssoType.equalsIgnoreCase("none")) {
                    credentialsForm.setUsername(username);
                    credentialsForm.setPassword(password);
                    credentialsForm.setDomain(domain);
                }
            }
        }

        return credentialsForm;
    }

    /**
     * Opens the gateway URL in the app's WebView activity with the session cookie, so the page is
     * loaded inside the authenticated session.
     */
    private void launchInWebView(String url) {
        Intent intent = new Intent(mParent, AvBrowserActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("baseUrl", mBaseUrl);
        intent.putExtra("cookie", mEwCookie);

        mParent.startActivity(intent);
    }

    private void launchInAppBrowser(String url, String title) {
        Intent intent = new Intent(mParent, InAppBrowserActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("baseUrl", mBaseUrl);
        intent.putExtra("cookie", mEwCookie);
        intent.putExtra("Title", title);

        mParent.startActivity(intent);
    }

    /**
     * bookmarkVersion is always 3 here; address is the full gateway webifier URL that
     * launchShortcut builds, not a bare host.
     */
    private void launchHTML5Client(String address, String type, String title) {
        Intent intent = new Intent(mParent, HTML5Activity.class);
        intent.putExtra("url", address);
        intent.putExtra("baseUrl", mBaseUrl);
        intent.putExtra("cookie", mEwCookie);
        intent.putExtra("serviceType", type);
        intent.putExtra("title", title);
        intent.putExtra("bookmarkVersion", 3);

        mParent.startActivity(intent);
    }

    /**
     * The URL goes to whichever app handles ACTION_VIEW for it; having no handler, or a parse
     * failure, shows the same error toast.
     */
    private void launchWebShortcut(String address) {
        try {
            Uri uri = Uri.parse(address);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                mParent.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(mParent, "Error launching WEB Application", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            mLogger.logError(TAG, ex);
            Toast.makeText(mParent, "Error launching WEB Application", Toast.LENGTH_SHORT).show();
        }
    }

    private void launchSmbBookmark(String url, String bookmarkID) {
        Intent intent = new Intent(mParent, MCFilesActivity.class);
        intent.putExtra("appType", VPNConfiguration.AppType.SMA1000.value());
        intent.putExtra("server", mServer);
        intent.putExtra("sessionId", mSessionId);
        intent.putExtra("url", url.substring(4)); // Skip smb:
        intent.putExtra("root", true);
        intent.putExtra("bookmarkId", bookmarkID);
        intent.putExtra("protocol", "smb:");

        mParent.startActivityForResult(intent, HomeActivity.REQUEST_CODE_MC_FILES);
    }

    /**
     * Direct-access form: defaults to port 22 and builds the label "ssh on <host>". No SSO token
     * is available here, so null is passed.
     */
    private void launchSSHBookmark(Uri uri, String userName) {
        String host = uri.getHost();
        int port = uri.getPort();
        if (port == -1) {
            port = 22;
        }
        String address = host + ":" + port;
        String label = "ssh on " + host;
        launchSSHBookmark(address, userName, null, label);
    }

    private void launchSSHBookmark(String address, String userName, String token, String label) {
        int choice = getPreferredApp("sshApp");
        String options = "";
        if (userName != null && !userName.isEmpty()) {
            options += userName + "@";
        }
        String url = "ssh://" + options + address;
        switch (choice) {
            case 2:
                launchJuiceSSH(url);
                break;
            case 3:
                launchTermius(url, token);
                break;
            default:
                launchConnectBot("ssh://" + userName + "@" + address + "/#" + label);
                break;
        }
    }

    private void launchTelnetBookmark(Uri uri) {
        String host = uri.getHost();
        int port = uri.getPort();
        if (port == -1) {
            port = 23;
        }
        String address = host + ":" + port;
        String label = "telnet on " + host;
        launchTelnetBookmark(address, label);
    }

    private void launchTelnetBookmark(String address, String label) {
        int choice = getPreferredApp("telnetApp");
        switch (choice) {
            case 2:
                launchJuiceSSH("telnet://" + address);
                break;
            default:
                launchConnectBot("telnet://" + address + "/#" + label);
                break;
        }
    }

    /**
     * The token, when present, is passed as an extra and not as part of the URL.
     */
    private void launchTermius(String path, String token) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            ComponentName componentName = new ComponentName("com.server.auditor.ssh.client", "com.server.auditor.ssh.client.navigation.MainActivity");
            intent.setComponent(componentName);
            intent.setData(Uri.parse(path));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            if (token != null && !token.isEmpty()) {
                intent.putExtra("com.serverauditor.password", token);
            }

            try {
                mParent.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                showAppFailedMessage(mParent.getString(R.string.termius));
            }
        } catch (Exception ex) {
            mLogger.logError(TAG, ex);
            Toast.makeText(mParent, "Error launching SSH Application", Toast.LENGTH_SHORT).show();
        }
    }

    private void launchJuiceSSH(String path) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            ComponentName componentName = new ComponentName("com.sonelli.juicessh", "com.sonelli.juicessh.activities.TerminalEmulatorActivity");
            intent.setComponent(componentName);
            intent.setData(Uri.parse(path));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            try {
                mParent.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                showAppFailedMessage(mParent.getString(R.string.juicessh));
            }
        } catch (Exception ex) {
            mLogger.logError(TAG, ex);
            Toast.makeText(mParent, "Error launching SSH Application", Toast.LENGTH_SHORT).show();
        }
    }

    private void launchConnectBot(String path) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            ComponentName componentName = new ComponentName("org.connectbot", "org.connectbot.ConsoleActivity");
            intent.setComponent(componentName);
            intent.setData(Uri.parse(path));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            try {
                mParent.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                showAppFailedMessage(mParent.getString(R.string.connectbot));
            }
        } catch (Exception ex) {
            mLogger.logError(TAG, ex);
            Toast.makeText(mParent, "Error launching SSH Application", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Direct-access form: defaults to port 5900; the password is whatever dataInput
     * execDirectAccess passes in.
     */
    private void launchVNCBookmark(Uri uri, String password) {
        String host = uri.getHost();
        int port = uri.getPort();
        if (port == -1) {
            port = 5900;
        }
        String address = host + ":" + port;
        launchVNCBookmark(address, password);
    }

    private void launchVNCBookmark(String address, String password) {
        int choice = getPreferredApp("vncApp");
        switch (choice) {
            case 1:
                launchVNCViewer(address, password);
                break;
            default:
                launchVNCViewer(address, password);
                break;
        }
    }

    private void launchVNCViewer(String address, String password) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            ComponentName componentName = new ComponentName("com.realvnc.viewer.android", "com.realvnc.viewer.android.app.DesktopActivity");
            intent.setComponent(componentName);
            intent.setData(Uri.parse("vnc://" + address));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            try {
                mParent.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                showAppFailedMessage(mParent.getString(R.string.androidrealvncviewer));
            }
        } catch (Exception ex) {
            mLogger.logError(TAG, ex);
            Toast.makeText(mParent, "Error launching VNC Application", Toast.LENGTH_SHORT).show();
        }
    }

    private void launchRDPBookmark(Uri uri) {
        String host = uri.getHost();
        int port = uri.getPort();
        if (port == -1) {
            port = 3389;
        }
        String address = host + ":" + port;
        String res = "1024x768";

        String query = uri.getEncodedQuery();
        if (query != null && query.startsWith("res=")) {
            res = query.substring(4);
        }

        launchRDPBookmark(null, address, res);
    }

    /**
     * Chooses the RDP client from the "rdpApp" preference. Choices 2 to 5 go to named clients; 1
     * and any other value go through launchMSRDClient, which hands over a generated .rdp file.
     */
    private void launchRDPBookmark(ILinkItem mLink, String address, String res) {
        int choice = getPreferredApp("rdpApp");
        switch (choice) {
            case 2:
                launch2XClient(mLink, address, res);
                break;
            case 3:
                launchRemoteRDP(mLink, address, res, "org.toremote.rdpdemo", mParent.getString(R.string.remoterdplite));
                break;
            case 4:
                launchRemoteRDP(mLink, address, res, "org.toremote.serversmanager", mParent.getString(R.string.remoterdp));
                break;
            case 5:
                launchRemoteRDP(mLink, address, res, "com.toremote.serversmanager", mParent.getString(R.string.remoterdpenterprise));
                break;
            default:
                launchMSRDClient(mLink, address, res);
                break;
        }
    }

    /**
     * Passes host, port, screen size, color depth, startup program and SSO credentials as extras;
     * empty credential values are left out. Without a link config only the size parsed from res is
     * sent.
     */
    private void launchRemoteRDP(ILinkItem mLink, String address, String res, String packageName, String appName) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            ComponentName componentName = new ComponentName(packageName, "com.toremote.RemoteActivity");
            intent.setComponent(componentName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            int pos = address.lastIndexOf(":");
            String host = address.substring(0, pos);
            String port = address.substring(pos + 1);
            intent.putExtra("server", host);
            intent.putExtra("port", port);

            if (mLink != null && mLink.getRdpConfig() != null) {
                RDPConfig rdpConfig = mLink.getRdpConfig();

                RDPDisplayInfo rdpDisplayInfo = rdpConfig.getRdpDisplayInfo();
                int horizontal = rdpDisplayInfo.getHorizontal();
                int vertical = rdpDisplayInfo.getVertical();
                int colorDepth = rdpDisplayInfo.getColorDepth();
                // Width and height are sent as strings while color is sent as an int, so the
                // receiving app must read each with the matching type.
                intent.putExtra("width", "" + horizontal);
                intent.putExtra("height", "" + vertical);
                intent.putExtra("color", colorDepth);

                RDPStartupInfo rdpStartupInfo = rdpConfig.getRdpStartupInfo();
                String application = rdpStartupInfo.getStartupApplication();
                String directory = rdpStartupInfo.getWorkingDirectory();
                if (application != null) {
                    intent.putExtra("program", application);
                }
                if (directory != null) {
                    intent.putExtra("folder", directory);
                }

                CredentialsForm credentialsForm = getWebifierCredentials(mLink);

                String username = credentialsForm.getUsername();
                String password = credentialsForm.getPassword();
                String domain = credentialsForm.getDomain();

                if (username != null && !username.isEmpty()) {
                    intent.putExtra("user", username);
                }
                if (password != null && !password.isEmpty()) {
                    intent.putExtra("password", password);
                }
                if (domain != null && !domain.isEmpty()) {
                    intent.putExtra("domain", domain);
                }
            } else {
                String[] fa = res.split("x");
                intent.putExtra("width", fa[0]);
                intent.putExtra("height", fa[1]);
            }

            try {
                mParent.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                showAppFailedMessage(appName);
            }
        } catch (Exception ex) {
            mLogger.logError(TAG, ex);
            Toast.makeText(mParent, "Error launching RDP Application", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the .rdp file on a background thread, because generateRDPFile may download from the
     * gateway, then starts the viewer on the main thread with a content URI and a read grant. If
     * the file cannot be built, nothing is launched.
     */
    private void launchMSRDClient(final ILinkItem mLink, final String address, final String res) {
        try {
            new AsyncTask<Void, Void, File>() {
                protected File doInBackground(Void... urls) {
                    return generateRDPFile(mLink, address, res, true);
                }

                protected void onPostExecute(File result) {
                    if (result == null) {
                        return;
                    }
                    Uri uri = FileProvider.getUriForFile(mParent, "com.dalvivik.mobileconnect.fileprovider", result);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    ComponentName componentName = new ComponentName("com.microsoft.rdc.androidx", "com.microsoft.windowsapp.ui.HomeActivity");
                    intent.setComponent(componentName);
                    // Fall back to the older client activity when the newer one is not present
                    if (mParent.getPackageManager().resolveActivity(intent, 0) == null) {
                        componentName = new ComponentName("com.microsoft.rdc.androidx", "com.microsoft.rdc.ui.activities.HomeActivity");
                        intent.setComponent(componentName);
                    }
                    intent.setDataAndType(uri, "application/rdp");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    try {
                        mParent.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        showAppFailedMessage(mParent.getString(R.string.msrdp));
                    }
                }
            }.execute();
        } catch (Exception ex) {
            mLogger.logError(TAG, ex);
            Toast.makeText(mParent, "Error launching RDP Application", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Passes connection settings as extras. Width and height are ints here, and a user name with a
     * domain is sent as "user@domain". A res that is not numeric throws, and the outer catch shows
     * the error toast.
     */
    private void launch2XClient(ILinkItem mLink, String address, String res) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            ComponentName componentName = new ComponentName("com.tux.client", "com.tux.client.menus.ActFarmsList");
            intent.setComponent(componentName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.putExtra("External_Launch", true);
            intent.putExtra("ConnType", 2);
            intent.putExtra("Connect", true);
            intent.putExtra("Save", false);

            int pos = address.lastIndexOf(":");
            String host = address.substring(0, pos);
            String port = address.substring(pos + 1);
            intent.putExtra("Server", host);
            intent.putExtra("Port", port);

            if (mLink != null && mLink.getRdpConfig() != null) {
                RDPConfig rdpConfig = mLink.getRdpConfig();

                RDPDisplayInfo rdpDisplayInfo = rdpConfig.getRdpDisplayInfo();
                int horizontal = rdpDisplayInfo.getHorizontal();
                int vertical = rdpDisplayInfo.getVertical();
                int colorDepth = rdpDisplayInfo.getColorDepth();
                intent.putExtra("ResWidth", horizontal);
                intent.putExtra("ResHeight", vertical);
                intent.putExtra("ColorDepth", colorDepth);

                RDPSessionInfo rdpSessionInfo = rdpConfig.getRdpSessionInfo();
                intent.putExtra("ConnectToConsole", rdpSessionInfo.isConsoleSession());

                RDPLocalResRedirectInfo localRedirect = rdpConfig.getRdpLocalResRedirectInfo();
                // Audio redirection on maps to 3 and off maps to 1.
                intent.putExtra("SoundRedirection", localRedirect.isAudioRedirection() ? 3 : 1);

                CredentialsForm credentialsForm = getWebifierCredentials(mLink);

                String username = credentialsForm.getUsername();
                String password = credentialsForm.getPassword();
                String domain = credentialsForm.getDomain();

                if (username != null && !username.isEmpty()) {
                    if (domain != null && !domain.isEmpty()) {
                        intent.putExtra("UserName", username + "@" + domain);
                    } else {
                        intent.putExtra("UserName", username);
                    }
                } else {
                    intent.putExtra("UserName", "");
                }

                if (password != null && !password.isEmpty()) {
                    intent.putExtra("Password", password);
                }
            } else {
                String[] fa = res.split("x");
                intent.putExtra("ResWidth", Integer.parseInt(fa[0]));
                intent.putExtra("ResHeight", Integer.parseInt(fa[1]));
                intent.putExtra("UserName", "");
            }

            try {
                mParent.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                showAppFailedMessage(mParent.getString(R.string.rdp2xclient));
            }
        } catch (Exception ex) {
            mLogger.logError(TAG, ex);
            Toast.makeText(mParent, "Error launching RDP Application", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles an ICA farm link from a page. It takes the id (webifierId first) and the app name,
     * which is apd cut before the first "'," (for example "Notepad',x" gives "Notepad"). It asks
     * the gateway for the app data on a background thread, then launches once a host:port address
     * is found.
     */
    public void launchCitrixFarmApp(final String urlPath) {
        Uri uri = Uri.parse(urlPath);
        final String webifierId = uri.getQueryParameter("webifierId");
        final String id = webifierId != null ? webifierId : uri.getQueryParameter("id");
        final String apd = uri.getQueryParameter("apd");

        final String apdName;
        if (apd != null) {
            int pos = apd.indexOf("',");
            apdName = pos != -1 ? apd.substring(0, pos) : apd;
        } else {
            apdName = null;
        }

        StringBuilder builder = new StringBuilder();
        builder.append(mBaseUrl);
        builder.append("/workplace/access/exec/webifier?path=citrix://ICAF&resourceType=host");
        if (id != null) {
            builder.append("&id=").append(id);
        }
        if (apdName != null) {
            builder.append("&apd=").append(urlEncode(apdName));
        }

        new AsyncTask<String, Void, String>() {
            protected void onPreExecute() {
                mLogger.logDebug(TAG, "Launching " + urlDecode(apdName));
                Toast.makeText(mParent, "Launching " + urlDecode(apdName), Toast.LENGTH_LONG).show();
            }

            protected String doInBackground(String... urls) {
                return downloadUrl(urls[0]);
            }

            protected void onPostExecute(String result) {
                if (result != null) {
                    String pmap = null;
                    String address = null;

                    int pos = result.indexOf("PORTMAP=citrix");
                    if (pos != -1) {
                        int pos1 = result.indexOf('\'', pos);
                        pmap = result.substring(pos, pos1 == -1 ? result.length() : pos1);
                        address = findPortmap(pmap);
                    } else {
                        pos = result.indexOf("ADDRESS=");
                        if (pos != -1) {
                            int pos1 = result.indexOf("\n", pos);
                            pmap = result.substring(pos + 8, pos1 == -1 ? result.length() : pos1);
                            address = pmap;
                        }
                    }

                    // An address without a colon is dropped silently, since the ICA builders split
                    // host and port at the colon.
                    if (address != null && address.indexOf(':') != -1) {
                        launchCitrixFarmApp(id, apdName, address);
                    }
                }
            }
        }.execute(builder.toString());
    }

    /**
     * Looks up the shortcut with this id so that its config can shape the ICA file; when no
     * shortcut matches, including a null id, the launch goes ahead with a null link.
     */
    private void launchCitrixFarmApp(String webifierId, String apd, String address) {
        ILinkItem item = null;
        for (ILinkItem myItem : allShortcuts) {
            if (myItem.getId().equals(webifierId)) {
                item = myItem;
                break;
            }
        }

        launchCitrixBookmark(item, apd, address);
    }

    /**
     * Direct-access form: defaults to port 1494, with no link and no desktop name.
     */
    private void launchCitrixBookmark(Uri uri) {
        String host = uri.getHost();
        int port = uri.getPort();
        if (port == -1) {
            port = 1494;
        }
        String address = host + ":" + port;

        launchCitrixBookmark(null, null, address);
    }

    /**
     * Builds the ICA file off the main thread, because generateICAFile may download from the
     * gateway, then lets any app that handles application/x-ica open it with a temporary read
     * grant.
     */
    private void launchCitrixBookmark(final ILinkItem mLink, final String apd, final String address) {
        try {
            new AsyncTask<Void, Void, File>() {
                protected File doInBackground(Void... urls) {
                    return generateICAFile(mLink, apd, address);
                }

                protected void onPostExecute(File result) {
                    if (result == null) {
                        return;
                    }
                    Uri uri = FileProvider.getUriForFile(mParent, "com.dalvivik.mobileconnect.fileprovider", result);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/x-ica");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    try {
                        mParent.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        showAppFailedMessage(mParent.getString(R.string.citrixreceiver));
                    }
                }
            }.execute();
        } catch (Exception ex) {
            mLogger.logError(TAG, ex);
            Toast.makeText(mParent, "Error launching Citrix Application", Toast.LENGTH_SHORT).show();
        }
    }

    private void launchCitrixReceiver(ILinkItem mLink) {
        try {
            String address = getAddressFromServerFarm(mLink);

            CredentialsForm credentialsForm = getWebifierCredentials(mLink);

            String username = credentialsForm.getUsername();
            String password = credentialsForm.getPassword();
            String domain = credentialsForm.getDomain();

            Uri uri = Uri.parse("citrixreceiver://127.0.0.1/createprofile");
            StringBuilder builder = new StringBuilder(uri.toString());
            builder.append("?s=");
            builder.append(address);
            builder.append("&pname=");
            builder.append(Uri.encode(mLink.getTitle()));
            builder.append("&gw=0");

            if (username == null || username.isEmpty()) {
                username = "test";
            }

            if (domain == null || domain.isEmpty()) {
                domain = "test";
            }

            builder.append("&u=");
            builder.append(username);
            builder.append("&d=");
            builder.append(domain);

            if (password != null) {
                builder.append("&p=");
                builder.append(password);
            }

            uri = Uri.parse(builder.toString());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            int choice = getPreferredApp("citrixApp");
            intent.setPackage(mParent.getResources().getStringArray(R.array.citrix_identifiers)[choice - 1]);

            try {
                mParent.startActivityForResult(intent, HomeActivity.REQUEST_CODE_MC_CITRIX_CREATE_ACCOUNT);
            } catch (ActivityNotFoundException ex) {
                showAppFailedMessage(mParent.getString(R.string.citrixreceiver));
            }
        } catch (Exception ex) {
            mLogger.logError(TAG, ex);
            Toast.makeText(mParent, "Error launching Citrix Application", Toast.LENGTH_SHORT).show();
        }
    }

    private void launchVMwareView(ILinkItem mLink) {
        try {
            String address = getAddressFromServerFarm(mLink);
            if (address == null) {
                address = Uri.parse(mLink.getURL()).getAuthority();
            }

            CredentialsForm credentialsForm = getWebifierCredentials(mLink);

            String username = credentialsForm.getUsername();
            String domain = credentialsForm.getDomain();

            StringBuilder builder = new StringBuilder("vmware-view://");
            if (username != null && !username.isEmpty()) {
                builder.append(username).append("@");
            }
            builder.append(address);
            if (domain != null && !domain.isEmpty()) {
                builder.append("?domainName=");
                builder.append(domain);
            }

            Uri uri = Uri.parse(builder.toString());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            try {
                mParent.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                showAppFailedMessage(mParent.getString(R.string.vmwareview));
            }
        } catch (Exception ex) {
            mLogger.logError(TAG, ex);
            Toast.makeText(mParent, "Error launching VMware View Application", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resolves the typed host with an 800 ms limit; if resolving fails or is too slow,
     * UnknownHostException propagates to the caller, which then stops the launch.
     */
    private boolean isContainedResource(ILinkItem mLink, String host) throws Exception {
        InetAddress addr = getInetAddress(host, 800);
        return isContainedResource(mLink, addr);
    }

    /**
     * Subnet and IP range resources are checked against the address; domain resources accept any
     * host; any other resource type rejects it.
     */
    private boolean isContainedResource(ILinkItem mLink, InetAddress addr) {
        switch (mLink.getResourceType()) {
            case ILinkConstants.RESOURCE_TYPE_SUBNET:
                return isSubnetMatch(mLink.getURL(), addr);
            case ILinkConstants.RESOURCE_TYPE_IPRANGE:
                return isIPRangeMatch(mLink.getURL(), addr);
            case ILinkConstants.RESOURCE_TYPE_DOMAIN:
            case ILinkConstants.RESOURCE_TYPE_WINDOWSDOMAIN:
                return true;
        }
        return false;
    }

    private boolean isIPRangeMatch(String addr, InetAddress addr2) {
        long start = getRangeLowIP(addr);
        long end = getRangeHighIP(addr);
        if (start > end) {
            long temp = start;
            start = end;
            end = temp;
        }

        long lAddressToBeMatched = getRawIP(addr2);

        return ((lAddressToBeMatched >= start) && (lAddressToBeMatched <= end));
    }

    /**
     * Reads the part after the first '-', which is the range end or, for subnets, the mask.
     */
    private long getRangeHighIP(String addr) {
        int pos = addr.indexOf('-');
        String tip = addr.substring(pos + 1);
        try {
            InetAddress ip = InetAddress.getByName(tip);
            return getRawIP(ip);
        } catch (UnknownHostException ex) {
            return -1;
        }
    }

    private long getRangeLowIP(String addr) {
        int pos1 = addr.indexOf(':');
        pos1 += pos1 == -1 ? 1 : 3;

        int pos2 = addr.indexOf('-');
        String fip = addr.substring(pos1, pos2);
        try {
            InetAddress ip = InetAddress.getByName(fip);
            return getRawIP(ip);
        } catch (UnknownHostException ex) {
            return -1;
        }
    }

    private long getRawIP(InetAddress ip) {
        byte[] bytes = ip.getAddress();

        long l = ((int) bytes[3]) & 0xFF;
        l += (((int) bytes[2]) << 8) & 0xFF00;
        l += (((int) bytes[1]) << 16) & 0xFF0000;
        l += (((long) bytes[0]) << 24) & 0xFF000000L;

        return l;
    }

    private boolean isSubnetMatch(String address, InetAddress ipMatch) {
        long ipAddress = getRangeLowIP(address);

        long ipMask = getRangeHighIP(address);

        long ipMatchValue = getRawIP(ipMatch);

        long lAddressAnded = ipMask & ipMatchValue;

        long lSubnetBroadCast = ipAddress | (~ipMask & 0xFFFFFFFFL);

        if (lAddressAnded == ipAddress && ipMatchValue != lSubnetBroadCast)
            return true;

        return false;
    }

    /**
     * Resolves on a separate thread so that a slow DNS lookup cannot block past the timeout. An
     * interrupt only ends the wait early, and the result is read once the wait ends.
     */
    private InetAddress getInetAddress(String address, int timeout) throws UnknownHostException {
        WebifierNameResolver resolver = new WebifierNameResolver(address);
        resolver.start();

        try {
            resolver.join(timeout);
        } catch (InterruptedException ex) {
        }

        if (resolver.addr == null) {
            throw new UnknownHostException(address);
        }
        return resolver.addr;
    }

    /**
     * Returns the text after the last comma, or null when there is no comma.
     */
    private String findPortmap(String pmap) {
        int pos = pmap.lastIndexOf(',');
        if (pos == -1) {
            return null;
        }

        return pmap.substring(pos + 1);
    }

    /**
     * The preference is stored as a string holding a 1-based choice; a missing or non-numeric
     * value gives 1. Callers use choice - 1 as an index into the matching resource arrays.
     */
    private int getPreferredApp(String prefName) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mParent);
        try {
            String value = sp.getString(prefName, "1");
            return Integer.parseInt(value);
        } catch (Exception ex) {

        }
        return 1;
    }

    private boolean isApplicationInstalled(String packageName) {
        PackageManager pm = mParent.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }

    /**
     * Entry point for a tapped shortcut. When the built-in browser flag is set, it opens the link
     * inline; otherwise it checks that the preferred external app for a remote desktop or terminal
     * link is installed, offers the install dialog if not, and starts a fresh launch with any
     * earlier NAM host cleared.
     */
    public void launchShortcut(ILinkItem mLink) {
        if (mLink == null) {
            return;
        }

        int appType = 0;
        boolean installed = true;
        String appName = null;

        int type = mLink.getType();
        String address = mLink.getURL();

        if (mLink.isUseBuiltInBrowser()) {
            if ((type & ILinkConstants.TYPE_WEB) == ILinkConstants.TYPE_WEB) {
                launchInAppBrowser(address, mLink.getTitle());
            } else {
                // Personal bookmarks are sent as "bkmarkId" and gateway shortcuts as "id", decided
                // by whether the same object is in personalBookmarks.
                String idType = personalBookmarks.contains(mLink) ? "bkmarkId" : "id";
                String type2 = address.substring(0, address.indexOf("://"));
                address = mBaseUrl + "/workplace/access/exec/webifier?" + idType + "=" + mLink.getId() + "&resourceType=host&clientType=HTML5&path=" + address;
                // The service type is the scheme upper-cased, for example "ssh" gives "SSH",
                // except telnet, which becomes "Telnet".
                launchHTML5Client(address, type2.equals("telnet") ? "Telnet" : type2.toUpperCase(), mLink.getTitle());
            }
            return;

        } else if ((type & ILinkConstants.TYPE_REMOTE_DESKTOP) == ILinkConstants.TYPE_REMOTE_DESKTOP) {
            if (address.startsWith("rdp")) {
                int choice = getPreferredApp("rdpApp");
                String packageName = mParent.getResources().getStringArray(R.array.rdp_identifiers)[choice - 1];
                installed = isApplicationInstalled(packageName);
                appName = mParent.getResources().getStringArray(R.array.rdp_apps)[choice - 1];
                appType = ILinkConstants.TYPE_RDP;
            } else if (address.startsWith("citrix")) {
                int choice = getPreferredApp("citrixApp");
                String packageName = mParent.getResources().getStringArray(R.array.citrix_identifiers)[choice - 1];
                installed = isApplicationInstalled(packageName);
                appName = mParent.getResources().getStringArray(R.array.citrix_apps)[choice - 1];
                appType = ILinkConstants.TYPE_CITRIX;
            } else if (address.startsWith("vnc")) {
                int choice = getPreferredApp("vncApp");
                String packageName = mParent.getResources().getStringArray(R.array.vnc_identifiers)[choice - 1];
                installed = isApplicationInstalled(packageName);
                appName = mParent.getResources().getStringArray(R.array.vnc_apps)[choice - 1];
                appType = ILinkConstants.TYPE_VNC;
            } else if (address.startsWith("vmware")) {
                int choice = getPreferredApp("vmwareApp");
                String packageName = mParent.getResources().getStringArray(R.array.vmware_identifiers)[choice - 1];
                installed = isApplicationInstalled(packageName);
                appName = mParent.getResources().getStringArray(R.array.vmware_apps)[choice - 1];
                appType = ILinkConstants.TYPE_VMWARE;
            }

        } else if ((type & ILinkConstants.TYPE_HAM) == ILinkConstants.TYPE_HAM) {
            if (address.startsWith("ssh")) {
                int choice = getPreferredApp("sshApp");
                String packageName = mParent.getResources().getStringArray(R.array.ssh_identifiers)[choice - 1];
                installed = isApplicationInstalled(packageName);
                appName = mParent.getResources().getStringArray(R.array.ssh_apps)[choice - 1];
                appType = ILinkConstants.TYPE_SSH;
            } else if (address.startsWith("telnet")) {
                int choice = getPreferredApp("telnetApp");
                String packageName = mParent.getResources().getStringArray(R.array.telnet_identifiers)[choice - 1];
                installed = isApplicationInstalled(packageName);
                appName = mParent.getResources().getStringArray(R.array.telnet_apps)[choice - 1];
                appType = ILinkConstants.TYPE_TELNET;
            }
        }

        // Web and file share links keep installed true, so they always launch directly.
        if (installed) {
            mNamHost = null;
            launchShortcut(mLink, null);

        } else {
            showChooseInstallDialog(appType, appName);
        }
    }

    /**
     * Launches a link and may pause to ask for input. It is re-entered from onUserInput with
     * dataInput holding the typed host or user name, and it can pause twice for one SSH link: once
     * for the host and once for the user name.
     */
    private void launchShortcut(ILinkItem mLink, String dataInput) {
        mLogger.logDebug(TAG, "Launching Shortcut <" + mLink + "> with data input <" + dataInput + ">");
        if (mLink != null) {
            int type = mLink.getType();
            String address = mLink.getURL();

            if ((type & ILinkConstants.TYPE_WEB) == ILinkConstants.TYPE_WEB) {
                launchWebShortcut(address);

            } else if ((type & ILinkConstants.TYPE_FS) == ILinkConstants.TYPE_FS) {
                launchSmbBookmark(address, mLink.getId());

            } else {
                // Resources other than a single host need a user supplied host name
                if (mLink.getResourceType() != ILinkConstants.RESOURCE_TYPE_HOST && mNamHost == null) {
                    if (dataInput == null || dataInput.isEmpty()) {
                        this.mLink = mLink;
                        showHostDialog();
                        return;

                    } else {
                        mNamHost = dataInput;
                        try {
                            boolean isContained = isContainedResource(mLink, dataInput);
                            if (!isContained) {
                                Toast.makeText(mParent, mNamHost + " is not contained in " + mLink.getURL(), Toast.LENGTH_SHORT).show();
                                mNamHost = null;
                                return;
                            } else {
                                dataInput = null;
                            }
                        } catch (Exception ex) {
                            return;
                        }
                    }
                }

                if ((type & ILinkConstants.TYPE_REMOTE_DESKTOP) == ILinkConstants.TYPE_REMOTE_DESKTOP) {
                    // The ICA farm placeholder URL opens the gateway page in the WebView; that
                    // page's links come back through launchCitrixFarmApp.
                    if (address.equalsIgnoreCase("citrix://ICAF")) {
                        String url = mBaseUrl + "/workplace/access/exec/webifier?id=" + mLink.getId() + "&resourceType=host&path=" + address;
                        launchInWebView(url);

                    } else {
                        String hostAddress = getAddress(mLink);
                        if (hostAddress != null) {
                            if (address.startsWith("rdp")) {
                                launchRDPBookmark(mLink, hostAddress, "1024x768");
                            } else if (address.startsWith("citrix")) {
                                launchCitrixBookmark(mLink, null, hostAddress);
                            } else if (address.startsWith("vnc")) {
                                CredentialsForm credentialsForm = getWebifierCredentials(mLink);
                                String password = credentialsForm.getPassword();
                                launchVNCBookmark(hostAddress, password);
                            } else if (address.startsWith("vmware")) {
                                launchVMwareView(mLink);
                            }
                        }
                    }

                } else if ((type & ILinkConstants.TYPE_HAM) == ILinkConstants.TYPE_HAM) {
                    String hostAddress = getAddress(mLink);
                    if (hostAddress != null) {
                        if (address.startsWith("ssh")) {
                            CredentialsForm credentialsForm = getWebifierCredentials(mLink);
                            String username = credentialsForm.getUsername();
                            String password = credentialsForm.getPassword();
                            int choice = getPreferredApp("sshApp");
                            // Only the default SSH client is prompted for a missing user name; the
                            // other clients are launched with whatever value they have.
                            if (choice == 1 && (username == null || username.isEmpty())) {
                                if (dataInput == null || dataInput.isEmpty()) {
                                    this.mLink = mLink;
                                    showUsernameDialog();
                                    return;

                                } else {
                                    username = dataInput;
                                    dataInput = null;
                                }
                            }
                            launchSSHBookmark(hostAddress, username, password, mLink.getTitle());

                        } else if (address.startsWith("telnet")) {
                            launchTelnetBookmark(hostAddress, mLink.getTitle());
                        }
                    }
                }
            }
        }
    }

    public void execDirectAccess(String address) {
        execDirectAccess(address, null);
    }

    private void execDirectAccess(String address, String dataInput) {
        mLogger.logDebug(TAG, "Launching Intranet URL <" + address + "> with data input <" + dataInput + ">");
        if (address == null) {
            return;
        }
        if (address.isEmpty()) {
            Toast.makeText(mParent, mParent.getString(R.string.ERROR_ENTERVALID_INTRANET_URL), Toast.LENGTH_SHORT).show();
            return;
        }

        if (address.startsWith("\\")) {
            address = "smb:" + address.replace('\\', '/');
        }

        if (!address.contains("://")) {
            address = "http://" + address;
        }

        Uri uri = Uri.parse(address);
        String scheme = uri.getScheme();
        if (scheme.equals("http") || scheme.equals("https")) {
            launchWebShortcut(address);

        } else if (scheme.equals("smb")) {
            launchSmbBookmark(address, null);

        } else if (scheme.equals("ssh")) {
            if (dataInput == null || dataInput.isEmpty()) {
                mLink = null;
                mQuery = address;
                showUsernameDialog();
            } else {
                launchSSHBookmark(uri, dataInput);
            }

        } else if (scheme.equals("telnet")) {
            launchTelnetBookmark(uri);

        } else if (scheme.equals("rdp")) {
            launchRDPBookmark(uri);

        } else if (scheme.equals("citrix")) {
            launchCitrixBookmark(uri);

        } else if (scheme.equals("vnc")) {
            // Called with the public entry point's null dataInput, so no password is passed to the
            // viewer.
            launchVNCBookmark(uri, dataInput);

        } else {
            Toast.makeText(mParent, mParent.getString(R.string.ERROR_ENTERVALID_INTRANET_URL), Toast.LENGTH_SHORT).show();
        }
    }

    private void showUsernameDialog() {
        Bundle bundle = new Bundle();
        bundle.putString("title", mParent.getString(R.string.ssh_username_title));
        bundle.putString("message", mParent.getString(R.string.ssh_username_message));

        UserInputDialog userInputDialog = UserInputDialog.newInstance(this, bundle);
        FragmentManager fm = mParent.getFragmentManager();
        userInputDialog.show(fm, "UserInputDialog");
    }

    /**
     * The message is formatted with the resource from getShortcutResource, so mLink must be set
     * before this is called, as launchShortcut does.
     */
    private void showHostDialog() {
        Bundle bundle = new Bundle();
        bundle.putString("title", mParent.getString(R.string.nam_host_title));
        String message = String.format(mParent.getString(R.string.nam_host_message), getShortcutResource());
        bundle.putString("message", message);

        UserInputDialog userInputDialog = UserInputDialog.newInstance(this, bundle);
        FragmentManager fm = mParent.getFragmentManager();
        userInputDialog.show(fm, "UserInputDialog");
    }

    /**
     * Showing the dialog can throw IllegalStateException, for example after the activity has saved
     * its state; in that case a toast names the missing app instead.
     */
    private void showChooseInstallDialog(int appType, String appName) {
        ExternalAppChooseInstallDialog dialog = ExternalAppChooseInstallDialog.newInstance(appType);
        try {
            dialog.show(mParent.getFragmentManager(), "ExternalAppChooseInstallDialog");
        } catch (IllegalStateException ex) {
            showAppFailedMessage(appName);
        }
    }

    private void showAppFailedMessage(String appName) {
        String text = String.format(mParent.getString(R.string.missing_app), appName, Util.getAppStoreName(mParent));
        Toast.makeText(mParent, text, Toast.LENGTH_SHORT).show();
    }

    private String getShortcutResource() {
        String s = "";
        if (mLink != null && mLink.getResourceType() != ILinkConstants.RESOURCE_TYPE_HOST) {
            Uri uri = Uri.parse(mLink.getURL());
            s = uri.getHost();
            if (mLink.getResourceType() == ILinkConstants.RESOURCE_TYPE_SUBNET) {
                s = s.replace('-', '/');
            }
        }

        return s;
    }

    @Override
    public void onUserInput(Bundle bundle) {
        String dataInput = bundle.getString("value");

        if (mLink != null) {
            launchShortcut(mLink, dataInput);

        } else if (mQuery != null) {
            execDirectAccess(mQuery, dataInput);
        }
    }

    /**
     * Expects a flattened "package/class" component name and launches it as a new task; launch
     * failures are reported with the raw name.
     */
    public void launch3rdPartyApp(String name) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            ComponentName componentName = ComponentName.unflattenFromString(name);
            intent.setComponent(componentName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            try {
                mParent.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                showAppFailedMessage(name);
            }
        } catch (Exception ex) {
            mLogger.logError(TAG, ex);
            Toast.makeText(mParent, "Error launching Application: " + name, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resolves one host name on its own thread; addr stays null if the lookup fails or has not
     * finished when the caller stops waiting.
     */
    private static class WebifierNameResolver extends Thread {
        private final String hostname;
        public InetAddress addr = null;

        WebifierNameResolver(String hostname) {
            this.hostname = hostname;
        }

        public void run() {
            try {
                addr = InetAddress.getByName(hostname);
            } catch (UnknownHostException ignored) {

            }
        }
    }
}
