package com.dalvivik.connect.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * VPN service server config.
 */
public class TunnelConnection implements Serializable {

    /**
     * Friendly name to be used on the UI
     */
    @SerializedName("title")
    private String title;

    /**
     * VPN server
     */
    @SerializedName("appliance")
    private String appliance;

    /**
     * Name of the SSL VPN login group
     */
    @SerializedName("realmName")
    private String realmName;

    /**
     * Determines if client shall display pushed notifications
     */
    @SerializedName("displayNotifications")
    private boolean displayNotifications;

    /**
     * Determines if client shall prompt user when unexpected tunnel disconnection is detected.
     */
    @SerializedName("promptForReconnect")
    private boolean promptForReconnect;


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAppliance() {
        return appliance;
    }

    public void setAppliance(String appliance) {
        this.appliance = appliance;
    }

    public String getRealmName() {
        return realmName;
    }

    public void setRealmName(String realmName) {
        this.realmName = realmName;
    }

    /**
     * Both flags stay false when their keys are absent from the JSON.
     */
    public boolean isDisplayNotifications() {
        return displayNotifications;
    }

    public void setDisplayNotifications(boolean displayNotifications) {
        this.displayNotifications = displayNotifications;
    }

    public boolean isPromptForReconnect() {
        return promptForReconnect;
    }

    public void setPromptForReconnect(boolean promptForReconnect) {
        this.promptForReconnect = promptForReconnect;
    }

    @Override
    public String toString() {
        // Only the title, server and login group are printed; the two flags are left out, and
        // unset strings print as "null".
        return "Title:[" + title + "] Server:[" + appliance + "] Login Group:[" + realmName + "]";
    }
}
