/*
 * Rebuilds a message box request (type, icon, two reserved bytes, body text and caption) from
 * tagged IpcBuffer records. deserialize loops over the buffer until nothing remains and decodes
 * each record by its ID. Byte fields take the first data byte, and strings are decoded as UTF-8
 * from the declared length, so alignment padding is dropped. Values missing from the input stay
 * zero or null, and a later record with the same ID replaces the earlier one.
 */
package com.dalvivik.connect.net.messages.common;

import com.dalvivik.mobileconnect.logging.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Alert Message Box object class for IPC Messages. The message box displays
 * custom string message, title, icon and type.
 */
public class IpcAlertMsgBox extends IpcObject {
	private static final String TAG = "IpcAlertMsgBox";

	public static final byte CTMsgBoxTypeOK = 0;

	public static final byte CTMsgBoxIconError = 1;
	public static final byte CTMsgBoxIconWarning = 2;
	public static final byte CTMsgBoxIconInfo = 3;

	/**
	 * Record IDs are numbered from 0, independently of the type and icon values above.
	 */
	private static final byte CTAlertMsgBoxIDType = 0;
	private static final byte CTAlertMsgBoxIDIcon = 1;
	private static final byte CTAlertMsgBoxIDReserved1 = 2;
	private static final byte CTAlertMsgBoxIDReserved2 = 3;
	private static final byte CTAlertMsgBoxIDText = 4;
	private static final byte CTAlertMsgBoxIDCaption = 5;

	// Fields
	private byte mType = 0;
	private byte mIcon = 0;
	private byte mReserved1 = 0;
	private byte mReserved2 = 0;
	private String mText = null;
	private String mCaption = null;

	public byte getType() {
		return mType;
	}

	public byte getIcon() {
		return mIcon;
	}

	public byte getReserved1() {
		return mReserved1;
	}

	public byte getReserved2() {
		return mReserved2;
	}

	public String getText() {
		return mText;
	}

	public String getCaption() {
		return mCaption;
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
	}

	@Override
	public void deserialize(ByteBuffer buffer) {
		IpcBuffer ipcBuf;

		while (buffer.hasRemaining()) {
			ipcBuf = new IpcBuffer();
			ipcBuf.deserialize(buffer);
			switch (ipcBuf.getID()) {
				case CTAlertMsgBoxIDType:
					// getDataAsByte reads data byte 0, so a record that declares a buffer size of
					// 0 throws ArrayIndexOutOfBoundsException here.
					mType = ipcBuf.getDataAsByte();
					break;
				case CTAlertMsgBoxIDIcon:
					mIcon = ipcBuf.getDataAsByte();
					break;
				case CTAlertMsgBoxIDReserved1:
					mReserved1 = ipcBuf.getDataAsByte();
					break;
				case CTAlertMsgBoxIDReserved2:
					mReserved2 = ipcBuf.getDataAsByte();
					break;
				case CTAlertMsgBoxIDText:
					// Text is not trimmed. For example, a record built by the IpcBuffer string
					// constructor from "OK" has length 2 and buffer size 4, and it decodes back to
					// exactly "OK" without the zero padding.
					mText = ipcBuf.getDataAsString();
					break;
				case CTAlertMsgBoxIDCaption:
					mCaption = ipcBuf.getDataAsString();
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
		return "Type:[" + mType + "] Icon:[" + mIcon + "] Reserved1:["
				+ mReserved1 + "] Reserved2:[" + mReserved2 + "] Text:[" + mText
				+ "] Caption:[" + mCaption + "]";
	}

}
