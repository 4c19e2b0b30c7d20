/*
 * Holds the values of one JSON object as Gson maps them: each private field takes the value under
 * the key named in its SerializedName annotation, and a plain getter and setter pair reads or
 * replaces that field. No method checks or derives anything, so calls can come in any order and
 * the object just mirrors what was last parsed or set. toString joins most fields into one
 * bracketed line.
 */
package com.dalvivik.connect.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;

public class InterrogationResult implements Serializable {
    @SerializedName("dataPrivacyWarning")
    private java.lang.String dataPrivacyWarning;
    /**
     * When Gson reads JSON that lacks this key, the int stays 0 and the boolean fields stay false,
     * because nothing here gives them other starting values.
     */
    @SerializedName("epcUpdateInterval")
    private int epcUpdateInterval;
    @SerializedName("inactivityTimeout")
    private int inactivityTimeout;
    /**
     * The field keeps the snake_case JSON spelling; the accessors below expose it as isCTAllow and
     * setCTAllow.
     */
    @SerializedName("is_ct_allow")
    private boolean is_ct_allow;
    @SerializedName("registerDeviceState")
    private com.dalvivik.connect.api.RegisterDeviceState registerDeviceState;
    /**
     * A missing key leaves this array null rather than empty.
     */
    @SerializedName("remediationResourceLinks")
    private com.dalvivik.connect.api.RemediationResourceLink[] remediationResourceLinks;
    /**
     * Read only through getSessionContextId; toString leaves this value out.
     */
    @SerializedName("sessionContextId")
    private int sessionContextId;
    @SerializedName("tunnelClientsDisabled")
    private boolean tunnelClientsDisabled;
    @SerializedName("zoneChanged")
    private boolean zoneChanged;
    @SerializedName("zoneCommand")
    private java.lang.String zoneCommand;
    @SerializedName("zoneMessage")
    private java.lang.String zoneMessage;
    @SerializedName("zoneName")
    private java.lang.String zoneName;
    @SerializedName("zoneType")
    private java.lang.String zoneType;

    public java.lang.String getDataPrivacyWarning() { return dataPrivacyWarning; }

    public void setDataPrivacyWarning(java.lang.String dataPrivacyWarning) { this.dataPrivacyWarning = dataPrivacyWarning; }

    public int getEpcUpdateInterval() { return epcUpdateInterval; }

    public void setEpcUpdateInterval(int epcUpdateInterval) { this.epcUpdateInterval = epcUpdateInterval; }

    public int getInactivityTimeout() { return inactivityTimeout; }

    public void setInactivityTimeout(int inactivityTimeout) { this.inactivityTimeout = inactivityTimeout; }

    /**
     * Carries the same key as the field and returns whatever the field holds, which is false if
     * the key was missing.
     */
    @SerializedName("is_ct_allow")
    public boolean isCTAllow() { return is_ct_allow; }

    @SerializedName("is_ct_allow")
    public void setCTAllow(boolean is_ct_allow) { this.is_ct_allow = is_ct_allow; }

    public com.dalvivik.connect.api.RegisterDeviceState getRegisterDeviceState() { return registerDeviceState; }

    public void setRegisterDeviceState(com.dalvivik.connect.api.RegisterDeviceState registerDeviceState) { this.registerDeviceState = registerDeviceState; }

    /**
     * Returns the stored array itself, so a change a caller makes to its elements also changes
     * this object.
     */
    public com.dalvivik.connect.api.RemediationResourceLink[] getRemediationResourceLinks() { return remediationResourceLinks; }

    /**
     * Keeps the caller's array by reference; null is accepted and later prints as null.
     */
    public void setRemediationResourceLinks(com.dalvivik.connect.api.RemediationResourceLink[] remediationResourceLinks) { this.remediationResourceLinks = remediationResourceLinks; }

    public int getSessionContextId() { return sessionContextId; }

    public void setSessionContextId(int sessionContextId) { this.sessionContextId = sessionContextId; }

    public boolean isTunnelClientsDisabled() { return tunnelClientsDisabled; }

    public void setTunnelClientsDisabled(boolean tunnelClientsDisabled) { this.tunnelClientsDisabled = tunnelClientsDisabled; }

    public boolean isZoneChanged() { return zoneChanged; }

    public void setZoneChanged(boolean zoneChanged) { this.zoneChanged = zoneChanged; }

    public java.lang.String getZoneCommand() { return zoneCommand; }

    public void setZoneCommand(java.lang.String zoneCommand) { this.zoneCommand = zoneCommand; }

    public java.lang.String getZoneMessage() { return zoneMessage; }

    public void setZoneMessage(java.lang.String zoneMessage) { this.zoneMessage = zoneMessage; }

    public java.lang.String getZoneName() { return zoneName; }

    public void setZoneName(java.lang.String zoneName) { this.zoneName = zoneName; }

    public java.lang.String getZoneType() { return zoneType; }

    public void setZoneType(java.lang.String zoneType) { this.zoneType = zoneType; }

    @Override
    public String toString() {
        // Arrays.toString prints the links element by element through each link's own toString,
        // and prints null when no array was set; the other values go in as they are, with null
        // Strings shown as null.
        return "registerDeviceState:[" + registerDeviceState +
               "] dataPrivacyWarning:[" + dataPrivacyWarning +
               "] epcUpdateInterval:[" + epcUpdateInterval +
               "] inactivityTimeout:[" + inactivityTimeout +
               "] is_ct_allow:[" + is_ct_allow +
               "] tunnelClientsDisabled:[" + tunnelClientsDisabled +
               "] remediationResourceLinks:[" + Arrays.toString(remediationResourceLinks) +
               "] zoneChanged:[" + zoneChanged +
               "] zoneCommand:[" + zoneCommand +
               "] zoneMessage:[" + zoneMessage +
               "] zoneName:[" + zoneName +
               "] zoneType:[" + zoneType + "]";
    }
}
