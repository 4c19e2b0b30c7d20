/*
 * Holds the settings that Gson maps from the dependence_file member of an Interrogation: two
 * flags, a threshold version kept as a string, and an agent string.
 */
package com.dalvivik.connect.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Dependence_File implements Serializable {

	@SerializedName("semUpdateAlways")
	private boolean semUpdateAlways;

	@SerializedName("semNotifyUser")
	private boolean semNotifyUser;

	/**
	 * The threshold version stays a string here, and nothing in this class parses or compares it.
	 */
	@SerializedName("semThresholdVersion")
	private String semThresholdVersion;

	/**
	 * The JSON key keeps its underscore while the accessors below use camel case; the field
	 * annotation sets the key.
	 */
	@SerializedName("drarotix_agent")
	private String drarotix_agent;

	public boolean isSemUpdateAlways() {
		return semUpdateAlways;
	}

	public void setSemUpdateAlways(boolean semUpdateAlways) {
		this.semUpdateAlways = semUpdateAlways;
	}

	public boolean isSemNotifyUser() {
		return semNotifyUser;
	}

	public void setSemNotifyUser(boolean semNotifyUser) {
		this.semNotifyUser = semNotifyUser;
	}

	public String getSemThresholdVersion() {
		return semThresholdVersion;
	}

	public void setSemThresholdVersion(String semThresholdVersion) {
		this.semThresholdVersion = semThresholdVersion;
	}

	@SerializedName("drarotix_agent")
	public String getDrarotixAgent() {
		return drarotix_agent;
	}

	@SerializedName("drarotix_agent")
	public void setDrarotixAgent(String drarotixAgent) {
		this.drarotix_agent = drarotixAgent;
	}

	/**
	 * Prints all four fields in declaration order.
	 */
	@Override
	public String toString() {
		return "semUpdateAlways:[" + semUpdateAlways + "] semNotifyUser:["
				+ semNotifyUser + "] semThresholdVersion:["
				+ semThresholdVersion + "] drarotix_agent:[" + drarotix_agent
				+ "]";
	}
}
