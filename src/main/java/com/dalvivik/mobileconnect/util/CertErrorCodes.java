/*
 * Holds numeric certificate-verification error codes and turns them into an English message or an
 * Android string resource id. A single lazily created instance builds two HashMaps keyed by Byte
 * from two tables of decimal code strings, once, in its private constructor. Afterwards
 * getErrorString and getErrorInteger only read those maps. A code with no row in the tables, such
 * as X509_V_OK or X509_V_UNINITIALIZED, yields null from both lookups.
 */
package com.dalvivik.mobileconnect.util;

import com.dalvivik.mobileconnect.R;

import java.util.HashMap;

public class CertErrorCodes {
	/**
	 * The table rows give these same values in decimal, so 0x0a here is the "10" row and 0x2c is
	 * the "44" row.
	 */
	public final static byte X509_V_OK										=	0x00;
	public final static byte X509_V_UNINITIALIZED 							=	0x01;
    
	public final static byte	X509_V_ERR_UNABLE_TO_GET_ISSUER_CERT 			=	0x02;
	public final static byte X509_V_ERR_UNABLE_TO_GET_CRL 					=	0x03;
	public final static byte X509_V_ERR_UNABLE_TO_DECRYPT_CERT_SIGNATURE 	=	0x04;
	public final static byte X509_V_ERR_UNABLE_TO_DECRYPT_CRL_SIGNATURE	 	=	0x05;
	public final static byte X509_V_ERR_UNABLE_TO_DECODE_ISSUER_PUBLIC_KEY =	0x06;
	public final static byte X509_V_ERR_CERT_SIGNATURE_FAILURE 			=		0x07;
	public final static byte X509_V_ERR_CRL_SIGNATURE_FAILURE 				=	0x08;
	public final static byte X509_V_ERR_CERT_NOT_YET_VALID 				=		0x09;
	public final static byte X509_V_ERR_CERT_HAS_EXPIRED 					=	0x0a;
	public final static byte X509_V_ERR_CRL_NOT_YET_VALID 					=	0x0b;
	public final static byte X509_V_ERR_CRL_HAS_EXPIRED 					=	0x0c;
	public final static byte X509_V_ERR_ERROR_IN_CERT_NOT_BEFORE_FIELD 	=	0x0d;
	public final static byte X509_V_ERR_ERROR_IN_CERT_NOT_AFTER_FIELD 		=	0x0e;
	public final static byte X509_V_ERR_ERROR_IN_CRL_LAST_UPDATE_FIELD 	=	0x0f;
	public final static byte X509_V_ERR_ERROR_IN_CRL_NEXT_UPDATE_FIELD 	=	0x10;
	public final static byte X509_V_ERR_OUT_OF_MEM 						=		0x11;
	public final static byte X509_V_ERR_DEPTH_ZERO_SELF_SIGNED_CERT		=		0x12;
	public final static byte X509_V_ERR_SELF_SIGNED_CERT_IN_CHAIN 			=	0x13;
	public final static byte X509_V_ERR_UNABLE_TO_GET_ISSUER_CERT_LOCALLY	=	0x14;
	public final static byte X509_V_ERR_UNABLE_TO_VERIFY_LEAF_SIGNATURE 	=	0x15;
	public final static byte X509_V_ERR_CERT_CHAIN_TOO_LONG 				=	0x16;
	public final static byte X509_V_ERR_CERT_REVOKED 						=	0x17;
	public final static byte X509_V_ERR_INVALID_CA 						=		0x18;
	public final static byte X509_V_ERR_PATH_LENGTH_EXCEEDED 				=	0x19;
	public final static byte X509_V_ERR_INVALID_PURPOSE 					=	0x1a;
	public final static byte X509_V_ERR_CERT_UNTRUSTED 					=		0x1b;
	public final static byte X509_V_ERR_CERT_REJECTED 						=	0x1c;

	public final static byte X509_V_ERR_SUBJECT_ISSUER_MISMATCH 			=	0x1d;
	public final static byte X509_V_ERR_AKID_SKID_MISMATCH					=	0x1e;
	public final static byte X509_V_ERR_AKID_ISSUER_SERIAL_MISMATCH 		=	0x1f;
	public final static byte X509_V_ERR_KEYUSAGE_NO_CERTSIGN 				=	0x20;
	public final static byte X509_V_ERR_UNABLE_TO_GET_CRL_ISSUER 			=	0x21;
	public final static byte X509_V_ERR_UNHANDLED_CRITICAL_EXTENSION 		=	0x22;

	public final static byte X509_V_ERR_KEYUSAGE_NO_CRL_SIGN 				=	0x23;
	public final static byte X509_V_ERR_UNHANDLED_CRITICAL_CRL_EXTENSION	=	0x24;
	public final static byte X509_V_ERR_INVALID_NON_CA 					=		0x25;
	public final static byte X509_V_ERR_PROXY_PATH_LENGTH_EXCEEDED			=	0x26;
	public final static byte X509_V_ERR_KEYUSAGE_NO_DIGITAL_SIGNATURE 		=	0x27;
	public final static byte X509_V_ERR_PROXY_CERTIFICATES_NOT_ALLOWED		=	0x28;
	public final static byte X509_V_ERR_INVALID_EXTENSION 					=	0x29;
	public final static byte X509_V_ERR_INVALID_POLICY_EXTENSION 			=	0x2a;
	public final static byte X509_V_ERR_NO_EXPLICIT_POLICY 				=		0x2b;
	public final static byte X509_V_ERR_UNNESTED_RESOURCE 					=	0x2c;

	/**
	 * Nothing is defined from 0x2d to 0x31, so codes in that range have no message; 0x32 and 0x33
	 * are the "50" and "51" rows, which share the same English text.
	 */
	public final static byte X509_V_ERR_APPLICATION_VERIFICATION 			=	0x32;
	public final static byte X509_V_ERR_HOSTNAME_MISMATCH					=	0x33;
	
	/**
	 * Created on the first call to getInstance and kept for the life of the class.
	 */
	private static CertErrorCodes mInstance;
	
	/**
	 * Code to English message, filled from sErrorCodes.
	 */
	private HashMap<Byte, String> mErrorCodes = null;
	/**
	 * Code to string resource id, filled from sErrorCodesLocalization.
	 */
	private HashMap<Byte, Integer> mErrorCodesLocalization = null;
	
	/**
	 * Each row is {decimal code, message}; the code must parse with Byte.valueOf, so it has to lie
	 * between -128 and 127 or construction throws NumberFormatException. These instance fields are
	 * initialised before the constructor body runs, which is why its loops can read them.
	 */
	private final String[][] sErrorCodes = {
			{"2","Unable to get issuer certificate"},
			{"3","Unable to get certificate CRL"},
			{"4","Unable to decrypt certificate's signature"},
			{"5","Unable to decrypt CRL's signature"},
			{"6","Unable to decode issuer public key"},
			{"7","Certificate signature failure"},
			{"8","CRL signature failure"},
			{"9","Certificate is not yet valid"},
			{"10","Certificate has expired"},
			{"11","CRL is not yet valid"},
			{"12","CRL has expired"},
			{"13","Format error in certificate's notBefore field"},
			{"14","Format error in certificate's notAfter field"},
			{"15","Format error in CRL's lastUpdate field"},
			{"16","Format error in CRL's nextUpdate field"},
			{"17","Out of memory"},
			{"18","Self signed certificate"},
			{"19","Self signed certificate in certificate chain"},
			{"20","Unable to get local issuer certificate"},
			{"21","Unable to verify the first certificate"},
			{"22","Certificate chain too long"},
			{"23","Certificate revoked"},               		
			{"24","Invalid CA certificate"},           		
			{"25","Path length constraint exceeded"},     	
			{"26","Unsupported certificate purpose"},    	
			{"27","Certificate not trusted"},       	  	
			{"28","Certificate rejected"},          		
			{"29","Subject issuer mismatch"},          		
			{"30","Authority and subject key identifier mismatch"},
			{"31","Authority and issuer serial number mismatch"},
			{"32","Key usage does not include certificate signing"},
			{"33","Unable to get CRL issuer certificate"},
			{"34","Unhandled critical extension"},      		
			{"35","Key usage does not include CRL signing"},    
			{"36","Unhandled critical CRL extension"},    
			{"37","Invalid non-CA certificate (has CA markings)"},
			{"38","Proxy path length constraint exceeded"},  
			{"39","Key usage does not include digital signature"},
			{"40","Proxy certificates not allowed, please set the appropriate flag"},
			{"41","Invalid or inconsistent certificate extension"},
			{"42","Invalid or inconsistent certificate policy extension"},
			{"43","No explicit policy"},
			{"44","RFC 3779 resource not subset of parent's resources"},
			{"50","The name of the certificate is invalid or does not match the name of the VPN"},
			{"51","The name of the certificate is invalid or does not match the name of the VPN"}
		};
	/**
	 * Each row is {decimal code, resource id}; the int id is boxed into Object, and the
	 * constructor recovers it through toString and Integer.parseInt. The codes here match those of
	 * sErrorCodes row for row.
	 */
	private final Object[][] sErrorCodesLocalization = {
			{"2", R.string.certificate_error_2},
			{"3", R.string.certificate_error_3},
			{"4", R.string.certificate_error_4},
			{"5", R.string.certificate_error_5},
			{"6", R.string.certificate_error_6},
			{"7", R.string.certificate_error_7},
			{"8", R.string.certificate_error_8},
			{"9", R.string.certificate_error_9},
			{"10", R.string.certificate_error_10},
			{"11", R.string.certificate_error_11},
			{"12", R.string.certificate_error_12},
			{"13", R.string.certificate_error_13},
			{"14", R.string.certificate_error_14},
			{"15", R.string.certificate_error_15},
			{"16", R.string.certificate_error_16},
			{"17", R.string.certificate_error_17},
			{"18", R.string.certificate_error_18},
			{"19", R.string.certificate_error_19},
			{"20", R.string.certificate_error_20},
			{"21", R.string.certificate_error_21},
			{"22", R.string.certificate_error_22},
			{"23", R.string.certificate_error_23},               		
			{"24", R.string.certificate_error_24},           		
			{"25", R.string.certificate_error_25},     	
			{"26", R.string.certificate_error_26},    	
			{"27", R.string.certificate_error_27},       	  	
			{"28", R.string.certificate_error_28},          		
			{"29", R.string.certificate_error_29},          		
			{"30", R.string.certificate_error_30},
			{"31", R.string.certificate_error_31},
			{"32", R.string.certificate_error_32},
			{"33", R.string.certificate_error_33},
			{"34", R.string.certificate_error_34},      		
			{"35", R.string.certificate_error_35},    
			{"36", R.string.certificate_error_36},    
			{"37", R.string.certificate_error_37},
			{"38", R.string.certificate_error_38},  
			{"39", R.string.certificate_error_39},
			{"40", R.string.certificate_error_40},
			{"41", R.string.certificate_error_41},
			{"42", R.string.certificate_error_42},
			{"43", R.string.certificate_error_43},  
			{"44", R.string.certificate_error_44},
			{"50", R.string.certificate_error_50},
			{"51", R.string.certificate_error_51}
		};

	/**
	 * Synchronized so that concurrent first calls cannot each build an instance; every caller then
	 * shares the one object and its maps.
	 */
	public static synchronized CertErrorCodes getInstance() {
		if (mInstance == null) {
			mInstance = new CertErrorCodes();
		}
		
		return mInstance;
	}
	
	private CertErrorCodes() {
		mErrorCodes = new HashMap<Byte, String>();
		for (String[] codes : sErrorCodes) {
			// A repeated code would overwrite the earlier row, so the last message for it wins.
			mErrorCodes.put(Byte.valueOf(codes[0]), codes[1]);
		}
		
		mErrorCodesLocalization = new HashMap<Byte, Integer>();
		for (Object[] codes : sErrorCodesLocalization) {
			// For example the row {"10", R.string.certificate_error_10} becomes key (byte)10,
			// equal to X509_V_ERR_CERT_HAS_EXPIRED, with the same int id.
			mErrorCodesLocalization.put(Byte.valueOf(codes[0].toString()), Integer.parseInt(codes[1].toString()));
		}
	}
	
	
	/**
	 * The byte is boxed to a Byte for the lookup, and Byte equality is by value, so
	 * X509_V_ERR_CERT_REVOKED (0x17) finds the "23" row; an unknown code returns null.
	 */
	public String getErrorString(byte error) {
		return mErrorCodes.get(error);
	}
	
	/**
	 * Returns the resource id boxed as Integer, or null when the code has no row, so callers must
	 * check before unboxing.
	 */
	public Integer getErrorInteger(byte error) {
		return mErrorCodesLocalization.get(error);
	}
}
