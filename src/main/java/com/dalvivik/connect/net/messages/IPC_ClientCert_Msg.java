/*
 * Builds and parses the client-certificate message exchanged over the IPC channel. An incoming
 * message is read by the no-argument constructor followed by deserialize, which fills the CA-list
 * count and then the CA name list. The other two constructors build outgoing replies. Each reply
 * holds a certificate count, an optional concatenated certificate chain and a dialog result, with
 * the header's sync ID copied from the caller. serialize writes the header and then each field in
 * a fixed order, and size must cover exactly those fields because the header records it as the
 * packet length.
 */
package com.dalvivik.connect.net.messages;

import com.dalvivik.connect.net.messages.common.IIpcMessage;
import com.dalvivik.connect.net.messages.common.IpcBuffer;
import com.dalvivik.connect.net.messages.common.IpcHeader;
import com.dalvivik.connect.net.messages.common.IpcObject;
import com.dalvivik.mobileconnect.logging.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class IPC_ClientCert_Msg extends IpcObject implements IIpcMessage {
    private static final String TAG = "IPC_ClientCert_Msg";

    /**
     * Field IDs that tag each IpcBuffer in the body; deserialize switches on them, so incoming IDs
     * must match these values.
     */
    private final static byte CTClientCertIDCaListCount  = 1;
    private final static byte CTClientCertIDCaList       = 2;
    private final static byte CTClientCertIDX509Count    = 3;
    private final static byte CTClientCertIDX509Chain    = 4;
    private final static byte CTClientCertIDDlgResult    = 5;

    private IpcHeader   mGenericMsgHeader = null;

    private byte        mCaListCount    = 0;
    private String[]    mCaList         = null;
    
    private IpcBuffer   mX509Count      = null;
    private IpcBuffer   mX509Chain      = null;
    private IpcBuffer   mDlgResult      = null;

    public IPC_ClientCert_Msg(){
        super();
        init(false);
    }
    
    public byte getCaListCount(){
        return mCaListCount;
    }
    
    public String[] getCaList(){
        return mCaList;
    }
    
    /**
     * Builds a reply with no certificates: the count field holds zero and no chain field exists,
     * so size and serialize skip it.
     */
    public IPC_ClientCert_Msg(long new_dlgResult, short reqSyncID){
        super();
        init(true);

        byte no_cert = 0;
        mX509Count   = new IpcBuffer(no_cert, CTClientCertIDX509Count);  

        mDlgResult   = new IpcBuffer(new_dlgResult, CTClientCertIDDlgResult);  
        mGenericMsgHeader.setSyncID(reqSyncID);
    }

    public IPC_ClientCert_Msg(X509Certificate[] clientChain, long new_dlgResult, short reqSyncID){
        super();
        init(true);
        int certByteCount = 0;
        int certCount = 0;
        // One slot per input certificate. A slot stays null when encoding fails, and both the byte
        // total and certCount then leave that certificate out.
        IpcBuffer[] tempXCertChain = new IpcBuffer[clientChain.length];

        for (int i = 0; i < clientChain.length; i++) {
            try {
                // Each DER encoding is wrapped on its own with ID 0 so its framed size is known
                // before the outer chain buffer is sized.
                tempXCertChain[i]= new IpcBuffer(clientChain[i].getEncoded(), 0);
                certByteCount += tempXCertChain[i].size();
                certCount++;
            } 
            catch (CertificateEncodingException exp) {
                Logger.getInstance().logError(TAG, "Certificate encoding failed: " + exp.getMessage());
            }
        }

        // Only the low 8 bits of the encoded certificate count survive the byte cast.
        this.mX509Count  = new IpcBuffer((byte) certCount, CTClientCertIDX509Count);  

        // Sized from the sum of the wrapped sizes, so the second pass fills it exactly; for
        // example, two certificates wrapping to 900 and 1100 bytes give a 2000-byte chain.
        ByteBuffer chainBuffer = allocate(certByteCount);
        
        for (int i = 0; i < clientChain.length; i++) {
            if (tempXCertChain[i] != null)
                tempXCertChain[i].serialize(chainBuffer);
        }

        // The whole concatenation becomes the data of a single ID 4 field, with the wrapped
        // certificates back to back inside it.
        this.mX509Chain = new IpcBuffer(chainBuffer.array(), CTClientCertIDX509Chain);

        mDlgResult = new IpcBuffer(new_dlgResult, CTClientCertIDDlgResult);  
        mGenericMsgHeader.setSyncID(reqSyncID);
    }
    
    private void init(boolean isAck){
        mGenericMsgHeader = new IpcHeader((byte) 11, isAck);
    }

    public byte getMessageType() { return mGenericMsgHeader.getMessageType(); }
    public short getSyncID() { return mGenericMsgHeader.getSyncID(); };

    /**
     * Count and result are set by both sending constructors; the chain is added only when present,
     * matching what serialize writes.
     */
    public int size(){
        int payloadSize = mGenericMsgHeader.size()
                        + mX509Count.size()
                        + mDlgResult.size();
        
        if(mX509Chain != null)
            payloadSize += mX509Chain.size();

        return payloadSize;
    }
       
    public ByteBuffer serialize(ByteBuffer byteBuffer){
        
        // A buffer allocated here is flipped before return so it is ready to read; a caller's
        // buffer is left at its write position so more data can follow.
        boolean shouldFlip = (byteBuffer == null);
        int totalPacketSize = size();
        if(byteBuffer == null)
            byteBuffer = allocate(totalPacketSize);
        
        // The total, header included, must be stored before the header is written, since the
        // header carries it.
        mGenericMsgHeader.setPacketSize(totalPacketSize);
        mGenericMsgHeader.serialize(byteBuffer);
        
        this.mX509Count.serialize(byteBuffer);
        if(mX509Chain != null)
            mX509Chain.serialize(byteBuffer);
        this.mDlgResult.serialize(byteBuffer);
        
        if(shouldFlip) ((Buffer) byteBuffer).flip();
        
        return byteBuffer;
    }

    public void deserialize(ByteBuffer byteBuffer){
        mGenericMsgHeader.deserialize(byteBuffer);

        // The header's packet size minus the header's own size bounds the body. Reading stops once
        // the consumed field sizes reach that limit or the buffer runs out, so bytes of a
        // following packet are not taken.
        int dataSize = mGenericMsgHeader.getPacketSize() - mGenericMsgHeader.size();

        int curDataSize = 0;
        int dataSizeLimit = dataSize;

        while(byteBuffer.hasRemaining() && curDataSize < dataSizeLimit) {

            IpcBuffer buffer = new IpcBuffer();
            buffer.deserialize(byteBuffer);
            curDataSize += buffer.size();

            switch(buffer.getID()){
                case CTClientCertIDCaListCount: 
                    mCaListCount = buffer.getDataAsByte();
                    break;
                case CTClientCertIDCaList:
                    initCaList(buffer.getDataAsByteArray());
                    break;
                default:
                    // Any other ID is only logged and skipped, including the count, chain and
                    // result IDs this class sends.
                    Logger.getInstance().logError(TAG, "UNKNOWN IPCBUFFER");
                    break;
            }
        }
    }

    /**
     * Relies on the count field arriving before the list field, because the count sizes the array.
     */
    private void initCaList(byte[] source){
        ByteBuffer dataBuffer = allocate(source.length);
        dataBuffer.put(source);
        ((Buffer) dataBuffer).flip();
        
        // Masking reads the count as unsigned, so a count byte of 0xC8 gives 200 entries rather
        // than a negative size.
        mCaList = new String[mCaListCount & 0xFF];
        IpcBuffer buffer = null;
        for(int i = 0 ; i< (mCaListCount & 0xFF); i++){
            buffer = new IpcBuffer();
            buffer.deserialize(dataBuffer);
            mCaList[i] = buffer.getDataAsString();
        }
    }
}
