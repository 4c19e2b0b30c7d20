/*
 * Carries one application's uid, name, package, version and signature bytes as five tagged
 * IpcBuffer records. The five-argument constructor fills the IpcBuffer fields that size and
 * serialize write. deserialize fills the plain fields the getters return, so each instance serves
 * either sending or receiving.
 */
package com.dalvivik.connect.net.messages.common;

import com.dalvivik.mobileconnect.logging.Logger;

import java.nio.ByteBuffer;

public class IpcApplicationDetailsItem extends IpcObject
{
    private final static String TAG = "IpcApplicationDetailsItem";

    /**
     * Record IDs 1 to 5; serialize writes them in this order and deserialize matches incoming
     * records against them.
     */
    private final static byte CTApplicationDetailsUid         = 1;
    private final static byte CTApplicationDetailsName        = 2;
    private final static byte CTApplicationDetailsPackage     = 3;
    private final static byte CTApplicationDetailsVersion     = 4;
    private final static byte CTApplicationDetailsSignature   = 5;

    /**
     * Outgoing records, set only by the five-argument constructor.
     */
    private IpcBuffer mUid = null;
    private IpcBuffer mName = null;
    private IpcBuffer mPackage = null;
    private IpcBuffer mVersion = null;
    private IpcBuffer mSignature = null;

    /**
     * Decoded values, set only by deserialize; lUid stays 0 and the others null when their tag is
     * absent.
     */
    private long lUid = 0;
    private String sName = null;
    private String sPackage = null;
    private String sVersion = null;
    private byte[] bSignature = null;

    public IpcApplicationDetailsItem()
    {
        super();
    }

    public IpcApplicationDetailsItem(long uid, String name, String pkg, String version, byte[] signature)
    {
        super();

        this.mUid = new IpcBuffer(uid, CTApplicationDetailsUid);
        this.mName = new IpcBuffer(name, CTApplicationDetailsName);
        this.mPackage = new IpcBuffer(pkg, CTApplicationDetailsPackage);
        this.mVersion = new IpcBuffer(version, CTApplicationDetailsVersion);
        this.mSignature = new IpcBuffer(signature, CTApplicationDetailsSignature);
    }

    public long getUid()
    {
        return lUid;
    }

    public String getName()
    {
        return sName;
    }

    public String getPackage()
    {
        return sPackage;
    }

    public String getVersion()
    {
        return sVersion;
    }

    /**
     * Returns the stored array itself, so changes the caller makes to it are seen by later calls.
     */
    public byte[] getSignature()
    {
        return bSignature;
    }

    /**
     * Sum of the five record sizes; serialize allocates this many bytes when it is given no
     * buffer.
     */
    @Override
    public int size()
    {
        return (
                mUid.size() +
                mName.size() +
                mPackage.size() +
                mVersion.size() +
                mSignature.size()
        );
    }

    /**
     * Appends uid, name, package, version and signature at the buffer's position. A buffer
     * allocated here is flipped before return; a caller's buffer is not.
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

        mUid.serialize(buffer);
        mName.serialize(buffer);
        mPackage.serialize(buffer);
        mVersion.serialize(buffer);
        mSignature.serialize(buffer);

        if (createFlippedBuffer)
        {
            buffer.flip();
        }

        return buffer;
    }

    @Override
    public void deserialize(ByteBuffer buffer)
    {
        // Reads records until the buffer is exhausted; the last record with a given ID wins.
        while (buffer.hasRemaining())
        {
            IpcBuffer aBuffer = new IpcBuffer();
            aBuffer.deserialize(buffer);

            switch (aBuffer.getID())
            {
            case CTApplicationDetailsUid:
                lUid = aBuffer.getDataAsLong();
                continue;
            case CTApplicationDetailsName:
                sName = aBuffer.getDataAsString();
                continue;
            case CTApplicationDetailsPackage:
                sPackage = aBuffer.getDataAsString();
                continue;
            case CTApplicationDetailsVersion:
                sVersion = aBuffer.getDataAsString();
                continue;
            case CTApplicationDetailsSignature:
                bSignature = aBuffer.getDataAsByteArray();
                continue;

            // Unknown IDs are logged and skipped, because break leaves only the switch.
            default:
                Logger.getInstance().logError(TAG, "UNKNOWN IPCBUFFER");
                break;
            }
        }
    }
}
