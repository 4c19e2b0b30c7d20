/*
 * Holds a Wi-Fi link's address lists, null until set, its MAC address and connected flag.
 */
package com.dalvivik.mobileconnect.ui.deviceinfo;

import java.util.ArrayList;

public class WiFiInterface {

    public ArrayList<IPAddress> IPv4Addresses = null;
    public ArrayList<IPAddress> IPv6Addresses = null;
    public String macAddress;
    public boolean isConnected = false;
}
