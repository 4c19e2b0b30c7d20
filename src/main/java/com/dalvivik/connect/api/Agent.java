/*
 * Holds agent configuration that Gson maps from JSON: a name, a deployment URL, a type string and
 * a nested Versions object, each with a plain getter and setter.
 */
package com.dalvivik.connect.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Agent implements Serializable {

	@SerializedName("agentName")
	private String agentName;
	
	@SerializedName("deploymentURL")
	private String deploymentURL;
	
	@SerializedName("type")
	private String type;
	
	@SerializedName("versions")
	private Versions versions;

	public String getAgentName() {
		return agentName;
	}

	public void setAgentName(String agentName) {
		this.agentName = agentName;
	}

	public String getDeploymentURL() {
		return deploymentURL;
	}

	public void setDeploymentURL(String deploymentURL) {
		this.deploymentURL = deploymentURL;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Versions getVersions() {
		return versions;
	}

	public void setVersions(Versions versions) {
		this.versions = versions;
	}

	/**
	 * Prints the name and the Versions object's own toString, and leaves out the deployment URL
	 * and type.
	 */
	@Override
	public String toString() {
		return "Agent Name:[" + agentName + "] Versions:[" + versions + "]";
	}
}
