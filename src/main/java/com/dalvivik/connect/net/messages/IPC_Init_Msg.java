/*
 * Builds and reads the IPC init message. Outgoing, it writes a header, a required log-level entry
 * and optional clear-logs and OS-version entries. Incoming, it decodes a VPN version, VPN ID, log
 * file path and process ID from tagged entries. The two directions use separate tags, 1 to 3 for
 * sending and 4 to 7 for receiving, so deserialize never restores the request fields. The header's
 * ack flag decides which set toString prints.
 */
package com.dalvivik.connect.net.messages;

import com.dalvivik.connect.net.messages.common.IIpcMessage;
import com.dalvivik.connect.net.messages.common.IpcBuffer;
import com.dalvivik.connect.net.messages.common.IpcHeader;
import com.dalvivik.connect.net.messages.common.IpcObject;
import com.dalvivik.mobileconnect.logging.Logger;

import java.nio.ByteBuffer;

public class IPC_Init_Msg extends IpcObject implements IIpcMessage {

    /**
     * Tags 1 to 3 are only written and tags 4 to 7 only read; a received entry tagged 1 to 3 falls
     * to the unknown branch.
     */
    private static final byte CTInitIDLogLevel    = 0x01;
    private static final byte CTInitIDClearLogs   = 0x02;
    private static final byte CTInitIDOSVersion   = 0x03;
    private static final byte CTInitIDVpnVersion  = 0x04;
    private static final byte CTInitIDVpnID       = 0x05;
    private static final byte CTInitIDVpnLogFile  = 0x06;
    private static final byte CTInitIDPid         = 0x07;

    private static final String TAG = "IPC_Init_Msg";

    private IpcHeader mGenericMsgHeader = null;

    /**
     * Request values are held already wrapped as IpcBuffers, and reply values as plain decoded
     * values.
     */
    private IpcBuffer mLogLevel         = null;
    private IpcBuffer mClearLogs        = null;
    private IpcBuffer mOSVersion        = null;
    private String    mVpnVersion       = null;
    private long      mVpnID            = 0;
    private String    mVpnLogFile       = null;
    private long      mPid              = 0;

    /**
     * Leaves mLogLevel null, which suits deserialize; size and serialize need one of the
     * constructors that sets it.
     */
    public IPC_Init_Msg() {
        init();
    }

    public IPC_Init_Msg(byte logLevel) {
        init();
        mLogLevel = new IpcBuffer(logLevel,CTInitIDLogLevel);
    }

    public IPC_Init_Msg(byte logLevel, String OSVersion) {
        init();
        mLogLevel = new IpcBuffer(logLevel,CTInitIDLogLevel);
        mOSVersion = new IpcBuffer(OSVersion,CTInitIDOSVersion);
    }

    public IPC_Init_Msg(byte logLevel, boolean clearLogs, String OSVersion) {
        init();
        mLogLevel = new IpcBuffer(logLevel,CTInitIDLogLevel);
        mClearLogs = new IpcBuffer(clearLogs,CTInitIDClearLogs);
        mOSVersion = new IpcBuffer(OSVersion,CTInitIDOSVersion);
    }

    private void init() {
       mGenericMsgHeader = new IpcHeader((byte) 1);
    }

    // Getter methods used on ACK Message
    public String getVpnVersion() { return mVpnVersion; }
    public long getVpnID() { return mVpnID; }
    public String getVpnLogFile() { return mVpnLogFile; }
    public long getPid() { return mPid; }

    // IIpcMessage implementation ...

    public byte getMessageType() { return mGenericMsgHeader.getMessageType(); }
    public short getSyncID() { return mGenericMsgHeader.getSyncID(); }

    public int size() {
        // The log level is counted without a null check, so it is required, while the optional
        // entries add their size only when set.
        int msgSize = mGenericMsgHeader.size() + mLogLevel.size();
        if (mClearLogs != null) msgSize += mClearLogs.size();
        if (mOSVersion != null) msgSize += mOSVersion.size();

        return msgSize ;
    }

    /**
     * Writes the header carrying the total from size(), then log level, clear logs and OS version
     * in that fixed order. A null buffer is allocated and flipped; a caller's buffer is left
     * positioned after the last entry.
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

        // Serialize the LogLevel ...
        mLogLevel.serialize(buff);

        // Serialize the ClearLogs (optional) ...
        if (mClearLogs != null) mClearLogs.serialize(buff);

        // Serialize the OSVersion (optional) ...
        if (mOSVersion != null) mOSVersion.serialize(buff);

        if (zAllocated) buff.flip();

        return buff;
    }

    public void deserialize(ByteBuffer buff) {
        mGenericMsgHeader.deserialize(buff);

        // As in the other messages, the walk stops after packet size minus header size bytes of
        // entries, or when the buffer empties.
        int dataSize = mGenericMsgHeader.getPacketSize() - mGenericMsgHeader.size();
        int idx = 0;
        while (buff.hasRemaining() && idx < dataSize) {
            IpcBuffer ipcBuff = new IpcBuffer();
            ipcBuff.deserialize(buff);
            idx += ipcBuff.size();

            byte id = ipcBuff.getID();
            switch (id) {
                case CTInitIDVpnVersion:
                    mVpnVersion = ipcBuff.getDataAsString();
                    break;
                case CTInitIDVpnID:
                    mVpnID = ipcBuff.getDataAsLong();
                    break;
                case CTInitIDVpnLogFile:
                    mVpnLogFile = ipcBuff.getDataAsString();
                    break;
                case CTInitIDPid:
                    mPid = ipcBuff.getDataAsLong();
                    break;
                default:
                    Logger.getInstance().logError(TAG, "UNKNOWN IPCBUFFER");
                    break;
            } // switch (id)
        } // while (buff.hasRemaining() && idx < dataSize)
    }

    public String toString() {
        String val = mGenericMsgHeader.toString();

        // Ack messages show the decoded reply fields. Others show the request entries, where an
        // absent optional entry prints as null.
        if (mGenericMsgHeader.getIsAck()) {
            val += " | VPN Version:[" + mVpnVersion;
            val += "] VPN ID:[" + mVpnID;
            val += "] VPN Logfile:[" + mVpnLogFile;
            val += "] MC PID:[" + mPid +"]";

        } else {
            val += " | Log Level:[" + mLogLevel;
            val += "] Clear Logs:[" + mClearLogs;
            val += "] OS Version:[" + mOSVersion +"]";
        }

        return val;
    }
} /* IPC_Init_Msg */
