/*
 * Carries a license operation request and its reply. A request is built with the byte constructor,
 * which wraps the operation code as one item; size() and serialize() then write the header
 * followed by that item. A reply is decoded by deserialize into an operation code and a status
 * value taken from the identified items after the header, and getOperation and getStatus expose
 * them. toString uses the header's ack flag to choose which of the two to show.
 */
package com.dalvivik.connect.net.messages;

import com.dalvivik.connect.net.messages.common.IIpcMessage;
import com.dalvivik.connect.net.messages.common.IpcBuffer;
import com.dalvivik.connect.net.messages.common.IpcHeader;
import com.dalvivik.connect.net.messages.common.IpcObject;
import com.dalvivik.mobileconnect.logging.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class IPC_LicenseOperation_Msg extends IpcObject implements IIpcMessage {

	private IpcHeader mGenericMsgHeader = null;
	private IpcBuffer mOperation = null;
	/**
	 * This is filled only by deserialize, so a request built here keeps 0 until a reply is parsed
	 * into it.
	 */
	private byte mOpt = 0;
	private long mOptStatus = 0L;
	
	
	//Values for Operation fields
	public final static byte MTL_OPT_UNKNOWN 		= 0;
	/**
	 * These are the operation codes passed to the byte constructor and read back by getOperation.
	 */
	public final static byte MTL_OPT_STATUS 		= 1;
	public final static byte MTL_OPT_RELEASE 		= 2;
	public final static byte MTL_OPT_DAC_RELEASE 	= 3;
	
	//Values for returned status field
	public final static int MTLOPT_STATUS_ACTIVE 	= 300;
	public final static int MTLOPT_STATUS_NONE 		= 301;
	
	
	//Values for Operation response return values
	public final static byte MTLOPT_STATUS_UNKNOWN 	= 0;
	public final static byte MTLOPT_STATUS_SUCCESS 	= 1;
	public final static byte MTLOPT_STATUS_FAILURE 	= 2;
	public final static byte MTLOPT_STATUS_ERROR 	= 3;
	
	

	private final static byte CTLicenseOperationIDOpt 			= 1;
	private final static byte CTLicenseOperationIDOptStatus 	= 2;	
	
	private final static String TAG = "IPC_LicenseOperation_Msg";

	public IPC_LicenseOperation_Msg() {
		init();
	}
	
	public IPC_LicenseOperation_Msg(byte operation) {
		init();
		mOperation = new IpcBuffer(operation, CTLicenseOperationIDOpt);
	}
	
	
	private void init() {
		mGenericMsgHeader = new IpcHeader((byte) 33);
	}
	
	public byte getOperation() {
		return mOpt;
	}
	
	public long getStatus() {
		return mOptStatus;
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
		// mOperation is set only by the byte constructor, so size() and serialize() expect that
		// constructor to have been used.
		lclBufferSize += mOperation.size();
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
		mOperation.serialize(lclBuffer);
		if( isAllocated ) 
		{
			((Buffer) lclBuffer).flip();
		}
		return lclBuffer;
	}

	@Override
	public void deserialize(ByteBuffer buffer) {
		mGenericMsgHeader.deserialize(buffer);
		
		// Items are read until the buffer is empty or their summed sizes reach the packet size
		// minus the header size.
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
				case CTLicenseOperationIDOpt:
					mOpt = (byte) ipcBufferObject.getDataAsByte();
					break;
				case CTLicenseOperationIDOptStatus:
					mOptStatus =  ipcBufferObject.getDataAsLong();
					break;
				// An unknown ID is logged and skipped, since its bytes have already been consumed.
				default:
					Logger.getInstance().logError(TAG, "UNKNOWN IPCBUFFER");
					break;
			}
		}
	}
	
	@Override
	public String toString() {
		String status = null;
		
		// An ack shows the decoded operation and status; otherwise the outgoing operation item is
		// printed through its own toString.
		if( mGenericMsgHeader.getIsAck() ) {
			status = mGenericMsgHeader.toString() + "| Operation:[" + mOpt + "]" + " Status:[" + mOptStatus + "]";
		} else  {
			status = mGenericMsgHeader.toString() + "| Operation:[" + mOperation + "]";
		}
		return status;
	}
}
