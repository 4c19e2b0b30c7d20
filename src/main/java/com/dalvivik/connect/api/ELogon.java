package com.dalvivik.connect.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The reply to DELETE {loc}. location, when present, is the SAML logout page to open.
 */
public class ELogon implements Serializable {

    @SerializedName("location")
    private String location;

    public String getLocation() {

        return location;
    }

    @Override
    public String toString() {

        return "Location:[" + location + "]";
    }
}
