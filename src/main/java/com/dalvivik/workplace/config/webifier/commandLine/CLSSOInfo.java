package com.dalvivik.workplace.config.webifier.commandLine;

/**
 * Single sign-on settings of a terminal (SSH/Telnet) link. type is the SSO mode ("forward",
 * "none" or an explicit-credentials mode); it and the credentials stay null until set.
 */
public class CLSSOInfo {

    private String type;
    private String username;
    private String password;

    public CLSSOInfo(){

        type = null;
        username = null;
        password = null;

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
}
