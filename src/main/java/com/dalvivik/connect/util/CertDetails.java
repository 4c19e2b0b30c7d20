package com.dalvivik.connect.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.ui.AvVpnServiceManager;
import com.dalvivik.mobileconnect.util.ByteUtil;
import com.dalvivik.sra.service.SraVpnServiceImpl;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Storage for the main fields of a certificate.
 */
public class CertDetails {

    /** Logging tag. */
    private static final String TAG = "CertDetails";
    /** Application logger. */
    private static final Logger logger = Logger.getInstance();

    private String mSubjectCommonName = null; //CN
    private String mSubjectCountryName = null; //C
    private String mSubjectStateName = null; //ST
    private String mSubjectOrgName = null; //O
    private String mSubjectOrgUnitName = null; //OU
    private String mIssuerCommonName = null; //CN
    private String mIssuerCountryName = null; //C
    private String mIssuerStateName = null; //ST
    private String mIssuerOrgName = null; //O
    private String mIssuerOrgUnitName = null; //OU
    private String mSerial = null;
    private String mFingerPrint = null;
    private String mNotBefore = null;
    private String mNotAfter = null;
    private byte[] mDerEncoded;

    /**
     * Get a CertDetails object when supplied with a DER-encoded certificate.
     * Returns null in the case of any problem parsing the cert.
     *
     * @param encodedCert
     * @return
     */
    public static CertDetails createFromDerEncoded(byte[] encodedCert) {
        if (encodedCert == null) {
            return null;
        }

        CertDetails newDetailsCert = SraVpnServiceImpl.extractFieldsFromEncodedCert(encodedCert);
        if (newDetailsCert != null) {
            newDetailsCert.setDerEncoded(encodedCert);
        }

        return newDetailsCert;
    }

    /**
     * Convenience method to turn a hex-string dump of a certificate into a CertDetails
     *   object.
     * @param encodedCert
     * @return
     */
    public static CertDetails createFromDerEncodedString(String encodedCert) {
        byte[] encodedCertBytes = ByteUtil.arrayFromHexString(encodedCert);
        return createFromDerEncoded(encodedCertBytes);
    }

    /**
     * Accept this certificate (for the given server) in this run of the app.  If this server sends
     *  the same cert later during this run, the server will be allowed to connect.
     * @param server The [IP:port] or [hostname:port] for the server
     */
    public void acceptForServer(String server) {
        logger.logDebug(TAG, "acceptForServer(\"" + server + "\") " + this);

        String id = getServerId(server);
        getAcceptedServerCerts().put(id, this);
        AvVpnServiceManager.getInstance().updateTrustStore(id, mDerEncoded);
    }

    /**
     * "Always trust" this certificate (for the given server).  Any time this server sends
     *  the same cert in the future, the server will be allowed to connect.
     * @param server
     */
    public void alwaysTrustForServer(String server, Context context) {
        logger.logDebug(TAG, "alwaysTrustForServer(\"" + server + "\") " + this);

        String id = getServerId(server);
        getAcceptedServerCerts().put(id, this);
        AvVpnServiceManager.getInstance().updateTrustStore(id, mDerEncoded);

        SharedPreferences sharedPrefs = context.getSharedPreferences(TRUSTED_CERTS_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putString(id, getDerEncodedString());
        edit.commit();
    }

    /**
     * Check if this certificate has been accepted / always trusted for the id of the given
     *   server.
     * @param server
     * @return
     */
    public boolean isAcceptedForServer(String server) {
        boolean result = false;
        String id = getServerId(server);

        SortedMap<String, CertDetails> acceptedServerCerts = getAcceptedServerCerts();
        for (Map.Entry<String, CertDetails> entry :
                filterIdPrefix(acceptedServerCerts, id).entrySet()) {
            CertDetails cert = entry.getValue();
            if (id.equals(entry.getKey()) && this.equals(cert)) {
                result = true;
                logger.logDebug(TAG, "isAcceptedForServer(\"" + server + "\") found acceptedCert " + cert);
                break;
            }
        }

        logger.logDebug(TAG, "isAcceptedForServer(\"" + server + "\") returning " + result + " for "
                + this);
        return result;
    }

    /**
     * Check if this certificate has been accepted for any server to which the app has accepted
     *   certificates in this run of the app.
     * @return
     */
    public boolean isAcceptedForAnyServer() {
        boolean result = getAcceptedServerCerts().values().contains(this);
        logger.logDebug(TAG, "isAcceptedForAnyServer() returning " + result + " for " + this);
        return result;
    }

    public String getSubjectCommonName() {
        return mSubjectCommonName;
    }

    public void setSubjectCommonName(String subjectCommonName) {
        mSubjectCommonName = subjectCommonName;
    }

    public String getSubjectCountryName() {
        return mSubjectCountryName;
    }

    public void setSubjectCountryName(String subjectCountryName) {
        mSubjectCountryName = subjectCountryName;
    }

    public String getSubjectStateName() {
        return mSubjectStateName;
    }

    public void setSubjectStateName(String subjectStateName) {
        mSubjectStateName = subjectStateName;
    }

    public String getSubjectOrgName() {
        return mSubjectOrgName;
    }

    public void setSubjectOrgName(String subjectOrgName) {
        mSubjectOrgName = subjectOrgName;
    }

    public String getSubjectOrgUnitName() {
        return mSubjectOrgUnitName;
    }

    public void setSubjectOrgUnitName(String subjectOrgUnitName) {
        mSubjectOrgUnitName = subjectOrgUnitName;
    }

    public String getIssuerCommonName() {
        return mIssuerCommonName;
    }

    public void setIssuerCommonName(String issuerCommonName) {
        mIssuerCommonName = issuerCommonName;
    }

    public String getIssuerCountryName() {
        return mIssuerCountryName;
    }

    public void setIssuerCountryName(String issuerCountryName) {
        mIssuerCountryName = issuerCountryName;
    }

    public String getIssuerStateName() {
        return mIssuerStateName;
    }

    public void setIssuerStateName(String issuerStateName) {
        mIssuerStateName = issuerStateName;
    }

    public String getIssuerOrgName() {
        return mIssuerOrgName;
    }

    public void setIssuerOrgName(String issuerOrgName) {
        mIssuerOrgName = issuerOrgName;
    }

    public String getIssuerOrgUnitName() {
        return mIssuerOrgUnitName;
    }

    public void setIssuerOrgUnitName(String issuerOrgUnitName) {
        mIssuerOrgUnitName = issuerOrgUnitName;
    }

    public String getSerial() {
        return mSerial;
    }

    public void setSerial(String serial) {
        mSerial = serial;
    }

    public String getFingerPrint() {
        return mFingerPrint;
    }

    public void setFingerPrint(String fingerPrint) {
        mFingerPrint = fingerPrint;
    }

    public String getNotBefore() {
        return mNotBefore;
    }

    public void setNotBefore(String notBefore) {
        mNotBefore = notBefore;
    }

    public String getNotAfter() {
        return mNotAfter;
    }

    public void setNotAfter(String notAfter) {
        mNotAfter = notAfter;
    }

    public byte[] getDerEncoded() {
        return mDerEncoded;
    }

    public void setDerEncoded(byte[] derEncoded) {
        mDerEncoded = derEncoded;
    }

    public String getDerEncodedString() {
        return ByteUtil.toHexString(mDerEncoded);
    }

    @Override
    public String toString() {
        return "Sub Name:" + "[" + mSubjectCommonName + "]" +
                " Sub Country:" + "[" + mSubjectCountryName + "]" +
                " Sub State:" + "[" + mSubjectStateName + "]" +
                " Sub Org:" + "[" + mSubjectOrgName + "]" +
                " Sub Org Unit:" + "[" + mSubjectOrgUnitName + "]" +

                " Issuer Name:" + "[" + mIssuerCommonName + "]" +
                " Issuer Country:" + "[" + mIssuerCountryName + "]" +
                " Issuer State:" + "[" + mIssuerStateName + "]" +
                " Issuer Org:" + "[" + mIssuerOrgName + "]" +
                " Issuer Org Unit:" + "[" + mIssuerOrgUnitName + "]" +

                " Serial:" + "[" + mSerial + "]" +
                " Finger Print:" + "[" + mFingerPrint + "]" +
                " Not Before:" + "[" + mNotBefore + "]" +
                " Not After:" + "[" + mNotAfter + "]" +

                " DER:" + "[" + (mDerEncoded == null ? null : (mDerEncoded.length + " bytes"))
                + "]";
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null && o instanceof CertDetails) {
            byte[] theirDer = ((CertDetails) o).mDerEncoded;
            logger.logDebug(TAG, "equals: lengths (" +
                    (mDerEncoded == null ? null : mDerEncoded.length) + ", " +
                    (theirDer == null ? null : theirDer.length) + ")");
            result = Arrays.equals(theirDer, mDerEncoded);
        }

        return result;
    }

// Class variables and methods

    /** All the cert details objects we've had the user accept this run. */
    private static SortedMap<String, CertDetails> acceptedServerCerts = null;

    /** Lazy loader */
    private static SortedMap<String, CertDetails> getAcceptedServerCerts() {
        if (acceptedServerCerts == null) {
            acceptedServerCerts = new TreeMap<String, CertDetails>();
        }
        return acceptedServerCerts;
    }

    /** Entries of the map whose keys start with the given prefix. */
    public <V> SortedMap<String, V> filterIdPrefix(SortedMap<String, V> original,
            String idPrefix) {

        SortedMap<String, V> result = original;
        if (idPrefix.length() > 0) {
            char c = idPrefix.charAt(idPrefix.length() - 1);
                c++;
            result =
                    original.subMap(idPrefix, idPrefix.substring(0, idPrefix.length() -1) + c);
        }

        return result;
    }

    /** Name of the SharedPreferences file storing the certs */
    public static final String TRUSTED_CERTS_PREF =
            "com.dalvivik.mobileconnect.util.CertDetails.TRUSTED_CERTS";

    /**
     * Load all the previously always-trusted SSL certs from SharedPreferences into memory,
     *   unless the in-memory certs are already set up.
     *  @param context Android global application context
     */
    public static void loadAcceptedCertsFromPersistentStorage(Context context) {
        if (acceptedServerCerts == null) {
            // load up trusted certs from shared prefs
            logger.logDebug(TAG, "Loading trusted certs");
            SharedPreferences sharedPrefs =
                    context.getSharedPreferences(TRUSTED_CERTS_PREF, Context.MODE_PRIVATE);

            // get server:port keys
            Map<String, ?> prefs = sharedPrefs.getAll();
            if (prefs != null) {
                Iterator<String> prefIt = prefs.keySet().iterator();
                while (prefIt.hasNext()) {
                    String host = prefIt.next();
                    try {
                        // Try to create the trusted cert.
                        CertDetails.createFromDerEncodedString((String) prefs.get(host))
                                .acceptForServer(host);
                    } catch (Exception e) {
                        //ignore - bad cert or whatever
                        logger.logWarn(TAG, "Invalid cert found for host '" + host + "'; "
                                + "ignoring");
                    }
                }
            }
        }
    }


    //helper functions for URL manipulation

    /** Host of the server without port, trimmed and lower-cased. */
    public static String getHostnameForServer(String server) {
        if (server == null) {
            return null;
        }
        return serverWithoutPort(server).trim().toLowerCase();
    }


    /** Strips a trailing port, leaving a bracketed IPv6 address without port intact. */
    public static String serverWithoutPort(String server) {
        if (server == null) {
            return null;
        }
        String result = server;

        int portColon = result.lastIndexOf(':');
        if (portColon >= 0) {
            int ipv6BracketEnd = result.lastIndexOf(']');
            if (!(ipv6BracketEnd < 0)) { // IPv6 if it has a closing bracket
                if (ipv6BracketEnd > portColon) {
                    portColon = result.length(); //There's no port on this guy.
                }
            }
            result = result.substring(0, portColon);
        }

        return result;
    }

    /**
     * Calculate the ID string used to identify the server.  The default port 443 is dropped,
     *   any other port is kept.
     *
     * @param server Name of the server
     *
     * @return
     */
    public static String getServerId(String server) {
        if (server == null) {
            return null;
        }
        return formatServiceId(server).trim().toLowerCase();
    }

    public static String formatServiceId(String server) {
        if (server == null) {
            return null;
        }

        String result = server;

        // Get the port number out of the server string and add it to the string going into hash map
        //as key.  This allows us to store certs for different units on the same IP address with
        //different ports.

        int portColon = result.lastIndexOf(':');
        if (portColon >= 0 && portColon + 1 < result.trim().length()) {
            int ipv6BracketEnd = result.lastIndexOf(']');
            if (!(ipv6BracketEnd < 0)) { //IPv6 if it has ']' at all
                if (ipv6BracketEnd > portColon) {
                    // Bracketed IPv6 address without port
                    return result;
                }
            }

            int intPort = 0;
            try {
                intPort = Integer.parseInt(result.substring(portColon + 1));
                if (intPort == 443) {
                    result = result.substring(0, portColon);
                } else {
                    result = result.substring(0, portColon) + ":" + intPort;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                logger.logWarn(TAG,
                        "Invalid port?  Please check your Server field in your Connection settings.");
            }
        }

        return result;
    }

    /**
     * Get an accepted cert for a particular server.
     * @param server
     * @return Null if none has been accepted, previously.
     */
    public static CertDetails getAcceptedCertForServer(String server) {
        String addr = getServerId(server);
        return getAcceptedServerCerts().get(addr);
    }

}
