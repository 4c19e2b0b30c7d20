/*
 * Builds and parses a device-registration IPC message with header type 38. A message to be sent
 * carries one status entry after the header, holding the boolean given to the constructor. A
 * received message is read entry by entry after the header, and only the continue entry is kept,
 * which isContinueEnabled reports. serialize calls size() first so the header can record the full
 * packet length before it is written.
 */
package com.dalvivik.connect.net.messages;

import com.dalvivik.connect.net.messages.common.IIpcMessage;
import com.dalvivik.connect.net.messages.common.IpcBuffer;
import com.dalvivik.connect.net.messages.common.IpcHeader;
import com.dalvivik.connect.net.messages.common.IpcObject;
import com.dalvivik.mobileconnect.logging.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;

//---------------------------------------------------------------------------
public class IPC_RegisterDevice_Msg extends IpcObject implements IIpcMessage
{
	// Logging
	private static final String TAG = "IPC_RegisterDevice_Msg";  //$NON-NLS-1$

	// Control Message Type
	private static final byte CTRegisterDeviceIDRegistered = (byte) 1;
	/**
	 * Entry IDs that tag each IpcBuffer in the body: the registered ID is written, and the
	 * continue ID is matched when reading.
	 */
	private static final byte CTRegisterDeviceIDContinue = (byte) 2;

	private IpcHeader mGenericMsgHeader = null;
	private IpcBuffer mStatus = null;
	/**
	 * Set only by deserialize, and stays false when the received message has no continue entry.
	 */
	private boolean mContinue = false;

	//-----------------------------------------------------------------------
	public IPC_RegisterDevice_Msg()
	{
		init();
	}

	//-----------------------------------------------------------------------
	public IPC_RegisterDevice_Msg(boolean pContinue)
	{
		init();
		// size() and serialize() add this status entry after the header.
		mStatus = new IpcBuffer(pContinue, CTRegisterDeviceIDRegistered);
	}

	//-----------------------------------------------------------------------
	private void init()
	{
		mGenericMsgHeader = new IpcHeader((byte) 38);
	}

	public boolean isContinueEnabled()
	{
		return mContinue;
	}

	//-----------------------------------------------------------------------
	@Override
	public byte getMessageType()
	{
		return mGenericMsgHeader.getMessageType();
	}

	//-----------------------------------------------------------------------
	@Override
	public short getSyncID()
	{
		return mGenericMsgHeader.getSyncID();
	}

	//-----------------------------------------------------------------------
	@Override
	public int size()
	{
		int size = mGenericMsgHeader.size();
		size += mStatus.size();
		return size;
	}

	//-----------------------------------------------------------------------
	@Override
	public ByteBuffer serialize(ByteBuffer pByteBuffer)
	{
		ByteBuffer byteBuffer = pByteBuffer;
		int size = size();
		boolean bAllocated = false;

		if (byteBuffer == null)
		{
			bAllocated = true;
			byteBuffer = allocate(size);
		}

		// Set before the header is serialized so the header carries the total of header plus
		// status entry.
		mGenericMsgHeader.setPacketSize(size);
		mGenericMsgHeader.serialize(byteBuffer);

		mStatus.serialize(byteBuffer);

		// Only a buffer allocated here is flipped so it reads from position 0. A caller's buffer
		// is left at its write position.
		if (bAllocated == true)
		{
			((Buffer) byteBuffer).flip();
		}

		return byteBuffer;
	}

	//-----------------------------------------------------------------------
	@Override
	public void deserialize(ByteBuffer pByteBuffer)
	{
		ByteBuffer byteBuffer = pByteBuffer;

		mGenericMsgHeader.deserialize(byteBuffer);

		// Body length the header announces; e.g. a packet size of 20 with an 8-byte header leaves
		// 12 bytes of entries.
		int bytesRemaining = mGenericMsgHeader.getPacketSize() - mGenericMsgHeader.size();
		int bytesProcessed = 0;

		while ((byteBuffer.hasRemaining() == true) && (bytesProcessed < bytesRemaining))
		{
			IpcBuffer ipcBuffer = new IpcBuffer();

			ipcBuffer.deserialize(byteBuffer);
			bytesProcessed += ipcBuffer.size();
			
			switch(ipcBuffer.getID())
			{
				case CTRegisterDeviceIDContinue:
				{
					mContinue = ipcBuffer.getDataAsBool();
					break;
				}

				default:
				{
					// The unknown entry's bytes were already consumed by deserialize, so parsing
					// goes on with the next entry.
					Logger.getInstance().logError(TAG, "UNKNOWN IPCBUFFER"); //$NON-NLS-1$
					break;
				}
				// switch
			}

			// while
		}
	}

	//-----------------------------------------------------------------------
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();

		result.append(mGenericMsgHeader.toString());

		// Acknowledgements show the decoded continue flag, and other messages show the outgoing
		// status entry.
		if (mGenericMsgHeader.getIsAck() == true)
		{
			result.append("| Continue:["); //$NON-NLS-1$
			result.append(mContinue);
			result.append("]"); //$NON-NLS-1$
		}
		else
		{
			result.append("| Status:["); //$NON-NLS-1$
			result.append(mStatus);
			result.append("]"); //$NON-NLS-1$
		}

		return result.toString();
	}
}
