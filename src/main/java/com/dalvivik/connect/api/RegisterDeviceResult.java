/*
 * Gson request body for registerDeviceResult, serialized as a single registerDeviceResult boolean;
 * toString feeds that call's info log.
 */
package com.dalvivik.connect.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RegisterDeviceResult implements Serializable {

    @SerializedName("registerDeviceResult")
    private boolean registerDeviceResult;

    public boolean isRegisterDeviceResult() {

        return registerDeviceResult;
    }

    public void setRegisterDeviceResult(boolean registerDeviceResult) {

        this.registerDeviceResult = registerDeviceResult;
    }

    @Override
    public String toString() {

        return "registerDeviceResult:[" + registerDeviceResult + "]";
    }
}
