/*
 * Builds the restart-tunnel message: a header plus an optional entry wrapping an encoded
 * IpcLocalNetwork. Call setLocalNetworkConfig before size or serialize to include the entry;
 * without it the message is a bare header.
 */
package com.dalvivik.connect.net.messages;

import com.dalvivik.connect.net.messages.common.IIpcMessage;
import com.dalvivik.connect.net.messages.common.IpcBuffer;
import com.dalvivik.connect.net.messages.common.IpcHeader;
import com.dalvivik.connect.net.messages.common.IpcLocalNetwork;
import com.dalvivik.connect.net.messages.common.IpcObject;

import java.nio.ByteBuffer;

public class IPC_ReStart_Tunnel_Msg extends IpcObject implements IIpcMessage {

    private static final byte CTReStartTunnelIDLocalNetworkConfig = 0x01;

    private IpcHeader mGenericMsgHeader = null;

    private IpcBuffer mLocalNetworkConfig = null;

    public IPC_ReStart_Tunnel_Msg() {
        init();
    }

    /**
     * Encodes the config into a scratch buffer sized by its own size() and wraps that buffer's
     * backing array as entry data. The entry therefore holds the bytes as encoded now, and later
     * changes to localCfg do not reach it.
     */
    public void setLocalNetworkConfig(IpcLocalNetwork localCfg) {
        ByteBuffer tmp = allocate(localCfg.size());
        localCfg.serialize(tmp);
        mLocalNetworkConfig = new IpcBuffer(tmp.array(), CTReStartTunnelIDLocalNetworkConfig);
    }

    private void init() {
        mGenericMsgHeader = new IpcHeader((byte) 7);
    }

    // IIpcMessage implementation ...

    public byte getMessageType() { return mGenericMsgHeader.getMessageType(); }
    public short getSyncID() { return mGenericMsgHeader.getSyncID(); }

    public int size() {
        int msgSize = mGenericMsgHeader.size();
        if (mLocalNetworkConfig != null) msgSize += mLocalNetworkConfig.size();

        return msgSize;
    }

    public ByteBuffer serialize(ByteBuffer buff )  {
        boolean zAllocated = false;

        int msgSize = size();
        if (buff == null) {
            buff = allocate(msgSize);
            zAllocated = true;
        }

        // Serialize the generic msg header ...
        mGenericMsgHeader.setPacketSize(msgSize);
        mGenericMsgHeader.serialize(buff);

        // Serialize the Local Network Config ...
        if (mLocalNetworkConfig != null) mLocalNetworkConfig.serialize(buff);

        if (zAllocated) buff.flip();

        return buff;
    }

    /**
     * Reads and drops entries until the buffer is empty, with no packet-size bound, so the buffer
     * should end where this message ends.
     */
    public void deserialize(ByteBuffer buff) {
        mGenericMsgHeader.deserialize(buff);

        while (buff.hasRemaining()) {
            IpcBuffer ipcBuff = new IpcBuffer();
            ipcBuff.deserialize(buff);
        }
    }

    /**
     * Shows only the header; the config entry is not printed.
     */
    public String toString() {
        String val =  mGenericMsgHeader.toString();

        return val;
    }
}
