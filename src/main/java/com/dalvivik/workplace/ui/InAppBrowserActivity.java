/*
 * Shows a web page in an embedded WebView with its own address bar, back/forward menu, file
 * downloads and certificate prompts. Intent extras supply the start URL, a session cookie and
 * optional single sign-on settings. onCreate configures the view, installs the cookie, resolves
 * SSO credentials and starts GetResponseContentTask, which fetches the start page off the UI
 * thread with its own TLS trust checks. onGetResponseData loads the fetched HTML into the WebView,
 * first filling a logon form's user and password inputs when SSO credentials and matching fields
 * exist, so that onPageFinished submits it once; if the fetch failed and no certificate dialog is
 * pending, it has the WebView load the URL itself. Certificate failures from either the fetch or
 * the WebView open a CertDialog guarded by mCertDialogShowing, and accepting retries the load,
 * while downloads are written to the public Downloads folder by an AsyncTask and handed to another
 * app through a FileProvider URI.
 */
package com.dalvivik.workplace.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dalvivik.connect.ui.CertDialog;
import com.dalvivik.connect.ui.CertDialogListener;
import com.dalvivik.connect.util.CertDetails;
import com.dalvivik.mobileconnect.MobileConnectApplication;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.exception.ServerCertException;
import com.dalvivik.mobileconnect.exception.ServerCertTrustException;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.ui.SraVpnServiceManager;
import com.dalvivik.mobileconnect.util.AvX509TrustManager;
import com.dalvivik.mobileconnect.util.MCSSLSocketFactory;
import com.dalvivik.mobileconnect.util.Util;
import com.dalvivik.virtualoffice.engine.SraWorkplaceClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class InAppBrowserActivity extends AppCompatActivity {

    private static final String TAG = "InAppBrowserActivity";
    private final Logger mLogger = Logger.getInstance();
    private EditText mAddrBar;
    private TextView   mHostName;
    private WebView    mWebView;
    private ProgressBar mProgressBar;
    /**
     * The activity itself, kept so the anonymous WebView client can use it as the context for the
     * credentials dialog.
     */
    private Activity   mBrowserActivity;
    /**
     * Set in onCreateOptionsMenu from the first two menu positions and re-iconed by
     * updateMenuItemStatus after each page finishes.
     */
    MenuItem           mMenuItemBack = null;
    MenuItem           mMenuItemForward = null;
    /**
     * False only between onGetResponseData loading a pre-filled logon form and the next
     * onPageFinished, which submits that form and sets it back to true; onCreate starts it at true
     * so ordinary pages are never auto-submitted.
     */
    private boolean mAuthenticated;

    private ProgressDialog  mProgressDialog = null;
    /**
     * Cookie string from the launching intent; installed into the WebView cookie store in onCreate
     * and sent by downloadFile only to hosts that isSessionCookieHost accepts.
     */
    private String mSessionCookie = null;
    /**
     * Restored as the window title once a page reaches 100 percent progress.
     */
    private String      mTitle = "";

    private enum CheckResult {
        RESULT_UNKNOWN,
        RESULT_EX_AVENTAIL,
        RESULT_SRA,
        RESULT_UTM,
        RESULT_UNREACHABLE,
        RESULT_CANCEL
    };

    /**
     * Read from the allowEditURL extra; when false the address bar is disabled.
     */
    private boolean     mAllowEditURL = true;
    /**
     * True while the address bar is shown for typing; updateAddressBar uses it to choose between
     * the bar and the host label.
     */
    private boolean     mIsEditingURL;
    /**
     * Set while a CertDialog is open so only one dialog shows at a time, and so onGetResponseData
     * waits instead of loading when a fetch failed because of that dialog.
     */
    private boolean     mCertDialogShowing;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before setContentView adds content, so this stays
        // ahead of the layout call.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.inappbrowser_main);

        final ActionBar actionBar = getSupportActionBar();

        if(actionBar != null)
            actionBar.setCustomView(R.layout.inappbrowser);

        // Turns on the window progress indicator that onProgressChanged feeds.
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

        mBrowserActivity = this;
        mIsEditingURL = false;
        // The address bar and host label live in the action bar's custom view, not in the activity
        // layout.
        mAddrBar = actionBar.getCustomView().findViewById(R.id.addressBar);
        mAddrBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                //If the keyevent is a key-down event on
                //the "enter" button
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && mAddrBar.isFocused())
                {
                    // Enter loads the typed text and then switches back to showing only the host
                    // label; returning true keeps the key from reaching other handlers.
                    loadNewUrlPage();
                    mIsEditingURL = false;
                    updateAddressBar(false, null);
                    return true;
                }

                return false;
            }
        });
        mAddrBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Losing focus ends editing, so the host label is shown again for the text now in
                // the bar.
                if(!b)
                {
                    mIsEditingURL = false;
                    updateAddressBar(false,null);
                }
            }
        });
        mAddrBar.setSingleLine(true);
        mAddrBar.setHorizontallyScrolling(true);
        mAddrBar.setSelectAllOnFocus(true);

        mHostName = actionBar.getCustomView().findViewById(R.id.hostnameLabel);
        mHostName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the host label swaps it for the editable bar and focuses it.
                mIsEditingURL = true;
                updateAddressBar(false,null);
            }
        });
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);

        mProgressBar = findViewById(R.id.webview_progressbar);
        mWebView = findViewById(R.id.webview);
        // No cache, and cache, form data and history are cleared, so each launch starts without
        // leftovers from earlier use of this WebView.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);// false - hides ZoomControls
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.clearCache(true);
        mWebView.clearFormData();
        mWebView.clearHistory();

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                setTitle(R.string.common_loading);
                // WebView reports 0 to 100 while the window progress scale runs to 10000, so 45
                // percent becomes 4500.
                setProgress(progress * 100);

                // At completion the saved title replaces the loading text and the bar gets a URI
                // input type; it starts as TYPE_NULL from onCreate, so typing only becomes
                // possible after the first page finishes.
                if(progress == 100)
                {
                    setTitle(mTitle);
                    mAddrBar.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
                    mAddrBar.clearFocus();
                }
            }

            @Override
            public void onCloseWindow(WebView view) {
                super.onCloseWindow(view);

                // A page closing its window is treated like the back action: go back in history,
                // or leave the activity.
                onBackPressed();
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {

            // Accepts the WebView's TLS error only when the exact server certificate is already in
            // the app's trust store; otherwise cancels the load and offers CertDialog, whose
            // accept actions reload mUrl.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

                // Get the certificate in X.509 format.
                Bundle bundle = SslCertificate.saveState(error.getCertificate());
                // If the bundle has no certificate bytes or they do not parse, the certificate
                // stays null for the lookup below.
                byte[] derEncoded = bundle.getByteArray("x509-certificate");
                X509Certificate x509Certificate = null;
                if (derEncoded != null)
                {
                    try {
                        // generateCertificate(...) throws CertificateException
                        x509Certificate = (X509Certificate)
                                    CertificateFactory.getInstance("X.509")
                                          .generateCertificate(new ByteArrayInputStream(derEncoded));
                    } catch (CertificateException ignored) {
                    }
                }

                X509Certificate finalX509Certificate = x509Certificate;
                // getCertificateAlias returns an alias only when an entry in the store holds this
                // same certificate, so trust here is per certificate, not per issuer.
                KeyStore trustStore = ((MobileConnectApplication)getApplicationContext()).getTrustStore();
                String alias = null;
                try {
                    // getCertificateAlias(...) throws KeyStoreException
                    alias = trustStore.getCertificateAlias(finalX509Certificate);
                } catch (KeyStoreException e) {
                    mLogger.logError(TAG, e);
                }
                if (alias != null) {
                    mLogger.logDebug(TAG, "Certificate found in local truststore");
                    handler.proceed();
                } else {
                    mLogger.logError(TAG, "Certificate not trusted");
                    // The load is cancelled before the dialog opens; a later accept reloads mUrl
                    // from scratch rather than resuming this handler.
                    handler.cancel();

                    try {
                        // The dialog names the host of the activity's start URL, not necessarily
                        // the host that raised the error; any exception here just skips the
                        // dialog.
                        URL url = new URL(mUrl);
                        showServerCertDialog(url.getHost(), new ServerCertException(url.getHost(), CertDetails.createFromDerEncoded(derEncoded)));
                    } catch (Exception e) {
                        // nothing to do
                    }
                }
            }

            // HTTP authentication uses the SSO credentials without prompting whenever a decrypted
            // or VPN password is present; the name is sent without the domain prefix that form
            // logon adds.
            @Override
            public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {

                if(mSsoPass != null && !mSsoPass.isEmpty())
                    handler.proceed(mSsoName, mSsoPass);
                else
                {
                    // Otherwise a two-field dialog asks the user; it is not cancelable, so the
                    // handler always ends in proceed or cancel.
                    final EditText authName = new EditText(mBrowserActivity);
                    authName.setHint("Username");

                    final EditText authPass = new EditText(mBrowserActivity);
                    authPass.setHint("Password");
                    authPass.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    authPass.setTypeface(Typeface.DEFAULT);
                    LinearLayout layout = new LinearLayout(mBrowserActivity);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.addView(authName);
                    layout.addView(authPass);

                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mBrowserActivity)
                            .setTitle("Authentication Required").setView(layout)
                            .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handler.proceed(authName.getText().toString(), authPass.getText().toString());
                                    dialog.dismiss();
                                }
                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handler.cancel();
                                    dialog.dismiss();
                                }
                            });
                    if (view != null) {
                        builder.show();

                    }
                }
            }

            // Load errors are logged, hide the progress bar and show the description as a toast.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                mLogger.logError(TAG, "Error Code: " + errorCode);
                mLogger.logError(TAG, "Description: " + description);
                mLogger.logError(TAG, "Failing Url: " + failingUrl);

                mProgressBar.setVisibility(View.GONE);

                showNotification(description);
            }

            @Override
            public void onPageStarted(WebView view, String url,  Bitmap favicon) {
                mProgressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            // Runs after every page and refreshes the back/forward icons from the current history.
            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.GONE);

                updateMenuItemStatus();
                mLogger.logError(TAG, "onPageFinished Url: " + url + " "+mAuthenticated);
                // When a pre-filled logon page has just loaded, first runs the submit button's
                // onclick script captured by onGetResponseData, then submits the first form;
                // flipping the flag afterwards means later pages, including the one the submit
                // leads to, are left alone.
                if(!mAuthenticated) {
                    if (mExtraActionDuringSubmit != null && !"".equals(mExtraActionDuringSubmit)) {
                        view.evaluateJavascript("javascript:" + mExtraActionDuringSubmit, null);
                    }
                    view.evaluateJavascript("javascript:document.forms[0].submit()", null);
                    mAuthenticated = true;
                }
            }

            // Force links and redirects to open in the WebView instead of in a browser
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Takes the file name from Content-Disposition: for attachment; filename="a b.pdf"
                // the text after the key starts with a quote, so the name is a b.pdf; for
                // filename=a.txt; size=3 the cut at the semicolon gives a.txt.
                final String contentDispositionKey = "filename=";
                String fileName = null;
                int start = contentDisposition.indexOf(contentDispositionKey);
                if(start != -1)
                {
                    String value = contentDisposition.substring(start+contentDispositionKey.length()).trim();
                    if (value.startsWith("\"")) {
                        int end = value.indexOf('"', 1);
                        fileName = end != -1 ? value.substring(1, end) : value.substring(1);
                    } else {
                        int end = value.indexOf(';');
                        fileName = (end != -1 ? value.substring(0, end) : value).trim();
                    }
                }

                // Responses without a filename parameter are not downloaded.
                if (fileName != null)
                    downloadFile(fileName, url, mimetype);
            }});

        // Touches make the WebView take focus, and each release shows the action bar only when the
        // page is scrolled to the very top, hiding it otherwise.
        mWebView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                mLogger.logInfo(TAG, "touchEvent: "+event.getAction());
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }

                        {
                        final int scrollY = mWebView.getScrollY();
                        mLogger.logInfo(TAG, "---"+scrollY);

                        if(scrollY == 0)
                            actionBar.show();
                        else
                            actionBar.hide();
                        }

                        break;
                }
                // Returning false leaves the event to the WebView so scrolling, zoom and taps
                // still work.
                return false;
            }
        });

        Bundle extras = getIntent().getExtras();
        final String url = extras.getString("url");
        final String baseUrl = extras.getString("baseUrl");
        final String authUrl = extras.getString("authUrl");
        mTitle = extras.getString("Title");
        mSessionCookie = extras.getString("cookie");
        mAllowEditURL = extras.getBoolean("allowEditURL");
        mAddrBar.setEnabled(mAllowEditURL);

        CookieManager cookieManager = CookieManager.getInstance();
        // All existing cookies are dropped first, then the session cookie is set for both the base
        // and start URLs and flushed to storage before any request is made.
        if(mSessionCookie != null) {
            cookieManager.removeAllCookies(null);
            cookieManager.setCookie(baseUrl, mSessionCookie);
            cookieManager.setCookie(url, mSessionCookie);
            cookieManager.flush();
        }

        // Shows the start URL's host in the label and the full URL in the hidden bar; TYPE_NULL
        // blocks typing until the first page completes.
        updateAddressBar(true, url);
        mAddrBar.setInputType(InputType.TYPE_NULL);

        String defaultUserAgent = mWebView.getSettings().getUserAgentString();
        // Prefixes the stock user agent with a fixed client token, keeping the rest of the string
        // unchanged.
        String customUserAgent = "DalviVik_Mobile_Connect " + defaultUserAgent;
        mWebView.getSettings().setUserAgentString(customUserAgent);

        // Defaults before SSO handling; mAuthenticated starts true so no page is auto-submitted
        // unless onGetResponseData finds a logon form to fill.
        mSsoFbaEnabled = false;
        mSsoFbaUsername = "";
        mSsoFbaPassword = "";
        mExtraActionDuringSubmit = "";
        mLogonFormId = "";
        mLogonFormName = "";
        mUrl = "";
        mAuthenticated = true;

        String ssoEnabled = extras.getString("ssoEnabled");
        mLogger.logDebug(TAG, "ssoEnabled: "+ssoEnabled);

        // A missing or empty ssoEnabled value, or any value containing the text false, turns SSO
        // off and blanks the credentials.
        if(ssoEnabled == null || ssoEnabled.isEmpty() || ssoEnabled.contains("false"))
        {
            mSsoName  = "";
            mSsoPass  = "";
            mSsoDomain = "";
        }
        else {
            mSsoName = extras.getString("ssoName");
            mSsoPass  = extras.getString("ssoPass");
            mSsoDomain = extras.getString("ssoDomain");
            // A non-empty ssoPass extra is decrypted: the session id is Base64-decoded, read as
            // UTF-8 text, cut to its first 32 characters and passed as both of the last two
            // arguments to the native call; on any exception the warning is logged and mSsoPass
            // keeps its received value.
            if(mSsoPass != null && !mSsoPass.isEmpty()) {

                final SraWorkplaceClient client = SraWorkplaceClient.getInstance();
                String sessionId = client.getSessionId();
                try{
                    byte[] bytes = Base64.decode(sessionId, Base64.DEFAULT);
                    String encodedKey = new String(bytes, "UTF-8");

                    if(encodedKey.length() > 32)
                    {
                        encodedKey = encodedKey.substring(0, 32);
                    }
                    mSsoPass = SraVpnServiceManager.getInstance().getSraVpnServiceImpl().jniGetAesDecryptedString(mSsoPass, encodedKey, encodedKey);

                } catch (Exception e) {
                    mLogger.logWarn(TAG, "Decode SSO password exception:"+e.getMessage());
                }
            }

            // With no usable password from the intent, the name, password and domain fall back to
            // those held by the VPN service for reconnecting.
            if(mSsoPass == null || mSsoPass.isEmpty()) {
                mSsoName = SraVpnServiceManager.getInstance().getSraVpnServiceImpl().getVpnConfiguration().getUsername();
                mSsoPass = SraVpnServiceManager.getInstance().getSraVpnServiceImpl().getmPasswordForReconnect();
                mSsoDomain = SraVpnServiceManager.getInstance().getSraVpnServiceImpl().getVpnConfiguration().getDomain();
            }
            // These name the username and password input fields that onGetResponseData looks for
            // in the logon form.
            mSsoFbaEnabled = extras.getBoolean("ssoFbaEnabled");
            mSsoFbaUsername = extras.getString("ssoFbaUsername");
            mSsoFbaPassword = extras.getString("ssoFbaPassword");
        }
        mLogger.logDebug(TAG, "FBAUsername:"+mSsoFbaUsername +", ExtraActionDuringSubmit:"+mExtraActionDuringSubmit);

        // mUrl is set only now; it was blanked above, and onReceivedSslError, the cert dialogs and
        // onGetResponseData all read it.
        mUrl = url;

        // The start page is fetched off the UI thread first instead of being loaded straight into
        // the WebView, so SSO form filling can edit the HTML; the result arrives in
        // onGetResponseData.
        GetResponseContentTask    mGetRespContent = new GetResponseContentTask();
        mGetRespContent.execute(url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        Bundle extras = getIntent().getExtras();
        inflater.inflate(R.menu.inappbrowser_menu, menu);

        // Back and forward are taken by position, so the menu resource must list them first and
        // second in that order.
        mMenuItemBack = menu.getItem(0);
        mMenuItemForward = menu.getItem(1);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        mLogger.logDebug(TAG, "onOptionsItemSelected: "+item+":"+item.getItemId());
        switch (item.getItemId())
        {
            case R.id.action_back:
                {
                    // The address bar is set from the history entry one step back before goBack
                    // moves, since updateAddrUrl reads the list relative to the current index.
                    if (mWebView.canGoBack()) {

                        updateAddrUrl(true);
                        mWebView.goBack();
                    }
                }
                return  true;
            case R.id.action_forward:
                {
                    if (mWebView.canGoForward()) {

                        updateAddrUrl(false);
                        mWebView.goForward();
                    }
                }
                return  true;
            case R.id.action_browser:
                launchNativeBrowser();
                return true;
            case R.id.action_refresh:
                mWebView.reload();
                return  true;
            case R.id.action_exit:
                // onBackPressed may only step back in history, so finish follows to close the
                // activity either way.
                onBackPressed();
                finish();
                return  true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Hands the current page URL to any app that can view it; if none exists only a warning is
     * logged.
     */
    private void launchNativeBrowser() {
        try {
            Intent http = new Intent(Intent.ACTION_VIEW, Uri.parse(mWebView.getUrl()));
            startActivity(http);

        } catch (ActivityNotFoundException e) {
            mLogger.logWarn(TAG, "Start native browsers failed, native Browsers not found!");
        }
    }

    /**
     * Certificate prompt for WebView TLS errors: reject just clears the flag, while accept or
     * always-trust records the choice in CertDetails and reloads mUrl in the WebView.
     */
    private void showServerCertDialog(final String server, final ServerCertException ce) {
        if (ce == null || mCertDialogShowing) {
            return;
        }

        final CertDetails cert = ce.getServerCert();
        mCertDialogShowing = true;
        mLogger.logWarn(TAG, "Certificate warning for '" + server + "': " + ce.getCertErrorMessage());

        final Activity act = this;
        // The dialog fragment is built and shown on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CertDialogListener action = new CertDialogListener() {
                    @Override
                    public void onRejectCertificate(short errCode, X509Certificate c) {
                        mCertDialogShowing = false;
                    }

                    @Override
                    public void onAcceptCertificate(short errCode, X509Certificate c) {
                        mCertDialogShowing = false;
                        cert.acceptForServer(server);
                        mWebView.loadUrl(mUrl);
                    }

                    @Override
                    public void onTrustCertificateAlways(short errCode, X509Certificate c) {
                        mCertDialogShowing = false;
                        cert.alwaysTrustForServer(server, getApplicationContext());
                        mWebView.loadUrl(mUrl);
                    }
                };

                CertDialog certDialog = CertDialog.newInstance(action, cert, ce.getCertError());
                certDialog.show(act.getFragmentManager(), "CertDialog");
            }
        });
    }

    /**
     * With updateAddress true and a URL, writes that URL into the bar; otherwise reuses the bar's
     * current text. Either way the label shows the URL's host, or the whole text when it is not a
     * valid URL, so host/page without a scheme stays as typed.
     */
    private void updateAddressBar(Boolean updateAddress, String url)
    {
        if(updateAddress && url != null)
        {
            mAddrBar.setText(url);
        }else{
            url = mAddrBar.getText().toString();
        }

        try {
            URL addr = new URL(url);
            mHostName.setText(addr.getHost());
        }catch (Exception e)
        {
            mHostName.setText(url);
        }

        // Only one of label and bar is visible; editing mode also focuses the bar, which selects
        // all its text because of setSelectAllOnFocus.
        if(mIsEditingURL) {
            mHostName.setVisibility(View.GONE);
            mAddrBar.setVisibility(View.VISIBLE);
            mAddrBar.requestFocus();
        }
        else
        {
            mHostName.setVisibility(View.VISIBLE);
            mAddrBar.setVisibility(View.GONE);
        }
    }
    /**
     * Swaps each icon between enabled and disabled artwork; the items stay clickable, and
     * onOptionsItemSelected checks canGoBack and canGoForward itself.
     */
    private void updateMenuItemStatus()
    {
        if(mWebView.canGoBack())
            mMenuItemBack.setIcon(R.drawable.inappbrowser_back);
        else
            mMenuItemBack.setIcon(R.drawable.inappbrowser_back_disable);

        if(mWebView.canGoForward())
            mMenuItemForward.setIcon(R.drawable.inappbrowser_forward);
        else
            mMenuItemForward.setIcon(R.drawable.inappbrowser_forward_disable);
    }

    /**
     * Predicts the URL after a back (true) or forward (false) step from a copy of the history
     * list, so the bar changes before navigation starts. With entries A, B, C and current index 1,
     * back shows A and forward shows C; at index 0 back does nothing, and forward needs size
     * greater than index plus one.
     */
    private void updateAddrUrl(Boolean bBack)
    {

        WebBackForwardList mWebBackForwardList = mWebView.copyBackForwardList();

        if(bBack)
        {
            if(mWebBackForwardList.getCurrentIndex() > 0)
            {
                int curInex = mWebBackForwardList.getCurrentIndex() - 1;
                WebHistoryItem item = mWebBackForwardList.getItemAtIndex(curInex);
                String url = item.getUrl();
                updateAddressBar(true, url);
            }
        }else{
            if(mWebBackForwardList.getCurrentIndex() >= 0 && mWebBackForwardList.getSize() > (mWebBackForwardList.getCurrentIndex() + 1))
            {
                int curInex = mWebBackForwardList.getCurrentIndex() + 1;
                WebHistoryItem item = mWebBackForwardList.getItemAtIndex(curInex);
                String url = item.getUrl();
                updateAddressBar(true, url);
            }
        }
    }

    /**
     * The hardware back key walks WebView history and Enter in a focused address bar loads the
     * typed URL; anything else goes to default handling, where back leaves the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            updateAddrUrl(true);
            mWebView.goBack();
            return true;
        }
        else if ((keyCode == KeyEvent.KEYCODE_ENTER) && mAddrBar.isFocused())
        {
            loadNewUrlPage();
            return true;

        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Used by the menu and by window-close requests; unlike onKeyDown it does not update the
     * address bar before going back.
     */
    @Override
    public void onBackPressed()
    {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else
            super.onBackPressed();
    }
    @Override
    protected void onDestroy()
    {
        // Swapping in a blank content view detaches the WebView from the window before it is
        // stopped and destroyed.
        super.onDestroy();
        // Cleanly destroy web view
        setContentView(new TextView(this));
        if(mWebView != null){
            mWebView.stopLoading();
            mWebView.removeAllViews();
            mWebView.freeMemory();
            mWebView.destroy();
        }

        mSessionCookie = null;
    }

    private void loadNewUrlPage() {

        String inputText = mAddrBar.getText().toString();
        String lowerText = inputText.toLowerCase();
        if ((!lowerText.startsWith("http://")) && (!lowerText.startsWith("https://"))) {
            inputText = "http://" + inputText;
        }

        mWebView.loadUrl(inputText);
    }

    private void showNotification(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        return;
    }

    /**
     * True when the target's host equals, ignoring case, the host of mUrl or of the baseUrl extra;
     * null or unparseable entries are skipped, so the session cookie goes only to those hosts.
     */
    private boolean isSessionCookieHost(URL target) {
        Bundle extras = getIntent().getExtras();
        String[] known = { mUrl, extras != null ? extras.getString("baseUrl") : null };
        for (String k : known) {
            try {
                if (k != null && target.getHost().equalsIgnoreCase(new URL(k).getHost()))
                    return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * Downloads on the thread pool: onPreExecute announces on the UI thread, doInBackground writes
     * the file or returns null, and onPostExecute opens it or reports failure.
     */
    private void downloadFile(final String fileName, final String downloadUrl, final String mimeType){
        new AsyncTask<Void, Void, File>()
        {
            @Override
            protected void onPreExecute()
            {
                mLogger.logDebug(TAG, "Downloading File \"" + fileName + "\" ...");
                showNotification("Downloading File \"" + fileName + "\" ...");
            }

            @Override
            protected File doInBackground(Void... voids)
            {
                final File downloadFile = createFile(fileName);

                if (downloadFile == null){
                    mLogger.logDebug(TAG, "Failed to create file");
                    return null;
                }
                // An existing file with the same name is returned as-is without contacting the
                // server, and is then opened.
                if (downloadFile.exists()){
                    mLogger.logDebug(TAG, "File already downloaded");
                    return downloadFile;
                }

                try {
                    // The defaults set here apply to every HttpsURLConnection the process opens
                    // later, not just this download; trust is decided against the app's trust
                    // store through AvX509TrustManager.
                    SSLContext sc = SSLContext.getInstance("TLS");
                    final AvX509TrustManager trustManager = new AvX509TrustManager(((MobileConnectApplication) getApplicationContext()).getTrustStore());
                    sc.init(null, new TrustManager[]{trustManager}, new SecureRandom());
                    HttpsURLConnection.setDefaultSSLSocketFactory(new MCSSLSocketFactory(sc));
                    HttpsURLConnection.setDefaultHostnameVerifier(trustManager);

                    // Disabling keep-alive is a process-wide system property too.
                    System.setProperty("http.keepAlive", "false");

                    URL url = new URL(downloadUrl);
                    final URLConnection mUrlConnection = url.openConnection();

                    // The cookie is attached only for the start or base host, so downloads from
                    // other hosts go without the session.
                    if (isSessionCookieHost(url))
                        mUrlConnection.setRequestProperty("Cookie", mSessionCookie);
                    mUrlConnection.setRequestProperty("X-Requested-With", "com.dalvivik.mobileconnect");

                    final InputStream urlContent = mUrlConnection.getInputStream();
                    // getInputStream already throws for HTTP error codes, which ends in the outer
                    // catch; this check handles remaining non-200 codes such as 204.
                    final int serverResponseCode = ((HttpURLConnection) mUrlConnection).getResponseCode();

                    if(serverResponseCode != HttpURLConnection.HTTP_OK) {
                        urlContent.close();
                        ((HttpURLConnection) mUrlConnection).disconnect();
                        return  null;
                    }
                    final FileOutputStream fos = new FileOutputStream(downloadFile);
                    try{
                        final byte buffer[] = new byte[65535];
                        int bufferLength;

                        // read returns -1 at end of stream, ending the loop; the 65535-byte buffer
                        // is reused for each chunk.
                        while ((bufferLength = urlContent.read(buffer)) > 0) {
                            fos.write(buffer, 0, bufferLength);
                        }
                        fos.flush();
                    }catch (Exception e){
                        mLogger.logError(TAG, e);
                        // Rethrown after logging so the outer catch deletes the partial file and
                        // returns null; finally closes both streams either way.
                        throw e;
                    }finally {

                        urlContent.close();
                        fos.close();

                    }

                }
                catch (Exception e) {
                    mLogger.logError(TAG, e);
                    // Removes any partial output so a later attempt does not take it for a
                    // finished download at the exists check.
                    downloadFile.delete();
                    return null;
                }
                return downloadFile;
            }

            @Override
            protected void onPostExecute(File downloadFile)
            {
                if (downloadFile != null)
                {
                    mLogger.logDebug(TAG, "File \"" + downloadFile.getName() + "\" copied to " + downloadFile.getParent());
                    showNotification("File \"" + downloadFile.getName() + "\" copied to " + downloadFile.getParent());
                    openFile(downloadFile, mimeType);
                }
                else
                {
                    showNotification("Failed to download file");
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only builds the target path inside the public Downloads folder; nothing is created on disk
     * here. Returns null when storage is not writable, when resolving fails, or when the name
     * leaves the folder.
     */
    private File createFile(String fileName)
    {
        File file = null;
        try
        {
            if (!Util.isExternalStorageWriteable(this))
                return file;

            final File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            final File candidate = new File(downloadDir, fileName);
            final String basePath = downloadDir.getCanonicalPath() + File.separator;
            // Comparing canonical paths resolves dot segments: a name of ../x resolves to the
            // Downloads parent and fails the prefix test, while sub/x passes. The trailing
            // separator keeps a sibling such as Downloads2 from matching.
            if (!candidate.getCanonicalPath().startsWith(basePath))
            {
                mLogger.logError(TAG, "Download file name outside of download folder: " + fileName);
                return null;
            }

            file = candidate;

        }
        catch (Exception e)
        {
            mLogger.logError(TAG, e);
        }

        return file;
    }

    /**
     * Offers the file to another app with the server's MIME type; the FileProvider content URI
     * plus the read grant let that app read it. The authority must match a provider declared for
     * the app, or getUriForFile throws.
     */
    private void openFile(final File downloadFile, final String mimeType){

        Intent intent = new Intent(Intent.ACTION_VIEW);
        String type = mimeType;
        // Another app reads the file through the app's FileProvider.
        Uri uriJointpath = FileProvider.getUriForFile(this, "com.dalvivik.mobileconnect.fileprovider", downloadFile);
        intent.setDataAndType(uriJointpath, type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showNotification("Failed to open file");
        }
    }

    /**
     * SSO and logon-form state, set in onCreate and onGetResponseData and read by onPageFinished,
     * onReceivedHttpAuthRequest and the form filling.
     */
    private boolean     mSsoFbaEnabled;
    private String      mLogonFormName;
    private String      mLogonFormId;
    private String      mSsoName, mSsoPass, mSsoDomain;
    private String      mSsoFbaUsername, mSsoFbaPassword;
    private String      mExtraActionDuringSubmit;
    /**
     * Start URL; also the base URL for loaded HTML and the address every certificate retry
     * reloads.
     */
    private String      mUrl;
    /**
     * Fetches one URL's body as a string in the background and hands it, or null on any failure,
     * to onGetResponseData on the UI thread.
     */
    private final class GetResponseContentTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        /**
         * Sets the trust manager as both trust checker and hostname verifier on this connection
         * only, unlike the process-wide defaults in downloadFile.
         */
        protected void initSsl (HttpsURLConnection conn, String host) throws NoSuchAlgorithmException, KeyManagementException {
            SSLContext sc = SSLContext.getInstance("TLS");
            InAppX509TrustManager trustManager = new InAppX509TrustManager();
            trustManager.sethostName(host);
            sc.init(null, new TrustManager[] { trustManager }, new SecureRandom());
            conn.setSSLSocketFactory(new MCSSLSocketFactory(sc));
            conn.setHostnameVerifier(trustManager);
        }

        @Override
        protected String doInBackground(String... params)
        {
            String url = params[0];
            mLogger.logDebug(TAG, "GetResponseContentTask.doInBackground  "+url);

            // A URL starting with https gets the custom TLS checks; any other URL is read over a
            // plain connection.
            if (url.startsWith("https"))
            {
                try
                {
                    URL mUrl = new URL(url);
                    HttpsURLConnection conn = (HttpsURLConnection) mUrl.openConnection();
                    initSsl(conn, url.substring(8));
                    // Only connecting is bounded, at 20 seconds; no read timeout is set here.
                    conn.setConnectTimeout(20000);
                    return Util.readResponseContents(conn.getInputStream());
                } catch (Exception e) {
                    mLogger.logDebug(TAG, "Request IOExecption", e);
                }
                return null;
            }
            else
            {
                try
                {
                    URL mUrl = new URL(url);
                    URLConnection conn = mUrl.openConnection();
                    conn.setConnectTimeout(20000);
                    // Content data:
                    return Util.readResponseContents(conn.getInputStream());
                } catch (IOException e) {
                    mLogger.logDebug(TAG, "Request IOExecption", e);
                } catch (Throwable e) {
                    mLogger.logDebug(TAG, "Request error", e);
                }
            }
            return null;
        }

        /**
         * Checks both the server chain and the host name for the start-page fetch, deferring to
         * the system first and then to the user's earlier choices.
         */
        class InAppX509TrustManager implements X509TrustManager, HostnameVerifier {
            private String hostName;
            public void sethostName(String host)
            {
                hostName = host;
            }

            /**
             * Defers to the default verifier; on a mismatch it passes only if CertDetails shows
             * the leaf certificate was accepted for this host before, otherwise it opens the
             * certificate dialog and fails the connection, so the task returns null and
             * onGetResponseData waits for the dialog.
             */
            @Override
            public boolean verify(String hostname, SSLSession session) {

                mLogger.logDebug(TAG, "GetResponseContentTask verifying host name: "+hostname);
                HostnameVerifier defVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                if (!defVerifier.verify(hostname, session)) {
                    // Host name in certificate does not match server host name.
                    // See if we have previously accepted this.
                    try {
                        final CertDetails cert = CertDetails.createFromDerEncoded(session.getPeerCertificates()[0].getEncoded());
                        if (!cert.isAcceptedForServer(hostname))
                        {
                            showServerCertDialogFromTask(hostname, new ServerCertException(hostname, cert));
                            return false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }

                return true;
            }

            /**
             * Passes when the system trust store accepts the chain, or when the stored host is an
             * HTTPS bookmark host; otherwise the thrown exception carries a
             * ServerCertTrustException. No dialog opens on this path, so onGetResponseData lets
             * the WebView load mUrl, whose TLS error then reaches onReceivedSslError.
             */
            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authType) throws java.security.cert.CertificateException {
                CertDetails cert = CertDetails.createFromDerEncoded(certs[0].getEncoded());

                if(!isServerTrustedBySystem(certs, authType) && !isHttpsBookmarkHost())
                {
                    mLogger.logDebug(TAG, "GetResponseContentTask.checkServerTrusted: Verification failed");
                    throw new java.security.cert.CertificateException("Certificate is not trusted", new ServerCertTrustException(hostName, cert));
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            @Override
            public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws java.security.cert.CertificateException {
                mLogger.logDebug(TAG,"checkClientTrusted(...)");
            }
            /**
             * True only for a non-empty host name that the workplace client reports as an HTTPS
             * bookmark host.
             */
            protected boolean isHttpsBookmarkHost()
            {
                SraWorkplaceClient mClient = SraWorkplaceClient.getInstance();

                int cnt =mClient.getMobileBookmarksCount();

                return mClient.isHttpsBookmarkHost(hostName) && (hostName != null && !"".equals(hostName));
            }
            /**
             * Initialising the factory with a null KeyStore selects the platform's default trust
             * anchors, and the first returned manager checks the chain. Any exception, including a
             * failed factory setup, yields false.
             */
            protected boolean isServerTrustedBySystem(X509Certificate[] chain, String authType) {
                X509TrustManager verifier = null;
                try {
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init((KeyStore) null);
                    TrustManager tms[] = tmf.getTrustManagers();

                    verifier = (X509TrustManager) tms[0];
                } catch (Exception e) {
                    mLogger.logError(TAG, e);
                }
                try {
                    verifier.checkServerTrusted(chain, authType);
                    return true;
                } catch (Exception ce) {
                }

                return false;
            }
        }

        /**
         * Runs on the UI thread, so onGetResponseData can touch the WebView directly.
         */
        @Override
        protected void onPostExecute(String responseData) {

            InAppBrowserActivity.this.onGetResponseData(responseData);
        }

    }

    /**
     * Null or empty data means the fetch failed: load mUrl directly unless a certificate dialog is
     * open, whose accept will rerun the task. Otherwise the fetched HTML is loaded with mUrl as
     * base, after optional form filling.
     */
    private void onGetResponseData(String responseData) {
        if(responseData == null || responseData.length() == 0) {
            if(this.mCertDialogShowing == true) {
                // Waiting for cert dialog
                return;
            }
            mLogger.logDebug(TAG, "Failed to get data");
            mWebView.loadUrl(mUrl);
        }
        else {
            // Form filling needs both a name and a password.
            if(mSsoPass != null && mSsoPass.length() > 0
                    && mSsoName != null && mSsoName.length() > 0) {
                Elements switchElements;
                Document doc = null;
                Element fbaUserName = null;
                Element fbaPwd = null;
                try {
                    doc = Jsoup.parse(responseData);
                    // Only the first form is examined; inputs are matched by name against the
                    // configured field names, ignoring case, and a submit-type input contributes
                    // its onclick script for onPageFinished to run before submitting.
                    Element manageform = doc.select("form").first();
                    if(manageform != null) {
                        mLogonFormName = manageform.attr("name");
                        mLogonFormId = manageform.attr("id");
                        switchElements = manageform.select("input");
                        for (int i = 0; i < switchElements.size(); i++) {
                            if (switchElements.get(i).attr("name").equalsIgnoreCase(mSsoFbaUsername)) {
                                fbaUserName = switchElements.get(i);
                            }else if (switchElements.get(i).attr("name").equalsIgnoreCase(mSsoFbaPassword)) {
                                fbaPwd = switchElements.get(i);
                            }
                            else if (switchElements.get(i).attr("type").equalsIgnoreCase("submit")) {
                                mExtraActionDuringSubmit = switchElements.get(i).attr("onclick");
                            }
                        }
                    }

                } catch (Throwable ex) {
                    mLogger.logDebug(TAG, "onGetResponseData error:"+ex.toString());
                }

                if(fbaUserName != null && fbaPwd != null) {
                    if("".equals(mSsoDomain)) {
                        fbaUserName.attr("value", mSsoName);
                    }
                    else{
                        fbaUserName.attr("value", mSsoDomain + "\\" + mSsoName);
                    }
                    fbaPwd.attr("value", mSsoPass);

                    responseData = doc.toString();
                    // Clearing mAuthenticated arms the one-time submit in onPageFinished for the
                    // page loaded next.
                    mAuthenticated = false;
                    // mUrl serves as base URL and history URL so relative links and the form
                    // action resolve against the start page's address.
                    mWebView.loadDataWithBaseURL(mUrl, responseData, "text/html", "utf-8", mUrl);
                    return ;
                }
                // Otherwise fall through and load the unmodified response
            }
            mWebView.loadDataWithBaseURL(mUrl, responseData, "text/html", "utf-8", mUrl);
        }
    }

    /**
     * Certificate prompt for the background fetch, called from verify on the task's worker thread,
     * which is why the dialog is posted with runOnUiThread. Reject leaves via onBackPressed, while
     * accept or always-trust records the choice and reruns GetResponseContentTask on mUrl instead
     * of reloading the WebView.
     */
    private void showServerCertDialogFromTask(final String server, final ServerCertException ce) {
        if (ce == null || mCertDialogShowing) {
            return;
        }

        final CertDetails cert = ce.getServerCert();
        mCertDialogShowing = true;
        mLogger.logWarn(TAG, "Certificate warning for '" + server + "': " + ce.getCertErrorMessage());

        final Activity act = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CertDialogListener action = new CertDialogListener() {
                    @Override
                    public void onRejectCertificate(short errCode, X509Certificate c) {
                        mCertDialogShowing = false;
                        onBackPressed();
                    }

                    @Override
                    public void onAcceptCertificate(short errCode, X509Certificate c) {
                        mCertDialogShowing = false;
                        cert.acceptForServer(server);
                        // Retry:
                        GetResponseContentTask    mGetRespContent = new GetResponseContentTask();
                        mGetRespContent.execute(mUrl);
                    }

                    @Override
                    public void onTrustCertificateAlways(short errCode, X509Certificate c) {
                        mCertDialogShowing = false;
                        cert.alwaysTrustForServer(server, getApplicationContext());
                        // Retry:
                        GetResponseContentTask    mGetRespContent = new GetResponseContentTask();
                        mGetRespContent.execute(mUrl);
                    }
                };

                CertDialog certDialog = CertDialog.newInstance(action, cert, ce.getCertError());
                certDialog.show(act.getFragmentManager(), "CertDialog");
            }
        });
    }
}
