package com.dalvivik.connect.net.messages;

import com.dalvivik.connect.net.messages.common.IIpcMessage;
import com.dalvivik.connect.net.messages.common.IpcAuthItem;
import com.dalvivik.connect.net.messages.common.IpcBuffer;
import com.dalvivik.connect.net.messages.common.IpcHeader;
import com.dalvivik.connect.net.messages.common.IpcObject;
import com.dalvivik.mobileconnect.logging.Logger;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * IPC_Auth_Msg contains and constructs the authentication message.
 *
 */
public class IPC_Auth_Msg extends IpcObject implements IIpcMessage {
	private static final String TAG = "IPC_Auth_Msg";

	/**
	 * Authentication request was successful.
	 *
	 * @def CTAuthenticationResultSuccess
	 */
	public static final byte CTAuthenticationResultSuccess = 0;

	/**
	 * Authentication request failed.
	 *
	 * @def CTAuthenticationResultFail
	 */
	public static final byte CTAuthenticationResultFail = 1;

	/**
	 * Authentication request failed due to an error.
	 *
	 * @def CTAuthenticationResultError
	 */
	public static final byte CTAuthenticationResultError = 2;

	/**
	 * Authentication request was declined.
	 *
	 * @def CTAuthenticationResultDeclined
	 */
	public static final byte CTAuthenticationResultDeclined = 3;

	/**
	 * Authentication request is being retried.
	 *
	 * @def CTAuthenticationResultRetry
	 */
	public static final byte CTAuthenticationResultRetry = 4;

	/**
	 * Authentication request failed for licensing reasons.
	 *
	 * @def CTAuthenticationResultLicense
	 */
	public static final byte CTAuthenticationResultLicense = 6;

	/**
	 * Authentication request failed internally.
	 *
	 * @def CTAuthenticationResultInternal
	 */
	public static final byte CTAuthenticationResultInternal = 5;

	/**
	 * @def CTAuthenticationIDType
	 *
	 *      64-bit authentication type. (optional).
	 */
	private static final byte CTAuthenticationIDType = 1;

	/**
	 * @def CTAuthenticationIDTitle
	 *
	 *      contains Title of dialog. May be empty or null. (optional.)
	 */
	private static final byte CTAuthenticationIDTitle = 2;

	/**
	 * @def CTAuthenticationIDRealm
	 *
	 *      contains Realm name. (optional).
	 */
	private static final byte CTAuthenticationIDRealm = 3;

	/**
	 * @def CTAuthenticationIDButtons
	 *
	 *      Buttons shown on dialog for this specific request.
	 */
	private static final byte CTAuthenticationIDButtons = 4;

	/**
	 * @def CTAuthenticationIDDlgResult
	 *
	 *      Button pushed to dismiss dialog at client.
	 */
	private static final byte CTAuthenticationIDDlgResult = 5;

	/**
	 * @def CTAuthenticationIDResult
	 *
	 *      8-bit result value.
	 */
	private static final byte CTAuthenticationIDResult = 6;

	/**
	 * @def CTAuthenticationIDTeam
	 *
	 *      Team name.
	 */
	private static final byte CTAuthenticationIDTeam = 7;

	/**
	 * @def CTAuthenticationIDCommunity
	 *
	 *      Community name, if any.
	 */
	private static final byte CTAuthenticationIDCommunity = 8;

	/**
	 * @def CTAuthenticationIDItemCount
	 *
	 *      8-bit value containing number of array entries.
	 */
	private static final byte CTAuthenticationIDItemCount = 9;

	/**
	 * @def CTAuthenticationIDItems
	 *
	 *      List of @ref IpcAuthItem entries.
	 */
	private static final byte CTAuthenticationIDItems = 10;

	/**
	 * Standard header for all IPC messages.
	 */
	private IpcHeader mGenericMsgHeader = null;

	/**
	 * @ref CTAuthenticationIDType.
	 */
	private IpcBuffer mType = null;

	/**
	 * @ref CTAuthenticationIDTitle.
	 */
	private IpcBuffer mTitle = null;

	/**
	 * @ref CTAuthenticationIDRealm.
	 */
	private IpcBuffer mRealm = null;

	/**
	 * @ref CTAuthenticationIDButtons.
	 */
	private IpcBuffer mButtons = null;

	/**
	 * @ref CTAuthenticationIDDlgResult.
	 */
	private IpcBuffer mDlgResult = null;

	private IpcBuffer mItemCount = null;

	private IpcBuffer mItemInfo = null;

	/** @ref CTAuthenticationIDType. */
	private long lType = 0;

	/** @ref CTAuthenticationIDTitle. */
	private String sTitle = null;

	/** @ref CTAuthenticationIDRealm. */
	private String sRealm = null;

	/** @ref CTAuthenticationIDButtons. */
	private long lButtons = 0;

	/** @ref CTAuthenticationIDDlgResult. */
	private long lDlgResult = 0;

	private byte bResult = 0;

	private String sTeam = null;

	private String sCommunity = null;

	private byte bItemCount = 0;

	private IpcAuthItem[] mAuthItems = null;

	/**
	 * Class constructor for deserialization.
	 */
	public IPC_Auth_Msg() {
		init();
	}

	/**
	 * Class constructor for serialization.
	 *
	 * Builds a serializable @ref IPC_Auth_Msg object with the given arguments.
	 *
	 * @param type
	 *            64-bit unsigned value. (required)
	 * @param title
	 *            Title of dialog. May be empty or null. (optional)
	 * @param realm
	 *            Realm name. (optional)
	 * @param buttons
	 *            Buttons shown on dialog for this specific request.(optional)
	 * @param dlgResult
	 *            Button pushed to dismiss dialog at client. (required)
	 * @param itemCount
	 *            Number of auth items.
	 * @param authItems
	 *            Auth items to serialize.
	 * @param SyncId
	 *            Sync ID set on the message header.
	 */
	public IPC_Auth_Msg(long type, String title, String realm, long buttons, long dlgResult, byte itemCount, IpcAuthItem[] authItems, short SyncId) {

		init();

		mType = new IpcBuffer(type, CTAuthenticationIDType);
		mTitle = new IpcBuffer(title, CTAuthenticationIDTitle);
		mRealm = new IpcBuffer(realm, CTAuthenticationIDRealm);
		mButtons = new IpcBuffer(buttons, CTAuthenticationIDButtons);
		mDlgResult = new IpcBuffer(dlgResult, CTAuthenticationIDDlgResult);

		mItemCount = new IpcBuffer(itemCount, CTAuthenticationIDItemCount);

		IpcBuffer itemBuffers[] = new IpcBuffer[itemCount];

		int totalSize = 0;
		for (int i = 0; i < itemCount; i++) {
			ByteBuffer itemInfo = allocate(authItems[i].size());
			authItems[i].serialize(itemInfo);

			itemBuffers[i] = new IpcBuffer(itemInfo.array(), 0);
			totalSize += itemBuffers[i].size();
		}

		ByteBuffer buf = allocate(totalSize);

		for (int i = 0; i < itemCount; i++)
			itemBuffers[i].serialize(buf);

		mItemInfo = new IpcBuffer(buf.array(), CTAuthenticationIDItems);

		mGenericMsgHeader.setSyncID(SyncId);
	}

	public IPC_Auth_Msg(String realm) {
		init();
		mRealm = new IpcBuffer(realm, CTAuthenticationIDRealm);
	}

	/**
	 * Initializes the generic header common for all IPC messages.
	 */
	private void init() {
		mGenericMsgHeader = new IpcHeader((byte) 9);
	}

	/**
	 * Returns the type in the AuthMsg.
	 *
	 * @return type
	 */
	public long getType() {
		return lType;
	}

	/**
	 * Returns the title in the AuthMsg.
	 *
	 * @return title
	 */
	public String getTitle() {
		return sTitle;
	}

	/**
	 * Returns the realm in the AuthMsg.
	 *
	 * @return realm
	 */
	public String getRealm() {
		return sRealm;
	}

	/**
	 * Returns the buttons in the AuthMsg.
	 *
	 * @return buttons
	 */
	public long getButtons() {
		return lButtons;
	}

	/**
	 * Returns the DlgResult in the AuthMsg.
	 *
	 * @return in the DlgResult
	 */
	public long getDialogResult() {
		return lDlgResult;
	}

	/**
	 * @return the authentication result.
	 */
	public byte getAuthResult() {
		return bResult;
	}

	public void setAuthResult(byte result) {
		this.bResult = result;
	}

	/**
	 * @return the Team name.
	 */
	public String getTeam() {
		return sTeam;
	}

	public void setTeam(String team) {
		this.sTeam = team;
	}

	/**
	 * @return the Community string.
	 */
	public String getCommunity() {
		return sCommunity;
	}

	public byte getAuthItemCount() {
		return bItemCount;
	}

	public IpcAuthItem[] getAuthItems() {
		return mAuthItems;
	}

	/**
	 * @see com.dalvivik.connect.net.messages.common.IIpcMessage#getMessageType()
	 */
	@Override
	public byte getMessageType() {
		return mGenericMsgHeader.getMessageType();
	}

	/**
	 * @see com.dalvivik.connect.net.messages.common.IIpcMessage#getSyncID()
	 */
	@Override
	public short getSyncID() {
		return mGenericMsgHeader.getSyncID();
	}

	/**
	 * Returns the collective size of all subPDUs.
	 *
	 * @return size as int type
	 */
	@Override
	public int size() {
		int size = 0;

		size += mGenericMsgHeader.size();

		if (mType != null) size += mType.size();
		if (mTitle != null) size += mTitle.size();
		if (mRealm != null) size += mRealm.size();
		if (mButtons != null) size += mButtons.size();
		if (mDlgResult != null) size += mDlgResult.size();
		if (mItemCount != null) size += mItemCount.size();
		if (mItemInfo != null) size += mItemInfo.size();

		return size;
	}

	/**
	 * This method serializes the header and the subPDUs that are set into the
	 * bytebuffer, allocating a new one if none is given.
	 *
	 * @param ByteBuffer
	 *            Input ByteBuffer
	 * @return ByteBuffer
	 */
	@Override
	public ByteBuffer serialize(ByteBuffer buf) {
		int size = size();
		boolean alloc = false;

		if (buf == null) {
			buf = allocate(size);
			alloc = true;
		}

		mGenericMsgHeader.setPacketSize(size);
		mGenericMsgHeader.serialize(buf);

		if (mType != null) mType.serialize(buf);
		if (mTitle != null) mTitle.serialize(buf);
		if (mRealm != null) mRealm.serialize(buf);
		if (mButtons != null) mButtons.serialize(buf);
		if (mDlgResult != null) mDlgResult.serialize(buf);
		if (mItemCount != null) mItemCount.serialize(buf);
		if (mItemInfo != null) mItemInfo.serialize(buf);

		if (alloc == true) {
			buf.flip();
		}

		return buf;
	}

	/**
	 * This method provides a mechanism to deserialize the contents. The
	 * contents can then be accessed from the local variables.
	 *
	 * @param buf
	 *            input ByteBuffer to deserialize.
	 */
	@Override
	public void deserialize(ByteBuffer buf) {
		mGenericMsgHeader.deserialize(buf);
		int bytesRead = 0;
		int size = mGenericMsgHeader.getPacketSize() - mGenericMsgHeader.size();

		while (buf.hasRemaining()) {
			if (bytesRead >= size)
				break;

			IpcBuffer ipcBuffer = new IpcBuffer();
			ipcBuffer.deserialize(buf);

			bytesRead += ipcBuffer.size();

			switch (ipcBuffer.getID()) {
			case CTAuthenticationIDType:
				lType = ipcBuffer.getDataAsLong();
				break;

			case CTAuthenticationIDResult:
				bResult = ipcBuffer.getDataAsByte();
				break;

			case CTAuthenticationIDTitle:
				sTitle = ipcBuffer.getDataAsString();
				break;

			case CTAuthenticationIDRealm:
				sRealm = ipcBuffer.getDataAsString();
				break;

			case CTAuthenticationIDButtons:
				lButtons = ipcBuffer.getDataAsLong();
				break;

			case CTAuthenticationIDDlgResult:
				lDlgResult = ipcBuffer.getDataAsLong();
				break;

			case CTAuthenticationIDTeam:
				sTeam = ipcBuffer.getDataAsString();
				break;

			case CTAuthenticationIDCommunity:
				sCommunity = ipcBuffer.getDataAsString();
				break;

			case CTAuthenticationIDItemCount:
				bItemCount = ipcBuffer.getDataAsByte();
				break;

			case CTAuthenticationIDItems:
				initAuthItems(ipcBuffer.getDataAsByteArray());
				break;

			default: {
				Logger.getInstance().logError(TAG, "UNKNOWN IPCBUFFER");
			}
				break;
			}
		}
	}

	/**
	 * Reconstruct IPCBuffer objects from byte[].
	 *
	 * @param byte[]
	 */
	private void initAuthItems(byte[] data) {
		ByteBuffer byteBuf = allocate(data.length);
		byteBuf.put(data);
		byteBuf.flip();

		int count = bItemCount & 0xFF;
		mAuthItems = new IpcAuthItem[count];

		int i = 0;
		try {
		for (; i < count && byteBuf.hasRemaining(); i++) {
			IpcBuffer ipcBuffer = new IpcBuffer();
			ipcBuffer.deserialize(byteBuf);

			byte[] itemData = ipcBuffer.getDataAsByteArray();
			ByteBuffer bbItem = allocate(ipcBuffer.getDataLength());
			bbItem.put(itemData, 0, ipcBuffer.getDataLength());
			bbItem.flip();

			mAuthItems[i] = new IpcAuthItem();
			mAuthItems[i].deserialize(bbItem);
		}
		} catch (BufferUnderflowException e) {
			Logger.getInstance().logError(TAG, "AUTH ITEM DATA TOO SHORT");
		}

		if (i < count)
			mAuthItems = Arrays.copyOf(mAuthItems, i);
	}

	public String toString() {
		String temp = mGenericMsgHeader.toString() + "| Type=[" + mType + "] Title=[" + mTitle + "] Realm=[" + mRealm + "] Buttons=[" + mButtons
				+ "] DlgResult=[" + mDlgResult + "] Item Count=[" + mItemCount + "] ";

		if (mAuthItems != null) {
			for (int i = 0; i < mAuthItems.length; i++) {
				temp += mAuthItems[i].toString();
			}
		}

		return temp;
	}
}
