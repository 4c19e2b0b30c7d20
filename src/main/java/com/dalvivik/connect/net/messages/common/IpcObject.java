package com.dalvivik.connect.net.messages.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class IpcObject 
{
    // Get the size of the serialized buffer in bytes
    public abstract int size();
    
    // Serialize the object into a byte buffer
    public abstract ByteBuffer serialize(ByteBuffer buffer);
    
    public abstract void deserialize(ByteBuffer buffer);
    
    /**
     * Uses the platform's native byte order rather than ByteBuffer's big-endian default; every
     * serialized object shares it.
     */
    public static ByteBuffer allocate(int size)
    {
        ByteBuffer buf = ByteBuffer.allocate(size);
        buf.order(ByteOrder.nativeOrder());
        
        return buf;
    }
}
