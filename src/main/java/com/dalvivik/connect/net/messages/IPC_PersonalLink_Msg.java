/*
 * Encodes a personal-link request with an optional refresh flag and decodes the reply into an
 * array of IpcPersonalLinkItem. Identified items follow the header. The count is read as a long,
 * and the list item holds one nested item per link, each parsed from its own copied buffer.
 * Because initPersonalLinks sizes the array from mItemCount, the count item must be decoded before
 * the list item; otherwise the array is sized from whatever count is already held.
 */
package com.dalvivik.connect.net.messages;

import com.dalvivik.connect.net.messages.common.IIpcMessage;
import com.dalvivik.connect.net.messages.common.IpcBuffer;
import com.dalvivik.connect.net.messages.common.IpcHeader;
import com.dalvivik.connect.net.messages.common.IpcObject;
import com.dalvivik.connect.net.messages.common.IpcPersonalLinkItem;
import com.dalvivik.mobileconnect.logging.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class IPC_PersonalLink_Msg extends IpcObject implements IIpcMessage {

	private IpcHeader mGenericMsgHeader = null;
	private IpcBuffer mRefresh = null;
	/**
	 * This is kept as a long to match getDataAsLong, and it is cast to int for the array only
	 * after being checked against the list's byte length.
	 */
	private long mItemCount = 0L;
	private IpcPersonalLinkItem[] mItemInfo = null;
	
	private final static byte CTPersonalLinkIDRefresh 	= 1;
	private final static byte CTPersonalLinkIDCount 	= 2;
	private final static byte CTPersonalLinkIDList 		= 3;
	
	private final static String TAG = "IPC_PersonalLink_Msg";
	
	public IPC_PersonalLink_Msg() {
		init();
	}

	
	public IPC_PersonalLink_Msg(boolean refresh) {
		init();
		mRefresh = new IpcBuffer(refresh,CTPersonalLinkIDRefresh);
	}
	
	private void init() {
		mGenericMsgHeader = new IpcHeader((byte) 25);
	}
	
	
	public long getPersonalLinkCount() {
		return mItemCount;
	}
	
	
	public IpcPersonalLinkItem[] getPersonalLinks() {
		return mItemInfo;		
	}
		
	
	@Override
	public byte getMessageType() {
		return mGenericMsgHeader.getMessageType();
	}

	@Override
	public short getSyncID() {
		return mGenericMsgHeader.getSyncID();
	}

	@Override
	public int size() {
		int lclBufferSize = mGenericMsgHeader.size();
		// The refresh item exists only when the boolean constructor was used, and serialize writes
		// it under the same condition.
		if( mRefresh != null ) lclBufferSize += mRefresh.size();
		
		return lclBufferSize;
	}

	@Override
	public ByteBuffer serialize(ByteBuffer buffer) {
		ByteBuffer lclBuffer = buffer;
		int lclBufferSize = size();
		boolean isAllocated = false;
		if( lclBuffer == null )
		{
			lclBuffer = allocate(lclBufferSize);
			isAllocated = true;
		}
		
		mGenericMsgHeader.setPacketSize(lclBufferSize);
		mGenericMsgHeader.serialize(lclBuffer);
		if( mRefresh != null ) mRefresh.serialize(lclBuffer);
		if( isAllocated ) 
		{
			((Buffer) lclBuffer).flip();
		}
		return lclBuffer;
	}

	@Override
	public void deserialize(ByteBuffer buffer) {
		mGenericMsgHeader.deserialize(buffer);
		
		int lenAfterHeader = mGenericMsgHeader.getPacketSize() - mGenericMsgHeader.size();
		int fragments = 0;
		IpcBuffer ipcBufferObject = null;
		while( buffer.hasRemaining() && fragments < lenAfterHeader )
		{
			ipcBufferObject = new IpcBuffer();
			ipcBufferObject.deserialize(buffer);
			fragments += ipcBufferObject.size();
			
			switch(ipcBufferObject.getID() )
			{
				case CTPersonalLinkIDCount:
					mItemCount = ipcBufferObject.getDataAsLong();
					break;
				case CTPersonalLinkIDList:
					initPersonalLinks(ipcBufferObject.getDataAsByteArray());
					break;
				default:
					Logger.getInstance().logError(TAG, "UNKNOWN IPCBUFFER");
					break;
			}
		}
	}
	

	private void initPersonalLinks(byte[] lclBuffer) {
		ByteBuffer buffer  = super.allocate(lclBuffer.length);
		buffer.put(lclBuffer);
		((Buffer) buffer).flip();
		
		// Clamping to the byte length keeps the count within int range, so the cast below cannot
		// overflow. An out-of-range count becomes zero after it is logged.
		if (mItemCount < 0 || mItemCount > lclBuffer.length) {
			Logger.getInstance().logError(TAG, "INVALID ITEM COUNT");
			mItemCount = 0;
		}
		mItemInfo = new IpcPersonalLinkItem[(int) mItemCount];
		byte[] dataBuffer = null;
		for (int i = 0; i < mItemCount  ; i++) {
			IpcBuffer bufferObject = new IpcBuffer();
			bufferObject.deserialize(buffer);
			// The nested item's data is copied into a buffer of exactly getDataLength() bytes and
			// flipped, so IpcPersonalLinkItem starts at that entry's first byte and reads only
			// that entry.
			dataBuffer = bufferObject.getDataAsByteArray();
			ByteBuffer lclBuffer2 = super.allocate(bufferObject.getDataLength());
			lclBuffer2.put(dataBuffer, 0, bufferObject.getDataLength());
			((Buffer) lclBuffer2).flip();

			mItemInfo[i] = new IpcPersonalLinkItem();
			mItemInfo[i].deserialize(lclBuffer2);
		} 		
	}
}
