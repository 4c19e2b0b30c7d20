/*
 * Turns remote-access bookmarks into launches of separately installed client apps for RDP, VNC,
 * SSH and ICA sessions, and also turns a bookmark into a JSON object for display. Each launcher
 * builds an explicit Intent for a fixed package and activity. It fills that Intent's extras or
 * data URI from a host string, split on ':' into server and port. When an ISraLinkItem carries an
 * RDPConfig, it also uses that config's display, startup, session and sign-in settings. File-based
 * launches write a temporary .rdp or .ica file on an AsyncTask background thread, then hand it
 * over as a FileProvider content URI in onPostExecute. A missing target app shows a toast naming
 * the app and the store; other failures are logged, and most also show a generic error toast.
 */
package com.dalvivik.sra.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.ui.HomeActivity;
import com.dalvivik.mobileconnect.util.Util;
import com.dalvivik.virtualoffice.engine.SraWorkplaceClient;
import com.dalvivik.virtualoffice.links.ISraLinkItem;
import com.dalvivik.workplace.config.webifier.remoteDesktop.RDPConfig;
import com.dalvivik.workplace.config.webifier.remoteDesktop.RDPDisplayInfo;
import com.dalvivik.workplace.config.webifier.remoteDesktop.RDPSSOInfo;
import com.dalvivik.workplace.config.webifier.remoteDesktop.RDPStartupInfo;
import com.dalvivik.workplace.ui.UserInputDialog;

import java.io.File;
import java.io.PrintWriter;

import org.json.JSONObject;


public class SraBookmarkHandler {
    private static final String TAG = "SraBookmarkHandler";



    private static final Logger logger = Logger.getInstance();

    public static final boolean MOCK_BOOKMARK_HANDLER = false;
    public static final int MAX_RECENT_BOOKMARKS = 10;
    public static final int ALL_BOOKMARKS = -1;



    /**
     * Copies the item's id, type string, description, title and URL into fixed keys, with the URL
     * stored under hostID. Any exception is only printed, so the caller gets whatever keys were
     * put before it. With org.json, putting a null value removes that key rather than storing
     * null.
     */
    public static JSONObject iSraLinkItemToJSONObjForButtonDisplay(ISraLinkItem iSraLinkItem) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("bookmarkId", iSraLinkItem.getId());
            jsonObject.put("service", iSraLinkItem.getTypeStr());
            jsonObject.put("description", iSraLinkItem.getDescription());
            jsonObject.put("name", iSraLinkItem.getTitle());
            jsonObject.put("hostID", iSraLinkItem.getURL());
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return jsonObject;
    }



    /**
     * Reads the RDP client choice from the rdpApp preference, which is stored as a string; a
     * missing or unparsable value leaves 1. Values 2 to 5 select the alternate launchers, and 3 to
     * 5 differ only in target package and the label shown if that app is absent. A value of 1 or
     * any other number goes to launchMSRDClient. No item is passed, so every path uses the fixed
     * 1024x768 resolution branch.
     */
    public static void openRdpBookmark(String item, Activity activity) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        int pref = 1;
        try {
            pref = Integer.parseInt(sharedPref.getString("rdpApp", "1"));
        }
        catch (Exception ex) {

        }

        switch(pref) {
            case 2:
                launch2XClient(null, item, "1024x768", activity);
                break;
            case 3:
                launchRemoteRDP(null, item, "1024x768", activity, "org.toremote.rdpdemo", activity.getString(R.string.remoterdplite));
                break;
            case 4:
                launchRemoteRDP(null, item, "1024x768", activity, "org.toremote.serversmanager", activity.getString(R.string.remoterdp));
                break;
            case 5:
                launchRemoteRDP(null, item, "1024x768", activity, "com.toremote.serversmanager", activity.getString(R.string.remoterdpenterprise));
                break;
            case 1:
            default:
                launchMSRDClient(null, item,  "1024x768", activity);
                break;
        }
    }

    /**
     * Writes the .rdp file in doInBackground, then starts the viewer with it in onPostExecute. If
     * generateRDPFile yields null, onPostExecute does nothing and the user sees no message.
     */
    public static void launchMSRDClient(ISraLinkItem item, final String host, final String res, final Activity activity) {
        try {

            AsyncTask<Void, Void, File> task = new AsyncTask<Void, Void, File>() {
                @Override
                protected File doInBackground(Void... voids) {
                    return generateRDPFile(item, host, res, activity);
                }

                @Override
                protected void onPostExecute(File file) {
                    if(file != null) {
                        // The file is handed over as a content URI under this authority, not as a
                        // file path. Together with FLAG_GRANT_READ_URI_PERMISSION below, this lets
                        // the other app open it.
                        Uri uri = FileProvider.getUriForFile(activity, "com.dalvivik.mobileconnect.fileprovider", file);

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // Tries the newer activity name first; if the package manager resolves
                        // nothing, it switches to the older name in the same package. If neither
                        // exists, startActivity throws and the missing-app toast below is shown.
                        i.setComponent(new ComponentName("com.microsoft.rdc.androidx", "com.microsoft.windowsapp.ui.HomeActivity"));
                        if (activity.getPackageManager().resolveActivity(i, 0) == null) {
                            i.setComponent(new ComponentName("com.microsoft.rdc.androidx", "com.microsoft.rdc.ui.activities.HomeActivity"));
                        }
                        i.setDataAndType(uri, "application/rdp");
                        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        try {
                            activity.startActivity(i);
                        } catch (android.content.ActivityNotFoundException anfe) {
                            // The missing-app text is a format string filled with the client's
                            // label and the store name from Util.
                            Toast.makeText(activity, String.format(activity.getString(R.string.missing_app), activity.getString(R.string.msrdp), Util.getAppStoreName(activity)), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            };

            // The catch below covers only creating and starting the task; errors raised later
            // inside the task do not reach it.
            task.execute();
        }catch(Exception ex) {
            logger.logError(TAG, ex);
            Toast.makeText(activity, "Error launching RDP Application", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Sends connection settings as extras to a fixed activity in the given package. descr is used
     * only to name the app in the missing-app toast.
     */
    public static void launchRemoteRDP(ISraLinkItem item, String host, String res, final Activity activity, String pkgName,  String descr) {
        try {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setComponent(new ComponentName(pkgName, "com.toremote.RemoteActivity"));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            // host may carry a port after a colon: 'srv:3390' gives server 'srv' and port '3390',
            // sent as a string. Without a colon, no port extra is added.
            String[] parm = host.split(":");
            i.putExtra("server", parm[0]);
            if (parm.length > 1)
                i.putExtra("port", parm[1]);
            // With a config, size, color, startup and sign-in values come from it and res is
            // ignored. Without one, res supplies only width and height.
            if(item != null && item.getRdpConfig() != null) {
                RDPConfig rdpConfig = item.getRdpConfig();
                RDPDisplayInfo rdpDisplayInfo = rdpConfig.getRdpDisplayInfo();
                int width = rdpDisplayInfo.getHorizontal();
                int height = rdpDisplayInfo.getVertical();
                // Width and height are sent as strings here, unlike launch2XClient, which sends
                // ints.
                i.putExtra("width", "" + width );
                i.putExtra("height", "" + height );


                int bits = 8;
                // Maps the config's color-depth code to bits: 2 or 3 give 16, 4 gives 24, 5 gives
                // 32, and anything else gives 8. For example, a code of 4 sends color=24.
                switch (rdpDisplayInfo.getColorDepth()) {
                    case 2:
                    case 3:
                        bits = 16;
                        break;
                    case 4:
                        bits = 24;
                        break;
                    case 5:
                        bits = 32;
                        break;
                    default:
                        bits = 8;
                        break;
                }
                i.putExtra("color", bits);

                RDPStartupInfo rdpStartupInfo = rdpConfig.getRdpStartupInfo();
                String startupDirectory = rdpStartupInfo.getWorkingDirectory();
                String startupApp = rdpStartupInfo.getStartupApplication();

                // Startup and sign-in extras are added only when non-null, so a missing value
                // leaves its extra out entirely.
                if(startupApp != null) {
                    i.putExtra("program", startupApp);
                }

                if(startupDirectory != null) {
                    i.putExtra("folder", startupDirectory);
                }

                RDPSSOInfo rdpsso = rdpConfig.getRdpSSOInfo();
                String user = rdpsso.getUsername();
                String pwd = rdpsso.getPassword();
                String domain = rdpsso.getDomain();

                if(user != null) {
                    i.putExtra("user", user);
                }
                if(pwd != null) {
                    i.putExtra("password", pwd);
                }
                if(domain != null) {
                    i.putExtra("domain", domain);
                }

            }
            else {
                // res must look like WIDTHxHEIGHT: '1024x768' gives '1024' and '768'. A value
                // without 'x' makes resParm[1] throw, and the outer catch turns that into the
                // generic error toast.
                String[] resParm = res.split("x");
                i.putExtra("width", resParm[0]);
                i.putExtra("height", resParm[1]);
            }
            try {
                activity.startActivity(i);
            } catch (android.content.ActivityNotFoundException anfe) {
                Toast.makeText(activity, String.format(activity.getString(R.string.missing_app), descr, Util.getAppStoreName(activity)), Toast.LENGTH_SHORT).show();
            }
        }catch(Exception ex) {
            logger.logError(TAG, ex);
            Toast.makeText(activity, "Error launching RDP Application", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns a temp file holding RDP settings as key:type:value lines, or null when no temp file
     * could be created. When downloadRDPFile returns non-null text, that text is written as is and
     * nothing else is added.
     */
    private static   File generateRDPFile(ISraLinkItem item, final String host, final String res, final Activity activity) {

        // A null here ends the method, and launchMSRDClient then skips the launch.
        File tempFile = createTempFile("av_", ".rdp");
        if(tempFile == null) {
            return null;
        }

        try {
            PrintWriter out = new PrintWriter(tempFile, "UTF-8");



            String rdpFileContents = downloadRDPFile(item, null, host, res);

            if(rdpFileContents != null) {
                out.println(rdpFileContents);
                out.close();
                return tempFile;
            }

            // Each later entry is appended with a leading newline. For example, host 'srv:3390',
            // res '1024x768' and no item give: full address:s:srv, server port:i:3390,
            // desktopwidth:i:1024, desktopheight:i:768.
            StringBuffer sb = new StringBuffer();
            String[] parm = host.split(":");
            sb.append("full address:s:" + parm[0]);
            if (parm.length > 1) {
                sb.append("\nserver port:i:" + parm[1]);
            }
            if(item != null && item.getRdpConfig() != null) {
                RDPConfig rdpConfig = item.getRdpConfig();
                RDPDisplayInfo rdpDisplayInfo = rdpConfig.getRdpDisplayInfo();
                int width = rdpDisplayInfo.getHorizontal();
                int height = rdpDisplayInfo.getVertical();
                sb.append("\ndesktopwidth:i:" + width);
                sb.append("\ndesktopheight:i:" + height);

                int audiomode = 0;
                // audiomode is 0 when audio redirection is on and 1 otherwise.
                boolean audioRedirect = rdpConfig.getRdpLocalResRedirectInfo().isAudioRedirection();
                if(!audioRedirect) {
                    audiomode = 1;
                }
                sb.append("\naudiomode:i:" + audiomode);

                RDPStartupInfo rdpStartupInfo = rdpConfig.getRdpStartupInfo();
                String startupDirectory = rdpStartupInfo.getWorkingDirectory();
                String startupApp = rdpStartupInfo.getStartupApplication();

                // When a config exists, the alternate shell, working directory, username and
                // domain keys are always written, with an empty value when the setting is null.
                // Only user name and domain are taken from the SSO info; no password line is
                // written.
                sb.append("\nalternate shell:s:");
                if(startupApp != null) {
                    sb.append(startupApp);
                }

                sb.append("\nshell working directory:s:");
                if(startupDirectory != null) {
                    sb.append(startupDirectory);
                }

                RDPSSOInfo rdpsso = rdpConfig.getRdpSSOInfo();
                String user = rdpsso.getUsername();
                String domain = rdpsso.getDomain();

                sb.append("\nusername:s:");
                if(user != null) {
                    sb.append(user);
                }
                sb.append("\ndomain:s:");
                if(domain != null) {
                    sb.append(domain);
                }

            }
            else {
                // Same WIDTHxHEIGHT parsing as in launchRemoteRDP; a malformed res throws into the
                // catch below.
                String[] resParm = res.split("x");
                sb.append("\ndesktopwidth:i:"+resParm[0]);
                sb.append("\ndesktopheight:i:"+resParm[1]);

            }
            out.println(sb.toString());
            out.close();
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        return tempFile;
    }

    /**
     * Creates a uniquely named file in the directory from Util.getExternalFilesDir and marks it
     * for deletion when the VM exits. Any failure is printed and yields null, which both file
     * generators check before writing.
     */
    private static File createTempFile(String prefix, String suffix) {
        File tempFile = null;
        try {
            tempFile = File.createTempFile(prefix, suffix, Util.getExternalFilesDir());
            tempFile.deleteOnExit();
        }catch(Exception ex) {
            ex.printStackTrace();
        }

        return tempFile;
    }


    private static String downloadRDPFile(ISraLinkItem item, String id, String host, String res) {
        synchronized (SraBookmarkHandler.class) {
            return null;
        }
    }


    /**
     * Opens a fixed farm-list activity with extras asking it to connect at once without saving.
     * Unlike the other RDP launchers, this one sends port, size and color as ints.
     */
    public static void launch2XClient(ISraLinkItem item, final String host, final String res, final Activity activity) {
        try {

            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setComponent(new ComponentName("com.tux.client", "com.tux.client.menus.ActFarmsList"));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);


            i.putExtra("External_Launch", true);
            i.putExtra("Save", false);
            i.putExtra("Connect", true);
            i.putExtra("ConnType", 2);

            String[] parm = host.split(":");

            i.putExtra("Server", parm[0]);

            if (parm.length > 1)
            {
                // A non-numeric port throws NumberFormatException here. The outer catch logs it
                // and shows the generic error toast, so nothing is launched.
                Integer port = Integer.parseInt(parm[1]);
                logger.logDebug(TAG, "setting port:" + port);
                i.putExtra("Port", port);
            }

            if(item != null && item.getRdpConfig() != null) {
                RDPConfig rdpConfig = item.getRdpConfig();
                RDPDisplayInfo rdpDisplayInfo = rdpConfig.getRdpDisplayInfo();
                int width = rdpDisplayInfo.getHorizontal();
                int height = rdpDisplayInfo.getVertical();
                i.putExtra("ResWidth", width);
                i.putExtra("ResHeight", height);


                int bits = 8;
                // Uses the same color-depth mapping as launchRemoteRDP; for example, a code of 2
                // sends ColorDepth 16.
                switch (rdpDisplayInfo.getColorDepth()) {
                    case 2:
                    case 3:
                        bits = 16;
                        break;
                    case 4:
                        bits = 24;
                        break;
                    case 5:
                        bits = 32;
                        break;
                    default:
                        bits = 8;
                        break;
                }
                i.putExtra("ColorDepth", bits);


                i.putExtra("ConnectToConsole", rdpConfig.getRdpSessionInfo().isConsoleSession());


                // Sound mode is sent as 3 when the config enables audio redirection and as 1
                // otherwise.
                int mode = 1;
                boolean audioRedirect = rdpConfig.getRdpLocalResRedirectInfo().isAudioRedirection();
                if(audioRedirect) {
                    mode = 3;
                }

                i.putExtra("SoundRedirection", mode);

                RDPSSOInfo rdpsso = rdpConfig.getRdpSSOInfo();
                String user = rdpsso.getUsername();
                String pwd = rdpsso.getPassword();
                String domain = rdpsso.getDomain();

                // The user name is sent only when non-empty. It is joined as user@domain when a
                // non-empty domain exists, so user 'u1' and domain 'd1' give 'u1@d1'.
                if(user != null && ! user.isEmpty()) {
                    if(domain != null && !domain.isEmpty()) {
                        i.putExtra("UserName", user + "@" + domain); //UserName
                    }
                    else {
                        i.putExtra("UserName", user); //UserName

                    }
                }
                if(pwd != null && ! pwd.isEmpty()) {
                    i.putExtra("Password", pwd); //Password
                }


            }
            else {
                // The resolution string is parsed to ints here; a malformed res fails like a bad
                // port and ends in the generic error toast.
                String[] resParm = res.split("x");
                i.putExtra("ResWidth", Integer.parseInt(resParm[0])); //ResWidth
                i.putExtra("ResHeight", Integer.parseInt(resParm[1])); //ResHeight
            }
            try {
                activity.startActivity(i);
            } catch (android.content.ActivityNotFoundException anfe) {
                Toast.makeText(activity, String.format(activity.getString(R.string.missing_app), activity.getString(R.string.rdp2xclient), Util.getAppStoreName(activity)), Toast.LENGTH_SHORT).show();
            }
        }catch(Exception ex) {
            logger.logError(TAG, ex);
            Toast.makeText(activity, "Error launching RDP Application", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the viewer with a vnc URI for host, embedding the password when one is given. A null
     * or blank host stops early with a toast instead of launching.
     */
    public static void launchRealVNCViewer(final String host, final String password, final Activity activity) {
        try {

            if (host == null || host.trim().isEmpty()) {
                Toast.makeText(activity, "Invalid address", Toast.LENGTH_SHORT).show();
                return;
            }

            String url = "vnc://" + host;
            // The password goes in the user-info part with an empty user name and is URI-encoded,
            // so 'a b@c' becomes 'a%20b%40c' and cannot break the authority.
            if (password != null && ! password.isEmpty()) {
                String encodedPassword = Uri.encode(password);
                url = "vnc://:" + encodedPassword + "@" + host;
            }
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            i.setComponent(new ComponentName("com.realvnc.viewer.android", "com.realvnc.viewer.android.app.DesktopActivity" ));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Unlike most launchers here, startActivity is not wrapped in its own try.
            // ActivityNotFoundException therefore reaches the first catch below, which must stay
            // ahead of the general Exception catch to show the missing-app toast.
            activity.startActivity(i);

        } catch (android.content.ActivityNotFoundException anfe) {
            Toast.makeText(activity, String.format(activity.getString(R.string.missing_app), activity.getString(R.string.androidrealvncviewer), Util.getAppStoreName(activity)), Toast.LENGTH_SHORT).show();

        } catch(Exception ex) {
            logger.logError("launchRealVNCViewer", ex);

            Toast.makeText(activity, "Error launching RealVNC Viewer", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Public entry point for these bookmarks; it delegates directly to the URI-based path.
     */
    public static void launchCitrixBookmark(ISraLinkItem item, final String host, final String username,
                                            final Activity activity) {
        launchCitrixBookmarkViaURL(item, host, username, activity);
    }

    /**
     * Sends the server address and title as extras to a fixed splash activity. The scheme prefix
     * is already percent-encoded and is chosen by whether the item's type string contains 'https';
     * the URL itself is appended unencoded. item must be non-null, and failures are only logged,
     * with no toast.
     */
    private static void launchCitrixBookmarkViaIntent(ISraLinkItem item, final String host, final String username,
                                                      final Activity activity) {
        try {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setComponent(new ComponentName("com.citrix.Receiver", "com.citrix.client.Receiver.ui.activities.SplashActivity"));

            if(item.getTypeStr().contains("https")){
                i.putExtra("s", "https%3A%2F%2F"+item.getURL());
            } else {
                i.putExtra("s", "http%3A%2F%2F"+item.getURL());
            }

            i.putExtra("pname", Uri.encode(item.getTitle()));

            i.putExtra("fname", Uri.encode(item.getTitle()));
            i.putExtra("wi", "1");
            i.putExtra("witype", "1");
            i.putExtra("gw", "0");
            i.putExtra("mobile", "1");
            i.putExtra("inname", Uri.encode(item.getTitle()));

            activity.startActivity(i);
        } catch (Exception ex) {
            logger.logError(TAG, "error launching Citrix Bookmark: " + ex);

        }
    }

    /**
     * Builds a createprofile URI on the loopback host carrying the server address, the encoded
     * title and fixed wi, witype and gw flags, then starts whatever app handles it. It starts for
     * a result with HomeActivity's request code, so the reply comes back to the calling activity's
     * onActivityResult. Errors, including a missing handler, are only logged.
     */
    private static void launchCitrixBookmarkViaURL(ISraLinkItem item, final String host, final String username,
                                                   final Activity activity) {
        try {
            Uri uriUrl = null;
            if(item.getTypeStr().contains("https")){
                uriUrl = Uri
                        .parse("citrixreceiver://127.0.0.1/createprofile?s=https%3A%2F%2F"+item.getURL()+"&pname="
                                + Uri.encode(item.getTitle()) + "&wi=1&witype=1&gw=0");
            } else {
                uriUrl = Uri
                        .parse("citrixreceiver://127.0.0.1/createprofile?s=http%3A%2F%2F"+item.getURL()+"&pname="
                                + Uri.encode(item.getTitle()) + "&wi=1&witype=1&gw=0");

            }
            logger.logInfo(TAG, "uriUrl: " + uriUrl);

            activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, uriUrl), HomeActivity.REQUEST_CODE_MC_CITRIX_CREATE_ACCOUNT);

        } catch (Exception ex) {

            logger.logError(TAG, "error updating Citrix Bookmark: " + ex);

        }


    }

    /**
     * Writes an .ica file in doInBackground, then opens it through a content URI with MIME type
     * application/x-ica.
     */
    private static void launchCitrixBookmarkViaICA(ISraLinkItem item, final String apd, final String host,
                                                   final Activity activity) {
        try {

            AsyncTask<Void, Void, File> task = new AsyncTask<Void, Void, File>() {
                @Override
                protected File doInBackground(Void... voids) {
                    return generateICAFile(item, apd, host, activity);
                }

                @Override
                protected void onPostExecute(File file) {
                    if (file != null) {
                        Uri uri = FileProvider.getUriForFile(activity, "com.dalvivik.mobileconnect.fileprovider", file);

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setDataAndType(uri, "application/x-ica");
                        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        try {
                            activity.startActivity(i);
                        } catch (android.content.ActivityNotFoundException anfe) {
                            Toast.makeText(activity, String.format(activity.getString(R.string.missing_app), activity.getString(R.string.citrixreceiver), Util.getAppStoreName(activity)), Toast.LENGTH_SHORT).show();
                        } finally {
                            try {
                                Thread.sleep(10000);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            boolean deleteResult = file.delete();
                            logger.logDebug(TAG, "Temp file: " + file + " delete result: " + deleteResult);
                        }
                    }
                }
            };

            task.execute();
        }catch(Exception ex) {
            logger.logError(TAG, ex);
            Toast.makeText(activity, "Error launching Citrix Application", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes a fixed ICA session profile: UTF-8 input, one application server section named after
     * host, and 8-bit color at 1024x768 over TCP/IP. On an exception the trace is printed and the
     * file is still returned.
     */
    private static File generateICAFile(ISraLinkItem item, final String apd, final String host,
                                        final Activity activity) {

        File tempFile = createTempFile("avc", ".ica");
        if (tempFile == null) {
            return null;
        }

        try {
            PrintWriter out = new PrintWriter(tempFile, "UTF-8");

            out.println("[Encoding]");
            out.println("InputEncoding=UTF8");
            out.println("[WFClient]");
            out.println("RemoveICAFile=yes");
            out.println("Version=2");
            out.println("TransportReconnectEnabled=Off");
            out.println("ClientName=Android");
            out.println("[ApplicationServers]");
            // host appears three times, as the server list entry, as its section header and as the
            // Address value, so all three must match.
            out.println(host + "=");
            out.println("[" + host + "]");
            out.println("Address=" + host);
            out.println("DesiredColor=8");
            out.println("DesiredHRES=1024");
            out.println("DesiredVRES=768");
            out.println("TransportDriver=TCP/IP");
            out.println("WinStationDriver=ICA 3.0");
            out.println("AutologonAllowed=ON");
            out.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tempFile;
    }

    /**
     * Passes host through Uri.parse as the intent data for a fixed SSH activity. A non-empty
     * password is added under a package-specific extra key.
     */
    public static void launchTermius(final String host, final String password,
                                     final Activity activity) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setComponent(new ComponentName("com.server.auditor.ssh.client", "com.server.auditor.ssh.client.navigation.MainActivity"));
            i.setData(Uri.parse(host));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            if (password != null && ! password.isEmpty()) {
                i.putExtra("com.serverauditor.password", password);
            }
            try {
                activity.startActivity(i);
            } catch (android.content.ActivityNotFoundException anfe) {
                Toast.makeText(activity, String.format(activity.getString(R.string.missing_app), activity.getString(R.string.termius ), Util.getAppStoreName(activity)), Toast.LENGTH_SHORT).show();
            }
        }catch(Exception ex) {
            logger.logError(TAG, ex);
            Toast.makeText(activity, "Error launching SSH Application", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Follows the same pattern as launchTermius, with a different fixed activity and no password
     * extra.
     */
    public static void launchJuiceSSH(final String host, final Activity activity) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setComponent(new ComponentName("com.sonelli.juicessh", "com.sonelli.juicessh.activities.TerminalEmulatorActivity"));
            i.setData(Uri.parse(host));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            try {
                activity.startActivity(i);
            } catch (android.content.ActivityNotFoundException anfe) {
                Toast.makeText(activity, String.format(activity.getString(R.string.missing_app), activity.getString(R.string.juicessh), Util.getAppStoreName(activity)), Toast.LENGTH_SHORT).show();
            }
        }catch(Exception ex) {
            logger.logError(TAG, ex);
            Toast.makeText(activity, "Error launching SSH Application", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The dialog receives the URI's authority as address and its fragment as name. A URI with user
     * info, or with a scheme other than ssh, goes straight to the terminal activity below.
     */
    public static void launchConnectBot(final String host, final Activity activity) {

        // ssh addresses without a user name ask the user for one first
        Uri uri = Uri.parse(host);
        if ("ssh".equals(uri.getScheme()) && uri.getUserInfo() == null) {
            Bundle args = new Bundle();
            args.putString("address", uri.getAuthority());
            args.putString("name", uri.getFragment());
            SraBookmarkHandler.showUsernameDialog(activity, args);
            return;
        }

        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setComponent(new ComponentName("org.connectbot", "org.connectbot.ConsoleActivity"));
            i.setData(Uri.parse(host));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            try {
                activity.startActivity(i);
            } catch (android.content.ActivityNotFoundException anfe) {
                Toast.makeText(activity, String.format(activity.getString(R.string.missing_app), activity.getString(R.string.connectbot), Util.getAppStoreName(activity)), Toast.LENGTH_SHORT).show();
            }
        }catch(Exception ex) {
            logger.logError(TAG, ex);
            Toast.makeText(activity, "Error launching SSH Application", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds title, message and password=false to the caller's Bundle, which is changed in place. It
     * then shows a UserInputDialog built with the SraWorkplaceClient instance, using the platform
     * fragment manager and the tag UserInputDialog.
     */
    private static void showUsernameDialog(Activity activity, Bundle args) {
        final String heading = activity.getString(R.string.ssh_username_title);
        final String message = activity.getString(R.string.ssh_username_message);
        args.putString("title", heading);
        args.putString("message", message);
        args.putBoolean("password", false);
        UserInputDialog dialog = UserInputDialog.newInstance(SraWorkplaceClient.getInstance(), args);
        dialog.show(activity.getFragmentManager(), "UserInputDialog");
    }

    /**
     * Same as showUsernameDialog, but the password flag is true and the caller's notice becomes
     * the message text.
     */
    private static void showPasswordDialog(Activity activity, Bundle args, String notice) {
        final String heading = activity.getString(R.string.vnc_password_title);
        final String message = notice;
        args.putString("title", heading);
        args.putString("message", message);
        args.putBoolean("password", true);
        UserInputDialog dialog = UserInputDialog.newInstance(SraWorkplaceClient.getInstance(), args);
        dialog.show(activity.getFragmentManager(), "UserInputDialog");
    }


}
