/*
 * Sends a disconnect request and parses its reply. The option constructor adds one tagged option
 * entry after the header; size and serialize include that entry only when it is present, so a bare
 * disconnect is just a header. deserialize looks for an error entry and parses its bytes as a
 * nested IPC_Error_Msg, which getErrorMessage then returns.
 */
package com.dalvivik.connect.net.messages;

import com.dalvivik.connect.net.messages.common.IIpcMessage;
import com.dalvivik.connect.net.messages.common.IpcBuffer;
import com.dalvivik.connect.net.messages.common.IpcHeader;
import com.dalvivik.connect.net.messages.common.IpcObject;
import com.dalvivik.mobileconnect.logging.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class IPC_Disconnect_Msg extends IpcObject implements IIpcMessage {
    //
    // Debugging
    //
    private static final String     TAG                         = IPC_Disconnect_Msg.class.getSimpleName();
    
    //
    // Constants
    //
    
    /*
     * IPC Disconnect Message
     * 
     *   +-------------+-------------+-------------+-------------+
     *   | IPC Header                                            |
     *   +-------------+-------------+-------------+-------------+
     *   | IPC Buffer. ID: Option(0x01) Data: Option             |
     *   +-------------+-------------+-------------+-------------+
     *   | IPC Buffer. ID: Error(0x02) Data: IPC Error Message   |
     *   +-------------+-------------+-------------+-------------+
     */
    public static final byte        CTDisconnectOptionNoShutdown                 = 1;

    /**
     * Only the option is written on output, and only the error ID is handled on input.
     */
    private static final byte       CTDisconnectIDOption                         = 1;
    private static final byte       CTDisconnectIDError                          = 2;
    
    //
    // Class Members
    //
    private IpcHeader               mGenericMsgHeader                       = null;
    private IpcBuffer               mOption                                 = null;
    /**
     * Stays null until an error entry is parsed; toString uses it to choose its output.
     */
    private IPC_Error_Msg           errorMsg                                = null;
    
    public IPC_Disconnect_Msg() {
        init();
    }
    
    public IPC_Disconnect_Msg(byte option) {
        init();
        mOption = new IpcBuffer((byte)option, CTDisconnectIDOption);
    }
    
    private void init() {
        mGenericMsgHeader = new IpcHeader((byte) 12);
    }
    
    /**
     * type: IPC Error Message<br>
     * description: Get error message.
     * 
     * @return IPC_Error_Msg error
     */
    public IPC_Error_Msg getErrorMessage() {
        return (errorMsg);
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
        int size = mGenericMsgHeader.size();
        // A null option adds nothing, so the no-argument constructor gives a message that is only
        // the header.
        if (mOption != null) size += mOption.size();
        return (size);
    }
    
    @Override
    public ByteBuffer serialize(ByteBuffer byteBuffer) {
        ByteBuffer  buffer  = byteBuffer;
        boolean     flip    = false;
        int         size    = size();
        
        // With no caller buffer, one is allocated from size() and flipped at the end; a caller's
        // buffer is written at its position and left unflipped.
        if (buffer == null) {
            buffer = allocate(size);
            flip = true;
        }

        // set packet size in header
        mGenericMsgHeader.setPacketSize(size);
        mGenericMsgHeader.serialize(buffer);
        if (mOption != null) mOption.serialize(buffer);

        if (flip) {
            ((Buffer) buffer).flip();            
        }
        
        return(buffer);
    }
    
    @Override
    public void deserialize(ByteBuffer byteBuffer) {
        mGenericMsgHeader.deserialize(byteBuffer);
        
        // Payload length is the header's packet size minus the header's own size; entries are read
        // until that many bytes are consumed or the input ends.
        int packetSize = mGenericMsgHeader.getPacketSize() - mGenericMsgHeader.size();
        int dataSize   = 0;        
        IpcBuffer bufferdata = null;
        
        while (byteBuffer.hasRemaining() && dataSize < packetSize) {
            bufferdata = new IpcBuffer();
            bufferdata.deserialize(byteBuffer);
            dataSize  += bufferdata.size();
            
            byte id = bufferdata.getID();
            switch (id) {
                case CTDisconnectIDError:
                    // The entry's bytes hold a complete nested error message, which initErrorMsg
                    // parses.
                    initErrorMsg(bufferdata.getDataAsByteArray());
                    break;
                default:
                    // Every other ID, the option ID included, is logged and skipped.
                    Logger.getInstance().logError(TAG, "UNKNOWN IPCBUFFER");
                    break;
            }
        }
    }    

    private void initErrorMsg(byte[] data) {
        // The bytes are copied and flipped so the nested parser reads from position 0 and stops at
        // the end of this block.
        ByteBuffer buffer = allocate(data.length);
        buffer.put(data);
        ((Buffer) buffer).flip();
        errorMsg = new IPC_Error_Msg();
        errorMsg.deserialize(buffer);
    }
    
    @Override
    public String toString() {
        // An ack header or a parsed error takes precedence; otherwise the outgoing option entry is
        // printed, as null when no option was given.
        if (mGenericMsgHeader.getIsAck() || errorMsg != null) {
            return (mGenericMsgHeader.toString()  + " | "     +
                    "Error:["   + errorMsg   + "]");
        } else {
            return (mGenericMsgHeader.toString()            + " | "     +
                    "Option:["  + mOption   + "]");            
        }
    }    
}
