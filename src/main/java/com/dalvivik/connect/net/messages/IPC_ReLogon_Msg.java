/*
 * Builds a re-logon request from a server, a user agent, an optional team ID, two disable flags
 * and an optional proxy configuration, each held as an identified item. size() and serialize()
 * walk the same items in the same order and skip the two optional ones when they are absent, so
 * the packet size put in the header equals the bytes written. deserialize reads only the header,
 * so a reply is taken as the header alone.
 */
package com.dalvivik.connect.net.messages;

import com.dalvivik.connect.net.messages.common.IIpcMessage;
import com.dalvivik.connect.net.messages.common.IpcBuffer;
import com.dalvivik.connect.net.messages.common.IpcHeader;
import com.dalvivik.connect.net.messages.common.IpcObject;
import com.dalvivik.connect.net.messages.common.IpcProxyConfig;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class IPC_ReLogon_Msg extends IpcObject implements IIpcMessage {

	private IpcHeader mGenericMsgHeader = null;
	private IpcBuffer mVpnServer = null;
	private IpcBuffer mVpnUserAgent = null;
	private IpcBuffer mTeamId = null;
	private IpcBuffer mDisableEsp = null;
	private IpcBuffer mDisableProxy = null;
	private IpcBuffer mProxyConfig = null;
	
	
	private final static byte CTConnectIDVpnServer 			= 1;
	private final static byte CTConnectIDVpnUserAgent 		= 2;
	private final static byte CTConnectIDTeamID 			= 3;
	private final static byte CTConnectIDDisableEsp 		= 4;
	private final static byte CTConnectIDDisableProxy 		= 5;
	private final static byte CTConnectIDProxyConfig 		= 6;
	
	
	public IPC_ReLogon_Msg() {
		init();
	}
	
	public IPC_ReLogon_Msg(String vpnServer, String vpnUserAgent, String teamID, boolean disableEsp, boolean disableProxy, IpcProxyConfig proxyObject) {
		init();
		mVpnServer = new IpcBuffer(vpnServer, CTConnectIDVpnServer);
		mVpnUserAgent = new IpcBuffer(vpnUserAgent, CTConnectIDVpnUserAgent);
		// When teamID is null, the team ID item is left out entirely instead of being written
		// empty.
		if( teamID != null )
		{
			mTeamId =  new IpcBuffer(teamID, CTConnectIDTeamID);
		}
		mDisableEsp = new IpcBuffer(disableEsp, CTConnectIDDisableEsp);
		mDisableProxy = new IpcBuffer(disableProxy, CTConnectIDDisableProxy);
		
		// The proxy configuration is serialized into a buffer sized by its own size(), and that
		// buffer's backing array is embedded as the data of a single item.
		if( proxyObject != null )
		{	
			int lclBufferSize = proxyObject.size();
			ByteBuffer buffer = allocate(lclBufferSize);
			proxyObject.serialize(buffer);		
			byte [] dataBuffer = buffer.array();
			mProxyConfig =  new IpcBuffer(dataBuffer, CTConnectIDProxyConfig);
		}
	}
	
	private void init() {
		mGenericMsgHeader = new IpcHeader((byte) 35);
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
		int lclBufferSize = mGenericMsgHeader.size();
		// The server, user agent and both disable flag items are built only by the six-argument
		// constructor, which size() and serialize() rely on.
		lclBufferSize += mVpnServer.size();
		lclBufferSize += mVpnUserAgent.size();
		if( mTeamId != null )
		{
			lclBufferSize += mTeamId.size();
		}
		lclBufferSize += mDisableEsp.size();	
		lclBufferSize += mDisableProxy.size();
		if( mProxyConfig != null )
		{
			lclBufferSize += mProxyConfig.size();
		}
		return lclBufferSize;
	}

	@Override
	public ByteBuffer serialize(ByteBuffer buffer) {
		ByteBuffer lclBuffer = buffer;
		int lclBufferSize = size();
		boolean isAllocated = false;
		if( lclBuffer == null )
		{
			lclBuffer = allocate(lclBufferSize);
			isAllocated = true;
		}
		
		// Setting the packet size before the header is written puts the total message length,
		// header included, into the header.
		mGenericMsgHeader.setPacketSize(lclBufferSize);
		mGenericMsgHeader.serialize(lclBuffer);
		
		mVpnServer.serialize(lclBuffer);
		mVpnUserAgent.serialize(lclBuffer);
		
		if( mTeamId != null )
		{
			mTeamId.serialize(lclBuffer);
		}
		
		mDisableEsp.serialize(lclBuffer);
		mDisableProxy.serialize(lclBuffer);
		if( mProxyConfig != null )
		{
			mProxyConfig.serialize(lclBuffer);
		}
		
		if( isAllocated ) 
		{
			((Buffer) lclBuffer).flip();
		}
		return lclBuffer;
	}

	@Override
	public void deserialize(ByteBuffer buffer) {	
		mGenericMsgHeader.deserialize(buffer);
	}
	
	@Override
	public String toString() {
		// The team ID and proxy configuration items are not included in this text.
		return mGenericMsgHeader.toString() + "| Vpn Server:["  + mVpnServer + "]" + " Vpn UserAgent:[" + mVpnUserAgent +"]" + " Disable ESP:[" + mDisableEsp +"]" + " Disable Proxy:[" + mDisableProxy +"]";
	}
}
