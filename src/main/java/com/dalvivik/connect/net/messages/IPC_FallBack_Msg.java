/*
 * Encodes a fallback-list request and decodes its reply. Sending writes the header and then an
 * optional refresh flag item. Receiving reads the header, then walks the identified items after
 * it, storing the item count and turning the list item into an array of IpcFallBackItem. The count
 * item must be decoded before the list item, because initFallBackList sizes the array from
 * mItemCount as it stands when the list is seen.
 */
package com.dalvivik.connect.net.messages;

import com.dalvivik.connect.net.messages.common.IIpcMessage;
import com.dalvivik.connect.net.messages.common.IpcBuffer;
import com.dalvivik.connect.net.messages.common.IpcFallBackItem;
import com.dalvivik.connect.net.messages.common.IpcHeader;
import com.dalvivik.connect.net.messages.common.IpcObject;
import com.dalvivik.mobileconnect.logging.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class IPC_FallBack_Msg extends IpcObject implements IIpcMessage {

	private IpcHeader mGenericMsgHeader = null;
	private IpcBuffer mRefresh = null;
	private byte mItemCount = 0;
	private IpcFallBackItem[] mItemInfo = null;
	
	private final static byte CTFallBackIDRefresh 		= 1;
	private final static byte CTFallBackIDCount 		= 2;
	private final static byte CTFallBackIDList 			= 3;
	
	private final static String TAG = "IPC_FallBack_Msg";
	
	public IPC_FallBack_Msg() {
		init();
	}

	
	public IPC_FallBack_Msg(boolean refresh) {
		init();
		mRefresh = new IpcBuffer(refresh,CTFallBackIDRefresh);
	}
	
	private void init() {
		mGenericMsgHeader = new IpcHeader((byte) 26);
	}
	
	
	public byte getFallBackListCount() {
		return mItemCount;
	}
	
	
	public IpcFallBackItem[] getFallBackList() {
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
		// The refresh item is counted only when the boolean constructor built it, which matches
		// what serialize writes.
		int lclBufferSize = mGenericMsgHeader.size();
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
		
		// This is the number of item bytes the header promises after itself. For example, a packet
		// size of 30 and a header size of 10 leave 20, so items of 8 and 12 bytes end the loop
		// with fragments at 20.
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
				case CTFallBackIDCount:
					mItemCount = ipcBufferObject.getDataAsByte();
					break;
				case CTFallBackIDList:
					initFallBackList(ipcBufferObject.getDataAsByteArray());
					break;
				// An unknown ID is logged, but its bytes were already consumed by deserialize, so
				// parsing goes on with the next item.
				default:
					Logger.getInstance().logError(TAG, "UNKNOWN IPCBUFFER");
					break;
			}
		}
	}
	

	private void initFallBackList(byte[] lclBuffer) {
		ByteBuffer buffer  = super.allocate(lclBuffer.length);
		buffer.put(lclBuffer);
		((Buffer) buffer).flip();

		// A count below zero or above the list's byte length is logged and treated as zero, which
		// gives an empty array.
		if (mItemCount < 0 || mItemCount > lclBuffer.length) {
			Logger.getInstance().logError(TAG, "INVALID ITEM COUNT");
			mItemCount = 0;
		}
		mItemInfo = new IpcFallBackItem[mItemCount];
		byte[] dataBuffer = null;
		for (int i = 0; i < mItemCount ; i++) {
			IpcBuffer bufferObject = new IpcBuffer();
			// Each entry is wrapped in its own item. Its data is copied into a separate buffer of
			// exactly getDataLength() bytes and flipped, so IpcFallBackItem reads from position 0.
			bufferObject.deserialize(buffer);
			dataBuffer = bufferObject.getDataAsByteArray();
			ByteBuffer lclBuffer2 = super.allocate(bufferObject.getDataLength());
			lclBuffer2.put(dataBuffer, 0, bufferObject.getDataLength());
			((Buffer) lclBuffer2).flip();

			mItemInfo[i] = new IpcFallBackItem();
			mItemInfo[i].deserialize(lclBuffer2);
		} 		
	}
}
