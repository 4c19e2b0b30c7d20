/*
 * Runs a two-page ViewPager, with a browser page and a download page, for moving through remote
 * file shares, keeping the current URL, root URL and connection parameters in fields. Intent
 * extras are normalised into those fields by handleParams. startLoading then merges the connection
 * parameters into an extras Bundle and picks a page and fragment from its "file-action" value.
 * Back navigation cuts the current URL by one segment and either reloads that folder or returns to
 * the browser page, and it finishes the activity once the root is reached. Static helpers map file
 * extensions to MIME types, check whether any app can view a type, and open cached files through
 * the provider URI or copy them into Downloads. State survives recreation through the
 * instance-state Bundle under fixed keys.
 */
package com.dalvivik.mobileconnect.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.ui.custom.MCFilesEntry;
import com.dalvivik.mobileconnect.util.MCFilesHelper;
import com.dalvivik.mobileconnect.util.MCFilesProvider;
import com.dalvivik.workplace.ui.ConfirmDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class MCFilesActivity extends AppCompatActivity implements MCFilesFragmentListener
{
    private static final String TAG = "MCFilesActivity";
    private static final Logger mLogger = Logger.getInstance();
    /**
     * Action codes; in this class only RAC_FILE_LIST, RAC_COPY_FROM and RAC_COPY_TO are read, as
     * values of the "file-action" extra that chooses the page in startLoading and goBack.
     */
    public static final int RAC_NEW_FOLDER = 9;
    public static final int RAC_DELETE_FILE = 12;
    public static final int RAC_DELETE_FOLDER = 13;
    public static final int RAC_RENAME = 14;
    public static final int RAC_FILE_LIST = 16;
    public static final int RAC_COPY_FROM = 25;
    public static final int RAC_COPY_TO = 36;
    public static final int RAC_CHECK_OK = 31;
    public static final int RAC_CAPTURE_GET_FILE_VERDICT = 51;

    /**
     * Response codes; showResponse turns them into user messages, and any code it has no case for
     * is shown as its number.
     */
    public static final int RES_SUCCESS = 200;
    public static final int RES_TIMER_EXPIRED = 408;
    public static final int RES_DIR_NOT_EMPTY = 807;
    public static final int RES_FILE_EXISTS = 409;
    public static final int RES_GATEWAY_TIMEOUT = 504;
    public static final int RES_SERVER_WARNING = 510;
    public static final int RES_SERVER_ERROR = 500;
    public static final int RES_ERROR = 999;
    public static final int RES_RAC_INVALID = 998;
    public static final int RES_SESSION_INVALID = 808;
    public static final int RES_FILE_NOT_FOUND = 404;
    public static final int RES_DOMAIN_NOT_FOUND = 810;
    public static final int RES_NEED_AUTH = 401;
    public static final int RES_SERVER_LIMIT = 501;
    public static final int RES_FORBIDDEN = 403;
    public static final int RES_NOT_DIRECTORY = 809;
    public static final int RES_FILE_MAX_UPLOAD_SIZE = 413;
    public static final int RES_CAPTURE_MAX_UPLOAD_SIZE = 815;
    public static final int RES_INSUFFICIENT_STORAGE = 507;
    public static final int RES_FILE_HASH_REQUIRED = 811;
    public static final int RES_FILE_SCAN_REJECTED = 812;
    public static final int RES_FILE_SCAN_INCOMPLETE = 813;
    public static final int RES_FILE_SCAN_PENDING = 814;

    private static final int FILE_BROWSER_FRAGMENT_INDEX = 0;
    private static final int FILE_DOWNLOAD_FRAGMENT_INDEX = 1;

    /**
     * Static, so it is shared by every instance and outlives recreation; it maps a pager position
     * to the tag the fragment manager gave that page, filled in instantiateItem and read by
     * getFragment.
     */
    private static SparseArray<String> mFragmentTags = new SparseArray<String>();

    private boolean      mRecreated;
    private ViewPager    mViewPager;
    private MCFilesPagerAdapter mPageAdapter;
    private int          mCurrentIcon;
    private String       mCurrentTitle;
    private Bundle       mExtraLoadingParams;
    private String       mCurrentUrl;
    private String       mRootUrl;
    private String       mBookmarkId;
    private String       mProtocol;
    private int          mAppType;
    private String       mServer;
    private String       mSessionId;

    /**
     * Classifies a URL through MCFilesEntry; the result decides trailing-slash handling, titles,
     * icons and whether a path is loaded as a listing.
     */
    public static boolean isPathServer(String path)
    {
        return MCFilesEntry.isServer(path);
    }

    public static boolean isPathDirectory(String path)
    {
        return MCFilesEntry.isDirectory(path);
    }

    /**
     * Joins the lines without separators, so "a\nb" becomes "ab". If an IOException occurs, the
     * text read so far is returned, and the stream is closed in the finally block either way.
     */
    public static String convertStreamToString(java.io.InputStream is)
    {
        java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try
        {
            while ((line = reader.readLine()) != null)
            {
                sb.append(line);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Takes the text after the last dot and lowercases it, so "Report.PDF" is looked up as "pdf".
     * A name with no dot is looked up with an empty extension, and the map returns null for
     * anything it does not know.
     */
    private static String getType(String filename)
    {
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        int extensionPos = filename.lastIndexOf(".");
        String extension = "";
        if (extensionPos >= 0)
            extension = filename.substring(extensionPos + 1);
        return mimeTypeMap.getMimeTypeFromExtension(extension.toLowerCase());
    }

    /**
     * A file counts as viewable only if its extension maps to a MIME type and at least one
     * activity answers ACTION_VIEW for that type under MATCH_DEFAULT_ONLY.
     */
    public static boolean isFileViewable(Context context, String filename)
    {
        final String mimeType = getType(filename);
        if (mimeType == null)
            return false;

        PackageManager packageManager = context.getPackageManager();
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        testIntent.setType(mimeType);
        List list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);

        if (list.size() > 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * A known MIME type other than application/zip is opened in place through viewCachedFile. Zip
     * files and files with an unknown type are copied into the shared Downloads collection
     * instead, always recorded with the MIME type application/zip.
     */
    public static void viewOrDownloadCachedFile(final Activity context, String path) throws IOException
    {
        String mimeType = getType(path);

        if (mimeType != null)
        {
            if (!mimeType.equals("application/zip"))
            {
                viewCachedFile(context, path);
                return;
            }
        }

        String recorded = MCFilesHelper.recordOpeningFile(path);

        // Takes the part after the last slash; a path with no slash gives lastIndexOf -1, so the
        // whole path is used.
        String filename = path.substring(path.lastIndexOf("/") + 1);
        // This is the same provider URI that viewCachedFile builds: the recorded path and the file
        // name are each URL-encoded and joined with a slash.
        Uri uri = Uri.parse(MCFilesProvider.CONTENT_URI +
                            URLEncoder.encode(recorded, "utf-8") + "/" +
                            URLEncoder.encode(filename, "utf-8"));

        // Копируем файл в Downloads
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "application/zip");
        // IS_PENDING set to 1 keeps the new Downloads entry hidden from other apps until it is
        // cleared after the copy. MediaStore.Downloads exists only from API level 29.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        Uri downloadUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);

        if (downloadUri != null)
        {
            try (InputStream is = resolver.openInputStream(uri);
                 OutputStream os = resolver.openOutputStream(downloadUri))
            {
                // openInputStream and openOutputStream can return null. Throwing here sends that
                // case into the catch below, so the empty Downloads row is removed.
                if (is == null || os == null)
                {
                    throw new IOException("Unable to open streams");
                }

                // Copies in 8192-byte chunks until read returns -1 at end of stream.
                byte[] buf = new byte[8192];
                int len;
                while ((len = is.read(buf)) != -1)
                {
                    os.write(buf, 0, len);
                }
                os.flush();
            }
            catch (IOException e)
            {
                // Deletes the half-written entry before rethrowing, so a failed copy leaves
                // nothing in Downloads.
                resolver.delete(downloadUri, null, null);
                throw e;
            }

            // Finalize the pending file
            values.clear();
            // Clearing IS_PENDING makes the finished file visible; this runs only after the copy
            // block has completed without an exception.
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(downloadUri, values, null, null);

            // The Toast is posted through runOnUiThread, so it is shown on the UI thread whichever
            // thread calls this method.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.file_saved_to_downloads, Toast.LENGTH_LONG).show();
                }
            });
        }
        else
        {
            throw new IOException("Failed to create Downloads file");
        }
    }

    /**
     * Records the cached path with MCFilesHelper and opens it with ACTION_VIEW through the
     * provider URI. The read-permission grant lets the receiving app read that URI. With a null
     * activity the intent is built but never started. A missing viewer app is logged and reported
     * in a Toast, while an encoding failure is only logged.
     */
    public static void viewCachedFile(Activity act, String path)
    {
        try
        {
            String recorded = MCFilesHelper.recordOpeningFile(path);
            String filename = path.substring(path.lastIndexOf("/") + 1);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MCFilesProvider.CONTENT_URI +
                                                                     URLEncoder.encode(recorded, "utf-8") + "/" +
                                                                     URLEncoder.encode(filename, "utf-8")));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (act != null)
                act.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            mLogger.logInfo(TAG, "Unable to view file " + path + ", no appropriate app found.");
            if (act != null)
            {
                act.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(act, R.string.file_no_app, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
        catch (UnsupportedEncodingException e)
        {
            mLogger.logInfo(TAG, "Unable to url encode file name: " + path);
        }
    }

    /**
     * Normalises the "url" extra to start with "//" and to use forward slashes. For example,
     * "srv\share\dir" becomes "srv/share/dir" and then "//srv/share/dir", "/x" becomes "//x", and
     * "srv" becomes "srv/" and then "//srv/". Without a "url" extra nothing at all is set,
     * including the connection fields.
     */
    private void handleParams(Bundle params)
    {
        if (params == null || params.getString("url") == null)
            return;

        String origUrl = params.getString("url").replace('\\', '/');
        if (!origUrl.contains("/"))
            origUrl += "/";
        if (!origUrl.startsWith("//"))
        {
            if (origUrl.startsWith("/"))
                mCurrentUrl = "/" + origUrl;
            else
                mCurrentUrl = "//" + origUrl;
        }
        else
        {
            mCurrentUrl = origUrl;
        }

        // mRootUrl is set only when the "root" flag is true. Server and directory paths get a
        // trailing slash first, so the later root comparison in goBack matches the
        // slash-terminated URLs produced when moving up a level.
        if (params.getBoolean("root"))
        {
            // normalize the path according to its type
            if (isPathServer(mCurrentUrl))
            {
                if (!mCurrentUrl.endsWith("/"))
                {
                    mCurrentUrl += "/";
                    mLogger.logDebug(TAG, "Normalizing Share Path " + origUrl);
                }
            }
            else if (isPathDirectory(mCurrentUrl))
            {
                if (!mCurrentUrl.endsWith("/"))
                {
                    mCurrentUrl += "/";
                    mLogger.logDebug(TAG, "Normalizing Folder Path " + origUrl);
                }
            }
            mRootUrl = mCurrentUrl;
        }

        mBookmarkId = params.getString("bookmarkId");
        mProtocol = params.getString("protocol");

        // The app type falls back to VPNConfiguration.AppType.UNKNOWN when the extra is missing.
        mAppType = params.getInt("appType", VPNConfiguration.AppType.UNKNOWN.value());
        mServer  = params.getString("server");
        mSessionId = params.getString("sessionId");
    }

    public String getCurrentUrl()
    {
        return mCurrentUrl;
    }

    /**
     * Most known codes swap msg for a fixed string. RES_DIR_NOT_EMPTY and RES_FILE_EXISTS keep the
     * caller's text. The scan codes insert msg into a format string. Every other code, including
     * RES_SUCCESS, shows only the number, so 401 appears as "401".
     */
    public void showResponse(int responseCode, String msg)
    {
        switch (responseCode)
        {
            case RES_SERVER_ERROR:
                msg = getString(R.string.file_server_error);
                break;
            case RES_ERROR:
                msg = getString(R.string.unknown_error);
                break;
            case RES_DIR_NOT_EMPTY:
            case RES_FILE_EXISTS:
                // the given message is shown as is
                break;
            case RES_SERVER_WARNING:
                msg = getString(R.string.server_warning);
                break;
            case RES_FILE_MAX_UPLOAD_SIZE:
                msg = getString(R.string.file_upload_exceeded);
                break;
            case RES_CAPTURE_MAX_UPLOAD_SIZE:
                msg = getString(R.string.file_size_exceeded_capture_limit);
                break;
            case RES_FORBIDDEN:
                msg = getString(R.string.policy_denied);
                break;
            case RES_GATEWAY_TIMEOUT:
                msg = getString(R.string.gateway_timeout);
                break;
            case RES_TIMER_EXPIRED:
                msg = getString(R.string.time_expired);
                break;
            case RES_FILE_NOT_FOUND:
                msg = getString(R.string.invalid_request);
                break;
            case RES_INSUFFICIENT_STORAGE:
                msg = getString(R.string.insufficient_storage);
                break;
            case RES_FILE_SCAN_REJECTED:
                msg = getString(R.string.file_scan_rejected, msg);
                break;
            case RES_FILE_SCAN_INCOMPLETE:
            case RES_FILE_SCAN_PENDING:
                msg = getString(R.string.file_scan_incomplete, msg);
                break;
            default:
                msg = Integer.toString(responseCode);
                break;
        }
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mLogger.logDebug(TAG, "creating MCFilesActivity");
        // The layout must be set before initialisePaging, which looks up the pager view by id.
        super.setContentView(R.layout.mcf_main);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.fileicon_folder);
        }

        // Hands this activity to the MCFilesAuth singleton as its context on every creation,
        // including recreation.
        MCFilesAuth auth = MCFilesAuth.getInstance();
        auth.setContext(this);

        // A saved state means recreation. All fields are then restored from it and the intent
        // extras are ignored, which keeps the URL the user had reached rather than the one first
        // passed in.
        mRecreated = savedInstanceState != null;
        if (mRecreated)
        {
            mRootUrl = savedInstanceState.getString("root");
            mCurrentUrl = savedInstanceState.getString("current");
            mBookmarkId = savedInstanceState.getString("bookmarkId");
            mProtocol = savedInstanceState.getString("protocol");
            mExtraLoadingParams = savedInstanceState.getBundle("extras");
            mAppType = savedInstanceState.getInt("appType", VPNConfiguration.AppType.UNKNOWN.value());
            mServer = savedInstanceState.getString("server");
            mSessionId = savedInstanceState.getString("sessionId");
            mCurrentTitle = savedInstanceState.getString("title");
            mCurrentIcon = savedInstanceState.getInt("icon");
            if (actionBar != null)
            {
                actionBar.setTitle(mCurrentTitle);
                actionBar.setIcon(mCurrentIcon);
            }
        }
        else
        {
            Intent intent = getIntent();
            handleParams(intent.getExtras());

            // create cache file directory
            String dirStr = MCFilesHelper.getCacheDirectory(this);
            File dir = new File(dirStr);
            dir.mkdirs();
            mLogger.logDebug(TAG, "MCFiles cache file directory: " + dirStr);
        }

        initialisePaging();
    }

    /**
     * Only on a real finish, and not on a configuration change, is the loading in the visible
     * page's fragment cancelled and RESULT_OK set.
     */
    protected void onDestroy()
    {
        if (isFinishing())
        {
            getCurrentFragment().cancelLoading();
            setResult(Activity.RESULT_OK);
        }
        super.onDestroy();
    }

    public boolean isRecreated()
    {
        return mRecreated;
    }

    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate. The title and icon are saved so
        // the action bar can be restored without reloading.
        outState.putString("root", mRootUrl);
        outState.putString("current", mCurrentUrl);
        outState.putString("bookmarkId", mBookmarkId);
        outState.putString("protocol", mProtocol);
        outState.putBundle("extras", mExtraLoadingParams);
        outState.putInt("appType", mAppType);
        outState.putString("server", mServer);
        outState.putString("sessionId", mSessionId);
        outState.putString("title", mCurrentTitle);
        outState.putInt("icon", mCurrentIcon);
    }

    private void initialisePaging()
    {
        mPageAdapter = new MCFilesPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager)findViewById(R.id.mcf_pager);
        // A limit of 2 keeps both pages alive. Because the adapter has only two positions, neither
        // fragment is torn down while the other is shown.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(mPageAdapter);
        mPageAdapter.notifyDataSetChanged();
    }

    /**
     * Cancels the visible fragment's load, then finishes with RESULT_OK if the current URL equals
     * the root. Otherwise it moves one level up. A finished RAC_COPY_TO always forces the folder
     * to be reloaded, and file-action is reset to RAC_FILE_LIST so the next load is a plain
     * listing.
     */
    private void goBack(boolean isCurrentDirectory)
    {
        MCFilesFragmentInterface frag = getCurrentFragment();
        frag.cancelLoading();

        if (mRootUrl.equals(mCurrentUrl))
        {
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }

        boolean loadCurrentFolder = isCurrentDirectory;
        if (mExtraLoadingParams.getInt("file-action", RAC_FILE_LIST) == RAC_COPY_TO)
        {
            loadCurrentFolder = true;
        }
        mExtraLoadingParams.putInt("file-action", RAC_FILE_LIST);

        // Dropping the last two characters and then cutting after the last slash removes one
        // segment whether or not the URL ends with a slash. For example, "//srv/share/dir/" (16
        // chars) becomes "//srv/share/di" and then "//srv/share/", and "//srv/share/a.txt" also
        // becomes "//srv/share/".
        int lastChar = mCurrentUrl.length();
        mCurrentUrl = mCurrentUrl.substring(0, lastChar - 2);
        mCurrentUrl = mCurrentUrl.substring(0, mCurrentUrl.lastIndexOf("/") + 1);

        if (loadCurrentFolder)
        {
            // current view is directory or disk share list
            // the directory for 'paste' may be either
            if (isPathDirectory(mCurrentUrl) || isPathServer(mCurrentUrl))
            {
                frag.clearFileList();
            }
            startLoading(mCurrentUrl, mExtraLoadingParams);
        }
        else
        {
            // When the view being left was a file, the browser page still holds the parent
            // listing, so it is shown again without a reload.
            mViewPager.setCurrentItem(FILE_BROWSER_FRAGMENT_INDEX, false);
            setBarTitle(mCurrentUrl);
        }
    }

    /**
     * For servers and folders, a trailing slash is removed and the last segment becomes the title,
     * so "//srv/share/" gives "share". Files use their name and an icon chosen by MCFilesEntry.
     * Title and icon are kept in fields so onSaveInstanceState can store them.
     */
    private void setBarTitle(String url)
    {
        if (isPathServer(url))
        {
            if (url.endsWith("/"))
            {
                url = url.substring(0, url.length() - 1);
            }
            mCurrentTitle = url.substring(url.lastIndexOf("/") + 1);
            mCurrentIcon = R.drawable.fileicon_server;
        }
        else if (isPathDirectory(url))
        {
            if (url.endsWith("/"))
            {
                url = url.substring(0, url.length() - 1);
            }
            mCurrentTitle = url.substring(url.lastIndexOf("/") + 1);
            mCurrentIcon = R.drawable.fileicon_folder;
        }
        else
        {
            mCurrentTitle = url.substring(url.lastIndexOf("/") + 1);
            mCurrentIcon = MCFilesEntry.getIcon(url);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(mCurrentTitle);
            actionBar.setIcon(mCurrentIcon);
        }
    }

    /**
     * The current URL always equals itself, so this always goes up one level or finishes at the
     * root. super is not called, so the default back behaviour never runs.
     */
    public void onBackPressed()
    {
        finishLoading(mCurrentUrl);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The action-bar Up button behaves exactly like Back.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks up the fragment for the visible page by its recorded tag. It returns null when no tag
     * has been recorded for that position yet.
     */
    public MCFilesFragmentInterface getCurrentFragment()
    {
        return (MCFilesFragmentInterface)mPageAdapter.getFragment(mViewPager.getCurrentItem());
    }

    @Override
    public void loadCurrentFile()
    {
        // Reloads only when the current URL is a file, never a folder or server.
        if (!isPathDirectory(mCurrentUrl) && !isPathServer(mCurrentUrl))
        {
            startLoading(mCurrentUrl, mExtraLoadingParams);
        }
    }

    @Override
    public void loadCurrentFolder()
    {
        // The reverse check: reloads only when the current URL is a folder or server.
        if (!isPathDirectory(mCurrentUrl) && !isPathServer(mCurrentUrl))
            return;
        startLoading(mCurrentUrl, mExtraLoadingParams);
    }

    /**
     * A null path keeps the current URL. The given extras Bundle itself, or a new one, is stored
     * and has the connection parameters written into it, so the caller's Bundle is changed too.
     * The "file-action" value, defaulting to RAC_FILE_LIST, picks the page, and any other value
     * changes nothing but the fields.
     */
    @Override
    public void startLoading(String pathLater, Bundle extras)
    {
        // Update current URL only when provided.
        if (pathLater != null)
        {
            mCurrentUrl = pathLater;
        }
        mLogger.logInfo(TAG, "Loading File Path " + pathLater);

        mExtraLoadingParams = extras;
        if (mExtraLoadingParams == null)
            mExtraLoadingParams = new Bundle();

        mExtraLoadingParams.putString("bookmarkId", mBookmarkId);
        mExtraLoadingParams.putString("protocol", mProtocol);
        mExtraLoadingParams.putInt("appType", mAppType);
        mExtraLoadingParams.putString("server", mServer);
        mExtraLoadingParams.putString("sessionId", mSessionId);

        int fileAction = mExtraLoadingParams.getInt("file-action", RAC_FILE_LIST);
        switch(fileAction)
        {
            case RAC_FILE_LIST:
                // The page must be switched before getCurrentFragment, because the lookup uses the
                // pager's current item.
                mViewPager.setCurrentItem(FILE_BROWSER_FRAGMENT_INDEX, false);
                setBarTitle(mCurrentUrl);
                MCFilesFragmentInterface browseFragment = getCurrentFragment();
                browseFragment.startLoading(mCurrentUrl, mExtraLoadingParams);
                break;
            case RAC_COPY_FROM:
            {
                String csUrl  = mCurrentUrl;
                // Viewability is judged only from the extension of the last path segment.
                String csName = csUrl.substring(csUrl.lastIndexOf("/") + 1);
                if (isFileViewable(this, csName))
                {
                    mViewPager.setCurrentItem(FILE_DOWNLOAD_FRAGMENT_INDEX, false);
                    setBarTitle(mCurrentUrl);
                    MCFilesFragmentInterface dlFragment = getCurrentFragment();
                    dlFragment.startLoading(mCurrentUrl, mExtraLoadingParams);
                }
                else
                {
                    // no app can open this file type; let the user decide whether to try anyway
                    Bundle bundle = new Bundle();
                    bundle.putString("title", getString(R.string.file_browser_unsupport_file_title));
                    bundle.putString("message", getString(R.string.file_browser_unsupport_file_desc));
                    bundle.putString("okButton", getString(R.string.file_browser_try));
                    bundle.putString("cancelButton", getString(R.string.common_cancel));
                    ConfirmDialog.newInstance(new ConfirmDialog.ConfirmDialogListener()
                    {
                        @Override
                        public void onConfirm(Bundle args)
                        {
                            // Confirming takes the same download path as a viewable file.
                            // Cancelling goes back one level, as if the file had never been
                            // opened.
                            mViewPager.setCurrentItem(FILE_DOWNLOAD_FRAGMENT_INDEX, false);
                            setBarTitle(mCurrentUrl);
                            MCFilesFragmentInterface dlFragment = getCurrentFragment();
                            dlFragment.startLoading(mCurrentUrl, mExtraLoadingParams);
                        }

                        @Override
                        public void onCancel(Bundle args)
                        {
                            onBackPressed();
                        }
                    }, bundle).show(getFragmentManager(), "ConfirmDialog");
                }
                break;
            }
            case RAC_COPY_TO:
            {
                // RAC_COPY_TO is also handled by the download page, which receives the merged
                // extras.
                mViewPager.setCurrentItem(FILE_DOWNLOAD_FRAGMENT_INDEX, false);
                setBarTitle(mCurrentUrl);
                MCFilesFragmentInterface browseFragment2 = getCurrentFragment();
                browseFragment2.startLoading(mCurrentUrl, mExtraLoadingParams);
                break;
            }
        }
    }

    @Override
    public void finishLoading(String pathLater)
    {
        // Only a call for the current URL has any effect, so a late call for a path already left
        // is ignored. Folders and servers reload their parent, while files return to the browser
        // page.
        if (mCurrentUrl.equals(pathLater))
        {
            boolean loadCurrentFolder = isPathDirectory(mCurrentUrl) || isPathServer(mCurrentUrl);
            goBack(loadCurrentFolder);
        }
    }

    private class MCFilesPagerAdapter extends FragmentPagerAdapter
    {
        MCFilesPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        /**
         * Position 0 creates the browser fragment and position 1 the download fragment. Any other
         * position is logged and returns null.
         */
        @Override
        public Fragment getItem(int position)
        {
            Fragment newFragment = null;
            switch(position)
            {
                case FILE_BROWSER_FRAGMENT_INDEX:
                    newFragment = Fragment.instantiate(MCFilesActivity.this, MCFilesFragment.class.getName());
                    break;
                case FILE_DOWNLOAD_FRAGMENT_INDEX:
                    newFragment = Fragment.instantiate(MCFilesActivity.this, MCFilesDownloadFragment.class.getName());
                    break;
                default:
                    mLogger.logError(TAG, "MCFiles pager receive a invalid item position: " + position);
            }
            return newFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // super returns the fragment the manager already holds for this position, including
            // one restored after recreation. Recording its tag here is what lets getFragment find
            // it.
            Object fragment = super.instantiateItem(container, position);
            if (fragment instanceof Fragment)
            {
                String fragmentTag = ((Fragment)fragment).getTag();
                if (fragmentTag != null)
                {
                    mFragmentTags.put(position, fragmentTag);
                    mLogger.logDebug(TAG, "MCFiles fragment[" + position + "] tag: " + fragmentTag);
                }
            }
            return fragment;
        }

        Fragment getFragment(int position)
        {
            Fragment fragment = null;
            String tag = mFragmentTags.get(position);
            if (tag != null)
                fragment = getSupportFragmentManager().findFragmentByTag(tag);
            return fragment;
        }

        /**
         * Fixed at two pages, matching the two fragment indexes.
         */
        public int getCount()
        {
            return 2;
        }
    }
}
