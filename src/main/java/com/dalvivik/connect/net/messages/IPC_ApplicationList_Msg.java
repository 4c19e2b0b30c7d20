package com.dalvivik.connect.net.messages;

import com.dalvivik.connect.net.messages.common.IIpcMessage;
import com.dalvivik.connect.net.messages.common.IpcApplicationDetailsItem;
import com.dalvivik.connect.net.messages.common.IpcBuffer;
import com.dalvivik.connect.net.messages.common.IpcHeader;
import com.dalvivik.connect.net.messages.common.IpcObject;
import com.dalvivik.mobileconnect.logging.Logger;

import java.nio.ByteBuffer;

/**
 * This message carries a list of applications, and on deserialization a list
 * of application UIDs.
 */
public class IPC_ApplicationList_Msg extends IpcObject implements IIpcMessage {
	private static final String TAG = "IPC_ApplicationList_Msg";

	/**
	 * @def CTApplicationListIDUIDCount
	 *
	 *      64-bit unsigned value. (required).
	 */
	private static final byte CTApplicationListIDUIDCount = 1;

	/**
	 * @def CTApplicationListIDUIDList
	 *
	 *      array of 64-bit values. (Required).
	 */
	private static final byte CTApplicationListIDUIDList = 2;

	/**
	 * @def CTApplicationListIDCount
	 *
	 *      Number of application items.
	 */
	private static final byte CTApplicationListIDCount = 3;

	/**
	 * @def CTApplicationListIDList
	 *
	 *      List of @ref IpcApplicationDetailsItem. (Required).
	 */
	private static final byte CTApplicationListIDList = 4;

	/** Standard header for all IPC messages. */
	private IpcHeader mGenericMsgHeader = null;

	/** @ref CTApplicationListIDCount. */
	private IpcBuffer mCount = null;

	/** @ref CTApplicationListIDList. */
	private IpcBuffer mList = null;

	/** @ref CTApplicationListIDUIDCount. */
	private long lUIDCount = 0;

	/** @ref CTApplicationListIDUIDList. */
	private long[] lUIDList = null;

	/**
	 * Class constructor for deserialization.
	 */
	public IPC_ApplicationList_Msg() {
		init();
	}

	/**
	 * Class constructor for serialization.
	 *
	 * Builds a serializable @ref IPC_ApplicationList_Msg object with the given
	 * arguments.
	 *
	 * @param count
	 *            Number of @ref IpcApplicationDetailsItem. (required)
	 * @param list
	 *            List of @ref IpcApplicationDetailsItem. (required)
	 */
	public IPC_ApplicationList_Msg(long count, IpcApplicationDetailsItem[] list) {

		init();

		mCount = new IpcBuffer(count, CTApplicationListIDCount);

		IpcBuffer[] itemBuffers = new IpcBuffer[(int) count];

		int totalSize = 0;
		for (int i = 0; i < count; i++) {
			ByteBuffer itemInfo = allocate(list[i].size());
			list[i].serialize(itemInfo);

			itemBuffers[i] = new IpcBuffer(itemInfo.array(), 0);
			totalSize += itemBuffers[i].size();
		}

		ByteBuffer buf = allocate(totalSize);

		for (int i = 0; i < count; i++)
			itemBuffers[i].serialize(buf);

		mList = new IpcBuffer(buf.array(), CTApplicationListIDList);
	}

	/**
	 * Initializes the generic header common for all IPC messages.
	 */
	private void init() {
		mGenericMsgHeader = new IpcHeader((byte) 36);
	}

	/**
	 * Returns the UIDCount.
	 *
	 * @return in the UIDCount
	 */
	public long getUIDCount() {
		return lUIDCount;
	}

	/**
	 * Returns the UIDList.
	 *
	 * @return in the UIDList
	 */
	public long[] getUIDList() {
		return lUIDList;
	}

	/**
	 * @see com.dalvivik.connect.net.messages.common.IIpcMessage#getMessageType()
	 */
	@Override
	public byte getMessageType() {
		return mGenericMsgHeader.getMessageType();
	}

	/**
	 * @see com.dalvivik.connect.net.messages.common.IIpcMessage#getSyncID()
	 */
	@Override
	public short getSyncID() {
		return mGenericMsgHeader.getSyncID();
	}

	/**
	 * Returns the collective size of all subPDUs.
	 *
	 * @return size as int
	 */
	@Override
	public int size() {
		int size = 0;

		size += mGenericMsgHeader.size();
		size += mCount.size();
		size += mList.size();

		return size;
	}

	/**
	 * This method serializes the header and the subPDUs into the bytebuffer,
	 * allocating a new one if none is given.
	 *
	 * @param ByteBuffer
	 *            Input ByteBuffer
	 * @return ByteBuffer
	 */
	@Override
	public ByteBuffer serialize(ByteBuffer buf) {
		int size = size();
		boolean alloc = false;

		if (buf == null) {
			buf = allocate(size);
			alloc = true;
		}

		mGenericMsgHeader.setPacketSize(size);
		mGenericMsgHeader.serialize(buf);
		mCount.serialize(buf);
		mList.serialize(buf);

		if (alloc == true) {
			buf.flip();
		}

		return buf;
	}

	/**
	 * This method provides a mechanism to deserialize the contents. The
	 * contents can then be accessed from the local variables.
	 *
	 * @param buf
	 *            input ByteBuffer to deserialize.
	 */
	@Override
	public void deserialize(ByteBuffer buf) {
		mGenericMsgHeader.deserialize(buf);
		int bytesRead = 0;
		int size = mGenericMsgHeader.getPacketSize() - mGenericMsgHeader.size();

		while (buf.hasRemaining()) {
			if (bytesRead >= size)
				break;

			IpcBuffer ipcBuffer = new IpcBuffer();
			ipcBuffer.deserialize(buf);

			bytesRead += ipcBuffer.size();

			switch (ipcBuffer.getID()) {
			case CTApplicationListIDUIDCount:
				lUIDCount = ipcBuffer.getDataAsLong();
				break;

			case CTApplicationListIDUIDList:
				initUIDList(ipcBuffer.getDataAsByteArray());
				break;

			default: {
				Logger.getInstance().logError(TAG, "UNKNOWN IPCBUFFER");
			}
				break;
			}
		}
	}

	/**
	 * Reconstruct IPCBuffer objects from byte[].
	 *
	 * @param byte[]
	 */
	private void initUIDList(byte[] data) {
		ByteBuffer byteBuf = allocate(data.length);
		byteBuf.put(data);
		byteBuf.flip();

		if (lUIDCount < 0 || lUIDCount > data.length) {
			Logger.getInstance().logError(TAG, "Invalid UID count [" + lUIDCount + "]");
			lUIDList = new long[0];
			return;
		}

		lUIDList = new long[(int) lUIDCount];

		for (int i = 0; i < lUIDCount; i++) {
			if (!byteBuf.hasRemaining())
				break;

			IpcBuffer ipcBuffer = new IpcBuffer();
			ipcBuffer.deserialize(byteBuf);

			lUIDList[i] = ipcBuffer.getDataAsLong();
		}
	}
}
