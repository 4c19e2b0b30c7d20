/*
 * Decodes a tunnel status report from the IpcBuffer entries that follow the shared header: a state
 * byte, packet and byte counters, a ping time and an ESP flag. On the way out, only the header is
 * sized and written, so a serialized instance carries none of the status fields. toString includes
 * the decoded fields only when the header reports getIsAck() as true.
 */
package com.dalvivik.connect.net.messages;

import com.dalvivik.connect.net.messages.common.IIpcMessage;
import com.dalvivik.connect.net.messages.common.IpcBuffer;
import com.dalvivik.connect.net.messages.common.IpcHeader;
import com.dalvivik.connect.net.messages.common.IpcObject;
import com.dalvivik.mobileconnect.logging.Logger;

import java.nio.ByteBuffer;

public class IPC_Tunnel_Status_Msg extends IpcObject implements IIpcMessage {
	
	private final static String TAG = "IPC_Tunnel_Status_Msg";

	// IPC_Tunnel_Status_Msg ID types
	private static final byte CTTunnelStatusIDState = 1;  
	/**
	 * ID bytes start at 1, so an entry with ID 0, or above 11, falls to the default branch and is
	 * only logged.
	 */
	private static final byte CTTunnelStatusIDTotalSentPkts = 2;  
	private static final byte CTTunnelStatusIDSentZPkts = 3;  
	private static final byte CTTunnelStatusIDTotalRcvPkts = 4;  
	private static final byte CTTunnelStatusIDRcvZPkts = 5;  
	private static final byte CTTunnelStatusIDTotalSentBytes = 6;  
	private static final byte CTTunnelStatusIDSentZBytes = 7;  
	private static final byte CTTunnelStatusIDTotalRcvBytes = 8;  
	private static final byte CTTunnelStatusIDRcvZBytes = 9;  
	private static final byte CTTunnelStatusIDPingMs = 10;  
	private static final byte CTTunnelStatusIDEspOn = 11;  

	// IPC_Tunnel_Status_Msg State values (state)
	public static final byte CTStateContacting = 0x01;     
	/**
	 * mState stays 0 until a state entry is decoded, and 0 matches none of these constants.
	 */
	public static final byte CTStateNegotiating = 0x02;    
	public static final byte CTStateReConnecting = 0x03;   
	public static final byte CTStateResuming = 0x04;       
	public static final byte CTStateConnected = 0x05;      
	
	// ---------------------------------------------------------------------------------------------------------------------------------------------------------
	/* Private fields */
	// ---------------------------------------------------------------------------------------------------------------------------------------------------------
	private IpcHeader mGenericMsgHeader = null;
	/**
	 * Each field keeps its initial value when its entry is absent from the message.
	 */
	private byte mState = 0; 
	private long mTotalSentPkts = 0L; 
	private long mSentZPkts = 0L; 
	private long mTotalRcvPkts = 0L; 
	private long mRcvZPkts = 0L; 
	private long mTotalSentBytes = 0L; 
	private long mSentZBytes = 0L; 
	private long mTotalRcvBytes = 0L; 
	private long mRcvZBytes = 0L; 
	private long mPingMs = 0L; 
	private boolean mEspOn = false; 

	
	// ---------------------------------------------------------------------------------------------------------------------------------------------------------
	/* Public methods */
	// ---------------------------------------------------------------------------------------------------------------------------------------------------------
	public IPC_Tunnel_Status_Msg(){
		init();
	}

	private void init(){
		// Unlike the config message, the header here gets the fixed byte 9 and no direction flag.
		mGenericMsgHeader = new IpcHeader((byte) 9);
	}

	
	public byte getState() {
		return mState;
	}

	public long getTotalSentPkts() {
		return mTotalSentPkts;
	}

	public long getSentZPkts() {
		return mSentZPkts;
	}

	public long getTotalRcvPkts() {
		return mTotalRcvPkts;
	}

	public long getRcvZPkts() {
		return mRcvZPkts;
	}

	public long getTotalSentBytes() {
		return mTotalSentBytes;
	}

	public long getSentZBytes() {
		return mSentZBytes;
	}

	public long getTotalRcvBytes() {
		return mTotalRcvBytes;
	}

	public long getRcvZBytes() {
		return mRcvZBytes;
	}

	public long getPingMs() {
		return mPingMs;
	}

	public boolean isEspOn() {
		return mEspOn;
	}
	
	@Override
	public byte getMessageType() {
		return this.mGenericMsgHeader.getMessageType();
	}

	@Override
	public short getSyncID() {
		return this.mGenericMsgHeader.getSyncID();
	}

	@Override
	public int size() {
		// The header alone makes up the size, which matches serialize writing only the header.
		return this.mGenericMsgHeader.size();
	}

	@Override
	public ByteBuffer serialize(ByteBuffer serializedData) {
		boolean packed = false;
		int size = size();
		// With a null argument the method allocates exactly the header size and flips the result
		// afterwards; a caller's buffer is written at its position and is not flipped.
		if(serializedData == null){
			serializedData = allocate(size);
			packed=true;
		}
		mGenericMsgHeader.setPacketSize(size);
		mGenericMsgHeader.serialize(serializedData);
		if(packed){
			serializedData.flip();
		}
		return serializedData;
	}

	/**
	 * Entries may come in any order, and a repeated ID overwrites the earlier value.
	 */
	@Override
	public void deserialize(ByteBuffer serializedData) {
		// GENERIC IPCHEADER
		this.mGenericMsgHeader.deserialize(serializedData);
		// Message Packet Size minus Header size is the size of data
		int size = mGenericMsgHeader.getPacketSize() - mGenericMsgHeader.size();
		// IPCBUFFERS SIZE
		int consumedSize = 0;
		// Iterate over data
		while(serializedData.hasRemaining() && consumedSize < size){
			// The loop stops when the summed entry sizes reach the packet size minus the header
			// size, or when the buffer is empty. The check runs before each entry, so the last one
			// may end past the bound.
			IpcBuffer buffer = new IpcBuffer();
			buffer.deserialize(serializedData);
			consumedSize += buffer.size();
			// Check which id type is this to process de data properly
			switch (buffer.getID()) 
			{
			case CTTunnelStatusIDState:
				mState = buffer.getDataAsByte();
				break;

			case CTTunnelStatusIDTotalSentPkts:
				mTotalSentPkts = buffer.getDataAsLong();
				break;
			case CTTunnelStatusIDSentZPkts:
				mSentZPkts = buffer.getDataAsLong();
				break;
			case CTTunnelStatusIDTotalRcvPkts:
				mTotalRcvPkts = buffer.getDataAsLong();
				break;
			case CTTunnelStatusIDRcvZPkts:
				mRcvZPkts = buffer.getDataAsLong();
				break;
			case CTTunnelStatusIDTotalSentBytes:
				mTotalSentBytes = buffer.getDataAsLong();
				break;
			case CTTunnelStatusIDSentZBytes:
				mSentZBytes = buffer.getDataAsLong();
				break;
			case CTTunnelStatusIDTotalRcvBytes:
				mTotalRcvBytes = buffer.getDataAsLong();
				break;
			case CTTunnelStatusIDRcvZBytes:
				mRcvZBytes = buffer.getDataAsLong();
				break;
			case CTTunnelStatusIDPingMs:
				mPingMs = buffer.getDataAsLong();
				break;
			case CTTunnelStatusIDEspOn:
				mEspOn = buffer.getDataAsBool();
				break;
			default:
				// An unknown entry is still counted in consumedSize, so decoding continues with
				// the next entry.
				Logger.getInstance().logError(TAG, "UNKNOWN IPCBUFFER");
				break;
			}
		}
		
	}

	
	@Override
	public String toString() {
		// When getIsAck() is false, only the header text is returned and the status fields are
		// left out.
		if(mGenericMsgHeader.getIsAck()){
			return mGenericMsgHeader.toString() +
					" | State:["+mState+
					"] TotalSentPkts:["+mTotalSentPkts +
					"] SentZPkts:["+mSentZPkts +
					"] TotalRcvPkts:["+mTotalRcvPkts +
					"] RcvZPkts:["+mRcvZPkts+
					"] TotalSentBytes:["+mTotalSentBytes+
					"] SentZBytes:["+mSentZBytes+
					"] TotalRcvBytes:["+mTotalRcvBytes+
					"] RcvZBytes:["+mRcvZBytes+
					"] PingMs:["+mPingMs+
					"] EspOn:["+mEspOn+
			"]";	
		}else{
			return mGenericMsgHeader.toString();
		}
	}

}
