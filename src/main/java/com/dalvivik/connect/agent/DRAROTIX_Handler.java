/*
 * Installs, removes and inspects one agent kept in the folder given by Util.getDrarotixFolder().
 * Installing hands the item's install location to JarInstaller, and uninstalling deletes that
 * whole folder through a shell command. Both isInstalled and isUpgradeReqd depend on a "version"
 * file inside that folder, read through AgentUtil.readVersion. isSupported accepts an item only
 * when its URL ends in ".jar".
 */
package com.dalvivik.connect.agent;

import com.dalvivik.connect.agent.util.AgentUtil;
import com.dalvivik.connect.net.messages.common.IpcAgentItem;
import com.dalvivik.connect.util.JarInstaller;
import com.dalvivik.connect.util.NixScriptExecutor;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.util.Util;

import java.io.File;

/**
 * DRAROTIX_Handler is an handler class for DRAROTIX Agent.
 */
public class DRAROTIX_Handler implements IAgentHandler {
	private static final String mClassName = "DRAROTIX_Handler";
	private Logger mLogger = null;
	/**
	 * Resolved once when the class loads, so the folder and the version file path stay fixed for
	 * the life of the JVM.
	 */
	private static final String AGENT_INSTALL_FOLDER = Util.getDrarotixFolder();
	private static final String VERSION_FILE_PATH = AGENT_INSTALL_FOLDER
														  + File.separator
														  + "version";

	public DRAROTIX_Handler() {
		mLogger = Logger.getInstance();
	}

	@Override
	public boolean installAgent(IpcAgentItem agentInfo) throws Exception{
		mLogger.logDebug(mClassName, "installAgent() ...");
		
		if (agentInfo == null)
			return false;
		
		String strDrarotixPath = agentInfo.getInstallLocation();
		// Any exception from JarInstaller reaches the caller, so true is returned only when the
		// install call completes normally.
		JarInstaller.installJar(strDrarotixPath, AGENT_INSTALL_FOLDER);
		return true;
	}// installAgent

	@Override
	public void uninstallAgent(IpcAgentItem agentInfo) throws Exception{
		mLogger.logDebug(mClassName, "uninstallAgent() ...");
	    
		//The agent details passed are not used here.
		
		NixScriptExecutor scriptExecutor = new NixScriptExecutor();
		// agentInfo is never read, so this runs even for a null item and removes the same folder
		// whatever agent is passed.
		scriptExecutor.executeCommand( "rm -fr " + AGENT_INSTALL_FOLDER, true );
	}// uninstallAgent

	@Override
	public boolean isInstalled(IpcAgentItem agentInfo) {
		mLogger.logDebug(mClassName, "isInstalled() ...");
		
		if (agentInfo == null)
			return false;

		//Check if version file is there or not, if there that means drarotix already installed or installed but needs to upgrade
		String installedVersion = AgentUtil.readVersion(VERSION_FILE_PATH);
		mLogger.logDebug(mClassName, "Installed Agent Version Number :["+installedVersion+"]");
		
		// Any non-null result, even an empty string, counts as installed.
		return (installedVersion!=null?true:false);
		
	}// isInstalled

	@Override
	public boolean isUpgradeReqd(IpcAgentItem agentInfo) {
		
		mLogger.logDebug(mClassName, "isUpgradeReqd() ...");
	
		if(agentInfo==null)
			return false;
		
		String strGivenVersionVal = agentInfo.getVersion();//Get new version number passed in the agent item
		String strExistingVersionVal = AgentUtil.readVersion(VERSION_FILE_PATH);
		
		// A missing or blank version on either side means no upgrade is reported.
		if(strGivenVersionVal!=null) strGivenVersionVal=strGivenVersionVal.trim();
		
		if(strGivenVersionVal==null || strGivenVersionVal.equals("")) return false; 
		if(strExistingVersionVal==null) return false;
		
		strExistingVersionVal = strExistingVersionVal.trim();
		if(strExistingVersionVal.equals("")) return false;
		
		if( strGivenVersionVal.equals(strExistingVersionVal) ) //if both matches, no need to update
			return false;

		mLogger.logDebug(mClassName, "Given Version Number: ["+strGivenVersionVal+"]");
		mLogger.logDebug(mClassName, "Installed Version Number: ["+strExistingVersionVal+"]");
				
		// A given version starting with "10" is never reported as needing an upgrade; for example,
		// "10.2" against an installed "9.0" returns false.
		if( strGivenVersionVal.startsWith("10") ) return false;
		
		// Only equality matters here, not the sign: any non-zero result, newer or older, returns
		// true. Strings that differ but parse to equal versions return false.
		int comparison = AgentUtil.compareVersion(AgentUtil.parseVersionString(strGivenVersionVal), AgentUtil.parseVersionString(strExistingVersionVal));
		
		//If given string is different than existing string 
		if( comparison!=0 ) 
			return true;
		
		return false;
	}// isUpgradeRequd
	
	@Override
	public boolean isSupported(IpcAgentItem agentInfo) {
		mLogger.logDebug(mClassName, "isSupported() ...");
		
		if (agentInfo == null)
			return false;
		
		String strUrl = agentInfo.getUrl();
		
		// The suffix test is case-sensitive, so a URL ending in ".JAR" is rejected.
		if(strUrl!=null && strUrl.endsWith(".jar"))
			return true;
		
		mLogger.logError(mClassName, "Agent URL [" + strUrl + "] is not supported by this client");
		return false;
	}// isSupported

}// DRAROTIX_Handler
