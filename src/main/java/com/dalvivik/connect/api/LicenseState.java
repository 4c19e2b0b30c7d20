/*
 * Mirrors a JSON object of four boolean flags under the keys named in the SerializedName
 * annotations, with one getter and setter per flag and a toString that prints all four in
 * bracketed form.
 */
package com.dalvivik.connect.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LicenseState implements Serializable {
    /**
     * Any flag whose key is missing from the JSON stays false.
     */
    @SerializedName("licensed")
    private boolean licensed;
    /**
     * The field keeps the underscore of its JSON key; the accessors expose it as
     * isDestroyConnections and setDestroyConnections.
     */
    @SerializedName("destroy_connections")
    private boolean destroy_connections;
    @SerializedName("release")
    private boolean release;
    @SerializedName("status")
    private boolean status;

    public boolean isLicensed() { return licensed; }

    public void setLicensed(boolean licensed) { this.licensed = licensed; }

    @SerializedName("destroy_connections")
    public boolean isDestroyConnections() { return destroy_connections; }

    @SerializedName("destroy_connections")
    public void setDestroyConnections(boolean destroy_connections) { this.destroy_connections = destroy_connections; }

    public boolean isRelease() { return release; }

    public void setRelease(boolean release) { this.release = release; }

    public boolean isStatus() { return status; }

    public void setStatus(boolean status) { this.status = status; }

    @Override
    public String toString() {
        return "licensed:[" + licensed +
               "] destroy_connections:[" + destroy_connections +
               "] release:[" + release +
               "] status:[" + status + "]";
    }
}
