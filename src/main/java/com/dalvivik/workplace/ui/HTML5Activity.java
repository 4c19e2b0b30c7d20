/*
 * Hosts a remote-session web page in an embedded WebView, using the URL, session cookie, title,
 * bookmark version and service type from the launching intent's extras. onCreate configures the
 * view, checks each TLS certificate against the application's trust store, injects a page-cleanup
 * script after every load, and seeds the session cookie before the first load. The options menu is
 * built per service type, and most items forward to the page by loading a javascript: URL, while
 * the activity keeps toggle flags that mirror page state in menu titles and check marks. The page
 * talks back through the JsInterface bridge. Soft-keyboard events from the layout enable or
 * disable the keyboard item once the page has reported readiness. Code that reads mOptionMenu
 * relies on onCreateOptionsMenu having stored it first.
 */
package com.dalvivik.workplace.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvivik.mobileconnect.MobileConnectApplication;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.util.MCWebView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.json.JSONException;
import org.json.JSONObject;

public class HTML5Activity extends AppCompatActivity {

    private static final String TAG = "HTML5Activity";
    /**
     * Runs after every page finish. Each part sits in its own try/catch, so a missing element in
     * the first part cannot stop the link rewrite in the second. The first part whitens the body
     * and hides two elements by id. The second scans every link, and any href containing
     * "javascript:oc" is cut to the text from index 15 up to, but not including, its last
     * character; for example, a 20-character href keeps characters 15 through 18.
     */
    private static final String jsString =
            "try { document.body.style.background=\"#fff\"; document.getElementById('head_container').style.display = \"none\"; document.getElementById('intranetAddressBar').style.display = \"none\"; } catch (ignored) {} "+
            "try { for (var i=0; i<document.links.length; i++) {     var url = document.links[i].href;     if (url.indexOf(\"javascript:oc\")!=-1) {         url = url.substring(15, url.length-1);         document.links[i].href = url;     } } } catch (ignored) {}";

    /**
     * Assigned in onCreate, then used by every menu action, keyboard callback and back handler,
     * and destroyed in onDestroy.
     */
    private MCWebView mWebView;

    private SoftKeyboardHandledLinearLayout mLayoutView;

    private final Logger mLogger = Logger.getInstance();

    /**
     * Set on both the base URL and the start URL before the first load, and cleared in onDestroy.
     */
    private String mSessionCookie = null;

    /**
     * Shown as the window title once the page reports 100 percent progress.
     */
    private String mTitle = "";

    /**
     * Stored by onCreateOptionsMenu. The toggle helpers, the keyboard callbacks and the bridge all
     * look items up in it.
     */
    private Menu mOptionMenu = null;

    /**
     * Seeded from the fitInWindow extra when the RDP menu is built, then flipped by each
     * fit-in-window action that runs.
     */
    private boolean mRdpFitInWindow = false;
    /**
     * These flags flip on each matching menu click and only track the activity's own idea of page
     * state; nothing reads them back from the page.
     */
    private boolean mShieldVisible = false;
    private boolean mFitToView = false;
    private boolean mKeyboardIconVisible = true;
    private boolean mRightMouseKey = false;
    private boolean mIsMovingView = false;
    /**
     * Below 3 selects the legacy fit script and hides the RDP keyboard item; 3 or higher adds a
     * keyboard item for the other services. Bundle.getInt returns 0 for a missing key, so a
     * missing extra counts as below 3.
     */
    private int mBookmarkVersion = 1;

    /**
     * Changed only by the page's kbIcon message. While it is false, both soft-keyboard callbacks
     * return at once.
     */
    private boolean mKeyboardIconReady = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras must be present. serviceType is read later by the menu code, not here.
        Bundle bundle = getIntent().getExtras();
        String url = bundle.getString("url");
        String baseUrl = bundle.getString("baseUrl");
        mSessionCookie = bundle.getString("cookie");
        mTitle = bundle.getString("title");
        mBookmarkVersion = bundle.getInt("bookmarkVersion");

        // requestFeature has to come before setContentView, or the window throws. FEATURE_PROGRESS
        // then lets onProgressChanged drive the title-bar progress.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.browser);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

        mLayoutView = findViewById(R.id.webviewLinearLayout);
        // The layout reports keyboard visibility changes; the handlers below update the keyboard
        // menu item and notify the page.
        mLayoutView.setOnSoftKeyboardVisibilityChangeListener(new SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener() {
            @Override
            public void onSoftKeyboardShow() {
                mLogger.logDebug(TAG, "keyboard is shown");
                keyboardShownCallback();
            }

            @Override
            public void onSoftKeyboardHide() {
                mLogger.logDebug(TAG, "keyboard is hidden");
                keyboardHiddenCallback();
            }
        });

        mWebView = (MCWebView) findViewById(R.id.webview);
        int inputType = mWebView.getInputType();
        mWebView.setInputType(inputType);
        WebSettings settings = mWebView.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);

        // JavaScript is needed for the injected cleanup script, the javascript: URLs sent by the
        // menu, and the bridge.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        String userAgentString = mWebView.getSettings().getUserAgentString();
        // Prefixes the default user agent, so the server can recognise this client while the
        // WebView's own string is kept.
        mWebView.getSettings().setUserAgentString("DalviVik_Mobile_Connect " + userAgentString);
        // Exposes JsInterface to page script under the name SmaHtml5JSInterface; the page sends
        // JSON strings to dataFromJavascript.
        mWebView.addJavascriptInterface(new JsInterface(), "SmaHtml5JSInterface");

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                setTitle(R.string.common_loading);
                setProgress(progress * 100);
                if (progress == 100) {
                    setTitle(mTitle);
                }
            }

            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                onBackPressed();
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            // The load proceeds only when this exact certificate is already in the application
            // trust store; otherwise the load is cancelled and the activity closes. The DER bytes
            // come from the bundle that SslCertificate.saveState produces.
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                X509Certificate cert = null;
                SslCertificate sslCert = error.getCertificate();
                android.os.Bundle bundle = SslCertificate.saveState(sslCert);
                byte[] bytes = bundle.getByteArray("x509-certificate");
                if (bytes != null) {
                    try {
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        InputStream is = new ByteArrayInputStream(bytes);
                        cert = (X509Certificate) cf.generateCertificate(is);
                    } catch (CertificateException e) {
                        // cert stays null and is treated as untrusted
                    }
                }
                MobileConnectApplication application = (MobileConnectApplication) getApplicationContext();
                KeyStore trustStore = application.getTrustStore();
                String alias = null;
                try {
                    // getCertificateAlias gives the alias of a matching entry, or null when none
                    // matches. A KeyStoreException is logged and leaves alias null, so the
                    // certificate is rejected.
                    alias = trustStore.getCertificateAlias(cert);
                } catch (KeyStoreException e) {
                    mLogger.logError(TAG, e);
                }
                if (alias != null) {
                    mLogger.logDebug(TAG, "Certificate found in local truststore");
                    handler.proceed();
                } else {
                    mLogger.logError(TAG, "Certificate not trusted");
                    handler.cancel();
                    finish();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Wraps jsString in an immediately invoked function, so its variables stay local
                // to that call.
                view.loadUrl("javascript:(function() { " + jsString + " })()");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                mLogger.logError(TAG, "Failing Url: " + request.getUrl());
                mLogger.logError(TAG, "Error Code: " + error.getErrorCode());
                mLogger.logError(TAG, "Description: " + error.getDescription());
                showNotification(error.getDescription().toString());
            }

        });


        // The cookie is stored for both baseUrl and url, so requests to either carry the session.
        // flush persists it before loadUrl issues the first request.
        CookieManager cookieManager = CookieManager.getInstance();
        if (mSessionCookie != null) {
            cookieManager.setCookie(baseUrl, mSessionCookie);
            cookieManager.setCookie(url, mSessionCookie);
            cookieManager.flush();
        }

        // Loads only after the cookie setup, so the first request already includes the session
        // cookie.
        mWebView.loadUrl(url);
    }


    /**
     * JavascriptInterface methods run on a WebView background thread, not the UI thread, so every
     * menu change here is posted through runOnUiThread.
     */
    public class JsInterface {
        JsInterface() {}

        @JavascriptInterface
        public void dataFromJavascript(String json) {
            // An empty string is ignored. A missing "type" or "isReady" field throws
            // JSONException, which is printed and otherwise ignored.
            if(json.length() == 0)
                return;
            try {
                JSONObject json_obj = new JSONObject(json);
                String type = json_obj.getString("type");
                // Types are matched by substring. The reported readiness enables or disables both
                // the keyboard item and the hide item.
                if(type.contains("kbIcon")) {
                    boolean keyboard_icon_ready = json_obj.getBoolean("isReady");
                    mKeyboardIconReady = keyboard_icon_ready;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            MenuItem menuItem = mOptionMenu.findItem(R.id.action_keyboard);
                            if(menuItem != null) {
                                menuItem.setEnabled(keyboard_icon_ready);
                            }

                            menuItem = mOptionMenu.findItem(R.id.action_hide);
                            if(menuItem != null) {
                                menuItem.setEnabled(keyboard_icon_ready);
                            }
                        }
                    });
                }
                else if(type.contains("Quit")) {
                    // onBackPressed may first step back in WebView history, but finish closes the
                    // activity either way.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            onBackPressed();
                            finish();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        Bundle bundle = getIntent().getExtras();
        // A missing serviceType becomes "undefined" and falls through to the Exit-only menu.
        // Checks run in the order RDP, VNC, Telnet, SSH, so a type containing several of these
        // takes the first match.
        String serviceType = bundle.getString("serviceType");
        if (serviceType == null) serviceType = "undefined";

        if (serviceType.contains("RDP")) {
            // RDP items come from the XML menu. The other services build their items in code, with
            // group and order equal, so items appear in the order they are added.
            inflater.inflate(R.menu.browser_menu, menu);
            mRdpFitInWindow = getIntent().getExtras().getBoolean("fitInWindow");
            menu.findItem(R.id.action_fitInWindow).setChecked(mRdpFitInWindow);
            // Older RDP bookmarks hide the keyboard item.
            if (mBookmarkVersion < 3) {
                MenuItem menuItem = menu.findItem(R.id.action_keyboard);
                if (menuItem != null) {
                    menuItem.setVisible(false);
                    invalidateOptionsMenu();
                }
            }
        } else if (serviceType.contains("VNC")) {
            menu.add(0, R.id.action_hide, 0, "Show Control Panel");
            // The keyboard item exists only for version 3 or higher; otherwise findItem returns
            // null, which the later null checks allow for.
            if (mBookmarkVersion >= 3) {
                menu.add(1, R.id.action_keyboard, 1, "Hide Keyboard Icon");
            }
            menu.add(2, R.id.action_controlKeys, 2, "Ctrl+Alt+Del");
            menu.add(3, R.id.action_toggleMouseClick, 3, "Right Mouse Key");
            menu.add(4, R.id.action_moveView, 4, "Move View");
            menu.add(5, R.id.action_viewLog, 5, "View Log");
            menu.add(6, R.id.action_exit, 6, "Exit");
        } else if (serviceType.contains("Telnet")) {
            menu.add(0, R.id.action_hide, 0, "Show Control Panel");
            if (mBookmarkVersion >= 3) {
                menu.add(1, R.id.action_keyboard, 1, "Hide Keyboard Icon");
            }
            menu.add(2, R.id.action_viewLog, 2, "View Log");
            menu.add(3, R.id.action_exit, 3, "Exit");
        } else if (serviceType.contains("SSH")) {
            menu.add(0, R.id.action_hide, 0, "Toggle Shield Menu");
            if (mBookmarkVersion >= 3) {
                menu.add(1, R.id.action_keyboard, 1, "Hide Keyboard Icon");
            }
            menu.add(2, R.id.action_viewLog, 2, "View Log");
            menu.add(3, R.id.action_exit, 3, "Exit");
        } else {
            menu.add(0, R.id.action_exit, 0, "Exit");
            mLogger.logInfo(TAG, "unknown service: " + serviceType);
        }

        mLogger.logInfo(TAG, "Menu created for service: " + serviceType);

        // Kept for later lookups; each rebuild of the menu replaces it.
        mOptionMenu = menu;

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Most items load a javascript: URL that calls the function returned by swJLib.swec.get
        // for a fixed index. For the mouse, move-view and control-keys items, the index depends on
        // whether the service is RDP or VNC. Handled items return true.
        mLogger.logDebug(TAG, "onOptionsItemSelected: " + item + ":" + item.getItemId());
        Bundle bundle = getIntent().getExtras();
        String serviceType = bundle.getString("serviceType");
        switch (item.getItemId()) {
            case R.id.action_about:
                mWebView.loadUrl("javascript:swJLib.swec.get(5)()");
                return true;
            case R.id.action_fitInWindow:
                if (serviceType.contains("RDP"))
                    fitInWindowClicked();
                return true;
            case R.id.action_fitToView:
                if (serviceType.contains("RDP"))
                    fitToViewClicked();
                return true;
            case R.id.action_toggleMouseClick:
                if (serviceType.contains("RDP"))
                    mWebView.loadUrl("javascript:swJLib.swec.get(9)()");
                else if (serviceType.contains("VNC"))
                    mWebView.loadUrl("javascript:swJLib.swec.get(17)()");
                // The flag and check mark flip even when the service is neither RDP nor VNC and no
                // script runs.
                mRightMouseKey = !mRightMouseKey;
                item.setChecked(mRightMouseKey);
                return true;
            case R.id.action_moveView:
                if (serviceType.contains("RDP"))
                    mWebView.loadUrl("javascript:swJLib.swec.get(8)()");
                else if (serviceType.contains("VNC"))
                    mWebView.loadUrl("javascript:swJLib.swec.get(18)()");
                mIsMovingView = !mIsMovingView;
                item.setChecked(mIsMovingView);
                return true;
            case R.id.action_exit:
                mWebView.loadUrl("javascript:swJLib.swec.get(7)()");
                return true;
            case R.id.action_controlKeys:
                if (serviceType.contains("RDP"))
                    mWebView.loadUrl("javascript:swJLib.swec.get(11)()");
                else if (serviceType.contains("VNC"))
                    mWebView.loadUrl("javascript:swJLib.swec.get(16)()");
                return true;
            case R.id.action_hide:
                mWebView.loadUrl("javascript:swJLib.swec.get(14)()");
                // The title is toggled locally right after the script call, with no confirmation
                // from the page.
                updateShowControlCenterMenuItem();
                return true;
            case R.id.action_keyboard:
                mWebView.loadUrl("javascript:swJLib.swec.get(26)()");
                updateShowKeyboardIconMenuItem();
                return true;
            case R.id.action_viewLog:
                mWebView.loadUrl("javascript:swJLib.swec.get(6)()");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps back in WebView history when possible and consumes the event;
        // otherwise default handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Same rule as the back key. Also reached from onCloseWindow and from the page's Quit
        // message.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((ViewGroup) getWindow().getDecorView()).removeAllViews();
        // The null check skips WebView teardown when the view was never assigned. Loading stops
        // before destroy.
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.removeAllViews();
            mWebView.destroy();
        }
        // Drops the session cookie string held by the activity.
        mSessionCookie = null;
    }

    /**
     * Short toast, used here for load errors.
     */
    private void showNotification(String string) {
        Toast.makeText(HTML5Activity.this, string, Toast.LENGTH_SHORT).show();
    }

    private void fitInWindowClicked() {
        // When fit-in-window is already on, the script runs at once and the flag flips. When it is
        // off, a dialog with a reconnect warning appears first, and only its OK button runs the
        // same script and flip. Version below 3 uses an inline script against page globals;
        // version 3 or higher calls the function that swJLib.swec.get returns for 25.
        if (mRdpFitInWindow) {
            String script = "";
            if(mBookmarkVersion < 3) {
                script = "if(g_fitinwindow == false) " +
                        "{$('#'+createRDPMenu.fitinwindowDivId).addClass('on');" +
                        "g_fitinwindow = true;$('body').css('overflow', 'hidden');" +
                        "if(g_width !== document.documentElement.clientWidth ||" +
                        "g_height !== document.documentElement.clientHeight) " +
                        "{resize();} else {g_fitinwindow = false;}";
            }
            else {
                script = "swJLib.swec.get(25)();";
            }
            mWebView.loadUrl("javascript:(function() { " + script + " })()");
            mRdpFitInWindow = !mRdpFitInWindow;
            // Reached only from the RDP menu, which always contains the fit-in-window item.
            MenuItem item = mOptionMenu.findItem(R.id.action_fitInWindow);
            item.setChecked(mRdpFitInWindow);
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HTML5Activity.this);
            alertDialogBuilder.setPositiveButton(R.string.html5OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String script = "";
                    if(mBookmarkVersion < 3) {
                        script = "if(g_fitinwindow == false) " +
                                "{$('#'+createRDPMenu.fitinwindowDivId).addClass('on');" +
                                "g_fitinwindow = true;$('body').css('overflow', 'hidden');" +
                                "if(g_width !== document.documentElement.clientWidth ||" +
                                "g_height !== document.documentElement.clientHeight) " +
                                "{resize();} else {g_fitinwindow = false;}";
                    }
                    else {
                        script = "swJLib.swec.get(25)();";
                    }
                    mWebView.loadUrl("javascript:(function() { " + script + " })()");
                    mRdpFitInWindow = !mRdpFitInWindow;
                    MenuItem item = mOptionMenu.findItem(R.id.action_fitInWindow);
                    item.setChecked(mRdpFitInWindow);
                }
            });
            // Cancel does nothing, so the flag and check mark stay unchanged.
            alertDialogBuilder.setNegativeButton(R.string.html5Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialogBuilder.setTitle(R.string.html5AlertTitle);
            alertDialogBuilder.setIcon(R.drawable.ic_dialog_alert);
            alertDialogBuilder.setMessage(R.string.html5ReconnectWaring);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    private void fitToViewClicked() {
        // Each click sends the same call and flips mFitToView; the check mark follows the local
        // flag.
        mWebView.loadUrl("javascript:swJLib.swec.get(4)()");
        mFitToView = !mFitToView;
        MenuItem item = mOptionMenu.findItem(R.id.action_fitToView);
        item.setChecked(mFitToView);
    }

    private void updateShowControlCenterMenuItem() {
        // mShieldVisible starts false, so the first click sets "Hide Control Panel" and the second
        // sets "Show Control Panel" again. For SSH, this also replaces the initial "Toggle Shield
        // Menu" title after the first click.
        mShieldVisible = !mShieldVisible;
        MenuItem menuItem = mOptionMenu.findItem(R.id.action_hide);
        if (mShieldVisible)
            menuItem.setTitle("Hide Control Panel");
        else
            menuItem.setTitle("Show Control Panel");
    }

    private void updateShowKeyboardIconMenuItem() {
        // mKeyboardIconVisible starts true, so the first click sets "Show Keyboard Icon". The null
        // check covers menus built without the keyboard item.
        mKeyboardIconVisible = !mKeyboardIconVisible;
        MenuItem menuItem = mOptionMenu.findItem(R.id.action_keyboard);
        if (menuItem != null) {
            if (mKeyboardIconVisible)
                menuItem.setTitle("Hide Keyboard Icon");
            else
                menuItem.setTitle("Show Keyboard Icon");
        }
    }

    private void keyboardHiddenCallback() {
        // Acts only after the page has reported the keyboard icon ready. It re-enables the
        // keyboard item, then calls a service-specific page function (index 21 to 24 by service)
        // only if the page defines it. An unknown service sends nothing.
        if(mKeyboardIconReady == false)
            return;

        MenuItem menuItem = mOptionMenu.findItem(R.id.action_keyboard);
        if(menuItem != null) {
            menuItem.setEnabled(true);
        }

        Bundle bundle = getIntent().getExtras();
        String serviceType = bundle.getString("serviceType");
        if (serviceType.contains("RDP"))
            mWebView.loadUrl("javascript:(function(){if(swJLib.swec.get(21)!=null) swJLib.swec.get(21)();})()");
        else if (serviceType.contains("VNC"))
            mWebView.loadUrl("javascript:(function(){if(swJLib.swec.get(22)!=null) swJLib.swec.get(22)();})()");
        else if (serviceType.contains("SSH"))
            mWebView.loadUrl("javascript:(function(){if(swJLib.swec.get(23)!=null) swJLib.swec.get(23)();})()");
        else if (serviceType.contains("Telnet"))
            mWebView.loadUrl("javascript:(function(){if(swJLib.swec.get(24)!=null) swJLib.swec.get(24)();})()");
    }

    private void keyboardShownCallback() {
        // While the soft keyboard is shown, the keyboard item is disabled; no call is made to the
        // page.
        if(mKeyboardIconReady == false)
            return;

        MenuItem menuItem = mOptionMenu.findItem(R.id.action_keyboard);
        if(menuItem != null) {
            menuItem.setEnabled(false);
        }
    }
}
