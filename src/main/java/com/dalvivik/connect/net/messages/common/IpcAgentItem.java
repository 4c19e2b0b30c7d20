/*
 * Represents one agent entry sent as a sequence of tagged IpcBuffer records, and it keeps two
 * separate sets of state. The fourteen-argument constructor wraps each value in an IpcBuffer
 * carrying its CTAgentID tag, and size and serialize read only those wrappers. deserialize walks
 * incoming records and fills the plain byte, boolean and String fields that the getters return. An
 * item built for sending therefore answers its getters with defaults, and one built with the
 * no-argument constructor and filled by deserialize leaves the wrappers null, so only the
 * constructor path can be sized or serialized.
 */
package com.dalvivik.connect.net.messages.common;

import com.dalvivik.mobileconnect.logging.Logger;

import java.nio.ByteBuffer;

public class IpcAgentItem extends IpcObject
{
    /**
     * Log tag passed to Logger when deserialize meets a record ID it does not handle.
     */
    private final static String TAG = "IpcAgentItem";

    /**
     * Outgoing records, set only by the fourteen-argument constructor and read by size and
     * serialize; each pairs its value with the matching CTAgentID tag.
     */
    private IpcBuffer mType = null;
    private IpcBuffer mFileType = null;
    private IpcBuffer mUserType = null;
    private IpcBuffer mUpdateType = null;
    private IpcBuffer mResult = null;
    private IpcBuffer mSkip = null;
    private IpcBuffer mName = null;
    private IpcBuffer mUrl = null;
    private IpcBuffer mVersion = null;
    private IpcBuffer mTypeName = null;
    private IpcBuffer mFileTypeName = null;
    private IpcBuffer mUserTypeName = null;
    private IpcBuffer mInstallArgs = null;
    private IpcBuffer mInstallLocation = null;

    /**
     * Decoded values, filled only by deserialize and returned by the getters; a tag missing from
     * the input leaves its field at 0, false or null.
     */
    private byte bType = 0;
    private byte bFileType = 0;
    private byte bUserType = 0;
    private byte bUpdateType = 0;
    private boolean bResult = false;
    private boolean bSkip = false;
    private String sName = null;
    private String sUrl = null;
    private String sVersion = null;
    private String sTypeName = null;
    private String sFileTypeName = null;
    private String sUserTypeName = null;
    private String sInstallArgs = null;
    private String sInstallLocation = null;

    // AgentItemID tags
    private final static byte CTAgentIDType              = 1;
    /**
     * Together with Type as 1, these IDs run from 1 to 14 and must match the numbering used by the
     * other end. deserialize dispatches on them and serialize writes the records in this ascending
     * order.
     */
    private final static byte CTAgentIDFileType          = 2;
    private final static byte CTAgentIDUserType          = 3;
    private final static byte CTAgentIDUpdateType        = 4;
    private final static byte CTAgentIDResult            = 5;
    private final static byte CTAgentIDSkip              = 6;
    private final static byte CTAgentIDName              = 7;
    private final static byte CTAgentIDUrl               = 8;
    private final static byte CTAgentIDVersion           = 9;
    private final static byte CTAgentIDTypeName          = 10;
    private final static byte CTAgentIDFileTypeName      = 11;
    private final static byte CTAgentIDUserTypeName      = 12;
    private final static byte CTAgentIDInstallArgs       = 13;
    private final static byte CTAgentIDInstallLocation   = 14;

    /**
     * Empty instance for deserialize to fill; its outgoing wrappers stay null.
     */
    public IpcAgentItem() { super(); }

    /**
     * Builds an outgoing item: each argument becomes an IpcBuffer tagged with its CTAgentID. The
     * decoded fields, and so the getters, keep their defaults.
     */
    public IpcAgentItem(byte type, byte fileType, byte userType, byte updateType, boolean result, boolean skip,
                        String name, String url, String version, String typeName, String fileTypeName,
                        String userTypeName, String installArgs, String installLocation)
    {
        super();

        this.mType = new IpcBuffer(type, CTAgentIDType);
        this.mFileType = new IpcBuffer(fileType, CTAgentIDFileType);
        this.mUserType = new IpcBuffer(userType, CTAgentIDUserType);
        this.mUpdateType = new IpcBuffer(updateType, CTAgentIDUpdateType);
        this.mResult = new IpcBuffer(result, CTAgentIDResult);
        this.mSkip = new IpcBuffer(skip, CTAgentIDSkip);
        this.mName = new IpcBuffer(name, CTAgentIDName);
        this.mUrl = new IpcBuffer(url, CTAgentIDUrl);
        this.mVersion = new IpcBuffer(version, CTAgentIDVersion);
        this.mTypeName = new IpcBuffer(typeName, CTAgentIDTypeName);
        this.mFileTypeName = new IpcBuffer(fileTypeName, CTAgentIDFileTypeName);
        this.mUserTypeName = new IpcBuffer(userTypeName, CTAgentIDUserTypeName);
        this.mInstallArgs = new IpcBuffer(installArgs, CTAgentIDInstallArgs);
        this.mInstallLocation = new IpcBuffer(installLocation, CTAgentIDInstallLocation);
    }

    /**
     * This and the getters below return only what deserialize decoded, never the constructor
     * arguments.
     */
    public byte getType()
    {
        return bType;
    }

    public byte getFileType()
    {
        return bFileType;
    }

    public byte getUserType()
    {
        return bUserType;
    }

    public byte getUpdateType()
    {
        return bUpdateType;
    }

    public boolean isResult()
    {
        return bResult;
    }

    public boolean isSkip()
    {
        return bSkip;
    }

    public String getName()
    {
        return sName;
    }

    public String getUrl()
    {
        return sUrl;
    }

    public String getVersion()
    {
        return sVersion;
    }

    public String getTypeName()
    {
        return sTypeName;
    }

    public String getFileTypeName()
    {
        return sFileTypeName;
    }

    public String getUserTypeName()
    {
        return sUserTypeName;
    }

    public String getInstallArgs()
    {
        return sInstallArgs;
    }

    public String getInstallLocation()
    {
        return sInstallLocation;
    }

    /**
     * Total encoded length as the sum of the fourteen record sizes; serialize uses it as the
     * allocation length when it is given no buffer.
     */
    @Override
    public int size()
    {
        return (
                mType.size() +
                mFileType.size() +
                mUserType.size() +
                mUpdateType.size() +
                mResult.size() +
                mSkip.size() +
                mName.size() +
                mUrl.size() +
                mVersion.size() +
                mTypeName.size() +
                mFileTypeName.size() +
                mUserTypeName.size() +
                mInstallArgs.size() +
                mInstallLocation.size()
        );
    }

    /**
     * Writes the fourteen records back to back in tag order 1 to 14. A caller's buffer is written
     * from its current position, must have size() bytes free, and is returned unflipped. With
     * null, a buffer of size() bytes is allocated here and flipped so it reads from the start.
     */
    @Override
    public ByteBuffer serialize(ByteBuffer buffer)
    {
        boolean createFlippedBuffer = false;
        int len = size();

        if (null == buffer)
        {
            buffer = allocate(len);
            createFlippedBuffer = true;
        }

        mType.serialize(buffer);
        mFileType.serialize(buffer);
        mUserType.serialize(buffer);
        mUpdateType.serialize(buffer);
        mResult.serialize(buffer);
        mSkip.serialize(buffer);
        mName.serialize(buffer);
        mUrl.serialize(buffer);
        mVersion.serialize(buffer);
        mTypeName.serialize(buffer);
        mFileTypeName.serialize(buffer);
        mUserTypeName.serialize(buffer);
        mInstallArgs.serialize(buffer);
        mInstallLocation.serialize(buffer);

        // Only a buffer made here is flipped, so a caller can keep appending to its own buffer
        // after this item.
        if (createFlippedBuffer)
        {
            buffer.flip();
        }

        return buffer;
    }

    @Override
    public void deserialize(ByteBuffer buffer)
    {
        // Consumes every remaining byte as a run of tagged records, so the buffer must hold only
        // this item's records. Order does not matter and a repeated tag overwrites the earlier
        // value. For example, IDs 7, 99, 9 set sName, log 99, then set sVersion.
        while (buffer.hasRemaining())
        {
            IpcBuffer aBuffer = new IpcBuffer();
            aBuffer.deserialize(buffer);

            switch (aBuffer.getID())
            {
            // Each handled case ends with continue, which moves the while loop on to the next
            // record.
            case CTAgentIDType:
                bType = aBuffer.getDataAsByte();
                continue;

            case CTAgentIDFileType:
                bFileType = aBuffer.getDataAsByte();
                continue;

            case CTAgentIDUserType:
                bUserType = aBuffer.getDataAsByte();
                continue;

            case CTAgentIDUpdateType:
                bUpdateType = aBuffer.getDataAsByte();
                continue;

            case CTAgentIDResult:
                bResult = aBuffer.getDataAsBool();
                continue;

            case CTAgentIDSkip:
                bSkip = aBuffer.getDataAsBool();
                continue;

            case CTAgentIDName:
                sName = aBuffer.getDataAsString();
                continue;

            case CTAgentIDUrl:
                sUrl = aBuffer.getDataAsString();
                continue;

            case CTAgentIDVersion:
                sVersion = aBuffer.getDataAsString();
                continue;

            case CTAgentIDTypeName:
                sTypeName = aBuffer.getDataAsString();
                continue;

            case CTAgentIDFileTypeName:
                sFileTypeName = aBuffer.getDataAsString();
                continue;

            case CTAgentIDUserTypeName:
                sUserTypeName = aBuffer.getDataAsString();
                continue;

            case CTAgentIDInstallArgs:
                sInstallArgs = aBuffer.getDataAsString();
                continue;

            case CTAgentIDInstallLocation:
                sInstallLocation = aBuffer.getDataAsString();
                continue;

            // Unknown IDs are logged, and the break leaves only the switch, so decoding carries on
            // with the next record instead of stopping.
            default:
                Logger.getInstance().logError(TAG, "UNKNOWN IPCBUFFER");
                break;
            }
        }
    }
}
