/*
 * Checks comma-separated rule strings against the device and reports each as found, not found or
 * error. getLiteralType picks a rule's kind from the first marker word it contains, and
 * evaluateLiteral hands it to an evaluator that reads fixed field positions. The evaluators cover
 * file attributes, directory existence, OS release, running processes, the device ID and installed
 * security apps. The security-app checks search one list of antivirus and firewall applications,
 * detected once in the constructor and reused by every later call. Every version test goes through
 * versionMatch.
 */
package com.dalvivik.sra.epc;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.drarotix.android.oesis.AppManager;
import com.drarotix.android.oesis.Application;
import com.drarotix.local.exceptions.DRAROTIXException;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SraEvaluator {
	private static final String TAG = "SraEvaluator";
	private static final Logger mLogger = Logger.getInstance();

	/**
	 * The three results every evaluator returns; EVA_RET_ERR comes only from an unknown literal
	 * type or a directory rule with no path.
	 */
	public static int EVA_RET_FOUND = 1;
	public static int EVA_RET_NOTFOUND = 2;
	public static int EVA_RET_ERR = 3;
	
	public static final byte LITERAL_UNKNOWN       = 0;
	public static final byte LITERAL_FILE          = 1;
	public static final byte LITERAL_DIRECTORY     = 2;
	public static final byte LITERAL_OSVERSION     = 4;
	public static final byte LITERAL_PROCESS       = 5;
	public static final byte LITERAL_EQUIPMENTID   = 11;
	public static final byte LITERAL_OPSWATAV      = 12;
	public static final byte LITERAL_OPSWATPFW     = 13;
	public static final byte LITERAL_OPSWATAS      = 14;
	public static final byte LITERAL_OPSWATANDROID = 15;
	
	
	private Context mAppContext;
	/**
	 * Filled once by the constructor and shared by evaluateDrarotixAvAs and evaluateDrarotixPfw;
	 * it is never refreshed afterwards.
	 */
	private final List<Application> mApps;
	/**
	 * Passed to AppManager.DetectApplications together with the list content.
	 */
	private final String License_Key = "DRAROTIX_LICENSE_KEY_PLACEHOLDER";
	
	public SraEvaluator(Context appContext) {
		mAppContext = appContext;
		AppManager appMgr = new AppManager(appContext);
		
		InputStream oesisContent;
		try {
			// A list file in the folder from Util.getDrarotixFolder() takes precedence; the bundled
			// raw resource is used only when that file cannot be opened.
			oesisContent = new FileInputStream(new File(Util.getDrarotixFolder(), "oesislist.xml"));
		} catch (FileNotFoundException e) {
			oesisContent = appContext.getResources().openRawResource(R.raw.oesislist);
		}

		List<String> mTypes = new ArrayList<String>();
		mTypes.add("AV");
		mTypes.add("FW");
		// Only the "AV" and "FW" categories are requested, so the AS, Android and firewall
		// literals can only match applications in those two categories.
		mApps = appMgr.DetectApplications(oesisContent, License_Key, mTypes);
	}
	
	public int evaluateLiteral(String literal)
	{
		// OPSWATAS and OPSWATANDROID literals share the AV handler; LITERAL_UNKNOWN falls to the
		// default branch and yields EVA_RET_ERR.
		switch (getLiteralType(literal)) {
		case LITERAL_FILE:
			return evaluateFile(literal);
			
		case LITERAL_DIRECTORY:
			return evaluateDirectory(literal);
			
		case LITERAL_OSVERSION:
			return evaluateOSVersion(literal);
			
		case LITERAL_PROCESS:
			return evaluateProcess(literal);
			
		case LITERAL_EQUIPMENTID:
			return evaluateEquipmentID(literal);
			
		case LITERAL_OPSWATAV:
		case LITERAL_OPSWATAS:
		case LITERAL_OPSWATANDROID:
			return evaluateDrarotixAvAs(literal);
			
		case LITERAL_OPSWATPFW:
			return evaluateDrarotixPfw(literal);
			
		default:
			return EVA_RET_ERR;
		}
	}
	
	/**
	 * Returns the file's digest as lowercase hex, two characters per byte, or an empty string if
	 * the file or algorithm cannot be used; callers treat empty as no match.
	 */
	public static String getFileCheckSum( String algorithm, String filename )
	{
		String algResult = "";
		try {
	    	int byteNum = 0;
	    	byte[] din = new byte[1024];
		    
	    	FileInputStream fis = new FileInputStream(filename);
			MessageDigest md = MessageDigest.getInstance(algorithm);

	    	do {
	    		// Reads 1024-byte blocks until read returns -1, feeding only the bytes actually
	    		// read into the digest.
	    		byteNum = fis.read( din );
	    		if( byteNum > 0 ) 
	    			md.update( din, 0, byteNum );
	    	} while( byteNum != -1 );
			fis.close();
			din = md.digest();
			if( din != null ) {
	      		for( int i=0; i < din.length; i++ ) 
	      			algResult += Integer.toString( ( din[i]&0xff ) + 0x100, 16).substring( 1 );
			}
		} catch( Exception e ) {
			mLogger.logError(TAG, "Exception during compute hash code of the file:" + filename);
		}
		return( algResult );
	}
	
	private int evaluateFile(String literal)
	{
		/* fields: 2 path, 3 size operator, 4 size, 5 time operator, 6 time, 7 date, 9 digest */
		boolean bExists = true;
		String path = "";
		String sizeOperator = "";
		String szExpectSize = "";
		String timeOperator = "";
		String szExpectTime = "";
		String szExpectDate = "";
		String digest = "";
		
		// Missing trailing fields stay empty, and an empty field turns off its check.
		String[] splitcol = literal.split(",");
		int len = splitcol.length;
		if (len > 2) {
			path = splitcol[2];
		}
		if (len > 3) {
			sizeOperator = splitcol[3];
		}
		if (len > 4) {
			szExpectSize = splitcol[4];
		}
		if (len > 5) {
			timeOperator = splitcol[5];
		}
		if (len > 6) {
			szExpectTime = splitcol[6];
		}
		if (len > 7) {
			szExpectDate = splitcol[7];
		}
		if (len > 9) {
			digest = splitcol[9];
		}
		
		File mfile = new File(path);
		if (mfile.isFile()) {
			bExists = true;
			// A size of 0 or an empty size field skips the size test; an operator other than the
			// four relational ones means equality, or inequality for "!=".
			if( szExpectSize.length() > 0 && Long.parseLong(szExpectSize) > 0 ) {
				// expect size is set
				long fileSize = mfile.length();
				if( sizeOperator.equalsIgnoreCase(">") ) {
					bExists =  fileSize > Long.parseLong( szExpectSize );
				} else if( sizeOperator.equalsIgnoreCase(">=") ) {
					bExists =  fileSize >= Long.parseLong( szExpectSize );
				} else if( sizeOperator.equalsIgnoreCase("<") ) {
					bExists =  fileSize < Long.parseLong( szExpectSize );
				} else if( sizeOperator.equalsIgnoreCase("<=") ) {
					bExists =  fileSize <= Long.parseLong( szExpectSize );
				} else {
					bExists = fileSize == Long.parseLong( szExpectSize );
					if( sizeOperator.equalsIgnoreCase("!=") ) {
						bExists = !bExists;
					}
				}
			}
			if( bExists ) // continue to check
			{
				if( szExpectDate.length() > 0  ||  szExpectTime.length() > 0 ) {
					Calendar fileDate = Calendar.getInstance();
					Calendar expectDate = Calendar.getInstance();
					fileDate.setTime( new Date( mfile.lastModified() ) );
					// The regex matches one literal backslash, so a time is written as hour,
					// minute and second separated by backslashes.
					String[] sztime = szExpectTime.split("\\\\");
					fileDate.set( Calendar.MILLISECOND, 0 );
					expectDate.set( Calendar.MILLISECOND, 0 );
					// With a full time, the file's own time of day is compared against it;
					// otherwise both sides are set to midnight, so only the calendar day is
					// compared.
					if( szExpectTime.length() > 0 && sztime.length == 3 ) {
						expectDate.set( Calendar.HOUR_OF_DAY, Integer.parseInt( sztime[0] ) );
						expectDate.set( Calendar.MINUTE, Integer.parseInt( sztime[1] ) );
						expectDate.set( Calendar.SECOND, Integer.parseInt( sztime[2] ) );
					} else {
						fileDate.set( Calendar.HOUR_OF_DAY, 0 );
						fileDate.set( Calendar.MINUTE, 0 );
						fileDate.set( Calendar.SECOND, 0 );
						expectDate.set( Calendar.HOUR_OF_DAY, 0 );
						expectDate.set( Calendar.MINUTE, 0 );
						expectDate.set( Calendar.SECOND, 0 );
					}
					if( szExpectDate.length() > 0 ) {
						// A trailing 'd' means a count of days before now: "7d" sets the expected
						// moment to the current time minus 7 × 86,400,000 ms, further reduced by
						// any expected hour, minute and second. A bare "d" ends the check as not
						// found, and a count of 0 or less leaves today.
						if( szExpectDate.charAt(  szExpectDate.length() - 1 ) == 'd' ) {
							/* relative date: number of days before now */
							if ( szExpectDate.length() > 1 ) {
								int days = Integer.parseInt( szExpectDate.substring( 0, szExpectDate.length() - 1 ) );
								if( days > 0 )
									expectDate.setTimeInMillis( Calendar.getInstance().getTimeInMillis() - days*24L*60*60*1000 
											- expectDate.get( Calendar.HOUR_OF_DAY ) * 60 * 60 * 1000 
											- expectDate.get( Calendar.MINUTE ) * 60 * 1000
											- expectDate.get( Calendar.SECOND ) * 1000 );
							} else {
								return EVA_RET_NOTFOUND;
							}
						} else {
							String[] arrczDate = szExpectDate.split("/");
							// Any other form is read as month/day/year; the month is reduced by
							// one because Calendar months count from zero. Forms without exactly
							// three parts leave today's date.
							if( arrczDate.length == 3 ) {
								// absolute date mm/dd/yyyy
								expectDate.set( Calendar.YEAR, Integer.parseInt( arrczDate[2] ) );
								expectDate.set( Calendar.MONTH, Integer.parseInt( arrczDate[0] ) - 1 );
								expectDate.set( Calendar.DATE, Integer.parseInt( arrczDate[1] ) );
							}
						}
					}
					// The operators describe the file's age: ">" holds when the modification time
					// is before the expected moment, so ">" with "7d" means older than seven days,
					// and "<" means newer.
					if( timeOperator.equalsIgnoreCase(">") ) {
						bExists =  fileDate.compareTo( expectDate ) == -1?true:false;
					} else if( timeOperator.equalsIgnoreCase("<") ) {
						bExists =  fileDate.compareTo( expectDate ) == 1?true:false;
					} else if( timeOperator.equalsIgnoreCase(">=") ) {
						bExists =  fileDate.compareTo( expectDate ) == 1?false:true;
					} else if( timeOperator.equalsIgnoreCase("<=") ) {
						bExists =  fileDate.compareTo( expectDate ) == -1?false:true;
					} else {
						bExists = fileDate.compareTo( expectDate ) == 0;
						if ( timeOperator.equalsIgnoreCase("!=") ) {
							bExists = !bExists;
						}
					}
				}
			}
			// A digest is compared case-insensitively first with the MD5 hash and then, if that
			// fails, with the SHA-1 hash, so either form of hex digest is accepted.
			if( bExists && !digest.isEmpty() ) {
				// compute the Hash code for this file
				bExists = false;
				String hashResult = "";
				// Compute MD5 first
				hashResult = getFileCheckSum( "MD5", path );
				if( hashResult.length() > 0 ) {
					bExists = hashResult.equalsIgnoreCase( digest);
				}
				if( !bExists ) {
					// try the SHA-1
					hashResult = getFileCheckSum( "SHA-1", path );
					if( hashResult.length() > 0 ) {
						bExists = hashResult.equalsIgnoreCase( digest );
					}
				}
		    }
		} else {
			bExists = false;
		}
		
		// A path that is missing or is not a regular file (for example a directory) gives not
		// found.
		return bExists ? EVA_RET_FOUND : EVA_RET_NOTFOUND;
	}
	
	private int evaluateDirectory(String literal)
	{
		/* field 2: path */
		String path = "";
		
		String[] splitcol = literal.split(",");
		int len = splitcol.length;
		if( len > 2 ) {
			path = splitcol[2];
		}
		if( path.isEmpty() )
			return EVA_RET_ERR;
		
		File file = new File(path);
		boolean bret = file.isDirectory();
		return bret ? EVA_RET_FOUND : EVA_RET_NOTFOUND;
	}
	
	private int evaluateOSVersion(String literal)
	{
		/* fields: 2 operator, 3 version */
		String operator = "";
		String version = "";
		
		String[] splitcol = literal.split(",");
		int len = splitcol.length;
		if( len > 2 ) {
			operator = splitcol[2];
		}
		if( len > 3 ) {
			version = splitcol[3];
		}
		
		// Compares the required version from field 3 with the device's release string using the
		// field 2 operator; an empty operator means equality.
		String osver = Build.VERSION.RELEASE;
		boolean bret = versionMatch(version, osver, operator);
		return bret ? EVA_RET_FOUND : EVA_RET_NOTFOUND;
	}
	
	private int evaluateProcess(String literal)
	{
		/* field 2: process name */
		String process = "";
		
		String[] splitcol = literal.split(",");
		int len = splitcol.length;
		if( len > 2 ) {
			process = splitcol[2];
		}
		
		ActivityManager mngr = (ActivityManager) mAppContext.getSystemService(Context.ACTIVITY_SERVICE);
		// The first running process whose name matches field 2, ignoring case, gives found.
		List< ActivityManager.RunningAppProcessInfo > taskList = mngr.getRunningAppProcesses();
		for(int i=0; i < taskList.size(); i++) {
			ActivityManager.RunningAppProcessInfo task = taskList.get(i);
			if( task.processName.equalsIgnoreCase(process))
				return EVA_RET_FOUND;
		}
		return EVA_RET_NOTFOUND;
	}

	
	private int evaluateEquipmentID(String literal)
	{
		/* field 2: equipment id */
		String eid = "";
		
		String[] splitcol = literal.split(",");
		int len = splitcol.length;
		if( len > 2 ) {
			eid = splitcol[2];
		}
		
		String deviceID = Util.getDeviceID(mAppContext);
		// Field 2 must equal the device ID from Util.getDeviceID, ignoring case.
		boolean bret = deviceID.equalsIgnoreCase(eid);
		return bret ? EVA_RET_FOUND : EVA_RET_NOTFOUND;
	}
	
	private int evaluateDrarotixAvAs(String literal)
	{
		/* fields: 3 vendor, 4 product, 5 operator, 6 required version, 12 must be active */
		String product, vendor;
		
		String[] cols = literal.split(",");
		int len = cols.length;
		
		vendor = len > 3 ? cols[3] : "";
		product = len > 4 ? cols[4] : "";
		
		String avname, avvendor, avversion;
		String operator, reqversion, activeString;
		operator = len > 5 ? cols[5] : "";
		reqversion = len > 6 ? cols[6] : "";
		activeString = len > 12 ? cols[12] : "";
		
		boolean bFound = false;
		// The search stops at the first application whose description matches the product,
		// ignoring case. If that application's vendor differs the result is not found, even if a
		// later application would match.
		for (Application app : mApps) {
			try {
				avname = app.getProductDescription();
				avvendor = app.getProductVendor();
				avversion = app.getProductVersion();
				boolean active = app.IsRunning();
				if (product.equalsIgnoreCase(avname)) {
					// compare vendor name
					if (vendor.equalsIgnoreCase(avvendor)) {
						bFound = versionMatch(reqversion, avversion, operator);
					}
					
					// Running state is required only when field 12 is exactly "TRUE"; the
					// comparison is case-sensitive.
					if (bFound && activeString.compareTo("TRUE") == 0) {
						bFound = active;
					}
					break;
				}
			} catch (DRAROTIXException e) {
				// An application whose details cannot be read is logged and skipped, and the
				// search moves on to the next one.
				mLogger.logError(TAG, e);
			}
		}
		return bFound ? EVA_RET_FOUND : EVA_RET_NOTFOUND;
	}
	
	/**
	 * Same rules as evaluateDrarotixAvAs, except that the must-be-running flag is field 11.
	 */
	private int evaluateDrarotixPfw(String literal)
	{
		/* fields: 3 vendor, 4 product, 5 operator, 6 required version, 11 must be active */
		String product, vendor;
		
		String[] cols = literal.split(",");
		int len = cols.length;
		
		vendor = len > 3 ? cols[3] : "";
		product = len > 4 ? cols[4] : "";
		
		String operator, reqversion, activeString;
		String fwname, fwvendor, fwversion;
		operator = len > 5 ? cols[5] : "";
		reqversion = len > 6 ? cols[6] : "";
		activeString = len > 11 ? cols[11] : "";
		
		boolean bFound = false;
		for (Application app : mApps) {
			try {
				fwname = app.getProductDescription();
				fwvendor = app.getProductVendor();
				fwversion = app.getProductVersion();
				boolean active = app.IsRunning();
				if (product.equalsIgnoreCase(fwname)) {
					// Logged only when the product matches, before the vendor is checked.
					mLogger.logDebug(TAG, String.format("Match FW<%s>", fwname));
					// compare vendor name
					if (vendor.equalsIgnoreCase(fwvendor)) {
						bFound = versionMatch(reqversion, fwversion, operator);
					}
					
					if (bFound && activeString.compareTo("TRUE") == 0) {
						bFound = active;
					}
					break;
				}
			} catch (DRAROTIXException e) {
				mLogger.logError(TAG, e);
			}
		}
		return bFound ? EVA_RET_FOUND : EVA_RET_NOTFOUND;
	}
	 
	/**
	 * Matches a marker anywhere in the string, including inside paths, and the first match in this
	 * order wins. A literal containing both "DIRECTORY" and "FILE" is a directory, and one
	 * containing "OSVERSION" is always an OS version check.
	 */
	public byte getLiteralType( String literal ) {
		if( literal.contains("OSVERSION")) {
			return LITERAL_OSVERSION;
		} else if( literal.contains("EQUIPMENTID")) {
			return LITERAL_EQUIPMENTID;
		} else if( literal.contains("OPSWATAV")) {
			return LITERAL_OPSWATAV;
		} else if( literal.contains("OPSWATAS")) {
			return LITERAL_OPSWATAS;
		} else if( literal.contains("OPSWATPFW")) {
			return LITERAL_OPSWATPFW;
		} else if( literal.contains("OPSWATANDROID")) {
			return LITERAL_OPSWATANDROID;
		} else if( literal.contains("PROCESS")) {
			return LITERAL_PROCESS;
		} else if( literal.contains("DIRECTORY")) {
			return LITERAL_DIRECTORY;
		} else if( literal.contains("FILE")) {
			return LITERAL_FILE;
		} else {
			return LITERAL_UNKNOWN;
		}
	}
	
	/**
	 * Compares dot-separated parts from the left until one differs, giving -1, 0 or 1 for current
	 * against required. "x" parts are skipped, missing current parts count as "0", and extra
	 * current parts are ignored. For example, required "4.x.2" against current "4.9.1" compares 4
	 * with 4, skips x, then finds 1 < 2 and gives -1, so ">=" fails.
	 */
	private boolean versionMatch(String reqVer, String curVer, String operator) {
		String [] sReqVer = reqVer.split("\\.");	// string array of required verion
		String [] sCurVer = curVer.split("\\.");	// string array of existing version
		int i = 0;
		int cmpRet = 0;
		
		while (cmpRet == 0 && i < sReqVer.length) {
			if (sReqVer[i].compareTo("x") == 0) {
				i++;
				continue;
			}
			String curVerPart = i < sCurVer.length ? sCurVer[i] : "0";
			int iReqVer = stringToInt(sReqVer[i]);
			int iCurVer = stringToInt(curVerPart);
			// A required part that does not parse as a number is compared as text with the current
			// part instead.
			if (iReqVer == 0 && sReqVer[i].compareTo("0") != 0) {
				// Required version is something like "v2".
				cmpRet = Integer.signum(curVerPart.compareTo(sReqVer[i]));
			} else if (iReqVer != iCurVer) {
				cmpRet = iCurVer < iReqVer ? -1 : 1;
			}
			i++;
		}
		
		if (operator.compareTo(">") == 0) {
			return cmpRet == 1;
		}
		if (operator.compareTo(">=") == 0) {
			return cmpRet > -1;
		}
		if (operator.compareTo("<") == 0) {
			return cmpRet == -1;
		}
		if (operator.compareTo("<=") == 0) {
			return cmpRet < 1;
		}
		// Operator is '=' or '!='
		boolean bret = cmpRet == 0;
		if (operator.compareTo("!=") == 0) {
			bret = !bret;
		}
		return bret;
	}
	
	/**
	 * Any non-numeric part, including an empty one, counts as 0.
	 */
	private int stringToInt(String str) {
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			// Return default value
			return 0;
		}
	}
}
