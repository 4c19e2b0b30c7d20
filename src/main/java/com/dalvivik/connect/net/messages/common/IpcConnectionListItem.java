/*
 * Receives one connection entry from tagged IpcBuffer records: a name, a server address, a login
 * group and two notification flags. Only deserialize carries data. size reports 0 and serialize
 * writes nothing, so the item can be decoded and printed but is sent with no content.
 */
package com.dalvivik.connect.net.messages.common;

import com.dalvivik.mobileconnect.logging.Logger;

import java.nio.ByteBuffer;

public class IpcConnectionListItem extends IpcObject
{
    private final static String TAG = "IpcConnectionListItem";

    /**
     * Record IDs 1 to 5 matched by deserialize; ID 2 fills mHostAddress.
     */
    private final static byte CTConnectionListItemIDName			= 1;
    private final static byte CTConnectionListItemIDServer			= 2;
    private final static byte CTConnectionListItemIDLoginGroup	    = 3;
    private final static byte CTConnectionListItemIDDispNotification= 4;
    private final static byte CTConnectionListItemIDPromptReConnect	= 5;

    /**
     * Decoded values, left null or false until their tag arrives.
     */
    private String mName = null;
    private String mHostAddress = null;
    private String mLoginGroup = null;
    private boolean mDispNotification = false;
    private boolean mReconPrompt = false;

    public IpcConnectionListItem() { super(); }

    public String getName()
    {
        return mName;
    }

    public String getHostAddress()
    {
        return mHostAddress;
    }

    public String getLoginGroup()
    {
        return mLoginGroup;
    }

    public boolean getDispNotification()
    {
        return mDispNotification;
    }

    public boolean getReconPrompt()
    {
        return mReconPrompt;
    }

    /**
     * Reports 0 because serialize writes no records.
     */
    @Override
    public int size()
    {
        return 0;
    }

    /**
     * Writes nothing. A null buffer yields a flipped zero-length buffer, and a caller's buffer
     * comes back with its position unchanged.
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

        if (createFlippedBuffer)
        {
            buffer.flip();
        }

        return buffer;
    }

    @Override
    public void deserialize(ByteBuffer buffer)
    {
        // Decodes records until the buffer is exhausted; a repeated ID overwrites the earlier
        // value.
        while (buffer.hasRemaining())
        {
            IpcBuffer aBuffer = new IpcBuffer();
            aBuffer.deserialize(buffer);

            switch (aBuffer.getID())
            {
            case CTConnectionListItemIDName:
                mName = aBuffer.getDataAsString();
                continue;
            case CTConnectionListItemIDServer:
                mHostAddress = aBuffer.getDataAsString();
                continue;
            case CTConnectionListItemIDLoginGroup:
                mLoginGroup = aBuffer.getDataAsString();
                continue;
            case CTConnectionListItemIDDispNotification:
                mDispNotification = aBuffer.getDataAsBool();
                continue;
            case CTConnectionListItemIDPromptReConnect:
                mReconPrompt = aBuffer.getDataAsBool();
                continue;

            // Unknown IDs are logged, and break leaves only the switch, so the next record is
            // still read.
            default:
                Logger.getInstance().logError(TAG, "UNKNOWN IPCBUFFER");
                break;
            }
        }
    }

    /**
     * Lists all five decoded fields, printing null for any string whose tag never arrived.
     */
    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();

        buffer.append("Name:[");
        buffer.append(mName);
        buffer.append("] Host Address:[");
        buffer.append(mHostAddress);
        buffer.append("] Login Group:[");
        buffer.append(mLoginGroup);
        buffer.append("] Display Notification:[");
        buffer.append(mDispNotification);
        buffer.append("] Reconnection Prompt:[");
        buffer.append(mReconPrompt);
        buffer.append("]");

        return buffer.toString();
    }
}
