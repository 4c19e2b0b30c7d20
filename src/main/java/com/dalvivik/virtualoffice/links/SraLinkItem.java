/*
 * Holds one SRA link as a LinkItem with extra fields. setTypeStr keeps the raw type string and
 * maps it onto one of the inherited TYPE_ constants through setType. The other members are plain
 * getters and setters for tab, single sign-on and edit settings, with no checking or conversion.
 */
package com.dalvivik.virtualoffice.links;

import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.workplace.links.LinkItem;

public class SraLinkItem extends LinkItem implements ISraLinkItem {

	/**
	 * Changing this value makes SraLinkItem data serialized earlier unreadable through Java
	 * serialization.
	 */
	private static final long serialVersionUID = 2L;
	private static final String mClassName = "SraLinkItem";
	/**
	 * Kept as received, so getTypeStr can return strings that setTypeStr did not recognize.
	 */
	protected String sraTabs;
	protected String typeStr;
	protected String ssoEnabled;
	protected String ssoName;
	protected String ssoPass;
	protected String ssoDomain;
	protected boolean ssoFbaEnabled;
	protected String ssoFbaUsername;
	protected String ssoFbaPassword;
	protected boolean mAllowEditURL;
	Logger mLogger = Logger.getInstance();

	@Override
	public String getTypeStr() {
		return this.typeStr;
	}

	/**
	 * Keeps the raw string and derives the numeric type through setType. The first matching branch
	 * wins. RDPHTML5 and VNCHTML5 hit the TYPE_HTML5 branch before their later mentions, so reordering
	 * branches changes their type.
	 */
	@Override
	public void setTypeStr(String typeStr) {
		this.typeStr = typeStr;
		int t;
		// Matching is exact and case-sensitive, so "http" or "HTTP " falls to the TYPE_WEB
		// default; a null typeStr is already stored at this point and then throws
		// NullPointerException here, so setType is not reached.
		if (typeStr.equals(SRA_HTTP) || typeStr.equals(SRA_EXTERNAL)) {
			t = TYPE_HTTP;
		}else if (typeStr.equals(SRA_RDP_HTML5)  
				|| typeStr.equals(SRA_VNC_HTML5) 
		    	|| typeStr.equals(SRA_TELNET_HTML5) 
		    	|| typeStr.equals(SRA_SSH_HTML5)){
		    t = TYPE_HTML5;
		}
		else if (typeStr.equals(SRA_HTTPS) || typeStr.equals(SRA_EXTERNAL_HTTPS)) {
			// HTTPS and URL_https both map here, just as HTTP and URL share TYPE_HTTP.
			t = TYPE_HTTPS;
		} else if (typeStr.equals(SRA_RDP) || 
				typeStr.equals(SRA_RDP_JAVA) ||
				typeStr.equals(SRA_RDP_TUNNEL) || 
				typeStr.equals(SRA_RDP_HTML5)) {
			t = TYPE_RDP;
		} else if (typeStr.equals(SRA_VNC) || typeStr.equals(SRA_VNC_HTML5) ) {
			t = TYPE_VNC;
		} else if (typeStr.equals(SRA_CIFS) || typeStr.equals(SRA_CIFS_APPLET)
				|| typeStr.equals(SRA_FTP) || typeStr.equals(SRA_SFTP)) {
			// File-transfer strings, FTP and SFTP included, share TYPE_CIFS with the CIFS entries.
			t = TYPE_CIFS;
		} else if (typeStr.equals(SRA_MC)) {
			t = TYPE_CUSTOM;
		} else if (typeStr.equals(SRA_CITRIX) || typeStr.equals(SRA_CITRIX_HTTPS)) {
			t = TYPE_CITRIX;
		} else if (typeStr.equals(SRA_SSH) || typeStr.equals(SRA_SSH_V2)) {
			t = TYPE_SSH;
		} else if (typeStr.equals(SRA_TELNET)) {
			t = TYPE_TELNET;
		} else {
			// An unrecognized string is logged and falls back to TYPE_WEB. typeStr still keeps the
			// unrecognized value.
			mLogger.logError(mClassName, "Unknown personal link type: \"" + typeStr + "\", changing to \"web\"");
			t = TYPE_WEB;
		}
		// For any non-null input setType runs exactly once, so the numeric type follows the latest
		// string.
		setType(t);
	}

	@Override
	public String getSraTabs() {
		// The getters and setters below store and return values as given, with no null checks; the
		// SSO passwords are held as plain String fields.
		return this.sraTabs;
	}

	@Override
	public void setSraTabs(String tabs) {
		this.sraTabs = tabs;
	}

	@Override
	public String getSsoEnabled() {
		return this.ssoEnabled;
	}

	@Override
	public void setSsoEnabled(String ssoEnabled) {
		this.ssoEnabled = ssoEnabled;
	}

	@Override
	public String getSsoName() {
		return this.ssoName;
	}

	@Override
	public void setSsoName(String ssoName) {
		this.ssoName = ssoName;
	}

	@Override
	public String getSsoPass() {
		return this.ssoPass;
	}

	@Override
	public void setSsoPass(String ssoPass) {
		this.ssoPass = ssoPass;
	}

	@Override
	public String getSsoDomain() {
		return this.ssoDomain;
	}

	@Override
	public void setSsoDomain(String ssoDomain) {
		this.ssoDomain = ssoDomain;
	}

	@Override
	public boolean getSsoFbaEnabled() {
		return this.ssoFbaEnabled;
	}

	@Override
	public void setSsoFbaEnabled(boolean ssoFbaEnabled) {
		this.ssoFbaEnabled = ssoFbaEnabled;
	}

	@Override
	public String getSsoFbaUsername() {
		return this.ssoFbaUsername;
	}

	@Override
	public void setSsoFbaUsername(String ssoFbaUsername) {
		this.ssoFbaUsername = ssoFbaUsername;
	}

	@Override
	public String getSsoFbaPassword() {
		return this.ssoFbaPassword;
	}

	@Override
	public void setSsoFbaPassword(String password) {
		this.ssoFbaPassword = password;
	}

	@Override
	public boolean getAllowEditURL() {
		return mAllowEditURL;
	}

	@Override
	public void setAllowEditURL(boolean aEdit) {
		this.mAllowEditURL = aEdit;		
	}
}
