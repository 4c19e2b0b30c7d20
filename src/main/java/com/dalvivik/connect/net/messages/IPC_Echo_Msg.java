/*
 * Represents a message made of the common header alone: size() is just the header's size,
 * serialize writes the header with its packet size set to that total, and deserialize reads the
 * header back.
 */
package com.dalvivik.connect.net.messages;

import com.dalvivik.connect.net.messages.common.IIpcMessage;
import com.dalvivik.connect.net.messages.common.IpcHeader;
import com.dalvivik.connect.net.messages.common.IpcObject;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class IPC_Echo_Msg extends IpcObject implements IIpcMessage {

	private IpcHeader mGenericMsgHeader = null;
	
	public IPC_Echo_Msg() {
		init();
	}
	
	
	private void init() {
		mGenericMsgHeader = new IpcHeader((byte) 2);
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
		// Only a buffer allocated here is flipped for reading; a buffer the caller passes in is
		// left positioned after the header, so the caller must flip it.
		if( isAllocated ) 
		{
			((Buffer) lclBuffer).flip();
		}
		return lclBuffer;
	}

	@Override
	public void deserialize(ByteBuffer buffer) {
		mGenericMsgHeader.deserialize(buffer);
	}
	
	
}
