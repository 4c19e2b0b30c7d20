/*
 * Holds one fallback server entry, with its login group and a selected flag, decoded from tagged
 * IpcBuffer records or set through the constructor and setters. It writes nothing: size is 0, and
 * serialize only allocates and flips an empty buffer when it is given none.
 */
package com.dalvivik.connect.net.messages.common;

import com.dalvivik.mobileconnect.logging.Logger;

import java.nio.ByteBuffer;

public class IpcFallBackItem extends IpcObject
{
    private final static String TAG = "IpcFallBackItem";

    /**
     * Record IDs 1 to 3 matched by deserialize.
     */
    private final static byte CTFallBackItemIDSelected 	    = 1;
    private final static byte CTFallBackItemIDServer        = 2;
    private final static byte CTFallBackItemIDLoginGroup    = 3;

    private boolean mIsSelected = false;
    private String mServer = null;
    private String mLoginGroup = null;

    public IpcFallBackItem() { super(); }

    /**
     * Sets server and login group directly; mIsSelected starts false.
     */
    public IpcFallBackItem(String server, String loginGroup)
    {
        this.mServer = server;
        this.mLoginGroup = loginGroup;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setSelected(boolean mIsSelected) {
        this.mIsSelected = mIsSelected;
    }

    public String getServer() {
        return mServer;
    }

    public void setServer(String mServer) {
        this.mServer = mServer;
    }

    public String getLoginGroup() {
        return mLoginGroup;
    }

    public void setLoginGroup(String mLoginGroup) {
        this.mLoginGroup = mLoginGroup;
    }

    /**
     * Reports 0 because serialize writes no records.
     */
    @Override
    public int size() {
        return 0;
    }

    /**
     * Writes nothing. A null buffer yields a flipped zero-length buffer, and a caller's buffer
     * comes back untouched.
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
        // Decodes records until none remain, overwriting any value set earlier through the
        // constructor or setters.
        while (buffer.hasRemaining())
        {
            IpcBuffer aBuffer = new IpcBuffer();
            aBuffer.deserialize(buffer);

            switch (aBuffer.getID())
            {
            case CTFallBackItemIDSelected:
                mIsSelected = aBuffer.getDataAsBool();
                continue;
            case CTFallBackItemIDServer:
                mServer = aBuffer.getDataAsString();
                continue;
            case CTFallBackItemIDLoginGroup:
                mLoginGroup = aBuffer.getDataAsString();
                continue;

            // Unknown IDs are logged and skipped; decoding goes on with the next record.
            default:
                Logger.getInstance().logError(TAG, "UNKNOWN IPCBUFFER");
                break;
            }
        }
    }

    /**
     * Shows server and login group only; the selected flag is left out.
     */
    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();

        buffer.append("Fallback Server:[");
        buffer.append(mServer);
        buffer.append("] Login Group:[");
        buffer.append(mLoginGroup);
        buffer.append("]");

        return buffer.toString();
    }
}
