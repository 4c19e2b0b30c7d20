package com.dalvivik.connect.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A link offered by the interrogation result to fix a failed check.
 */
public class RemediationResourceLink implements Serializable {

    @SerializedName("name")
    private String name;

    @SerializedName("url")
    private String url;

    @Override
    public String toString() {

        return "Name:[" + name + "] Url:[" + url + "]";
    }
}
