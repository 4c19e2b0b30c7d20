/*
 * Wraps the configuration of several network interfaces for transfer. The first record (ID 0)
 * holds the interface count. The second (ID 1) has a payload made of every IpcIffConfig
 * serialized, each wrapped as an ID-0 IpcBuffer, joined end to end. Either the field constructor
 * or a deserialize that reads both records must come before size or serialize, which read the two
 * members without null checks.
 */
package com.dalvivik.connect.net.messages.common;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * ******************************************************************************
 * Inner Layer:
 * mIffCount    IpcBuffer
 *    + Data       : byte
 * mIffConfig(repeatable)
 *    + Data       : serialized IpcIffConfig object
 * ******************************************************************************
 */

public class IpcLocalNetwork extends IpcObject
{
    private static final String TAG = "IpcLocalNetwork"; 
    
    private static final byte CTLocalNetworkIDIffCount = 0;
    private static final byte CTLocalNetworkIDIffConfig = 1;
        
    
    //IpcLocalNetwork members
    private IpcBuffer mIffCount = null;
    private IpcBuffer mIffConfig = null; // array of IpcIffConfig
    
    public IpcLocalNetwork()
    {
    }
    
    /**
     * count must lie between 0 and iffConfigList.size(), otherwise the loops throw. Each config is
     * serialized into a buffer sized by its own size(), so array() holds exactly its bytes.
     */
    public IpcLocalNetwork(byte count, ArrayList<IpcIffConfig> iffConfigList)
    {
        mIffCount = new IpcBuffer(count, CTLocalNetworkIDIffCount);
        IpcBuffer[] ipcaIffConfig = new IpcBuffer[count];
        
        int size = 0;
        
        for (int nLoop = 0; nLoop < count; nLoop++)
        {
            ByteBuffer tmpBuffer =  allocate(iffConfigList.get(nLoop).size());
            iffConfigList.get(nLoop).serialize(tmpBuffer);
            
            ipcaIffConfig[nLoop] = new IpcBuffer(tmpBuffer.array(), (byte) 0);
            size += ipcaIffConfig[nLoop].size();
        }
        
        ByteBuffer buffer = allocate(size);
        
        for (int nLoop = 0; nLoop < count; nLoop++)
        {
            ipcaIffConfig[nLoop].serialize(buffer);
        }
        mIffConfig = new IpcBuffer(buffer.array(), CTLocalNetworkIDIffConfig);
    }
    
    @Override
    public int size()
    {
        return mIffCount.size() + mIffConfig.size();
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
        
        mIffCount.serialize(buffer);
        mIffConfig.serialize(buffer);
        
        if (bFlipNeeded)
        {
            buffer.flip();
        }
        
        return buffer;
    }

    @Override
    public void deserialize(ByteBuffer buffer)
    {
        // Records are assigned by position, not by ID: the first becomes the count and the second
        // the config list. Any later records are read and dropped, so the sender must keep that
        // order.
        while(buffer.hasRemaining())
        {
            IpcBuffer ipcBuffer = new IpcBuffer();
            ipcBuffer.deserialize(buffer);
            if (mIffCount == null)
            {
                mIffCount = ipcBuffer;
            }
            else if (mIffConfig == null)
            {
                mIffConfig = ipcBuffer;
            }
        } 
        
    }
}
