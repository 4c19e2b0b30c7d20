/*
 * Decodes a personal link item from a stream of tagged IpcBuffer fields into plain values that the
 * getters expose. deserialize reads one nested buffer at a time until the ByteBuffer is empty and
 * dispatches on its ID. The parameter list arrives as one byte array of further nested buffers,
 * which initLinkParams unpacks. A field whose ID never appears keeps its default, and a repeated
 * ID overwrites the earlier value. The parameter count must be read before the parameter list,
 * because initLinkParams sizes its array from mNoOfParams at the moment it runs.
 */
package com.dalvivik.connect.net.messages.common;

import com.dalvivik.mobileconnect.logging.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class IpcPersonalLinkItem extends IpcObject {
	
	private static final String TAG = "IpcPersonalLinkItem";
	
	//Personal link item field IDs
    private static final byte CTPersonalLinkItemIDType = 1;
    private static final byte CTPersonalLinkItemIDTitle = 2;
    private static final byte CTPersonalLinkItemIDDesc = 3;
    private static final byte CTPersonalLinkItemIDUrl = 4;
    private static final byte CTPersonalLinkItemIDID = 5;
    private static final byte CTPersonalLinkItemIDParamCount = 6;
    private static final byte CTPersonalLinkItemIDParamList = 7;
    
    private byte mLinkType = 0;
    private String mTitle = null;
    private String mDesc = null;
    private String mURL = null;
    private String mLinkID = null;
    private byte mNoOfParams = 0;
    private String[] mParams = null;

        
    /** Class Accessor Methods **/
    public byte getLinkType() {
		return mLinkType;
	}
    
	public String getTitle() {
		return mTitle;
	}
		
	public String getDescription() {
		return mDesc;
	}
	
	public String getURL() {
		return mURL;
	}
	
	public String getLinkID() {
		return mLinkID;
	}
	
	public byte getNoOfParams() {
		return mNoOfParams;
	}
	
	public String[] getParams() {
		return mParams;
	}
	
    /**
     * Serialize object into a ByteBuffer
     * @return byte buffer
     */
	@Override
    public ByteBuffer serialize(ByteBuffer buffer) {
        boolean is_release = false;
        // When no buffer is passed, one is allocated from size() and flipped before it is
        // returned, so the caller can read it from the start. A buffer passed in is returned at
        // its current position without a flip.
        if (buffer == null) {
            int size = this.size();
            buffer = allocate(size);
            is_release = true;
        }

        if (is_release) ((Buffer) buffer).flip();

        return buffer;
    }
    
	@Override
    public int size() {
        int total_size = 0;
        
        return total_size;
    }
	    
    @Override
    public void deserialize(ByteBuffer buffer) {
        // Each pass consumes one whole nested buffer, and the loop stops only when no bytes
        // remain. The caller must therefore pass a buffer whose limit ends at this item's last
        // byte, or the following data is parsed as more fields.
        while (buffer.hasRemaining()) {
            IpcBuffer ipc_buffer = new IpcBuffer();
            ipc_buffer.deserialize(buffer);
            switch (ipc_buffer.getID()) {
                case CTPersonalLinkItemIDType:
                	mLinkType = ipc_buffer.getDataAsByte();
                    break;
                case CTPersonalLinkItemIDTitle:
                	mTitle = ipc_buffer.getDataAsString();
                    break;
                case CTPersonalLinkItemIDDesc:
                	mDesc = ipc_buffer.getDataAsString();
                    break;
                case CTPersonalLinkItemIDUrl:
                	mURL = ipc_buffer.getDataAsString();
                    break;
                case CTPersonalLinkItemIDID:
                	mLinkID = ipc_buffer.getDataAsString();
                    break;
                case CTPersonalLinkItemIDParamCount:
                	mNoOfParams = ipc_buffer.getDataAsByte();
                    break;
                // The count seen so far decides how many strings are read. If the list arrives
                // before the count field, mNoOfParams is still 0 by default, so the result is an
                // empty array.
                case CTPersonalLinkItemIDParamList:
                	initLinkParams(ipc_buffer.getDataAsByteArray());
                    break;
                // The unknown buffer has already been consumed by deserialize, so parsing goes on
                // with the next field.
                default: 
                	Logger.getInstance().logError(TAG, "UNKNOWN IPCBUFFER");
                	break;
            }
        }
    }
    
    /**
     * Parses embedded list of link params and initializes the current instance.
     * @param data serialized list of param buffers
     */
    private void initLinkParams(byte[] data) {
    	// Copies the bytes into a fresh buffer and flips it, so reading starts at position 0 and
    	// stops at data.length.
    	ByteBuffer buffer = allocate(data.length);
    	buffer.put(data);
    	((Buffer) buffer).flip();
    	
    	// The array length comes from the count field, not the data. For example, a count of 3
    	// reads exactly three nested buffers and leaves any further bytes unread. The count byte
    	// is read unsigned.
    	mParams = new String[mNoOfParams & 0xFF];
    	
    	for (int i = 0; i < (mNoOfParams & 0xFF); i++) {
    		IpcBuffer ipc_buffer = new IpcBuffer();
    		ipc_buffer.deserialize(buffer);	
    		mParams[i] = ipc_buffer.getDataAsString(); 
    	}
    }
    	        
    @Override
    public String toString() {
        // Arrays.toString prints "null" when no parameter list has been parsed.
        return "LinkType:[" + mLinkType + "] " +
        	"Title:[" + mTitle + "] " +
        	"Desc:[" + mDesc + "] " +
        	"URL:[" + mURL + "] " +
        	"LinkID:[" + mLinkID + "] " +
        	"Params:[" + Arrays.toString(mParams) + "]";
    }
}
