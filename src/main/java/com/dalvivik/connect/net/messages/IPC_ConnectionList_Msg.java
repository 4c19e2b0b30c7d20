/*
 * Builds the connection-list request and parses its reply. An outgoing request is the header with
 * type code 28, plus a refresh flag when made with the boolean constructor. An incoming reply,
 * read through deserialize, carries an item count and then a list blob that initConnectionList
 * splits into IpcConnectionListItem objects. The count must be decoded before the list because it
 * sizes the item array.
 */
package com.dalvivik.connect.net.messages;

import com.dalvivik.connect.net.messages.common.IIpcMessage;
import com.dalvivik.connect.net.messages.common.IpcBuffer;
import com.dalvivik.connect.net.messages.common.IpcConnectionListItem;
import com.dalvivik.connect.net.messages.common.IpcHeader;
import com.dalvivik.connect.net.messages.common.IpcObject;
import com.dalvivik.mobileconnect.logging.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class IPC_ConnectionList_Msg extends IpcObject implements IIpcMessage {
    private static final String TAG = "IPC_ConnectionList_Msg";

    private final static byte CTConnectionListIDRefresh  = 1;
    private final static byte CTConnectionListIDCount    = 2;
    private final static byte CTConnectionListIDList     = 3;

    private IpcHeader               mGenericMsgHeader = null;                     /* Must exist in every class ready to send over the wire */

    private IpcBuffer               mRefresh          = null;
    private byte                    mItemCount        = 0;
    private IpcConnectionListItem[] mItemInfo         = null;
    
    public IPC_ConnectionList_Msg(){
        super();
        init();
    }
    
    /**
     * Chains to the no-argument constructor for the header, then adds the refresh field, which
     * size and serialize include only when it is set.
     */
    public IPC_ConnectionList_Msg(boolean get_refresh){
        this();
        mRefresh           = new IpcBuffer(get_refresh, CTConnectionListIDRefresh);
    }

    private void init(){
        mGenericMsgHeader = new IpcHeader((byte) 28);
    }
    
    public byte getConnectionListCount(){
        return mItemCount;
    }

    public IpcConnectionListItem[] getConnectionList(){
        return mItemInfo;
    }

    public byte getMessageType() { return mGenericMsgHeader.getMessageType(); }
    public short getSyncID() { return mGenericMsgHeader.getSyncID(); };

    /**
     * Counts only the header and the optional refresh field, mirroring serialize; the received
     * count and list are never written back out.
     */
    public int size(){
        int payloadSize =   mGenericMsgHeader.size();
                     
        if(mRefresh != null)
            payloadSize += mRefresh.size();
        
        return payloadSize;
    }
       
    public ByteBuffer serialize(ByteBuffer byteBuffer){
        
        // Only a buffer created here is flipped, so a caller's buffer stays positioned just after
        // this message.
        boolean shouldFlip = (byteBuffer == null);
        int totalPacketSize = size();
        if(byteBuffer == null)
            byteBuffer = allocate(totalPacketSize);
        
        mGenericMsgHeader.setPacketSize(totalPacketSize);
        mGenericMsgHeader.serialize(byteBuffer);
        
        if(mRefresh != null)
            this.mRefresh.serialize(byteBuffer);

        if(shouldFlip) ((Buffer) byteBuffer).flip();
        
        return byteBuffer;
    }

    public void deserialize(ByteBuffer byteBuffer){
        mGenericMsgHeader.deserialize(byteBuffer);

        // Bounds reading to this message's body; if the header reports 60 and its own size is 12,
        // at most 48 bytes of fields are consumed.
        int dataSize = mGenericMsgHeader.getPacketSize() - mGenericMsgHeader.size();

        int curDataSize = 0;
        int dataSizeLimit = dataSize;

        while(byteBuffer.hasRemaining() && curDataSize < dataSizeLimit) {

            IpcBuffer buffer = new IpcBuffer();
            buffer.deserialize(byteBuffer);
            curDataSize += buffer.size();

            switch(buffer.getID()){
                case CTConnectionListIDCount:
                    mItemCount = buffer.getDataAsByte();
                    break;
                case CTConnectionListIDList:
                    initConnectionList(buffer.getDataAsByteArray());
                    break;
                // A refresh field in a reply also lands here, because only the count and list IDs
                // are handled.
                default:
                    Logger.getInstance().logError(TAG, "UNKNOWN IPCBUFFER");
                    break;
            }
        }
    }

    private void initConnectionList(byte[] source){
        ByteBuffer dataBuffer = allocate(source.length);
        dataBuffer.put(source);
        ((Buffer) dataBuffer).flip();
        
        // The mask reads the count as unsigned, from 0 to 255, so a high byte never yields a
        // negative array size.
        mItemInfo = new IpcConnectionListItem[mItemCount & 0xFF];
        for(int i = 0; i< (mItemCount & 0xFF) ; i++){
            IpcBuffer buffer = new IpcBuffer();
            buffer.deserialize(dataBuffer);
            
            byte[] tmp = buffer.getDataAsByteArray();
            
            // Each item's bytes are copied into a buffer of exactly its data length and flipped.
            // IpcConnectionListItem.deserialize then starts at position zero and sees only that
            // item's bytes.
            ByteBuffer itemBuffer = allocate(buffer.getDataLength());
            itemBuffer.put(tmp, 0, buffer.getDataLength());
            ((Buffer) itemBuffer).flip();
                        
            mItemInfo[i] = new IpcConnectionListItem();
            mItemInfo[i].deserialize(itemBuffer);
        }
    }
}
