/*
 * Carries a login realm name together with its default and hidden attribute flags in one
 * IpcBuffer, whose ID byte holds the flags rather than a field tag. The three-argument constructor
 * builds that buffer for sending, and deserialize fills the name and attribute fields that the
 * getters read. The two paths fill different fields, so a constructed item returns null from
 * getRealmName and false from isDefault and isHidden. size and serialize use mRealmName, which
 * only the three-argument constructor or deserialize sets.
 */
package com.dalvivik.connect.net.messages.common;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class IpcRealmItem extends IpcObject {
	
	private static final byte CTLoginGroupDefault = (byte)0x01;
    private static final byte CTLoginGroupHidden = (byte)0x02;
    
    private IpcBuffer mRealmName = null; 
    private String sRealmName = null;
    private byte bAttributes = 0;
    
    public IpcRealmItem() {
    }

    public IpcRealmItem(String name, boolean isDefault, boolean isHidden) {
    	// The flags combine by OR. For example, default and hidden both true give 0x01|0x02 =
    	// 0x03.
    	int hidden_flag = (isHidden)?CTLoginGroupHidden:0;

    	int default_flag = (isDefault)?CTLoginGroupDefault:0;

    	//The attribute flags are carried in the buffer ID
    	mRealmName = new IpcBuffer(name, default_flag|hidden_flag);
    }
    	
    public String getRealmName() {
        return sRealmName;
    }
    
    public boolean isDefault() {
        // Each check masks a single bit, so both can hold at once. For example, attributes 0x03
        // make isDefault and isHidden both true.
        return (bAttributes&CTLoginGroupDefault) == CTLoginGroupDefault;
    }
    
    public boolean isHidden() {
        return (bAttributes&CTLoginGroupHidden) == CTLoginGroupHidden;
    }
    
    /**
     * Get packet size (size member only)
     */
    @Override
    public int size() {
        return mRealmName.size();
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
           	
        mRealmName.serialize(buffer);
        
        if (is_release) ((Buffer) buffer).flip();
        
        return buffer;
    }
    
    //Read realm name and attributes (attributes are the buffer ID)
    @Override
    public void deserialize(ByteBuffer buffer) {
          	
    	// A new buffer replaces any earlier one. After a call, serialize writes back exactly the
    	// realm buffer that was read, flags included.
    	mRealmName = new IpcBuffer();
    	mRealmName.deserialize(buffer); 
    	sRealmName = mRealmName.getDataAsString();
    	bAttributes = mRealmName.getID();
	}
}
