/*
 * Builds a file-download request and reads its reply. The URL constructor stores the address as
 * the path field, which size and serialize write after the header with type code 34. deserialize
 * fills a path, a status flag and a location string from the reply; these are kept apart from the
 * outgoing mPath buffer. toString picks the reply view or the request view by the header's ack
 * flag.
 */
package com.dalvivik.connect.net.messages;

import com.dalvivik.connect.net.messages.common.IIpcMessage;
import com.dalvivik.connect.net.messages.common.IpcBuffer;
import com.dalvivik.connect.net.messages.common.IpcHeader;
import com.dalvivik.connect.net.messages.common.IpcObject;
import com.dalvivik.mobileconnect.logging.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class IPC_DownloadFile_Msg extends IpcObject implements IIpcMessage {
    private static final String TAG = "IPC_DownloadFile_Msg";

    private final static byte CTDownloadFileIDPath     = 1;
    private final static byte CTDownloadFileIDStatus   = 2;
    private final static byte CTDownloadFileIDLocation = 3;

    private IpcHeader   mGenericMsgHeader = null;                     /* Must exist in every class ready to send over the wire */

    /**
     * Outgoing path field; the three fields below hold values decoded from a reply.
     */
    private IpcBuffer   mPath = null;
    private String      sPath = null;
    private boolean     bStatus = false;
    private String      sLocation = null;

    public IPC_DownloadFile_Msg(){
        super();
        init();
    }

    public IPC_DownloadFile_Msg(String _Url){
        super();
        init();
        mPath   = new IpcBuffer(_Url, CTDownloadFileIDPath);
    }

    private void init(){
        mGenericMsgHeader = new IpcHeader((byte) 34);
    }
    
    public String getPath(){
    	return sPath;
    }

    public boolean getStatus(){
        return bStatus;
    }

    public String getLocation(){
        return sLocation;
    }

    public byte getMessageType() { return mGenericMsgHeader.getMessageType(); }
    public short getSyncID() { return mGenericMsgHeader.getSyncID(); };

    /**
     * Header plus the path field, the only body field sent.
     */
    public int size(){
        int payloadSize =   mGenericMsgHeader.size()
                        +   mPath.size();

        return payloadSize;
    }

    public ByteBuffer serialize(ByteBuffer byteBuffer){

        boolean shouldFlip = (byteBuffer == null);
        int totalPacketSize = size();
        if(byteBuffer == null)
            byteBuffer = allocate(totalPacketSize);

        mGenericMsgHeader.setPacketSize(totalPacketSize);
        mGenericMsgHeader.serialize(byteBuffer);

        this.mPath.serialize(byteBuffer);

        if(shouldFlip) ((Buffer) byteBuffer).flip();

        return byteBuffer;
    }

    public void deserialize(ByteBuffer byteBuffer){
        mGenericMsgHeader.deserialize(byteBuffer);

        // Bounds reading to this message's body as given by the header's packet size.
        int dataSize = mGenericMsgHeader.getPacketSize() - mGenericMsgHeader.size();

        int curDataSize = 0;
        int dataSizeLimit = dataSize;

        while(byteBuffer.hasRemaining() && curDataSize < dataSizeLimit) {

            IpcBuffer buffer = new IpcBuffer();
            buffer.deserialize(byteBuffer);
            curDataSize += buffer.size();

            // Fields may arrive in any order, and a field missing from the reply leaves its
            // default of null or false.
            switch(buffer.getID()){
                case CTDownloadFileIDPath:
                    sPath = buffer.getDataAsString();
                    break;
                case CTDownloadFileIDStatus:
                    bStatus = buffer.getDataAsBool();
                    break;
                case CTDownloadFileIDLocation:
                    sLocation = buffer.getDataAsString();
                    break;
                default:
                    Logger.getInstance().logError(TAG, "UNKNOWN IPCBUFFER");
                	break;
            }
        }
    }
    
    @Override
    public String toString() {
        String fullToString = "";
        // An ack header shows the decoded reply values. Otherwise the outgoing path buffer is
        // formatted with %s, which uses its toString and prints "null" when it is absent.
        if(this.mGenericMsgHeader.getIsAck()){
            fullToString += String.format("%s| Path:[%s] Status:[%b] Location:[%s]", mGenericMsgHeader, sPath, bStatus, sLocation);
        }
        else{
            fullToString += String.format("%s| Url:[%s]", mGenericMsgHeader, mPath);
        }
        return fullToString;
    }
}
