/*
 * Requests and decodes the list of VPN applications with header type 37. Sending uses the
 * refresh-flag constructor, which adds one entry after the header. Receiving reads a count entry
 * and a list entry whose nested entries each unpack into an IpcVpnApplicationItem. After decoding,
 * the list is regrouped by configuration and registration state unless the first item reports -1.
 * The count must arrive before the list, since initVpnApplications sizes the array from mCount.
 */
package com.dalvivik.connect.net.messages;

import com.dalvivik.connect.net.messages.common.IIpcMessage;
import com.dalvivik.connect.net.messages.common.IpcBuffer;
import com.dalvivik.connect.net.messages.common.IpcHeader;
import com.dalvivik.connect.net.messages.common.IpcObject;
import com.dalvivik.connect.net.messages.common.IpcVpnApplicationItem;
import com.dalvivik.mobileconnect.logging.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;

//---------------------------------------------------------------------------
public class IPC_VpnApplications_Msg extends IpcObject implements IIpcMessage
{
	// Logging
	private static final String TAG = "IPC_VpnApplications_Msg";  //$NON-NLS-1$

	// Control Message Type
	private static final byte CTVpnApplicationsIDRefresh = (byte) 1;
	private static final byte CTVpnApplicationsIDCount = (byte) 2;
	private static final byte CTVpnApplicationsIDList = (byte) 3;

	private IpcHeader mGenericMsgHeader = null;
	private IpcBuffer mRefresh = null;

	/**
	 * Checked against the list's byte length in initVpnApplications before use, so the int casts
	 * there keep its value.
	 */
	private long mCount = 0;
	private IpcVpnApplicationItem[] mList = null;

	//-----------------------------------------------------------------------
	public IPC_VpnApplications_Msg()
	{
		init();
	}

	//-----------------------------------------------------------------------
	public IPC_VpnApplications_Msg(boolean pRefresh)
	{
		init();
		mRefresh = new IpcBuffer(pRefresh, CTVpnApplicationsIDRefresh);
	}
	
	//-----------------------------------------------------------------------
	private void init()
	{
		mGenericMsgHeader = new IpcHeader((byte) 37);
	}

	public long getVpnApplicationsCount()
	{
		return mCount;
	}
	
	public IpcVpnApplicationItem[] getVpnApplications()
	{
		return mList;
	}
	
	//-----------------------------------------------------------------------
	@Override
	public byte getMessageType()
	{
		return mGenericMsgHeader.getMessageType();
	}

	//-----------------------------------------------------------------------
	@Override
	public short getSyncID()
	{
		return mGenericMsgHeader.getSyncID();
	}

	//-----------------------------------------------------------------------
	@Override
	public int size()
	{
		int size = mGenericMsgHeader.size();
		// The refresh entry is counted only when the message was built with the flag constructor,
		// matching serialize.
		if (mRefresh != null)
		{
			size += mRefresh.size();
		}

		return size;
	}

	//-----------------------------------------------------------------------
	@Override
	public ByteBuffer serialize(ByteBuffer pByteBuffer)
	{
		ByteBuffer byteBuffer = pByteBuffer;
		int size = size();
		boolean bAllocated = false;

		if (byteBuffer == null)
		{
			bAllocated = true;
			byteBuffer = allocate(size);
		}

		// Set before the header is written. A caller's buffer is left unflipped at its write
		// position.
		mGenericMsgHeader.setPacketSize(size);

		mGenericMsgHeader.serialize(byteBuffer);
		if (mRefresh != null)
		{
			mRefresh.serialize(byteBuffer);
		}

		if (bAllocated == true)
		{
			((Buffer) byteBuffer).flip();
		}

		return byteBuffer;
	}

	//-----------------------------------------------------------------------
	@Override
	public void deserialize(ByteBuffer pByteBuffer)
	{
		ByteBuffer byteBuffer = pByteBuffer;

		mGenericMsgHeader.deserialize(byteBuffer);

		// The body length announced by the header limits how many entry bytes the loop consumes.
		int bytesRemaining = mGenericMsgHeader.getPacketSize() - mGenericMsgHeader.size();
		int bytesProcessed = 0;

		while ((byteBuffer.hasRemaining() == true) && (bytesProcessed < bytesRemaining))
		{
			IpcBuffer ipcBuffer = new IpcBuffer();

			ipcBuffer.deserialize(byteBuffer);
			bytesProcessed += ipcBuffer.size();
			
			switch(ipcBuffer.getID())
			{
				case CTVpnApplicationsIDCount:
				{
					mCount = ipcBuffer.getDataAsLong();
					break;
				}

				case CTVpnApplicationsIDList:
				{
					initVpnApplications(ipcBuffer.getDataAsByteArray());
					break;
				}

				default:
				{
					Logger.getInstance().logError(TAG, "UNKNOWN IPCBUFFER"); //$NON-NLS-1$
					break;
				}
				// switch
			}

			// while
		}
	}

	private void initVpnApplications(byte[] pByteArray)
	{
		// A negative count, or one above the byte length such as a count of 4 with 2 bytes of list
		// data, is logged and mList is left unchanged.
		if ((mCount < 0) || (mCount > pByteArray.length))
		{
			Logger.getInstance().logError(TAG, "INVALID ITEM COUNT"); //$NON-NLS-1$
			return;
		}

		ByteBuffer byteBuffer = allocate(pByteArray.length);
		
		byteBuffer.put(pByteArray);
		((Buffer) byteBuffer).flip();
		
		mList = new IpcVpnApplicationItem[(int)mCount];
		
		for (int i = 0; i < mCount; i++)
		{
			IpcBuffer ipcBuffer = new IpcBuffer();
			ipcBuffer.deserialize(byteBuffer);

			byte[] byteData = ipcBuffer.getDataAsByteArray();
			// Each item's data is copied into its own flipped buffer so the item parser sees
			// exactly getDataLength bytes.
			ByteBuffer buffer = allocate(ipcBuffer.getDataLength());
			buffer.put(byteData, 0, ipcBuffer.getDataLength());
			((Buffer) buffer).flip();
			
			mList[i] = new IpcVpnApplicationItem();
			mList[i].deserialize(buffer);
		}

		// Reorder the items unless they carry no configuration state (-1)
		if (mCount > 0)
		{
			// Only the first item is checked; if it reports -1, the decoded order is kept for all
			// items.
			if (mList[0].getUnconfigured() != -1)
			{
				int index = 0;
				
				// The three passes below fill this array in order, and each keeps the decoded
				// order within its group.
				IpcVpnApplicationItem[] vpnApplicationItemArray = new IpcVpnApplicationItem[(int) mCount];
				
				// Unconfigured entries without a registration entry come first
				for (int i = 0; i < mCount; i++)
				{
					// Group one: items that are unconfigured and have no registration entry.
					if ((mList[i].getUnconfigured() == 1) && (mList[i].getHasRegistrationEntry() == 0))
					{
						vpnApplicationItemArray[index++] = mList[i];
					}
				}
				
				// Then entries that have a registration entry
				if (index < mCount)
				{
					// Later passes run only while slots remain. The last pass takes every item the
					// first two left out, so no slot stays null at the end.
					for (int i = 0; i < mCount; i++)
					{
						// Group two: every item with a registration entry, whatever its
						// configuration state.
						if (mList[i].getHasRegistrationEntry() == 1)
						{
							vpnApplicationItemArray[index++] = mList[i];
						}
					}
				}
				
				// Then configured entries without a registration entry, and any other remaining items
				if (index < mCount)
				{
					for (int i = 0; i < mCount; i++)
					{
						// Group three is the complement of the first two, so each item lands in
						// exactly one group; e.g. A (configured, no entry), B (unconfigured, no
						// entry) and C (registered), decoded as A, B, C, come out as B, C, A.
						if ((mList[i].getHasRegistrationEntry() != 1) && !((mList[i].getUnconfigured() == 1) && (mList[i].getHasRegistrationEntry() == 0)))
						{
							vpnApplicationItemArray[index++] = mList[i];
						}
					}
				}
				
				// The regrouped array has the same length as the decoded list it replaces.
				mList = vpnApplicationItemArray;
			}
		}
	}

	//-----------------------------------------------------------------------
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();

		result.append(mGenericMsgHeader.toString());

		result.append("| Count=["); //$NON-NLS-1$
		result.append(mCount);
		result.append("] VpnApplications=["); //$NON-NLS-1$

		// Null when no list entry was decoded or the count check failed, which prints an empty
		// bracket pair.
		if (mList != null)
		{
			for (int i = 0; i < mList.length; i++)
			{
				result.append("{"); //$NON-NLS-1$
				// Needs every slot filled, which holds after both the decoding loop and the
				// regrouping.
				result.append(mList[i].toLogString());
				result.append("}"); //$NON-NLS-1$

				if (i < (mList.length - 1))
				{
					result.append(", "); //$NON-NLS-1$
				}
			}
		}

		result.append("]"); //$NON-NLS-1$

		return result.toString();
	}
}
