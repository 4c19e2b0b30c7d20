package com.dalvivik.connect.net.messages.common;

import com.dalvivik.mobileconnect.logging.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Alert Access object class for IPC Messages. The structure contains the access
 * type, two reserved fields, params count and list of params.
 */
public class IpcAlertAccess extends IpcObject {
	private static final String TAG = "IpcAlertAccess";

	public static final byte CTAccessAlertDeviceZone = 1;
	public static final byte CTAccessAlertAppZone = 2;
	public static final byte CTAccessAlertApp = 3;
	public static final byte CTAccessAlertAppVersion = 4;

	private static final byte CTAlertAccessIDType = 0;
	private static final byte CTAlertAccessIDReserved1 = 1;
	private static final byte CTAlertAccessIDReserved2 = 2;
	private static final byte CTAlertAccessIDParamCount = 3;
	private static final byte CTAlertAccessIDParams = 4;

	// Fields
	private byte mType = 0;
	private byte mReserved1 = 0;
	private byte mReserved2 = 0;
	private byte mParamCount = 0;
	private String[] mParams = null;

	public byte getType() {
		return mType;
	}

	public byte getReserved1() {
		return mReserved1;
	}

	public byte getReserved2() {
		return mReserved2;
	}

	public byte getParamCount() {
		return mParamCount;
	}

	public String[] getParams() {
		return mParams;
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

		// Reads one tagged record per pass until the buffer is exhausted. Records may come in any
		// order, a repeated ID overwrites the earlier value, and an unknown ID is logged and
		// skipped because its record has already been consumed.
		while (buffer.hasRemaining()) {
			ipcBuf = new IpcBuffer();
			ipcBuf.deserialize(buffer);
			switch (ipcBuf.getID()) {
				case CTAlertAccessIDType:
					mType = ipcBuf.getDataAsByte();
					break;
				case CTAlertAccessIDReserved1:
					mReserved1 = ipcBuf.getDataAsByte();
					break;
				case CTAlertAccessIDReserved2:
					mReserved2 = ipcBuf.getDataAsByte();
					break;
				case CTAlertAccessIDParamCount:
					mParamCount = ipcBuf.getDataAsByte();
					break;
				case CTAlertAccessIDParams:
					// The params record is decoded with the count seen so far, so the count record
					// must precede it. Otherwise the default count of 0 yields an empty array.
					initCaList(ipcBuf.getDataAsByteArray());
					break;
				default:
					Logger.getInstance().logError(TAG, "UNKNOWN IPCBUFFER");
					break;
			}
		}
	}

	/**
	 * Reads exactly mParamCount nested string records from a private copy, so the caller's buffer
	 * position is not moved. Fewer nested records than the count throws BufferUnderflowException.
	 * The count byte is read unsigned, so 0x80 and above mean 128 to 255.
	 */
	private void initCaList(byte[] pParams) {
		IpcBuffer ipcBuf;
		ByteBuffer buffer = allocate(pParams.length);
		buffer.put(pParams);
		((Buffer) buffer).flip();

		mParams = new String[mParamCount & 0xFF];
		for (int i = 0; i < (mParamCount & 0xFF); i++) {
			ipcBuf = new IpcBuffer();
			ipcBuf.deserialize(buffer);
			mParams[i] = ipcBuf.getDataAsString();
		}
	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public String toString() {
		return "Type:[" + mType + "] Reserved1:[" + mReserved1
				+ "] Reserved2:[" + mReserved2 + "] ParamCount:[" + mParamCount
				+ "] Params:[" + Arrays.toString(mParams) + "]";
	}

}
