/*
 * Holds session settings that arrive as strings and stores them as ints, booleans or text. The
 * session type maps the names "ssh" and "telnet" to the int codes 100 and 200, and getTypeStr maps
 * them back. The boolean setters accept either a number or "true"/"false" text. The int setters
 * throw NumberFormatException on non-numeric input.
 */
package com.dalvivik.workplace.config.webifier.commandLine;

public class CLSessionInfo {

    private int type;
    private int port;
    private int sshVersion;
    private String emulationMode;
    private String profileFile;
    private boolean autoAcceptHostKey;
    private int sshAuthType;
    private boolean bypassUsername;
    private String clientType;
    private boolean userCustomization;

    /**
     * These names are the only strings setType recognises, and getTypeStr returns them.
     */
    protected final static String SESSION_TYPE_SSH = "ssh";
    protected final static String SESSION_TYPE_TELNET = "telnet";
    public final static int SESSION_TYPE_NO_SUBTYPE = 0;
    public final static int SESSION_TYPE_SSH2 = 100;
    public final static int SESSION_TYPE_TELNET_TN5250 = 200;

    public CLSessionInfo(){

        type = SESSION_TYPE_NO_SUBTYPE;
        port = 0;
        sshVersion = 0;
        emulationMode = "";
        profileFile ="";
        autoAcceptHostKey = false;
        sshAuthType = 0;
        bypassUsername = false;
        // clientType starts as "NATIVE" and userCustomization starts as true; every other field
        // starts at zero, false or an empty string.
        clientType = "NATIVE";
        userCustomization = true;

    }

    public int getType() {
        return type;
    }

    /**
     * Returns "ssh" for 100, "telnet" for 200, and "unknown" for any other code, including the
     * default 0.
     */
    public String getTypeStr(){
        String value = "unknown";
        switch(type){
            case SESSION_TYPE_SSH2:
                value = SESSION_TYPE_SSH;
                break;
            case SESSION_TYPE_TELNET_TN5250:
                value = SESSION_TYPE_TELNET;
                break;
        }
        return value;
    }

    /**
     * Matching is exact and case-sensitive. Any other string leaves the current type unchanged,
     * and a null argument throws NullPointerException from equals.
     */
    public void setType(String type) {
        if(type.equals(SESSION_TYPE_SSH)){
            this.type = SESSION_TYPE_SSH2;
        }else if(type.equals(SESSION_TYPE_TELNET)){
            this.type = SESSION_TYPE_TELNET_TN5250;
        }
    }

    public int getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = Integer.parseInt(port);
    }

    public int getSshVersion() {
        return sshVersion;
    }

    public void setSshVersion(String sshVersion) {
        this.sshVersion = Integer.parseInt(sshVersion);
    }

    public String getEmulationMode() {
        return emulationMode;
    }

    public void setEmulationMode(String emulationMode) {
        this.emulationMode = emulationMode;
    }

    public String getProfileFile() {
        return profileFile;
    }

    public void setProfileFile(String profileFile) {
        this.profileFile = profileFile;
    }

    public boolean isAutoAcceptHostKey() {
        return autoAcceptHostKey;
    }

    /**
     * A number gives true when it is nonzero, so "2" is true and "0" is false. Other text falls
     * back to Boolean.parseBoolean, which is true only for "true" in any case, so "yes" becomes
     * false.
     */
    public void setAutoAcceptHostKey(String autoAcceptHostKey) {
        try{
            this.autoAcceptHostKey = (Integer.parseInt(autoAcceptHostKey) != 0);
        }catch(NumberFormatException ne){
            this.autoAcceptHostKey = Boolean.parseBoolean(autoAcceptHostKey);
        }
    }

    public int getSshAuthType() {
        return sshAuthType;
    }

    public void setSshAuthType(String sshAuthType) {
        this.sshAuthType = Integer.parseInt(sshAuthType);
    }

    public boolean isBypassUsername() {
        return bypassUsername;
    }

    /**
     * Parses the same way as setAutoAcceptHostKey: a nonzero number is true, otherwise only "true"
     * in any case is true.
     */
    public void setBypassUsername(String bypassUsername) {
        try{
            this.bypassUsername = (Integer.parseInt(bypassUsername) != 0);
        }catch(NumberFormatException ne){
            this.bypassUsername = Boolean.parseBoolean((bypassUsername));
        }
    }

    public String getClientType() {
        return clientType;
    }

    /**
     * A null argument is ignored and keeps the previous value.
     */
    public void setClientType(String clientType) {
        if(clientType != null)this.clientType = clientType;
    }

    public boolean isUserCustomization() {
        return userCustomization;
    }

    /**
     * Parses the same way as the other boolean setters, so "0" or "false" turns the default of
     * true off.
     */
    public void setUserCustomization(String userCustomization) {
        try{
            this.userCustomization = (Integer.parseInt(userCustomization) != 0);
        }catch(NumberFormatException ne){
            this.userCustomization = Boolean.parseBoolean((userCustomization));
        }
    }
}
