/*
 * Models an SI item exchanged as a sequence of tagged IpcBuffer fields, keeping separate state for
 * sending and for receiving. The eight-argument constructor wraps each value in an IpcBuffer
 * tagged with its field ID. It also packs the result strings as nested buffers into one byte
 * array. size and serialize work only on these m-prefixed buffers. deserialize instead reads
 * tagged buffers into the plain b- and s-prefixed fields that the getters return. An instance
 * built by the constructor therefore reports default values from its getters, and serialize relies
 * on buffers that only the constructor sets.
 */
package com.dalvivik.connect.net.messages.common;

import com.dalvivik.mobileconnect.logging.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class IpcSiItem extends IpcObject {
	
	private static final String TAG = "IpcSiItem";
    
    //SI item field IDs
    private static final byte CTSiItemLiteralType = 1;
    private static final byte CTSiItemLiteral = 2;
    private static final byte CTSiItemID = 3;
    private static final byte CTSiItemParam = 4;
    private static final byte CTSiItemFound = 5;
    private static final byte CTSiItemEvaluated = 6;
    private static final byte CTSiItemResultCount = 7;
    private static final byte CTSiItemResultList = 8;

    private IpcBuffer mLiteralType = null;
    private IpcBuffer mLiteral = null;
    private IpcBuffer mID = null;
    private IpcBuffer mParam = null;
    private IpcBuffer mFound = null;
    private IpcBuffer mEvaluated = null;
    private IpcBuffer mResultCount = null;
    private IpcBuffer mResultList = null;
    
    private byte bLiteralType = 0;
    private String sLiteral = null;
    private String sID = null;
    private String sParam = null;
    private boolean bFound = false;
    private boolean bEvaluated = false;
    private byte bResultCount = 0;
    private String[] sResultList = null;
    
    public IpcSiItem() {
    }

    public IpcSiItem(byte literalType, String literal, String id, String param, boolean found, boolean evaluated, byte resultCount, String[] resultList) {
        mLiteralType = new IpcBuffer(literalType, CTSiItemLiteralType);
        mLiteral = new IpcBuffer(literal, CTSiItemLiteral);
        mID = new IpcBuffer(id, CTSiItemID);
        mParam = new IpcBuffer(param, CTSiItemParam);
        mFound = new IpcBuffer(found, CTSiItemFound);
        mEvaluated = new IpcBuffer(evaluated, CTSiItemEvaluated);
        mResultCount = new IpcBuffer(resultCount, CTSiItemResultCount);
        
        // Each result string becomes a nested buffer with ID 0. Their sizes are summed first, so
        // the packing buffer is allocated for exactly the bytes written next.
        int list_size = 0;
        // resultCount is used as a signed byte here, so it must be between 0 and 127. resultList
        // must hold at least that many strings.
        IpcBuffer[] result_list_buffers = new IpcBuffer[resultCount];
        for (int j = 0; j < resultCount; j++) {
        	result_list_buffers[j] = new IpcBuffer(resultList[j], 0);
        	list_size += result_list_buffers[j].size();
        }
        
        // The nested buffers are written back to back in list order. The receiving initResultList
        // reads them back the same way, one after another.
        ByteBuffer buffer = allocate(list_size);
        for (int j = 0; j < resultCount; j++)
        	result_list_buffers[j].serialize(buffer);
        
        mResultList = new IpcBuffer(buffer.array(),	CTSiItemResultList);
    }
    	
    public byte getLiteralType() {
        return bLiteralType;
    }

    public String getLiteral() {
        return sLiteral;
    }

    public String getID() {
        return sID;
    }

    public String getParam() {
        return sParam;
    }

    public boolean isFound() {
        return bFound;
    }
    
    public boolean isEvaluated() {
        return bEvaluated;
    }
    
    public byte getResultCount() {
        return bResultCount;
    }

    public String[] getResultList() {
        return sResultList;
    }

    /**
     * Get packet size (size member only)
     */
    @Override
    public int size() {
        // Covers the same eight buffers that serialize writes, so a buffer allocated from this
        // value is filled exactly.
        return mLiteralType.size() +
                mLiteral.size() +
                mID.size() +
                mParam.size() +
                mFound.size() +
                mEvaluated.size() +
                mResultCount.size() +
                mResultList.size();
    }
    
    /**
     * Serialize object into a ByteBuffer
     * @return byte buffer
     */
    @Override
    public ByteBuffer serialize(ByteBuffer buffer) {	
    	boolean is_release = false;
        if (buffer == null) {
            int size = this.size();
            buffer = allocate(size);
            is_release = true;
        }
           	
        // The result count is written before the result list. This matters because the receiving
        // deserialize sizes the list from whatever count it has already read.
        mLiteralType.serialize(buffer);
        mLiteral.serialize(buffer);
        mID.serialize(buffer);
        mParam.serialize(buffer);
        mFound.serialize(buffer);
        mEvaluated.serialize(buffer);
        mResultCount.serialize(buffer);
        mResultList.serialize(buffer);
        
        if (is_release) ((Buffer) buffer).flip();
        
        return buffer;
    }
    
    //Read SI item fields from the buffer
    @Override
    public void deserialize(ByteBuffer buffer) {
    	// Each pass consumes one whole nested buffer until none remain, so the buffer's limit must
    	// end at this item's last byte. A repeated ID overwrites the earlier value.
    	while (buffer.hasRemaining()) {   
            IpcBuffer ipc_buffer = new IpcBuffer();
            ipc_buffer.deserialize(buffer);
        
            switch (ipc_buffer.getID()) {
                case CTSiItemLiteralType:
                	bLiteralType = ipc_buffer.getDataAsByte();
                    break;
                case CTSiItemLiteral:
                	sLiteral = ipc_buffer.getDataAsString();
                    break;
                case CTSiItemID:
                	sID = ipc_buffer.getDataAsString();
                    break;
                case CTSiItemParam:
                	sParam = ipc_buffer.getDataAsString();
                    break;
                case CTSiItemFound:
                	bFound = ipc_buffer.getDataAsBool();
                    break;
                case CTSiItemEvaluated:
                	bEvaluated = ipc_buffer.getDataAsBool();
                    break;
                case CTSiItemResultCount:
                	bResultCount = ipc_buffer.getDataAsByte();
                    break;
                // If the list arrives before the count, bResultCount is still 0 by default and the
                // list comes out empty.
                case CTSiItemResultList:
                	initResultList(ipc_buffer.getDataAsByteArray());
                    break;
               // The unknown buffer is already consumed, so parsing continues with the next field.
               default: 
            	   Logger.getInstance().logError(TAG, "UNKNOWN IPCBUFFER");
            	   break;
            }
    	}
    }
    
    private void initResultList(byte[] data) {
    	// Copies the bytes into a fresh buffer and flips it, so nested buffers are read from
    	// position 0 up to data.length.
    	ByteBuffer buffer = allocate(data.length);
    	buffer.put(data);
    	((Buffer) buffer).flip();
    	
    	// The length comes from the count field, read unsigned. Extra nested buffers are left
    	// unread.
    	sResultList = new String[bResultCount & 0xFF];
    	
    	for (int i = 0; i < (bResultCount & 0xFF); i++) {
    		IpcBuffer ipc_buffer = new IpcBuffer();
    		ipc_buffer.deserialize(buffer);	
    		sResultList[i] = ipc_buffer.getDataAsString(); 
    	}
    }
    
    @Override
    public String toString() {
        // Arrays.toString prints "null" when no result list has been parsed.
        return "Literal Type=[" + bLiteralType + "] " +
        	"Literal=[" + sLiteral + "] " +
        	"ID=[" + sID + "] " +
        	"Param=[" + sParam + "] " +
        	"Found=[" + bFound + "] " + 
        	"Evaluated=[" + bEvaluated + "] " +
        	"Result Count=[" + bResultCount + "] " +
        	"Result List=" + Arrays.toString(sResultList);
    }
}
