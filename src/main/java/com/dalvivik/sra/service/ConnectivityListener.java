package com.dalvivik.sra.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.dalvivik.mobileconnect.logging.Logger;

/**
 * Receives connectivity broadcasts through the given service and passes each change to the handler
 * as a pair of previous and current active network info.
 */
public class ConnectivityListener extends BroadcastReceiver
{
    private static final String TAG = ConnectivityListener.class.getSimpleName();
    /**
     * Logger instance.
     */
    private static final Logger logger = Logger.getInstance();


    /**
     * Listener state.
     */
    private boolean mListening = false;

    /**
     * VpnService instance.
     */
    private Service mSraVpnService;

    /**
     * Connectivity manager instance.
     */
    private ConnectivityManager mConnectivityManager;

    /**
     * Network state info storage.
     */
    private NetworkInfo mActiveNetworkInfo;

    /**
     * Connectivity state change handler.
     */
    private IConnectivityHandler mConnectivityHandler;


    /**
     * Default constructor.
     * @param aSraVpnService reference to the VPN service.
     * @param aConnectivityHandler handler of the events.
     */
    public ConnectivityListener(Service aSraVpnService, IConnectivityHandler aConnectivityHandler)
    {
        mSraVpnService = aSraVpnService;
        mConnectivityHandler = aConnectivityHandler;
        mConnectivityManager = (ConnectivityManager) mSraVpnService.getSystemService(Context.CONNECTIVITY_SERVICE);
    }


    /**
     * Start listening for the connectivity events.
     */
    public void startListening()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mSraVpnService.registerReceiver(this, intentFilter);
        mListening = true;
    }

    /**
     * Stop listening for the connectivity events.
     */
    public void stopListening()
    {
        // unregisterReceiver throws if this receiver is not registered, so call this only after
        // startListening(); isListening() tells whether that is the case.
        mSraVpnService.unregisterReceiver(this);
        mListening = false;
    }

    /**
     * Get the listener state.
     * @return true if the listener is registered, false - otherwise.
     */
    public boolean isListening()
    {
        return mListening;
    }


    /**
     * Handler of events.
     * @param aContext Incoming context.
     * @param aIntent Action intent.
     */
    @Override
    public void onReceive(Context aContext, Intent aIntent)
    {
        logger.logDebug(TAG, "onReceive(" + aContext + ", " + aIntent + ")");
        // All networks are only logged here; the handler only gets the active network.
        Network[] networks = mConnectivityManager.getAllNetworks();
        for (Network network: networks)
        {
            NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(network);
            logger.logDebug(TAG, "  " + networkInfo);
        }
        // Keep the previous value before refreshing it, so the handler gets an old/new pair. On
        // the first broadcast the old value is null, and the new value is null when there is no
        // active network.
        NetworkInfo oldNetworkInfo = mActiveNetworkInfo;
        logger.logDebug(TAG, "oldNetworkInfo = " + oldNetworkInfo);
        mActiveNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        logger.logDebug(TAG, "activeNetworkInfo = " + mActiveNetworkInfo);
        mConnectivityHandler.onNetworkConnectivityChange(oldNetworkInfo, mActiveNetworkInfo);
    }

}
