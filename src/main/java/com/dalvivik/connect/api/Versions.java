/*
 * Holds one client version string per platform. Gson fills it from JSON through the serialized
 * names darwin, linux, linux64 and windows. It is Serializable so it can be passed around as a
 * whole. Each field has a plain getter and setter, and toString prints all four, labelling darwin
 * as macOS.
 */
package com.dalvivik.connect.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Client versions per platform.
 */
public class Versions implements Serializable {

    @SerializedName("darwin")
    private String darwin;

    @SerializedName("linux")
    private String linux;  // 32-bit

    @SerializedName("linux64")
    private String linux64; // 64-bit

    @SerializedName("windows")
    private String windows;


    public String getDarwin() {
        return darwin;
    }

    public void setDarwin(String darwin) {
        this.darwin = darwin;
    }

    public String getLinux() {
        return linux;
    }

    public void setLinux(String linux) {
        this.linux = linux;
    }

    public String getLinux64() {
        return linux64;
    }

    public void setLinux64(String linux64) {
        this.linux64 = linux64;
    }

    public String getWindows() {
        return windows;
    }

    public void setWindows(String windows) {
        this.windows = windows;
    }

    /**
     * A platform with no version prints as null, because the fields are concatenated without
     * checks.
     */
    @Override
    public String toString() {
        return "Windows:[" + windows +
                "] macOS:[" + darwin +
                "] Linux32:[" + linux +
                "] Linux64:[" + linux64 + "]";
    }
}
