/*
 * Exposes static native getters for a Wi-Fi domain, four DNS servers and four Wi-Fi DNS servers,
 * all implemented in the Device-JNI library.
 */
package com.dalvivik.mobileconnect.util;

public class DeviceUtil {

    public static native String jniGetWiFiDomain();
    public static native String jniGetDnsServer1();
    public static native String jniGetDnsServer2();
    public static native String jniGetDnsServer3();
    public static native String jniGetDnsServer4();
    public static native String jniGetWiFiDnsServer1();
    public static native String jniGetWiFiDnsServer2();
    public static native String jniGetWiFiDnsServer3();
    public static native String jniGetWiFiDnsServer4();
    
    static {
        // Loads when the class is first used, before any getter runs; a missing library throws
        // UnsatisfiedLinkError at that point.
        System.loadLibrary("Device-JNI");
    }
}
