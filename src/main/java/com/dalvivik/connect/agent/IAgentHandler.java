package com.dalvivik.connect.agent;

import com.dalvivik.connect.net.messages.common.IpcAgentItem;

/**
 * IAgentHandler is an Interface which contains methods that
 * AgentHandler classes need to implement to handle particular
 * type of agent. 
 */
public interface IAgentHandler {
	
	public boolean isSupported(IpcAgentItem agentInfo);
	
	public boolean isInstalled(IpcAgentItem agentInfo);
	
	public boolean isUpgradeReqd(IpcAgentItem agentInfo);
	
	public boolean installAgent(IpcAgentItem agentInfo) throws Exception;
	
	public void uninstallAgent(IpcAgentItem agentInfo) throws Exception;

}// IAgentHandler
