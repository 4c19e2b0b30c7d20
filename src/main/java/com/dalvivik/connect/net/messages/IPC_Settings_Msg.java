/*
 * Builds the settings message, which carries a log-level entry or a clear-logs entry after the
 * header, depending on the constructor. size and serialize count and write whichever entries are
 * set, log level before clear logs. deserialize reads only the header, so any entries after it
 * stay unread in the buffer. toString prints the entries only for a non-ack message.
 */
package com.dalvivik.connect.net.messages;

import com.dalvivik.connect.net.messages.common.IIpcMessage;
import com.dalvivik.connect.net.messages.common.IpcBuffer;
import com.dalvivik.connect.net.messages.common.IpcHeader;
import com.dalvivik.connect.net.messages.common.IpcObject;

import java.nio.ByteBuffer;

public class IPC_Settings_Msg extends IpcObject implements IIpcMessage {
    /**
     * Log-level bytes a caller can pass to the byte constructor; the class does not check the
     * value.
     */
    public static final byte CTLogLevelInfo  = 0x00;
    public static final byte CTLogLevelDebug = 0x01;
    public static final byte CTLogLevelPcap  = 0x02;

    private static final byte CTSettingsIDLogLevel  = 0x01;
    private static final byte CTSettingsIDClearLogs = 0x02;

    private IpcHeader mGenericMsgHeader = null;

    private IpcBuffer mLogLevel  = null;
    private IpcBuffer mClearLogs = null;

    /**
     * Sets no entry, which yields a header-only message.
     */
    public IPC_Settings_Msg() {
        init();
    }

    public IPC_Settings_Msg(byte logLevel) {
        init();
        mLogLevel = new IpcBuffer(logLevel,CTSettingsIDLogLevel);
    }

    public IPC_Settings_Msg(boolean clearLogs) {
        init();
        mClearLogs = new IpcBuffer(clearLogs,CTSettingsIDClearLogs);
    }

    private void init() {
       mGenericMsgHeader = new IpcHeader((byte) 11);
    }


    // IIpcMessage implementation ...

    public byte getMessageType() { return mGenericMsgHeader.getMessageType(); }
    public short getSyncID() { return mGenericMsgHeader.getSyncID(); }

    /**
     * Both entries are optional, so an empty settings message is just the header.
     */
    public int size() {
        int msgSize = mGenericMsgHeader.size();
        if (mLogLevel  != null) msgSize += mLogLevel.size();
        if (mClearLogs != null) msgSize += mClearLogs.size();

        return msgSize ;
    }

    /**
     * A null buffer is allocated and flipped; a caller's buffer is left after the last entry
     * written.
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

        // Serialize the LogLevel (optional) ...
        if (mLogLevel  != null) mLogLevel.serialize(buff);

        // Serialize the ClearLogs (optional) ...
        if (mClearLogs != null) mClearLogs.serialize(buff);

        if (zAllocated) buff.flip();

        return buff;
    }

    /**
     * Leaves the buffer positioned right after the header.
     */
    public void deserialize(ByteBuffer buff) {
        mGenericMsgHeader.deserialize(buff);
    }

    public String toString() {
        String val =  mGenericMsgHeader.toString();

        // Ack messages show the header only; otherwise an absent entry prints as null.
        if (!mGenericMsgHeader.getIsAck()) {
            val += " | Log Level:[" + mLogLevel;
            val += "] Clear Logs:[" + mClearLogs +"]";
        }

        return val;
    }
} /* IPC_Settings_Msg */
