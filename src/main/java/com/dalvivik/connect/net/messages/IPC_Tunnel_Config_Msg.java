/*
 * Decodes a tunnel configuration message from tagged bytes, and encodes a short outgoing request
 * that carries a session name and a tunnel descriptor. deserialize reads the shared header, then
 * walks IpcBuffer entries and routes each one by its ID byte into a field. The list IDs unpack
 * their payload as a nested run of entries, bounded by the count field read earlier in the same
 * stream. Only the session name and tunnel descriptor entries are counted by size and written by
 * serialize. The getters return whatever the last deserialize filled in.
 */
package com.dalvivik.connect.net.messages;

import android.util.Base64;

import com.dalvivik.connect.net.messages.common.IIpcMessage;
import com.dalvivik.connect.net.messages.common.IpcBuffer;
import com.dalvivik.connect.net.messages.common.IpcHeader;
import com.dalvivik.connect.net.messages.common.IpcObject;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.sra.service.Address;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class IPC_Tunnel_Config_Msg extends IpcObject implements IIpcMessage {
	
	private final static String TAG = "IPC_Tunnel_Config_Msg";
	
	// IPC_Tunnel_Config_Msg ID types
	private static final byte CTTunnelConfigIDVPNId = 0;  
	/**
	 * Each ID constant matches the ID byte of one IpcBuffer entry in deserialize, and all of them
	 * must stay distinct, because two equal case labels in the switch will not compile.
	 */
	private static final byte CTTunnelConfigIDVPNIpType = 1;  
	private static final byte CTTunnelConfigIDVPNIpCount = 2;  
	private static final byte CTTunnelConfigIDVPNIpList = 3;  
	private static final byte CTTunnelConfigIDMaskPrefix = 4;  
	private static final byte CTTunnelConfigIDFlags = 5;  
	private static final byte CTTunnelConfigIDMode = 6;  
	private static final byte CTTunnelConfigIDMtu = 7;  
	private static final byte CTTunnelConfigIDDnsServerCount = 8;  
	private static final byte CTTunnelConfigIDDnsServerList = 9;  
	private static final byte CTTunnelConfigIDDnsSuffixCount = 10;  
	private static final byte CTTunnelConfigIDDnsSuffixList = 11;  
	private static final byte CTTunnelConfigIDRouteCount = 12;  
	private static final byte CTTunnelConfigIDRouteList = 13;  
	private static final byte CTTunnelConfigIDExRouteCount = 14;  
	private static final byte CTTunnelConfigIDExRouteList = 15;  
	private static final byte CTTunnelConfigIDInactivityTimeout = 16;  
	private static final byte CTTunnelConfigIDAddressPool = 17;  
	private static final byte CTTunnelConfigIDNatMode = 18;  
	private static final byte CTTunnelConfigIDOrigMode = 19;  
	private static final byte CTTunnelConfigIDAlowDNSUpdate = 20;  
	private static final byte CTTunnelConfigIDRaProxy = 21;  
	private static final byte CTTunnelConfigIDPacUrl = 22;  
	private static final byte CTTunnelConfigIDVPNAmid = 23;  
	private static final byte CTTunnelConfigIDSslSock = 24;  
	private static final byte CTTunnelConfigIDEspSock = 25;  
	private static final byte CTTunnelConfigIDRunProg = 26;  
	private static final byte CTTunnelConfigIDRunParam = 27;  
	private static final byte CTTunnelConfigIDRunDir = 28;  
	private static final byte CTTunnelConfigIDExtendedAttributesCount = 29;  
	private static final byte CTTunnelConfigIDExtendedAttributesList = 30;  
	private static final byte CTTunnelConfigIDRemoteAddress = 31;

	/**
	 * These two IDs have no case in deserialize, so if they arrive they reach the default branch
	 * and are only logged.
	 */
	private static final byte CTTunnelConfigIDSessionName = 32;  // OUTGOING Message Only!
	private static final byte CTTunnelConfigIDTunFD = 33;        // OUTGOING Message Only!

	// IPC_Tunnel_Config_Msg VPNMode values (mode)
	public static final byte CTModeRANL = 0x00;  
	/**
	 * Callers compare getMode() against these values; deserialize stores the mode byte as received
	 * and does not check it against them.
	 */
	public static final byte CTModeST = 0x01;    
	public static final byte CTModeRA = 0x02;    
	public static final byte CTModeSTNL = 0x03;  

	// ---------------------------------------------------------------------------------------------------------------------------------------------------------
	/* Private fields */
	// ---------------------------------------------------------------------------------------------------------------------------------------------------------
	private IpcHeader mGenericMsgHeader = null;
	/**
	 * Each field keeps its initial value until an entry with its ID is decoded, so a getter for an
	 * absent entry returns 0, false or null, or -1 for the two socket fields.
	 */
	private long mVPNId = 0L; 
	private byte mVPNIpType = 0; 
	private byte  mVPNIpCount = 0; 
	/**
	 * The lists stay null until their list entry is decoded, so callers must handle a null return
	 * from the list getters.
	 */
	private ArrayList<String> mVPNIpList = null;
	private byte mMaskPrefix = 0; 
	private byte mFlags = 0; 
	private byte mMode = 0; 
	private long mMtu = 0L; 
	private byte mDnsServerCount = 0; 
	private ArrayList<String> mDnsServerList = null;
	private byte mDnsSuffixCount = 0; 
	private ArrayList<String> mDnsSuffixList = null;
	private long mRouteCount = 0L; 
	private ArrayList<Address> mRouteList = null;
	private long mExRouteCount = 0L; 
	private ArrayList<Address> mExRouteList = null;
	private long mInactivityTimeout = 0L; 
	private String mAddressPool = null; 
	private boolean mNatMode = false; 
	private byte mOrigMode = 0; 
	private boolean mAlowDNSUpdate = false; 
	private String mRaProxy = null; 
	private String mPacUrl = null; 
	private String mVPNAmid = null; 
	private long mSslSock = -1; 
	private long mEspSock = -1; 
	private String mRunProg = null; 
	private String mRunParam = null; 
	private String mRunDir = null; 
	private long mAttribCount = 0L; 
	/**
	 * The map is created once and is never cleared, so each deserialize call on the same instance
	 * adds to or overwrites the entries already in it.
	 */
	private final Map<String, String> mAttribMap = new HashMap<>(); 
	private String mRemoteAddress = null; 
	/**
	 * Only the two-argument constructor sets these, and size and serialize dereference both of
	 * them.
	 */
	private IpcBuffer mSessionName = null; 
	private IpcBuffer mTunFD = null; 

	// ---------------------------------------------------------------------------------------------------------------------------------------------------------
	/* Public methods */
	// ---------------------------------------------------------------------------------------------------------------------------------------------------------
	public IPC_Tunnel_Config_Msg(){
		init(false);
	}

	/**
	 * Builds the outgoing form: init(true) sets the header direction, and each value is wrapped in
	 * an entry tagged with its outgoing-only ID.
	 */
	public IPC_Tunnel_Config_Msg(String sessionName, long tunFD){
		init(true);
		mSessionName = new IpcBuffer(sessionName,CTTunnelConfigIDSessionName);
		mTunFD = new IpcBuffer(tunFD,CTTunnelConfigIDTunFD);
	}

	/**
	 * Every constructor calls this first, because all the header-based methods dereference
	 * mGenericMsgHeader; the header gets the fixed byte 8 and the direction flag.
	 */
	private void init(boolean out){
		mGenericMsgHeader = new IpcHeader((byte) 8,out);
	}

	
	public long getVpnId() {
		return mVPNId;
	}

	public byte getVpnIpType() {
		return mVPNIpType;
	}

	public byte getVpnAddressCount() {
		return mVPNIpCount;
	}

	/**
	 * Returns the field itself and not a copy, so a caller who changes the list changes this
	 * message.
	 */
	public ArrayList<String> getVpnAddressList() {
		return mVPNIpList;
	}

	public byte getMaskPrefix() {
		return mMaskPrefix;
	}

	public  byte getFlags() {
		return mFlags;
	}

	public byte getMode() {
		return mMode;
	}

	public long getMtu() {
		return mMtu;
	}
	public byte getDnsServerCount() {
		return mDnsServerCount;
	}
	public ArrayList<String> getDnsServerList() {
		return mDnsServerList;
	}
	public byte getDnsSufficCount() {
		return mDnsSuffixCount;
	}
	public ArrayList<String> getDnsSuffixList() {
		return mDnsSuffixList;
	}
	public long getRouteCount() {
		return mRouteCount;
	}
	public ArrayList<Address> getRouteList() {
		return mRouteList;
	}
	public long getExRouteCount() {
		return mExRouteCount;
	}
	public ArrayList<Address> getExRouteList() {
		return mExRouteList;
	}
	public long getInactivityTimeout() {
		return mInactivityTimeout;
	}
	public String getAddressPool() {
		return mAddressPool;
	}
	public boolean isNatMode() {
		return mNatMode;
	}
	public byte getOrigMode() {
		return mOrigMode;
	}
	public boolean isAlowDNSUpdate() {
		return mAlowDNSUpdate;
	}
	public String getRaProxy() {
		return mRaProxy;
	}
	public String getPacUrl() {
		return mPacUrl;
	}
	public String getVpnAmid() {
		return mVPNAmid;
	}
	public long getSslSock() {
		return mSslSock;
	}
	public long getEspSock() {
		return mEspSock;
	}
	public String getRunProg() {
		return mRunProg;
	}
	public String getRunParam() {
		return mRunParam;
	}
	public String getRunDir() {
		return mRunDir;
	}
	/**
	 * Returns the live map, which keeps entries from every earlier deserialize call on this
	 * instance.
	 */
	public Map<String, String> getExtendedAttributesList() {
		return mAttribMap;
	}
	public String getRemoteAddress() {
		return mRemoteAddress;
	}

	
	@Override
	public byte getMessageType() {
		return this.mGenericMsgHeader.getMessageType();
	}

	@Override
	public short getSyncID() {
		return this.mGenericMsgHeader.getSyncID();
	}

	@Override
	public int size() {
		// The total is header plus the two outgoing entries; serialize uses this exact figure both
		// to allocate its buffer and as the header's packet size.
		int messageSize = this.mGenericMsgHeader.size();
		messageSize+=mSessionName.size();
		messageSize+=mTunFD.size();
		return messageSize;
	}

	@Override
	public ByteBuffer serialize(ByteBuffer serializedData) {
		boolean packed = false;
		int size = size();
		// A null argument makes the method allocate exactly size() bytes and own the buffer;
		// otherwise it writes at the caller's current position.
		if(serializedData == null){
			serializedData = allocate(size);
			packed=true;
		}
		// The packet size must be set before the header is written, or the header bytes would not
		// carry the total length.
		mGenericMsgHeader.setPacketSize(size);
		mGenericMsgHeader.serialize(serializedData);
		mSessionName.serialize(serializedData);
		mTunFD.serialize(serializedData);
		// Only a buffer allocated here is flipped so it is ready to read; a caller's buffer is
		// left positioned after the message so more data can follow.
		if(packed){
			serializedData.flip();
		}
		return serializedData;
	}

	/**
	 * Entries may come in any order and a repeated ID overwrites the earlier value, but each list
	 * entry must follow its count entry, because the list is decoded at once using the count read
	 * so far.
	 */
	@Override
	public void deserialize(ByteBuffer serializedData) {
		// GENERIC IPCHEADER
		this.mGenericMsgHeader.deserialize(serializedData);
		// Message Packet Size minus Header size is the size of data
		int size = mGenericMsgHeader.getPacketSize() - mGenericMsgHeader.size();
		// IPCBUFFERS SIZE
		int consumedSize = 0;
		// Iterate over data
		while(serializedData.hasRemaining() && consumedSize < size){
			// The loop check runs before each entry, so the last entry read may end past the data
			// bound. For example, a packet size of 60 with a 12-byte header allows 48 bytes of
			// entries.
			IpcBuffer buffer = new IpcBuffer();
			buffer.deserialize(serializedData);
			consumedSize += buffer.size();
			// Check which id type is this to process de data properly
			switch (buffer.getID()) 
			{
			case CTTunnelConfigIDVPNId:
				mVPNId = buffer.getDataAsLong();
				break;

			case CTTunnelConfigIDVPNIpType:  
				mVPNIpType = buffer.getDataAsByte();
				break;
			case CTTunnelConfigIDVPNIpCount: 
				mVPNIpCount = buffer.getDataAsByte();
				break;
			// If this entry arrives before the count entry, mVPNIpCount is still 0 and the list is
			// decoded empty.
			case CTTunnelConfigIDVPNIpList:
				initVpnAddressList(buffer.getDataAsByteArray());
				break;
			case CTTunnelConfigIDMaskPrefix:
				mMaskPrefix = buffer.getDataAsByte();
				break;
			case CTTunnelConfigIDFlags:
				mFlags = buffer.getDataAsByte();
				break;
			case CTTunnelConfigIDMode:
				mMode = buffer.getDataAsByte();
				break;
			case CTTunnelConfigIDMtu:
				mMtu = buffer.getDataAsLong();
				break;
			case CTTunnelConfigIDDnsServerCount:
				mDnsServerCount = buffer.getDataAsByte();
				break;
			case CTTunnelConfigIDDnsServerList:
				initDnsServerList( buffer.getDataAsByteArray());
				break;
			case CTTunnelConfigIDDnsSuffixCount:
				mDnsSuffixCount = buffer.getDataAsByte();
				break;
			case CTTunnelConfigIDDnsSuffixList:
				initDnsSuffixList(buffer.getDataAsByteArray());
				break;
			// The route counts are longs, while the address, DNS server and suffix counts above
			// are bytes.
			case CTTunnelConfigIDRouteCount:
				mRouteCount = buffer.getDataAsLong();
				break;
			case CTTunnelConfigIDRouteList:
				initRouteList(buffer.getDataAsByteArray());
				break;
			case CTTunnelConfigIDExRouteCount:
				mExRouteCount = buffer.getDataAsLong();
				break;
			case CTTunnelConfigIDExRouteList:
				initExRouteList(buffer.getDataAsByteArray());
				break;
			case CTTunnelConfigIDInactivityTimeout:
				mInactivityTimeout = buffer.getDataAsLong();
				break;
			case CTTunnelConfigIDAddressPool:
				mAddressPool = buffer.getDataAsString();
				break;
			case CTTunnelConfigIDNatMode:
				mNatMode = buffer.getDataAsBool();
				break;
			case CTTunnelConfigIDOrigMode:
				mOrigMode = buffer.getDataAsByte();
				break;
			case CTTunnelConfigIDAlowDNSUpdate:
				mAlowDNSUpdate = buffer.getDataAsBool();
				break;
			case CTTunnelConfigIDRaProxy:
				mRaProxy = buffer.getDataAsString();
				break;
			case CTTunnelConfigIDPacUrl:
				mPacUrl = buffer.getDataAsString();
				break;
			case CTTunnelConfigIDVPNAmid: 
				// The raw bytes are stored as Base64 text using DEFAULT flags, which wrap long
				// output and end it with a newline, so the string may contain line breaks.
				mVPNAmid = Base64.encodeToString(buffer.getDataAsByteArray(), Base64.DEFAULT);
				break;
			case CTTunnelConfigIDSslSock:
				mSslSock = buffer.getDataAsLong();
				break;
			case CTTunnelConfigIDEspSock:
				mEspSock = buffer.getDataAsLong();
				break;
			case CTTunnelConfigIDRunProg:
				mRunProg = buffer.getDataAsString();
				break;
			case CTTunnelConfigIDRunParam:
				mRunParam = buffer.getDataAsString();
				break;
			case CTTunnelConfigIDRunDir:
				mRunDir = buffer.getDataAsString();
				break;
			case CTTunnelConfigIDExtendedAttributesCount:
				mAttribCount = buffer.getDataAsLong();
				break;
			case CTTunnelConfigIDExtendedAttributesList:
				initAttributesList(buffer.getDataAsByteArray());
				break;
			case CTTunnelConfigIDRemoteAddress:
				mRemoteAddress = buffer.getDataAsString(); 
				break;
			default:
				// An unknown entry is still counted in consumedSize, so decoding carries on with
				// the next entry.
				Logger.getInstance().logError(TAG, "UNKNOWN IPCBUFFER");
				break;
			}
		}
		
	}
	
	// After deserialization initialize buffer array
	private void initVpnAddressList(byte[] data) {
		// Copies the payload into a fresh buffer and flips it, so reading starts at 0 and stops at
		// data.length.
		ByteBuffer byteBuffer = allocate(data.length);
		byteBuffer.put(data);
		byteBuffer.flip();
		//Initialize buffer array
		mVPNIpList = new ArrayList<>();
		// Decoding stops at the count or at the end of the data, whichever comes first. A count of
		// 3 with data for two entries gives a two-item list, and a count of 1 with two entries
		// gives one item.
		for(int i = 0;i<mVPNIpCount && byteBuffer.hasRemaining();i++){
			IpcBuffer buffer = new IpcBuffer();
			buffer.deserialize(byteBuffer);
			mVPNIpList.add(buffer.getDataAsString());
		}
		
	}
	
	// After deserialization initialize buffer array
	private void initDnsServerList(byte[] data) {
		// Same pattern as the address list, bounded by mDnsServerCount, which must already have
		// been decoded.
		ByteBuffer byteBuffer = allocate(data.length);
		byteBuffer.put(data);
		byteBuffer.flip();
		//Initialize buffer array
		mDnsServerList = new ArrayList<>();
		for(int i = 0;i<mDnsServerCount && byteBuffer.hasRemaining();i++){
			IpcBuffer buffer = new IpcBuffer();
			buffer.deserialize(byteBuffer);
			mDnsServerList.add(buffer.getDataAsString());
		}
		
	}

	// After deserialization initialize buffer array
	private void initDnsSuffixList(byte[] data) {
		// Same pattern, bounded by mDnsSuffixCount.
		ByteBuffer byteBuffer = allocate(data.length);
		byteBuffer.put(data);
		byteBuffer.flip();
		//Initialize buffer array
		mDnsSuffixList = new ArrayList<>();
		for(int i = 0;i<mDnsSuffixCount && byteBuffer.hasRemaining();i++){
			IpcBuffer buffer = new IpcBuffer();
			buffer.deserialize(byteBuffer);
			mDnsSuffixList.add(buffer.getDataAsString());
		}
		
	}
	
	// After deserialization initialize buffer array
	private void initRouteList(byte[] data) {
		ByteBuffer byteBuffer = allocate(data.length);
		byteBuffer.put(data);
		byteBuffer.flip();
		//Initialize buffer array
		mRouteList = new ArrayList<>();
		for(int i = 0;i<mRouteCount && byteBuffer.hasRemaining();i++){
			IpcBuffer buffer = new IpcBuffer();
			buffer.deserialize(byteBuffer);
			// The entry's ID byte is passed to Address as an unsigned value, so an ID byte of 0xFF
			// gives 255 and not -1.
			mRouteList.add(new Address(buffer.getDataAsString(), buffer.getID()&0xFF));
		}
		
	}
	
	// After deserialization initialize buffer array
	private void initExRouteList(byte[] data) {
		// Same decoding as the route list, bounded by mExRouteCount.
		ByteBuffer byteBuffer = allocate(data.length);
		byteBuffer.put(data);
		byteBuffer.flip();
		//Initialize buffer array
		mExRouteList = new ArrayList<>();
		for(int i = 0;i<mExRouteCount && byteBuffer.hasRemaining();i++){
			IpcBuffer buffer = new IpcBuffer();
			buffer.deserialize(byteBuffer);
			mExRouteList.add(new Address(buffer.getDataAsString(), buffer.getID()&0xFF));
		}
		
	}
	
	// After deserialization fill the attribute map from "key=value" entries
	private void initAttributesList(byte[] data) {
		ByteBuffer byteBuffer = allocate(data.length);
		byteBuffer.put(data);
		byteBuffer.flip();
		// Each entry is split at its first '=': "a=b=c" gives key "a" and value "b=c", and "=x"
		// gives an empty key. Entries with no '=' are dropped, and a repeated key keeps the last
		// value.
		for(int i = 0;i<mAttribCount && byteBuffer.hasRemaining();i++){
			IpcBuffer buffer = new IpcBuffer();
			buffer.deserialize(byteBuffer);
			String attrib = buffer.getDataAsString();
			int indexEq = attrib.indexOf("=");
			if(indexEq != -1){
				String key = attrib.substring(0, indexEq);
				String value = attrib.substring(indexEq + 1);
				mAttribMap.put(key,value);
			}
		}
	}
}
