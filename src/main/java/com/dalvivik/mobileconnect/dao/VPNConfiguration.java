/*
 * Describes one VPN profile: its connection target, two credential sets, certificate data, last
 * address and authentication flags. It can cross process boundaries as a Parcelable, and the read
 * and write methods must list fields in the same order. Identity for equals and hashCode is the
 * display name plus ConfigType, while sorting uses the display name alone, ignoring case.
 * Saved-credential behaviour is kept in one int bitmask of CredentialType flags, which
 * setRememberCreds and its helpers combine with the device's fingerprint state. The update method
 * writes given column values to the stored profile row on a background thread.
 */
package com.dalvivik.mobileconnect.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.dalvivik.mobileconnect.db.VpnProfileTable;
import com.dalvivik.mobileconnect.util.Util;

import java.io.Serializable;

public class VPNConfiguration implements Comparable<VPNConfiguration>, Parcelable, Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Builds an instance through the no-arg constructor and then readFromParcel, so parcel data
	 * overwrites every field default.
	 */
	public static final Parcelable.Creator<VPNConfiguration> CREATOR                      = new Parcelable.Creator<VPNConfiguration>() {
    	public VPNConfiguration createFromParcel(Parcel in) {
    		VPNConfiguration result = new VPNConfiguration();
    		result.readFromParcel(in);
    		return result;
    	}
		public VPNConfiguration[] newArray(int size) {
			return new VPNConfiguration[size];
		}
    };
    
	/**
	 * Defaults to -1. The update method uses this value as the _id selection argument.
	 */
	private int mID                    = -1;
	private AppType mAppType           = AppType.UNKNOWN;
	private ConfigType mConfigType     = ConfigType.USER;
	private String mDisplayName        = null;
	private String mHostAddress        = null;
	private String mLoginGroup         = null;
	private String mUsername           = null;
	private String mPassword           = null;
	private String mDomain             = null;
	private String mUsername2          = null;
	private String mPassword2          = null;
	private String mDomain2            = null;
	/**
	 * Bitmask of CredentialType values, starting at NEVER (0). For example, 0x07 means OPTIONAL,
	 * ALWAYS and BIOMETRIC are all set.
	 */
	private int mAutoCredType          = CredentialType.NEVER.value();
	private String mCaList             = null;
	private String mCertAlias          = null;
	private byte   mVPNLastIpType      = 0;
	private String mVPNLastIp		   = null;
	private String mVPNAmid            = null;
	private boolean mIsCAAuth          = false;
	private boolean mIsSAMLAuth        = false;
	private String mLogonId            = null;
	private String mSAMLLogoutUrl      = null;
	private String mProtocol           = null;

	public enum AppType
	{
		UNKNOWN(-1),
		SMA1000(0),
		SMA100(1),
		UTM(2);
		
		private final int value;    
		AppType(int value){
		    this.value = value;
		}
		public int value(){
		    return this.value;
		}

		/**
		 * Overloads the built-in valueOf(String). It returns null rather than throwing for an
		 * unmatched code, so setType(int) can leave mAppType null.
		 */
		public static AppType valueOf(int value)
		{
			for (AppType at : values()) {
				if (at.value == value)
					return at;
			}
			return null;
		}
	}
	
	public enum ConfigType
	{
		INTERNAL(-1), 
		USER(0),
		ADMIN(1),
		KNOX_SYS(2),
		KNOX_APP(3);
		
		private final int value;    
		ConfigType(int value){
		    this.value = value;
		}
		public int value(){
		    return this.value;
		}

		public static ConfigType valueOf(int value)
		{
			for (ConfigType ct : values()) {
				if (ct.value == value)
					return ct;
			}
			return null;
		}
	}
	
	public enum CredentialType
	{
		NEVER(0), 
		ALWAYS(0x01), 
		OPTIONAL(0x02),
		BIOMETRIC(0x04),
		DISABLE(0x80);

		private final int value;    
		CredentialType(int value){
		    this.value = value;
		}
		public int value(){
		    return this.value;
		}
	}
	
	public VPNConfiguration() {}

	public VPNConfiguration(String name)
	{
		mDisplayName = name;
	}

	public int getID() {
		return mID;
	}

	public void setID(int id) {
		mID = id;
	}

	public AppType getType() {
		return mAppType;
	}

	public void setType(int type) {
		mAppType = AppType.valueOf(type);
	}

	public void setType(AppType type) {
		mAppType = type;
	}

	public ConfigType getConfigType() {
		return mConfigType;
	}

	public void setConfigType(int type) {
		mConfigType = ConfigType.valueOf(type);
	}

	public void setConfigType(ConfigType type) {
		mConfigType = type;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(String name) {
		mDisplayName = name;
	}

	public String getHostAddress() {
		return mHostAddress;
	}

	public void setHostAddress(String addr) {
		mHostAddress = addr;
	}
	
	public String getLoginGroup()
	{
		return mLoginGroup;
	}

	public void setLoginGroup(String group)
	{
		mLoginGroup = group;
	}
	
	public String getUsername() {
		return mUsername;
	}

	public void setUsername(String username) {
		mUsername = username;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public String getDomain() {
		return mDomain;
	}

	public void setDomain(String domain) {
		mDomain = domain;
	}

	public String getUsername2() {
		return mUsername2;
	}

	public void setUsername2(String username) {
		mUsername2 = username;
	}

	public String getPassword2() {
		return mPassword2;
	}

	public void setPassword2(String password) {
		mPassword2 = password;
	}

	public String getDomain2() {
		return mDomain2;
	}

	public void setDomain2(String domain) {
		mDomain2 = domain;
	}

	public int getAutoCredType() {
		return mAutoCredType;
	}

	public void setAutoCredType(int type) {
		mAutoCredType = type;
	}

	/**
	 * True whenever the ALWAYS bit is set, whatever the other bits are. For example, 0x07 and 0x01
	 * both give true, while 0x06 gives false.
	 */
	public boolean isRememberCreds()
	{
		return ((mAutoCredType & CredentialType.ALWAYS.value()) == CredentialType.ALWAYS.value() );
	}
	
	/**
	 * ALWAYS, DISABLE and NEVER replace the whole mask. If OPTIONAL is not yet set, choosing it
	 * makes the mask 0x02, and setOptionalCreds(true) then adds ALWAYS, plus BIOMETRIC when
	 * fingerprint is available and enabled, giving 0x07 (or 0x03 without fingerprint). If OPTIONAL
	 * is already set, only the BIOMETRIC bit is synced to the fingerprint state. BIOMETRIC starts
	 * the mask at 0x04, and setBiometricCreds makes it 0x05 when fingerprint is available and
	 * enabled.
	 */
	public void setRememberCreds(CredentialType type)
	{
		switch (type)
		{
			case ALWAYS:
			case DISABLE:
			case NEVER:
				mAutoCredType = type.value();
				break;

			case OPTIONAL:
				if(!isOptionalCreds())
				{
					mAutoCredType = type.value();
					setOptionalCreds(true);
				}
				else
				{
					setBiometricCreds(Util.isFingerprintAvailable() && Util.isFingerprintAuthentication());
				}
				break;

			case BIOMETRIC:
				mAutoCredType = type.value();
				setBiometricCreds(Util.isFingerprintAvailable() && Util.isFingerprintAuthentication());
				break;
				
			default:
				break;
		}
	}

	public boolean isOptionalCreds() {
		return ((mAutoCredType & CredentialType.OPTIONAL.value()) == CredentialType.OPTIONAL.value() );
	}
	
	/**
	 * Acts only while the OPTIONAL bit is set and is ignored otherwise. Enabling adds ALWAYS and
	 * sets or clears BIOMETRIC from the fingerprint state. Disabling masks with OPTIONAL, which
	 * keeps only that bit, so 0x07 becomes 0x02.
	 */
	public void setOptionalCreds(boolean enable) {
		if (isOptionalCreds())
		{
			if(enable)
			{
				mAutoCredType |= CredentialType.ALWAYS.value();
				if (Util.isFingerprintAvailable() && Util.isFingerprintAuthentication())
				{
					mAutoCredType |= CredentialType.BIOMETRIC.value();
				}
				else
				{
					mAutoCredType &= ~CredentialType.BIOMETRIC.value();
				}
			} else
				mAutoCredType &= CredentialType.OPTIONAL.value();
		}
	}

	public boolean isBiometricCreds() {
		return ((mAutoCredType & CredentialType.BIOMETRIC.value()) == CredentialType.BIOMETRIC.value() );
	}

	/**
	 * With OPTIONAL set, only the BIOMETRIC bit follows enable. Without OPTIONAL, nothing changes
	 * unless BIOMETRIC is already set. In that case, when fingerprint hardware is available, the
	 * ALWAYS bit follows enable, so 0x04 with enable true becomes 0x05.
	 */
	private void setBiometricCreds(boolean enable) {

		if (isOptionalCreds())
		{
			if(enable)
			{
				mAutoCredType |= CredentialType.BIOMETRIC.value();
			}
			else
			{
				mAutoCredType &= ~CredentialType.BIOMETRIC.value();
			}
		}
		else 
		{
			if (isBiometricCreds())
			{
				if(!Util.isFingerprintAvailable())
				{
					mAutoCredType &= CredentialType.NEVER.value();
				}
				else if (enable)
				{
					mAutoCredType |= CredentialType.ALWAYS.value();
				}
				else
				{
					mAutoCredType &= ~CredentialType.ALWAYS.value();
				}
			}
		}
	}
	
	public boolean isDisableCreds() {
		return ((mAutoCredType & CredentialType.DISABLE.value()) == CredentialType.DISABLE.value() );
	}

	public String getCaList() {
		return mCaList;
	}

	public void setCaList(String list) {
		mCaList = list;
	}

	public String getCertificateAlias() {
		return mCertAlias;
	}

	public void setCertificateAlias(String certAlias) {
		mCertAlias = certAlias;
	}

	public byte getVPNLastIpType() {
		return mVPNLastIpType;
	}

	public void setVPNLastIpType(byte lastIpType) {
		mVPNLastIpType = lastIpType;
	}

	public String getVPNLastIp() 
	{
		return mVPNLastIp;
	}

	public void setVPNLastIp(String vpnLastIp)
	{
		mVPNLastIp = vpnLastIp;
	}

	public String getVPNAmid() 
	{
		return mVPNAmid;
	}

	public void setVPNAmid(String vpnAmid)
	{
		mVPNAmid = vpnAmid;
	}
	
	public boolean getIsCAAuth() {
		return mIsCAAuth;
	}

	public void setIsCAAuth(boolean value) {
		mIsCAAuth = value;
	}

	public boolean getIsSAMLAuth() {
		return mIsSAMLAuth;
	}

	public void setIsSAMLAuth(boolean value) {
		mIsSAMLAuth = value;
	}

	public String getLogonId() {
		return mLogonId;
	}

	public void setLogonId(String logonId) {
		mLogonId = logonId;
	}

	public String getSAMLLogoutUrl() {
		return mSAMLLogoutUrl;
	}

	public void setSAMLLogoutUrl(String value) {
		mSAMLLogoutUrl = value;
	}

	public String getProtocol()
	{
	    return  mProtocol;
	}

	public void setProtocol(String protocol)
	{
	    mProtocol = protocol;
	}

	@Override
	public String toString()
	{
		return mDisplayName;
	}

	/**
	 * Equal only to another VPNConfiguration with the same non-null display name (case-sensitive)
	 * and the same ConfigType. Other fields, such as mID and the host, are ignored.
	 */
	@Override
	public boolean equals(Object vpnObj)
	{
		if (mDisplayName == null)
			return false;

		if (vpnObj != null && vpnObj instanceof VPNConfiguration) {
			VPNConfiguration obj = (VPNConfiguration) vpnObj;
			String name = obj.getDisplayName();
			ConfigType type = obj.getConfigType();
			if (name != null && name.equals(mDisplayName) && type == mConfigType) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Combines the same two fields that equals compares, so equal objects hash alike and can be
	 * used as HashMap or HashSet keys.
	 */
	@Override
	public int hashCode()
	{
		int h = (mDisplayName == null) ? 0 : mDisplayName.hashCode();
		return 31 * h + (mConfigType == null ? 0 : mConfigType.hashCode());
	}

	@Override
	public int compareTo(VPNConfiguration vpnObj)
	{
		// Orders by display name ignoring case, so "abc" and "ABC" compare as 0. Both display
		// names must be non-null.
		return mDisplayName.compareToIgnoreCase(vpnObj.getDisplayName());
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Adding or reordering a field in
	 * one method but not the other shifts every later value. Booleans travel as the ints 1 and 0,
	 * and unknown enum codes read back as null.
	 */
	private void readFromParcel(Parcel r) {
		mID 					= r.readInt();
		mAppType 				= AppType.valueOf(r.readInt());
		mConfigType 			= ConfigType.valueOf(r.readInt());
		mDisplayName 			= r.readString();
		mHostAddress            = r.readString();
		mLoginGroup             = r.readString();
		mUsername               = r.readString();
		mPassword               = r.readString();
		mDomain                 = r.readString();
		mUsername2              = r.readString();
		mPassword2              = r.readString();
		mDomain2                = r.readString();
		mAutoCredType           = r.readInt();
		mCaList                 = r.readString();
		mCertAlias              = r.readString();
		mVPNLastIpType          = r.readByte();
		mVPNLastIp              = r.readString();
		mVPNAmid                = r.readString();
		mIsCAAuth               = r.readInt() == 1;
		mIsSAMLAuth             = r.readInt() == 1;
		mLogonId                = r.readString();
		mSAMLLogoutUrl          = r.readString();
		mProtocol               = r.readString();

	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mID);
		dest.writeInt(mAppType.value());
		dest.writeInt(mConfigType.value());
		dest.writeString(mDisplayName);
		dest.writeString(mHostAddress);
		dest.writeString(mLoginGroup);
		dest.writeString(mUsername);
		dest.writeString(mPassword);
		dest.writeString(mDomain);
		dest.writeString(mUsername2);
		dest.writeString(mPassword2);
		dest.writeString(mDomain2);
		dest.writeInt(mAutoCredType);
		dest.writeString(mCaList);
		dest.writeString(mCertAlias);
		dest.writeByte(mVPNLastIpType);
		dest.writeString(mVPNLastIp);
		dest.writeString(mVPNAmid);
		dest.writeInt(mIsCAAuth?1:0);
		dest.writeInt(mIsSAMLAuth?1:0);
		dest.writeString(mLogonId);
		dest.writeString(mSAMLLogoutUrl);
		dest.writeString(mProtocol);

	}

	/**
	 * Returns at once, and the provider update runs on an AsyncTask background thread. It targets
	 * the row whose _id equals getID() as read at that time, and no result or error is reported
	 * back.
	 */
	public void update(final ContentValues values, final ContentResolver cr)
	{
		new AsyncTask<Void, Void, Void>()
		{

			protected Void doInBackground(Void... arg0)
			{
				String[] args = {Integer.toString(getID())};
				cr.update(VpnProfileTable.CONTENT_URI, values, "(_id=?)", args);
				return null;
	    	}
	     }.execute();
	}

	/**
	 * Shallow copy made by Object.clone, with fields copied by reference, which is enough for the
	 * String and enum fields. Because the class implements Cloneable, Object.clone does not reach
	 * the catch branch and the null return.
	 */
	public VPNConfiguration clone()
	{
		try
		{
			return ( (VPNConfiguration) super.clone());
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
}
