/*
 * Carries a literal, a result type byte, an evaluated flag and a result as four tagged IpcBuffer
 * records. The three sending constructors differ only in the Java type of the result they wrap
 * (int, String or boolean), all under the same result tag, and deserialize reads that record back
 * as a String. As in the sibling items, the constructors feed size and serialize, while
 * deserialize feeds the getters and toString.
 */
package com.dalvivik.connect.net.messages.common;

import com.dalvivik.mobileconnect.logging.Logger;

import java.nio.ByteBuffer;

public class IpcMiItem extends IpcObject
{
    private final static String TAG = "IpcMiItem";

    /**
     * Record IDs 1 to 4; serialize writes them in this order.
     */
    private final static byte CTMiItemLiteral = 1;
    private final static byte CTMiItemResultType = 2;
    private final static byte CTMiItemEvaluated = 3; /* Bool */
    private final static byte CTMiItemResult = 4;

    /**
     * Outgoing records, set only by the constructors.
     */
    private IpcBuffer mLiteral = null;
    private IpcBuffer mResultType = null;
    private IpcBuffer mEvaluated = null;
    private IpcBuffer mResult = null;

    /**
     * Decoded values filled by deserialize; sResult holds whatever getDataAsString returns for the
     * result record.
     */
    private String sLiteral = null;
    private byte bResultType = 0;
    private boolean bEvaluated = false;
    private String sResult = null;

    public IpcMiItem()
    {
        super();
    }

    /**
     * Wraps an integer result; the other three records are built the same way in every
     * constructor.
     */
    public IpcMiItem(String literal, byte resultType, boolean evaluated, int result)
    {
        super();

        this.mLiteral = new IpcBuffer(literal, CTMiItemLiteral);
        this.mResultType = new IpcBuffer(resultType, CTMiItemResultType);
        this.mEvaluated = new IpcBuffer(evaluated, CTMiItemEvaluated);
        this.mResult = new IpcBuffer(result, CTMiItemResult);
    }

    /**
     * Same as above with a String result under the same tag.
     */
    public IpcMiItem(String literal, byte resultType, boolean evaluated, String result)
    {
        super();

        this.mLiteral = new IpcBuffer(literal, CTMiItemLiteral);
        this.mResultType = new IpcBuffer(resultType, CTMiItemResultType);
        this.mEvaluated = new IpcBuffer(evaluated, CTMiItemEvaluated);
        this.mResult = new IpcBuffer(result, CTMiItemResult);
    }

    /**
     * Same as above with a boolean result under the same tag.
     */
    public IpcMiItem(String literal, byte resultType, boolean evaluated, boolean result)
    {
        super();

        this.mLiteral = new IpcBuffer(literal, CTMiItemLiteral);
        this.mResultType = new IpcBuffer(resultType, CTMiItemResultType);
        this.mEvaluated = new IpcBuffer(evaluated, CTMiItemEvaluated);
        this.mResult = new IpcBuffer(result, CTMiItemResult);
    }

    public String getLiteral()
    {
        return sLiteral;
    }

    public byte getResultType()
    {
        return bResultType;
    }

    public boolean isEvaluated()
    {
        return bEvaluated;
    }

    public String getResult()
    {
        return sResult;
    }

    /**
     * Sum of the four record sizes, used by serialize as the allocation length for a null buffer.
     */
    @Override
    public int size()
    {
        return (
                mLiteral.size() +
                mResultType.size() +
                mEvaluated.size() +
                mResult.size()
        );
    }

    /**
     * Writes literal, result type, evaluated flag and result in tag order. A buffer allocated here
     * is flipped before return; a caller's buffer is left at its end position.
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

        mLiteral.serialize(buffer);
        mResultType.serialize(buffer);
        mEvaluated.serialize(buffer);
        mResult.serialize(buffer);

        if (createFlippedBuffer)
        {
            buffer.flip();
        }

        return buffer;
    }

    @Override
    public void deserialize(ByteBuffer buffer)
    {
        // Reads records until no bytes remain, storing each by ID; a repeated ID overwrites the
        // earlier value.
        while (buffer.hasRemaining())
        {
            IpcBuffer aBuffer = new IpcBuffer();
            aBuffer.deserialize(buffer);

            switch (aBuffer.getID())
            {
            case CTMiItemLiteral:
                sLiteral = aBuffer.getDataAsString();
                continue;
            case CTMiItemResultType:
                bResultType = aBuffer.getDataAsByte();
                continue;
            case CTMiItemEvaluated:
                bEvaluated = aBuffer.getDataAsBool();
                continue;
            // The result record is read with getDataAsString, whichever constructor built the
            // sender's item.
            case CTMiItemResult:
                sResult = aBuffer.getDataAsString();
                continue;

            // Unknown IDs are logged and skipped, and the loop continues with the next record.
            default:
                Logger.getInstance().logError(TAG, "UNKNOWN IPCBUFFER");
                break;
            }
        }
    }

    /**
     * Prints the decoded fields, so an instance built only through a constructor shows null, 0 and
     * false.
     */
    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();

        buffer.append("Literal=[");
        buffer.append(sLiteral);
        buffer.append("] Result Type=[");
        buffer.append(bResultType);
        buffer.append("] Evaluated=[");
        buffer.append(bEvaluated);
        buffer.append("] Result=[");
        buffer.append(sResult);
        buffer.append("]");

        return buffer.toString();
    }
}
