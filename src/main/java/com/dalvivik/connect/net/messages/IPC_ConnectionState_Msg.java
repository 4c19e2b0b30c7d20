/*
 * Builds the connection-state request and parses the reply. The request is the header with type
 * code 32, plus an optional refresh flag. deserialize fills typed fields for the auto-credential
 * type, an SND flag, DNS servers and search domains, and also a key=value parameter list kept in
 * mParamMap. The getters for those four values look in the parameter map first and fall back to
 * the typed fields, so a value present in both is taken from the map. Each list field needs its
 * count field decoded earlier in the same body, since the count sets how many entries are read.
 */
package com.dalvivik.connect.net.messages;

import com.dalvivik.connect.net.messages.common.IIpcMessage;
import com.dalvivik.connect.net.messages.common.IpcBuffer;
import com.dalvivik.connect.net.messages.common.IpcHeader;
import com.dalvivik.connect.net.messages.common.IpcObject;
import com.dalvivik.mobileconnect.logging.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class IPC_ConnectionState_Msg extends IpcObject implements IIpcMessage {
    private static final String TAG = "IPC_ConnectionState_Msg";

    /**
     * Field IDs shared with the peer. deserialize handles IDs 2 to 9 and treats ID 1 as unknown.
     */
    private final static byte CTGetCSIDRefresh          = 1;
    private final static byte CTGetCSIDAutoCredType     = 2;
    private final static byte CTGetCSIDSNDEnabled       = 3;
    private final static byte CTGetCSIDSNDDnsCount      = 4;
    private final static byte CTGetCSIDSNDDnsServers    = 5;
    private final static byte CTGetCSIDSNDDmnCount      = 6;
    private final static byte CTGetCSIDSNDDomains       = 7;
    private final static byte CTGetCSIDParamCount       = 8;
    private final static byte CTGetCSIDParamList        = 9;

    private IpcHeader               mGenericMsgHeader = null;                     /* Must exist in every class ready to send over the wire */
    private IpcBuffer               mRefresh          = null;

    /**
     * Typed values filled from their own fields; the getters below consult the parameter map
     * before returning these.
     */
    private byte                    mAutoCredType    = 0;
    private boolean                 mSNDEnabled      = false;
    private byte                    mSNDDnsCount     = 0;
    private ArrayList<String>       mSNDDnsServers   = null; 
    private byte                    mSNDDmnCount     = 0;
    private ArrayList<String>       mSNDDomains      = null; 

    private long                    mParamCount      = 0;
    /**
     * Never cleared, so entries from repeated deserialize calls on one instance accumulate, and a
     * repeated key keeps its last value.
     */
    private final Map<String,String> mParamMap    = new HashMap<String, String>();

    public IPC_ConnectionState_Msg(){
        super();
        init();
    }
    
    public IPC_ConnectionState_Msg(boolean get_refresh){
        this();
        mRefresh = new IpcBuffer(get_refresh, CTGetCSIDRefresh);
    }

    private void init(){
        mGenericMsgHeader = new IpcHeader((byte) 32);
    }

    /**
     * A missing key passes null to parseByte, which throws NumberFormatException, so the typed
     * field is returned; a non-numeric value falls back the same way.
     */
    public byte getAutoCredType() { 
        try {
            return Byte.parseByte(mParamMap.get("autoCredentialLogon"));
        } catch (Exception exc) { }
        
        return mAutoCredType; 
    }

    /**
     * Only a parsed value of 1 gives true. A value such as "0" or "2" returns false without
     * falling back, while a missing or unparseable value falls back to the typed field.
     */
    public boolean isSNDEnabled() { 
        try {
            byte isEnabled = Byte.parseByte(mParamMap.get("sndEnabled"));
            return (isEnabled == 1);
        } catch (Exception exc) { }
        
        return mSNDEnabled; 
    }

    public byte getSNDDnsCount() { 
        return mSNDDnsCount; 
    }

    /**
     * Uses the map only when no server list was decoded. A value "a,b" becomes ["a","b"] and is
     * stored in the field, so later calls return that same list. The result is null when neither
     * source exists.
     */
    public ArrayList<String> getSNDDnsServers() {
        if(mSNDDnsServers == null || mSNDDnsServers.size() == 0) {
            String str = mParamMap.get("sndDNSServer");
            if(null != str) {
                mSNDDnsServers = new ArrayList<String>(Arrays.asList(str.split(",")));
            }
        }

        return mSNDDnsServers;
    }

    public byte getSNDDmnCount() { 
        return mSNDDmnCount; 
    }

    /**
     * Same lookup and caching as the DNS servers, using the sndSearchDomain key.
     */
    public ArrayList<String> getSNDDomains() {
        if(mSNDDomains == null || mSNDDomains.size() == 0) {
            String str = mParamMap.get("sndSearchDomain");
            if(null != str) {
                mSNDDomains = new ArrayList<String>(Arrays.asList(str.split(",")));
            }
        }

        return mSNDDomains;
    }

    public byte getMessageType() { return mGenericMsgHeader.getMessageType(); }
    public short getSyncID() { return mGenericMsgHeader.getSyncID(); };

    /**
     * Matches serialize: the header, plus the refresh field when set.
     */
    public int size(){
        int payloadSize =   mGenericMsgHeader.size();

        if(mRefresh != null)
            payloadSize += mRefresh.size();

        return payloadSize;
    }

    public ByteBuffer serialize(ByteBuffer byteBuffer){

        boolean shouldFlip = (byteBuffer == null);
        int totalPacketSize = size();
        if(byteBuffer == null)
            byteBuffer = allocate(totalPacketSize);

        mGenericMsgHeader.setPacketSize(totalPacketSize);
        mGenericMsgHeader.serialize(byteBuffer);

        if(mRefresh != null)
            this.mRefresh.serialize(byteBuffer);

        if(shouldFlip) ((Buffer) byteBuffer).flip();

        return byteBuffer;
    }

    public void deserialize(ByteBuffer byteBuffer){
        mGenericMsgHeader.deserialize(byteBuffer);

        // Bounds reading to this message's body as given by the header's packet size.
        int dataSize = mGenericMsgHeader.getPacketSize() - mGenericMsgHeader.size();

        int curDataSize = 0;
        int dataSizeLimit = dataSize;

        while(byteBuffer.hasRemaining() && curDataSize < dataSizeLimit) {

            IpcBuffer buffer = new IpcBuffer();
            buffer.deserialize(byteBuffer);
            curDataSize += buffer.size();

            // Each case stores into its own field; the order of arrival matters only for the count
            // fields that the list helpers read.
            switch(buffer.getID()){
                case CTGetCSIDAutoCredType:    mAutoCredType = buffer.getDataAsByte();
                                               break;

                case CTGetCSIDSNDEnabled:      mSNDEnabled = buffer.getDataAsBool();
                                               break;

                case CTGetCSIDSNDDnsCount:     mSNDDnsCount = buffer.getDataAsByte();
                                               break;

                case CTGetCSIDSNDDnsServers:   initDNS(buffer.getDataAsByteArray());
                                               break;

                case CTGetCSIDSNDDmnCount:     mSNDDmnCount = buffer.getDataAsByte();
                                               break;

                case CTGetCSIDSNDDomains:      initSuffix(buffer.getDataAsByteArray());
                                               break;

                case CTGetCSIDParamCount:      mParamCount = buffer.getDataAsLong();
                                               break;

                case CTGetCSIDParamList:       initParamList(buffer.getDataAsByteArray());
                                               break;




                default:
                    Logger.getInstance().logError(TAG, "UNKNOWN IPCBUFFER");
                    break;
            }
        }
    }

    /**
     * Reads exactly mSNDDnsCount entries from the blob, each an IpcBuffer whose data is a string.
     * If the count has not been decoded yet it is zero and the list stays empty.
     */
    private void initDNS(byte[] source){
        ByteBuffer dataBuffer = allocate(source.length);
        dataBuffer.put(source);
        ((Buffer) dataBuffer).flip();

        mSNDDnsServers = new ArrayList<String>();
        for(int i = 0; i< mSNDDnsCount; i++){
            IpcBuffer buffer = new IpcBuffer();
            buffer.deserialize(dataBuffer);
            String nxt = buffer.getDataAsString();
            mSNDDnsServers.add(nxt);
        }

    }
    /**
     * Same scheme as initDNS, driven by mSNDDmnCount.
     */
    private void initSuffix(byte[] source){
        ByteBuffer dataBuffer = allocate(source.length);
        dataBuffer.put(source);
        ((Buffer) dataBuffer).flip();

        mSNDDomains = new ArrayList<String>();
        for(int i = 0; i< mSNDDmnCount; i++){
            IpcBuffer buffer = new IpcBuffer();
            buffer.deserialize(dataBuffer);
            String nxt = buffer.getDataAsString();
            mSNDDomains.add(nxt);
        }
    }

    /**
     * Each of the mParamCount entries is split at the first '=', so "a=b=c" gives key "a" and
     * value "b=c". An entry with no '=' is dropped, and a count of zero reads nothing.
     */
    private void initParamList(byte[] source){
        ByteBuffer dataBuffer = allocate(source.length);
        dataBuffer.put(source);
        ((Buffer) dataBuffer).flip();

        for(int i = 0; i< mParamCount; i++){
            IpcBuffer buffer = new IpcBuffer();
            buffer.deserialize(dataBuffer);

            String nxt = buffer.getDataAsString();
            int idx = nxt.indexOf("=");
            if(idx != -1){
                String key = nxt.substring(0, idx);
                String val = nxt.substring(idx+1);
                mParamMap.put(key, val);
            }
        }
    }

    @Override
    public String toString() {
        // Shows the decoded fields and the raw map, not the map-preferring results the getters
        // return.
        String fullToString = "AutoCredType:[" + mAutoCredType + "]" + 
                " SNDEnabled:[" + mSNDEnabled + "]" +
                " SNDDnsCount:[" + mSNDDnsCount + "]" +
                " SNDDnsServers:[" + mSNDDnsServers + "]" +
                " SNDDmnCount:[" + mSNDDmnCount + "]" +
                " SNDDomains:[" + mSNDDomains + "]" +
                " ParamCount:[" + mParamCount + "]" +
                " ParamList:[" + mParamMap + "]";
        
        return fullToString;
    }
}
