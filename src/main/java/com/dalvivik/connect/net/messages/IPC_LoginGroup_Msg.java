/*
 * Requests the list of login groups and decodes the reply. The request is the header alone. In the
 * reply, the identified items give a realm count and a block of bytes, which initLoginGroups
 * parses into IpcRealmItem objects. The count must be decoded before the block, because the array
 * is sized from mNoOfRealms at the moment the block arrives.
 */
package com.dalvivik.connect.net.messages;

import com.dalvivik.connect.net.messages.common.IIpcMessage;
import com.dalvivik.connect.net.messages.common.IpcBuffer;
import com.dalvivik.connect.net.messages.common.IpcHeader;
import com.dalvivik.connect.net.messages.common.IpcObject;
import com.dalvivik.connect.net.messages.common.IpcRealmItem;
import com.dalvivik.mobileconnect.logging.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class IPC_LoginGroup_Msg extends IpcObject implements IIpcMessage {

	private IpcHeader mGenericMsgHeader = null;
	private byte mNoOfRealms = 0;
	private IpcRealmItem[] mRealmInfo = null;
	
	
	private final static byte CTLoginGroupIDLoginGroupCount 	= 1;
	private final static byte CTLoginGroupIDLoginGroups 		= 2;
	
	private final static String TAG = "IPC_LoginGroup_Msg";
	
	public IPC_LoginGroup_Msg() {
		init();
	}
	
	
	private void init() {
		mGenericMsgHeader = new IpcHeader((byte) 8);
	}
	
	
	public byte getNoOfRealms() {
		return mNoOfRealms;
	}
	
	
	public IpcRealmItem[] getRealms() {
		return mRealmInfo;		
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
		return mGenericMsgHeader.size();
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
		if( isAllocated ) 
		{
			((Buffer) lclBuffer).flip();
		}
		return lclBuffer;
	}

	@Override
	public void deserialize(ByteBuffer buffer) {
		mGenericMsgHeader.deserialize(buffer);
		
		// For example, a packet size of 40 with a 10-byte header leaves 30 bytes of items, and the
		// loop stops once the item sizes add up to 30 or the buffer runs out.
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
				case CTLoginGroupIDLoginGroupCount:
					mNoOfRealms = ipcBufferObject.getDataAsByte();
					break;
				case CTLoginGroupIDLoginGroups:
					initLoginGroups(ipcBufferObject.getDataAsByteArray());
					break;
				default:
					Logger.getInstance().logError(TAG, "UNKNOWN IPCBUFFER");
					break;
			}
		}
	}
	

	private void initLoginGroups(byte[] lclBuffer) {
		ByteBuffer buffer  = super.allocate(lclBuffer.length);
		buffer.put(lclBuffer);
		((Buffer) buffer).flip();
		
		// A negative count, or one larger than the block's byte length, is logged and replaced by
		// zero, so the array is empty.
		if (mNoOfRealms < 0 || mNoOfRealms > lclBuffer.length) {
			Logger.getInstance().logError(TAG, "INVALID REALM COUNT");
			mNoOfRealms = 0;
		}
		mRealmInfo = new IpcRealmItem[mNoOfRealms];
		// Unlike the fallback and personal link lists, the realms follow one another directly in
		// the copied buffer, and each deserialize continues where the previous one stopped.
		for (int i = 0; i < mNoOfRealms  ; i++) {
			mRealmInfo[i] = new IpcRealmItem();
			mRealmInfo[i].deserialize(buffer);
		} 		
	}
}
