/*
 * Encodes and decodes the fixed 8-byte IPC message header in this order: one byte holding version
 * and ack flag, the message type byte, a 16-bit sync ID and a 32-bit length. serialize either
 * writes at the current position of a caller's buffer or allocates its own and flips it ready for
 * reading. deserialize reads the same layout back and overwrites every field, version included.
 */
package com.dalvivik.connect.net.messages.common;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Header object class for IPC Messages. The structure contains the version,
 * message type, is ack flag, sync ID field and packet size. Prepared for getting
 * and setting each field.
 */
public class IpcHeader extends IpcObject implements IIpcMessage {

	public static final byte IPC_HDR_VERSION = 0x01;

	public static final int IPC_HEADER_SIZE = 8;

	/* message bit-fields */
	private static final byte CTIpcFlagMsgAck = (1 << 0);
	private static final byte CTIpcFlagMsg = (0 << 0);

	// Fields
	private byte mVersion = IPC_HDR_VERSION;
	private byte mType;
	private byte mIsAck;
	private int mLength;
	private short mSyncID;

	public IpcHeader(byte pType) {
		mType = pType;
		mIsAck = 0;
		mSyncID = 0;
		mLength = 0;
	}

	public IpcHeader(byte pType, boolean pIsAck) {
		mType = pType;
		mIsAck = (pIsAck) ? CTIpcFlagMsgAck : CTIpcFlagMsg;
		mSyncID = 0;
		mLength = 0;
	}

	public void setMessageType(byte pType) {
		mType = pType;
	}

	public void setIsAck(boolean pIsAck) {
		mIsAck = (pIsAck) ? CTIpcFlagMsgAck : CTIpcFlagMsg;
	}
	
	public int getPacketSize() {
		return mLength;
	}
	
	public void setPacketSize(int pSize) {
		mLength = pSize;
	}

	@Override
	public byte getMessageType() {
		return mType;
	}

	/**
	 * Returns true only when the low nibble is exactly 1; a received nibble such as 3 reads as not
	 * acknowledged.
	 */
	public boolean getIsAck() {
		return (mIsAck == CTIpcFlagMsgAck);
	}

	@Override
	public short getSyncID() {
		return mSyncID;
	}
	
	public void setSyncID(short pSyncID) {
		mSyncID = pSyncID;
	}

	@Override
	public ByteBuffer serialize(ByteBuffer buffer) {
		boolean bAllocBuf = false;
		int bufSize = size();

		if (buffer == null) {
			buffer = allocate(bufSize);
			bAllocBuf = true;
		}

		// First byte: version in the high nibble, ack flag in the low nibble
		buffer.put((byte) (((mVersion << 4) & 0xf0) | ((mIsAck) & 0x0f)));
		buffer.put(mType);
		buffer.putShort(mSyncID);
		buffer.putInt(mLength);

		if (bAllocBuf) {
			((Buffer) buffer).flip();
		}

		return buffer;
	}

	@Override
	public void deserialize(ByteBuffer buffer) {
		byte ack = buffer.get();
		mVersion = (byte) ((ack & 0xf0) >>> 4);
		mType = buffer.get();
		mIsAck = (byte) (ack & 0x0f);
		mSyncID = buffer.getShort();
		mLength = buffer.getInt();
	}

	@Override
	public int size() {
		return IpcHeader.IPC_HEADER_SIZE;
	}

	@Override
	public String toString() {
		return "Version:[" + mVersion + "] " + "Type:[" + mType + "] "
				+ "IsAck:[" + mIsAck + "] " + "SyncID:[" + mSyncID + "] "
				+ "Length:[" + mLength + "]";
	}

}
