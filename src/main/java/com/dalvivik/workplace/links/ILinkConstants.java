/*
 * Shared constants for links: single-bit values for broad link kinds, lowercase protocol names
 * with matching URL prefixes, integer codes for protocols and resource types, string names for
 * resource types, and two client type labels. It holds constants only, and ILinkItem inherits
 * them, so its implementers use them unqualified.
 */
package com.dalvivik.workplace.links;

public interface ILinkConstants {
	
	// link types
	public static final int TYPE_FS = 0x01;
	/**
	 * The four kinds are distinct single bits (1, 2, 4, 8), so none overlaps another when combined
	 * or tested with a mask; a new kind needs an unused bit to stay apart.
	 */
	public static final int TYPE_WEB = 0x02;
	public static final int TYPE_HAM = 0x08;
	public static final int TYPE_REMOTE_DESKTOP = 0x04;

	public static final String CITRIX = "citrix";
	public static final String RDP = "rdp";
	public static final String SSH = "ssh";
	public static final String TELNET = "telnet";
	public static final String VMWARE = "vmware";
	public static final String CITRIX_XENDESKTOP = "citrixxendesktop";
	public static final String VNC = "vnc";
	
	/**
	 * Each prefix is a name above plus "://", except ICA_PROTOCOL, which has no name constant;
	 * CITRIX_XENDESKTOP has no prefix of its own.
	 */
	public static final String CITRIX_PROTOCOL = "citrix://";
	public static final String ICA_PROTOCOL = "ica://";
	public static final String RDP_PROTOCOL = "rdp://";
	public static final String TELNET_PROTOCOL = "telnet://";
	public static final String SSH_PROTOCOL = "ssh://";
	public static final String VMWARE_PROTOCOL = "vmware://"; 
	public static final String VNC_PROTOCOL = "vnc://"; 
	
	public static final int TYPE_SSH = 100;
	public static final int TYPE_TELNET = 200;
	public static final int TYPE_RDP = 300;
	public static final int TYPE_CITRIX = 400;
	public static final int TYPE_CITRIX_XENDESKTOP = 401;
	public static final int TYPE_VNC = 500;
	public static final int TYPE_VMWARE = 600;
	
	// custom link
	public static final int TYPE_CUSTOM = 1000;
	public static final int TYPE_HTTP = 800; // HTTP
	public static final int TYPE_HTTPS = 900; // HTTPS
	public static final int TYPE_CIFS = 1100; // CIFS 
	public static final int TYPE_HTML5 = 1200; // HTML5 
	
	// Resource Type  
	public static final int RESOURCE_TYPE_HOST = 10;
	public static final int RESOURCE_TYPE_SUBNET = 11; 
	public static final int RESOURCE_TYPE_IPRANGE = 12; 
	public static final int RESOURCE_TYPE_DOMAIN = 13; 
	public static final int RESOURCE_TYPE_WINDOWSDOMAIN = 14; 
	public static final int RESOURCE_TYPE_ODAPP = 15; 
	
	
	/**
	 * Lowercase names for the first five resource codes, in the same order; RESOURCE_TYPE_ODAPP
	 * has no string here.
	 */
	public static final String HOST = "host";
	public static final String SUBNET = "subnet";
	public static final String IPRANGE = "iprange";
	public static final String DOMAIN = "domain";
	public static final String WINDOWS_DOMAIN = "windowsdomain";
	
	public static final String CLIENT_TYPE_NATIVE = "NATIVE";
	public static final String CLIENT_TYPE_HTML5 = "HTML5";
}
