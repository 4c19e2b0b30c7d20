/*
 * Callback through which MCX509TrustManager.verifyHost reports a host name that the peer
 * certificate is not accepted for, together with the parsed certificate details.
 */
package com.dalvivik.mobileconnect.util;

import com.dalvivik.connect.util.CertDetails;

public interface TrustManagerListener {
    public void onFailVerifyHostname(String hostname, CertDetails certDetails);
}
