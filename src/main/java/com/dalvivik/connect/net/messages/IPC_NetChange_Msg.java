/*
 * Represents the network-change message, which is sent as a bare header and received with a VPN ID
 * entry. serialize writes only the header, sized by size(). deserialize walks the entries after
 * the header and keeps the VPN ID from the last matching one.
 */
package com.dalvivik.connect.net.messages;

import com.dalvivik.connect.net.messages.common.IIpcMessage;
import com.dalvivik.connect.net.messages.common.IpcBuffer;
import com.dalvivik.connect.net.messages.common.IpcHeader;
import com.dalvivik.connect.net.messages.common.IpcObject;
import com.dalvivik.mobileconnect.logging.Logger;

import java.nio.ByteBuffer;

public class IPC_NetChange_Msg extends IpcObject implements IIpcMessage {
    private static final String TAG = "IPC_NetChange_Msg";

    private static final byte CTTunnelNetChangeIDVPNId = 0x01;

    private IpcHeader mGenericMsgHeader = null;

    /**
     * Stays 0 when no VPN ID entry is received.
     */
    private long mVpnID = 0;

    public IPC_NetChange_Msg() {
        init();
    }

    private void init() {
        mGenericMsgHeader = new IpcHeader((byte) 10);
    }

    // Getter methods
    public long getVpnID() { return mVpnID; }

    // IIpcMessage implementation ...

    public byte getMessageType() { return mGenericMsgHeader.getMessageType(); }
    public short getSyncID() { return mGenericMsgHeader.getSyncID(); }

    /**
     * Counts only the header, matching serialize.
     */
    public int size() {
        int msgSize = mGenericMsgHeader.size();

        return msgSize;
    }

    /**
     * A null buffer is allocated and flipped for reading; a caller's buffer is left positioned
     * after the header.
     */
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

        if (zAllocated) buff.flip();

        return buff;
    }

    public void deserialize(ByteBuffer buff) {
        mGenericMsgHeader.deserialize(buff);

        // Entry bytes still to read; for example, a packet size of 20 with a 12-byte header leaves
        // 8.
        int dataSize = mGenericMsgHeader.getPacketSize() - mGenericMsgHeader.size();
        int idx = 0;
        while (buff.hasRemaining() && idx < dataSize) {
            IpcBuffer ipcBuff = new IpcBuffer();
            ipcBuff.deserialize(buff);
            idx += ipcBuff.size();

            byte id = ipcBuff.getID();
            switch (id) {
                case CTTunnelNetChangeIDVPNId:
                    mVpnID = ipcBuff.getDataAsLong();
                    break;
                // The entry is already consumed, so logging it and moving on keeps the walk
                // aligned.
                default:
                    Logger.getInstance().logError(TAG, "UNKNOWN IPCBUFFER");
                    break;
            } // switch (id)
        } // while (buff.hasRemaining() && idx < dataSize)
    }

    public String toString() {
        String val =  mGenericMsgHeader.toString();
               val += " | VPN ID:[" + mVpnID +"]";

        return val;
    }
}
