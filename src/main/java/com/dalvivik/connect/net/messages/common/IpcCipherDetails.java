/*
 * Collects the tunnel cipher description as display strings from tagged IpcBuffer records.
 * deserialize reads records until the buffer has nothing left, decodes each one as a UTF-8 string
 * of its declared length, trims it and stores it in the field that matches its ID; the getters and
 * toString only read those fields. Every field stays null until its record arrives, and a repeated
 * ID overwrites the earlier string.
 */
package com.dalvivik.connect.net.messages.common;

import com.dalvivik.mobileconnect.logging.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Cipher details object class for IPC Messages. The structure contains the cipher
 * details in human readable format. Prepared for displaying in GUI.
 */
public class IpcCipherDetails extends IpcObject {
	private static final String TAG = "IpcCipherDetails";
	
	/**
	 * IDs start at 1, so a record with ID 0 falls to the default branch and is only logged.
	 */
	private static final byte CTTunnelCipherIDName = 1;
	private static final byte CTTunnelCipherIDProto = 2;
	private static final byte CTTunnelCipherIDKeyEx = 3;
	private static final byte CTTunnelCipherIDAuth = 4;
	private static final byte CTTunnelCipherIDEnc = 5;
	private static final byte CTTunnelCipherIDMac = 6;
	private static final byte CTTunnelCipherIDExport = 7;
	private static final byte CTTunnelCipherIDKeyExBts = 8;
	private static final byte CTTunnelCipherIDEC = 9;
	
	// Fields
	private String sName = null;
	private String sProto = null;
	private String sKeyEx = null;
	private String sAuth = null;
	private String sEnc = null;
	private String sMac = null;
	private String sExport = null;	
	private String sKeyExBts = null;
	private String sEC = null;
	
	public String getName() { return sName; } 
	public String getProto() { return sProto; } 
	public String getKeyEx() { return sKeyEx; }
	public String getAuth() { return sAuth; }
	public String getEnc() { return sEnc; }
	public String getMac() { return sMac; }
	public String getExport() { return sExport; }
	public String getKeyExBts() { return sKeyExBts; }
	public String getEC() { return sEC; }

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

	@Override
	public void deserialize(ByteBuffer buffer) {
		IpcBuffer ipcBuf;

		while (buffer.hasRemaining()) {
			ipcBuf = new IpcBuffer();
			ipcBuf.deserialize(buffer);
			switch (ipcBuf.getID()) {
				case CTTunnelCipherIDName:
					// trim removes leading and trailing characters up to U+0020. That covers
					// spaces and any NUL bytes inside the declared length, so "AES256 \0" becomes
					// "AES256".
					sName = ipcBuf.getDataAsString().trim();
					break;
				case CTTunnelCipherIDProto:
					sProto = ipcBuf.getDataAsString().trim();
					break;
				case CTTunnelCipherIDKeyEx:
					sKeyEx = ipcBuf.getDataAsString().trim();
					break;
				case CTTunnelCipherIDAuth:
					sAuth = ipcBuf.getDataAsString().trim();
					break;
				case CTTunnelCipherIDEnc:
					sEnc = ipcBuf.getDataAsString().trim();
					break;
				case CTTunnelCipherIDMac:
					sMac = ipcBuf.getDataAsString().trim();
					break;
				case CTTunnelCipherIDExport:
					sExport = ipcBuf.getDataAsString().trim();
					break;					
				case CTTunnelCipherIDKeyExBts:
					sKeyExBts = ipcBuf.getDataAsString().trim();
					break;
				case CTTunnelCipherIDEC:
					sEC = ipcBuf.getDataAsString().trim();
					break;
				// IpcBuffer.deserialize has already read the unknown record in full, so skipping
				// it keeps the loop aligned on the next record. A record whose declared sizes
				// exceed the remaining bytes throws BufferUnderflowException instead, and the
				// fields already set stay in place.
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
		return "Name:[" + sName + "] " 
				+ "Proto:[" + sProto + "] " 
				+ "KeyEx:[" + sKeyEx + "] " 
				+ "Auth:[" + sAuth + "] " 
				+ "Enc:[" + sEnc + "] " 
				+ "Mac:[" + sMac + "] "
				+ "Export:[" + sExport + "] "
				+ "KeyExBts:[" + sKeyExBts + "] "
				+ "EC:[" + sEC + "]";
	}

}
