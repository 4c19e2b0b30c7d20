/*
 * Binder that hands local clients the Service instance it was built with.
 */
package com.dalvivik.sra.service;

import android.app.Service;
import android.os.Binder;

public class SraVpnServiceBinder extends Binder{
    private final Service mSraVpnService;
    public SraVpnServiceBinder(Service sraVpnService){
        this.mSraVpnService  = sraVpnService;
    }
    public Service getVpnService() {
        return mSraVpnService;
    }
}
