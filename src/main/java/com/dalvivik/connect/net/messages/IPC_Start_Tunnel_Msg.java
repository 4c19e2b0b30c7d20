package com.dalvivik.connect.net.messages;

import android.util.Base64;

import com.dalvivik.connect.net.messages.common.IIpcMessage;
import com.dalvivik.connect.net.messages.common.IpcBuffer;
import com.dalvivik.connect.net.messages.common.IpcCipherDetails;
import com.dalvivik.connect.net.messages.common.IpcEspCipherDetails;
import com.dalvivik.connect.net.messages.common.IpcHeader;
import com.dalvivik.connect.net.messages.common.IpcLocalNetwork;
import com.dalvivik.connect.net.messages.common.IpcObject;
import com.dalvivik.mobileconnect.logging.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Start tunnel message (type 6). The request asks the engine to open the tunnel of the logged-on
 * session; the engine's ack tells how the tunnel came up.
 *
 * Wire layout (IpcHeader, then IpcBuffer records; see IPC_Tunnel_Config_Msg for the record form):
 *   Header: type 6; ack flag 0 on the request, 1 on the reply.
 *   Request (Java to engine), in this order:
 *     ID  1: str   host (appliance host name, or the host of an absolute logon location)
 *     ID  2: str   logon ID, AES-128 encrypted with the Init ack's VPN ID, Base64 text (AvEncryption)
 *     ID  3: byte  first flag byte (the manager sends 1)
 *     ID  4: byte  second flag byte (the manager sends 0)
 *     ID  5: byte  ALPN supported (bool 0/1)
 *     ID  6: byte  tunnel protocol negotiation (bool 0/1)
 *     ID  7: str   ODID (client ID)
 *     ID  8: byte  last IP type      } only when the profile remembers
 *     ID  9: byte  last IP count     } the addresses of its last tunnel
 *     ID 10: bin   last IP list: count records of str (record ID 0)
 *     ID 11: bin   AMID, raw bytes (as TunnelConfig ID 23 gave them); only when known
 *     ID 12: bin   IpcLocalNetwork; only when set
 *   Reply (engine to Java), any order, each optional:
 *     ID 13: byte  compression enabled (bool)
 *     ID 14: byte  RA proxy enabled (bool)
 *     ID 15: byte  ESP enabled (bool)
 *     ID 16: bin   IpcCipherDetails records (str IDs 1-9)
 *     ID 17: bin   IpcEspCipherDetails records (str IDs 1-3, decimal numbers)
 * The two directions use disjoint IDs, so deserialize keeps every known record of either one and
 * serialize writes back whatever the instance holds.
 */
public class IPC_Start_Tunnel_Msg extends IpcObject implements IIpcMessage {

	private final static String TAG = "IPC_Start_Tunnel_Msg";

	// Request IDs
	private static final byte CTStartTunnelIDHost = 1;
	private static final byte CTStartTunnelIDLogonID = 2;
	private static final byte CTStartTunnelIDFlag1 = 3;
	private static final byte CTStartTunnelIDFlag2 = 4;
	private static final byte CTStartTunnelIDAlpn = 5;
	private static final byte CTStartTunnelIDTunnelProtocolNegotiation = 6;
	private static final byte CTStartTunnelIDOdid = 7;
	private static final byte CTStartTunnelIDLastIpType = 8;
	private static final byte CTStartTunnelIDLastIpCount = 9;
	private static final byte CTStartTunnelIDLastIpList = 10;
	private static final byte CTStartTunnelIDVPNAmid = 11;
	private static final byte CTStartTunnelIDLocalNetworkConfig = 12;

	// Reply IDs
	private static final byte CTStartTunnelIDCompression = 13;
	private static final byte CTStartTunnelIDRaProxy = 14;
	private static final byte CTStartTunnelIDEsp = 15;
	private static final byte CTStartTunnelIDCipherDetails = 16;
	private static final byte CTStartTunnelIDEspCipherDetails = 17;

	private IpcHeader mGenericMsgHeader = null;

	// Records by ID; null when absent
	private final IpcBuffer[] mFields = new IpcBuffer[CTStartTunnelIDEspCipherDetails + 1];

	private IpcCipherDetails mCipherDetails = null;
	private IpcEspCipherDetails mEspCipherDetails = null;

	/**
	 * For a received message, filled by deserialize().
	 */
	public IPC_Start_Tunnel_Msg() {
		init();
	}

	public IPC_Start_Tunnel_Msg(String host, String logonID, byte flag1, byte flag2,
								boolean alpnEnabled, boolean tunnelProtocolNegotiation, String odid) {
		init();
		mFields[CTStartTunnelIDHost] = new IpcBuffer(host, CTStartTunnelIDHost);
		mFields[CTStartTunnelIDLogonID] = new IpcBuffer(logonID, CTStartTunnelIDLogonID);
		mFields[CTStartTunnelIDFlag1] = new IpcBuffer(flag1, CTStartTunnelIDFlag1);
		mFields[CTStartTunnelIDFlag2] = new IpcBuffer(flag2, CTStartTunnelIDFlag2);
		mFields[CTStartTunnelIDAlpn] = new IpcBuffer(alpnEnabled, CTStartTunnelIDAlpn);
		mFields[CTStartTunnelIDTunnelProtocolNegotiation] = new IpcBuffer(tunnelProtocolNegotiation, CTStartTunnelIDTunnelProtocolNegotiation);
		mFields[CTStartTunnelIDOdid] = new IpcBuffer(odid, CTStartTunnelIDOdid);
	}

	/**
	 * Also asks for the addresses of the last tunnel. vpnAmid is the Base64 text that
	 * IPC_Tunnel_Config_Msg.getVpnAmid() gave; it goes out as the raw bytes.
	 */
	public IPC_Start_Tunnel_Msg(String host, String logonID, byte flag1, byte flag2,
								boolean alpnEnabled, boolean tunnelProtocolNegotiation, String odid,
								byte lastIpType, List<String> clientIPList, String vpnAmid) {
		this(host, logonID, flag1, flag2, alpnEnabled, tunnelProtocolNegotiation, odid);
		mFields[CTStartTunnelIDLastIpType] = new IpcBuffer(lastIpType, CTStartTunnelIDLastIpType);
		mFields[CTStartTunnelIDLastIpCount] = new IpcBuffer((byte) clientIPList.size(), CTStartTunnelIDLastIpCount);
		IpcBuffer[] ipList = new IpcBuffer[clientIPList.size()];
		int size = 0;
		for (int i = 0; i < ipList.length; i++) {
			ipList[i] = new IpcBuffer(clientIPList.get(i), (byte) 0);
			size += ipList[i].size();
		}
		ByteBuffer buffer = allocate(size);
		for (IpcBuffer ip : ipList) {
			ip.serialize(buffer);
		}
		mFields[CTStartTunnelIDLastIpList] = new IpcBuffer(buffer.array(), CTStartTunnelIDLastIpList);
		if ((vpnAmid != null) && (!vpnAmid.isEmpty())) {
			mFields[CTStartTunnelIDVPNAmid] = new IpcBuffer(Base64.decode(vpnAmid, Base64.DEFAULT), CTStartTunnelIDVPNAmid);
		}
	}

	/**
	 * Same as IPC_ReStart_Tunnel_Msg: the config goes out as one record of its serialized bytes.
	 */
	public void setLocalNetworkConfig(IpcLocalNetwork localCfg) {
		ByteBuffer tmp = allocate(localCfg.size());
		localCfg.serialize(tmp);
		mFields[CTStartTunnelIDLocalNetworkConfig] = new IpcBuffer(tmp.array(), CTStartTunnelIDLocalNetworkConfig);
	}

	private void init() {
		mGenericMsgHeader = new IpcHeader((byte) 6);
	}

	public boolean isZEnabled() {
		return getBool(CTStartTunnelIDCompression);
	}

	public boolean isRIPEnabled() {
		return getBool(CTStartTunnelIDRaProxy);
	}

	public boolean isEspEnabled() {
		return getBool(CTStartTunnelIDEsp);
	}

	/**
	 * Null when the reply carried no cipher details.
	 */
	public IpcCipherDetails getCipherDetails() {
		return mCipherDetails;
	}

	/**
	 * Null when the reply carried no ESP cipher details.
	 */
	public IpcEspCipherDetails getEspCipherDetails() {
		return mEspCipherDetails;
	}

	private boolean getBool(byte id) {
		return (mFields[id] != null) && mFields[id].getDataAsBool();
	}

	@Override
	public byte getMessageType() {
		return mGenericMsgHeader.getMessageType();
	}

	@Override
	public short getSyncID() {
		return mGenericMsgHeader.getSyncID();
	}

	@Override
	public int size() {
		int size = mGenericMsgHeader.size();
		for (IpcBuffer field : mFields) {
			if (field != null) size += field.size();
		}
		return size;
	}

	@Override
	public ByteBuffer serialize(ByteBuffer buffer) {
		boolean allocated = false;
		int size = size();
		if (buffer == null) {
			buffer = allocate(size);
			allocated = true;
		}
		mGenericMsgHeader.setPacketSize(size);
		mGenericMsgHeader.serialize(buffer);
		// Records go out in ID order
		for (IpcBuffer field : mFields) {
			if (field != null) field.serialize(buffer);
		}
		if (allocated) {
			((Buffer) buffer).flip();
		}
		return buffer;
	}

	@Override
	public void deserialize(ByteBuffer buffer) {
		mGenericMsgHeader.deserialize(buffer);
		// Message Packet Size minus Header size is the size of data
		int size = mGenericMsgHeader.getPacketSize() - mGenericMsgHeader.size();
		int consumedSize = 0;
		while (buffer.hasRemaining() && consumedSize < size) {
			IpcBuffer field = new IpcBuffer();
			field.deserialize(buffer);
			consumedSize += field.size();
			byte id = field.getID();
			if ((id < CTStartTunnelIDHost) || (id >= mFields.length)) {
				Logger.getInstance().logError(TAG, "UNKNOWN IPCBUFFER");
				continue;
			}
			mFields[id] = field;
			if (id == CTStartTunnelIDCipherDetails) {
				mCipherDetails = new IpcCipherDetails();
				mCipherDetails.deserialize(wrap(field.getDataAsByteArray()));
			} else if (id == CTStartTunnelIDEspCipherDetails) {
				mEspCipherDetails = new IpcEspCipherDetails();
				mEspCipherDetails.deserialize(wrap(field.getDataAsByteArray()));
			}
		}
	}

	// Nested records are read from their own buffer so they cannot run into the outer message
	private static ByteBuffer wrap(byte[] data) {
		ByteBuffer byteBuffer = allocate(data.length);
		byteBuffer.put(data);
		((Buffer) byteBuffer).flip();
		return byteBuffer;
	}

	@Override
	public String toString() {
		if (mGenericMsgHeader.getIsAck()) {
			return mGenericMsgHeader.toString() + " | "
					+ "Compression:[" + isZEnabled() + "] "
					+ "RA Proxy:[" + isRIPEnabled() + "] "
					+ "ESP:[" + isEspEnabled() + "]";
		}
		// The logon ID is left out
		return mGenericMsgHeader.toString() + " | "
				+ "Host:[" + mFields[CTStartTunnelIDHost] + "] "
				+ "Flag1:[" + mFields[CTStartTunnelIDFlag1] + "] "
				+ "Flag2:[" + mFields[CTStartTunnelIDFlag2] + "] "
				+ "ALPN:[" + mFields[CTStartTunnelIDAlpn] + "] "
				+ "TPN:[" + mFields[CTStartTunnelIDTunnelProtocolNegotiation] + "] "
				+ "ODID:[" + mFields[CTStartTunnelIDOdid] + "] "
				+ "Last IP Type:[" + mFields[CTStartTunnelIDLastIpType] + "] "
				+ "Last IP List:[" + mFields[CTStartTunnelIDLastIpList] + "]";
	}
}
