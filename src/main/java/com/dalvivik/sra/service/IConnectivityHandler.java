package com.dalvivik.sra.service;

import android.net.NetworkInfo;

/**
 * Interface for the ConnectivityListener class.
 *
 */
public interface IConnectivityHandler
{

    /**
     * Connectivity change event handler.
     */
    public void onNetworkConnectivityChange(NetworkInfo aOldNetworkInfo, NetworkInfo aNewNetworkInfo);
}
