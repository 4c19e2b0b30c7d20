package com.dalvivik.sra.service;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.sec.vpn.knox.GenericVpnService;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.mobileconnect.logging.Logger;

/**
 * Knox variant of the VPN service. It only adapts the GenericVpnService lifecycle and forwards
 * each callback to SraVpnServiceImpl.
 */
public class SraVpnServiceKnox extends GenericVpnService {

	private static final String TAG="SraVpnServiceKnox";
	private static final Logger logger = Logger.getInstance();
	private SraVpnServiceImpl mServiceImpl;

	/**
	 * Check whether this VPN profile requires KNOX (system or per-app)
	 * 
	 * @param configuration
	 * @return True if a Knox profile, false if not or if configuration is null
	 */
	public static boolean isKnoxProfile(VPNConfiguration configuration) {
		if(configuration==null) {
			return false;
		}

		return configuration.getConfigType()==VPNConfiguration.ConfigType.KNOX_SYS
				||configuration.getConfigType()==VPNConfiguration.ConfigType.KNOX_APP;
	}
	
	/**
	 * Check whether this profile uses KNOX's per-app VPN.
	 * 
	 * @param configuration
	 * @return True if a Knox per-app profile, false if not or if configuration is null
	 */
	public static boolean isKnoxPerAppVpn(VPNConfiguration configuration) {
		if(configuration==null) {
			return false;
		}
		return configuration.getConfigType()==VPNConfiguration.ConfigType.KNOX_APP;
	}

	public static Intent prepare(Context context, String domain, boolean serverCertCheck, boolean fingerPrintLogin) {
		logger.logDebug(TAG,"SraVpnServiceKnox.prepare("+context+", "+domain+", "+serverCertCheck+", "+fingerPrintLogin+", "+")");
		return GenericVpnService.prepare(context, domain, serverCertCheck, fingerPrintLogin);
	}

	public SraVpnServiceKnox() {
		// The impl is built in the constructor, before onCreate, so it exists for every later
		// lifecycle callback.
		mServiceImpl = new SraVpnServiceImpl(this);

	}

	public SraVpnServiceImpl getServiceImpl() { return mServiceImpl; }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		logger.logDebug(TAG,"onStartCommand(...)");

		mServiceImpl.onStartCommand(intent, flags, startId);

		// START_STICKY asks the system to recreate the service after it is killed. onStartCommand
		// can then receive a null intent.
		return START_STICKY;
	}


	@Override
	public void onCreate() {
		logger.logDebug(TAG,"onCreate()");

		mServiceImpl.onCreate();
	}

	@Override
	public void onDestroy() {
		logger.logDebug(TAG,"onDestroy()");

		mServiceImpl.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {

		// The base class binder is fetched first and handed to the impl, which chooses what is
		// returned.
		IBinder binder = super.onBind(intent);
		return mServiceImpl.onBind(binder);
	}
	
	@Override
	public void onRevoke() {
		logger.logDebug(TAG,"onRevoke()");

		// The impl handles revocation before the base class runs its own revoke handling.
		mServiceImpl.onRevoke();

		super.onRevoke();
	}
}
