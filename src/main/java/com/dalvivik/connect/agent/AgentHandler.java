package com.dalvivik.connect.agent;

import com.dalvivik.connect.net.messages.common.IpcAgentItem;
import com.dalvivik.mobileconnect.logging.Logger;

/**
 * AgentHandler is a singleton class which invokes Factory classes to handle different agents.
 */
public class AgentHandler {
	private static final String mClassName = "AgentHandler";
	private static AgentHandler mInstance = null;

	/*This is the array of supported agent names*/ 
	public static final String SUPPORTED_AGENT_NAMES[] = {
		"DRAROTIX"
	};
	
	private Logger mLogger = null;

	private AgentHandler() {
		mLogger = Logger.getInstance();
	}

	/**
	 * Static method that controls the access to the singleton instance.
	 *
	 */
	public static synchronized AgentHandler getInstance() {
		if (mInstance == null)
			mInstance = new AgentHandler();
		return mInstance;
	}

	/**
	 * This method is used to check if this agent supported by client
	 *
	 * @param IpcAgentItem object instance
	 * @return boolean value to indicate if supported
	 */
	public boolean isSupported(IpcAgentItem agentInfo) {
		
		mLogger.logDebug(mClassName, "isSupported() ...");
		
		if (agentInfo == null)
			return false;

		boolean bStatus = false;

		String name = agentInfo.getName();
		
		if (name != null) name=name.trim();
		
		if (name == null || name.equals("")) {
			return false;
		}

		for (String agentName : SUPPORTED_AGENT_NAMES) {
			if (name.equals(agentName)) {
				/* Call received for agent. Do the checking or dummy checking now */
				IAgentHandler mAgentHandler = com.dalvivik.connect.agent.AgentFactory
						.getAgentHandler(agentInfo);

				bStatus = (mAgentHandler != null ? mAgentHandler
						.isSupported(agentInfo) : false);
				break;
			}
		}

		if (bStatus) {
			mLogger.logDebug(mClassName, "Agent [" + name + "] is supported by this client");
			return bStatus;
		}

		mLogger.logError(mClassName, "Agent [" + name + "] is not supported by this client");
		return false;
	}// isSupported

	/**
	 * This method is used to check if this agent is installed
	 *
	 * @param IpcAgentItem object instance
	 * @return boolean value to indicate if installed
	 */
	public boolean isInstalled(IpcAgentItem agentInfo) {
		
		mLogger.logDebug(mClassName, "isInstalled() ...");

		if (agentInfo == null)
			return false;

		boolean bStatus = false;

		// Call received for agent. Do the checking or dummy checking now
		IAgentHandler mAgentHandler = com.dalvivik.connect.agent.AgentFactory.getAgentHandler(agentInfo);

		bStatus = (mAgentHandler != null ? mAgentHandler.isInstalled(agentInfo) : false);
		
		return bStatus;
	}// isInstalled

	/**
	 * This method is used to check if this agent should be upgraded
	 *
	 * @param IpcAgentItem object instance
	 * @return boolean value to indicate if an upgrade is required
	 */
	public boolean isUpgradeReqd(IpcAgentItem agentInfo) {

		mLogger.logDebug(mClassName, "isUpgradeReqd() ...");

		if (agentInfo == null)
			return false;

		boolean bStatus = false;

		// Call received for agent. Do the checking or dummy checking now
		IAgentHandler mAgentHandler = com.dalvivik.connect.agent.AgentFactory.getAgentHandler(agentInfo);

		bStatus = (mAgentHandler != null ? mAgentHandler.isUpgradeReqd(agentInfo) : false);
		
		return bStatus;
	}// isUpgradeRequd

	/**
	 * This method is used to install agent
	 *
	 * @param IpcAgentItem object instance
	 * @return boolean value to indicate if installed
	 */
	public boolean installAgent(IpcAgentItem agentInfo) throws Exception {
	
		mLogger.logDebug(mClassName, "installAgent() ...");
		if(agentInfo==null)
			return false;
		
		boolean bStatus = false;
		
		//Call received for agent. Do the checking or dummy checking now
		IAgentHandler mAgentHandler =  com.dalvivik.connect.agent.AgentFactory.getAgentHandler(agentInfo);
		
		bStatus = (mAgentHandler!=null? mAgentHandler.installAgent(agentInfo):false);
	
		return bStatus;
	}//installAgent
	
	
	/**
	 * This method is used to uninstall the agent
	 *
	 * @param IpcAgentItem object instance
	 */
	public void uninstallAgent(IpcAgentItem agentInfo) throws Exception {
		mLogger.logDebug(mClassName, "uninstallAgent() ...");
		
		if(agentInfo==null)
			return;
		
		//Call received for agent. Do the checking or dummy checking now
		IAgentHandler mAgentHandler =  com.dalvivik.connect.agent.AgentFactory.getAgentHandler(agentInfo);
		
		if(mAgentHandler!=null){
			mAgentHandler.uninstallAgent(agentInfo);
		}
		
	}//uninstallAgent

}// AgentHandler
