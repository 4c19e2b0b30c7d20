/*
 * Holds device and user details that Gson writes under the JSON keys named in the field
 * annotations; it is the type of the client_info field in InterrogationResponse.
 */
package com.dalvivik.connect.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Client_Info implements Serializable {
	
	/**
	 * Several fields keep JSON-style names such as client_type or DEVICE_UDID, while their
	 * accessors use camel case; the key comes from the annotation on the field.
	 */
	@SerializedName("client_type")
	private String client_type;
	
	@SerializedName("equipmentID")
	private String equipmentID;
	
	@SerializedName("DEVICE_MACAddress")
	private String DEVICE_MACAddress;
	
	@SerializedName("DEVICE_SerialNumber")
	private String DEVICE_SerialNumber;
	
	@SerializedName("DEVICE_UDID")
	private String DEVICE_UDID;
	
	@SerializedName("systemDirectory")
	private String systemDirectory;
	
	@SerializedName("userHomeDirectory")
	private String userHomeDirectory;
	
	@SerializedName("user")
	private String user;

	/**
	 * Gson maps fields, so the key for this value is set by the annotation on the client_type
	 * field, and this method annotation only repeats it.
	 */
	@SerializedName("client_type")
	public String getClientType() {
		return client_type;
	}

	@SerializedName("client_type")
	public void setClientType(String clientType) {
		this.client_type = clientType;
	}

	/**
	 * equipmentID has no renamed accessor, and its key matches the field name, as with the
	 * directory and user fields below.
	 */
	public String getEquipmentID() {
		return equipmentID;
	}

	public void setEquipmentID(String equipmentID) {
		this.equipmentID = equipmentID;
	}
	
	@SerializedName("DEVICE_MACAddress")
	public String getDeviceMACAddress() {
		return DEVICE_MACAddress;
	}

	@SerializedName("DEVICE_MACAddress")
	public void setDeviceMACAddress(String dEVICE_MACAddress) {
		DEVICE_MACAddress = dEVICE_MACAddress;
	}

	@SerializedName("DEVICE_SerialNumber")
	public String getDeviceSerialNumber() {
		return DEVICE_SerialNumber;
	}

	@SerializedName("DEVICE_SerialNumber")
	public void setDeviceSerialNumber(String dEVICE_SerialNumber) {
		DEVICE_SerialNumber = dEVICE_SerialNumber;
	}

	@SerializedName("DEVICE_UDID")
	public String getDeviceUDID() {
		return DEVICE_UDID;
	}

	@SerializedName("DEVICE_UDID")
	public void setDeviceUDID(String dEVICE_UDID) {
		DEVICE_UDID = dEVICE_UDID;
	}

	public String getUserHomeDirectory() {
		return userHomeDirectory;
	}

	public void setUserHomeDirectory(String userHomeDirectory) {
		this.userHomeDirectory = userHomeDirectory;
	}

	public String getSystemDirectory() {
		return systemDirectory;
	}

	public void setSystemDirectory(String systemDirectory) {
		this.systemDirectory = systemDirectory;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}
}
