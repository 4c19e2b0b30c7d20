/*
 * Holds a JSON object's four values, a list of Strings, two Strings and a boolean, each bound by
 * its SerializedName key and reached through its own getter and setter.
 */
package com.dalvivik.connect.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Logon implements Serializable {
    /**
     * Stays null, not an empty list, when the JSON lacks this key.
     */
    @SerializedName("certificate_authorities")
    private java.util.List<String> certificate_authorities;
    @SerializedName("location")
    private String location;
    @SerializedName("logonid")
    private String logonid;
    @SerializedName("subauthenticate")
    private boolean subauthenticate;

    public String getLocation() { return location; }

    public void setLocation(String location) { this.location = location; }

    public String getLogonid() { return logonid; }

    public void setLogonid(String logonid) { this.logonid = logonid; }

    public boolean isSubauthenticate() { return subauthenticate; }

    public void setSubauthenticate(boolean subauthenticate) { this.subauthenticate = subauthenticate; }

    /**
     * Returns the stored list itself, so a caller that changes it changes this object too.
     */
    @SerializedName("certificate_authorities")
    public java.util.List<String> getCertificateAuthorities() { return certificate_authorities; }

    @SerializedName("certificate_authorities")
    public void setCertificateAuthorities(java.util.List<String> certificate_authorities) { this.certificate_authorities = certificate_authorities; }

    @Override
    public String toString() {
        // Prints only the boolean and the list, which shows as null when unset.
        return "Subauthenticate:[" + subauthenticate +
               "] Certificate Authorities:[" + certificate_authorities + "]";
    }
}
