/*
 * Reads the ESP mode, cipher and MAC of a tunnel as trimmed strings from tagged IpcBuffer records.
 * It uses the same loop as the other IPC detail objects: records are decoded until the buffer is
 * empty and stored by ID. isGCMEnabled then reads the cipher string as a decimal number and
 * compares it with the cipher constants.
 */
package com.dalvivik.connect.net.messages.common;

import com.dalvivik.mobileconnect.logging.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Cipher details object class for IPC Messages. The structure contains the
 * ESP details in human readable format. Prepared for displaying in GUI.
 */
public class IpcEspCipherDetails extends IpcObject {
	private static final String TAG = "IpcEspCipherDetails";

	public static final byte EspModeNULL = 0;
	public static final byte EspModeUDP = 1;
	public static final byte EspModeALL = 2;

	public static final byte EspCipherNULL = 0;
	public static final byte EspCipherAES128 = 1;
	public static final byte EspCipherAES256 = 2;
	public static final byte EspCipherAES128GCM = 3;
	public static final byte EspCipherAES256GCM = 4;

	public static final byte EspMacNULL = 0;
	public static final byte EspMacMD5 = 1;
	public static final byte EspMacSHA1 = 2;
	public static final byte EspMacSHA256 = 3;
	public static final byte EspMacSHA384 = 4;
	public static final byte EspMacSHA512 = 5;

	/**
	 * Record IDs start at 1; the mode, cipher and MAC constants above are values, not IDs.
	 */
	private static final byte CTTunnelEspCipherIDMode = 1;
	private static final byte CTTunnelEspCipherIDName = 2;
	private static final byte CTTunnelEspCipherIDMac = 3;

	// Fields
	private String sMode = null;
	private String sName = null;
	private String sMac = null;

	public String getMode() {
		return sMode;
	}

	public String getName() {
		return sName;
	}

	public String getMac() {
		return sMac;
	}

	/**
	 * Parses the cipher name as a decimal byte, so "3" or "4" give true and "1" gives false. A
	 * null name (no cipher record received) or a non-numeric one throws NumberFormatException, so
	 * call this only after deserialize has stored a numeric cipher record.
	 */
	public boolean isGCMEnabled() {
		byte cipherId = Byte.parseByte(sName);
		return (cipherId == EspCipherAES128GCM) || (cipherId == EspCipherAES256GCM);
	}

	@Override
	public ByteBuffer serialize(ByteBuffer buffer) {
		boolean bAllocBuf = false;
		int bufSize = size();

		if (buffer == null) {
			buffer = allocate(bufSize);
			bAllocBuf = true;
		}

		if (bAllocBuf) {
			((Buffer) buffer).flip();
		}

		return buffer;
	};

	/**
	 * Fields stay null if their record is missing, and a repeated ID overwrites the earlier value.
	 */
	@Override
	public void deserialize(ByteBuffer buffer) {
		IpcBuffer ipcBuf;

		while (buffer.hasRemaining()) {
			ipcBuf = new IpcBuffer();
			ipcBuf.deserialize(buffer);
			switch (ipcBuf.getID()) {
				case CTTunnelEspCipherIDMode:
					sMode = ipcBuf.getDataAsString().trim();
					break;
				case CTTunnelEspCipherIDName:
					sName = ipcBuf.getDataAsString().trim();
					break;
				case CTTunnelEspCipherIDMac:
					sMac = ipcBuf.getDataAsString().trim();
					break;
				default:
					Logger.getInstance().logError(TAG, "UNKNOWN IPCBUFFER");
					break;
			}
		}
	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public String toString() {
		return "Mode:[" + sMode + "] " + "Name:[" + sName + "] " + "Mac:[" + sMac + "]";
	}

}
