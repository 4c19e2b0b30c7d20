/*
 * Holds one personal link and fills it from "name=value" attribute strings. setAttributes splits
 * each string and passes it to setAttribute, which sends plain names to the field setters. Names
 * starting with "RDP" or "CLC" go into an RDPConfig or CLConfig that is created on first use and
 * reused after that, so their settings build up on one object. setServerFarmConfig passes the farm
 * config on to rdpConfig only if rdpConfig already exists, so the order of calls decides whether
 * the two are linked. Unknown names and unknown type strings are logged and skipped rather than
 * thrown.
 */
package com.dalvivik.workplace.links;

import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.workplace.config.webifier.commandLine.CLConfig;
import com.dalvivik.workplace.config.webifier.remoteDesktop.RDPConfig;
import com.dalvivik.workplace.config.webifier.remoteDesktop.ServerFarmConfig;

import java.io.Serializable;

public class LinkItem implements ILinkItem, Serializable
{
	private static final long	serialVersionUID	= 1L;
	private static final String mClassName			= "LinkItem";

	Logger mLogger = Logger.getInstance();

	/**
	 * Starts at 0 until setType or setTypeStr runs; setTypeStr sets this together with stype, but
	 * setType alone leaves stype as it was.
	 */
	protected int			type				= 0;
	protected String		title;
	protected String		description;
	protected String		url;
	protected String		protocol;
	protected String		id;
	protected int 			resourceType;
	protected String		forceInApp;
	protected String		stype;
	protected boolean 		useBuiltInBrowser;

	protected CLConfig		clConfig;
	protected RDPConfig		rdpConfig;
	protected ServerFarmConfig 	serverFarmConfig;
	
	public void setAttributes(String[] attributes) 
	{
		if (attributes != null ) 
		{
			for (String item : attributes) 
			{
				int pos = item.indexOf("=");
				if (pos != -1) 
				{
					String name  = item.substring(0, pos);
					// A trailing '=' gives an empty value, so "title=" sets the title to "".
					String value = 
							item.substring( pos + 1 , item.length() );
					setAttribute( name , value );
				}
			}
		}
	}
	
	/**
	 * Exact names are tested before the prefix tests, so "RDPResourceType" reaches setResourceType
	 * and never the RDP switch. Names are matched case-sensitively. Names such as "forceInApp" or
	 * "protocol" have setters but no branch here, so they end in the final else and are only
	 * logged.
	 */
	public void setAttribute(String name, String value) 
	{
		if (name.equals("title")) 
		{
			setTitle(value);
		}
		else if (name.equals("description")) 
		{
			setDescription(value);
		}
		else if (name.equals("type")) 
		{
			setTypeStr(value);
		}
		else if (name.equals("url")) 
		{
			setURL(value);
		}
		else if (name.equals("psLinkId")) 
		{
			setId(value);
		}
		else if (name.equals("RDPResourceType"))
		{
			setResourceType(value);
		}
		else if (name.equals("useBuiltInBrowser"))
		{
			setUseBuiltInBrowser(value);
		}
		else if (name.startsWith("RDP"))
		{
			// Created on the first RDP attribute only, so a link with no RDP attributes keeps a
			// null rdpConfig.
			RDPConfig rdpConfig = getRdpConfig();	
			if (rdpConfig == null)
			{
				rdpConfig = new RDPConfig();
				setRdpConfig(rdpConfig);
			}
			
			switch (name)
			{
				case "RDPCompressionLevel" 				: rdpConfig.getRdpDisplayInfo().setCompressionLevel(value); 	break;
				case "RDPMultipleMonitors" 				: rdpConfig.getRdpDisplayInfo().setMultipleMonitors(value); 	break;
				case "RDPViewOnly" 						: rdpConfig.getRdpDisplayInfo().setViewOnly(value); 			break;
				case "RDPConnectionBar" 				: rdpConfig.getRdpDisplayInfo().setConnectionBar(value); 		break;
				case "RDPCursorShapeUpdates" 			: rdpConfig.getRdpDisplayInfo().setCursorUpdates(value); 		break;
				case "RDPHorizontalResolution" 			: rdpConfig.getRdpDisplayInfo().setHorizontal(value); 			break;
				case "RDPUseCopyRect" 					: rdpConfig.getRdpDisplayInfo().setUseCopyRect(value); 			break;
				case "RDPVerticalResolution" 			: rdpConfig.getRdpDisplayInfo().setVertical(value); 			break;
				case "RDPRemoteApplication" 			: rdpConfig.getRdpDisplayInfo().setRemoteApplication(value); 	break;
				case "RDPRestrictedColors" 				: rdpConfig.getRdpDisplayInfo().setRestrictedColors(value);		break;
				case "RDPEncoding" 						: rdpConfig.getRdpDisplayInfo().setEncoding(value);				break;
				case "RDPColorDepth" 					: rdpConfig.getRdpDisplayInfo().setColorDepth(value);			break;
				case "RDPJPEGImageQuality" 				: rdpConfig.getRdpDisplayInfo().setJpegImageQuality(value);		break;	
				case "RDPShareDesktop" 					: rdpConfig.getRdpDisplayInfo().setShareDesktop(value);			break;
				case "RDPLocalPrinterAccess" 			: rdpConfig.getRdpLocalResRedirectInfo().setLocalPrinterAccess(value); 				break;
				case "RDPClipboardMapping" 				: rdpConfig.getRdpLocalResRedirectInfo().setClipboardMapping(value); 				break;
				case "RDPLocalDriveAccess" 				: rdpConfig.getRdpLocalResRedirectInfo().setLocalDriveAccess(value); 				break;
				case "RDPLocalPortAccess" 				: rdpConfig.getRdpLocalResRedirectInfo().setLocalPortAccess(value); 				break;
				case "RDPLocalPlugAndPlayAccess" 		: rdpConfig.getRdpLocalResRedirectInfo().setLocalPlugAndPlayAccess(value); 			break;
				case "RDPLocalSmartCardAccess" 			: rdpConfig.getRdpLocalResRedirectInfo().setLocalSmartCardAccess(value); 			break;
				case "RDPAudioRedirection" 				: rdpConfig.getRdpLocalResRedirectInfo().setAudioRedirection(value); 				break;
				case "RDPAudioRecording" 				: rdpConfig.getRdpLocalResRedirectInfo().setAudioRecording(value);					break;
				case "RDPVideoCaptureDevices" 			: rdpConfig.getRdpLocalResRedirectInfo().setLocalCameraAccess(value);				break;
				case "RDPStartupWorkingDir" 			: rdpConfig.getRdpStartupInfo().setWorkingDirectory(value); 						break;
				case "RDPStartupApp" 					: rdpConfig.getRdpStartupInfo().setStartupApplication(value);						break;
				case "RDPStartupArguments" 				: rdpConfig.getRdpStartupInfo().setCmdLineArgs(value);								break;
				case "RDPClientType" 					: rdpConfig.getRdpSessionInfo().setClientType(value);								break;
				case "RDPPort" 							: rdpConfig.getRdpSessionInfo().setPort(value);										break;
				case "RDPAutoReconnect" 				: rdpConfig.getRdpSessionInfo().setAutoReconnect(value);							break;
				case "RDPServerAuthFailureOption" 		: rdpConfig.getRdpSessionInfo().setAuthLevel(value);								break;
				case "RDPConnectToConsole" 				: rdpConfig.getRdpSessionInfo().setConsoleSession(value);							break;
				case "RDPAllowChangeSettings" 			: rdpConfig.getRdpSessionInfo().setUserCustomization(value);						break;
				case "RDPType" 							: rdpConfig.getRdpSessionInfo().setType(value);										break;
				case "RDPClientComputerName" 			: rdpConfig.getRdpSessionInfo().setClientComputerName(value);						break;
				case "RDPKeyboardLayout" 				: rdpConfig.getRdpSessionInfo().setKeyboard(value);									break;
				case "RDPLoadBalanceInfo" 				: rdpConfig.getRdpSessionInfo().setLoadBalanceInfo(value);							break;
				case "RDPFile" 							: rdpConfig.getRdpSessionInfo().setRdpFile(value);									break;
				case "RDPWakeOnLan" 					: rdpConfig.getRdpSessionInfo().setWakeOnLan(value);								break;
				case "RDPWakeOnLanUseHostAddress" 		: rdpConfig.getRdpSessionInfo().setWolUseHostAddress(value);						break;
				case "RDPWakeOnLanMACAddress" 			: rdpConfig.getRdpSessionInfo().setMacAddress(value);								break;
				case "RDPWakeOnLanDelay" 				: rdpConfig.getRdpSessionInfo().setWolDelay(value);									break;			
				case "RDPIcaFile" 						: rdpConfig.getRdpSessionInfo().setIcaFile(value);									break;			
				case "RDPThirdPartyDLLs" 				: rdpConfig.getRdpSessionInfo().setPluginDlls(value);								break;			
				case "RDPSSOType" 						: rdpConfig.getRdpSSOInfo().setType(value);											break;				
				case "RDPSSOUsername" 					: rdpConfig.getRdpSSOInfo().setUsername(value);										break;
				case "RDPSSOPassword" 					: rdpConfig.getRdpSSOInfo().setPassword(value);										break;
				case "RDPSSODomain" 					: rdpConfig.getRdpSSOInfo().setDomain(value);										break;
				case "RDPSSOEnableServerFarmApplication": rdpConfig.getRdpSSOInfo().setEnableServerFarmSSO(value);							break;
				// Every RDPServerFarmHost entry adds one more browser to the same
				// ServerFarmConfig. rdpConfig is already non-null at this point, so
				// setServerFarmConfig also passes the new farm config to it.
				case "RDPServerFarmHost" 				:
					ServerFarmConfig serverFarmConfig = getServerFarmConfig();
					if (serverFarmConfig == null)
					{
						serverFarmConfig = new ServerFarmConfig();
						setServerFarmConfig(serverFarmConfig);
					}
					serverFarmConfig.addBrowser(value); 
					break; 			
				// The message uses the title as it stands now, so it shows null when the title
				// attribute comes after this entry in the array.
				default:
					mLogger.logError(mClassName, ("Unknown RDP link attribute name loading personal link \"" + getTitle() + "\": " + name));
			} // switch()
		}
		else if (name.startsWith("CLC"))
		{
			// Same lazy creation as the RDP branch; a link with no CLC attributes keeps a null
			// clConfig.
			CLConfig cLConfig = getClConfig();
			if (cLConfig == null)
			{
				cLConfig = new CLConfig();
				setClConfig(cLConfig);
			}
			
			switch (name)
			{
				case "CLCRows" 				: cLConfig.getClDisplayInfo().setRows(value);				break;	
				case "CLCColumns" 			: cLConfig.getClDisplayInfo().setColumns(value);			break;	
				case "CLCBufferSize" 		: cLConfig.getClDisplayInfo().setBufferSize(value);			break;	
				case "CLCFontSize" 			: cLConfig.getClDisplayInfo().setFontSize(value);			break;				
				case "CLCAutoAcceptHostKey" : cLConfig.getClSessionInfo().setAutoAcceptHostKey(value);	break;	
				case "CLCBypassUsername" 	: cLConfig.getClSessionInfo().setBypassUsername(value);		break;	
				case "CLCEmulationMode" 	: cLConfig.getClSessionInfo().setEmulationMode(value);		break;	
				case "CLCProfileFile" 		: cLConfig.getClSessionInfo().setProfileFile(value);		break;	
				case "CLCType" 				: cLConfig.getClSessionInfo().setType(value);				break;				
				case "CLCPort" 				: cLConfig.getClSessionInfo().setPort(value);				break;	
				case "CLCSSHVersion" 		: cLConfig.getClSessionInfo().setSshVersion(value);			break;	
				case "CLCAllowChangeSettings": cLConfig.getClSessionInfo().setUserCustomization(value);break;
				case "CLCSSOType" 			: cLConfig.getClSSOInfo().setType(value);					break;	
				case "CLCSSOUsername" 		: cLConfig.getClSSOInfo().setUsername(value);				break;		
				case "CLCSSOPassword" 		: cLConfig.getClSSOInfo().setPassword(value);				break;		
				default:
					mLogger.logError(mClassName, ("Unknown CLC link attribute name loading personal link \"" + getTitle() + "\": " + name));
			} // switch()
		}
		else
		{
			// Logging instead of throwing lets the rest of the attributes in setAttributes still
			// be applied.
			mLogger.logError(mClassName, ("Unknown link attribute name loading personal link \"" + getTitle() + "\": " + name));
		}
	}

	@Override
	public int getType() 
	{
		return type;
	}
	@Override
	public void setType(int type) 
	{
		this.type = type;
	}

	@Override
	public String getTypeStr() 
	{
		return stype;
	}
	/**
	 * Accepts either the word or its digit form, so "2" and "remoteDesktop" both give
	 * TYPE_REMOTE_DESKTOP. Matching is case-sensitive, so "Web" is treated as unknown.
	 */
	@Override
	public void setTypeStr(String strType) 
	{
		// unknown type strings fall back to web
		int type = TYPE_WEB;
		
		if ( strType.equals("web") || strType.equals("0") ) 
		{
			type = TYPE_WEB;
		}
		else if ( strType.equals("smb") || strType.equals("1") ) 
		{
			type = TYPE_FS;
		}
		else if ( strType.equals("remoteDesktop") || strType.equals("2") ) 
		{
			type = TYPE_REMOTE_DESKTOP;
		}
		else if ( strType.equals("ham") || strType.equals("3"))
		{
			type = TYPE_HAM;
		}
		else 
		{
			// For an input such as "ftp", type becomes TYPE_WEB, but stype still keeps "ftp", so
			// getTypeStr returns the original string rather than "web".
			mLogger.logError(mClassName, 
					"Unknown personal link type: \"" + strType + "\", changing to \"web\"");
		}
		setType(type);
		this.stype = strType;
	}

	@Override
	public String getTitle() 
	{
		return title;
	}
	@Override
	public void setTitle(String title) 
	{
		this.title = title;
	}

	@Override
	public String getDescription() 
	{
		return description;
	}
	@Override
	public void setDescription(String description) 
	{
		// null, "" and any case of "null" (for example "NULL") all become a null description, so
		// callers only need to test for null.
		if ((description == null) ||
			(description.isEmpty()) ||
			(description.equalsIgnoreCase("null"))) 
		{
			this.description = null;
		}
		else
		{
			this.description = description;
		}
	}

	@Override
	public String getId() 
	{
		return id;
	}
	@Override
	public void setId(String id) 
	{
		this.id = id;
	}

	@Override
	public String getURL() {
		return url;
	}

	@Override
	public void setURL(String url) 
	{
		this.url = url;
		treatSpecialURLs();
	}
	
	@Override
	public int getResourceType() {
		return resourceType;
	}

	@Override
	public void setResourceType(String resourceTypeName) {
		// "avtHost" and "avtLocalNetGroup" both map to RESOURCE_TYPE_HOST. Any name not listed,
		// including one that differs only in case, gives 0.
		this.resourceType = 
				resourceTypeName.equals("avtHost") || resourceTypeName.equals("avtLocalNetGroup") ?
						RESOURCE_TYPE_HOST : 
						resourceTypeName.equals("avtSubnet") ? 
								RESOURCE_TYPE_SUBNET :
								resourceTypeName.equals("avtIPRange") ? 
										RESOURCE_TYPE_IPRANGE :
										resourceTypeName.equals("avtWindowsDomain") ?
												RESOURCE_TYPE_WINDOWSDOMAIN :
												resourceTypeName.equals("avtODApplication") ?
														RESOURCE_TYPE_ODAPP :
														0;
	}

	@Override
	public boolean isUseBuiltInBrowser() {
		return useBuiltInBrowser;
	}

	@Override
	public void setUseBuiltInBrowser(String useBuiltInBrowser) {
		// Boolean.parseBoolean returns true only for "true" in any case; "yes", "1" or null all
		// give false.
		this.useBuiltInBrowser = Boolean.parseBoolean(useBuiltInBrowser);
	}

	@Override
	public CLConfig getClConfig() 
	{
		return clConfig;
	}

	@Override
	public void setClConfig(CLConfig clConfig) 
	{
		this.clConfig = clConfig;
	}

	@Override
	public RDPConfig getRdpConfig() 
	{
		return rdpConfig;
	}

	@Override
	public void setRdpConfig( RDPConfig rdpConfig ) 
	{
		this.rdpConfig = rdpConfig;
	}
	
	@Override
	public ServerFarmConfig getServerFarmConfig()
	{
		return serverFarmConfig;
	}
	
	/**
	 * Only an rdpConfig that already exists receives the farm config. setRdpConfig does not
	 * forward it, so an RDPConfig set after this call stays unlinked until this method is called
	 * again.
	 */
	@Override
	public void setServerFarmConfig(ServerFarmConfig serverFarmConfig)
	{
		this.serverFarmConfig = serverFarmConfig;
		if (rdpConfig != null)
			rdpConfig.setServerFarmConfig(serverFarmConfig);
	}

	private void treatSpecialURLs() {
		if (url != null) {
			if (url.equals("smb://127.0.0.1/networkexplorer/")) {
				setURL("smb://");
			}
		}
	}
	@Override
	public String toString() {
		// Only type, title, description, url, id and resourceType are printed. stype, protocol,
		// forceInApp and the config objects are left out.
		return "LinkItem{\n type<" + type + ">\n title<" + title + ">\n description<" +
				description + ">\n url<" + url + ">\n id<" + id + ">\n resourceType<" + resourceType + ">\n }";
	}

	@Override
	public void setForceInApp(String forceInApp) {
		this.forceInApp = forceInApp;
	}
	
	@Override
	public String getForceInApp() {
		return forceInApp;
	}
	
	@Override
	public String getProtocol() {
		return protocol;
	}
	@Override
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

}
