/*
 * Holds the full settings for one remote-desktop link by bundling five setting groups (session,
 * single sign-on, startup, display and local resource redirection) with an optional server-farm
 * description. Each group is its own mutable object that callers fetch through a getter and fill
 * in through its own string-taking setters, so edits through a getter change this config directly.
 * The five groups exist from construction, while the farm stays null until set.
 */
package com.dalvivik.workplace.config.webifier.remoteDesktop;

public class RDPConfig {

    /**
     * Each group is created up front, so its getter returns a usable default object until a setter
     * replaces it; the setters take any value, null included, without checks.
     */
    private RDPSessionInfo rdpSessionInfo = new RDPSessionInfo();
    private RDPSSOInfo rdpSSOInfo = new RDPSSOInfo();
    private RDPStartupInfo rdpStartupInfo = new RDPStartupInfo();
    private RDPDisplayInfo rdpDisplayInfo = new RDPDisplayInfo();
    private RDPLocalResRedirectInfo rdpLocalResRedirectInfo = new RDPLocalResRedirectInfo();

    /**
     * Starts null and stays so unless setServerFarmConfig is called, so callers must check it
     * before use.
     */
    private ServerFarmConfig serverFarmConfig;

    public RDPSessionInfo getRdpSessionInfo() {
        return rdpSessionInfo;
    }

    public void setRdpSessionInfo(RDPSessionInfo rdpSessionInfo) {
        this.rdpSessionInfo = rdpSessionInfo;
    }

    public RDPSSOInfo getRdpSSOInfo() {
        return rdpSSOInfo;
    }

    public void setRdpSSOInfo(RDPSSOInfo rdpSSOInfo) {
        this.rdpSSOInfo = rdpSSOInfo;
    }

    public RDPStartupInfo getRdpStartupInfo() {
        return rdpStartupInfo;
    }

    public void setRdpStartupInfo(RDPStartupInfo rdpStartupInfo) {
        this.rdpStartupInfo = rdpStartupInfo;
    }

    public RDPDisplayInfo getRdpDisplayInfo() {
        return rdpDisplayInfo;
    }

    public void setRdpDisplayInfo(RDPDisplayInfo rdpDisplayInfo) {
        this.rdpDisplayInfo = rdpDisplayInfo;
    }

    public RDPLocalResRedirectInfo getRdpLocalResRedirectInfo() {
        return rdpLocalResRedirectInfo;
    }

    public void setRdpLocalResRedirectInfo(RDPLocalResRedirectInfo rdpLocalResRedirectInfo) {
        this.rdpLocalResRedirectInfo = rdpLocalResRedirectInfo;
    }

    public void setServerFarmConfig(ServerFarmConfig serverFarmConfig) {
        this.serverFarmConfig = serverFarmConfig;
    }

    public ServerFarmConfig getServerFarmConfig() {
        return serverFarmConfig;
    }

    @Override
    public String toString() {
        // Joins the five groups' own toString output, each after a label and separated by tabs;
        // the farm config is not part of this text.
        return "  Session Info: " + rdpSessionInfo +
                "\t  SSO Info: " + rdpSSOInfo +
                "\t  Startup Info: " + rdpStartupInfo +
                "\t  Display Info: " + rdpDisplayInfo +
                "\t  Local Rsrc redir: " + rdpLocalResRedirectInfo;
    }
}
