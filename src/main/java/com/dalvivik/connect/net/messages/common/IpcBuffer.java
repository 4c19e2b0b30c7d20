package com.dalvivik.connect.net.messages.common;

import com.dalvivik.connect.net.util.NetUtil;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Buffer object class for IPC Messages. The Message is used to store the data
 * in correct format. It also has size of data and buffer itself for calculations
 * and reference.
 */
public class IpcBuffer extends IpcObject {

	public static final byte CTIpcBuffByteArray = 1;
	public static final byte CTIpcBuffStr = 2;
	public static final byte CTIpcBuffByte = 3;
	public static final byte CTIpcBuffI64 = 4;

	private static final byte CTIpcBuffUnknown = 0;

	// Fields
	private byte mType = 0;
	private byte mID;
	private int mLength;
	private int mBufferSize;
	private byte[] mDataBuffer = null;

	public IpcBuffer() { }

	/**
	 * Creates new byte array buffer
	 * @param pData given byte array data to be stored in buffer
	 * @param pID id of the data field
	 */
	public IpcBuffer(byte[] pData, byte pID) {
		// Variable length data (strings / byte arrays)
		mType = CTIpcBuffByteArray;
		mID = pID;

		// Determine data size, if 0, use a 4-byte buffer
		mLength = pData.length;
		// Pads the data to a multiple of 4 bytes. For example, 5 bytes give (5 + 3) & ~3 = 8, and
		// 8 bytes stay 8. Empty data still gets one 4-byte word.
		mBufferSize = (mLength != 0) ? ((mLength + 3) & (~3)) : 4;
		mDataBuffer = new byte[mBufferSize];
		System.arraycopy(pData, 0, mDataBuffer, 0, mLength);
	}

	/**
	 * Creates new string buffer
	 * @param pData given string data to be stored in buffer as UTF-8
	 * @param pID id of the data field
	 */
	public IpcBuffer(String pData, byte pID) {
		byte[] tmpBuf;
		if (pData == null) {
			pData = "";
		}
		try {
			tmpBuf = pData.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform default charset.
			tmpBuf = pData.getBytes();
		}

		// Variable length data (strings / byte arrays)
		mType = CTIpcBuffStr;
		mID = pID;

		// Determine string size, always leaving room for a trailing zero byte
		mLength = tmpBuf.length;
		// Adding 4 instead of 3 leaves at least one zero byte after the text. For example, 3 bytes
		// give 4, 4 bytes give 8, and 5 bytes give 8.
		mBufferSize = (mLength != 0) ? ((mLength + 4) & (~3)) : 4;
		mDataBuffer = new byte[mBufferSize];
		System.arraycopy(tmpBuf, 0, mDataBuffer, 0, mLength);
	}

	/**
	 * Creates new byte array buffer whose ID is given as an int (only its low byte is kept)
	 */
	public IpcBuffer(byte[] pData, int pID) {
		this(pData, (byte) pID);
	}

	/**
	 * Creates new string buffer whose ID is given as an int (only its low byte is kept)
	 */
	public IpcBuffer(String pData, int pID) {
		this(pData, (byte) pID);
	}

	/**
	 * Creates new byte buffer
	 * @param pData given byte data to be stored in buffer
	 * @param pID id of the data field
	 */
	public IpcBuffer(byte pData, byte pID) {
		init(pData, pID);
	}

	/**
	 * Creates new byte buffer
	 * @param pData given boolean data to be stored in buffer
	 * @param pID id of the data field
	 */
	public IpcBuffer(boolean pData, byte pID) {
		init((pData) ? (byte) 1 : (byte) 0, pID);
	}

	/**
	 * Creates new byte buffer
	 * @param pData given long data to be stored in buffer
	 * @param pID id of the data field
	 */
	public IpcBuffer(long pData, byte pID) {
		int size = 8;
		// Fixed length data, byte aligned (i32, i64)
		mType = CTIpcBuffI64;
		mID = pID;
		mLength = size;
		mBufferSize = (size + 3) & (~3);
		ByteBuffer byteBuf = allocate(size);
		byteBuf.putLong(pData);
		mDataBuffer = byteBuf.array();
	}

	private void init(byte pData, byte pID) {
		// Fixed length data, byte aligned (i8)
		mType = CTIpcBuffByte;
		mID = pID;
		mLength = 1;
		mBufferSize = 4;
		// The single byte is padded with zeros to one 4-byte word.
		mDataBuffer = new byte[] { pData, 0, 0, 0 };
	}

	public byte getBufferType() {
		return mType;
	}

	public byte getID() {
		return mID;
	}
	
	public int getDataLength() {
		return mLength;
	}

	public int getBufferSize() {
		return mBufferSize;
	}

	public byte[] getDataAsByteArray() {
		// Returns a copy of the data bytes only, without padding.
		byte[] tmpBuf = new byte[mLength];
		System.arraycopy(mDataBuffer, 0, tmpBuf, 0, mLength);
		return tmpBuf;
	}

	public String getDataAsString() {
		// Convert the first mLength bytes to a UTF-8 string
		String retStr = "";
		// Null only for an instance made with the no-argument constructor that was never
		// deserialized.
		if (mDataBuffer == null) {
			return null;
		}
		try {
			retStr = new String(mDataBuffer, 0, mLength, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			retStr = new String(mDataBuffer, 0, mLength);
		}
		return retStr;
	}

	public byte getDataAsByte() {
		return mDataBuffer[0];
	}

	public boolean getDataAsBool() {
		// Only the value 1 reads as true. Any other nonzero byte reads as false.
		return (mDataBuffer[0] == 1);
	}

	public long getDataAsLong() {
		// Reads the first 8 bytes. A shorter data buffer throws BufferUnderflowException.
		ByteBuffer byteBuf = allocate(mDataBuffer.length);
		byteBuf.put(mDataBuffer);
		((Buffer) byteBuf).flip();
		return byteBuf.getLong();
	}

	public String getDataAsAddress() {
		// Convert to dotted IPv4 address
		long retVal = getDataAsLong();
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append((retVal >> 24) & 0xff); strBuilder.append(".");
		strBuilder.append((retVal >> 16) & 0xff); strBuilder.append(".");
		strBuilder.append((retVal >> 8) & 0xff); strBuilder.append(".");
		strBuilder.append(retVal & 0xff);
		return strBuilder.toString();
	}

	@Override
	public int size() {
		// Protocol size: Type (1) + ID (1) + Length (4) + BufferSize (4)
		int pSize = 1 + 1 + 4 + 4;

		// Plus the whole data buffer, including padding
		pSize += mDataBuffer.length;
		// For example, a 5-byte string takes 10 + 8 = 18 bytes.
		return pSize;
	}

	@Override
	public ByteBuffer serialize(ByteBuffer buffer) {
		boolean bAllocBuf = false;
		int bufSize = size();

		if (buffer == null) {
			// A buffer allocated here is flipped so the caller can read it at once. A buffer
			// passed in is left positioned after this record so further records can be appended.
			buffer = allocate(bufSize);
			bAllocBuf = true;
		}

		// Serialize buffer and data
		buffer.put(mType);
		buffer.put(mID);
		buffer.putInt(mLength);
		buffer.putInt(mBufferSize);
		// The whole padded array is written, so mBufferSize must equal its length or a reader will
		// fall out of step with the following records.
		buffer.put(mDataBuffer);

		if (bAllocBuf) {
			((Buffer) buffer).flip();
		}

		return buffer;
	}

	@Override
	public void deserialize(ByteBuffer buffer) {
		// Fields are read in the order serialize writes them. If the size check fails, the
		// position has already moved past the 10-byte header.
		mType = buffer.get();
		mID = buffer.get();
		mLength = buffer.getInt();
		mBufferSize = buffer.getInt();
		// Declared sizes must fit the data actually present in the message
		if (mBufferSize < 0 || mBufferSize > buffer.remaining()
				|| mLength < 0 || mLength > mBufferSize) {
			throw new BufferUnderflowException();
		}
		// Consuming the padded size leaves the position at the start of the next record. Only the
		// first mLength bytes are data.
		mDataBuffer = new byte[mBufferSize];
		buffer.get(mDataBuffer);
	}

	@Override
	public String toString() {
		return "Type:[" + mType + "] " 
				+ "ID:[" + mID + "] " 
				+ "Length:[" + mLength + "] " 
				+ "BufSize:[" + mBufferSize + "] "
				+ "Data:[" + ((mType == CTIpcBuffStr) 
						? NetUtil.printByte(mDataBuffer, NetUtil.CHAR_FORMAT)
						: NetUtil.printByte(mDataBuffer, NetUtil.HEX_FORMAT)) + "]";
	}

}
