/*
 * One address entry: interface name, address text and mask text, all plain strings.
 */
package com.dalvivik.mobileconnect.ui.deviceinfo;

public class IPAddress {

    public String ifName;
    public String addr;
    public String mask;
}
