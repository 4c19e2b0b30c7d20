/*
 * Builds the wire form of one network interface's configuration: its name, a primary flag, and
 * four lists (addresses, DNS suffixes, DNS servers and routes), each preceded by a count record.
 * The constructor does all the encoding up front. It turns each list into one IpcBuffer whose
 * payload is the per-element IpcBuffers, each with ID 0, joined end to end. size and serialize
 * then only sum and emit the ten stored records, with IDs 0 to 9. Nested IpcIffAddress and
 * IpcRoute objects are serialized here into exact-size buffers, so their size() must match the
 * bytes they write.
 */
package com.dalvivik.connect.net.messages.common;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class IpcIffConfig extends IpcObject
{
    private static final String TAG = "IpcIffConfig"; 
    
    private static final byte CTIffConfigIDIffName = 0;
    private static final byte CTIffConfigIDIffIsPrimary = 1;
    private static final byte CTIffConfigIDIffAddressCount = 2;
    private static final byte CTIffConfigIDIffAddressList = 3;
    private static final byte CTIffConfigIDDnsSuffixCount = 4;
    private static final byte CTIffConfigIDDnsSuffixList = 5;
    private static final byte CTIffConfigIDDnsServerCount = 6;
    private static final byte CTIffConfigIDDnsServerList = 7;
    private static final byte CTIffConfigIDRouteCount = 8;
    private static final byte CTIffConfigIDRouteList = 9;
    
    //IpcIffConfig members
    private IpcBuffer mIffName = null;
    private IpcBuffer mIffIsPrimary = null;
    private IpcBuffer mIffAddressCount = null;
    private IpcBuffer mIffAddressList = null; // array of IpcIffAddress
    private IpcBuffer mDnsSuffixCount = null;
    private IpcBuffer mDnsSuffixList = null; // array of string
    private IpcBuffer mDnsServerCount = null;
    private IpcBuffer mDnsServerList = null; // array of string
    private IpcBuffer mRouteCount = null;
    private IpcBuffer mRouteList = null; // array of IpcRoute
    
    public IpcIffConfig()
    {
    }
    
    /**
     * Each count drives its loop without regard to the list's length. A count larger than the list
     * makes ArrayList.get throw IndexOutOfBoundsException, and a smaller one leaves the tail of
     * the list out. A negative count makes the array allocation throw NegativeArraySizeException.
     * A count of zero yields an empty payload that is still wrapped with the list's ID.
     */
    public IpcIffConfig(String name, boolean isPrimary,
                        byte addressCount, ArrayList<IpcIffAddress> iffAddressList,
                        byte dnsSuffixCount, ArrayList<String> dnsSuffixList,
                        byte dnsServerCount, ArrayList<String> dnsServerList,
                        int routeCount, ArrayList<IpcRoute> routeList)
    {
        mIffName = new IpcBuffer(name, CTIffConfigIDIffName);
        
        mIffIsPrimary = new IpcBuffer(isPrimary, CTIffConfigIDIffIsPrimary);
        
        mIffAddressCount = new IpcBuffer(addressCount,CTIffConfigIDIffAddressCount);
        IpcBuffer[] ipcaIffAddrList = new IpcBuffer[addressCount];
        
        int size = 0;
        
        for (int nLoop = 0; nLoop < addressCount; nLoop++)
        {
            // The temporary buffer is sized exactly to the address, so array() returns just its
            // serialized bytes whatever position serialize leaves behind.
            ByteBuffer tmpBuffer =  allocate(iffAddressList.get(nLoop).size());
            iffAddressList.get(nLoop).serialize(tmpBuffer);
            
            ipcaIffAddrList[nLoop] = new IpcBuffer(tmpBuffer.array(), (byte) 0);
            size += ipcaIffAddrList[nLoop].size();
        }
        
        // Two passes are needed because the combined buffer is allocated once from the summed
        // sizes. For example, wrapped entries of 40 and 44 bytes give an 84-byte payload, which
        // the second loop fills in list order.
        ByteBuffer buffer = allocate(size);
        
        for (int nLoop = 0; nLoop < addressCount; nLoop++)
        {
            ipcaIffAddrList[nLoop].serialize(buffer);
        }
        mIffAddressList = new IpcBuffer(buffer.array(), CTIffConfigIDIffAddressList);
        
        
        mDnsSuffixCount = new IpcBuffer(dnsSuffixCount, CTIffConfigIDDnsSuffixCount);
        IpcBuffer[] ipcaDnsSuffixList = new IpcBuffer[dnsSuffixCount];
        
        size = 0;
        
        for (int nLoop = 0; nLoop < dnsSuffixCount; nLoop++)
        {
            // DNS strings are wrapped directly as ID-0 records, with no intermediate object or
            // temporary buffer.
            ipcaDnsSuffixList[nLoop] = new IpcBuffer(dnsSuffixList.get(nLoop), (byte) 0);
            size += ipcaDnsSuffixList[nLoop].size();
        }
        
        buffer = allocate(size);
        
        for (int nLoop = 0; nLoop < dnsSuffixCount; nLoop++)
        {
            ipcaDnsSuffixList[nLoop].serialize(buffer);
        }
        mDnsSuffixList = new IpcBuffer(buffer.array(), CTIffConfigIDDnsSuffixList);
        
        
        mDnsServerCount = new IpcBuffer(dnsServerCount, CTIffConfigIDDnsServerCount);
        IpcBuffer[] ipcaDnsServerList = new IpcBuffer[dnsServerCount];
        
        size = 0;
        
        for (int nLoop = 0; nLoop < dnsServerCount; nLoop++)
        {
            ipcaDnsServerList[nLoop] = new IpcBuffer(dnsServerList.get(nLoop), (byte) 0);
            size += ipcaDnsServerList[nLoop].size();
        }
        
        buffer = allocate(size);
        
        for (int nLoop = 0; nLoop < dnsServerCount; nLoop++)
        {
            ipcaDnsServerList[nLoop].serialize(buffer);
        }
        mDnsServerList = new IpcBuffer(buffer.array(), CTIffConfigIDDnsServerList);
        
        
        // Unlike the byte counts above, the route count is an int, so its record uses the int
        // constructor of IpcBuffer.
        mRouteCount = new IpcBuffer(routeCount, CTIffConfigIDRouteCount);
        IpcBuffer[] ipcaRouteList = new IpcBuffer[routeCount];
        
        size = 0;
        
        for (int nLoop = 0; nLoop < routeCount; nLoop++)
        {
            ByteBuffer tmpBuffer =  allocate(routeList.get(nLoop).size());
            routeList.get(nLoop).serialize(tmpBuffer);
            
            ipcaRouteList[nLoop] = new IpcBuffer(tmpBuffer.array(), (byte) 0);
            size += ipcaRouteList[nLoop].size();
        }
        
        buffer = allocate(size);
        
        for (int nLoop = 0; nLoop < routeCount; nLoop++)
        {
            ipcaRouteList[nLoop].serialize(buffer);
        }
        mRouteList = new IpcBuffer(buffer.array(), CTIffConfigIDRouteList);
    }
    
    @Override
    public int size()
    {
        return mIffName.size() + mIffIsPrimary.size() +
               mIffAddressCount.size() + mIffAddressList.size() +
               mDnsSuffixCount.size() + mDnsSuffixList.size() +
               mDnsServerCount.size() + mDnsServerList.size() +
               mRouteCount.size() + mRouteList.size();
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
        
        // Records go out in ID order, each count before its list, and this order must match the
        // order size() sums.
        mIffName.serialize(buffer);
        mIffIsPrimary.serialize(buffer);
        mIffAddressCount.serialize(buffer);
        mIffAddressList.serialize(buffer);
        mDnsSuffixCount.serialize(buffer);
        mDnsSuffixList.serialize(buffer);
        mDnsServerCount.serialize(buffer);
        mDnsServerList.serialize(buffer);
        mRouteCount.serialize(buffer);
        mRouteList.serialize(buffer);
        
        if (bFlipNeeded)
        {
            buffer.flip();
        }
        
        return buffer;
    }

    @Override
    public void deserialize(ByteBuffer buffer)
    {
        // Records are consumed until the buffer is exhausted, and the fields set by the
        // constructor are not changed.
        while(buffer.hasRemaining())
        {
            IpcBuffer ipcBuffer = new IpcBuffer();
            ipcBuffer.deserialize(buffer);
        } 
    }
}
