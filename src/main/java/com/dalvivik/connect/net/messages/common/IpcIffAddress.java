/*
 * Packs one interface address (IP, gateway and prefix strings) into three tagged IpcBuffer records
 * with IDs 0, 1 and 2, written in that order. The field constructor must run before size or
 * serialize, because both read all three members without null checks. deserialize reads records
 * one after another until no bytes remain and leaves the fields as they are.
 */
package com.dalvivik.connect.net.messages.common;

import java.nio.ByteBuffer;

/**
 * ******************************************************************************
 * Inner Layer:
 * mIpAddress     IpcBuffer
 *    + Data       : string
 * mGwAddress
 *    + Data       : string
 * mPrefix  
 *    + Data       : string
 * ******************************************************************************
 */

public class IpcIffAddress extends IpcObject
{
    private static final String TAG = "IpcIffAddress"; 
    
    private static final byte CTIffAddressIDIp   = 0;
    private static final byte CTIffAddressIDGw = 1;
    private static final byte CTIffAddressIDPrefix = 2;
    
    private IpcBuffer mIp = null;
    private IpcBuffer mGw = null;
    private IpcBuffer mPrefix = null;    
    
    public IpcIffAddress()
    {
    }
    
    public IpcIffAddress(String ipAddress, String gwAddress, String prefix)
    {
        mIp = new IpcBuffer (ipAddress, CTIffAddressIDIp);
        mGw = new IpcBuffer (gwAddress, CTIffAddressIDGw);
        mPrefix = new IpcBuffer (prefix, CTIffAddressIDPrefix);
    }
    
    @Override
    public int size()
    {
        return mIp.size() + mGw.size() + mPrefix.size();
    }

    @Override
    public ByteBuffer serialize(ByteBuffer buffer)
    {
        // With a null argument, a buffer of exactly size() bytes is allocated and then flipped, so
        // the caller can read it at once. A supplied buffer is written from its current position
        // and is not flipped, so a parent can append several children to one buffer.
        boolean bFlipNeeded = false;
        int size = this.size();
                
        
        if (buffer == null)
        {
            buffer = allocate(size);
            bFlipNeeded = true;
        }
        
        mIp.serialize(buffer);
        mGw.serialize(buffer);
        mPrefix.serialize(buffer);
        
        if (bFlipNeeded)
        {
            buffer.flip();
        }
        
        return buffer;
    }

    @Override
    public void deserialize(ByteBuffer buffer)
    {
        while(buffer.hasRemaining())
        {
            IpcBuffer ipcBuffer = new IpcBuffer();
            ipcBuffer.deserialize(buffer);
        } 
    }
}
