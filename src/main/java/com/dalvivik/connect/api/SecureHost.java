package com.dalvivik.connect.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A host of the secure network detection settings: reachable over TLS only inside the secure
 * network, and known by the fingerprint of its certificate. algorithm "sha1" selects SHA-1,
 * anything else SHA-256 (AvX509TrustManager).
 */
public class SecureHost implements Serializable {

    @SerializedName("host")
    private String host;

    @SerializedName("port")
    private int port;

    @SerializedName("fingerprint")
    private String fingerprint;

    @SerializedName("algorithm")
    private String algorithm;

    public String getHost() {

        return host;
    }

    /**
     * 0 when absent; the detector then uses 443.
     */
    public int getPort() {

        return port;
    }

    public String getFingerprint() {

        return fingerprint;
    }

    public String getAlgorithm() {

        return algorithm;
    }

    @Override
    public String toString() {

        return "Host:[" + host + "] Port:[" + port + "] Fingerprint:[" + fingerprint + "] Algorithm:[" + algorithm + "]";
    }
}
