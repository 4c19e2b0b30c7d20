/*
 * Parses an alert message from a byte buffer: a header followed by tagged IpcBuffer entries that
 * carry an alert type, a reserved byte, an ID, a timestamp and a nested data block. deserialize
 * walks the entries by ID. When the data entry arrives, initAlertData picks one of three nested
 * parsers by the alert type read so far, so the type entry must come before the data entry.
 * Getters then expose the parsed values, and getAlertData returns whichever nested object matches
 * the type. serialize writes the header alone, sized by size(), which counts only the header.
 */
package com.dalvivik.connect.net.messages;

import com.dalvivik.connect.net.messages.common.IIpcMessage;
import com.dalvivik.connect.net.messages.common.IpcAlertAccess;
import com.dalvivik.connect.net.messages.common.IpcAlertLogEvent;
import com.dalvivik.connect.net.messages.common.IpcAlertMsgBox;
import com.dalvivik.connect.net.messages.common.IpcBuffer;
import com.dalvivik.connect.net.messages.common.IpcHeader;
import com.dalvivik.connect.net.messages.common.IpcObject;
import com.dalvivik.mobileconnect.logging.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class IPC_Alert_Msg extends IpcObject implements IIpcMessage {
	//
	// Debugging
	//
	private static final String		TAG						= IPC_Alert_Msg.class.getSimpleName();
	
	//
	// Constants
	//
	
	/*
	 * IPC Alert Message
	 * 
	 *   +-------------+-------------+-------------+-------------+
	 *   | IPC Header                                            |
	 *   +-------------+-------------+-------------+-------------+
	 *   | IPC Buffer. ID: Alert (0x00) Data: Alert Type         |
	 *   +-----------------------------------------+-------------+
	 *   | IPC Buffer. ID: Reserved (0x01) Data: byte            |
	 *   +-------------+-------------+-------------+-------------+
	 *   | IPC Buffer. ID: Alert ID (0x02) Data: ID              |
	 *   +-------------+-------------+-------------+-------------+
	 *   | IPC Buffer. ID: Alert TS (0x03) Data: TS              |
	 *   +-------------+-------------+-------------+-------------+
	 *   | IPC Buffer. ID: Alert Data (0x04) Data: struct        |
	 *   +-------------+-------------+-------------+-------------+
	 */
	public static final byte		CTAlertTypeEvent							= 0;
    public static final byte		CTAlertTypeMsgBox							= 1;
    public static final byte        CTAlertTypeAccess                           = 2;
    
    /**
     * Entry IDs are matched against IpcBuffer.getID() in deserialize; they follow the layout
     * above, but the parser takes the entries in any order.
     */
    private static final byte      	CTAlertIDAlertType                          = 0;
    private static final byte       CTAlertIDReserved                           = 1;
    private static final byte       CTAlertIDAlertID                            = 2;
    private static final byte       CTAlertIDAlertTS                            = 3;
    private static final byte       CTAlertIDAlertData                          = 4;
    //
	// Class Members
	//
    private IpcHeader               mGenericMsgHeader                           = null;
    /**
     * mAlertType starts at 0, which equals CTAlertTypeEvent, so a message with no type entry has
     * its data parsed as a log event.
     */
    private byte                    mAlertType                                  = 0;   
    private byte                    mReserved                                   = 0;   
    private long                    mAlertID                                    = 0;   
    private long                    mAlertTS                                    = 0;   
    /**
     * Only the nested object matching mAlertType at the moment the data entry is read gets
     * created; on a fresh instance the other two stay null.
     */
    private IpcAlertLogEvent        mLogEvent                                   = null;
    private IpcAlertMsgBox          mMsgBox                                     = null;      
    private IpcAlertAccess          mAccess                                     = null;         
	
    public IPC_Alert_Msg() {
        init();
    }
    
	private void init() {
        mGenericMsgHeader = new IpcHeader((byte) 5);
    }
	
	/**
     * type: byte<br>
     * description: get the Alert type
     * 
     * @return type alert type
     */   
    public byte getAlertType() {
        return (mAlertType);
    }

    /**
     * reserved: long<br>
     * description: get the reserved value
     * 
     * @return ID alert reserved
     */   
    public long getReserved() {
        return (mReserved);
    }
    
    /**
     * type: long<br>
     * description: get the alert ID
     * 
     * @return ID alert id
     */   
    public long getAlertID() {
        return (mAlertID);
    }   
    
    /**
     * type: long<br>
     * description: get the alert timestamp
     * 
     * @return ID alert ts
     */   
    public long getAlertTS() {
        return (mAlertTS);
    }    
   
    /**
     * type: IpcObject<br>
     * description: Get the alert data based on the 
     * type of data contained in the message
     * 
     * @return alert data object, or null for an unknown alert type
     */   
    public IpcObject getAlertData() {
        // Chooses by mAlertType, not by which object exists: for type 1 it returns mMsgBox even
        // when no data entry arrived, which gives null, and any type outside 0 to 2 also gives
        // null.
        if      (mAlertType == CTAlertTypeEvent) 
            return (mLogEvent);
        else if (mAlertType == CTAlertTypeMsgBox) 
            return (mMsgBox);
        else if (mAlertType == CTAlertTypeAccess)
            return (mAccess);
        else
            return (null);    
    }
    
    public IpcAlertLogEvent getLogEvent() {
        return (mLogEvent);
    }
    
    public IpcAlertMsgBox getMsgBox() {
        return (mMsgBox);
    }
    
    public IpcAlertAccess getAccess() {
        return (mAccess);
    }
    
    @Override
    public byte getMessageType() {
        return (mGenericMsgHeader.getMessageType());
    }
    
    @Override
    public short getSyncID() {
        return (mGenericMsgHeader.getSyncID());
    }
    
    @Override
    public int size() {
        // Counts only the header, which matches serialize writing only the header, so the packet
        // size set from this covers exactly those bytes.
        return (
                mGenericMsgHeader.size());
            
    }
     
    @Override
    public ByteBuffer serialize(ByteBuffer byteBuffer) {
        ByteBuffer  buffer  = byteBuffer;
        boolean     flip    = false;
        int         size    = size();
        
        // With no caller buffer, one is allocated from size() and flipped at the end so it reads
        // from the start. A caller's buffer is written at its current position and left unflipped,
        // so more data can follow.
        if (buffer == null) {
            buffer = allocate(size);
            flip = true;
        }
        
        // set packet size in header
        mGenericMsgHeader.setPacketSize(size);
        
        mGenericMsgHeader.serialize(buffer);
    
        // flip sets the limit to the bytes written and the position to zero; the cast to Buffer
        // calls the Buffer.flip signature, which keeps the call working on older runtimes when
        // built on a newer JDK.
        if (flip) {
            ((Buffer) buffer).flip();            
        }
        
        return(buffer);
    }

    @Override
    public void deserialize(ByteBuffer byteBuffer) {
        mGenericMsgHeader.deserialize(byteBuffer);
        
        // The header must be read first because its packet size bounds the loop. For example, if
        // the header reports 60 and its own size is 12, then 48 bytes of entries follow.
        int       packetSize = mGenericMsgHeader.getPacketSize() - mGenericMsgHeader.size();
        int       dataSize   = 0;        
        IpcBuffer bufferdata = null;
        
        // Stops when the input runs out or the entries read cover the payload. With 48 payload
        // bytes, entries of 20 and 28 end the loop after the second, and any later bytes stay in
        // the buffer.
        while (byteBuffer.hasRemaining() && dataSize < packetSize) {
            bufferdata = new IpcBuffer();
            bufferdata.deserialize(byteBuffer);
            dataSize  += bufferdata.size();
            
            byte id = bufferdata.getID();
            switch (id) {
                case CTAlertIDAlertType:
                    mAlertType = bufferdata.getDataAsByte();
                    break;
                case CTAlertIDReserved:
                    mReserved = bufferdata.getDataAsByte();
                    break;
                case CTAlertIDAlertID:
                    mAlertID = bufferdata.getDataAsLong();
                    break;                    
                case CTAlertIDAlertTS:
                    mAlertTS = bufferdata.getDataAsLong();
                    break;
                case CTAlertIDAlertData:
                    // mAlertType must already hold the type entry's value here; if the type entry
                    // comes later, a fresh instance parses the data with the default 0, as a log
                    // event.
                    initAlertData(bufferdata.getDataAsByteArray());
                    break;
                default:
                    // Unknown entries are logged and skipped; their bytes still count toward
                    // dataSize.
                    Logger.getInstance().logError(TAG, "UNKNOWN IPCBUFFER");
                    break;
            }
        }
    }
    
    private void initAlertData(byte[] data) {
        // Copies the raw bytes into a new buffer and flips it so the nested parser starts at 0 and
        // reads only this block.
        ByteBuffer buffer = allocate(data.length);
        buffer.put(data);
        ((Buffer) buffer).flip();
        // A type outside 0 to 2 creates nothing and leaves all three nested fields as they were.
        if (mAlertType == CTAlertTypeEvent) {
            mLogEvent = new IpcAlertLogEvent();
            mLogEvent.deserialize(buffer);
        } else if (mAlertType == CTAlertTypeMsgBox) {
            mMsgBox = new IpcAlertMsgBox();
            mMsgBox.deserialize(buffer);            
        } else if (mAlertType == CTAlertTypeAccess) {
            mAccess = new IpcAlertAccess();
            mAccess.deserialize(buffer);           
        }
    }
    
    @Override
    public String toString() {
        // The data part comes from getAlertData, so it follows the type and prints null when
        // nothing matched.
        return (mGenericMsgHeader.toString()            + " | "     +
                "AlertType:["   + mAlertType   + "] "   +
                "Reserved:["    + mReserved    + "] "   +
                "AlertID:["     + mAlertID     + "] "   +
                "AlertTS:["     + mAlertTS     + "] "   +
                "AlertData:["   + getAlertData()   + "]");

    }  
}
