package com.dalvivik.connect.agent;

import com.dalvivik.connect.net.messages.common.IpcAgentItem;
import com.dalvivik.mobileconnect.logging.Logger;

/**
 * AgentFactory is a Factory class which returns relevant
 * AgentHandlers to handle different agents as per their names.
 */
public class AgentFactory {
	private static final String mClassName = "AgentFactory";
	private static Logger mLogger = Logger.getInstance();

	/**
	 * This method is used to get agent handler from an agent.
	 *
	 * @param IpcAgentItem instance
	 * @return Handler objt, or null if the agent has no registered handler
	 */
	public static IAgentHandler getAgentHandler(IpcAgentItem mIpcAgentItem) {

		IAgentHandler handler = null;

		if (mIpcAgentItem == null)
			return null;

		String name = mIpcAgentItem.getName();

		if (name.toLowerCase().indexOf("drarotix") != -1)
			handler = new DRAROTIX_Handler();

		else
			mLogger.logDebug(mClassName, "Agent [" + name + "] does not have registered handlers");

		return handler;
	}

}// AgentFactory
