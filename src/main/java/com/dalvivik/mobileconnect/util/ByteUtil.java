/*
 * Converts between byte arrays and hex text, two lowercase digits per byte, with the array methods
 * built on the single-byte ones.
 */
package com.dalvivik.mobileconnect.util;

public class ByteUtil {
	public static String toHexString(byte[] bytes) {
		String result = null;
		
		if (bytes != null) {
			StringBuilder sb = new StringBuilder();
			for ( byte b : bytes ) {
				sb.append(ByteUtil.toHexString(b));
			}
			result = sb.toString();
		}
		
		return result;
	}
	
	public static String toHexString(byte aByte) {
		String result = null;
		// Masking with 0xff reads the byte as 0 to 255, e.g. (byte)0xff is -1 but becomes 255,
		// "ff"; values under 16 get a leading 0, so 10 gives "0a".
		int unsigned = aByte & 0xff;
		if (unsigned < 16) {
			result = "0" + Integer.toHexString(unsigned);
		} else {
			result = Integer.toHexString(unsigned);
		}
		
		return result;
	}
	
	public static byte byteFromHexString(String hexChar) {
		byte result = 0;
		
		if (hexChar != null && hexChar.length() != 0 ){
			// Longer text is cut to its first two characters, and null or empty gives 0; non-hex
			// text makes parseInt throw NumberFormatException.
			if (hexChar.length() <= 2) {
				result = (byte) Integer.parseInt(hexChar, 16);
			} else {
				result = (byte) Integer.parseInt(hexChar.substring(0,2), 16);
			}
		}
		
		return result;
	}
	
	public static byte[] arrayFromHexString(String hexString) {
		byte[] result = null;
		
		if (hexString != null) {
			// Odd lengths are refused because each byte needs two characters; "0aff" gives {0x0a,
			// (byte)0xff}, and null input returns null.
			if (hexString.length() % 2 != 0 ){
				throw new IllegalArgumentException("Input string is invalid");
			}
			
			int bSize = hexString.length() / 2;
			result = new byte[bSize];
			for (int x = 0; x < bSize; x++) {
				int index = x * 2;
				byte b = ByteUtil.byteFromHexString(hexString.substring(index, index + 2));
				result[x] = b;
			}
		}
		
		return result;
	}
}
