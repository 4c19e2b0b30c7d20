/*
 * Defines the one-byte type codes of the IPC messages and a table of their display names; any code
 * from CTIPCUnknown to CTIPCDisconnect indexes MessageNames directly.
 */
package com.dalvivik.connect.net.util;

public class MessageConstants {

    public static final byte CTIPCUnknown       = 0;
    public static final byte CTIPCInit          = 1;
    public static final byte CTIPCError         = 2;
    public static final byte CTIPCConnect       = 3;
    public static final byte CTIPCCertAccept    = 4;
    public static final byte CTIPCAlert         = 5;
    public static final byte CTIPCStartTunnel   = 6;
    public static final byte CTIPCReStartTunnel = 7;
    public static final byte CTIPCTunnelConfig  = 8;
    public static final byte CTIPCTunnelStatus  = 9;
    public static final byte CTIPCNetChange     = 10;
    public static final byte CTIPCSettings      = 11;
    public static final byte CTIPCDisconnect    = 12;
    /**
     * One past the last real code: it equals the 13 entries of MessageNames, so it can bound a
     * range check but is not itself a valid index.
     */
    public static final byte CTIPCMax           = 13;

    /**
     * Entry order must match the codes above, e.g. CTIPCAlert is 5 and MessageNames[5] is "Alert";
     * adding a code means adding its name at the same position.
     */
    public static String[] MessageNames = {
                                            "Unknown",
                                            "Init",
                                            "Error",
                                            "Connect",
                                            "CertAccept",
                                            "Alert",
                                            "StartTunnel",
                                            "ReStartTunnel",
                                            "TunnelConfig",
                                            "TunnelStatus",
                                            "NetChange",
                                            "Settings",
                                            "Disconnect"
    };
}
