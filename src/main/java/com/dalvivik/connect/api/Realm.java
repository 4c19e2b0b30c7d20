/*
 * Gson model of one realm in the list returned by getRealms; startLogon sends only its name.
 * Fields map to snake_case JSON keys through @SerializedName, and Gson's field-based mapping
 * ignores the same annotation on the accessors. method is carried as a plain int.
 */
package com.dalvivik.connect.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Realm implements Serializable {

    @SerializedName("is_default")
    private boolean is_default;

    @SerializedName("method")
    private int method;

    @SerializedName("name")
    private String name;

    @SerializedName("is_device_vpn")
    private boolean is_device_vpn;

    @SerializedName("is_default")
    public boolean isDefault() {

        return is_default;
    }

    @SerializedName("is_default")
    public void setDefault(boolean is_default) {

        this.is_default = is_default;
    }

    public int getMethod() {

        return method;
    }

    public void setMethod(int method) {

        this.method = method;
    }

    public String getName() {

        return name;
    }

    public void setName(String name) {

        this.name = name;
    }

    @SerializedName("is_device_vpn")
    public boolean isDeviceVpn() {

        return is_device_vpn;
    }

    @SerializedName("is_device_vpn")
    public void setDeviceVpn(boolean is_device_vpn) {

        this.is_device_vpn = is_device_vpn;
    }

    @Override
    public String toString() {

        // Gives the one-line form that appears in the StartLogon log message and the realm list
        // debug output.
        return "Name:[" + name + "] Method:[" + method + "] Default:[" + is_default + "] Device VPN:[" + is_device_vpn + "]";
    }
}
