/*
 * Hosts a WebView that either shows intranet pages or drives a SAML sign-in, handing any scraped
 * SAML response to AvVpnServiceManager before closing. onCreate reads the target url, response
 * url, cookie and SAML flags from the launching intent, configures the WebView, seeds the session
 * cookie and loads the page. The WebViewClient runs page scripts when a page starts and finishes.
 * In SAML mode the two ValueCallback classes receive the scraped value, and the shared
 * mSAMLResponse flag lets at most one response be sent. Downloads are fetched on a background task
 * that trusts the application's trust store, and are then opened through a FileProvider.
 */
package com.dalvivik.workplace.ui;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.dalvivik.mobileconnect.MobileConnectApplication;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.ui.AvVpnServiceManager;
import com.dalvivik.mobileconnect.util.AvX509TrustManager;
import com.dalvivik.mobileconnect.util.MCSSLSocketFactory;
import com.dalvivik.mobileconnect.util.Util;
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

public class AvBrowserActivity extends AppCompatActivity {
	private static final String TAG = "AvBrowserActivity";
	private final Logger mLogger = Logger.getInstance();

	private String url = null;
	private String responseUrl = null;
	private String mSessionCookie = null;
	/**
	 * mSAMLRequest selects SAML mode. mSAMLResponse turns true once a response has been sent or
	 * the session has been stopped, and every SAML path checks it first.
	 */
	private boolean mSAMLRequest = false;
	private boolean mSAMLResponse = false;
	/**
	 * Counts reloads of a saml2query page whose value came back empty; SAMLValueCallback2 caps it
	 * at five.
	 */
	private int attempts = 0;
	private WebView mWebView;

	/**
	 * Returns the SAMLResponse field of the first form with all whitespace removed. When the form
	 * or field is absent, the try/catch makes the script yield undefined, which evaluateJavascript
	 * reports as the string "null".
	 */
	private static final String JS_FUNC_1 =
			"(function() { try { return (window.document.forms[0].elements['SAMLResponse'].value.replace(/\\s/g, '')); } catch (ignored) {} })()";

	/**
	 * Same approach for the text of the first pre element; it is used on saml2query pages.
	 */
	private static final String JS_FUNC_2 =
			"(function() { try { return (window.document.getElementsByTagName('pre')[0].innerHTML.replace(/\\s/g, '')); } catch (ignored) {} })()";

	/**
	 * Injected after non-SAML pages load. It whitens the background, hides two elements and
	 * replaces each href containing javascript:oc with that href minus its first 15 characters and
	 * its last one. Each block has its own try, so a missing element does not stop the rest.
	 */
	private static final String jsString = "try { " +
			"document.body.style.background=\"#fff\"; " +
			"document.getElementById('head_container').style.display = \"none\"; " +
			"document.getElementById('intranetAddressBar').style.display = \"none\"; " +
			"} catch (ignored) {} " +
			"try { " +
			"for (var i=0; i<document.links.length; i++) { " +
			"    var url = document.links[i].href; " +
			"    if (url.indexOf(\"javascript:oc\")!=-1) { " +
			"        url = url.substring(15, url.length-1); " +
			"        document.links[i].href = url; " +
			"    } " +
			"} " +
			"} catch (ignored) {}";

	/**
	 * Dereferences the launch extras without a null check, so the intent must carry them. Sets up
	 * the progress bar, WebView settings and clients, stores the cookie for baseUrl, then loads
	 * url.
	 */
	@SuppressLint({"SetJavaScriptEnabled", "WrongConstant"})
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		url = bundle.getString("url");
		responseUrl = bundle.getString("responseUrl");
		mSessionCookie = bundle.getString("cookie");
		mSAMLRequest = bundle.getBoolean("SAMLRequest");
		final boolean SAMLLogout = bundle.getBoolean("SAMLLogout");
		// requestFeature has to run before setContentView, otherwise the window throws.
		getWindow().requestFeature(android.view.Window.FEATURE_PROGRESS);
		setContentView(R.layout.browser);
		getWindow().setFeatureInt(android.view.Window.FEATURE_PROGRESS, -1);
		mWebView = findViewById(R.id.webview);
		WebSettings settings = mWebView.getSettings();
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setUserAgentString(Util.getUserAgentString());

		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				setTitle(R.string.common_loading);
				// WebView reports 0 to 100 while the window progress bar spans 0 to 10000, so for
				// example 45 becomes 4500.
				setProgress(progress * 100);
				if (progress == 100) {
					setTitle(mSAMLRequest ? R.string.avAuthTitle : SAMLLogout ? R.string.avAuthLogout : R.string.browser_header);
				}
			}

			@Override
			public void onCloseWindow(WebView window) {
				super.onCloseWindow(window);
				// A page closing its window is treated like the back button, which in SAML mode
				// also stops the session.
				onBackPressed();
			}
		});

		SAMLValueCallback1 callback1 = new SAMLValueCallback1();
		SAMLValueCallback2 callback2 = new SAMLValueCallback2();

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				SslCertificate certificate = error.getCertificate();
				// saveState exposes the certificate's encoded bytes under x509-certificate, and
				// they are parsed back into an X509Certificate.
				Bundle bundle = SslCertificate.saveState(certificate);
				byte[] b = bundle.getByteArray("x509-certificate");

				X509Certificate x509Certificate = null;
				if (b != null) {
					try {
						CertificateFactory factory = CertificateFactory.getInstance("X.509");
						x509Certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(b));
					} catch (CertificateException ignored) {
					}
				}

				String alias = null;
				KeyStore trustStore = ((MobileConnectApplication) getApplicationContext()).getTrustStore();
				try {
					alias = trustStore.getCertificateAlias(x509Certificate);
				} catch (KeyStoreException e) {
					mLogger.logError(TAG, e);
				}

				if (alias != null) {
					mLogger.logDebug(TAG, "Certificate found in local truststore");
					handler.proceed();
					return;
				}

				mLogger.logError(TAG, "Certificate not trusted");
				handler.cancel();
				// Setting the flag here keeps both callbacks from sending a response after the
				// session has been stopped.
				if (mSAMLRequest && !mSAMLResponse) {
					mSAMLResponse = true;
					AvVpnServiceManager.getInstance().stopSession();
				}
				finish();
			}

			public void onReceivedError(@NonNull WebView view, @NonNull WebResourceRequest request, @NonNull WebResourceError error) {
				mLogger.logError(TAG, "Failing Url: " + request.getUrl());
				mLogger.logError(TAG, "Error Code: " + error.getErrorCode());
				mLogger.logError(TAG, "Description: " + error.getDescription());

				// Each reported error shows its description as a toast.
				showNotification(error.getDescription().toString());
			}

			@Override
			public boolean shouldOverrideUrlLoading(@NonNull WebView view, @NonNull WebResourceRequest request) {
				// Routes the request-based overload into the string one so both share a single
				// rule.
				return shouldOverrideUrlLoading(view, request.getUrl().toString());
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				mLogger.logInfo(TAG, url);

				// URLs carrying apd= go to launchCitrixFarmApp and are not loaded here; returning
				// false lets the WebView load everything else.
				if (url.contains("apd=")) {
					WorkplaceClient.getInstance().launchCitrixFarmApp(url);
					return true;
				}

				return false;
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				mLogger.logDebug(TAG, "onPageStarted: " + url);

				// Early probe: if the page already holds a SAMLResponse field, callback1 sends it.
				// Empty results are ignored, so the finish-time probe can still run.
				if (mSAMLRequest && !mSAMLResponse) {
					view.evaluateJavascript(JS_FUNC_1, callback1);
				}
			}

			public void onPageFinished(WebView view, String url) {
				mLogger.logDebug(TAG, "onPageFinished: " + url);

				// Only the consumer and query pages are probed on finish, through callback2, which
				// also handles empty results by redirecting or retrying.
				if (mSAMLRequest && !mSAMLResponse) {
					if (url.contains("saml2ssoconsumer")) {
						view.evaluateJavascript(JS_FUNC_1, callback2);
					} else if (url.contains("saml2query")) {
						view.evaluateJavascript(JS_FUNC_2, callback2);
					}
				} else {
					// Outside SAML mode the cleanup script runs on each finished page.
					view.loadUrl("javascript:(function() { " + jsString + " })()");
				}
			}
		});

		mWebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				final String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
				// Without storage permission this call requests it and returns without
				// downloading.
				if (ContextCompat.checkSelfPermission(AvBrowserActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(AvBrowserActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
					return;
				}

				downloadFile(filename, url, mimetype);
			}
		});

		CookieManager cookieManager = CookieManager.getInstance();
		if (mSessionCookie != null) {
			// The cookie is set against baseUrl rather than url, and flushed before loadUrl so the
			// first request carries it.
			cookieManager.setCookie(bundle.getString("baseUrl"), mSessionCookie);
			cookieManager.flush();
		}

		mWebView.loadUrl(url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first; the default handling runs only when there is none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// In SAML mode back aborts the sign-in and closes the activity even when history exists;
		// otherwise it steps back in history if possible.
		if (mSAMLRequest) {
			mSAMLResponse = true;
			AvVpnServiceManager.getInstance().stopSession();
		} else if (mWebView.canGoBack()) {
			mWebView.goBack();
			return;
		}

		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Detaches the view tree before stopping and destroying the WebView, then resets the
		// fields.
		ViewGroup wrapper = (ViewGroup) getWindow().getDecorView();
		wrapper.removeAllViews();

		if (mWebView != null) {
			mWebView.stopLoading();
			mWebView.removeAllViews();
			mWebView.destroy();
		}

		url = null;
		responseUrl = null;
		mSessionCookie = null;
		mSAMLRequest = false;
		mSAMLResponse = false;
		attempts = 0;
	}

	private void showNotification(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Runs on the thread pool: onPreExecute toasts, doInBackground writes into Downloads using the
	 * session cookie and user agent, and onPostExecute opens the file or reports failure.
	 */
	private void downloadFile(String filename, String url, String mimetype) {
		AsyncTask<Void, Void, File> task = new AsyncTask<Void, Void, File>() {
			@Override
			protected void onPreExecute() {
				mLogger.logDebug(TAG, "Downloading File \"" + filename + "\" ...");

				showNotification("Downloading File \"" + filename + "\" ...");
			}

			// Builds a TLS context whose only trust manager wraps the application trust store, and
			// uses the same object as the hostname verifier.
			protected void initSsl(HttpsURLConnection connection) throws NoSuchAlgorithmException, KeyManagementException {
				SSLContext sslContext = SSLContext.getInstance("TLS");

				AvX509TrustManager trustManager = new AvX509TrustManager(((MobileConnectApplication) getApplicationContext()).getTrustStore());

				sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());

				connection.setSSLSocketFactory(new MCSSLSocketFactory(sslContext));
				connection.setHostnameVerifier(trustManager);
			}

			@Override
			protected File doInBackground(Void... container) {
				File file = createFile(filename);
				if (file == null) {
					mLogger.logDebug(TAG, "Failed to create file");
					return null;
				} else if (file.exists()) {
					mLogger.logDebug(TAG, "File already downloaded");
					return file;
				}

				try {
					HttpsURLConnection connection = (HttpsURLConnection) (new URL(url)).openConnection();
					initSsl(connection);
					connection.setRequestProperty("Cookie", mSessionCookie);
					connection.setRequestProperty("User-Agent", Util.getUserAgentString());
					connection.setRequestProperty("X-Requested-With", "com.dalvivik.mobileconnect");
					InputStream inputStream = connection.getInputStream();
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						return null;
					} else {
						FileOutputStream output = new FileOutputStream(file);
						try {
							// Copies in chunks of 65535 bytes until read returns 0 or -1.
							int bufferSize = 64 * 1024 - 1;
							byte[] b = new byte[bufferSize];
							int len;
							while ((len = inputStream.read(b)) > 0) {
								output.write(b, 0, len);
							}

							output.flush();
						} catch (Exception e) {
							mLogger.logError(TAG, e);
						} finally {
							// Both streams are closed whether or not copying failed.
							inputStream.close();
							output.close();
						}
					}
				} catch (Exception e) {
					mLogger.logError(TAG, e);
				}

				return file;
			}

			@Override
			protected void onPostExecute(File file) {
				// A non-null file is opened with the mime type the server reported.
				if (file != null) {
					mLogger.logDebug(TAG, "File \"" + file.getName() + "\" copied to " + file.getParent());

					showNotification("File \"" + file.getName() + "\" copied to " + file.getParent());

					openFile(file, mimetype);
				} else {
					showNotification("Failed to download file");
				}
			}
		};

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Resolves filename inside the public Downloads directory without creating the file. Returns
	 * null when storage is not writable or the lookup throws.
	 */
	private File createFile(String filename) {
		File file;

		try {
			if (!Util.isExternalStorageWriteable(this)) {
				return null;
			}

			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			file = new File(dir, filename);
		} catch (Exception e) {
			mLogger.logError(TAG, e);
			return null;
		}

		return file;
	}

	private void openFile(File file, String mimetype) {
		Intent intent = new Intent(Intent.ACTION_VIEW);

		// Wraps the file in a FileProvider content URI under that authority; the read grant lets
		// the viewing app open it.
		intent.setDataAndType(FileProvider.getUriForFile(this, "com.dalvivik.mobileconnect.fileprovider", file), mimetype);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		try {
			startActivity(intent);

		} catch (ActivityNotFoundException e) {
			showNotification("Failed to open file");
		}
	}

	/**
	 * Sends only a value that is non-empty and not "null", and only if no response has gone out
	 * yet; any other value is ignored.
	 */
	private class SAMLValueCallback1 implements ValueCallback<String> {
		@Override
		public synchronized void onReceiveValue(String value) {
			if (!mSAMLResponse && value != null && !value.isEmpty() && !value.equals("null")) {
				mSAMLResponse = true;
				AvVpnServiceManager.getInstance().sendSAMLResponse(value);
				finish();
			}
		}
	}

	/**
	 * Handles finish-time probes; unlike callback1 it always ends the flow unless it redirects or
	 * retries.
	 */
	private class SAMLValueCallback2 implements ValueCallback<String> {
		@Override
		public synchronized void onReceiveValue(String value) {
			// Ignore any calls once a response has been sent
			if (mSAMLResponse) {
				return;
			}

			// Empty result: the consumer page is sent to responseUrl to be probed again, while the
			// query page is reloaded.
			if (value == null || value.isEmpty() || value.equals("null")) {
				if (mWebView.getUrl().contains("saml2ssoconsumer")) {
					mWebView.loadUrl(responseUrl);
					return;

				} else if (mWebView.getUrl().contains("saml2query")) {
					// Reload the page up to five times before giving up
					if (attempts < 5) {
						try {
							// Waits one second before each reload. Reloads happen while attempts
							// is 0 through 4, so the sixth empty result falls through.
							Thread.sleep(1000);
						} catch (InterruptedException ignored) {
						}
						attempts++;
						mWebView.reload();
						return;
					}

					value = null;
				}
			}

			// Whatever value remains, possibly null or empty, is sent, and the activity closes.
			mSAMLResponse = true;
			AvVpnServiceManager.getInstance().sendSAMLResponse(value);
			finish();
		}
	}
}
