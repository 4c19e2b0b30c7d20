package com.dalvivik.connect.net.util;

import java.nio.ByteBuffer;

/**
 * 
 * Class of Network Utilities
 *
 */
public class NetUtil {

	/**
	 *  Bytes of type Char
	 */
	public static byte CHAR_FORMAT = 1;

	/**
	 *  Bytes of type Hex
	 */
	public static byte HEX_FORMAT = 0;


	public static short convertBytes2Short(byte[] b ) {
		// ByteBuffer reads big-endian by default. b needs at least two bytes, or a
		// BufferUnderflowException is thrown.
		return ByteBuffer.wrap(b).getShort();
	}

	public static int convertBytes2Int(byte[] b ) {
		// Same big-endian read; b needs at least four bytes.
		return ByteBuffer.wrap(b).getInt();
	}

	/**
	 * Swap the byte order of a short
	 */
	public static short ntohs(short s){
		// Writes the value least significant byte first and reads it back most significant first,
		// which swaps the bytes: 0x1234 becomes 0x3412.
		return (short) byteArrayToInt(toBytesLittleEndian(s, NetConstants.SHORT_SIZE),0,NetConstants.SHORT_SIZE);

	}

	/**
	 * Swap the byte order of an int
	 */
	public static int ntohs(int i){
		return (int) byteArrayToInt(toBytesLittleEndian(i, NetConstants.INT_SIZE),0,NetConstants.INT_SIZE);
	}

	/**
	 * Convert Long into a little-endian byte array
	 * @param i value to convert
	 * @param size number of bytes to produce
	 * @return the bytes, least significant first
	 */
	public static byte[] toBytesLittleEndian(long i,int size) {
		// Example: (0x0102, 2) gives {0x02, 0x01}. The shift keeps the sign, so a negative value
		// fills the higher bytes with 0xFF.
		byte[] result = new byte[size];
		for (int j = 0; j < size; j++) {
			result[j] = (byte) (i & 0xFF);
			i >>= 8;
		}
		return result;
	}

	/**
	 * Convert Array of bytes to Long, most significant byte first
	 * @param b source bytes
	 * @param start offset of the first byte
	 * @param size number of bytes to read
	 * @return the combined value
	 */
	public static long byteArrayToInt(byte[] b, int start, int size) {
		long value = 0;
		for (int i = 0; i < size; i++) {
			// Example: {0x12, 0x34} with start 0 and size 2 gives 0x1234.
			value += ((long) (b[i + start] & 0xff)) << (8 * (size - 1 - i));
		}
		return value;
	}

	/**
	 * Convert IP to Integer
	 * @param ip dotted IPv4 address
	 * @return the address as a number
	 */
	public static long ipToInt (String ip ) {

		String [] octets = ip.split("\\.");

		long res = 0;

		for (int i = 0; i < octets.length; i++) {
			res += ((Integer.parseInt(octets[i])) % 256) * Math.pow( 256, 3 - i);
		}

		return res;
	}

	/**
	 * Print Byte Buffer
	 * @param buffer buffer to print
	 * @param mode HEX_FORMAT or CHAR_FORMAT
	 * @return printable text
	 */
	public static String printByte(ByteBuffer buffer, byte mode) {
		// Prints the whole backing array and ignores position and limit. Throws for buffers with
		// no accessible array.
		return printByte(buffer.array(), mode);
	}

	/**
	 * Print array of Bytes
	 * @param b bytes to print
	 * @param mode HEX_FORMAT or CHAR_FORMAT
	 * @return printable text, or null if b is null
	 */
	public static String printByte(byte[] b, byte mode) {
		if (b == null) {
			return null;
		}
		if (mode == HEX_FORMAT) {
			String result = "";
			for (int i=0; i < b.length; i++)
				result += String.format("%02x", b[i] & 0xff);
			return result;
		}
		// Any mode other than HEX_FORMAT decodes with the platform default charset.
		return new String(b);
	}
}
