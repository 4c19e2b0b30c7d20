/*
 * Holds API version data that Gson maps from the JSON keys availableVersions and defaultVersion,
 * with plain accessors and no other logic.
 */
package com.dalvivik.connect.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class APIVersion implements Serializable{

	@SerializedName("availableVersions")
	private float[] availableVersions;
	
	@SerializedName("defaultVersion")
	private float defaultVersion;

	public float[] getAvailableVersions() {
		return availableVersions;
	}

	public void setAvailableVersions(float[] availableVersions) {
		this.availableVersions = availableVersions;
	}

	public float getDefaultVersion() {
		return defaultVersion;
	}

	public void setDefaultVersion(float defaultVersion) {
		this.defaultVersion = defaultVersion;
	}
	
	/**
	 * Only the default version is printed; the availableVersions array is left out.
	 */
	@Override
	public String toString(){
		return "Version:["+ defaultVersion +"]";
	}
}
