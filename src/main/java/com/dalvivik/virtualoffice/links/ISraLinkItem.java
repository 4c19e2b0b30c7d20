/*
 * Declares the SRA-specific data a link item carries beyond ILinkItem: the raw type string, tab
 * settings, single sign-on and form-based single sign-on credentials, and whether the URL may be
 * edited. The string constants are the known type values, which SraLinkItem maps to numeric link
 * types in setTypeStr.
 */
package com.dalvivik.virtualoffice.links;

import com.dalvivik.workplace.links.ILinkItem;

/**
 * Interface that handles all of the SRA specific attributes.
 */
public interface ISraLinkItem extends ILinkItem {

	/**
	 * The values are compared with equals, so they must match exactly, case included; HTTP and URL
	 * share one type, as do HTTPS and URL_https.
	 */
	public static final String SRA_HTTP = "HTTP";
	public static final String SRA_EXTERNAL = "URL";
	public static final String SRA_HTTPS = "HTTPS";
	public static final String SRA_EXTERNAL_HTTPS = "URL_https";
	public static final String SRA_CITRIX = "Citrix";
	public static final String SRA_CITRIX_HTTPS = "Citrix_https";
	public static final String SRA_MC = "MC";
	public static final String SRA_RDP = "RDP5ActiveX";
	public static final String SRA_RDP_JAVA = "RDP5Java";
	public static final String SRA_RDP_TUNNEL = "RDPOverNX";
	public static final String SRA_VNC = "VNC";
	public static final String SRA_CIFS = "CIFS";
	public static final String SRA_CIFS_APPLET = "CIFS_applet";
	public static final String SRA_FTP = "FTP";
	public static final String SRA_SFTP = "SFTP";
	public static final String SRA_SSH = "SSH";
	public static final String SRA_TELNET = "Telnet";
	public static final String SRA_SSH_V2 = "SSHv2";
	public static final String SRA_RDP_HTML5 = "RDPHTML5";
	public static final String SRA_VNC_HTML5 = "VNCHTML5";
	public static final String SRA_TELNET_HTML5 = "TelnetHTML5";
	public static final String SRA_SSH_HTML5 = "SSHv2HTML5";

	/**
	 * Returns the raw type string; in SraLinkItem this is the value last passed to setTypeStr,
	 * even one it did not recognize.
	 */
	@Override
	public String getTypeStr();

	public String getSraTabs();

	public void setSraTabs(String sraTabs);

	/**
	 * Single sign-on enabled is a String here, while the form-based flag at getSsoFbaEnabled is a
	 * boolean.
	 */
	public String getSsoEnabled();

	public void setSsoEnabled(String ssoEnabled);

	public String getSsoName();

	public void setSsoName(String ssoName);

	public String getSsoPass();

	public void setSsoPass(String ssoPass);

	public String getSsoDomain();

	public void setSsoDomain(String ssoDomain);

	public boolean getSsoFbaEnabled();

	public void setSsoFbaEnabled(boolean ssoFbaEnabled);

	public String getSsoFbaUsername();

	public void setSsoFbaUsername(String ssoFbaUsername);

	public String getSsoFbaPassword();

	public void setSsoFbaPassword(String ssoFbaPassword);

	public boolean getAllowEditURL();

	public void setAllowEditURL(boolean aEdit);

}
