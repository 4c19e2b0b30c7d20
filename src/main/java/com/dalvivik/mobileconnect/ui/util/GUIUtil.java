/*
 * Turns raw values into display strings for the UI: durations and byte counts are formatted
 * arithmetically, while numeric mode, cipher, MAC and error codes are mapped to string resources
 * through the supplied Context. makeTitle and makePrompt treat input text as a token for the
 * I18NResourceManager singleton and swap in the localized resource when that token is defined,
 * while makeHint matches known phrases case-insensitively. Every method is static and keeps no
 * state, so calls may come in any order.
 */
package com.dalvivik.mobileconnect.ui.util;

import android.content.Context;

import com.dalvivik.connect.i18n.I18NResourceManager;
import com.dalvivik.mobileconnect.R;

import java.util.Arrays;

public class GUIUtil {
	
	/**
	 * Formats a duration in milliseconds as hh:mm:ss
	 */
	public static String getFormattedTime(long milliseconds) {
		// The hours part wraps at 24, so whole days are dropped; for example 3,725,000 ms gives
		// s=5, m=2, h=1 and prints as 01:02:05.
		long s = ((milliseconds/1000) % 60);
        long m = ((milliseconds/(1000 * 60)) % 60);
        long h = ((milliseconds/(1000 * 60 * 60)) % 24);

        // Each part gets a leading zero only when it is below 10.
        return new String(
                          (h < 10 ? "0" : "") + h + ":" +
                          (m < 10 ? "0" : "") + m + ":" +
                          (s < 10 ? "0" : "") + s
                         );
	}
    /**
     * Formats a duration in milliseconds as localized hours, minutes and seconds
     */
    public static String getPlainTextTime(Context context, long milliseconds) {

	    // A part stays null when its count is zero, so it is left out of the result entirely.
	    String hours = null;
	    String minutes = null;
	    String seconds = null;

        long s = ((milliseconds/1000) % 60);
        long m = ((milliseconds/(1000 * 60)) % 60);
        long h = ((milliseconds/(1000 * 60 * 60)) % 24);

        // The singular resource is used for exactly 1 and the plural for more, each used as a
        // format pattern with the count as its int argument.
        if( s > 0 )
            seconds = String.format( (s > 1) ? context.getString(R.string.seconds)
                                             : context.getString(R.string.second),
                                     (int)s );
        if( m > 0 )
            minutes = String.format( (m > 1) ? context.getString(R.string.minutes)
                                             : context.getString(R.string.minute),
                                     (int)m );
        if( h > 0 )
            hours = String.format( (h > 1) ? context.getString(R.string.hours)
                                           : context.getString(R.string.hour),
                                   (int)h );

	    // Parts are joined as hours, minutes, seconds with single spaces, and trim drops the
	    // trailing space left when seconds is absent; 61,000 ms builds only minute and second
	    // parts, and anything under one second yields an empty string.
	    StringBuilder onlineTime = new StringBuilder();

        if( hours != null ){
            onlineTime.append( hours );
            onlineTime.append( " " );
        }

        if( minutes != null ){
            onlineTime.append( minutes );
            onlineTime.append( " " );
        }

        if( seconds != null ){
            onlineTime.append( seconds );
        }

        return onlineTime.toString().trim();
    }
    
	 /**
	  * Picks the unit by the length of the decimal text, not by comparing values, so a minus sign
	  * counts toward the length; more than six characters means MB, more than three means KB,
	  * scaled by powers of 1000 and rounded to two decimals.
	  */
	 public static String getFormattedBytes(long nBytes) {
	    	double nBytesDouble = (double) nBytes;
	    	
	    	String strValue = Long.toString(nBytes);
	        int val = strValue.length();
	        if(val > 6){
	        	// Example: 1,234,567 has seven digits, becomes 1.234567, times 100 rounds to 123,
	        	// and prints as 1.23 MB; exactly 1,000,000 prints as 1.0 MB.
	        	nBytesDouble = nBytesDouble/(Math.pow(10, 6));
	        	long longNumber = Math.round(nBytesDouble * 100);
	        	nBytesDouble = (double)longNumber;
	        	
	        	return Double.toString(nBytesDouble/100) + " MB";
	        }
	        
        	// Example: 1,500 gives 1.5 KB and 2,000 gives 2.0 KB, since Double.toString keeps at
        	// least one decimal.
        	if(val > 3){
	        	nBytesDouble = nBytesDouble/(Math.pow(10, 3));
	        	long longNumber = Math.round(nBytesDouble * 100);
	        	nBytesDouble = (double)longNumber;
	        	return Double.toString(nBytesDouble/100) + " KB";
	        }
	        
	        // Values of at most three characters are shown unscaled.
	        return strValue + " Bytes";
	        
	}

    /**
     * Only codes 0 to 3 have names; any other byte yields an empty string.
     */
    public static String getRedirctionMode(Context context, byte mode){
        switch(mode){
            case 0:
                return context.getString(R.string.CTModeRANL);
            case 1:
                return context.getString(R.string.CTModeST);
            case 2:
                return context.getString(R.string.CTModeRA);
            case 3:
                return context.getString(R.string.CTModeSTNL);
        }

        return "";
    }

    public static String getEspMode(Context context, String modeStr){
        byte mode = 0;

        // Text that Byte.parseByte rejects, such as null, empty or out of byte range, is swallowed
        // and leaves mode at 0, so it shows the null-mode name rather than an empty string.
        try{
            mode = Byte.parseByte(modeStr);
        }catch (Exception e)
        {}

        // Codes outside 0 to 2 give an empty string.
        switch(mode){
            case 0:
                return context.getString(R.string.esp_mode_null);
            case 1:
                return context.getString(R.string.esp_mode_udp);
            case 2:
                return context.getString(R.string.esp_mode_all);
        }

        return "";
    }

    public static String getEspCipher(Context context, String modeStr){
	    byte mode = 0;

	    // Same parsing rule as getEspMode: unparsable text falls back to code 0, the null-cipher
	    // name.
	    try{
            mode = Byte.parseByte(modeStr);
        }catch (Exception e)
        {}

        // Codes 0 to 4 map to cipher names; any other value gives an empty string.
        switch(mode){
            case 0:
                return context.getString(R.string.esp_cipher_null);
            case 1:
                return context.getString(R.string.esp_cipher_aes128);
            case 2:
                return context.getString(R.string.esp_cipher_aes256);
            case 3:
                return context.getString(R.string.esp_cipher_aes128gcm);
            case 4:
                return context.getString(R.string.esp_cipher_aes256gcm);
        }

        return "";
    }

    public static String getEspMac(Context context, String modeStr){
        byte mode = 0;

        // Unparsable text again becomes code 0; codes 0 to 5 map to MAC names and anything else to
        // an empty string.
        try{
            mode = Byte.parseByte(modeStr);
        }catch (Exception e)
        {}

        switch(mode){
            case 0:
                return context.getString(R.string.esp_mac_null);
            case 1:
                return context.getString(R.string.esp_mac_md5);
            case 2:
                return context.getString(R.string.esp_mac_sha1);
            case 3:
                return context.getString(R.string.esp_mac_sha256);
            case 4:
                return context.getString(R.string.esp_mac_sha384);
            case 5:
                return context.getString(R.string.esp_mac_sha512);
        }

        return "";
    }
    
    public static String getTunnelErrorStringForCode(Context context, int errorCode){
    	// Several codes share one message, so 1, 2 and 13 all report an expired session; 9 and
    	// every unlisted code, including 0 and negatives, give the system error text.
    	switch(errorCode){
						
		case 1:
		case 2:
		case 13:
			return context.getString(R.string.EVPN_Error_SessionExpired);
			
		case 3:
		case 4:
			return context.getString(R.string.EVPN_Error_Protocol);
			
		case 5:
			return context.getString(R.string.EVPN_Error_Timeout);
			
		case 6:
			return context.getString(R.string.EVPN_Error_ClientVip);
			
		case 7:
		case 8:
			return context.getString(R.string.EVPN_Error_Authorization);
			
		case 9:
			return context.getString(R.string.EVPN_Error_System);
			
		case 10:
			return context.getString(R.string.EVPN_Error_ClientVersionMismatch);
			
		case 11:
			return context.getString(R.string.EVPN_Error_AddressConflict);
			
		case 12:
			return context.getString(R.string.EVPN_Error_Resume);
		
		default:
			return context.getString(R.string.EVPN_Error_System);
    			
    	}
    }
    
    public static String getLogonErrorStringForCode(Context context, int errorCode){
    	
    	// Only 65285 maps to the certificate-authentication failure string; every other code gets
    	// the general IPC error text.
    	switch(errorCode){
    	
    	case 65285:
			return context.getString(R.string.ERROR_CERT_AUTH_FAILURE);
			
		default:
			return context.getString(R.string.IPC_Error_General);
    	}
    }

    public static String getIPCErrorStringForCode( Context context, int errorCode ){
        // Codes 2 to 5 have specific messages; every other code, including 0 and 1, gets the
        // general text.
        switch( errorCode ){
            case 2:
                return context.getString(R.string.IPC_Error_VersionMismatch);
            case 3:
                return context.getString(R.string.IPC_Error_InvalidMsg);
            case 4:
                return context.getString(R.string.IPC_Error_InvalidParam);
            case 5:
                return context.getString(R.string.IPC_Error_InvalidState);
            default:
                return context.getString(R.string.IPC_Error_General);

        }
    }

    public static String makeTitle(Context context, String srcTitle) {
        String title = null;
        String trimmedTitle;

        // The whole trimmed text is the token, and when it is defined its integer value is used as
        // a string resource ID; otherwise the trimmed text itself becomes the title.
        if( (srcTitle != null) &&
            !(trimmedTitle = srcTitle.trim()).isEmpty() ){
            title = trimmedTitle;
            if( I18NResourceManager.getInstance().isTokenIDDefined(title) ){
                int resId = I18NResourceManager.getInstance().getInteger(title);
                title = context.getString(resId);
            }
        }

        // Reached only when the source was null or blank, which then gets the default
        // authentication title.
        if( title == null ){
            title = context.getString(R.string.avAuthTitle);
        }

        return title;
    }

    public static String makePrompt(Context context, String srcPrompt) {
        String prompt = null;
        String trimmedPrompt;

        // Unlike makeTitle there is no default: null or blank input returns null.
        if( (srcPrompt != null) &&
            !(trimmedPrompt = srcPrompt.trim()).isEmpty() ){

            prompt = trimmedPrompt;

            // Splitting on a single space means runs of spaces produce empty words, which are
            // passed on as empty format arguments.
            String parts[] = prompt.split(" ");

            String tokenId = parts[0];

            if( I18NResourceManager.getInstance().isTokenIDDefined(tokenId) ){
                int resId = I18NResourceManager.getInstance().getInteger(tokenId);
                // The remaining words are the format arguments of the localized prompt
                String modParts[] = Arrays.copyOfRange(parts, 1, parts.length);

                // For input "TOKEN a b" with TOKEN defined, the resource is formatted with
                // arguments a and b; an undefined first word leaves the trimmed text unchanged.
                prompt = new StringBuilder().append(context.getString(resId, (Object[]) modParts)).toString();
            }
        }

        return prompt;
    }

    public static String makeHint(Context context, String srcHint) {
        String hint = null;

        // Null input returns null, but blank input returns the empty trimmed string, because hint
        // is assigned inside the condition.
        if( (srcHint != null) &&
            !(hint = srcHint.trim()).isEmpty() ){

            // Lowercasing a copy makes the matching case-insensitive; the checks run in order, so
            // text containing both "new pin" and "new passcode" gets the PIN hint.
            srcHint = hint.toLowerCase();

            if( srcHint.contains("new pin") ){
                hint = context.getString(R.string.avNewPinHint);
            }else if( srcHint.contains("new passcode") ){
                hint = context.getString(R.string.avNewPasscodeHint);
            }else if( srcHint.contains("new tokencode") ){
                hint = context.getString(R.string.avNewTokencodeHint);
            }else if( srcHint.contains("6 digit code") ){
                hint = context.getString(R.string.avTOTPCodeHint);
            }else if( hint.endsWith(":") ){
                hint = hint.substring(0, hint.length() - 1);
            }
        }

        return hint;
    }

}
