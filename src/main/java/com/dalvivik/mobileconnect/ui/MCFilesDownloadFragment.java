/*
 * Runs a single remote file transfer in the background and shows its progress. The activity calls
 * startLoading with a parameter bundle. The fragment copies those values into fields and posts a
 * start message to uiHandler on the main thread. The handler cancels any earlier task, resets the
 * progress views, and starts either the base task or its Av subclass, chosen by the app type in
 * msg.arg1. A download first fetches a permission policy. It then serves the file from the
 * encrypted cache or streams it from the server into a plain temp file, plus an optional encrypted
 * cache copy. An upload checks the remote side (or deletes the remote file), hashes the file if
 * needed, POSTs the content, and may poll for a scan verdict every 30 seconds. Worker threads
 * update views only through uiHandler messages, and each end path calls finishLoading.
 */
package com.dalvivik.mobileconnect.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalvivik.mobileconnect.MobileConnectApplication;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.mobileconnect.exception.UnsupportedPppModeException;
import com.dalvivik.mobileconnect.exception.WebApplicationFirewallException;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.ui.custom.MCFilesEntry;
import com.dalvivik.mobileconnect.util.AvX509TrustManager;
import com.dalvivik.mobileconnect.util.ByteUtil;
import com.dalvivik.mobileconnect.util.MCFilesHelper;
import com.dalvivik.mobileconnect.util.MCSSLSocketFactory;
import com.dalvivik.mobileconnect.util.Util;
import com.dalvivik.sra.service.SraHttpClientManager;
import com.dalvivik.workplace.ui.ConfirmDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the fragment contract the files activity drives: startLoading begins a transfer,
 * cancelLoading and finishLoading stop it, refresh restarts it, and clearFileList has nothing to
 * clear. All transfer state lives in the fields below and is shared with the inner AsyncTask
 * classes.
 */
public class MCFilesDownloadFragment extends Fragment implements MCFilesFragmentInterface {
    private static final String TAG = "MCFilesDownloadFragment";
    private final Logger mLogger = Logger.getInstance();
    private ProgressBar mProgressBar;
    private TextView mProgressLabel;
    private TextView mProgressDesc;
    /**
     * Remote path of the file being moved. It is passed as params[0] to each task, used as the key
     * for mAuth.insertAuth, and reported back through activity.finishLoading.
     */
    private String mCurrentFile;
    /**
     * Bundle given to startLoading. Task constructors read "server" from it, the Av requests read
     * "sessionId", and refresh reads "appType", so refresh must not run before startLoading.
     */
    private Bundle mParams;
    private String mBmId;
    private String mProtocol;
    /**
     * Compared with RAC_COPY_FROM to choose the download messages; any other value selects the
     * upload messages in start, cancel, finish and refresh.
     */
    private int mAction;
    /**
     * Expected file size from the bundle. It is sent to the tasks as a decimal string and parsed
     * back there; 0 when the bundle has no "file-size".
     */
    private long mSize;
    private long mTimestamp;
    /**
     * Local content Uri that uploadFile and calcSha256sum open through the activity's
     * ContentResolver; downloads never read it.
     */
    private Uri mFileUri;
    /**
     * Only the handler assigns these references, so at most one download and one upload task is
     * tracked at a time.
     */
    private DownloadFile mDownloadTask = null;
    private UploadFile mUploadTask = null;

    /**
     * Values of Message.what. The two START/STOP pairs drive task lifetime, and the last two only
     * change views.
     */
    private static final int UI_START_DOWNLOADING = 0;
    private static final int UI_STOP_DOWNLOADING = 1;
    private static final int UI_START_UPLOADING = 2;
    private static final int UI_STOP_UPLOADING = 3;
    private static final int UI_UPDATE_PROGRESS = 4;
    private static final int UI_UPDATE_TEXT = 5;

    /**
     * A Handler built without a Looper binds to the thread that constructs the fragment, normally
     * the main thread, so handleMessage may touch views while the tasks post to it from worker
     * threads.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            long size;
            long current;
            Bundle bundle;
            switch (msg.what) {
                case UI_START_DOWNLOADING:
                    mLogger.logDebug(TAG, "ui handler: UI_START_DOWNLOADING");
                    // Any earlier download is cancelled and dropped before a new one starts, so a
                    // second start message never leaves two downloads writing the same temp file.
                    if (mDownloadTask != null) {
                        mDownloadTask.cancel(true);
                        mDownloadTask = null;
                    }
                    mProgressBar.setProgress(0);
                    mProgressDesc.setText("");

                    // arg1 carries the app type that startLoading or refresh read from mParams.
                    // The matching value selects the Av subclasses, which build their own TLS
                    // setup and send the session cookie.
                    if (msg.arg1 == VPNConfiguration.AppType.SMA1000.value()) {
                        mDownloadTask = new AvDownloadFile();
                    }
                    else {
                        mDownloadTask = new DownloadFile();
                    }
                    // The argument order is path, size, timestamp, bookmark id.
                    // DownloadFile.doInBackground only reads the last three when all four are
                    // present.
                    mDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            mCurrentFile, String.valueOf(mSize), String.valueOf(mTimestamp), mBmId);
                    break;
                case UI_STOP_DOWNLOADING:
                    mLogger.logDebug(TAG, "ui handler: UI_STOP_DOWNLOADING");
                    if (mDownloadTask != null) {
                        mDownloadTask.cancel(true);
                        mDownloadTask = null;
                    }
                    mProgressBar.setProgress(0);
                    mProgressDesc.setText("");
                    break;
                case UI_START_UPLOADING:
                    mLogger.logDebug(TAG, "ui handler: UI_START_UPLOADING");
                    if (mUploadTask != null) {
                        mUploadTask.cancel(true);
                        mUploadTask = null;
                    }
                    mProgressBar.setProgress(0);
                    mProgressDesc.setText("");

                    // The same app-type switch as for downloads picks AvUploadFile or UploadFile.
                    if (msg.arg1 == VPNConfiguration.AppType.SMA1000.value()) {
                        mUploadTask = new AvUploadFile();
                    }
                    else {
                        mUploadTask = new UploadFile();
                    }
                    // The third argument is the resend flag taken from arg2: startLoading sends 0
                    // and refresh sends 1, and 1 makes doInBackground delete the remote file
                    // instead of checking it.
                    mUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            mCurrentFile, String.valueOf(mSize), String.valueOf(msg.arg2));
                    break;
                case UI_STOP_UPLOADING:
                    mLogger.logDebug(TAG, "ui handler: UI_STOP_UPLOADING");
                    if (mUploadTask != null) {
                        mUploadTask.cancel(true);
                        mUploadTask = null;
                    }
                    mProgressBar.setProgress(0);
                    mProgressDesc.setText("");
                    break;
                case UI_UPDATE_PROGRESS:
                    mLogger.logDebug(TAG, "ui handler: UI_UPDATE_PROGRESS");
                    bundle = msg.getData();
                    size = bundle.getLong("size");
                    current = bundle.getLong("current");
                    // Both values are formatted by MCFilesEntry.sizeToString, so the description
                    // reads current/total in the same units.
                    mProgressDesc.setText(MCFilesEntry.sizeToString(current) + "/" + MCFilesEntry.sizeToString(size));
                    // The percentage is computed in long before the cast; for example current 512
                    // and size 2048 gives 51200/2048 = 25. A size of 0 shows 0 instead of dividing
                    // by zero.
                    mProgressBar.setProgress((0 != size) ? (int) (current*100/size) : 0);
                    break;
                case UI_UPDATE_TEXT:
                    mLogger.logDebug(TAG, "ui handler: UI_UPDATE_TEXT");
                    bundle = msg.getData();
                    String label = bundle.getString("label");
                    // Each key is applied only when present. A sender can change the label alone,
                    // and the task steps send an empty description to clear the previous text.
                    if (label != null) {
                        mProgressLabel.setText(label);
                    }
                    String desc = bundle.getString("description");
                    if (desc != null) {
                        mProgressDesc.setText(desc);
                    }
                    break;
                default:
                    mLogger.logDebug(TAG, "ui handler default: " + msg.what);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setRetainInstance(true);
        View rootView = inflater.inflate(R.layout.mcf_downloading, container, false);

        mProgressBar = (ProgressBar)rootView.findViewById(R.id.mcf_progressbar);
        // Max of 100 matches the percentage computed in UI_UPDATE_PROGRESS.
        mProgressBar.setMax(100);
        mProgressLabel = rootView.findViewById(R.id.mcf_progress_label);
        mProgressDesc = rootView.findViewById(R.id.mcf_progress_description);

        View buttons = rootView.findViewById(R.id.mcf_download_buttons);
        Button cancelButton = buttons.findViewById(R.id.mcf_download_cancel_button);

        // Cancel stops the active task through the handler and then tells the activity that
        // loading is over.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishLoading();
            }
        });

        // The activity is asked to load the current file only when it reports it was not
        // recreated, so a retained fragment does not start the same transfer a second time.
        MCFilesActivity activity = (MCFilesActivity) getActivity();
        if (!activity.isRecreated()) {
            activity.loadCurrentFile();
        }

        return rootView;
    }

    @Override
    public void clearFileList() {
        // nothing to clear here
    }

    @Override
    public void startLoading(String currentFile, Bundle params) {
        // Every parameter is copied into fields before the start message is queued, because the
        // handler and the task constructors read these fields, not the bundle passed here.
        mCurrentFile = currentFile;
        mParams = params;
        mBmId = mParams.getString("bookmarkId");
        mProtocol = mParams.getString("protocol");
        mAction = mParams.getInt("file-action");
        mSize = mParams.getLong("file-size");
        mTimestamp = mParams.getLong("file-timestamp");
        // "file-uri" only matters for uploads; for downloads it may be absent and stays null.
        mFileUri = mParams.getParcelable("file-uri");

        // RAC_COPY_FROM means copy from the server (download); every other action uploads.
        int msg_type = (mAction == MCFilesActivity.RAC_COPY_FROM) ?
                UI_START_DOWNLOADING : UI_START_UPLOADING;
        // arg1 is the app type, defaulting to UNKNOWN so the base task classes are used, and arg2
        // is 0, meaning not a resend. Posting instead of starting directly runs task creation on
        // the handler's thread after any queued messages.
        uiHandler.sendMessageDelayed(uiHandler.obtainMessage(msg_type,
                mParams.getInt("appType", VPNConfiguration.AppType.UNKNOWN.value()), 0), 0);
    }

    @Override
    public void cancelLoading() {
        // Stops the task without notifying the activity. UploadFile uses it before showing the
        // replace dialog, so the dialog's choice decides whether a transfer restarts or finishes.
        int msg_type = (mAction == MCFilesActivity.RAC_COPY_FROM) ?
                UI_STOP_DOWNLOADING : UI_STOP_UPLOADING;
        uiHandler.sendEmptyMessage(msg_type);
    }

    /**
     * The ending path shared by the cancel button and every task callback: it stops the current
     * task and reports mCurrentFile to the activity.
     */
    public void finishLoading() {
        int msg_type = (mAction == MCFilesActivity.RAC_COPY_FROM) ?
                UI_STOP_DOWNLOADING : UI_STOP_UPLOADING;

        uiHandler.sendEmptyMessage(msg_type);
        MCFilesActivity activity = (MCFilesActivity)getActivity();
        // The activity may already be detached when a task finishes late, so the callback is
        // skipped then.
        if (activity != null) {
            activity.finishLoading(mCurrentFile);
        }
    }

    @Override
    public void refresh() {
        // Repeats startLoading with the stored parameters but sets arg2 to 1. For uploads this
        // marks a resend, so the remote copy is deleted before the new upload; the download path
        // ignores arg2.
        int msg_type = (mAction == MCFilesActivity.RAC_COPY_FROM) ?
                UI_START_DOWNLOADING : UI_START_UPLOADING;
        uiHandler.sendMessageDelayed(uiHandler.obtainMessage(msg_type,
                mParams.getInt("appType", VPNConfiguration.AppType.UNKNOWN.value()), 1), 0);
    }

    /**
     * Safe to call from doInBackground, because the handler applies the "label" and "description"
     * keys on its own thread.
     */
    private void setUiUpdateText(Bundle params) {
        Message msg = uiHandler.obtainMessage();
        msg.setData(params);
        msg.what = UI_UPDATE_TEXT;
        uiHandler.sendMessage(msg);
    }

    /**
     * Posts a bundle that must hold "size" and "current" longs for the UI_UPDATE_PROGRESS branch.
     */
    private void setUiUpdateProgress(Bundle params) {
        Message msg = uiHandler.obtainMessage();
        msg.setData(params);
        msg.what = UI_UPDATE_PROGRESS;
        uiHandler.sendMessage(msg);
    }

    /**
     * Null-safe close that ignores IOException. The finally blocks call it even after an explicit
     * close, which the Closeable contract makes a no-op.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // already closed or failed; nothing more to do
            }
        }
    }

    /**
     * Permission flags parsed from the server's policy JSON. allowCache is filled from the
     * "offline" key and controls whether an encrypted copy is kept on the device.
     */
    private static final class MCFilesPolicy {
        private final boolean allowOpenInApp;
        private final boolean allowCache;
        private final boolean allowCopy;
        private final boolean allowPrint;

        MCFilesPolicy(boolean allowOpenInApp, boolean allowCache, boolean allowCopy, boolean allowPrint) {
            this.allowOpenInApp = allowOpenInApp;
            this.allowCache = allowCache;
            this.allowCopy = allowCopy;
            this.allowPrint = allowPrint;
        }

        boolean allowOpenInApp() {
            return allowOpenInApp;
        }

        boolean allowCache() {
            return allowCache;
        }

        public boolean allowCopy() { return allowCopy; }

        public boolean allowPrint() { return allowPrint; }
    }

    /**
     * Download task. doInBackground returns a Bundle with "status", and on success "outputFile"
     * (the cache path or null) and "tempFile" (the plain copy to open). It returns null when the
     * policy denies the download, a step fails, or no body arrives.
     */
    private class DownloadFile extends AsyncTask<String, Integer, Bundle> {
        /**
         * The six placeholders are server, RAC number, bookmark id, protocol, encoded full path
         * and encoded file name. Arg1 is the protocol immediately followed by the encoded path.
         */
        private static final String DOWNLOAD_FILE = "https://%s/cgi-bin/sonicfiles?RacNumber=%s&bmId=%s&Arg1=%s%s&Arg2=%s";
        /**
         * The three placeholders are server, protocol and the slash-separated, per-segment-encoded
         * path built in fetchPolicy.
         */
        private static final String FETCH_POLICY = "https://%s/filePermissions/%s%s";
        private static final String MCFilePermissionKeyApps = "apps";
        private static final String MCFilePermissionKeyOffline = "offline";
        private static final String MCFilePermissionKeyPerms = "perms";
        private static final String MCFilePermissionKeyReason = "reason";
        private static final String MCFilePermissionKeyStatus = "status";
        private static final String MCFilePermissionKeyCopy = "copy";
        private static final String MCFilePermissionKeyPrint = "print";
        private static final String MCFilePermissionStatusSuccess = "success";
        /**
         * The bookmark id is sent Base64-encoded with NO_WRAP, so no line break can end up inside
         * the header value.
         */
        private static final String BOOKMARKID_HEADER = "X-Files-BookmarkId";

        protected String mServer;
        MCFilesAuth mAuth = null;

        /**
         * Runs on the handler's thread when the task is built, so the server is read from mParams
         * as it is at that moment.
         */
        DownloadFile() {
            mAuth = MCFilesAuth.getInstance();
            mServer = mParams.getString("server");
        }

        @Override
        protected Bundle doInBackground(String ...params) {
            mLogger.logDebug(TAG, "Fetching data: " + params[0]);
            Bundle result = null;
            try {
                long size = 0;
                long timestamp = 0;
                String bmId = "";

                // The handler always passes four strings. With fewer, size and timestamp stay 0
                // and the bookmark id stays empty.
                if (params.length > 3) {
                    size = Long.valueOf(params[1]);
                    timestamp = Long.valueOf(params[2]);
                    bmId = params[3];
                }
                // Takes the text after the last slash; a path without a slash gives lastIndexOf
                // -1, so the whole string becomes the name.
                String fileName = params[0].substring(params[0].lastIndexOf("/") + 1);

                // A null policy means the request failed or the server refused. No result bundle
                // is built, so onPostExecute only calls finishLoading after the toast.
                MCFilesPolicy filePolicy = fetchPolicy(params[0], bmId);
                if (filePolicy != null) {
                    if (filePolicy.allowOpenInApp()) {
                        // Asks the helper whether a cached copy exists for this name, size and
                        // timestamp. If so, the network download is skipped and the cache is
                        // decrypted into a temp file instead.
                        if (MCFilesHelper.isFileCached(getActivity(), fileName, size, timestamp)) {
                            String tempFilePath = decryptFile(fileName, size);
                            result = new Bundle();
                            result.putString("tempFile", tempFilePath);
                        } else {
                            // allowCache is passed through, so encryptFile writes the encrypted
                            // cache copy only when the policy allows offline storage.
                            result = fetchFile(params[0], size, timestamp, filePolicy.allowCache());
                        }
                    } else {
                        showToast(R.string.file_deny_open_in_app);
                    }

                    // Runs after the open step, so a cache copy left by an earlier download is
                    // removed whenever the current policy forbids offline storage.
                    if (!filePolicy.allowCache()) {
                        String cachePath = MCFilesHelper.getCacheFilePath(getActivity(), fileName);
                        File f = new File(cachePath);
                        if (f.exists()) {
                            f.delete();
                            mLogger.logDebug(TAG, "Cached file \"" + cachePath + "\" has been deleted due to policy.");
                        }
                    }
                } else {
                    showToast(R.string.file_error_policy);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Bundle result) {
            // The result is handled in this order: an auth challenge re-authenticates and returns
            // without finishLoading; a temp file is opened; anything else goes to showResponse. A
            // result without "status", as from the cache path, reads as 0.
            super.onPostExecute(result);
            if (result != null) {
                if (result.getInt("status") == MCFilesActivity.RES_NEED_AUTH) {
                    MCFilesAuth auth = MCFilesAuth.getInstance();
                    auth.getAndSetAuth();
                    return;
                } else {
                    // A missing tempFile also covers a 200 response where encryptFile found no
                    // storage space; the status is then passed to showResponse.
                    if (result.getString("tempFile") != null) {
                        MCFilesActivity activity = (MCFilesActivity) getActivity();
                        try {
                            MCFilesActivity.viewOrDownloadCachedFile(activity, result.getString("tempFile"));
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        ((MCFilesActivity)getActivity()).showResponse(result.getInt("status"), null);
                    }
                }
            }
            finishLoading();
        }

        @Override
        protected void onCancelled(Bundle result) {
            mLogger.logDebug(TAG, "MCFiles downloading cancelled.");
            // "outputFile" holds the cache path from encryptFile, so a cancelled download removes
            // the encrypted cache copy it was writing.
            if (result != null && result.getString("outputFile") != null) {
                File f = new File(result.getString("outputFile"));
                if (f.exists()) {
                    f.delete();
                    mLogger.logDebug(TAG, "Temporary file \"" + result.getString("outputFile") + "\" has been deleted.");
                }
            }
            finishLoading();
        }

        protected MCFilesPolicy fetchPolicy(String filePath, String bmId) throws IOException,
                UnsupportedPppModeException, WebApplicationFirewallException, JSONException,
                KeyManagementException, NoSuchAlgorithmException {

            // Removes the first two characters of filePath before the policy URL is built. A
            // shorter path throws here, and doInBackground turns that into a null result.
            filePath = filePath.substring(2);

            Bundle params = new Bundle();
            params.putString("label", getActivity() == null ? "" : getActivity().getString(R.string.file_checking_policies));
            params.putString("description", "");
            setUiUpdateText(params);
            String encodedPath = "";
            try {
                // Each segment is encoded separately so slashes stay separators. For example
                // "docs/a b.txt" becomes "/docs/a+b.txt"; StringTokenizer skips empty segments, so
                // "a//b" gives "/a/b".
                StringTokenizer st = new StringTokenizer(filePath, "/");
                while (st.hasMoreTokens()) {
                    encodedPath += "/" + URLEncoder.encode(st.nextToken(), "UTF-8");
                }
            } catch (NoSuchElementException e) {
                mLogger.logWarn(TAG, "error encoding policy url: " + filePath);
                return null;
            }

            String contentResponse = "";
            HttpsURLConnection httpsUrlConnection = null;

            String fetchUrl = String.format(FETCH_POLICY, mServer, mProtocol, encodedPath);
            httpsUrlConnection = SraHttpClientManager.initSSL(fetchUrl, mServer, null, null, true);
            httpsUrlConnection.setRequestProperty("Content-Type", "text/html; charset=utf-8");
            httpsUrlConnection.setRequestProperty("accept-charset", "UTF-8");
            // A read timeout of 120000 ms, two minutes; the same value is used by every request in
            // this class.
            httpsUrlConnection.setReadTimeout(120000);
            httpsUrlConnection.setRequestProperty(BOOKMARKID_HEADER,
                    Base64.encodeToString(bmId.getBytes("UTF-8"), Base64.NO_WRAP));
            try {
                // Credentials must be attached before getResponseCode, because that call sends the
                // request.
                mAuth.insertAuth(mCurrentFile, httpsUrlConnection);
                int status = httpsUrlConnection.getResponseCode();

                if (status == HttpURLConnection.HTTP_OK) {
                    contentResponse = SraHttpClientManager.readResponseContent(httpsUrlConnection);
                } else {
                    mLogger.logError(TAG, "Fetch policy failed, HTTP response: " + status);
                    return null;
                }
            } finally {
                SraHttpClientManager.clearHostnameCacheReference(httpsUrlConnection);
            }

            // A reply without "status", or a success reply missing any of the four "perms"
            // booleans, throws JSONException, which doInBackground turns into a null result.
            JSONObject response = new JSONObject(contentResponse);
            MCFilesPolicy filePolicy = null;

            if (response.getString(MCFilePermissionKeyStatus).equals(MCFilePermissionStatusSuccess)) {
                JSONObject perms = response.getJSONObject(MCFilePermissionKeyPerms);
                boolean allowOpenInApp = perms.getBoolean(MCFilePermissionKeyApps);
                boolean allowOnDevice = perms.getBoolean(MCFilePermissionKeyOffline);
                boolean allowCopy = perms.getBoolean(MCFilePermissionKeyCopy);
                boolean allowPrint = perms.getBoolean(MCFilePermissionKeyPrint);
                filePolicy = new MCFilesPolicy(allowOpenInApp, allowOnDevice, allowCopy, allowPrint);
            }
            else {
                // On a non-success status the server's "reason" text is shown both in the progress
                // description and as a toast, and null is returned.
                String reason = response.getString(MCFilePermissionKeyReason);

                Bundle resultBundle = new Bundle();
                resultBundle.putString("description", reason);
                setUiUpdateText(resultBundle);

                showToast(reason);
            }

            return filePolicy;
        }

        protected Bundle fetchFile(String filePath, long size, long timestamp,
                boolean cache) throws NoSuchAlgorithmException, InvalidKeySpecException,
                NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException,
                IOException, UnsupportedPppModeException, WebApplicationFirewallException,
                KeyManagementException {

            Bundle params = new Bundle();
            params.putString("label", getActivity() == null ? "" : getActivity().getString(R.string.file_downloading));
            params.putString("description", "");
            setUiUpdateText(params);

            String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);

            HttpsURLConnection httpsUrlConnection = null;

            // Unlike the policy URL, the whole path is encoded in one piece, so slashes become
            // %2F; for example "a/b c" becomes "a%2Fb+c".
            String fetchUrl = String.format(DOWNLOAD_FILE, mServer,
                    MCFilesActivity.RAC_COPY_FROM, mBmId, mProtocol,
                    URLEncoder.encode(filePath, "UTF-8"), URLEncoder.encode(fileName, "UTF-8"));
            httpsUrlConnection = SraHttpClientManager.initSSL(fetchUrl, mServer, null, null, true);
            httpsUrlConnection.setReadTimeout(120000);
            Bundle result = null;
            try {
                mAuth.insertAuth(mCurrentFile, httpsUrlConnection);
                int status = httpsUrlConnection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    // getContentLength returns -1 when the length is unknown. Only a positive
                    // length is streamed; otherwise a 200 response leaves result null.
                    long contentLength = httpsUrlConnection.getContentLength();
                    if (contentLength > 0) {
                        InputStream in = httpsUrlConnection.getInputStream();
                        // files[0] is the cache path (null when caching is off) and files[1] is
                        // the plain temp copy; both are null when storage is full.
                        String[] files = encryptFile(fileName, contentLength, in, size, timestamp, cache);

                        result = new Bundle();
                        result.putInt("status", status);
                        result.putString("outputFile", files[0]);
                        result.putString("tempFile", files[1]);
                    }
                } else {
                    mLogger.logError(TAG, "Fetch file failed, HTTP response: " + status);
                    result = new Bundle();
                    result.putInt("status", status);
                }
            } finally {
                SraHttpClientManager.clearHostnameCacheReference(httpsUrlConnection);
            }
            return result;
        }

        /**
         * Reads the network stream once and writes each chunk to both outputs: plain bytes to the
         * temp file and, when cache is true, encrypted bytes to the cache file. It returns
         * {cachePath, tempFilePath}.
         */
        String[] encryptFile(String fileName, long contentLength, InputStream in,
                long size, long timestamp, boolean cache) throws IOException,
                NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException,
                InvalidAlgorithmParameterException, InvalidKeySpecException {

            // The helper is given contentLength so it can refuse when there is not enough space;
            // null here means no temp file could be placed.
            String tempFilePath = MCFilesHelper.getTempFilePath(getActivity(), fileName, contentLength);
            if (tempFilePath == null) {
                mLogger.logError(TAG, "Unable to download the file \"" + fileName + "\", storage is full.");
                return new String[]{null, null};
            }
            OutputStream tempOut = new FileOutputStream(tempFilePath);

            String cachePath = null;
            FileOutputStream cacheOut = null;
            CipherOutputStream cipherCacheOut = null;
            try {
            if (cache) {
                cachePath = MCFilesHelper.getCacheFilePath(getActivity(), fileName);
                cacheOut = new FileOutputStream(cachePath);
                // The cipher is set up from the cache path characters, the expected size
                // (contentLength when size is 0) and the timestamp. decryptFile later passes only
                // the path characters.
                cipherCacheOut = MCFilesHelper.encryptOutputStream(cachePath.toCharArray(), size == 0 ? contentLength : size, timestamp, cacheOut);
                mLogger.logDebug(TAG, "Caching file: " + cachePath);
            }

            long total = 0;
            byte[] buffer = new byte[4096];
            int bytesRead = 0;
            Bundle params = new Bundle();
            // One bundle is reused for all progress messages: "size" is fixed to contentLength and
            // "current" is overwritten after each read of up to 4096 bytes.
            params.putLong("size", contentLength);

            // Cancellation is checked before each read. A cancelled task leaves the loop, closes
            // its streams and still returns both paths, so onCancelled can delete the cache file.
            while (isCancelled() == false) {
                bytesRead = in.read(buffer);
                if (bytesRead == -1)
                    break;
                total += bytesRead;

                params.putLong("current", total);
                Message msg = uiHandler.obtainMessage();
                msg.setData(params);
                msg.what = UI_UPDATE_PROGRESS;
                uiHandler.sendMessage(msg);

                if (cache && cipherCacheOut != null) {
                    cipherCacheOut.write(buffer, 0, bytesRead);
                }
                tempOut.write(buffer, 0, bytesRead);
            }

            // Closing the CipherOutputStream runs the cipher's final step, which writes the last
            // block; without it the cache file would end short.
            if (cache && cipherCacheOut != null) {
                cipherCacheOut.flush();
                cipherCacheOut.close();
            }

            tempOut.flush();
            tempOut.close();
            in.close();
            } finally {
                closeQuietly(cipherCacheOut);
                closeQuietly(cacheOut);
                closeQuietly(tempOut);
                closeQuietly(in);
            }

            return new String[]{cachePath, tempFilePath};
        }


        /**
         * doInBackground runs on a worker thread, so the toast is posted to the activity's UI
         * thread.
         */
        private void showToast(final String message) {
            final Activity act = getActivity();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(act, message, Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * Unlike the String variant, this one skips the toast when the fragment has no activity,
         * and shows it for LENGTH_LONG.
         */
        private void showToast(final int resId) {
            final Activity act = getActivity();
            if (act != null) {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(act, act.getString(resId), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        /**
         * The reverse of the cache write: it reads the encrypted cache file, decrypts it into a
         * new plain temp file, and returns that path, or null when storage is full.
         */
        private String decryptFile(String fileName, long size) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException, IOException {
            String tempFilePath = MCFilesHelper.getTempFilePath(getActivity(), fileName, size);
            if (tempFilePath == null) {
                mLogger.logError(TAG, "Unable to decrypt the cached file \"" + fileName + "\", storage is full.");
                return null;
            }
            OutputStream out = new FileOutputStream(tempFilePath);
            FileInputStream fin = null;
            try {
            mLogger.logDebug(TAG, "decrypting cache file: " + tempFilePath);
            String cacheFilePath = MCFilesHelper.getCacheFilePath(getActivity(), fileName);
            fin = new FileInputStream(cacheFilePath);
            CipherInputStream in = MCFilesHelper.decryptInputStream(cacheFilePath.toCharArray(), fin);

            long total = 0;
            byte[] buffer = new byte[8192];
            int bytesRead = 0;
            // progress is reported every fourth read and at the end
            int progressFrequency = 4;
            Bundle params = new Bundle();
            params.putLong("size", size);
            while (isCancelled() == false) {
                bytesRead = in.read(buffer);
                if (bytesRead == -1) {
                    break;
                }
                total += bytesRead;

                progressFrequency--;
                if (total == size || progressFrequency == 0) {
                    params.putLong("current", total);
                    Message msg = uiHandler.obtainMessage();
                    msg.setData(params);
                    msg.what = UI_UPDATE_PROGRESS;
                    uiHandler.sendMessage(msg);
                    progressFrequency = 4;
                }

                out.write(buffer, 0, bytesRead);
            }

            // The decrypting stream is closed before the output is flushed; fin is closed again in
            // finally, which has no further effect.
            in.close();
            out.flush();
            out.close();
            } finally {
                closeQuietly(fin);
                closeQuietly(out);
            }

            return tempFilePath;
        }
    }

    /**
     * Upload task. doInBackground checks the remote side (or deletes it on resend), hashes the
     * file when asked, uploads when allowed, and returns a Bundle with "status", "file-path",
     * "file-name" and "file-sha256sum", or null after an exception.
     */
    private class UploadFile extends AsyncTask<String, Integer, Bundle> {
        /**
         * The five placeholders are server, RAC number, the encoded directory or path after
         * "smb:", the encoded name, and a third argument that is the size or empty.
         */
        private static final String UPLOAD_FILE = "https://%s/cgi-bin/sonicfiles?RacNumber=%s&Arg1=smb:%s&Arg2=%s&Arg3=%s";

        protected String mServer;
        MCFilesAuth mAuth = null;

        UploadFile() {
            mAuth = MCFilesAuth.getInstance();
            mServer = mParams.getString("server");
        }

        @Override
        protected Bundle doInBackground(String ...params) {
            mLogger.logDebug(TAG, "Uploading data: " + params[0]);
            Bundle result = null;
            try {
                long size = 0;
                boolean resend = false;
                // The handler always sends three strings; the third is "1" only for refresh, which
                // marks a resend.
                if (params.length > 2) {
                    size = Long.parseLong(params[1]);
                    resend = Integer.parseInt(params[2]) == 1;
                }

                String fileName = params[0].substring(params[0].lastIndexOf("/") + 1);

                String sha256sum;
                // A resend deletes the remote file first, while a first attempt asks whether the
                // upload may proceed. The status from whichever request ran is then compared with
                // the activity's result codes.
                int status = resend ? deleteFile(params[0]) : checkOk(params[0], size, "");
                // When the server asks for a hash, the local content is hashed and the check is
                // repeated with the hash as Arg4.
                if (status == MCFilesActivity.RES_FILE_HASH_REQUIRED) {
                    sha256sum = calcSha256sum(mFileUri);
                    status = checkOk(params[0], size, sha256sum);
                }
                else {
                    sha256sum = null;
                }

                // The bytes are sent only when the check or delete returned RES_SUCCESS; any other
                // status is reported without uploading.
                if (status == MCFilesActivity.RES_SUCCESS) {
                    status = uploadFile(params[0], size);
                }
                // Scan polling needs the hash, so it is computed here if the hash-required branch
                // did not already compute it.
                if (status == MCFilesActivity.RES_FILE_SCAN_PENDING && sha256sum == null) {
                    sha256sum = calcSha256sum(mFileUri);
                }

                result = new Bundle();
                result.putInt("status", status);
                result.putString("file-path", params[0]);
                result.putString("file-name", fileName);
                // Kept so a later scan poll can name the same content. It is null unless the 811
                // branch ran or the status is 814.
                result.putString("file-sha256sum", sha256sum);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Bundle result) {
            super.onPostExecute(result);
            if (result != null) {
                // The remote file already exists. cancelLoading clears the task without notifying
                // the activity, then a dialog asks whether to replace the file: confirm calls
                // refresh (delete, then upload), and cancel calls finishLoading.
                if (result.getInt("status") == MCFilesActivity.RES_FILE_EXISTS) {
                    cancelLoading();

                    Bundle args = new Bundle();
                    args.putString("title", getString(R.string.file_replaceFile_title));
                    args.putString("message", String.format(getString(R.string.file_replaceFile_message), result.getString("file-name")));
                    args.putString("okButton", getString(R.string.common_ok));
                    args.putString("cancelButton", getString(R.string.common_cancel));
                    ConfirmDialog dialog = ConfirmDialog.newInstance(new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onConfirm(Bundle args) {
                            refresh();
                        }
                        @Override
                        public void onCancel(Bundle args) {
                            finishLoading();
                        }
                    }, args);
                    // The dialog is shown through the activity's framework FragmentManager, not
                    // this fragment's support manager.
                    dialog.show(getActivity().getFragmentManager(), "ConfirmDialog");
                }
                else if (result.getInt("status") == MCFilesActivity.RES_FILE_SCAN_PENDING)
                {
                    // A pending scan keeps the progress view open with a new label and skips
                    // finishLoading. The first poll runs after 30 seconds with a count of "10", so
                    // at most ten polls run.
                    Bundle params = new Bundle();
                    params.putString("label", getActivity().getString(R.string.file_scan_inprogress));
                    setUiUpdateText(params);

                    final String filePath = result.getString("file-path");
                    final String sha256sum = result.getString("file-sha256sum");

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() { new WaitForScanResult().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filePath, sha256sum, "10");
                        }
                    }, 30 * 1000);
                }
                else
                {
                    // Success finishes silently; any other status is shown together with the file
                    // name before finishing.
                    if (result.getInt("status") != MCFilesActivity.RES_SUCCESS) {
                        ((MCFilesActivity) getActivity()).showResponse(result.getInt("status"), result.getString("file-name"));
                    }
                    finishLoading();
                }
            }
            else {
                finishLoading();
            }
        }

        @Override
        protected void onCancelled(Bundle result) {
            mLogger.logDebug(TAG, "MCFiles uploading cancelled.");
            finishLoading();
        }

        /**
         * Streams the content Uri through SHA-256 in 8192-byte chunks and returns the hex digest.
         * Any exception returns "", which checkOk treats as no hash and does not append Arg4.
         */
        String calcSha256sum(Uri aFileUri) {
            String res = null;
            BufferedInputStream bis = null;
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                bis = new BufferedInputStream(getActivity().getContentResolver().openInputStream(aFileUri));
                int bytesRead;
                byte[] buffer = new byte[8192];
                while (isCancelled() == false) {
                    bytesRead = bis.read(buffer);
                    if (bytesRead == -1)
                        break;
                    digest.update(buffer, 0, bytesRead);
                }
                res = ByteUtil.toHexString(digest.digest());
                bis.close();
            }
            catch (Exception e) {
                mLogger.logError(TAG, e);
            }
            finally {
                closeQuietly(bis);
            }
            return res != null ? res : "";
        }

        /**
         * Sends RAC_DELETE_FILE for the full encoded path with empty Arg2 and Arg3. It returns the
         * HTTP code, -1 when getResponseCode throws, or 0 when an earlier step throws.
         */
        protected int deleteFile(String filePath) {
            Bundle params = new Bundle();
            params.putString("label", getActivity() == null ? "" : getActivity().getString(R.string.file_verifying_remote));
            params.putString("description", "");
            setUiUpdateText(params);

            int status = 0;
            HttpsURLConnection httpsUrlConnection = null;
            try {
                String encodedFilePath = URLEncoder.encode(filePath, "UTF-8");
                String encodedFileUrl = URLEncoder.encode("", "UTF-8");
                String fetchUrl = String.format(UPLOAD_FILE, mServer, MCFilesActivity.RAC_DELETE_FILE, encodedFilePath, encodedFileUrl, "");

                httpsUrlConnection = SraHttpClientManager.initSSL(fetchUrl, mServer, null, null, true);
                httpsUrlConnection.setRequestProperty("Content-Type", "text/html; charset=utf-8");
                httpsUrlConnection.setReadTimeout(120000);

                mAuth.insertAuth(mCurrentFile, httpsUrlConnection);

                mLogger.logDebug(TAG, "Sending request");
                try {
                    status = httpsUrlConnection.getResponseCode();
                    mLogger.logDebug(TAG, "Received params response");
                } catch (Exception e) {
                    status = -1;
                    e.printStackTrace();
                }
                SraHttpClientManager.clearHostnameCacheReference(httpsUrlConnection);
                if (status == HttpURLConnection.HTTP_OK) {
                }
                else {
                    mLogger.logError(TAG, "Delete file failed, HTTP response: " + status);
                }
            } catch (Exception e) {
                mLogger.logError(TAG, e);
            }
            return status;
        }

        /**
         * Asks the server whether the upload may go ahead. Arg1 is the directory part with its
         * trailing slash, Arg2 the name and Arg3 the size; for example "/share/dir/f.txt" gives
         * Arg1 "smb:%2Fshare%2Fdir%2F" and Arg2 "f.txt".
         */
        protected int checkOk(String filePath, long size, String sha256sum) {
            Bundle params = new Bundle();
            params.putString("label", getActivity() == null ? "" : getActivity().getString(R.string.file_verifying_remote));
            params.putString("description", "");
            setUiUpdateText(params);

            int status = 0;
            HttpsURLConnection httpsUrlConnection = null;
            try {
                String encodedUrlPath = URLEncoder.encode(filePath.substring(0, filePath.lastIndexOf("/") + 1), "UTF-8");
                String encodedFileName = URLEncoder.encode(filePath.substring(filePath.lastIndexOf("/") + 1), "UTF-8");
                String fetchUrl = String.format(UPLOAD_FILE, mServer, MCFilesActivity.RAC_CHECK_OK, encodedUrlPath, encodedFileName, size);
                // The hash is appended as Arg4 only when it is non-empty, so the first check and a
                // failed hash both omit it.
                if (sha256sum != null && !sha256sum.isEmpty()) {
                    fetchUrl += "&Arg4=" + sha256sum;
                }

                httpsUrlConnection = SraHttpClientManager.initSSL(fetchUrl, mServer, null, null, true);
                httpsUrlConnection.setRequestProperty("Content-Type", "text/html; charset=utf-8");
                httpsUrlConnection.setReadTimeout(120000);

                mAuth.insertAuth(mCurrentFile, httpsUrlConnection);

                mLogger.logDebug(TAG, "Sending request");
                try {
                    status = httpsUrlConnection.getResponseCode();
                    mLogger.logDebug(TAG, "Received params response");
                } catch (Exception e) {
                    // A failure to read the response becomes -1, which matches none of the
                    // activity's result codes, so doInBackground reports it.
                    status = -1;
                    e.printStackTrace();
                }
                SraHttpClientManager.clearHostnameCacheReference(httpsUrlConnection);
                if (status == HttpURLConnection.HTTP_OK) {
                } else {
                    mLogger.logError(TAG, "Verify remote failed, HTTP response: " + status);
                }
            } catch (Exception e) {
                mLogger.logError(TAG, e);
            }
            return status;
        }

        /**
         * POSTs the local content to the same directory and name layout as checkOk. It returns the
         * HTTP code, -1 when the response cannot be read, or 0 when an earlier step throws.
         */
        protected int uploadFile(String filePath, long size) {
            Bundle params = new Bundle();
            params.putString("label", getActivity() == null ? "" : getActivity().getString(R.string.file_uploading));
            params.putString("description", "");
            setUiUpdateText(params);

            int status = 0;
            HttpsURLConnection httpsUrlConnection = null;
            BufferedInputStream in = null;
            BufferedOutputStream os = null;
            try {
                String encodedUrlPath = URLEncoder.encode(filePath.substring(0, filePath.lastIndexOf("/") + 1), "UTF-8");
                String encodedFileName = URLEncoder.encode(filePath.substring(filePath.lastIndexOf("/") + 1), "UTF-8");
                String fetchUrl = String.format(UPLOAD_FILE, mServer, MCFilesActivity.RAC_COPY_TO, encodedUrlPath, encodedFileName, size);

                httpsUrlConnection = SraHttpClientManager.initSSL(fetchUrl, mServer, null, null, true);
                httpsUrlConnection.setDoInput(true);
                httpsUrlConnection.setDoOutput(true);

                httpsUrlConnection.setRequestMethod("POST");
                // Fixed-length streaming sends the body without buffering it all; the connection
                // holds the request to exactly size bytes, so size must equal the content length
                // behind mFileUri.
                httpsUrlConnection.setFixedLengthStreamingMode(size);
                httpsUrlConnection.setRequestProperty("Content-Length", Long.toString(size));
                httpsUrlConnection.setRequestProperty("Content-Type", "application/octet-stream");
                httpsUrlConnection.setReadTimeout(120000);

                mAuth.insertAuth(mCurrentFile, httpsUrlConnection);

                // getOutputStream connects and sends the headers, so every request property must
                // be set before this line.
                os = new BufferedOutputStream(httpsUrlConnection.getOutputStream());
                in = new BufferedInputStream(getActivity().getContentResolver().openInputStream(mFileUri));

                int bytesRead;
                long total = 0;
                byte[] buffer = new byte[4096];
                Bundle result = new Bundle();
                result.putLong("size", size);

                // Each chunk of up to 4096 bytes posts a progress update and is then written to
                // the socket buffer; the loop also stops on cancellation.
                while (isCancelled() == false) {
                    bytesRead = in.read(buffer);
                    if (bytesRead == -1)
                        break;
                    total += bytesRead;

                    result.putLong("current", total);
                    setUiUpdateProgress(result);

                    os.write(buffer, 0, bytesRead);
                }

                if (isCancelled()) {
                    os.write(0xFF);
                }
                os.flush();

                try {
                    // The status is read only after the body is flushed, because the server
                    // answers once the whole body has arrived.
                    status = httpsUrlConnection.getResponseCode();
                    mLogger.logDebug(TAG, "Received params response");
                } catch (Exception e) {
                    status = -1;
                    e.printStackTrace();
                }
                SraHttpClientManager.clearHostnameCacheReference(httpsUrlConnection);

                if (status == HttpURLConnection.HTTP_OK) {
                } else {
                    mLogger.logError(TAG, "Upload file failed, HTTP response: " + status);
                }

                in.close();
                os.close();

            } catch (Exception e) {
                mLogger.logError(TAG, e);
            } finally {
                closeQuietly(in);
                closeQuietly(os);
            }
            return status;
        }
    }

    /**
     * Download variant that skips the policy request and sends the download over its own TLS setup
     * with a session cookie and a user agent; the URL carries no bookmark id.
     */
    private class AvDownloadFile extends DownloadFile {
        private static final String DOWNLOAD_FILE = "https://%s/cgi-bin/sonicfiles?RacNumber=%s&Arg1=smb:%s&Arg2=%s";

        AvDownloadFile() {
            super();
        }

        @Override
        protected MCFilesPolicy fetchPolicy(String filePath, String bmId)
        {
            // All four permissions are granted, so doInBackground always takes the open-in-app
            // path and keeps a cached copy.
            return new MCFilesPolicy(true, true, true, true);
        }

        @Override
        protected Bundle fetchFile(String filePath, long size, long timestamp,
                                   boolean cache) {

            Bundle params = new Bundle();
            params.putString("label", getActivity() == null ? "" : getActivity().getString(R.string.file_downloading));
            params.putString("description", "");
            setUiUpdateText(params);

            try {
                String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                String encodedFilePath = URLEncoder.encode(filePath, "UTF-8");
                String encodedFileUrl = URLEncoder.encode(fileName, "UTF-8");

                // Placeholders are server, RAC number, the encoded full path after "smb:", and the
                // encoded name.
                String fetchUrl = String.format(DOWNLOAD_FILE, mServer, MCFilesActivity.RAC_COPY_FROM, encodedFilePath, encodedFileUrl);
                HttpsURLConnection conn = (HttpsURLConnection)(new URL(fetchUrl)).openConnection();

                // TLS is set up by initSsl from the application trust store, not through
                // SraHttpClientManager.
                initSsl(conn);
                conn.setUseCaches(false);
                conn.setReadTimeout(120000);
                // The session id from the start parameters is sent as the EXTRAWEB_ID cookie; the
                // other Av requests send the same cookie.
                conn.setRequestProperty("Cookie", "EXTRAWEB_ID="+mParams.getString("sessionId"));
                conn.setRequestProperty("User-Agent", Util.getUserAgentString());
                mAuth.insertAuth(mCurrentFile, conn);

                int status = conn.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    long contentLength = conn.getContentLength();
                    if (contentLength > 0) {
                        InputStream in = conn.getInputStream();
                        String[] files = encryptFile(fileName, contentLength, in, size, timestamp, cache);

                        Bundle result = new Bundle();
                        result.putInt("status", status);
                        result.putString("outputFile", files[0]);
                        result.putString("tempFile", files[1]);
                        return result;
                    }
                } else {
                    mLogger.logError(TAG, "Download file failed, HTTP response: " + status);
                    Bundle result = new Bundle();
                    result.putInt("status", status);
                    return result;
                }
            }
            catch (Exception e) {
                mLogger.logError(TAG, e);
            }

            // Reached after a 200 response with no positive content length, or after an exception;
            // doInBackground then has no result.
            return null;
        }
    }

    /**
     * Upload variant that overrides the delete, check and upload requests with its own TLS setup
     * and session cookie. doInBackground and the scan polling are inherited unchanged.
     */
    private class AvUploadFile extends UploadFile {
        private static final String UPLOAD_FILE = "https://%s/cgi-bin/sonicfiles?RacNumber=%s&Arg1=smb:%s&Arg2=%s&Arg3=%s";

        AvUploadFile() {
            super();
        }

        @Override
        protected int deleteFile(String filePath) {
            Bundle params = new Bundle();
            params.putString("label", getActivity() == null ? "" : getActivity().getString(R.string.file_verifying_remote));
            params.putString("description", "");
            setUiUpdateText(params);

            // There is no -1 branch here: a failure while reading the response leaves status at 0
            // through the outer catch.
            int status = 0;
            try {
                String encodedFilePath = URLEncoder.encode(filePath, "UTF-8");
                String encodedFileUrl = URLEncoder.encode("", "UTF-8");
                String fetchUrl = String.format(UPLOAD_FILE, mServer, MCFilesActivity.RAC_DELETE_FILE, encodedFilePath, encodedFileUrl, "");

                HttpsURLConnection conn = (HttpsURLConnection)(new URL(fetchUrl)).openConnection();

                initSsl(conn);
                conn.setUseCaches(false);
                conn.setRequestProperty("Cookie", "EXTRAWEB_ID="+mParams.getString("sessionId"));
                conn.setRequestProperty("User-Agent", Util.getUserAgentString());
                mAuth.insertAuth(mCurrentFile, conn);

                status = conn.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                } else {
                    mLogger.logError(TAG, "Delete file failed, HTTP response: " + status);
                }
            }
            catch (Exception e) {
                mLogger.logError(TAG, e);
            }

            return status;
        }

        @Override
        protected int checkOk(String filePath, long size, String sha256sum) {
            Bundle params = new Bundle();
            params.putString("label", getActivity() == null ? "" : getActivity().getString(R.string.file_verifying_remote));
            params.putString("description", "");
            setUiUpdateText(params);

            int status = 0;
            try {
                String encodedUrlPath = URLEncoder.encode(filePath.substring(0, filePath.lastIndexOf("/") + 1), "UTF-8");
                String encodedFileName = URLEncoder.encode(filePath.substring(filePath.lastIndexOf("/") + 1), "UTF-8");
                // String.format ignores arguments beyond the five placeholders, so the hash
                // reaches the URL only through the Arg4 append below.
                String fetchUrl = String.format(UPLOAD_FILE, mServer, MCFilesActivity.RAC_CHECK_OK, encodedUrlPath, encodedFileName, size, sha256sum);
                if (sha256sum != null && !sha256sum.isEmpty()) {
                    fetchUrl += "&Arg4=" + sha256sum;
                }

                HttpsURLConnection conn = (HttpsURLConnection)(new URL(fetchUrl)).openConnection();

                initSsl(conn);
                conn.setUseCaches(false);
                conn.setRequestProperty("Cookie", "EXTRAWEB_ID="+mParams.getString("sessionId"));
                conn.setRequestProperty("User-Agent", Util.getUserAgentString());
                mAuth.insertAuth(mCurrentFile, conn);

                status = conn.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                } else {
                    mLogger.logError(TAG, "Verify remote failed, HTTP response: " + status);
                }
            }
            catch (Exception e) {
                mLogger.logError(TAG, e);
            }

            return status;
        }

        /**
         * Same body stream and progress reporting as the base uploadFile, but getResponseCode is
         * not wrapped separately, so a failure there leaves status 0.
         */
        @Override
        protected int uploadFile(String filePath, long size) {
            Bundle params = new Bundle();
            params.putString("label", getActivity() == null ? "" : getActivity().getString(R.string.file_uploading));
            params.putString("description", "");
            setUiUpdateText(params);

            int status = 0;
            BufferedOutputStream os = null;
            BufferedInputStream in = null;
            try {
                String encodedUrlPath = URLEncoder.encode(filePath.substring(0, filePath.lastIndexOf("/") + 1), "UTF-8");
                String encodedFileName = URLEncoder.encode(filePath.substring(filePath.lastIndexOf("/") + 1), "UTF-8");
                String fetchUrl = String.format(UPLOAD_FILE, mServer, MCFilesActivity.RAC_COPY_TO, encodedUrlPath, encodedFileName, size);

                HttpsURLConnection conn = (HttpsURLConnection)(new URL(fetchUrl)).openConnection();

                initSsl(conn);
                conn.setUseCaches(false);

                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");

                conn.setFixedLengthStreamingMode(size);
                conn.setRequestProperty("Content-Length", Long.toString(size));
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                conn.setRequestProperty("Cookie", "EXTRAWEB_ID="+mParams.getString("sessionId"));
                conn.setRequestProperty("User-Agent", Util.getUserAgentString());
                mAuth.insertAuth(mCurrentFile, conn);

                os = new BufferedOutputStream(conn.getOutputStream());
                in = new BufferedInputStream(getActivity().getContentResolver().openInputStream(mFileUri));

                int bytesRead;
                long total = 0;
                byte[] buffer = new byte[4096];
                Bundle result = new Bundle();
                result.putLong("size", size);

                while (isCancelled() == false) {
                    bytesRead = in.read(buffer);
                    if (bytesRead == -1)
                        break;
                    total += bytesRead;

                    result.putLong("current", total);
                    setUiUpdateProgress(result);

                    os.write(buffer, 0, bytesRead);
                }

                if (isCancelled())
                {
                    os.write(0xFF);
                }
                os.flush();

                status = conn.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                } else {
                    mLogger.logError(TAG, "Upload file failed, HTTP response: " + status);
                }
                in.close();
                os.close();
            }
            catch (Exception e) {
                mLogger.logError(TAG, e);
            }
            finally {
                closeQuietly(in);
                closeQuietly(os);
            }

            return status;
        }
    }

    /**
     * One poll for the scan verdict of an uploaded file. The arguments are path, hash and
     * remaining count. onPostExecute schedules the next poll 30 seconds later while the server
     * still reports pending and polls remain.
     */
    private class WaitForScanResult extends AsyncTask<String, Integer, Bundle> {
        private static final String UPLOAD_FILE = "https://%s/cgi-bin/sonicfiles?RacNumber=%s&Arg1=smb:%s&Arg2=%s&Arg3=%s";
        MCFilesAuth mAuth = null;
        protected String mServer;

        WaitForScanResult() {
            mAuth = MCFilesAuth.getInstance();
            mServer = mParams.getString("server");
        }

        @Override
        protected Bundle doInBackground(String ...params) {
            mLogger.logDebug(TAG, "Checking for scan result: " + params[0]);
            Bundle result = null;
            try {
                Bundle paramsBundle = new Bundle();
                paramsBundle.putString("label", getActivity() == null ? "" : getActivity().getString(R.string.file_scan_inprogress));
                setUiUpdateText(paramsBundle);

                String urlPath = params[0].substring(0, params[0].lastIndexOf("/") + 1);
                String fileName = params[0].substring(params[0].lastIndexOf("/") + 1);
                String sha256sum = params[1];
                String countStr = params[2];
                int counter = Integer.parseInt(countStr);

                String encodedUrlPath = URLEncoder.encode(urlPath, "UTF-8");
                String encodedFileName = URLEncoder.encode(fileName, "UTF-8");

                // Arg3 carries the hash here instead of the size, so the server can name the
                // content that was scanned.
                String fetchUrl = String.format(UPLOAD_FILE, mServer, MCFilesActivity.RAC_CAPTURE_GET_FILE_VERDICT , encodedUrlPath, encodedFileName, sha256sum);
                // The count drops from 10 to 1, so Arg4=1 is sent only on the last allowed poll.
                if (counter == 1) {
                    fetchUrl += "&Arg4=" + counter;
                }

                HttpsURLConnection conn = (HttpsURLConnection)(new URL(fetchUrl)).openConnection();

                // This request always uses initSsl and the session cookie, whichever app type
                // started the upload.
                initSsl(conn);
                conn.setUseCaches(false);
                conn.setRequestProperty("Cookie", "EXTRAWEB_ID="+mParams.getString("sessionId"));
                conn.setRequestProperty("User-Agent", Util.getUserAgentString());
                // Authentication is keyed by the path passed to the task, which UploadFile took
                // from its own params[0].
                mAuth.insertAuth(params[0], conn);

                int status = conn.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                } else {
                    mLogger.logError(TAG, "Scan result failed, HTTP response: " + status);
                }

                result = new Bundle();
                result.putInt("status", status);
                result.putString("file-path", params[0]);
                result.putString("file-name", fileName);
                result.putString("file-sha256sum", sha256sum);
                result.putInt("count", counter);
            } catch (Exception e) {
                mLogger.logError(TAG, e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Bundle result) {
            super.onPostExecute(result);
            if (result != null) {
                int count = result.getInt("count");
                // The pre-decrement spends one poll. A pending reply with count 10 schedules count
                // 9, and so on; at count 1, --count gives 0, so the else branch reports the
                // still-pending status and finishes after ten polls.
                if (result.getInt("status") == MCFilesActivity.RES_FILE_SCAN_PENDING && --count > 0) {
                    final String filePath = result.getString("file-path");
                    final String sha256sum = result.getString("file-sha256sum");
                    final String countStr = Integer.toString(count);

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new WaitForScanResult().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                    filePath, sha256sum, countStr);
                        }
                    }, 30 * 1000);
                }
                else
                {
                    // A final non-success status, including one still pending after the last poll,
                    // is shown with the file name before loading ends.
                    if (result.getInt("status") != MCFilesActivity.RES_SUCCESS) {
                        ((MCFilesActivity) getActivity()).showResponse(result.getInt("status"), result.getString("file-name"));
                    }
                    finishLoading();
                }
            }
            else {
                finishLoading();
            }
        }

        @Override
        protected void onCancelled(Bundle result) {
            // Cancelling a poll ends the loading; a poll that is already scheduled but not yet
            // started still runs.
            mLogger.logDebug(TAG, "MCFiles uploading cancelled.");
            finishLoading();
        }
    }

    /**
     * Builds a new TLS context for each connection, using a trust manager built from the
     * application's trust store and a fresh SecureRandom, and installs it through
     * MCSSLSocketFactory. Requires the fragment to be attached, since it reads getContext().
     */
    protected void initSsl(HttpsURLConnection conn) throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext ctx = SSLContext.getInstance("TLS");
        Context appCtx = getContext().getApplicationContext();
        final AvX509TrustManager tm = new AvX509TrustManager(((MobileConnectApplication)appCtx).getTrustStore());
        ctx.init(null, new TrustManager[] {tm}, new SecureRandom());
        MCSSLSocketFactory sslSocketFactory = new MCSSLSocketFactory(ctx);
        conn.setSSLSocketFactory(sslSocketFactory);
        // The same AvX509TrustManager instance serves as the hostname verifier, so both
        // certificate and hostname checks go through it.
        conn.setHostnameVerifier(tm);
    }
}
