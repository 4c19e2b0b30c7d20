package com.dalvivik.workplace.config.webifier.remoteDesktop;

/**
 * Single sign-on settings of a remote desktop link. type is the SSO mode ("forward", "none" or an
 * explicit-credentials mode) and stays null when the link names none. The credentials are kept as
 * given, null until set.
 */
public class RDPSSOInfo {

	private String type;
	private String username;
	private String password;
	private String domain;
	private boolean enableServerFarmSSO;

	public RDPSSOInfo() {

		this.type = null;
		this.username = null;
		this.password = null;
		this.domain = null;
		this.enableServerFarmSSO = false;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public boolean isEnableServerFarmSSO() {
		return enableServerFarmSSO;
	}

	/**
	 * Same rule as the other boolean setters: any non-zero integer is true, other text is true
	 * only for "true" in any case, and null gives false.
	 */
	public void setEnableServerFarmSSO(String enableServerFarmSSO) {
	    try {
	        if (Integer.parseInt(enableServerFarmSSO) != 0)
	            this.enableServerFarmSSO = true;
	        else
	            this.enableServerFarmSSO = false;
        } catch (NumberFormatException e) {
            this.enableServerFarmSSO = Boolean.parseBoolean(enableServerFarmSSO);
        }
	}

    @Override
	public String toString() {

		StringBuilder builder = new StringBuilder();

		// The password is never printed.
		builder.append("type=").append(type);
		builder.append(", username=").append(username);
		builder.append(", domain=").append(domain);
		builder.append(", enableServerFarmSSO=").append(enableServerFarmSSO);

		return builder.toString();
	}
}
