/*
 * Carries a proxy setup in both directions. The constructor turns its arguments into tagged
 * IpcBuffer records with IDs 1 to 12, and deserialize reads such records back into plain fields
 * that the getters return. The two sides share no state: the getters show only what deserialize
 * stored, while size and serialize use only the records the constructor built. Only the type and
 * the exclusion flag are always present. Each host, port and PAC entry is optional and is simply
 * absent from the stream when not supplied.
 */
package com.dalvivik.connect.net.messages.common;

import com.dalvivik.mobileconnect.logging.Logger;

import java.nio.ByteBuffer;

public class IpcProxyConfig extends IpcObject 
{
    private static final String TAG = "IpcProxyConfig"; 
    
    /**
     * IDs here start at 1, unlike the other message objects in this package. deserialize matches
     * on these same constants, so sender and reader must agree on every value.
     */
    private static final byte CTConnectProxyIDProxyCfgType = 1;
    private static final byte CTConnectProxyIDIsExcluded = 2;
	
	private static final byte CTConnectProxyIDProxyPacUrl = 3;
	private static final byte CTConnectProxyIDProxyPacJS = 4;

	private static final byte CTConnectProxyIDHttpProxyHost = 5;
	private static final byte CTConnectProxyIDHttpProxyPort = 6;

	private static final byte CTConnectProxyIDHttpsProxyHost = 7;
	private static final byte CTConnectProxyIDHttpsProxyPort = 8;

	private static final byte CTConnectProxyIDFtpProxyHost = 9;
	private static final byte CTConnectProxyIDFtpProxyPort = 10;
	
	private static final byte CTConnectProxyIDSocksProxyHost = 11;
	private static final byte CTConnectProxyIDSocksProxyPort = 12;
    
    //IpcProxyConfig members
    private IpcBuffer mProxyCfgType = null;
    private IpcBuffer mIsExcluded = null;
	private IpcBuffer mProxyPacUrl = null;
	private IpcBuffer mProxyPacJS = null;
	private IpcBuffer mHttpProxyHost = null;
	private IpcBuffer mHttpProxyPort = null;
	private IpcBuffer mHttpsProxyHost = null;
	private IpcBuffer mHttpsProxyPort = null;
	private IpcBuffer mFtpProxyHost = null;
	private IpcBuffer mFtpProxyPort = null;
	private IpcBuffer mSocksProxyHost = null;
	private IpcBuffer mSocksProxyPort = null;

	/**
	 * Decoded values. Each keeps its default (0, false or null) when its record was not in the
	 * stream.
	 */
	private byte     bProxyCfgType = 0;
	private boolean bIsExcluded = false;
	private String sProxyPacUrl = null;
	private String sProxyPacJS = null;
	private String  sHttpProxyHost = null;
	private long    lHttpProxyPort = 0;
	private String  sHttpsProxyHost = null;
	private long    lHttpsProxyPort = 0;
	private String  sFtpProxyHost = null;
	private long    lFtpProxyPort = 0;
	private String  sSocksProxyHost = null;
	private long    lSocksProxyPort = 0;
        
    public IpcProxyConfig()
    {
    }
    
    /**
     * Host and PAC strings that are null or empty produce no record. Port strings are parsed with
     * Long.parseLong, so an HTTP port of "8080" becomes the long 8080 under ID 6. A non-numeric or
     * out-of-range port throws NumberFormatException, and no object is built.
     */
    public IpcProxyConfig( byte ProxyCfgType, boolean    bExcluded,
    					   String sProxyPacUrl,  String sProxyPacJs,
    					   String sHttpHost,     String sHttpPort,
					       String sHttpsHost,    String sHttpsPort,
					       String sFtpsHost,     String sFtpsPort,
					       String sSocksHost,    String sSocksPort)
    {
		// These two records are always created, which is why size and serialize read them without
		// null checks. An instance made with the empty constructor therefore cannot be sized or
		// serialized.
		mProxyCfgType = new IpcBuffer(ProxyCfgType, CTConnectProxyIDProxyCfgType);
		mIsExcluded = new IpcBuffer(bExcluded, CTConnectProxyIDIsExcluded);
        
		if(sProxyPacUrl!=null && sProxyPacUrl.length()>0)
			mProxyPacUrl= new IpcBuffer(sProxyPacUrl, CTConnectProxyIDProxyPacUrl);
		
		if(sProxyPacJs!=null && sProxyPacJs.length()>0)
			mProxyPacJS = new IpcBuffer(sProxyPacJs, CTConnectProxyIDProxyPacJS);

		if(sHttpHost!=null && sHttpHost.length()>0)
			mHttpProxyHost = new IpcBuffer(sHttpHost, CTConnectProxyIDHttpProxyHost);
		
		if(sHttpPort!=null && sHttpPort.length()>0)
			mHttpProxyPort = new IpcBuffer(Long.parseLong(sHttpPort), CTConnectProxyIDHttpProxyPort);
		
		if(sHttpsHost!=null && sHttpsHost.length()>0)
			mHttpsProxyHost = new IpcBuffer(sHttpsHost, CTConnectProxyIDHttpsProxyHost);

		if(sHttpsPort!=null && sHttpsPort.length()>0)
			mHttpsProxyPort = new IpcBuffer(Long.parseLong(sHttpsPort), CTConnectProxyIDHttpsProxyPort);

		if(sFtpsHost!=null && sFtpsHost.length()>0)
			mFtpProxyHost = new IpcBuffer(sFtpsHost, CTConnectProxyIDFtpProxyHost);

		if(sFtpsPort!=null && sFtpsPort.length()>0)
			mFtpProxyPort = new IpcBuffer(Long.parseLong(sFtpsPort), CTConnectProxyIDFtpProxyPort);

		if(sSocksHost!=null && sSocksHost.length()>0)
			mSocksProxyHost = new IpcBuffer(sSocksHost, CTConnectProxyIDSocksProxyHost);

		if(sSocksPort !=null && sSocksPort .length()>0)
			mSocksProxyPort  = new IpcBuffer( Long.parseLong(sSocksPort), CTConnectProxyIDSocksProxyPort  );

    }
    
    /**
     * This getter and the ones after it return only values that deserialize set. On an object
     * built with the field constructor they stay at their defaults.
     */
    public byte getProxyCfgType()
    {
    	return bProxyCfgType;
    }
    public boolean getIsExcluded()
    {
    	return bIsExcluded;
    }
    
    public String getProxyPacUrl()
    {
    	return sProxyPacUrl;
    }
    
    public String getProxyPacJS()
    {
    	return sProxyPacJS;
    }
    
    public String getHttpProxyHost()
    {
    	return sHttpProxyHost;
    }
    
    public long getHttpProxyPort()
    {
    	return lHttpProxyPort;
    }
    
    public String getHttpsProxyHost()
    {
    	return sHttpsProxyHost;
    }
    
    public long getHttpsProxyPort()
    {
    	return lHttpsProxyPort;
    }
    
    public String getFtpProxyHost()
    {
    	return sFtpProxyHost;
    }

    public long getFtpProxyPort()
    {
    	return lFtpProxyPort;
    }
    
    public String getSocksProxyHost()
    {
    	return sSocksProxyHost;
    }

    public long getSocksProxyPort()
    {
    	return lSocksProxyPort;
    }

    
    @Override
    public int size()
    {
    	// The null checks here must match those in serialize, so that the allocated buffer fits
    	// exactly the bytes written, and adding a field means updating both methods. For example,
    	// with only the type, the flag, an HTTP host and an HTTP port, four record sizes are
    	// summed.
    	int size = 0 ;
    	size += mProxyCfgType.size() + mIsExcluded.size();
    	if(mProxyPacUrl != null) size+=  mProxyPacUrl.size();
    	if(mProxyPacJS!= null) size+=  mProxyPacJS.size();
    	if(mHttpProxyHost!= null) size+=  mHttpProxyHost.size();
    	if(mHttpProxyPort!= null) size+=  mHttpProxyPort.size();
    	if(mHttpsProxyHost!= null) size+=  mHttpsProxyHost.size();
    	if(mHttpsProxyPort!= null) size+=  mHttpsProxyPort.size();
    	if(mFtpProxyHost!= null) size+=  mFtpProxyHost.size();
    	if(mFtpProxyPort!= null) size+=  mFtpProxyPort.size();
    	if(mSocksProxyHost!= null) size+=  mSocksProxyHost.size();
    	if(mSocksProxyPort!= null) size+=  mSocksProxyPort.size();
        return size;
    }

    @Override
    public ByteBuffer serialize(ByteBuffer buffer)
    {
        // As in the other message objects, a null buffer is allocated at size() and flipped for
        // reading, while a buffer passed in is written from its position and not flipped.
        boolean bFlipNeeded = false;
        int size = this.size();
                
        
        if (buffer == null)
        {
            buffer = allocate(size);
            bFlipNeeded = true;
        }
        
        mProxyCfgType.serialize(buffer);
        mIsExcluded.serialize(buffer);
        // Optional records follow the two fixed ones in ID order 3 to 12, and absent ones are
        // skipped.
        if(mProxyPacUrl!= null)
        	mProxyPacUrl.serialize(buffer);
        if(mProxyPacJS!= null)
        	mProxyPacJS.serialize(buffer);
        if(mHttpProxyHost!= null)
        	mHttpProxyHost.serialize(buffer);
        if(mHttpProxyPort!= null)
        	mHttpProxyPort.serialize(buffer);
        if(mHttpsProxyHost!= null)
        	mHttpsProxyHost.serialize(buffer);
        if(mHttpsProxyPort!= null)
        	mHttpsProxyPort.serialize(buffer);
        if(mFtpProxyHost!= null)
        	mFtpProxyHost.serialize(buffer);
        if(mFtpProxyPort!= null)
        	mFtpProxyPort.serialize(buffer);
        if(mSocksProxyHost!= null)
        	mSocksProxyHost.serialize(buffer);
        if(mSocksProxyPort!= null)
        	mSocksProxyPort.serialize(buffer);
        
        if (bFlipNeeded)
        {
            buffer.flip();
        }
        
        return buffer;
    }

    @Override
    public void deserialize(ByteBuffer buffer)
    {
        while(buffer.hasRemaining())
        {
            IpcBuffer ipcBuffer = new IpcBuffer();
            ipcBuffer.deserialize(buffer);
            
            // Records are matched by ID, so their order in the stream does not matter, and a
            // repeated ID overwrites the earlier value.
            switch (ipcBuffer.getID())
            {
                case CTConnectProxyIDProxyCfgType:
                	bProxyCfgType = ipcBuffer.getDataAsByte();
                	break;
                case CTConnectProxyIDIsExcluded:
                	bIsExcluded = ipcBuffer.getDataAsBool();
                	break;
                case CTConnectProxyIDProxyPacUrl:
                	sProxyPacUrl = ipcBuffer.getDataAsString();
                	break;                                         
                case CTConnectProxyIDProxyPacJS:
                	sProxyPacJS = ipcBuffer.getDataAsString();
                	break;
                case CTConnectProxyIDHttpProxyHost:
                	sHttpProxyHost = ipcBuffer.getDataAsString();
                	break;
                case CTConnectProxyIDHttpProxyPort:
                	// Ports decode as long, matching the Long.parseLong values the constructor
                	// encodes.
                	lHttpProxyPort = ipcBuffer.getDataAsLong();
                	break;
                case CTConnectProxyIDHttpsProxyHost:
                	sHttpsProxyHost = ipcBuffer.getDataAsString();
                	break;
                case CTConnectProxyIDHttpsProxyPort:
                	lHttpsProxyPort = ipcBuffer.getDataAsLong();
                	break;
                case CTConnectProxyIDFtpProxyHost:
                	sFtpProxyHost = ipcBuffer.getDataAsString();
                	break;
                case CTConnectProxyIDFtpProxyPort:
                	lFtpProxyPort = ipcBuffer.getDataAsLong();
                	break;
                case CTConnectProxyIDSocksProxyHost:
                	sSocksProxyHost = ipcBuffer.getDataAsString();
                	break;
                case CTConnectProxyIDSocksProxyPort:
                	lSocksProxyPort = ipcBuffer.getDataAsLong();
                	break;

                	
                // An unknown ID is logged, and the loop goes on to the next record.
                default:
                	Logger.getInstance().logError(TAG, "UNKNOWN IPCBUFFER") ;
            }
        } 
    }

}
