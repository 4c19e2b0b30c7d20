/*
 * Groups session, single-sign-on and display settings into one object. The constructor starts each
 * part with its own defaults, so the getters return non-null objects until a setter replaces one.
 */
package com.dalvivik.workplace.config.webifier.commandLine;

public class CLConfig {
    private CLSessionInfo clSessionInfo;
    private CLSSOInfo clSSOInfo;
    private CLDisplayInfo clDisplayInfo;

    public CLConfig(){
        clSessionInfo = new CLSessionInfo();
        clSSOInfo = new CLSSOInfo();
        clDisplayInfo = new CLDisplayInfo();
    }

    public CLSessionInfo getClSessionInfo() {
        return clSessionInfo;
    }

    public void setClSessionInfo(CLSessionInfo clSessionInfo) {
        this.clSessionInfo = clSessionInfo;
    }

    public CLSSOInfo getClSSOInfo() {
        return clSSOInfo;
    }

    public void setClSSOInfo(CLSSOInfo clSSOInfo) {
        this.clSSOInfo = clSSOInfo;
    }

    public CLDisplayInfo getClDisplayInfo() {
        return clDisplayInfo;
    }

    public void setClDisplayInfo(CLDisplayInfo clDisplayInfo) {
        this.clDisplayInfo = clDisplayInfo;
    }
}
