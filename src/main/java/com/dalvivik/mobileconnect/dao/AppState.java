/*
 * Holds the app-wide connection state: the selected VPNConfiguration, a UiState and a status
 * string, plus a few flags and callback holders. Changing the configuration or the UI state
 * refreshes app widgets, then notifies the single registered StateListener, then rebuilds
 * shortcuts, so every observer sees the same pair. Status changes refresh widgets only. Inner
 * callbacks pass key-chain alias choices and app-init events to whichever listener is registered
 * at the moment they fire.
 */
package com.dalvivik.mobileconnect.dao;

import android.content.Context;
import android.security.KeyChainAliasCallback;

import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.ui.ShortcutHelper;
import com.dalvivik.mobileconnect.ui.WidgetHelper;
import com.dalvivik.mobileconnect.util.ApplianceTypeChecker;

public class AppState
{
	private VPNConfiguration mVpnCnfg = null;
	private UiState mAppUIState = UiState.DEFAULT;
	private String mStatus = null;
	private boolean mPortalEnabled = false;
	private ApplianceTypeChecker mApplianceTypeChecker = null;
	private boolean mPermissionRequired = false;
	private WidgetHelper mWidgetHelper = null;
	private StateListener mStateListener = null;
	private ShortcutHelper mHelper = null;
	private KeyChainAliasCallbackListener mKeyChainListener = null;
	private AppInitCallbackListener mAppInitListener = null;
	
	public enum UiState
	{
		DEFAULT,
		INPROGRESS,
		CONNECTED
	}
	
	/**
	 * Starts disconnected with no configuration. Shortcuts are built once here, so they exist
	 * before any listener is added or any setter runs.
	 */
	public AppState(Context context)
	{
		mVpnCnfg = null;
		mAppUIState = UiState.DEFAULT;
		mStatus = context.getString(R.string.disconnected);
		mPortalEnabled = false;
		mApplianceTypeChecker = null;
		mWidgetHelper = new WidgetHelper(context);
		mHelper = new ShortcutHelper(context);
		mHelper.setShortcuts(mAppUIState, mVpnCnfg);
	}
	
	public VPNConfiguration getVpnConfig()
	{
		return mVpnCnfg;
	}
	
	/**
	 * Widgets are refreshed before the listener and shortcuts are updated. The listener receives
	 * the current UI state paired with the new configuration, which may be null.
	 */
	public void setVpnConfig(VPNConfiguration mVpnCnfg)
	{
		this.mVpnCnfg = mVpnCnfg;
		mWidgetHelper.updateAppWidgets();
		if(mStateListener != null)
			mStateListener.updateState(mAppUIState, this.mVpnCnfg);
		mHelper.setShortcuts(mAppUIState, mVpnCnfg);
	}
	
	public UiState getAppUIState()
	{
		return mAppUIState;
	}
	
	public void setAppUIState(UiState state)
	{
		mAppUIState = state;
		mWidgetHelper.updateAppWidgets();
		if(mStateListener != null)
			mStateListener.updateState(mAppUIState, mVpnCnfg);
		mHelper.setShortcuts(mAppUIState, mVpnCnfg);
	}
	
	public String getStatus()
	{
		return mStatus;
	}

	/*
	 *  Current status like connected.
	 *  This doesn't update the UI state;
	 *  the application should call AppState#setAppUIState explicitly.
	 */
	public void setStatus(String status)
	{
		mStatus = status;
		mWidgetHelper.updateAppWidgets();
	}
	
	public boolean isPortalEnabled()
	{	
		return mPortalEnabled;
	}
	
	public void setPortalEnabled(boolean enabled)
	{	
		mPortalEnabled = enabled;
	}
	
	public ApplianceTypeChecker getApplianceTypeChecker()
	{
		return mApplianceTypeChecker;
	}
	
	public void setApplianceTypeChecker(ApplianceTypeChecker checker)
	{
		mApplianceTypeChecker = checker;
	}
	
	public boolean isPermissionRequired()
	{
		return mPermissionRequired;
	}
	
	public void setPermissionRequired(boolean required)
	{
		mPermissionRequired = required;
	}
	
	/*
	 *  Only a single listener is kept; further listeners are ignored
	 *  until the current one is removed.
	 */
	public synchronized void addStateListener(StateListener listener)
	{
		if(mStateListener == null)
		{
			mStateListener = listener;
			// The new listener is told the current state at once, so it needs no separate first
			// query.
			mStateListener.updateState(mAppUIState, mVpnCnfg);
		}
	}

	public synchronized void removeStateListener(StateListener listener)
	{
		mStateListener = null;
	}
	
	public void setKeyChainAliasCallbackListener(KeyChainAliasCallbackListener listener)
	{
		mKeyChainListener = listener;
	}

	public void setAppInitCallback(AppInitCallbackListener listener)
	{
		mAppInitListener = listener;
	}
	
	/**
	 * Does nothing when no init callback has been set.
	 */
	public void onAppInit()
	{
		if(mAppInitListener != null)
			mAppInitListener.onAppInit();
	}

	/**
	 * This is a non-static inner class, so each instance belongs to one AppState. It reads
	 * mKeyChainListener when alias is called, not when the callback is created. With no listener
	 * set, the alias is dropped.
	 */
	public class MCKeyChainAliasCallback implements KeyChainAliasCallback
	{
		public void alias(String certificateAlias)
		{
			if(mKeyChainListener != null)
				mKeyChainListener.updateClientCertificate(certificateAlias);
		}
	}

	public interface KeyChainAliasCallbackListener
	{
		public void updateClientCertificate(String certAlias);
	}
	
	public interface StateListener
	{
		public void updateState(UiState state, VPNConfiguration cnfg);
	}

    public interface AppInitCallbackListener
	{
		public void onAppInit();
	}
}
