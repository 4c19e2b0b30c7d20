/*
 * Holds shared sizes in bytes of the Java integer types, the UTF-8 charset name and the IPv4
 * loopback address.
 */
package com.dalvivik.connect.net.util;

public class NetConstants {
	public static final int BYTE_SIZE = 1; // Bytes
	public static final int SHORT_SIZE = 2; // Bytes
	public static final int INT_SIZE = 4; // Bytes
	public static final int LONG_SIZE = 8; // Bytes
	public final static String CHAR_SET = "UTF-8";
	public final static String LOOPBACK_IP = "127.0.0.1";
}
