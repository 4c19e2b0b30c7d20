/*
 * Carries certificate alerts in two forms. Built with the no-argument constructor, it parses an
 * incoming message whose tagged IpcBuffer entries hold an error code, subject and issuer name
 * parts, a serial, a fingerprint, validity strings and a DER-encoded certificate, which
 * initX509Cert turns into an X509Certificate. Built with an option and a sync ID, it becomes a
 * reply whose header is flagged as an ack and whose only entry is the chosen option; size and
 * serialize write just that header and entry. toString switches between the two forms by the
 * header's ack flag.
 */
package com.dalvivik.connect.net.messages;

import com.dalvivik.connect.net.messages.common.IIpcMessage;
import com.dalvivik.connect.net.messages.common.IpcBuffer;
import com.dalvivik.connect.net.messages.common.IpcHeader;
import com.dalvivik.connect.net.messages.common.IpcObject;
import com.dalvivik.mobileconnect.logging.Logger;

import java.io.ByteArrayInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class IPC_Cert_Alert_Msg extends IpcObject implements IIpcMessage {
    //
    // Debugging
    //
    private static final String     TAG                             = IPC_Cert_Alert_Msg.class.getSimpleName();
 
    //
    // Constants
    //
    
    /*
     * IPC Cert Alert Message
     * 
     *   +-------------+-------------+-------------+-------------+
     *   | IPC Header                                            |
     *   +-------------+-------------+-------------+-------------+
     *   | IPC Buffer. ID: Cert Error(0x01) Data: Error          |
     *   +-------------+-------------+-------------+-------------+
     *   | IPC Buffer. ID: Subject Common Name (0x02) Data str   |
     *   +-------------+-------------+-------------+-------------+
     *   | IPC Buffer. ID: Subject Country Name(0x03) Data: str  |
     *   +-------------+-------------+-------------+-------------+
     *   | IPC Buffer. ID: Subject State Name   (0x04) Data: str |
     *   +-------------+-------------+-------------+-------------+
     *   | IPC Buffer. ID: Subject Org Name     (0x05) Data: str |
     *   +-------------+-------------+-------------+-------------+
     *   | IPC Buffer. ID: Subject OrgUnit Name (0x06) Data: str |
     *   +-------------+-------------+-------------+-------------+
     *   | IPC Buffer. ID: Issuer Common Name (0x07) Data str    |
     *   +-------------+-------------+-------------+-------------+
     *   | IPC Buffer. ID: Issuer Country Name(0x08) Data: str   |
     *   +-------------+-------------+-------------+-------------+
     *   | IPC Buffer. ID: Issuer State Name   (0x09) Data: str  |
     *   +-------------+-------------+-------------+-------------+
     *   | IPC Buffer. ID: Issuer Org Name     (0x0a) Data: str  |
     *   +-------------+-------------+-------------+-------------+
     *   | IPC Buffer. ID: Issuer OrgUnit Name (0x0b) Data: str  |
     *   +-------------+-------------+-------------+-------------+
     *   | IPC Buffer. ID: Serial Name (0x0c) Data str           |
     *   +-------------+-------------+-------------+-------------+
     *   | IPC Buffer. ID: FingerPrint Name (0x0d) Data: str     |
     *   +-------------+-------------+-------------+-------------+
     *   | IPC Buffer. ID: Not Before Name (0x0e) Data: str      |
     *   +-------------+-------------+-------------+-------------+
     *   | IPC Buffer. ID: Not After Name   (0x0f) Data: str     |
     *   +-------------+-------------+-------------+-------------+
     *   | IPC Buffer. ID: X509 Cert Der    (0x10) Data: bin     |
     *   +-------------+-------------+-------------+-------------+
     *   | IPC Buffer. ID: Cert Accept      (0x11) Data: byte    |
     *   +-------------+-------------+-------------+-------------+
     */
    
    public static final byte        CTCertOptReject                         = 0;
    /**
     * These three values, from CTCertOptReject to CTCertOptAcceptAlways, are the option bytes the
     * reply constructor wraps into the accept entry.
     */
    public static final byte        CTCertOptAccept                         = 1;
    public static final byte        CTCertOptAcceptAlways                   = 2;
    
    /**
     * IDs start at 1. deserialize matches each entry's ID against these, and each string ID fills
     * exactly one field below.
     */
    private static final byte       CTCertAcceptIDCertError                 = 1;
    private static final byte       CTCertAcceptIDSubjectCommonName         = 2;
    private static final byte       CTCertAcceptIDSubjectCountryName        = 3;
    private static final byte       CTCertAcceptIDSubjectStateName          = 4;
    private static final byte       CTCertAcceptIDSubjectOrgName            = 5;
    private static final byte       CTCertAcceptIDSubjectOrgUnitName        = 6;
    private static final byte       CTCertAcceptIDIssuerCommonName          = 7;
    private static final byte       CTCertAcceptIDIssuerCountryName         = 8;
    private static final byte       CTCertAcceptIDIssuerStateName           = 9;
    private static final byte       CTCertAcceptIDIssuerOrgName             = 10;
    private static final byte       CTCertAcceptIDIssuerOrgUnitName         = 11;
    private static final byte       CTCertAcceptIDSerial                    = 12;
    private static final byte       CTCertAcceptIDFingerPrint               = 13;
    private static final byte       CTCertAcceptIDNotBefore                 = 14;
    private static final byte       CTCertAcceptIDNotAfter                  = 15;
    private static final byte       CTCertAcceptIDX509CertDer               = 16;
    private static final byte       CTCertAcceptIDCertAccept                = 17;
        
    //
    // Class Members
    //
    private IpcHeader               mGenericMsgHeader                       = null;
    
    // Certificate Alert Fields
    private long                    mCertError                              = 0;
    /**
     * Each string stays null unless its entry appears; a repeated entry overwrites the earlier
     * value.
     */
    private String                  mSubjectCommonName                      = null;
    private String                  mSubjectCountryName                     = null;
    private String                  mSubjectStateName                       = null;
    private String                  mSubjectOrgName                         = null;
    private String                  mSubjectOrgUnitName                     = null;
    private String                  mIssuerCommonName                       = null;
    private String                  mIssuerCountryName                      = null;
    private String                  mIssuerStateName                        = null;
    private String                  mIssuerOrgName                          = null;
    private String                  mIssuerOrgUnitName                      = null;
    private String                  mSerial                                 = null;
    private String                  mFingerPrint                            = null;
    private String                  mNotBefore                              = null;
    private String                  mNotAfter                               = null;
    /**
     * Set only when the DER entry parses; stays null if the entry is missing or the factory
     * rejects the bytes.
     */
    private X509Certificate         mX509Cert                               = null;
    
    /**
     * Only the reply constructor sets this, and size and serialize read it, so those two can be
     * used only on reply instances.
     */
    private IpcBuffer               mCertAccept                             = null;
    
    public IPC_Cert_Alert_Msg() {
        // Builds a header without the ack flag, for an instance that will be filled by
        // deserialize.
        init(false);
    }
    
    /**
     * Builds the reply: the header is flagged as an ack, the option is wrapped as a one-byte entry
     * under the accept ID, and the caller's sync ID is stored in the header, where getSyncID reads
     * it.
     */
    public IPC_Cert_Alert_Msg(byte option, short syncID) {
        init(true);
        mCertAccept = new IpcBuffer((byte)option, CTCertAcceptIDCertAccept);
        mGenericMsgHeader.setSyncID(syncID);
    }
    
    private void init(boolean ack) {
        mGenericMsgHeader = new IpcHeader((byte) 4, ack);
    }
    
    public long getCertError() {
        return (mCertError);
    }
    
    public String getSubjectCommonName() {
        return (mSubjectCommonName);
    }
    
    public String getSubjectCountryName() {
        return (mSubjectCountryName);
    }
    
    public String getSubjectStateName() {
        return (mSubjectStateName);
    }    
    
    public String getSubjectOrgName() {
        return (mSubjectOrgName);
    }
    
    public String getSubjectOrgUnitName() {
        return (mSubjectOrgUnitName);
    }    
    
    public String getIssuerCommonName() {
        return (mIssuerCommonName);
    }
    
    public String getIssuerCountryName() {
        return (mIssuerCountryName);
    }
    
    public String getIssuerStateName() {
        return (mIssuerStateName);
    }
    
    public String getIssuerOrgName() {
        return (mIssuerOrgName);
    }
    
    public String getIssuerOrgUnitName() {
        return (mIssuerOrgUnitName);
    }    
    
    public String getSerial() {
        return (mSerial);
    }
    
    public String getFingerPrint() {
        return (mFingerPrint);
    }   
    
    public String getNotBefore() {
        return (mNotBefore);
    }
    
    public String getNotAfter() {
        return (mNotAfter);
    }
    
    public X509Certificate getX509Cert() {
        return (mX509Cert);
    }
   
    @Override
    public byte getMessageType() {
        return (mGenericMsgHeader.getMessageType());
    }
    
    @Override
    public short getSyncID() {
        return (mGenericMsgHeader.getSyncID());
    }
    
    @Override
    public int size() {
        // Header plus the single accept entry. This is the same total that serialize writes, so
        // the packet size in the header matches the output.
        return (mGenericMsgHeader.size() + mCertAccept.size());
            
    }
     
    @Override
    public ByteBuffer serialize(ByteBuffer byteBuffer) {
        ByteBuffer  buffer  = byteBuffer;
        boolean     flip    = false;
        int         size    = size();
        
        // With no caller buffer, one is allocated from size() and flipped afterwards so it can be
        // read from the start. A caller's buffer is written at its position and left for the
        // caller to flip.
        if (buffer == null) {
            buffer = allocate(size);
            flip = true;
        }
        
        // set packet size in header
        mGenericMsgHeader.setPacketSize(size);
        
        // The packet size is set before the header is written, so the header carries the total
        // length. The accept entry follows directly after it.
        mGenericMsgHeader.serialize(buffer);
        mCertAccept.serialize(buffer);    
        
        if (flip) {
            ((Buffer) buffer).flip();            
        }
        
        return(buffer);
    }

    @Override
    public void deserialize(ByteBuffer byteBuffer) {
        // The header supplies the packet size that bounds the entry loop, so it must be parsed
        // before any entry.
        mGenericMsgHeader.deserialize(byteBuffer);
        
        // Payload length is the reported packet size minus the header's own size. For example, a
        // reported 200 with a 12-byte header leaves 188 bytes of entries.
        int       packetSize = mGenericMsgHeader.getPacketSize() - mGenericMsgHeader.size();
        int       dataSize   = 0;        
        IpcBuffer bufferdata = null;
        
        // Reads entries until the payload length is covered or the input ends. With 188 payload
        // bytes, once the entries read add up to 188 or more, the loop stops and any following
        // bytes are left untouched.
        while (byteBuffer.hasRemaining() && dataSize < packetSize) {
            bufferdata = new IpcBuffer();
            bufferdata.deserialize(byteBuffer);
            dataSize  += bufferdata.size();
            
            byte id = bufferdata.getID();
            switch (id) {
                case CTCertAcceptIDCertError:
                    // The error code arrives as the entry's data read as a long, so its width
                    // depends on how IpcBuffer decodes it.
                    mCertError = bufferdata.getDataAsLong();
                    break;
                case CTCertAcceptIDSubjectCommonName:
                    mSubjectCommonName = bufferdata.getDataAsString();
                    break;        
                case CTCertAcceptIDSubjectCountryName:
                    mSubjectCountryName = bufferdata.getDataAsString();
                    break;            
                case CTCertAcceptIDSubjectStateName:
                    mSubjectStateName = bufferdata.getDataAsString();
                    break;  
                case CTCertAcceptIDSubjectOrgName:
                    mSubjectOrgName = bufferdata.getDataAsString();
                    break;      
                case CTCertAcceptIDSubjectOrgUnitName:
                    mSubjectOrgUnitName = bufferdata.getDataAsString();
                    break;        
                case CTCertAcceptIDIssuerCommonName:
                    mIssuerCommonName = bufferdata.getDataAsString();
                    break;        
                case CTCertAcceptIDIssuerCountryName:
                    mIssuerCountryName = bufferdata.getDataAsString();
                    break;            
                case CTCertAcceptIDIssuerStateName:
                    mIssuerStateName = bufferdata.getDataAsString();
                    break;        
                case CTCertAcceptIDIssuerOrgName:
                    mIssuerOrgName = bufferdata.getDataAsString();
                    break;            
                case CTCertAcceptIDIssuerOrgUnitName:
                    mIssuerOrgUnitName = bufferdata.getDataAsString();
                    break;        
                case CTCertAcceptIDSerial:
                    mSerial = bufferdata.getDataAsString();
                    break;              
                case CTCertAcceptIDFingerPrint:
                    mFingerPrint = bufferdata.getDataAsString();
                    break;
                case CTCertAcceptIDNotBefore:
                    mNotBefore = bufferdata.getDataAsString();
                    break;
                case CTCertAcceptIDNotAfter:
                    mNotAfter = bufferdata.getDataAsString();
                    break;
                case CTCertAcceptIDX509CertDer:
                    // The raw DER bytes go to initX509Cert; a parse failure there does not stop
                    // the loop or affect the other fields.
                    initX509Cert(bufferdata.getDataAsByteArray());
                    break;                    
                default:
                    // Any unrecognised ID is logged and skipped, and its size has already been
                    // added to dataSize.
                    Logger.getInstance().logError(TAG, "UNKNOWN IPCBUFFER");
                    break;
            }
        }
    }
    
    private void initX509Cert(byte[] data) {
        try {
            // A new X.509 CertificateFactory is obtained on each call. generateCertificate reads
            // one certificate from the byte stream, and the cast holds because this factory type
            // produces X509Certificate objects.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            mX509Cert = (X509Certificate) cf.generateCertificate( new ByteArrayInputStream(data));
        } catch (CertificateException e) {
            Logger.getInstance().logError(TAG, e);
        }
    }
       
    @Override
    public String toString() {
        // Ack replies print only the accept entry. Received alerts print every string field, with
        // null for any missing one, and leave out the certificate object.
        if (mGenericMsgHeader.getIsAck()) {
            return (mGenericMsgHeader.toString()            + " | " +
                    "Cert Accept:[" + mCertAccept   + "]");                    
        } else {
            return (mGenericMsgHeader.toString()            + " | "     +
                "Cert Error:["   + mCertError           + "] "   +
                "Sub Name:["    + mSubjectCommonName    + "] "   +
                "Sub Country:["     + mSubjectCountryName         + "] "   +
                "Sub State:["     + mSubjectStateName                   + "] "   +
                "Sub Org:[" + mSubjectOrgName                   +"] "   +
                "Sub Org Unit:[" + mSubjectOrgUnitName + "] "   +
                "Issuer Name:[" + mIssuerCommonName                   +"] "   +
                "Issuer Country:[" + mIssuerCountryName + "] "   +
                "Issuer State:[" + mIssuerStateName                  + "] "   +
                "Issuer Org:[" + mIssuerOrgName                   + "] "   +
                "Issuer Org Unit:[" + mIssuerOrgUnitName                + "] "   +
                "Serial:[" + mSerial + "] "   +
                "Finger Print:[" + mFingerPrint + "] "   +
                "Not Before:[" + mNotBefore + "] "   +
                "Not After:[" + mNotAfter + "]");               
        }
    }   
}
