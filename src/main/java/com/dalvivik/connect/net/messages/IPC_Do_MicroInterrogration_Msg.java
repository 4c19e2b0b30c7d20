/*
 * Builds the micro-interrogation request and reads the continue flag from its reply. The sending
 * constructor serializes each IpcMiItem, wraps each in an ID-0 IpcBuffer and concatenates them
 * into one item field stored beside an item-count field. serialize then writes the header, the
 * count and the items. deserialize handles only the continue field, which isContinueEnabled
 * exposes.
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

public class IPC_Do_MicroInterrogration_Msg extends IpcObject implements IIpcMessage  {
    private static final String TAG = "IPC_MicroInterrogration_Msg";

    private final static byte CTDoMiIDMiItemCount = 1;  
    private final static byte CTDoMiIDMiItems     = 2;
    private final static byte CTDoMiIDMiContinue  = 3;

    private IpcHeader   mGenericMsgHeader = null;       /* Must exist in every class ready to send over the wire */

    private IpcBuffer   mItemCount   = null;
    private IpcBuffer   mItemInfo    = null;
    private boolean     mIsContinueFlagEnabled = false;
    
    public IPC_Do_MicroInterrogration_Msg(){
        super();
        init();
    }

    /**
     * new_itemCount sets how many entries of new_itemsInfo are read, so the array must hold at
     * least that many.
     */
    public IPC_Do_MicroInterrogration_Msg(byte new_itemCount, IpcMiItem[] new_itemsInfo){
        super();
        init();

        this.mItemCount   = new IpcBuffer(new_itemCount, CTDoMiIDMiItemCount);
        
        
        IpcBuffer[] tempXDoMiItems = new IpcBuffer[new_itemCount];
        
        int itemByteCount = 0;
        for (int i = 0; i < new_itemCount; i++) {
        	// Each item is written into a buffer of its own reported size, and that array is
        	// wrapped as one inner field.
        	ByteBuffer tempItemBuffer = allocate(new_itemsInfo[i].size());
        	new_itemsInfo[i].serialize(tempItemBuffer);
        	tempXDoMiItems[i] = new IpcBuffer(tempItemBuffer.array(), 0);
                        
            itemByteCount += tempXDoMiItems[i].size();
        }
        
        // Sized from the sum of the wrapped sizes, so the second loop fills it exactly; three
        // items wrapping to 20 bytes each give 60.
        ByteBuffer chainBuffer = allocate(itemByteCount);
        
        for (int i = 0; i < new_itemCount; i++) 
            tempXDoMiItems[i].serialize(chainBuffer);
        
        // A single ID 2 field holds all the wrapped items back to back.
        this.mItemInfo    = new IpcBuffer(chainBuffer.array(), CTDoMiIDMiItems);
                
    }

    private void init(){
        mGenericMsgHeader = new IpcHeader((byte) 7);
    }
    
    public boolean isContinueEnabled() { 
        return mIsContinueFlagEnabled; 
    }

    public byte getMessageType() { return mGenericMsgHeader.getMessageType(); }
    public short getSyncID() { return mGenericMsgHeader.getSyncID(); };

    /**
     * Counts the same three parts that serialize writes, so the packet size stored in the header
     * matches the bytes produced.
     */
    public int size(){
        
        int payloadSize =  mGenericMsgHeader.size()
                         + mItemCount.size()
                         + mItemInfo.size();
                         
        return payloadSize;
    }
       
    public ByteBuffer serialize(ByteBuffer byteBuffer){
        
        boolean shouldFlip = (byteBuffer == null);
        int totalPacketSize = size();
        if(byteBuffer == null)
            byteBuffer = allocate(totalPacketSize);
        
        mGenericMsgHeader.setPacketSize(totalPacketSize);
        mGenericMsgHeader.serialize(byteBuffer);
        
        this.mItemCount.serialize(byteBuffer);
        this.mItemInfo.serialize(byteBuffer);
        
        if(shouldFlip) ((Buffer) byteBuffer).flip();
        
        return byteBuffer;
        
    }

    public void deserialize(ByteBuffer byteBuffer){
        mGenericMsgHeader.deserialize(byteBuffer);

        // The body limit comes from the header's packet size minus the header's own size.
        int dataSize = mGenericMsgHeader.getPacketSize() - mGenericMsgHeader.size();

        int curDataSize = 0;
        int dataSizeLimit = dataSize;

        while(byteBuffer.hasRemaining() && curDataSize < dataSizeLimit) {

            IpcBuffer buffer = new IpcBuffer();
            buffer.deserialize(byteBuffer);
            curDataSize += buffer.size();

            // Only the continue flag is read; count or item IDs arriving in a reply are logged as
            // unknown.
            switch(buffer.getID()){
                case CTDoMiIDMiContinue: {            
                    mIsContinueFlagEnabled = buffer.getDataAsBool();
                    break;
                }
                default:
                    Logger.getInstance().logError(TAG, "UNKNOWN IPCBUFFER");
                break;
            }
        }
    }
    
    @Override
    public String toString() {
        // Returns a fixed string regardless of any field values.
        String fullToString ="MI_ACK_TODO";
        return fullToString;
    }
}
