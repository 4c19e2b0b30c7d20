/*
 * Shows a server page in a WebView with a session cookie taken from the intent extras, for a SAML
 * login, an mDuoRequest login, a logout or plain browsing. onCreate reads the extras, configures
 * the WebView and its clients, and loads the url. The WebViewClient watches each URL: it injects a
 * submit script, launches app links through WorkplaceClient, or closes the screen. The submit
 * script calls WebAppInterface.onSubmit, which reports the SAML response once through
 * SraVpnServiceManager; DuoAuthenticateTask instead polls for the second-factor result.
 * finishActivity clears mManualClose, so onDestroy can tell a close by code from a close by the
 * user, and only the latter stops the VPN service for a pending login.
 */
package com.dalvivik.workplace.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.dalvivik.mobileconnect.MobileConnectApplication;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.ui.SraVpnServiceManager;
import com.dalvivik.mobileconnect.util.AvX509TrustManager;
import com.dalvivik.mobileconnect.util.MCSSLSocketFactory;
import com.dalvivik.mobileconnect.util.Util;
import com.dalvivik.sra.service.SraVpnServiceStatus;
import com.dalvivik.workplace.engine.WorkplaceClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class SraBrowserActivity extends AppCompatActivity {

    private static final String TAG = "SraBrowserActivity";

    private final Logger mLogger = Logger.getInstance();

    private WebView mWebView;

    /**
     * Cookie header value from the extras; it is set for both the base URL and the start URL, sent
     * with downloads, and cleared in onDestroy.
     */
    private String mSessionCookie = null;
    /**
     * When set, stored cookies are removed before loading, the page cleanup script is not
     * injected, and back or a user close disconnects the VPN.
     */
    private boolean mSAMLRequest = false;
    private boolean mSAMLLogoutRequest = false;
    /**
     * Guard that lets onSubmit report at most once; onBackPressed also sets it, so a late script
     * call after backing out does nothing.
     */
    private boolean mSAMLResponse = false;
    /**
     * Stays true unless finishActivity runs, so onDestroy treats any other ending, such as back or
     * a system close, as the user closing the screen.
     */
    private boolean mManualClose = true;
    private boolean mDuoRequest = false;
    /**
     * Read by the polling loop in DuoAuthenticateTask on a background thread; back or a user close
     * sets it to stop polling and skip continueAuthentication.
     */
    private boolean mDuoAuthenticatedCancelled = false;

    /**
     * Submit script used only for UTM configurations; it calls the bridge's onSubmit and swallows
     * any error, such as the bridge being absent.
     */
    private static final String authString = "try { " +
                                                "window.Android.onSubmit(\"\");" +
                                              " } catch (ignored) {}";

    /**
     * Submit script used for every configuration type other than UTM.
     */
    private static final String smaAuthString = "try { " +
                                                    "window.Android.onSubmit(\"\");" +
                                                " } catch (ignored) {}";

    /**
     * Injected after each page load unless this is a SAML request: it whitens the background,
     * hides two elements by id, and rewrites each link whose href contains javascript:oc by
     * cutting off the first 15 characters and the last one. Each part has its own try, so a
     * missing element does not stop the link rewrite.
     */
    private static final String jsString = "try { " +
                                                "document.body.style.background=\"#fff\"; " +
                                                "document.getElementById('head_container').style.display = \"none\"; " +
                                                "document.getElementById('intranetAddressBar').style.display = \"none\";" +
                                            " } catch (ignored) {}" +
                                            " try { " +
                                                "for (var i=0; i<document.links.length; i++) {" +
                                                    "     var url = document.links[i].href;" +
                                                    "     if (url.indexOf(\"javascript:oc\")!=-1) {" +
                                                    "         url = url.substring(15, url.length-1);" +
                                                    "         document.links[i].href = url;" +
                                                    "     }" +
                                                " }" +
                                            " } catch (ignored) {}";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry extras; "url" is the page to load, while "baseUrl" is used only as
        // a second target for the session cookie.
        Bundle bundle = getIntent().getExtras();
        String url = bundle.getString("url");
        final String baseUrl = bundle.getString("baseUrl");
        mSessionCookie = bundle.getString("cookie");
        mSAMLRequest = bundle.getBoolean("SAMLRequest");
        mSAMLLogoutRequest = bundle.getBoolean("SAMLLogoutRequest");
        mDuoRequest = bundle.getBoolean("DUORequest");
        final String title = bundle.getString("title");

        // requestFeature must run before setContentView; the progress feature lets
        // onProgressChanged drive the window progress bar.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.browser);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

        mWebView = findViewById(R.id.webview);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // The same user agent is sent on file downloads, so the server sees one client for both.
        webSettings.setUserAgentString(Util.getUserAgentString());

        // Add JS interface
        mWebView.addJavascriptInterface(new WebAppInterface(), "Android");

        // Javascript chrome client
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The title reads as loading on every progress change and switches to the extra
                // title, or to the default header when none was passed, only at 100.
                setTitle(R.string.common_loading);
                // Window progress runs from 0 to 10000, so a WebView value of 42 becomes 4200.
                setProgress(newProgress * 100);
                if (newProgress == 100) {
                    if (title != null) {
                        setTitle(title);
                    } else {
                        setTitle(R.string.browser_header);
                    }
                }
            }

            /* Closing a popup window acts like pressing back */
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                onBackPressed();
            }
        });

        // Website client
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // A TLS error is resolved only by trust store membership: the certificate is
                // serialized through SslCertificate.saveState, its bytes are parsed back as X.509,
                // and the app trust store is searched for a matching entry.
                Bundle bundle = SslCertificate.saveState(error.getCertificate());
                byte[] bytes = bundle.getByteArray("x509-certificate");

                X509Certificate serverCertificate = null;
                if (bytes != null) {
                    try {
                        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                        serverCertificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(bytes));
                    } catch (CertificateException e) {
                        serverCertificate = null;
                    }
                }

                MobileConnectApplication application = (MobileConnectApplication)getApplicationContext();
                KeyStore keyStore = application.getTrustStore();

                String keyAlias = null;
                try {
                    // getCertificateAlias returns null when no entry matches, which leads to
                    // cancelling the load and closing the screen.
                    keyAlias = keyStore.getCertificateAlias(serverCertificate);
                } catch (KeyStoreException kse) {
                    mLogger.logError(TAG, kse);
                }

                if (keyAlias != null) {
                    mLogger.logDebug(TAG, "Certificate found in local truststore");
                    handler.proceed();
                } else {
                    mLogger.logError(TAG, "Certificate not trusted");
                    handler.cancel();
                    // finishActivity is used rather than finish, so onDestroy does not treat this
                    // close as a user close.
                    finishActivity();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.getUrl().toString().contains("session-status/#/extender-success") &&
                        error.getDescription().toString().contains("ERR_EMPTY_RESPONSE")) {
                    /* An empty response on the Extender success page is only logged, not shown to the user. */
                    mLogger.logError(TAG, "Failing Url: " + request.getUrl());
                    mLogger.logError(TAG, "Error Code: " + error.getErrorCode());
                    mLogger.logError(TAG, "Description: " + error.getDescription());
                } else {
                    // Any other error is logged and shown as a toast with the WebView's
                    // description.
                    mLogger.logError(TAG, "Failing Url: " + request.getUrl());
                    mLogger.logError(TAG, "Error Code: " + error.getErrorCode());
                    mLogger.logError(TAG, "Description: " + error.getDescription());
                    showNotification(error.getDescription().toString());
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
                // Delegates to the string overload so both WebView callback forms follow the same
                // rules.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

          @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                mLogger.logInfo(TAG, "shouldOverrideUrlLoading " + url);
                // A URL containing apd= goes to WorkplaceClient instead of loading, the portal
                // logout page closes the screen, and every other URL loads in the WebView.
                if (url.contains("apd=")) {
                    WorkplaceClient.getInstance().launchCitrixFarmApp(url);
                    return true;
                } else if (url.contains("sonicui/7/session-status/#/logout")) {
                    finishActivity();
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onPageStarted(final WebView view, String url, Bitmap icon) {
                mLogger.logDebug(TAG, "onPageStarted " + url);

                // Reaching the SAML consumer, extender-success or saml-error page ends the login:
                // loading stops and the submit script runs, which calls back into onSubmit.
                if (url.contains("saml2ssoconsumer") ||
                    url.contains("session-status/#/extender-success") ||
                    url.contains("session-status/#/saml-error")
                   ) {
                    view.stopLoading();

                    MobileConnectApplication application = (MobileConnectApplication)getApplicationContext();
                    VPNConfiguration.AppType type = application.getAppState().getVpnConfig().getType();
                    String javaScriptString = smaAuthString;
                    // UTM configurations use authString; all other types keep smaAuthString.
                    if (type == VPNConfiguration.AppType.UTM) {
                        javaScriptString = authString;
                    }
                    view.loadUrl("javascript:(function() { " + javaScriptString + " })()");
                } else if (url.contains("spog/welcome") ||
                           url.contains("cgi-bin/welcome")) {
                    /*this is the NON SAML AUTH step of the login, and we should stop it.*/
                    view.stopLoading();
                    finishActivity();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mLogger.logDebug(TAG, "onPageFinished " + url);
                // For logout requests each finished page posts a close after 10 seconds, giving
                // the logout page time to run, and no other script is injected.
                if (mSAMLLogoutRequest) {
                    mWebView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.stopLoading();
                            finishActivity();
                        }
                    } , 10000);
                    return;
                }

                // A finished page with this marker starts a background poll for the second-factor
                // result; each such page starts another task.
                if (url.contains("duosonicwall")) {
                    MobileConnectApplication application = (MobileConnectApplication)getApplicationContext();
                    VPNConfiguration currentConfig = application.getAppState().getVpnConfig();
                    new DuoAuthenticateTask().execute(currentConfig.getLogonId());
                }

                // The cleanup script runs after every page load except on SAML requests.
                if (!mSAMLRequest) {
                    view.loadUrl("javascript:(function() { " + jsString + " })()");
                }
            }
        });

        // Download client
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // URLUtil derives the name from the content disposition, the URL and the MIME
                // type.
                String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                if (ContextCompat.checkSelfPermission(SraBrowserActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Without write permission only the request is made, with code 101; the
                    // download does not start on this call.
                    ActivityCompat.requestPermissions(SraBrowserActivity.this,
                                                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                      101);
                } else {
                    downloadFile(filename, url, mimetype);
                }
            }
        });

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptThirdPartyCookies(mWebView, true);

        if (mSAMLRequest) {
            // A SAML request starts with no stored cookies; this runs before the session cookie is
            // set below.
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
        }

        if (mSessionCookie != null) {
            // The cookie is set for both URLs because the start URL and the base URL may differ in
            // host or path.
            cookieManager.setCookie(baseUrl, mSessionCookie);
            cookieManager.setCookie(url, mSessionCookie);
            cookieManager.flush();
        }

        mWebView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks WebView history unless mDuoRequest is set; in that case, or when there is no
        // history, the key gets default handling, which ends in onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            if (mDuoRequest) {
                /* No WebView history navigation for Duo */
                return super.onKeyDown(keyCode, event);
            }

            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // SAML and mDuoRequest screens never navigate history here: they mark the response handled
        // or cancel polling, then disconnect the VPN and close. Other screens go back first and
        // disconnect only when no history remains.
        if (mSAMLRequest) {
            mSAMLResponse = true;
        } else if (mDuoRequest) {
            mDuoAuthenticatedCancelled = true;
        } else {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                return;
            }
        }
        SraVpnServiceManager.getInstance().stopVpnService();
        SraVpnServiceManager.getInstance().onVpnServiceStatus(SraVpnServiceStatus.DISCONNECTED);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Removing the decor's views detaches the WebView from the window before it is destroyed
        // below.
        super.onDestroy();

        ((ViewGroup)getWindow().getDecorView()).removeAllViews();

        /* Closed by the user: cancel a pending SAML or Duo login and disconnect. */
        if (mManualClose) {
            if (mDuoRequest) {
                mDuoAuthenticatedCancelled = true;
            }

            if (mSAMLRequest || mDuoRequest) {
                SraVpnServiceManager.getInstance().stopVpnService();
                SraVpnServiceManager.getInstance().onVpnServiceStatus(SraVpnServiceStatus.DISCONNECTED);
            }
        }

        // Loading is stopped before destroy so no further client callbacks reach this closing
        // activity.
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.removeAllViews();
            mWebView.destroy();
        }

        mSessionCookie = null;

        mDuoRequest = false;
        mSAMLRequest = false;
        mSAMLResponse = false;
    }

    private void showNotification(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs on the thread pool, so the download does not wait behind other AsyncTasks;
     * onPostExecute reports the result and opens the file.
     */
    private void downloadFile(final String filename, final String url, final String mimetype) {
        new AsyncTask<Void, Void, File>() {
            @Override
            protected void onPreExecute() {
                mLogger.logDebug(TAG, "Downloading File \"" + filename + "\" ...");
                showNotification("Downloading File \"" + filename + "\" ...");
            }

            // Builds a TLS context whose server certificate and host name checks both go through
            // AvX509TrustManager over the app trust store; no client keys are supplied.
            protected void initSsl(HttpsURLConnection httpsConnection) throws NoSuchAlgorithmException,
                                                                              KeyManagementException {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                MobileConnectApplication application = (MobileConnectApplication)getApplicationContext();
                AvX509TrustManager trustManager = new AvX509TrustManager(application.getTrustStore());
                TrustManager[] tmManager = {trustManager};
                sslContext.init(null, tmManager, new SecureRandom());
                httpsConnection.setSSLSocketFactory(new MCSSLSocketFactory(sslContext));
                httpsConnection.setHostnameVerifier(trustManager);
            }

            @Override
            protected File doInBackground(Void... arg0) {
                // createFile returns null when external storage is not writable.
                File file = createFile(filename);

                if (file == null) {
                    mLogger.logDebug(TAG, "Failed to create file");
                    return null;
                }

                // A file that already has this name counts as downloaded and is opened without
                // contacting the server.
                if (file.exists()) {
                    mLogger.logDebug(TAG, "File already downloaded");
                    return file;
                }

                try {
                    URL urlToConnect = new URL(url);
                    HttpsURLConnection httpsConnection = (HttpsURLConnection)urlToConnect.openConnection();

                    initSsl(httpsConnection);

                    // Sends the same session cookie and user agent the WebView used, so the
                    // request belongs to the same server session.
                    httpsConnection.setRequestProperty("Cookie", mSessionCookie);
                    httpsConnection.setRequestProperty("User-Agent", Util.getUserAgentString());
                    httpsConnection.setRequestProperty("X-Requested-With", "com.dalvivik.mobileconnect");

                    InputStream is = httpsConnection.getInputStream();
                    int responseCode = httpsConnection.getResponseCode();
                    // Only a 200 status writes the file; any other status that reaches this check
                    // gives null and a failure toast.
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        return null;
                    }

                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        // Copies in 65535-byte chunks until read reports no more data.
                        byte[] buffer = new byte[65535];

                        int len;
                        while ((len = is.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }

                        fos.flush();
                    } catch (Exception e) {
                        mLogger.logError(TAG, e);
                    } finally {
                        // Both streams are closed in finally, even when a write fails.
                        is.close();
                        fos.close();
                    }
                } catch (Exception e) {
                    mLogger.logError(TAG, e);
                }
                return file;
            }

            @Override
            protected void onPostExecute(File downloadedFile) {
                // A null result means the file could not be created or the status was not 200.
                if (downloadedFile != null) {
                    mLogger.logDebug(TAG, "File \"" + downloadedFile.getName() + "\" copied to " + downloadedFile.getParent());
                    showNotification("File \"" + downloadedFile.getName() + "\" copied to " + downloadedFile.getParent());
                    openFile(downloadedFile, mimetype);
                } else {
                    showNotification("Failed to download file");
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns a File in the public Downloads folder without creating it on disk; it returns null
     * when storage is not writable or the check throws.
     */
    private File createFile(String filename) {
        try {
            if (Util.isExternalStorageWriteable(this)) {
                File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                return new File(path, filename);
            }
        } catch (Exception e) {
            mLogger.logError(TAG, e);
        }
        return null;
    }

    private void openFile(File file, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Shares the file through the app's FileProvider authority with a read grant, so the
        // chosen viewer can open it by content URI.
        intent.setDataAndType(FileProvider.getUriForFile(this, "com.dalvivik.mobileconnect.fileprovider", file), type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showNotification("Failed to open file");
        }
    }

    /**
     * Every close made by code goes through here, so onDestroy skips the user-close disconnect.
     */
    private void finishActivity() {
        mManualClose = false;
        finish();
    }

    /**
     * Exposed to page scripts as window.Android; the injected submit scripts call onSubmit.
     */
    private class WebAppInterface {
        @JavascriptInterface
        public synchronized void onSubmit(String value) {
            mLogger.logDebug(TAG, "onSubmit " + value);
            if (mSAMLResponse) {
                return;
            }
            mSAMLResponse = true;

            MobileConnectApplication application = (MobileConnectApplication)getApplicationContext();
            VPNConfiguration currentConfig = application.getAppState().getVpnConfig();
            SraVpnServiceManager.getInstance().sendSAMLResponse(currentConfig.getLogonId());
            finishActivity();
        }
    }

    /**
     * Polls the service every 3 seconds for up to 50 attempts, about 150 seconds, and stops early
     * on a cancel or on any reply other than needChallenge.
     */
    private class DuoAuthenticateTask extends AsyncTask<String, Void, Void> {

        private static final String AUTHENTICATE_API_NEED_CHALLENGE = "needChallenge";
        @Override
        protected Void doInBackground(String... params) {
            MobileConnectApplication application = (MobileConnectApplication)getApplicationContext();
            VPNConfiguration currentConfig = application.getAppState().getVpnConfig();
            String authenticatedResponse = null;
            int attempts = 0;

            while (attempts < 50 && !mDuoAuthenticatedCancelled) {
                attempts++;
                authenticatedResponse = SraVpnServiceManager.getInstance().getDuoAuthenticationResponse(currentConfig.getLogonId());

                // Both null and needChallenge mean the second factor is still pending, so the loop
                // keeps waiting.
                if (authenticatedResponse != null && !AUTHENTICATE_API_NEED_CHALLENGE.equals(authenticatedResponse)) {
                    break;
                }

                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ignored) { }
            }

            // After 50 unanswered attempts authenticatedResponse holds the last reply, which may
            // be null or needChallenge, and it is passed on unchanged.
            if (!mDuoAuthenticatedCancelled) {
                // finishActivity runs first, so onDestroy sees a close by code and does not
                // disconnect.
                finishActivity();
                SraVpnServiceManager.getInstance().continueAuthentication(authenticatedResponse);
            }

            return null;
        }
    }
}
