/*
 * Bundles per-interface records with device id, model, OS and DNS servers; every field starts
 * null.
 */
package com.dalvivik.mobileconnect.ui.deviceinfo;

import java.util.ArrayList;

public class DeviceInfo {

    public EthernetInterface ethernetInterface;
    public WiFiInterface wifiInterface;
    public CellularInterface cellularInterface;
    public String id;
    public String model;
    public String os;
    public ArrayList<String> dnsServers;
}
