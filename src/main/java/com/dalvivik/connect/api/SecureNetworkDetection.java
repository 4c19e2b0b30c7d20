/*
 * Gson model of secure network detection settings: an enabled flag plus arrays of secure hosts,
 * DNS server strings and DNS search domains. Keys absent from the JSON leave enabled false and the
 * arrays null.
 */
package com.dalvivik.connect.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;

public class SecureNetworkDetection implements Serializable {

    @SerializedName("enabled")
    private boolean enabled;

    @SerializedName("secureHosts")
    private SecureHost[] secureHosts;

    @SerializedName("dnsServers")
    private String[] dnsServers;

    @SerializedName("dnsSearchDomains")
    private String[] dnsSearchDomains;

    public boolean isEnabled() {

        return enabled;
    }

    public void setEnabled(boolean enabled) {

        this.enabled = enabled;
    }

    public String[] getDnsServers() {

        return dnsServers;
    }

    public void setDnsServers(String[] dnsServers) {

        this.dnsServers = dnsServers;
    }

    public String[] getDnsSearchDomains() {

        return dnsSearchDomains;
    }

    public void setDnsSearchDomains(String[] dnsSearchDomains) {

        this.dnsSearchDomains = dnsSearchDomains;
    }

    public SecureHost[] getSecureHosts() {

        return secureHosts;
    }

    public void setSecureHosts(SecureHost[] secureHosts) {

        this.secureHosts = secureHosts;
    }

    @Override
    public String toString() {

        // Arrays.toString prints null for a missing array and uses each SecureHost's own toString
        // for elements, so partially filled settings still log as one line.
        StringBuilder sb = new StringBuilder();
        sb.append("Enabled:[").append(enabled).append("] ");
        sb.append("Secure Hosts:[").append(Arrays.toString(secureHosts)).append("] ");
        sb.append("DNS Servers:[").append(Arrays.toString(dnsServers)).append("] ");
        sb.append("DNS Search Domains:[").append(Arrays.toString(dnsSearchDomains)).append("]");

        return sb.toString();
    }
}
