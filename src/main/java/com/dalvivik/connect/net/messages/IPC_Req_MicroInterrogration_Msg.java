/*
 * Parses a micro-interrogation request with header type 6. The message this side sends is the
 * header alone. A received body holds an item-count entry and an entry whose bytes hold nested
 * entries, one per item, each unpacked into an IpcMiItem. The count entry must be decoded before
 * the item list, because initMiLiterals sizes the array from mItemCount.
 */
package com.dalvivik.connect.net.messages;

import com.dalvivik.connect.net.messages.common.IIpcMessage;
import com.dalvivik.connect.net.messages.common.IpcBuffer;
import com.dalvivik.connect.net.messages.common.IpcHeader;
import com.dalvivik.connect.net.messages.common.IpcMiItem;
import com.dalvivik.connect.net.messages.common.IpcObject;
import com.dalvivik.mobileconnect.logging.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;

//---------------------------------------------------------------------------
public class IPC_Req_MicroInterrogration_Msg extends IpcObject implements IIpcMessage
{
	// Logging
	private static final String TAG = "IPC_Req_MicroInterrogration_Msg";  //$NON-NLS-1$

	private IpcHeader mGenericMsgHeader = null;

	// Control Message Type
	private static final byte CTReqMiIDMiItemCount = (byte) 1;
	private static final byte CTReqMiIDMiItems = (byte) 2;

	/**
	 * Signed byte read from the count entry; a negative value is rejected by initMiLiterals.
	 */
	private byte mItemCount = 0;
	/**
	 * Stays null until a list entry is parsed, and also when the count check fails.
	 */
	private IpcMiItem[] mItemInfo = null;
	//-----------------------------------------------------------------------
	public IPC_Req_MicroInterrogration_Msg()
	{
		init();
	}

	//-----------------------------------------------------------------------
	private void init()
	{
		mGenericMsgHeader = new IpcHeader((byte) 6);
	}

	public byte getMiItemCount()
	{
		return mItemCount;
	}

	public IpcMiItem[] getMiItems()
	{
		return mItemInfo;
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
		// Header only, so serialize writes a bare header whose packet size equals the header size.
		return mGenericMsgHeader.size();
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

		mGenericMsgHeader.setPacketSize(size);
		mGenericMsgHeader.serialize(byteBuffer);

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

		// Body length announced by the header; entries are read until this many bytes are consumed
		// or the buffer runs out.
		int bytesRemaining = mGenericMsgHeader.getPacketSize() - mGenericMsgHeader.size();
		int bytesProcessed = 0;

		while ((byteBuffer.hasRemaining() == true) && (bytesProcessed < bytesRemaining))
		{
			IpcBuffer ipcBuffer = new IpcBuffer();

			ipcBuffer.deserialize(byteBuffer);
			bytesProcessed += ipcBuffer.size();
			
			switch(ipcBuffer.getID())
			{
				case CTReqMiIDMiItemCount:
				{
					mItemCount = ipcBuffer.getDataAsByte();
					break;
				}

				case CTReqMiIDMiItems:
				{
					initMiLiterals(ipcBuffer.getDataAsByteArray());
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

	private void initMiLiterals(byte[] pByteArray) 
	{
		// Rejects a negative count or one larger than the byte length; e.g. a count of 5 with a
		// 3-byte list is logged and mItemInfo is left as it was.
		if ((mItemCount < 0) || (mItemCount > pByteArray.length))
		{
			Logger.getInstance().logError(TAG, "INVALID ITEM COUNT"); //$NON-NLS-1$
			return;
		}

		// The list bytes are copied into a fresh buffer and flipped so the nested entries are read
		// from position 0.
		ByteBuffer byteBuffer = allocate(pByteArray.length);
		
		byteBuffer.put(pByteArray);
		((Buffer) byteBuffer).flip();

		mItemInfo = new IpcMiItem[mItemCount];
		
		for (int i = 0; i < mItemCount; i++)
		{
			IpcBuffer ipcBuffer = new IpcBuffer();
			// Each nested entry is read in turn from the shared buffer, moving its position on to
			// the next item.
			ipcBuffer.deserialize(byteBuffer);

			byte[] byteData = ipcBuffer.getDataAsByteArray();
			// The item's data goes into its own flipped buffer of exactly getDataLength bytes, so
			// IpcMiItem.deserialize sees only that item's bytes.
			ByteBuffer buffer = allocate(ipcBuffer.getDataLength());
			buffer.put(byteData, 0, ipcBuffer.getDataLength());
			((Buffer) buffer).flip();
			
			mItemInfo[i] = new IpcMiItem();
			mItemInfo[i].deserialize(buffer);
		}
	}

	//-----------------------------------------------------------------------
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();

		// Placeholder text; the items are not formatted
		result.append("MI_REQ_TODO"); //$NON-NLS-1$
		return result.toString();
	}
}
