/*
 * Carries a data-signing exchange with header type 12. A received request is parsed into an X.509
 * certificate, a padding code and the bytes to sign. The reply is built with the constructor that
 * takes the signed bytes, a dialog result and a sync ID; it serializes those two entries after a
 * header created with its acknowledgement flag set. Entry IDs 1 to 3 are only read and IDs 4 and 5
 * are only written.
 */
package com.dalvivik.connect.net.messages;

import com.dalvivik.connect.net.messages.common.IIpcMessage;
import com.dalvivik.connect.net.messages.common.IpcBuffer;
import com.dalvivik.connect.net.messages.common.IpcHeader;
import com.dalvivik.connect.net.messages.common.IpcObject;
import com.dalvivik.mobileconnect.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

//---------------------------------------------------------------------------
public class IPC_SignData_Msg extends IpcObject implements IIpcMessage
{
	// Logging
	private static final String TAG = "IPC_SignData_Msg";  //$NON-NLS-1$

	public static final byte CTSignRSAPKCS1Padding = (byte) 1;
	public static final byte CTSignRSASSLV23Padding = (byte) 2;
	public static final byte CTSignRSANOPadding = (byte) 3;
	public static final byte CTSignRSASPKCS1OAEPPadding = (byte) 4;
	public static final byte CTSignRSAX931Padding = (byte) 5;
	public static final byte CTSignRSASPKCS1PSSPadding = (byte) 6;

	public static final String CTSignKeyTypeRSA = "RSA"; //$NON-NLS-1$
	public static final String CTSignKeyTypeEC = "EC"; //$NON-NLS-1$

	public static final String CTSignKeyTypeECDSA = "ECDSA"; //$NON-NLS-1$

	private IpcHeader mGenericMsgHeader = null;

	// Control Message Type
	private static final byte CTSignDataIDX509Cert = (byte) 1;
	private static final byte CTSignDataIDPadding = (byte) 2;
	private static final byte CTSignDataIDSignData = (byte) 3;
	private static final byte CTSignDataIDSignedData = (byte) 4;
	private static final byte CTSignDataIDDlgResult = (byte) 5;

	private X509Certificate mX509Cert = null;
	/**
	 * Zero until a padding entry is decoded.
	 */
	private byte mPadding = (byte)0;

	// The data to be signed.
	private byte[] mSignData = null;

	/**
	 * Outgoing entries, set only by the reply constructor; size() and serialize() read both.
	 */
	private IpcBuffer mSignedData = null;
	private IpcBuffer mDlgResult = null;

	//-----------------------------------------------------------------------
	public IPC_SignData_Msg()
	{
		init(false);
	}

	//-----------------------------------------------------------------------
	public IPC_SignData_Msg(byte[] pSignData, long pDlgResult, short pSyncID)
	{
		// Passes true for the header's acknowledgement flag, where the no-argument constructor
		// passes false.
		init(true);

		mSignedData = new IpcBuffer(pSignData, CTSignDataIDSignedData);
		mDlgResult = new IpcBuffer(pDlgResult, CTSignDataIDDlgResult);
		
		// Set the sync id
		mGenericMsgHeader.setSyncID(pSyncID);
	}

	//-----------------------------------------------------------------------
	private void init(boolean pIsAck)
	{
		mGenericMsgHeader = new IpcHeader((byte) 12, pIsAck);
	}

	public X509Certificate getX509Cert()
	{
		return mX509Cert;
	}

	public byte getPadding()
	{
		return mPadding;
	}

	public byte[] getSignData()
	{
		return mSignData;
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
		size += mSignedData.size();
		size += mDlgResult.size();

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

		// Set first so the header written next carries the total of header, signed data and dialog
		// result. Only a buffer allocated here is flipped for reading.
		mGenericMsgHeader.setPacketSize(size);
		mGenericMsgHeader.serialize(byteBuffer);

		mSignedData.serialize(byteBuffer);
		mDlgResult.serialize(byteBuffer);
		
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

		// Body length from the header; entries are read until it is consumed or the buffer has
		// nothing left.
		int bytesRemaining = mGenericMsgHeader.getPacketSize() - mGenericMsgHeader.size();
		int bytesProcessed = 0;

		while ((byteBuffer.hasRemaining() == true) && (bytesProcessed < bytesRemaining))
		{
			IpcBuffer ipcBuffer = new IpcBuffer();

			ipcBuffer.deserialize(byteBuffer);
			bytesProcessed += ipcBuffer.size();
			
			switch(ipcBuffer.getID())
			{
				case CTSignDataIDX509Cert:
				{
					// The certificate bytes are parsed at once. On failure the error is logged and
					// mX509Cert keeps its earlier value, which is null for a fresh instance.
					initX509Cert(ipcBuffer.getDataAsByteArray());
					break;
				}

				case CTSignDataIDPadding:
				{
					mPadding = ipcBuffer.getDataAsByte();
					break;
				}

				case CTSignDataIDSignData:
				{
					mSignData =  ipcBuffer.getDataAsByteArray();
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

	private void initX509Cert(byte[] pByteArray)
	{
		try 
		{
			// The standard X.509 factory, which reads one certificate from the stream.
			CertificateFactory sslCertFactory = CertificateFactory.getInstance("X.509"); //$NON-NLS-1$
			InputStream inStr = new ByteArrayInputStream(pByteArray);

			// generateCertificate returns a Certificate, and the cast holds because the factory
			// was requested for X.509.
			X509Certificate cert = (X509Certificate) sslCertFactory.generateCertificate(inStr);
			mX509Cert = cert;
		} 
		catch (CertificateException cx) 
		{
			// Failure to parse the X509 cert
			Logger.getInstance().logError(TAG, cx);
		}
	}

	//-----------------------------------------------------------------------
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();

		result.append(mGenericMsgHeader.toString());
		result.append("| Padding:["); //$NON-NLS-1$
		result.append(mPadding);
		result.append("] Sign Data Length:["); //$NON-NLS-1$
		// Lengths are shown instead of contents, with 0 when a field is unset.
		result.append(mSignData != null ? mSignData.length : 0);
		result.append("] Signed Data Length:["); //$NON-NLS-1$
		result.append(mSignedData != null ? mSignedData.getDataLength() : 0);
		result.append("]"); //$NON-NLS-1$

		return result.toString();
	}
}
