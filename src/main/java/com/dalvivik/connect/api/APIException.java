package com.dalvivik.connect.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The JSON body of an error reply, parsed only to be logged.
 */
public class APIException implements Serializable {

    @SerializedName("code")
    private int code;

    @SerializedName("message")
    private String message;

    @Override
    public String toString() {

        return "Code:[" + code + "] Message:[" + message + "]";
    }
}
