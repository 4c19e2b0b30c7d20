/*
 * Models one authentication prompt item, encoded as five tagged IpcBuffer records: its type,
 * prompt text, value, maximum size and whether it takes input. The five-argument constructor
 * builds the outgoing records used by size, serialize and toString. deserialize fills the decoded
 * fields read by the getters, and setValue lets a caller replace the decoded value afterwards.
 */
package com.dalvivik.connect.net.messages.common;

import com.dalvivik.mobileconnect.logging.Logger;

import java.nio.ByteBuffer;

public class IpcAuthItem extends IpcObject
{
    private final static String TAG = "IpcAuthItem";

    /**
     * IDs 1 to 5 tag the records; serialize writes them in this order.
     */
    private final static byte CTAuthenticationItemIDType = 1;
    private final static byte CTAuthenticationItemIDPrompt = 2;
    private final static byte CTAuthenticationItemIDValue = 3;
    private final static byte CTAuthenticationItemIDMaxSize = 4;
    private final static byte CTAuthenticationItemIDIsInput = 5;

    /**
     * Outgoing records, set only by the five-argument constructor.
     */
    private IpcBuffer mType = null;
    private IpcBuffer mPrompt = null;
    private IpcBuffer mValue = null;
    private IpcBuffer mMaxSize = null;
    private IpcBuffer mIsInput = null;

    /**
     * Decoded values filled by deserialize; the longs stay 0, the strings null and the flag false
     * when their tag is absent.
     */
    private long lType = 0;
    private String sPrompt = null;
    private String sValue = null;
    private long lMaxSize = 0;
    private boolean bIsInput = false;

    public IpcAuthItem()
    {
        super();
    }

    public IpcAuthItem(long type, String prompt, String value, long maxSize, boolean isInput)
    {
        super();

        this.mType = new IpcBuffer(type, CTAuthenticationItemIDType);
        this.mPrompt = new IpcBuffer(prompt, CTAuthenticationItemIDPrompt);
        this.mValue = new IpcBuffer(value, CTAuthenticationItemIDValue);
        this.mMaxSize = new IpcBuffer(maxSize, CTAuthenticationItemIDMaxSize);
        this.mIsInput = new IpcBuffer(isInput, CTAuthenticationItemIDIsInput);
    }

    public long getType()
    {
        return lType;
    }

    public String getPrompt()
    {
        return sPrompt;
    }

    /**
     * Changes only the decoded value that getValue returns; mValue, which serialize writes, keeps
     * the constructor's value.
     */
    public void setValue(String sValue)
    {
        this.sValue = sValue;
    }

    public String getValue()
    {
        return sValue;
    }

    public long getMaxSize()
    {
        return lMaxSize;
    }

    public boolean getIsInput()
    {
        return bIsInput;
    }

    /**
     * Sum of the five record sizes, used by serialize as the allocation length for a null buffer.
     */
    @Override
    public int size()
    {
        return (
                mType.size() +
                mPrompt.size() +
                mValue.size() +
                mMaxSize.size() +
                mIsInput.size()
        );
    }

    /**
     * Writes type, prompt, value, max size and input flag in tag order. With a null buffer it
     * allocates size() bytes and flips the result; otherwise it writes at the caller's position
     * and leaves the buffer unflipped.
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
        mPrompt.serialize(buffer);
        mValue.serialize(buffer);
        mMaxSize.serialize(buffer);
        mIsInput.serialize(buffer);

        if (createFlippedBuffer)
        {
            buffer.flip();
        }

        return buffer;
    }

    @Override
    public void deserialize(ByteBuffer buffer)
    {
        // Each pass decodes one record and stores it by ID until no bytes remain. Type and MaxSize
        // are read as longs, IsInput as a boolean.
        while (buffer.hasRemaining())
        {
            IpcBuffer aBuffer = new IpcBuffer();
            aBuffer.deserialize(buffer);

            switch (aBuffer.getID())
            {
            case CTAuthenticationItemIDType:
                lType = aBuffer.getDataAsLong();
                continue;
            case CTAuthenticationItemIDPrompt:
                sPrompt = aBuffer.getDataAsString();
                continue;
            case CTAuthenticationItemIDValue:
                sValue = aBuffer.getDataAsString();
                continue;
            case CTAuthenticationItemIDMaxSize:
                lMaxSize = aBuffer.getDataAsLong();
                continue;
            case CTAuthenticationItemIDIsInput:
                bIsInput = aBuffer.getDataAsBool();
                continue;

            // Unknown IDs are logged and skipped, and the loop continues with the next record.
            default:
                Logger.getInstance().logError(TAG, "UNKNOWN IPCBUFFER");
                break;
            }
        }
    }

    /**
     * Prints the outgoing IpcBuffer records, not the decoded fields, so an instance filled only by
     * deserialize shows null for every part.
     */
    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();

        buffer.append("Type=[");
        buffer.append(mType);
        buffer.append("] Prompt=[");
        buffer.append(mPrompt);
        buffer.append("] Value=[");
        buffer.append(mValue);
        buffer.append("] MaxSize=[");
        buffer.append(mMaxSize);
        buffer.append("] IsInput=[");
        buffer.append(mIsInput);
        buffer.append("]");

        return buffer.toString();
    }
}
