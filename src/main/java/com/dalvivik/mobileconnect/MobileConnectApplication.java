/*
 * Bootstraps the process when Android creates the application: it sets a global context, starts
 * logging and the HTTPS engine, logs app and device details, then builds the AppState and hands
 * the context to the three service-manager singletons. Slow disk and keystore work (bundled CA
 * copy, key init, VPN connection setup, trust store load, device ID) runs on an AsyncTask worker
 * thread. Only after that finishes does onPostExecute, on the main thread, call
 * AppState.onAppInit. Other components reach the shared AppState and trust store through
 * getAppState and getTrustStore on this application object.
 */
package com.dalvivik.mobileconnect;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.dalvivik.connect.agent.util.AgentUtil;
import com.dalvivik.connect.util.CertDetails;
import com.dalvivik.mobileconnect.dao.AppState;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.ui.AvVpnServiceManager;
import com.dalvivik.mobileconnect.ui.SraVpnServiceManager;
import com.dalvivik.mobileconnect.ui.VpnNotificationManager;
import com.dalvivik.mobileconnect.util.KeyStoreHelper;
import com.dalvivik.mobileconnect.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class MobileConnectApplication extends Application {
	private static final String TAG = "MobileConnectApplication";
	private Logger mLogger = null;
	private AppState mAppState = null;

	/**
	 * Built by initTrustStore on the background thread, so it stays null until that task has run;
	 * getTrustStore returns whatever is here at call time.
	 */
	private KeyStore mTrustStore = null;

	@Override
	public void onCreate() {
		super.onCreate();

		// Set Mobile Connect App Context globally
		Context context = getApplicationContext();
		Util.setAppContext(context);

		// Must come before the first mLogger use below, because mLogger is null until initLogging
		// assigns it.
		initLogging();
		initMobileConnect();

		mLogger.logDebug(TAG, "onCreate()");
		printAppInfo();
		printDeviceInfo();

		// Created before the task is started, so onPostExecute always finds it non-null.
		mAppState = new AppState(context);

		// Singleton Service Managers are initialized with the context
		// use getApplicationContext() to avoid context leak;
		AvVpnServiceManager.getInstance().setAppContext(context);
		SraVpnServiceManager.getInstance().setAppContext(context);
		VpnNotificationManager.getInstance().setAppContext(context);

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				// updateCertStore, initKeyStore and initTrustStore each catch their own
				// exceptions, so a failure in one of them does not stop the later steps.
				updateCertStore();
				initKeyStore();
				Util.initVpnConnection(getApplicationContext());
				initTrustStore();
				Util.initDeviceID(getApplicationContext());
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Begin updating AppState. This process includes status update
				// notifications from background (service) threads
				// to foreground (UI) threads.
				mAppState.onAppInit();
			}

		}.execute();
	}

	private void initLogging() {
		// Enable Logger
		mLogger = Logger.getInstance(true);
		// Set configured log level
		byte nLogLevel = Util.getLogLevel(this);
		// Only positive levels are applied; 0 or a negative byte leaves the Logger's own default
		// in place.
		if (nLogLevel > 0) {
			mLogger.setRequiredLogLevel(nLogLevel);
		}
	}

	private void initMobileConnect() {
		// Initialize external files dir. Used for storing files
		Util.initExternalFilesDir(this);

		// Initialize HTTPS Engine. Used for API calls.
		Util.initHttps();
	}

	private void updateCertStore() {
		final String sCertStorePath = Util.getCertStoreFolder();
		File f = new File(sCertStorePath + File.separator + "cert.pem");
		// The bundled CA file is rewritten when it is missing or when isUpgradeReqd asks for a
		// refresh; otherwise the existing copy is kept.
		if (f.exists() && !isUpgradeReqd()) {
			mLogger.logDebug(TAG, "CertStore exists");
			return;
		}
		
		mLogger.logDebug(TAG, "CertStore doesn't exists or needs update. Setting it up ...");
		
		final File folder = new File(sCertStorePath);
		folder.mkdirs();

		try {
			copyResource(R.raw.cacert, f);

			// Records which app version wrote cert.pem; isUpgradeReqd compares against this file
			// on the next start.
			final String sCertStoreVersionFilePath = sCertStorePath + File.separator + "version";
			File sFile = new File(sCertStoreVersionFilePath);
			FileOutputStream fileOutputStream = new FileOutputStream(sFile);
			fileOutputStream.write(Util.getAppVersion().getBytes());
			fileOutputStream.close();
		} catch (Exception e1) {
			// A failure here is only printed, and startup continues with whatever files were
			// already written.
			e1.printStackTrace();
		}
	}

	private boolean isUpgradeReqd() {
		mLogger.logDebug(TAG, "isUpgradeReqd() ...");
		try {
			final String sCertStoreVersionFilePath = Util.getCertStoreFolder() + File.separator + "version";
			String appVersion = Util.getAppVersion();
			String certStoreVersion = AgentUtil.readVersion(sCertStoreVersionFilePath);
			// A missing or blank version on either side forces a refresh, and identical strings
			// mean none is needed. For example, app "2.3" against stored "2.3" returns false
			// without any parsing.
			if (appVersion == null || appVersion.trim().isEmpty() || certStoreVersion == null || certStoreVersion.trim().isEmpty()) {
				return true;
			} else if (appVersion.equals(certStoreVersion)) {
				return false;
			}

			mLogger.logDebug(TAG, "App Version Number: [" + appVersion + "]");
			mLogger.logDebug(TAG, "CertStore Version Number: [" + certStoreVersion + "]");

			int appVersionNumbers[] = AgentUtil.parseVersionString(appVersion);
			int certStoreVersionNumbers[] = AgentUtil.parseVersionString(certStoreVersion);
			// Only a result of exactly 1 from compareVersion triggers a refresh. Any other result,
			// and any exception while reading or parsing, falls through to false.
			if (AgentUtil.compareVersion(appVersionNumbers, certStoreVersionNumbers) == 1) {
				return true;
			}

		} catch (Exception e) {
			mLogger.logError(TAG, e);
		}

		return false;
	}
	
	/**
	 * Copies a raw resource to dst through a single in-memory buffer and overwrites any existing
	 * file at dst.
	 */
	private void copyResource(int resource, File dst) throws Exception {
		InputStream in = getResources().openRawResource(resource);

		byte[] buffer = new byte[in.available()];
		in.read(buffer);
		in.close();

		FileOutputStream fOut = new FileOutputStream(dst);
		fOut.write(buffer);
		fOut.close();
	}

	private void initKeyStore() {
		mLogger.logDebug(TAG, "initKeyStore() ...");
		try {
			KeyStoreHelper.getInstance().initKeys(this);
		} catch (Exception e) {
			mLogger.logError(TAG, e);
		}
	}

	private void initTrustStore() {
		mLogger.logDebug(TAG, "initTrustStore() ...");

		try {
			mTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream creates an empty store, which the CA files below are then
			// added to.
			mTrustStore.load(null, null);
		} catch (Exception e) {
			mLogger.logError(TAG, e);
		}

		// Load all certs stored in persistent storage
		CertDetails.loadAcceptedCertsFromPersistentStorage(this);

		File tSFDir = new File(Util.getTrustStoreFolder());
		File[] caFiles = tSFDir.listFiles();
		// listFiles returns null when the folder is missing or unreadable, and in that case no CAs
		// are added.
		if (caFiles != null) {
			for (File caFile : caFiles) {
				if (!caFile.isFile()) {
					continue;
				}
				mLogger.logDebug(TAG, "Loading trusted CA: " + caFile.getName());

				try (InputStream caIn = new BufferedInputStream(new FileInputStream(caFile))) {
					X509Certificate serverCert = 
							(X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(caIn);
					// The file name becomes the alias, so each file yields one entry. A file that
					// fails to parse is logged and skipped without affecting the others.
					mTrustStore.setCertificateEntry(caFile.getName(), serverCert);
				} catch (Exception e) {
					mLogger.logError(TAG, e);
				}
			}
		}
	}

	public void printAppInfo() {
		mLogger.logInfo(TAG, "================ DalviVik Mobile Connect for Android ================");
		mLogger.logInfo(TAG, "App Version:     [" + Util.getAppVersion() + "]");
		mLogger.logInfo(TAG, "Build Number:    [" + Util.getAppVersionCode() + "]");
	}

	public void printDeviceInfo() {
		mLogger.logInfo(TAG, "================ Device Information ==================================");
		mLogger.logInfo(TAG, "Manufacturer:    [" + Build.MANUFACTURER + "]");
		mLogger.logInfo(TAG, "Brand:           [" + Build.BRAND + "]");
		mLogger.logInfo(TAG, "Model:           [" + Build.MODEL + "]");
		mLogger.logInfo(TAG, "Device:          [" + Build.DEVICE + "]");
		mLogger.logInfo(TAG, "Android Version: [" + Build.VERSION.RELEASE + "]");
		mLogger.logInfo(TAG, "Build Number:    [" + Build.ID + "]");
		mLogger.logInfo(TAG, "SDK:             [" + Build.VERSION.SDK_INT + "]");
		mLogger.logInfo(TAG, "Architecture:    " + Arrays.toString(Build.SUPPORTED_ABIS));
		mLogger.logInfo(TAG, "Total Memory:    [" + Runtime.getRuntime().totalMemory() + " bytes]");
		mLogger.logInfo(TAG, "Free Memory:     [" + Runtime.getRuntime().freeMemory() + " bytes]");

		String installerId = getPackageManager().getInstallerPackageName(getPackageName());
		// getInstallerPackageName returns null when no installer package is recorded, and that
		// case is logged as manual.
		if (installerId == null) {
			installerId = "manual";
		}
		mLogger.logInfo(TAG, "Installer:       [" + installerId + "]");
	}
	
	public AppState getAppState() {
		return mAppState;
	}
	
	public KeyStore getTrustStore() {
		return mTrustStore;
	}
	
}
