/*
 * Requests and decodes a rule list with header type 27. A sender builds the message with the
 * refresh flag, which adds one entry after the header. A received message carries a count entry
 * and a list entry of nested string entries, which become the mRules array. The count entry has to
 * precede the list entry, since initRuleList sizes the array from mItemCount.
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
public class IPC_RuleList_Msg extends IpcObject implements IIpcMessage
{
	// Logging
	private static final String TAG = "IPC_RuleList_Msg";  //$NON-NLS-1$

	// Control Message Type
	private static final byte CTRuleListIDRefresh = (byte) 1;
	private static final byte CTRuleListIDCount = (byte) 2;
	private static final byte CTRuleListIDList = (byte) 3;

	private IpcHeader mGenericMsgHeader = null;
	/**
	 * Null for messages built with the no-argument constructor; size() and serialize() then cover
	 * the header alone.
	 */
	private IpcBuffer mRefresh = null;

	/**
	 * Checked against the list's byte length before mRules is created, so the int cast in
	 * initRuleList keeps its value.
	 */
	private long mItemCount = 0;
	private String[] mRules = null;

	//-----------------------------------------------------------------------
	public IPC_RuleList_Msg()
	{
		init();
	}

	//-----------------------------------------------------------------------
	public IPC_RuleList_Msg(boolean pRefresh)
	{
		init();
		mRefresh = new IpcBuffer(pRefresh, CTRuleListIDRefresh);
	}
	
	//-----------------------------------------------------------------------
	private void init()
	{
		mGenericMsgHeader = new IpcHeader((byte) 27);
	}

	public long getRuleListCount()
	{
		return mItemCount;
	}
	
	public String[] getRuleList()
	{
		return mRules;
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
		// The refresh entry counts only when present, matching what serialize writes.
		if (mRefresh != null)
		{
			size += mRefresh.size();
		}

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

		// Set before the header is written so the header carries the total length. A supplied
		// buffer is written from its current position and left unflipped.
		mGenericMsgHeader.setPacketSize(size);

		mGenericMsgHeader.serialize(byteBuffer);
		if (mRefresh != null)
		{
			mRefresh.serialize(byteBuffer);
		}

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

		// Body length from the header; e.g. a packet size of 30 with a 10-byte header allows 20
		// bytes of entries.
		int bytesRemaining = mGenericMsgHeader.getPacketSize() - mGenericMsgHeader.size();
		int bytesProcessed = 0;

		while ((byteBuffer.hasRemaining() == true) && (bytesProcessed < bytesRemaining))
		{
			IpcBuffer ipcBuffer = new IpcBuffer();

			ipcBuffer.deserialize(byteBuffer);
			bytesProcessed += ipcBuffer.size();
			
			// The refresh ID is not matched here, so a refresh entry in received data is logged as
			// unknown.
			switch(ipcBuffer.getID())
			{
				case CTRuleListIDCount:
				{
					mItemCount = ipcBuffer.getDataAsLong();
					break;
				}

				case CTRuleListIDList:
				{
					initRuleList(ipcBuffer.getDataAsByteArray());
					break;
				}

				default:
				{
					Logger.getInstance().logError(TAG, "UNKNOWN IPCBUFFER"); //$NON-NLS-1$
					break;
				}
				// switch
			}

			// while
		}
	}

	private void initRuleList(byte[] pByteArray)
	{
		// A negative count, or one above the byte length, is logged and mRules is left unchanged.
		if ((mItemCount < 0) || (mItemCount > pByteArray.length))
		{
			Logger.getInstance().logError(TAG, "INVALID ITEM COUNT"); //$NON-NLS-1$
			return;
		}

		ByteBuffer byteBuffer = allocate(pByteArray.length);
		
		// Copied and flipped so the nested entries are read from the start.
		byteBuffer.put(pByteArray);
		((Buffer) byteBuffer).flip();
		
		mRules = new String[(int)mItemCount];
		
		for (int i = 0; i < mItemCount; i++)
		{
			IpcBuffer ipcBuffer = new IpcBuffer();
			// Each nested entry is decoded in order and moves the shared buffer on to the next
			// string.
			ipcBuffer.deserialize(byteBuffer);

			mRules[i] = ipcBuffer.getDataAsString();
		}
	}
}
