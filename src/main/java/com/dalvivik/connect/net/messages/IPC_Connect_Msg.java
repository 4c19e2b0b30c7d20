/*
 * Builds a connect request. The full constructor wraps the server, user agent, three disable flags
 * and an optional serialized proxy configuration into tagged IpcBuffer entries. serialize writes
 * them after the header in a fixed order, and size() sums the same entries so the packet size
 * placed in the header equals the bytes written. deserialize reads only the header, so a received
 * message yields a header with no payload fields.
 */
package com.dalvivik.connect.net.messages;

import com.dalvivik.connect.net.messages.common.IIpcMessage;
import com.dalvivik.connect.net.messages.common.IpcBuffer;
import com.dalvivik.connect.net.messages.common.IpcHeader;
import com.dalvivik.connect.net.messages.common.IpcObject;
import com.dalvivik.connect.net.messages.common.IpcProxyConfig;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class IPC_Connect_Msg extends IpcObject implements IIpcMessage {

    //
    // Constants
    //
    
    /*
     * IPC Connect Message
     * 
     *   +-------------+-------------+-------------+-------------+
     *   | IPC Header                                            |
     *   +-------------+-------------+-------------+-------------+
     *   | IPC Buffer. ID: VPN Server(0x01) Data: str            |
     *   +-------------+-------------+-------------+-------------+
     *   | IPC Buffer. ID: VPN UserAgent(0x02) Data: str         |
     *   +-------------+-------------+-------------+-------------+
     *   | IPC Buffer. ID: Disable Esp(0x03) Data: byte          |
     *   +-------------+-------------+-------------+-------------+
     *   | IPC Buffer. ID: Disable Compression(0x04) Data: byte  |
     *   +-------------+-------------+-------------+-------------+
     *   | IPC Buffer. ID: Disable Proxy(0x05)  Data: byte       |
     *   +-------------+-------------+-------------+-------------+
     *   | IPC Buffer. ID: Proxy Config(0x06) Data: bin          |
     *   +-------------+-------------+-------------+-------------+
     */
    private static final byte       CTConnectIDVpnServer                        = 1;
    private static final byte       CTConnectIDVpnUserAgent                     = 2;
    private static final byte       CTConnectIDDisableEsp                       = 3;
    private static final byte       CTConnectIDDisableZ                         = 4;
    private static final byte       CTConnectIDDisableProxy                     = 5;
    private static final byte       CTConnectIDProxyConfig                      = 6;
    
    //
    // Class Members
    //
    private IpcHeader               mGenericMsgHeader                           = null;
    /**
     * All six stay null with the no-argument constructor, so size and serialize need the full
     * constructor; only mProxyConfig may be null after it.
     */
    private IpcBuffer               mVpnServer                                  = null;
    private IpcBuffer               mVpnUserAgent                               = null;
    private IpcBuffer               mDisableEsp                                 = null;
    private IpcBuffer               mDisableZ                                   = null;
    private IpcBuffer               mDisableProxy                               = null;
    private IpcBuffer               mProxyConfig                                = null;
    
    public IPC_Connect_Msg() { 
        init();
    }
    
    public IPC_Connect_Msg(String   vpnServer, 
                           String   vpnUserAgent, 
                           boolean  disableESP, 
                           boolean  disableZ, 
                           boolean  disableProxy,
                           IpcProxyConfig proxyConfig) {
        init();
        mVpnServer      = new IpcBuffer(vpnServer, CTConnectIDVpnServer);
        mVpnUserAgent   = new IpcBuffer(vpnUserAgent, CTConnectIDVpnUserAgent);
        mDisableEsp     = new IpcBuffer(disableESP, CTConnectIDDisableEsp);
        mDisableZ       = new IpcBuffer(disableZ, CTConnectIDDisableZ);
        mDisableProxy   = new IpcBuffer(disableProxy, CTConnectIDDisableProxy);
        // A null proxyConfig leaves mProxyConfig null, and the entry is then left out of size and
        // serialize. Otherwise the config is serialized into a buffer sized by its own size(), and
        // that buffer's backing array becomes the entry's data.
        if (proxyConfig != null) {
            ByteBuffer pcData = IpcObject.allocate(proxyConfig.size());
            proxyConfig.serialize(pcData);
            mProxyConfig    = new IpcBuffer(pcData.array(), CTConnectIDProxyConfig);
        }
    }  
    
    private void init() {
        mGenericMsgHeader = new IpcHeader((byte) 3);
    }
        
    @Override
    public byte getMessageType() {
        return (mGenericMsgHeader.getMessageType());
    }
    
    @Override
    public short getSyncID() {
        return (mGenericMsgHeader.getSyncID());
    }
    
    @Override
    public int size() {
        int size = (mGenericMsgHeader.size() +
                    mVpnServer.size() +
                    mVpnUserAgent.size() +
                    mDisableEsp.size() + 
                    mDisableZ.size() +
                    mDisableProxy.size());
        // Adding the proxy entry only when it exists keeps this total equal to what serialize
        // writes.
        if (mProxyConfig != null ) size += mProxyConfig.size();
        return (size);
    }
    
    @Override
    public ByteBuffer serialize(ByteBuffer byteBuffer) {
        ByteBuffer  buffer  = byteBuffer;
        boolean     flip    = false;
        int         size    = size();
        
        // With no caller buffer, one is allocated from size() and flipped at the end for reading.
        // A caller's buffer receives the bytes at its current position and is not flipped.
        if (buffer == null) {
            buffer = allocate(size);
            flip = true;
        }
        
        // set packet size in header
        mGenericMsgHeader.setPacketSize(size);
        
        // The header, carrying the total size, comes first; the entries then follow in the order
        // of the layout above.
        mGenericMsgHeader.serialize(buffer);
        mVpnServer.serialize(buffer);
        mVpnUserAgent.serialize(buffer);
        mDisableEsp.serialize(buffer);    
        mDisableZ.serialize(buffer);   
        mDisableProxy.serialize(buffer);  
        if (mProxyConfig != null) mProxyConfig.serialize(buffer);
        if (flip) {
            ((Buffer) buffer).flip();            
        }
        
        return(buffer);
    }
    
    @Override
    public void deserialize(ByteBuffer byteBuffer) {
        // Only the header is read; the payload fields keep whatever the instance already held,
        // which is null for the no-argument constructor.
        mGenericMsgHeader.deserialize(byteBuffer);
        
        // ACK client connect message
    }

    @Override
    public String toString() {
        // An ack prints only the header. Otherwise every entry is printed, with null for an absent
        // proxy config.
        if (mGenericMsgHeader.getIsAck()) {
            return (mGenericMsgHeader.toString());
        } else {
            return (mGenericMsgHeader.toString()            + " | "     +
                "VPN Server:["         + mVpnServer        + "] "   +
                "VPN UserAgent:["      + mVpnUserAgent     + "] "   +
                "Disable ESP:["        + mDisableEsp       + "] "   +
                "Disable Compression:["+ mDisableZ         + "] "   +
                "Disable Proxy:["      + mDisableProxy     + "] "   +
                "Proxy Config:["       + mProxyConfig      + "]");

        }
    }    
}
