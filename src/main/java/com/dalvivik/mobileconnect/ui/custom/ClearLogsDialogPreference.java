/*
 * Truncates the app's log files when the user confirms the dialog. The UI logs are always emptied,
 * while the plugin logs are emptied only while the app UI state is DEFAULT. The application object
 * then prints app and device info, and the service manager is notified when the stored VPN
 * configuration has the type checked in onClick.
 */
package com.dalvivik.mobileconnect.ui.custom;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.dalvivik.mobileconnect.MobileConnectApplication;
import com.dalvivik.mobileconnect.dao.AppState;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.ui.AvVpnServiceManager;
import com.dalvivik.mobileconnect.util.Util;

import java.io.File;
import java.io.FileOutputStream;

public class ClearLogsDialogPreference extends DialogPreference {
    private final static String TAG = "ClearLogsDialogPreference";

    private final Logger mLogger = Logger.getInstance();
    
    private AppState mAppState = null;
    private AvVpnServiceManager mAvVpnServiceManager = null;

    public ClearLogsDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ClearLogsDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
    
    /**
     * Both constructors call this, so the app state and the service manager singleton are ready
     * before any click; the context's application context must be a MobileConnectApplication or
     * the cast throws.
     */
    private void init(Context context) {
        mAppState = ((MobileConnectApplication)context.getApplicationContext()).getAppState();
        mAvVpnServiceManager = AvVpnServiceManager.getInstance();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button acts; any other button value falls through and does nothing.
        if (which == DialogInterface.BUTTON_POSITIVE){
            // clear UI.log and UI.log.0
            try {
                clearLogFile(new File(Util.getLogFolder(), "UI.log"));
                clearLogFile(new File(Util.getLogFolder(), "UI.log.0"));

                // Plugin logs are left intact in any UI state other than DEFAULT.
                if (mAppState.getAppUIState() == AppState.UiState.DEFAULT){
	                // clear MobileConnect.log and MobileConnect.log.cap
	                clearLogFile(new File(Util.getPluginLogFolder(), "MobileConnect.log"));
	                clearLogFile(new File(Util.getPluginLogFolder(), "MobileConnect.log.cap"));

                    // clear NxPlugin.log and NxPlugin.log.0
                    clearLogFile(new File(Util.getLogFolder(), "NxPlugin.log"));
                    clearLogFile(new File(Util.getLogFolder(), "NxPlugin.log.0"));
                }
            } catch(Exception e){
                mLogger.logError(TAG, e);
            }

            // This runs after the try block whether or not clearing succeeded.
            MobileConnectApplication ctx = (MobileConnectApplication)getContext().getApplicationContext();
            ctx.printAppInfo();
            ctx.printDeviceInfo();
            
            // if the config is SMA1000, then notify the service manager that logs were cleared
            if (mAppState.getVpnConfig() != null && mAppState.getVpnConfig().getType() == VPNConfiguration.AppType.SMA1000) {
                mAvVpnServiceManager.notifyOnClearLogs(true);
            }
        }
    }

    /**
     * Opening a FileOutputStream without append mode truncates the file to zero bytes, or creates
     * it if its folder exists; writing the empty array adds nothing. Errors are logged and
     * swallowed, so one failed file does not stop the rest.
     */
    private void clearLogFile(File file) {
    	try {
	        FileOutputStream fos = new FileOutputStream(file);
	        fos.write("".getBytes());
	        fos.close();
    	} catch(Exception e) {
            mLogger.logError(TAG, e);
    	}
    }
}
