/*
 * Probes a host off the UI thread to decide whether it answers as the expected appliance. It
 * reports the result, the host to use, a version string and any caught exception to an
 * ApplianceProbeListener. Passing true as the first execute argument only tests that a TCP
 * connection to port 443 opens within five seconds. Otherwise it requests a fixed page over HTTPS
 * through a custom trust manager, and succeeds only on a 200 reply carrying one of two expected
 * cookies. The trust manager calls back into this task on a hostname mismatch, which cancels the
 * task and reports failure with a mismatch exception instead.
 */
package com.dalvivik.mobileconnect.util;

import android.os.AsyncTask;

import com.dalvivik.connect.util.CertDetails;
import com.dalvivik.mobileconnect.exception.ServerCertHostnameMismatchException;
import com.dalvivik.mobileconnect.logging.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class ApplianceProbe extends AsyncTask<Boolean, Void, Boolean> implements TrustManagerListener {
	
	private static final String TAG = "ApplianceProbe";
	
	private final Logger mLogger = Logger.getInstance();
	private String mHostAddress;
	private String mResolvedHostAddress;
	private final ApplianceProbeListener mListener;
	private String mVersion = null;
	private Exception mException = null;

	public ApplianceProbe(final String ip, final ApplianceProbeListener listener) {
		mHostAddress = ip;
		mResolvedHostAddress = mHostAddress;
		mListener = listener;
	}

	/**
	 * The trust manager serves as both the certificate checker and the hostname verifier. It gets
	 * this task as its listener, so a hostname failure reaches onFailVerifyHostname.
	 */
	protected void initSsl(final HttpsURLConnection con) throws NoSuchAlgorithmException, KeyManagementException {

		final SSLContext sc = SSLContext.getInstance("TLS");
		final MCX509TrustManager tm = new MCX509TrustManager();
		tm.setListener(this);
		sc.init(null, new TrustManager[] { tm }, new SecureRandom());
		con.setSSLSocketFactory(new MCSSLSocketFactory(sc));
		con.setHostnameVerifier(tm);
	}

	@Override
	protected Boolean doInBackground(final Boolean... checks) {
		HttpsURLConnection urlConnection = null;
		boolean needSocketConnect = false;

		mLogger.logInfo(TAG, "Start Probing VPN Server: " + mHostAddress);

		// if requested, only check that a socket on port 443 of the host can be opened;
		// otherwise request the interrogator page and look for the appliance cookies
		try {
			// No arguments, or a false first argument, selects the HTTPS check.
			if ((checks.length > 0) && checks[0]) {

				needSocketConnect = true;
			}
			
			if (needSocketConnect) {
				try (final Socket s = new Socket()){
					// A refused or timed-out connect throws into the outer catch, which logs it,
					// keeps it as mException and returns false.
					s.connect(new InetSocketAddress(mHostAddress, 443), 5000);
				}
				catch (final Exception e) {
					throw e;
				}
				return true;
			}
			
			if (!mHostAddress.startsWith("https://"))
			{
				mHostAddress = "https://" + mHostAddress;
			}
			final URL url = new URL(mHostAddress + "/__extraweb__EPCmicrointerrogatorpage");
			urlConnection = (HttpsURLConnection) url.openConnection();
			initSsl(urlConnection);

            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("User-Agent", Util.getUserAgentString());

			// An I/O failure here leaves code at 0, so the 200 branch is skipped and the task
			// returns false with the exception kept.
			int code = 0;
			try {
				code = urlConnection.getResponseCode();
			} catch (final IOException e) {
				mLogger.logError(TAG, e);
				mException = e;
			}

			if (code == 200) {
				// use the redirect target's host, or the host the connection ended up at
				String location = urlConnection.getHeaderField("Location");
				// An explicit Location header takes priority; otherwise a final host that differs
				// from the requested one means the connection followed a redirect.
				if (location != null) {
					URL resolved = new URL(location);
					mResolvedHostAddress = resolved.getHost();
				}
				else if (!url.getHost().equals(urlConnection.getURL().getHost())) {
					mResolvedHostAddress = urlConnection.getURL().getHost();
				}
				
				String serverHdr = urlConnection.getHeaderField("Server");
				if (serverHdr != null && serverHdr.startsWith("SMA/")) {
					// Strips the four-character prefix, so a header of "SMA/x.y" gives the version
					// "x.y".
					mVersion = serverHdr.substring(4);
				}
				
				// Walks the headers by index until getHeaderFieldKey returns null. The first
				// Set-Cookie value starting with either name ends the probe with true, and a 200
				// reply without one falls through to false.
				for (int i = 0; (urlConnection.getHeaderFieldKey(i)) != null; i++) {
					final String headerVal = urlConnection.getHeaderField(i);
					final String headerKey = urlConnection.getHeaderFieldKey(i);
					if (headerKey.equalsIgnoreCase("Set-Cookie")) {
						final String cookieValue = headerVal;
						if (cookieValue.startsWith("EXTRAWEB_STATE") ||
								cookieValue.startsWith("EXTRAWEB_REFERER")) {
							return true;
						}

					}
					
				}				
			}
		} catch (final Exception e) {

			mLogger.logError(TAG, e);
			mException = e;
		} finally {
			// Runs on every path, including the early true return inside the header loop.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return false;
	}

	@Override
	protected void onPostExecute(final Boolean result) {

		// Runs on the UI thread after doInBackground unless the task was cancelled, and the target
		// host is logged only on success.
		mLogger.logInfo(TAG, "Probe Result [" + result + (result == true ? "], Target VPN Server [" + mResolvedHostAddress + "]" : "]"));
		
		mListener.onProbeResult(result, mResolvedHostAddress, mVersion, mException);
	}
	
	@Override
	public void onFailVerifyHostname(String hostname, CertDetails details) {
		// Cancelling keeps onPostExecute from running, so the listener gets this mismatch result
		// instead of a second report.
		cancel(true);
		mLogger.logInfo(TAG, "Probe Result [" + false + "]");		

		mListener.onProbeResult(false,
								hostname,
								mVersion,
								new ServerCertHostnameMismatchException(hostname, details));
	}
}
