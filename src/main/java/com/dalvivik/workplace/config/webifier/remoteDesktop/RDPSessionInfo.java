/*
 * Describes how a remote session is opened: the protocol type, port, connection file paths, client
 * kind, reconnect and wake-on-LAN options, and connection-level numbers. The protocol is kept as
 * an integer code taken from ILinkConstants, and it is turned to and from a short lowercase name
 * by setType and getTypeStr. The other setters take strings and either store them as given, parse
 * them as integers, or read them as flags where any non-zero number or the word "true" means true.
 * The constructor sets every field, so no field starts null.
 */
package com.dalvivik.workplace.config.webifier.remoteDesktop;

import com.dalvivik.workplace.links.ILinkConstants;

public class RDPSessionInfo {
    
	/**
	 * Holds one of the ILinkConstants type codes once setType has matched a name, and 0 before
	 * that.
	 */
	private int type;
	private String port;

	// citrix
	private String icaFile;

	// RDP
	private String rdpFile;
	private String clientType;
	private boolean autoReconnect;
	private boolean consoleSession;
	private boolean wakeOnLan;
	private String macAddress;
	private int wolDelay;
	private boolean wolUseHostAddress;

	private int connectionType;
	private int authLevel;
	private String keyboard;
	private String pluginDlls;
	private boolean userCustomization;
	private String clientComputerName;
	private String loadBalanceInfo;
	
	/**
	 * Defaults: "NATIVE" client type, auto-reconnect on, no console session, wake-on-LAN off with
	 * a delay of 90, connection type 7, auth level 2, keyboard "browser", and user customization
	 * on; the string fields start empty.
	 */
	public RDPSessionInfo() {

	    this.type = 0;
        this.port = "";   
        this.icaFile = "";
        this.rdpFile = "";
        this.clientType = "NATIVE";
        this.autoReconnect = true;
        this.consoleSession = false;
        this.wakeOnLan = false;
        this.macAddress = "";
        this.wolDelay = 90;
        this.wolUseHostAddress = false;
        this.connectionType = 7;
        this.authLevel = 2;
        this.keyboard = "browser";
        this.pluginDlls = "";
        this.userCustomization = true;
        this.clientComputerName = "";
        this.loadBalanceInfo = "";		
	}
	
	public int getType() {
		return type;
	}

	/**
	 * Checks the stored code against each constant in turn and returns the first matching name.
	 * The names match those that setType accepts, so a set-then-get returns the same text, and a
	 * code that matches none gives "unknown".
	 */
	public String getTypeStr() {
		if (type == ILinkConstants.TYPE_RDP)
			return "rdp";
		
		if (type == ILinkConstants.TYPE_CITRIX)
			return "citrix";
		
		if (type == ILinkConstants.TYPE_CITRIX_XENDESKTOP)
            return "citrixxendesktop";
		
		if (type == ILinkConstants.TYPE_VNC)
			return "vnc";
		
		if (type == ILinkConstants.TYPE_VMWARE)
			return "vmware";
				
		return "unknown";
	}
	
	/**
	 * The match is exact and case-sensitive, so "RDP" or an unknown name leaves the current type
	 * unchanged with no error. A null argument throws NullPointerException from the equals call.
	 */
	public void setType(String type) {
		if (type.equals("rdp"))
			this.type = ILinkConstants.TYPE_RDP;

		else if (type.equals("citrix"))
			this.type = ILinkConstants.TYPE_CITRIX;
		
		else if (type.equals("citrixxendesktop"))
            this.type = ILinkConstants.TYPE_CITRIX_XENDESKTOP;

		else if (type.equals("vnc"))
			this.type = ILinkConstants.TYPE_VNC;
		
		else if (type.equals("vmware"))
			this.type = ILinkConstants.TYPE_VMWARE;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getIcaFile() {
		return icaFile;
	}

	public void setIcaFile(String icaFile) {
		this.icaFile = icaFile;
	}

	public String getRdpFile() {
		return rdpFile;
	}

	public void setRdpFile(String rdpFile) {
		this.rdpFile = rdpFile;
	}

	public String getClientType() {
		return clientType;
	}

	/**
	 * A null argument is ignored, so the field keeps its previous value, which is "NATIVE" by
	 * default.
	 */
	public void setClientType(String clientType) {
		if (clientType != null)
			this.clientType = clientType;
	}

	public boolean isAutoReconnect() {
		return autoReconnect;
	}

	/**
	 * "0" gives false and any other integer gives true. A non-numeric value such as "True" goes to
	 * Boolean.parseBoolean, so an empty string or null turns auto-reconnect off.
	 */
	public void setAutoReconnect(String autoReconnect) {
	    try {
	        if (Integer.parseInt(autoReconnect) != 0)
	            this.autoReconnect = true;
	        else
	            this.autoReconnect = false;
        } catch (NumberFormatException e) {
            this.autoReconnect = Boolean.parseBoolean(autoReconnect);
        }
	}

	public boolean isConsoleSession() {
		return consoleSession;
	}

	public void setConsoleSession(String consoleSession) {
	    try {
	        if (Integer.parseInt(consoleSession) != 0)
	            this.consoleSession = true;
	        else
	            this.consoleSession = false;
        } catch (NumberFormatException e) {
            this.consoleSession = Boolean.parseBoolean(consoleSession);
        }
	}

	public boolean isWakeOnLan() {
		return wakeOnLan;
	}

	public void setWakeOnLan(String wakeOnLan) {
	    try {
	        if (Integer.parseInt(wakeOnLan) != 0)
	            this.wakeOnLan = true;
	        else
	            this.wakeOnLan = false;
        } catch (NumberFormatException e) {
            this.wakeOnLan = Boolean.parseBoolean(wakeOnLan);
        }
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}
	
	public int getWolDelay() {
        return wolDelay;
    }

    /**
     * Unlike the flags, a non-numeric value throws NumberFormatException here, and the delay of 90
     * stays.
     */
    public void setWolDelay(String wolDelay) {
        this.wolDelay = Integer.parseInt(wolDelay);
    }

    public boolean isWolUseHostAddress() {
        return wolUseHostAddress;
    }
    
    public void setWolUseHostAddress(String wolUseHostAddress) {
        try {
            if (Integer.parseInt(wolUseHostAddress) != 0)
                this.wolUseHostAddress = true;
            else
                this.wolUseHostAddress = false;
        } catch (NumberFormatException e) {
            this.wolUseHostAddress = Boolean.parseBoolean(wolUseHostAddress);
        }
    }    

    public int getConnectionType() {
		return connectionType;
	}

	/**
	 * Stored as an integer without a range check; "abc" throws NumberFormatException and keeps 7.
	 */
	public void setConnectionType(String connectionType) {
		this.connectionType = Integer.parseInt(connectionType);
	}

	public int getAuthLevel() {
		return authLevel;
	}

	public void setAuthLevel(String authLevel) {
		this.authLevel = Integer.parseInt(authLevel);
	}

	public String getKeyboard() {
		return keyboard;
	}

	public void setKeyboard(String keyboard) {
		this.keyboard = keyboard;
	}

	public String getPluginDlls() {
		return pluginDlls;
	}

	public void setPluginDlls(String pluginDlls) {
		this.pluginDlls = pluginDlls;
	}
	
	public boolean isUserCustomization() {
		return userCustomization;
	}

	public void setUserCustomization(String userCustomization) {
	    try {
	        if (Integer.parseInt(userCustomization) != 0)
	            this.userCustomization = true;
	        else
	            this.userCustomization = false;
        } catch (NumberFormatException e) {
            this.userCustomization = Boolean.parseBoolean(userCustomization);
        }
	}

	public String getClientComputerName() {
		return clientComputerName;
	}

	public void setClientComputerName(String clientComputerName) {
		this.clientComputerName = clientComputerName;
	}

	public String getLoadBalanceInfo() {
		return loadBalanceInfo;
	}

	public void setLoadBalanceInfo(String loadBalanceInfo) {
		this.loadBalanceInfo = loadBalanceInfo;
	}

    @Override
	public String toString() {

		// Shows the type by its name from getTypeStr rather than as its code, then each field as
		// label=value joined by commas.
		StringBuilder builder = new StringBuilder();

		builder.append("type=").append(getTypeStr());
		builder.append(", port=").append(port);
		builder.append(", ICA File=").append(icaFile);
		builder.append(", RDP File=").append(rdpFile);
		builder.append(", clientType=").append(clientType);
		builder.append(", autoReconnect=").append(autoReconnect);
		builder.append(", Console Session=").append(consoleSession);
		builder.append(", Wake-on-LAN=").append(wakeOnLan);
		builder.append(", Mac Address=").append(macAddress);
		builder.append(", WOL Dealy=").append(wolDelay);
        builder.append(", WOL Use Host Address=").append(wolUseHostAddress);		
		builder.append(", Connection Type=").append(connectionType);
		builder.append(", Auth Level=").append(authLevel);
		builder.append(", Keyboard Layout=").append(keyboard);
		builder.append(", Plugin Dlls=").append(pluginDlls);
		builder.append(", userCustomization=").append(userCustomization);
		builder.append(", clientComputerName=").append(clientComputerName);
		builder.append(", loadBalanceInfo=").append(loadBalanceInfo);

		return builder.toString();
	}
}
