/*
 * Encodes one routing entry as five IpcBuffer records with IDs 0 to 4, in the fixed order given in
 * the header comment. IpcIffConfig serializes instances of this class into exact-size buffers for
 * its route list, so size must equal the bytes serialize writes. The field constructor must run
 * before size or serialize, which read every member without null checks. deserialize consumes
 * records until no bytes remain and leaves the fields unchanged.
 */
package com.dalvivik.connect.net.messages.common;

import java.nio.ByteBuffer;

/**
 * ******************************************************************************
 * Inner Layer:
 * mType    IpcBuffer
 *    + Data       : byte (TP_AT_IPV4 / TP_AT_IPV6)
 * mDstAddress    IpcBuffer
 *    + Data       : string
 * mGwAddress    IpcBuffer
 *    + Data       : string
 * mPrefix    IpcBuffer
 *    + Data       : int
 * mIffName    IpcBuffer
 *    + Data       : string
 * ******************************************************************************
 */

public class IpcRoute extends IpcObject
{
    private static final String TAG = "IpcRoute"; 
    
    private static final byte CTRouteIDType       = 0;
    private static final byte CTRouteIDDstAddress = 1;
    private static final byte CTRouteIDGwAddress  = 2;
    private static final byte CTRouteIDPrefix     = 3;
    private static final byte CTRouteIDIffName    = 4;
    
    /**
     * Values for the type argument, written as a single byte under ID 0.
     */
    public static final byte TP_AT_IPV4 = 0;
    public static final byte TP_AT_IPV6 = 1;
    
    //IpcRoute members
    private IpcBuffer mType = null;
    private IpcBuffer mDstAddress = null;
    private IpcBuffer mGwAddress = null;
    private IpcBuffer mPrefix = null;
    private IpcBuffer mIffName = null;
    
    public IpcRoute()
    {
    }
    
    /**
     * prefix goes through the int constructor of IpcBuffer, unlike IpcIffAddress, which carries
     * its prefix as a string.
     */
    public IpcRoute(byte type, String dstAddress, String gwAddress, int prefix, String iffName)
    {
        mType = new IpcBuffer(type, CTRouteIDType);
        mDstAddress = new IpcBuffer(dstAddress, CTRouteIDDstAddress);
        mGwAddress = new IpcBuffer(gwAddress, CTRouteIDGwAddress);
        mPrefix = new IpcBuffer(prefix, CTRouteIDPrefix);
        mIffName = new IpcBuffer(iffName, CTRouteIDIffName);
    }
    
    @Override
    public int size()
    {
        return mType.size() + mDstAddress.size() + mGwAddress.size() + mPrefix.size() + mIffName.size();
    }

    @Override
    public ByteBuffer serialize(ByteBuffer buffer)
    {
        boolean bFlipNeeded = false;
        int size = this.size();
                
        
        if (buffer == null)
        {
            buffer = allocate(size);
            bFlipNeeded = true;
        }
        
        // The write order here is the wire layout, and size() sums the same five records.
        mType.serialize(buffer);
        mDstAddress.serialize(buffer);
        mGwAddress.serialize(buffer);
        mPrefix.serialize(buffer);
        mIffName.serialize(buffer);
        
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
