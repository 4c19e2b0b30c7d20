/*
 * Describes a workplace link with string keys for its stored attributes, grouped into basic,
 * command line, remote desktop, server farm, wake on LAN, VNC and resolution settings. It adds
 * getters and setters for the link's identity, type, address and attached configuration objects.
 * Because it extends ILinkConstants, it also carries the type and protocol codes, so implementers
 * and callers can use both sets unqualified. The interface holds no state of its own, so values,
 * and the way string setters become typed results, live in the implementing classes.
 */
package com.dalvivik.workplace.links;

import com.dalvivik.workplace.config.webifier.commandLine.CLConfig;
import com.dalvivik.workplace.config.webifier.remoteDesktop.RDPConfig;
import com.dalvivik.workplace.config.webifier.remoteDesktop.ServerFarmConfig;

public interface ILinkItem extends ILinkConstants
{
	// Necessary prefix for file share protocol
	public static final String SMB_ROOT_URL = "smb://";
	
	/**
	 * Built from SMB_ROOT_URL, so changing that prefix also changes this address; both predefined
	 * URLs point at the loopback host 127.0.0.1.
	 */
	public static final String NETWORK_EXPLORER_PREDEFINED_URL = SMB_ROOT_URL + "127.0.0.1/networkexplorer/";	
	public static final String CONNECT_TUNNEL_PREDEFINED_URL = "http://127.0.0.1:8085/ctdownload/";
	
	// Basic link attributes
	public static final String PROPERTY_ID = "psLinkId";
	public static final String PROPERTY_TYPE = "type";
	public static final String PROPERTY_TITLE = "title";
	public static final String PROPERTY_URL = "url";
	
	public static final String PROPERTY_DESCRIPTION = "description";
	public static final String PROPERTY_USE_BUILT_IN_BROWSER = "useBuiltInBrowser";
	
	// Command line (HAM) attributes
	public static final String PROPERTY_HAM_TYPE = "CLCType";
	public static final String PROPERTY_HAM_AUTO_ACCEPT_HOST_KEY = "CLCAutoAcceptHostKey";
	public static final String PROPERTY_HAM_BUFFER_SIZE = "CLCBufferSize";
	public static final String PROPERTY_HAM_BYPASS_USERNAME = "CLCBypassUsername";
	public static final String PROPERTY_HAM_COLUMNS = "CLCColumns";
	public static final String PROPERTY_HAM_EMULATION_MODE = "CLCEmulationMode";
	public static final String PROPERTY_HAM_FONT_SIZE = "CLCFontSize";
	public static final String PROPERTY_HAM_PORT = "CLCPort";
	public static final String PROPERTY_HAM_PROFILE_FILE = "CLCProfileFile";
	public static final String PROPERTY_HAM_ROWS = "CLCRows";
	public static final String PROPERTY_HAM_SSH_VERSION = "CLCSSHVersion";
	public static final String PROPERTY_HAM_SSO_PASSWORD = "CLCSSOPassword";
	public static final String PROPERTY_HAM_SSO_USERNAME = "CLCSSOUsername";
	public static final String PROPERTY_HAM_ALLOW_CHANGE_SETTINGS = "CLCAllowChangeSettings";
	public static final String PROPERTY_HAM_SSO_TYPE = "CLCSSOType";
	
	// Remote desktop attributes
	public static final String PROPERTY_RDP_ALLOW_CHANGE_SETTINGS = "RDPAllowChangeSettings";
	public static final String PROPERTY_RDP_COLOR_DEPTH = "RDPColorDepth";
	public static final String PROPERTY_RDP_LOCAL_DRIVE_ACCESS = "RDPLocalDriveAccess";
	public static final String PROPERTY_RDP_LOCAL_PORT_ACCESS = "RDPLocalPortAccess";
	public static final String PROPERTY_RDP_LOCAL_PRINTER_ACCESS = "RDPLocalPrinterAccess";
	public static final String PROPERTY_RDP_MULTIPLE_MONITORS = "RDPMultipleMonitors";
	public static final String PROPERTY_RDP_PORT = "RDPPort";
	public static final String PROPERTY_RDP_REMOTE_APPLICATION = "RDPRemoteApplication";
	public static final String PROPERTY_RDP_SSO_DOMAIN = "RDPSSODomain";
	public static final String PROPERTY_RDP_SSO_PASSWORD = "RDPSSOPassword";
	public static final String PROPERTY_RDP_SSO_USERNAME = "RDPSSOUsername";
	public static final String PROPERTY_RDP_TYPE = "RDPType";
	public static final String PROPERTY_RDP_KEYBOARD_LAYOUT = "RDPKeyboardLayout";
	public static final String PROPERTY_RDP_AUDIO_REDIRECTION = "RDPAudioRedirection";
	public static final String PROPERTY_RDP_AUDIO_RECORDING = "RDPAudioRecording";
	public static final String PROPERTY_RDP_AUTO_RECONNECT = "RDPAutoReconnect";
	public static final String PROPERTY_RDP_CLIENT_COMPUTER_NAME = "RDPClientComputerName";
	public static final String PROPERTY_RDP_CLIPBOARD_MAPPING = "RDPClipboardMapping";
	public static final String PROPERTY_RDP_CLIENT_TYPE = "RDPClientType";
	public static final String PROPERTY_RDP_CONNECT_TO_CONSOLE = "RDPConnectToConsole";
	public static final String PROPERTY_RDP_LOCAL_SMART_CARD_ACCESS = "RDPLocalSmartCardAccess";
	/**
	 * The key string is "RDPVideoCaptureDevices" rather than one built from the constant's name,
	 * so stored data must be matched by that value.
	 */
	public static final String PROPERTY_RDP_LOCAL_CAMERA_ACCESS = "RDPVideoCaptureDevices";
	public static final String PROPERTY_RDP_STARTUP_APP = "RDPStartupApp";
	public static final String PROPERTY_RDP_STARTUP_ARGUMENTS = "RDPStartupArguments";
	public static final String PROPERTY_RDP_STARTUP_WORKING_DIR = "RDPStartupWorkingDir";
	public static final String PROPERTY_RDP_THIRD_PARTY_DLLS = "RDPThirdPartyDLLs";
	public static final String PROPERTY_RDP_AUTH_LEVEL = "RDPServerAuthFailureOption";
	public static final String PROPERTY_RDPRESOURCE_TYPE = "RDPResourceType";
	
	public static final String PROPERTY_RDP_ICA_FILE = "RDPIcaFile";
	public static final String PROPERTY_RDP_FILE = "RDPFile";
	
	// Citrix  
	public static final String PROPERTY_RDP_SSO_SERVER_FARM = "RDPSSOEnableServerFarmApplication";
	public static final String PROPERTY_RDP_SERVER_FARM_HOST = "RDPServerFarmHost";
	public static final String PROPERTY_RDP_LOAD_BALANCE_INFO = "RDPLoadBalanceInfo";

	// Wake on LAN
	public static final String PROPERTY_RDP_WAKE_ON_LAN = "RDPWakeOnLan";
	public static final String PROPERTY_RDP_WAKE_ON_LAN_MAC_ADDRESS = "RDPWakeOnLanMACAddress";
	public static final String PROPERTY_RDP_WAKE_ON_LAN_USE_HOST_ADDRESS = "RDPWakeOnLanUseHostAddress";
	public static final String PROPERTY_RDP_WAKE_ON_LAN_DELAY = "RDPWakeOnLanDelay";
	public static final String PROPERTY_RDP_CONNECTION_BAR = "RDPConnectionBar";
	

	// VNC
	public static final String PROPERTY_VNC_SHARE_DESKTOP = "RDPShareDesktop";
	public static final String PROPERTY_VNC_VIEW_ONLY = "RDPViewOnly";
	public static final String PROPERTY_VNC_ENCODING = "RDPEncoding";
	public static final String PROPERTY_VNC_CURSOR_SHAPE_UPDATES = "RDPCursorShapeUpdates";
	public static final String PROPERTY_VNC_COMPRESSION_LEVEL = "RDPCompressionLevel";
	public static final String PROPERTY_VNC_JPEG_IMAGE_QUALITY = "RDPJPEGImageQuality";
	public static final String PROPERTY_VNC_RESTRICTED_COLORS = "RDPRestrictedColors";	
	public static final String PROPERTY_VNC_USE_COPY_RECT = "RDPUseCopyRect";
	
	// Resolution
	public static final String PROPERTY_RDP_HORIZONTAL_RESOLUTION = "RDPHorizontalResolution";
	public static final String PROPERTY_RDP_VERTICAL_RESOLUTION  = "RDPVerticalResolution";
	
	public String getId();

	public void setId(String id);

	/**
	 * getProtocol, getTypeStr and getType expose one link's type in three forms; each has its own
	 * setter, and the interface does nothing to keep them in step.
	 */
	public String getProtocol(); 

	public String getTypeStr();

	public int getType();

	public String getTitle();

	public void setTitle(String title);
	
	public String getURL();

	public void setURL(String url);

	public String getDescription();

	public void setDescription(String description);
	
	public boolean isUseBuiltInBrowser();

	/**
	 * Takes a string while isUseBuiltInBrowser returns a boolean, so the implementing class
	 * decides how the text maps to true or false.
	 */
	public void setUseBuiltInBrowser(String stringUseBuiltInBrowserValue);
	 
	public void setType(int type);

	public void setTypeStr(String typeStr);
	
	public void setProtocol(String protocol);
	
    /**
     * Typed configuration objects attached to the link, each paired with a setter below; server
     * farm settings use ServerFarmConfig the same way.
     */
    public CLConfig getClConfig(); 
    
    public RDPConfig getRdpConfig();

	public void setClConfig(CLConfig clConfig);
	
	public void setRdpConfig(RDPConfig rdpConfig);
	

	/**
	 * Stores and returns the force-in-app setting as a plain string; the interface places no limit
	 * on its values.
	 */
	public void setForceInApp(String appConnectorString);
	
	public String getForceInApp(); 
	
	/**
	 * Takes a string but getResourceType returns an int, so the implementing class does the
	 * conversion; ILinkConstants declares matching pairs such as HOST and RESOURCE_TYPE_HOST.
	 */
	public void setResourceType(String appConnectorString);
	
	public int getResourceType();
	
	public void setServerFarmConfig(ServerFarmConfig serverFarmConfig);
	
	public ServerFarmConfig getServerFarmConfig(); 
}
