package com.dalvivik.connect.util;

import android.content.Context;
import android.os.AsyncTask;
import android.security.KeyChain;

import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.ui.AvVpnServiceManager;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Looks up the private key and certificate chain of a KeyChain alias off the main thread and
 * reports to the manager: notifyOnClientCertSelected when both are found, else
 * notifyOnClientCertFailed (an alias taken from the cache is then asked for again).
 */
public class KeyChainLookup extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "KeyChainLookup";
    private static final Logger logger = Logger.getInstance();

    private final Context mContext;
    private final AvVpnServiceManager mManager;
    private final String mAlias;
    private final boolean mFromCache;

    private PrivateKey mPrivateKey = null;
    private X509Certificate[] mCertificateChain = null;

    public KeyChainLookup(Context context, AvVpnServiceManager manager, String alias, boolean fromCache) {
        mContext = context;
        mManager = manager;
        mAlias = alias;
        mFromCache = fromCache;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            mPrivateKey = KeyChain.getPrivateKey(mContext, mAlias);
            mCertificateChain = KeyChain.getCertificateChain(mContext, mAlias);
        } catch (Exception e) {
            logger.logError(TAG, e);
        }
        // Reported from this worker thread: the manager's callbacks go on to network calls
        boolean found = (mPrivateKey != null) && (mCertificateChain != null);
        if (found) {
            mManager.notifyOnClientCertSelected(mAlias, mPrivateKey, mCertificateChain);
        } else {
            mManager.notifyOnClientCertFailed(mFromCache);
        }
        return found;
    }
}
