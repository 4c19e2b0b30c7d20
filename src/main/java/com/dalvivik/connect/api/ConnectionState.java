/*
 * Holds the connection state that Gson maps from the reply of getConnectionState in AuthAPI. It
 * covers protocol flags, privacy-warning settings, a nested SecureNetworkDetection object, and
 * realm, community, user and zone names. Each of the thirteen fields has a plain getter and
 * setter, and toString prints all of them.
 */
package com.dalvivik.connect.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ConnectionState implements Serializable {

	/**
	 * A boolean field stays false when the JSON omits its key, because Gson leaves it at the Java
	 * default.
	 */
	@SerializedName("ALPNSupported")
	private boolean ALPNSupported;

	@SerializedName("tunnelProtocolNegotiation")
	private boolean tunnelProtocolNegotiation;

	@SerializedName("alwaysOnEnabled")
	private boolean alwaysOnEnabled;

	/**
	 * autoCredentialLogon and autoUpdateConnectTunnel are held as strings, not booleans, so
	 * whatever text the JSON carries is kept as it is.
	 */
	@SerializedName("autoCredentialLogon")
	private String autoCredentialLogon;

	@SerializedName("autoUpdateConnectTunnel")
	private String autoUpdateConnectTunnel;

	/**
	 * showDataPrivacyWarning is a separate flag from the dataPrivacyWarning text; nothing in this
	 * class ties one to the other.
	 */
	@SerializedName("showDataPrivacyWarning")
	private boolean showDataPrivacyWarning;

	@SerializedName("dataPrivacyWarning")
	private String dataPrivacyWarning;

	/**
	 * Gson fills this nested object from its own JSON member, and it stays null when the key is
	 * absent.
	 */
	@SerializedName("secureNetworkDetection")
	private SecureNetworkDetection secureNetworkDetection;

	@SerializedName("realmName")
	private String realmName;

	@SerializedName("userCommunityName")
	private String userCommunityName;

	@SerializedName("username")
	private String username;

	@SerializedName("zoneName")
	private String zoneName;

	@SerializedName("zoneType")
	private String zoneType;

	/**
	 * Gson maps fields, so the ALPNSupported key is set by the field annotation; the same key on
	 * these accessors only repeats it.
	 */
	@SerializedName("ALPNSupported")
	public boolean isALPNSupported() {
		return ALPNSupported;
	}

	@SerializedName("ALPNSupported")
	public void setALPNSupported(boolean aLPNSupported) {
		ALPNSupported = aLPNSupported;
	}

	@SerializedName("tunnelProtocolNegotiation")
	public boolean isTunnelProtocolNegotiation() {
		return tunnelProtocolNegotiation;
	}

	@SerializedName("tunnelProtocolNegotiation")
	public void setTunnelProtocolNegotiation(boolean tunnelProtocolNegotiation) {
		this.tunnelProtocolNegotiation = tunnelProtocolNegotiation;
	}

	public boolean isAlwaysOnEnabled() {
		return alwaysOnEnabled;
	}

	public void setAlwaysOnEnabled(boolean alwaysOnEnabled) {
		this.alwaysOnEnabled = alwaysOnEnabled;
	}

	public String getAutoCredentialLogon() {
		return autoCredentialLogon;
	}

	public void setAutoCredentialLogon(String autoCredentialLogon) {
		this.autoCredentialLogon = autoCredentialLogon;
	}

	public String getAutoUpdateConnectTunnel() {
		return autoUpdateConnectTunnel;
	}

	public void setAutoUpdateConnectTunnel(String autoUpdateConnectTunnel) {
		this.autoUpdateConnectTunnel = autoUpdateConnectTunnel;
	}

	public boolean isShowDataPrivacyWarning() {
		return showDataPrivacyWarning;
	}

	public void setShowDataPrivacyWarning(boolean showDataPrivacyWarning) {
		this.showDataPrivacyWarning = showDataPrivacyWarning;
	}

	public String getDataPrivacyWarning() {
		return dataPrivacyWarning;
	}

	public void setDataPrivacyWarning(String dataPrivacyWarning) {
		this.dataPrivacyWarning = dataPrivacyWarning;
	}

	public SecureNetworkDetection getSecureNetworkDetection() {
		return secureNetworkDetection;
	}

	public void setSecureNetworkDetection(
			SecureNetworkDetection secureNetworkDetection) {
		this.secureNetworkDetection = secureNetworkDetection;
	}

	public String getRealmName() {
		return realmName;
	}

	public void setRealmName(String realmName) {
		this.realmName = realmName;
	}

	public String getUserCommunityName() {
		return userCommunityName;
	}

	public void setUserCommunityName(String userCommunityName) {
		this.userCommunityName = userCommunityName;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getZoneName() {
		return zoneName;
	}

	public void setZoneName(String zoneName) {
		this.zoneName = zoneName;
	}

	public String getZoneType() {
		return zoneType;
	}

	public void setZoneType(String zoneType) {
		this.zoneType = zoneType;
	}

	/**
	 * Builds one line with every field in declaration order. secureNetworkDetection prints through
	 * its own toString, and a null reference prints as null.
	 */
	@Override
	public String toString() {
		return "ALPNSupported:[" + ALPNSupported
				+ "] tunnelProtocolNegotiation:[" + tunnelProtocolNegotiation
				+ "] alwaysOnEnabled:[" + alwaysOnEnabled
				+ "] autoCredentialLogon:[" + autoCredentialLogon
				+ "] autoUpdateConnectTunnel:[" + autoUpdateConnectTunnel
				+ "] showDataPrivacyWarning:[" + showDataPrivacyWarning
				+ "] dataPrivacyWarning:[" + dataPrivacyWarning
				+ "] secureNetworkDetection:[" + secureNetworkDetection
				+ "] realmName:[" + realmName + "] userCommunityName:["
				+ userCommunityName + "] username:[" + username
				+ "] zoneName:[" + zoneName + "] zoneType:[" + zoneType + "]";
	}
}
