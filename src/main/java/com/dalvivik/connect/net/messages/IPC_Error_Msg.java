/*
 * Models an IPC error message. When sent, it carries only the generic header. When received, it
 * decodes a header followed by tagged IpcBuffer entries into a type byte, three long codes and a
 * description. The header is built in init and used by size, serialize and deserialize alike.
 * Fields missing from the input keep their defaults of zero or null. The public constants are
 * values callers can compare with the getters.
 */
package com.dalvivik.connect.net.messages;

import com.dalvivik.connect.net.messages.common.IIpcMessage;
import com.dalvivik.connect.net.messages.common.IpcBuffer;
import com.dalvivik.connect.net.messages.common.IpcHeader;
import com.dalvivik.connect.net.messages.common.IpcObject;
import com.dalvivik.mobileconnect.logging.Logger;

import java.nio.ByteBuffer;

public class IPC_Error_Msg extends IpcObject implements IIpcMessage {
    /**
     * Byte values of the same width as getType(); this class never checks mType against them, so
     * an unlisted type byte is stored as received.
     */
    public static final byte CTErrorTypeUnkown        = 0x00;
    public static final byte CTErrorTypeSystem        = 0x01;
    public static final byte CTErrorTypeIPC           = 0x02;
    public static final byte CTErrorTypeLogon         = 0x03;
    public static final byte CTErrorTypeTunnel        = 0x04;

    /**
     * These are bytes and the decoded codes are longs, so a comparison widens them:
     * CTIPCErrorIdleTimeout compares equal to 7L.
     */
    public static final byte CTIPCErrorSuccess         = 0x00;
    public static final byte CTIPCErrorGeneral         = 0x01;
    public static final byte CTIPCErrorVersionMismatch = 0x02;
    public static final byte CTIPCErrorInvalidMsg      = 0x03;
    public static final byte CTIPCErrorInvalidParam    = 0x04;
    public static final byte CTIPCErrorInvalidState    = 0x05;
    public static final byte CTIPCErrorConfiguration   = 0x06;
    public static final byte CTIPCErrorIdleTimeout     = 0x07;

    /**
     * Runs from 0xff01 to 0xff1f with every value distinct, though 0xff0e and 0xff0f are declared
     * before 0xff0d and 0xff0c. At 65281 and up they exceed a signed short, so they are ints and
     * fit the long code fields without loss.
     */
    public static final int CTLogonErrorGeneral                        = 0xff01;
    public static final int CTLogonErrorInternalServer                 = 0xff02;
    public static final int CTLogonErrorLogonRestorationFailed         = 0xff03;
    public static final int CTLogonErrorUnknownRpc                     = 0xff04;
    public static final int CTLogonErrorSslRenegotiationFailed         = 0xff05;
    public static final int CTLogonErrorInvalidRealm                   = 0xff06;
    public static final int CTLogonErrorInvalidNumberArguments         = 0xff07;
    public static final int CTLogonErrorNoPsConnection                 = 0xff08;
    public static final int CTLogonErrorUnableToGenerateLogonId        = 0xff09;
    public static final int CTLogonErrorUnableToStoreLogonId           = 0xff0a;
    public static final int CTLogonErrorUnableToEndLogon               = 0xff0b;
    public static final int CTLogonErrorNoAuthData                     = 0xff0e;
    public static final int CTLogonErrorNoV1ClientCertAuth             = 0xff0f;
    public static final int CTLogonErrorUnableToGetRealms              = 0xff0d;
    public static final int CTLogonErrorInvalidMiLiteral               = 0xff0c;
    public static final int CTLogonErrorInvalidButtonArgument          = 0xff10;
    public static final int CTLogonErrorUnableToSendResponse           = 0xff11;
    public static final int CTLogonErrorUnableToSetEpcState            = 0xff12;
    public static final int CTLogonErrorNoPlatformCommunity            = 0xff13;
    public static final int CTLogonErrorUnableToGetInterrogation       = 0xff14;
    public static final int CTLogonErrorInvalidILiteral                = 0xff15;
    public static final int CTLogonErrorZoneClassification             = 0xff16;
    public static final int CTLogonErrorUnableToObtainRuleList         = 0xff17;
    public static final int CTLogonErrorInvalidTeamId                  = 0xff18;
    public static final int CTLogonErrorInvalidLogLevel                = 0xff19;
    public static final int CTLogonErrorPersonalLinks                  = 0xff1a;
    public static final int CTLogonErrorSessionInfo                    = 0xff1b;
    public static final int CTLogonErrorInvalidSharedSecret            = 0xff1c;
    public static final int CTLogonErrorClientApplications             = 0xff1d;
    public static final int CTLogonErrorUnableToRegisterDevice         = 0xff1e;
    public static final int CTLogonErrorNeedUpdate                     = 0xff1f;

    /**
     * Starts at 1, not 0, so a code left at its default of zero matches none of these.
     */
    public static final byte CTTunnelErrorAuthFailed           = 0x1;
    public static final byte CTTunnelErrorAuthError            = 0x2;
    public static final byte CTTunnelErrorProtoVersionMismatch = 0x3;
    public static final byte CTTunnelErrorInvalidMsg           = 0x4;
    public static final byte CTTunnelErrorTimedout             = 0x5;
    public static final byte CTTunnelErrorClientVip            = 0x6;
    public static final byte CTTunnelErrorAuthZFailed          = 0x7;
    public static final byte CTTunnelErrorAuthZError           = 0x8;
    public static final byte CTTunnelErrorSystem               = 0x9;
    public static final byte CTTunnelErrorClientVersionMismatch= 0xa;
    public static final byte CTTunnelErrorAddressConflict      = 0xb;
    public static final byte CTTunnelErrorResume               = 0xc;
    public static final byte CTTunnelErrorTeamExpired          = 0xd;

    private static final String TAG = "IPC_Error_Msg";

    /**
     * Entry tags, not error values: deserialize matches each IpcBuffer's ID against these to pick
     * the field to fill, so a new field needs both a tag here and a case in the switch.
     */
    private static final byte  CTErrorIDType       = 0x01;
    private static final byte  CTErrorIDECode      = 0x02;
    private static final byte  CTErrorIDExCode     = 0x03;
    private static final byte  CTErrorIDSCode      = 0x04;
    private static final byte  CTErrorIDEDesc      = 0x05;

    /**
     * Built once in init and rewritten by deserialize, so an instance reflects the last buffer it
     * read.
     */
    private IpcHeader mGenericMsgHeader = null;

    /**
     * A repeated entry overwrites the earlier one, so the last occurrence wins.
     */
    private byte       mType     = 0;
    private long       mECode    = 0;
    private long       mExCode    = 0;
    private long       mSCode    = 0;
    private String     mEDesc    = null;


    public IPC_Error_Msg() {
        init();
    }

    private void init() {
       // Each message class passes its own byte here; getMessageType and getSyncID read back from
       // this header.
       mGenericMsgHeader = new IpcHeader((byte) 2);
    }

    public byte getType() { return mType; }
    public long getECode() { return mECode; }
    public long getExCode() { return mExCode; }
    public long getSCode() { return mSCode; }
    public String getEDesc() { return mEDesc; }

    // IIpcMessage implementation ...

    public byte getMessageType() { return mGenericMsgHeader.getMessageType(); }
    public short getSyncID() { return mGenericMsgHeader.getSyncID(); }

    /**
     * Counts only the header, which matches serialize because it writes no entries.
     */
    public int size() {
        int msgSize = mGenericMsgHeader.size();

        return msgSize ;
    }

    /**
     * Given null, it allocates a buffer from size() and flips it so it reads from the start. Given
     * a caller's buffer, it writes at that buffer's position and leaves it after the header, so
     * the caller must flip it. The packet size is set first so the header carries the total
     * length.
     */
    public ByteBuffer serialize(ByteBuffer buff ) {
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

        // Bytes owed to entries after the header; a packet size of 30 with a 10-byte header leaves
        // 20.
        int dataSize = mGenericMsgHeader.getPacketSize() - mGenericMsgHeader.size();
        int idx = 0;
        // Ends after dataSize bytes of entries or when the buffer empties, whichever comes first.
        // Entries of 8 and 12 bytes take idx from 0 to 8 to 20 and stop the loop. A short buffer
        // just ends it early.
        while (buff.hasRemaining() && idx < dataSize) {
            IpcBuffer ipcBuff = new IpcBuffer();
            ipcBuff.deserialize(buff);
            idx += ipcBuff.size();

            byte id = ipcBuff.getID();
            switch (id) {
                case CTErrorIDType:
                    mType = ipcBuff.getDataAsByte();
                    break;
                case CTErrorIDECode:
                    mECode = ipcBuff.getDataAsLong();
                    break;
                case CTErrorIDExCode:
                    mExCode = ipcBuff.getDataAsLong();
                    break;
                case CTErrorIDSCode:
                    mSCode = ipcBuff.getDataAsLong();
                    break;
                case CTErrorIDEDesc:
                    mEDesc = ipcBuff.getDataAsString();
                    break;
                // The unknown entry is already consumed, so after logging, decoding continues with
                // the next one.
                default:
                    Logger.getInstance().logError(TAG, "UNKNOWN IPCBUFFER");
                    break;
            } // switch (id)
        } // while (buff.hasRemaining() && idx < dataSize)
    }

    /**
     * A missing description prints as null.
     */
    public String toString() {
        String val =  mGenericMsgHeader.toString();
        val += " | Type:[" + mType;
        val += "] ECode:[" + mECode;
        val += "] ExCode:[" + mExCode;
        val += "] SCode:[" + mSCode;
        val += "] EDesc:[" + mEDesc + "]";

        return val;
    }
} /* IPC_Error_Msg */
