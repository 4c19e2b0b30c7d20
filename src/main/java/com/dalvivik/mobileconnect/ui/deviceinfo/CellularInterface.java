/*
 * Holds a cellular link's address lists, null until set, and its connected flag.
 */
package com.dalvivik.mobileconnect.ui.deviceinfo;

import java.util.ArrayList;

public class CellularInterface {

    public ArrayList<IPAddress> IPv4Addresses = null;
    public ArrayList<IPAddress> IPv6Addresses = null;
    public boolean isConnected = false;
}
