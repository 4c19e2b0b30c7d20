/*
 * Rebuilds an alert log event from a run of tagged IpcBuffer records. deserialize reads records
 * until the buffer is exhausted and stores each one by its ID into the category, severity,
 * reserved byte or message, and the getters and toString then expose those values. Fields keep
 * their defaults (zero or null) when no record with their ID arrives, and a repeated ID overwrites
 * the earlier value.
 */
package com.dalvivik.connect.net.messages.common;

import com.dalvivik.mobileconnect.logging.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Alert Log Event object class for IPC Messages. The structure contains the event
 * category, severity, reserved field and event description message.
 */
public class IpcAlertLogEvent extends IpcObject {
	private static final String TAG = "IpcAlertLogEvent";
	
	public static final byte CTLogEventCategoryAlert = 21;
	
	public static final byte CTLogEventSeverityFatal = 1;
	public static final byte CTLogEventSeverityError = 2;
	public static final byte CTLogEventSeverityWarning = 3;
	public static final byte CTLogEventSeverityInfo = 4;
	public static final byte CTLogEventSeverityDebug = 5;
	
	private static final byte CTAlertLogEventIDCategory = 0;
	private static final byte CTAlertLogEventIDSeverity = 1;
	private static final byte CTAlertLogEventIDReserved = 2;
	/**
	 * These are record IDs as sent on the wire, numbered from 0; they are separate from the
	 * category and severity values above.
	 */
	private static final byte CTAlertLogEventIDMessage = 3;
	
	// Fields
	private long mCategory = 0;
	private byte mSeverity = 0;
	private byte mReserved = 0;
	private String mMessage = null;
	
	public long getCategory() { return mCategory; }
	public byte getSeverity() { return mSeverity; }
	public byte getReserved() { return mReserved; }
	public String getMessage() { return mMessage; }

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
			// Each record has already been consumed by IpcBuffer.deserialize, so an unknown ID is
			// only logged and reading goes on with the next record. The caller's buffer limit must
			// end at this object's last record, since every remaining byte is read as records.
			switch (ipcBuf.getID()) {
				case CTAlertLogEventIDCategory:
					mCategory = ipcBuf.getDataAsLong();
					break;
				case CTAlertLogEventIDSeverity:
					mSeverity = ipcBuf.getDataAsByte();
					break;
				case CTAlertLogEventIDReserved:
					mReserved = ipcBuf.getDataAsByte();
					break;
				case CTAlertLogEventIDMessage:
					mMessage = ipcBuf.getDataAsString();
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
		return "Category:[" + mCategory + "] " 
				+ "Severity:[" + mSeverity + "] " 
				+ "Reserved:[" + mReserved + "] " 
				+ "Message:[" + mMessage + "]";
	}

}
