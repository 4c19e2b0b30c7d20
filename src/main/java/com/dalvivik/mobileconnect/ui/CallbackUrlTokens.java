/*
 * Holds shared string constants: the dollar-delimited values are placeholder tokens, and the plain
 * lowercase values are status words grouped under the STATUS names.
 */
package com.dalvivik.mobileconnect.ui;

public interface CallbackUrlTokens {
	/**
	 * Interface fields are implicitly public, static and final, so classes that implement this
	 * interface can use these constants without qualifying them.
	 */
	public static String CALLBACK_TOKEN_COMMUNITY = "$COMMUNITY$";
	public static String CALLBACK_TOKEN_DOMAIN = "$DOMAIN$";
	public static String CALLBACK_TOKEN_STATUS = "$STATUS$";
	public static String CALLBACK_TOKEN_STATUS_CONNECTED = "connected";
	public static String CALLBACK_TOKEN_STATUS_SUCCESS = "success";
	public static String CALLBACK_TOKEN_STATUS_FAIL = "fail";
	public static String CALLBACK_TOKEN_STATUS_ERROR = "error";
	public static String CALLBACK_TOKEN_STATUS_DISCONNECTED = "disconnected";
	public static String CALLBACK_TOKEN_ECODE = "$ERROR_CODE$";
	public static String CALLBACK_TOKEN_EMESSAGE = "$ERROR_MESSAGE$";
	public static String CALLBACK_TOKEN_TUNNEL_IP = "$TUNNEL_IP$";
	public static String CALLBACK_TOKEN_TUNNEL_MODE = "$TUNNEL_MODE$";
	public static String CALLBACK_TOKEN_ESP_ENABLED = "$ESP_ENABLED$";
	public static String CALLBACK_TOKEN_COMPRESSION = "$COMPRESSION$";
	public static String CALLBACK_TOKEN_ZONE = "$ZONE$";
	public static String CALLBACK_TOKEN_LOGIN_GROUP = "$LOGIN_GROUP$";
}
