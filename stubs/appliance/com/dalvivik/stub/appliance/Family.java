/*
 * Stand-in for the VPN appliance (see Appliance.java): the appliance family that one run of the stand-in plays.
 */
package com.dalvivik.stub.appliance;

public enum Family {
    /** REST under /__api__/ (LogonAgent, AuthAPI), tunnel through the engine. */
    SMA1000,
    /** Forms and JSON under /cgi-bin/, Server header "DalviVik SSL-VPN Web Server". */
    SMA100,
    /** As SMA100, Server header "DalviVik", domains on /sslvpnLogin.html. */
    UTM
}
