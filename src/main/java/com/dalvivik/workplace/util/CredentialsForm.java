package com.dalvivik.workplace.util;

/**
 * The credentials resolved for a link's single sign-on. Fields stay null when the link has no
 * SSO or its mode is "none".
 */
public class CredentialsForm {

    private String username;
    private String password;
    private String domain;

    public CredentialsForm() {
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
}
