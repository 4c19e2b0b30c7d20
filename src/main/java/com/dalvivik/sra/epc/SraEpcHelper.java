/*
 * Turns comma-separated rule strings into readable allow or deny messages. EPCGetReadableString
 * first collapses doubled backslashes. It then picks a formatter by the first keyword the rule
 * contains. The detailed formatters pull fields by index through GetToken and turn operator
 * symbols into words with GetCompareString. They wrap the fields in braces after an allow or deny
 * prefix, while the NoDetail variants return a fixed one-line sentence. The class holds only
 * static constants and never writes them, so each method's result depends only on its arguments.
 */
package com.dalvivik.sra.epc;

public class SraEpcHelper
{
	public final static boolean EPC_DEBUG = false;
	/**
	 * Formatters compare type only with EPC_PRO_TYPE_ALLOW, so any value other than 0, not just 1,
	 * selects the deny wording.
	 */
	public static final int EPC_PRO_TYPE_ALLOW = 0;
	public static final int EPC_PRO_TYPE_DENY  = 1;
	
	/**
	 * Detailed messages put their fields between these braces and separate fields with EPCJoint.
	 */
	public final static String EPCBegin = "{";
	public final static String EPCEnd   = "}";
	public final static String EPCJoint = ", ";
	
	/**
	 * Holds 8, the number of characters in EPCENCODETABLE, and unlike its neighbours it is not
	 * final.
	 */
	public static int EPC_ENCODE_LEN = 8;
	public static final char[]  EPCENCODETABLE = { 
													    '{',
													    '[',
													    ':',
													    ';',
													    '|',
													    '\\',
													    ']',
													    '}'
											      };
	
	/**
	 * Templates that take a comparison phrase from GetCompareString and then a value; the update
	 * and scan forms add "days" after the value.
	 */
	public final static String EPCLogFormatAVAS_Version = "Version %s %s";
	public final static String EPCLogFormatAVAS_Update = "Signatures updated %s %s days";
	public final static String EPCLogFormatAVAS_LastScan = "File system scaned %s %s days";
	public final static String EPCLogFormatAVAS_RTP = "Realtime protection required";
	
	/**
	 * Fixed one-line sentences for rules of allow type, returned when no detail is requested.
	 */
	public final static String EPCLogAPP_Allow_Simple  = "-Application missing.";
	public final static String EPCLogCERT_Allow_Simple = "-Certificate not found.";
	public final static String EPCLogDOM_Allow_Simple  = "-System must be part of domain.";
	public final static String EPCLogDIR_Allow_Simple  = "-Directory missing.";
	public final static String EPCLogEID_Allow_Simple  = "-Equipment ID does not match.";
	public final static String EPCLogFILE_Allow_Simple = "-File not found.";
	public final static String EPCLogREG_Allow_Simple  = "-Registry entry not found.";
	public final static String EPCLogPFW_Allow_Simple  = "-Firewall required.";
	public final static String EPCLogOSVER_Allow_Simple = "-Windows version not match.";
	public final static String EPCLogAV_Allow_Simple   = "-Antivirus required.";
	public final static String EPCLogAS_Allow_Simple   = "-Antispyware required.";
	
	/**
	 * Deny counterparts of the sentences above; the equipment-ID and version sentences keep the
	 * same wording as their allow forms.
	 */
	public final static String EPCLogEID_Deny_Simple  = "-Equipment ID does not match.";
	public final static String EPCLogOSVER_Deny_Simple = "-Windows version not match.";
	public final static String EPCLogAV_Deny_Simple   = "-Antivirus found not allowed.";
	public final static String EPCLogAS_Deny_Simple   = "-Antispyware found not allowed.";
	public final static String EPCLogPFW_Deny_Simple  = "-Firewall cannot match.";
	public final static String EPCLogDIR_Deny_Simple  = "-Directory not allowed.";
	public final static String EPCLogDOM_Deny_Simple  = "-System cannot join specified domain.";
	public final static String EPCLogFILE_Deny_Simple = "-File cannot matched.";
	public final static String EPCLogREG_Deny_Simple  = "-Registry entry cannot match.";
	public final static String EPCLogAPP_Deny_Simple  = "-Application not allowed.";
	public final static String EPCLogCERT_Deny_Simple = "-Certificate not allowed.";
	
	
	public final static String EPCLogFormatOSVER_Version = "Version %s %s";
	public final static String EPCLogFormatOSVER_SP = "SP%s";
	
	public final static String EPCLogFormatPFW_Version = "Version %s %s";
	
	
	/**
	 * Prefixes for detailed allow messages; the formatter appends "{", the fields and "}" after
	 * the colon.
	 */
	public final static String EPCLogFormatEID_Allow = "-Equipment ID does not match: ";
	public final static String EPCLogFormatAPP_Allow = "-Application missing: ";
	public final static String EPCLogFormatCERT_Allow = "-Certificate not found: ";
	public final static String EPCLogFormatDIR_Allow = "-Directory missing: ";
	public final static String EPCLogFormatDOM_Allow = "-System must be part of domain: ";
	public final static String EPCLogFormatFILE_Allow = "-File not found: ";
	public final static String EPCLogFormatREG_Allow = "-Registry entry not found: ";
	public final static String EPCLogFormatPFW_Allow = "-Firewall required: ";
	public final static String EPCLogFormatOSVER_Allow_Win = "-Windows version required: ";
	public final static String EPCLogFormatOSVER_Allow_Mac = "-Mac OS X version required: ";
	public final static String EPCLogFormatOSVER_Allow_Android = "-Android version required: ";
	public final static String EPCLogFormatOSVER_Allow_Linux = "-Linux kernel version required: ";
	public final static String EPCLogFormatAS_Allow = "-Antispyware required: ";
	public final static String EPCLogFormatAV_Allow = "-Antivirus required: ";
	
	
	/**
	 * Prefixes for detailed deny messages, used for any type other than allow.
	 */
	public final static String EPCLogFormatEID_Deny = "-Equipment ID cannot have the following value(s): ";
	public final static String EPCLogFormatAPP_Deny = "-Application not allowed: ";
	public final static String EPCLogFormatCERT_Deny = "-Certificate not allowed: ";
	public final static String EPCLogFormatDIR_Deny = "-Directory not allowed: ";
	public final static String EPCLogFormatDOM_Deny = "-System cannot be in domain: ";
	public final static String EPCLogFormatFILE_Deny = "-File cannot have the following value(s): ";
	public final static String EPCLogFormatREG_Deny = "-Registry entry not allowed: ";
	public final static String EPCLogFormatPFW_Deny = "-Firewall cannot match: ";
	public final static String EPCLogFormatOSVER_Deny_Win = "-Windows version cannot be: ";
	public final static String EPCLogFormatOSVER_Deny_Mac = "-Mac OS X version cannot be: ";
	public final static String EPCLogFormatOSVER_Deny_Android= "-Android version cannot be: ";
	public final static String EPCLogFormatOSVER_Deny_Linux = "-Linux kernel version cannot be: ";
	public final static String EPCLogFormatAS_Deny = "-Antispyware found not allowed: ";
	public final static String EPCLogFormatAV_Deny = "-Antivirus found not allowed: ";
	
	/**
	 * Clause templates joined into detailed messages; the file date form takes operator, time span
	 * and date value in that order.
	 */
	public final static String EPCLogFormatFILE_Date = "Last modified %s %s %s";
	public final static String EPCLogFormatFILE_Catalog = "Need to be system files";
	public final static String EPCLogFormatFILE_Size = "Size %s %s bytes";
	public final static String EPCLogFormatFILE_MD5 = "Hash value is %s";
	public final static String EPCLogFormatREG_Key = "Key name: %s";
	public final static String EPCLogFormatREG_Value = "Value name: %s";
	public final static String EPCLogFormatREG_Data = "Data %s %s";
	public final static String EPCLogFormatCERT_Issuer = "Issuer: %s";
	public final static String EPCLogFormatCERT_System = "Search system store";
	public final static String EPCLogFormatCERT_SystemOrUser = "Search system or user store";
	
	/* 
	 *   Helper functions
	 */
	public static String DecodeEpcLiteral(String lit)
	{
		// Each pair of backslash characters becomes one, while a lone backslash is kept; a null
		// lit throws NullPointerException.
		return lit.replace("\\\\", "\\");
	}
	
	/*
	 * Returns the idx-th field of rule, split by seperator.
	 */
	public static String GetToken(String rule, char seperator, int idx)
	{
		// Moves forward one separator per step until idx fields are skipped or no separator
		// remains. With rule "a,,c", idx 1 stops with begin 2 and end 2, so the empty-field branch
		// gives ""; idx 2 ends with end -1 and gives "c". Every path returns a string, never null.
		int begin = 0;
	    int end = rule.indexOf(seperator, begin);
	    
	    // With fewer separators than idx the loop stops early and the last field comes back: for
	    // "a,b" any idx of 1 or more gives "b". A negative idx skips the loop and gives the first
	    // field.
	    while (idx > 0 && end != -1)
	    {
	    	   begin = end+1;
	    	   end = rule.indexOf(seperator, begin);
	    	   idx--;
	    } 	    
	    int len = 0;
	    // No separator follows begin, so the field runs to the end of the string; it is empty when
	    // the rule ends with the separator.
	    if (end == -1)
	    {
	         len = rule.length()-begin;
	    }
	    else if (end <= begin)
	    {
	    	   return "";
	    }
	    else
	    {
	         len = end-begin;
	    }
	    return rule.substring(begin, begin+len);
	}
	
	public static String GetCompareString(String symbol)
	{
		// Only the five symbols below are mapped; null or any other text, such as "!=", gives an
		// empty string rather than null.
		if (symbol == null) return "";
		
		if (symbol.equals(">"))
		{
			return "greater than";
		}
		else if (symbol.equals(">="))
		{
			return "equal or greater than";
		}
		else if (symbol.equals("="))
		{
			return "equal";
		}
		else if (symbol.equals("<"))
		{
			return "less than";
		}
		else if (symbol.equals("<="))
		{
			return "equal or less than";
		}	
		return "";
	}
	
	public static String GetReadableAVAS_NoDetail(int type)
	{
		// The antispyware route in EPCGetReadableString also lands here, so both kinds get the
		// antivirus sentence.
		String tmp = null;
		
		if (type == EPC_PRO_TYPE_ALLOW)
		{
			tmp = EPCLogAV_Allow_Simple;
		}
		else
		{
			tmp = EPCLogAV_Deny_Simple;
		}
		
		return tmp;
	}
	

	public static String GetReadableAV(String rule, int type, Boolean as)
	{
		// Reads fields 3 to 11 and never field 2. For example, rule
		// "r,k,x,V,P,>=,10,<=,3,<=,7,TRUE" with type 0 and as false gives "-Antivirus required:
		// {V, P, Version equal or greater than 10, Signatures updated equal or less than 3 days,
		// File system scaned equal or less than 7 days, Realtime protection required}".
		String item;
		String tmp;
		String oper;
		String value;
		
		String text = "";
		
		if (type == EPC_PRO_TYPE_ALLOW)
		{
			// as is a boxed Boolean; comparing it with true unboxes it, so a null as throws
			// NullPointerException.
			if (as == true)
			{
				tmp = EPCLogFormatAS_Allow;
			}
			else
			{
				tmp = EPCLogFormatAV_Allow;
			}
		}
	    else
	    {
            if (as == true)
	    	{
	    		  tmp = EPCLogFormatAS_Deny;
	    	}
	        else
	        {
	        	  tmp = EPCLogFormatAV_Deny;
	        }
	    }
		
		text = tmp + EPCBegin;
	    
	    item = GetToken(rule, ',', 3);
	    // If field 3 is empty but field 4 is not, the braces open with ", " before field 4.
	    if (item != null && item.length() > 0)
	    {
	    	      text = text + item;
	    }
	    
	    item = GetToken(rule, ',', 4);
	    if (item != null && item.length() > 0)
	    {
	    	      text = text + EPCJoint + item;
	    }
	    
	    item = GetToken(rule, ',', 5);
	    oper = GetCompareString(item);
	    item = GetToken(rule, ',', 6);
	    // Neither value can be null, so the clause appears when the operator is a known symbol or
	    // the value is non-empty; an unknown operator with value 10 gives "Version  10" with two
	    // spaces.
	    if ((oper != null && item !=null) && (oper.length() > 0 || item.length() > 0))
	    {
	    	      value = EPCJoint + String.format(EPCLogFormatAVAS_Version, oper, item);
	    	      text = text + value;
	    }
	    
	    item = GetToken(rule, ',', 7);
	    oper = GetCompareString(item);
	    item = GetToken(rule, ',', 8);
	    if ((oper!=null && item !=null) && (oper.length() > 0 || item.length() > 0))
	    {
	    	      value = EPCJoint + String.format(EPCLogFormatAVAS_Update, oper, item);
	    	      text = text + value;
	    }
	    
	    item = GetToken(rule, ',', 9);
	    oper = GetCompareString(item);
	    item = GetToken(rule, ',', 10);
	    
	    if ((oper!=null && item!=null) && (oper.length() > 0 || item.length() > 0))
        {
             value = EPCJoint + String.format(EPCLogFormatAVAS_LastScan, oper, item);
             text = text + value;
        }
	    
	    item = GetToken(rule, ',', 11);
	    // A field 11 of TRUE, or an empty one, adds the real-time clause; with fewer than 12
	    // fields GetToken returns the last field, so that field decides.
	    if (item != null && (item.equals("TRUE") || item.length() == 0))
	    {
	    	      value = EPCJoint + EPCLogFormatAVAS_RTP;
	    	      text = text + value;
	    }
	    

		return text + EPCEnd;
	}
	
	public static String GetReadableAS(String rule, int type)
	{
		// Same layout as the antivirus form, with the antispyware prefixes.
		return GetReadableAV(rule, type, true);
	}
	
	public static String GetReadablePFW(String rule, int type)
	{
		// Reads names from fields 3 and 4, a version from fields 5 and 6 and the real-time flag
		// from field 11; fields 7 to 10 are not read.
		String item;
		String tmp;
		String oper;
		String value;
		
		String text = "";
		
		if (type == EPC_PRO_TYPE_ALLOW)
		{
			tmp = EPCLogFormatPFW_Allow;
		}
	    else
	    {

            tmp = EPCLogFormatPFW_Deny;

	    }
		
		text = tmp + EPCBegin;
	    
	    item = GetToken(rule, ',', 3);
	    // GetToken never returns null, so field 3 is appended even when empty and field 4 always
	    // adds ", " in front of itself.
	    if (item != null)
	    {
	    	      text = text + item;
	    }
	    
	    item = GetToken(rule, ',', 4);
	    if (item != null)
	    {
	    	      text = text + EPCJoint + item;
	    }
	    
	    item = GetToken(rule, ',', 5);
	    oper = GetCompareString(item);
	    item = GetToken(rule, ',', 6);
	    if ((oper != null && item !=null) && (oper.length() > 0 || item.length() > 0))
	    {
	    	      value = EPCJoint + String.format(EPCLogFormatPFW_Version, oper, item);
	    	      text = text + value;
	    }
	    
	    item = GetToken(rule, ',', 11);
	    if (item != null && (item.equals("TRUE") || item.length() == 0))
	    {
	    	      value = EPCJoint + EPCLogFormatAVAS_RTP;
	    	      text = text + value;
	    }
	    

		return text + EPCEnd;
	}
	
	
	public static String GetReadablePFW_NoDetail(int type)
	{
		String tmp = null;
		
		if (type == EPC_PRO_TYPE_ALLOW)
		{
			tmp = EPCLogPFW_Allow_Simple;
		}
	    else
	    {
            tmp = EPCLogPFW_Deny_Simple;
	    }

		return tmp;
	}

	public static String GetReadableAPP(String rule, int type)
	{
		// Puts field 2 between braces after the prefix; an empty field gives "{}".
		String tmp = "";
		String item;
		
		if (type == EPC_PRO_TYPE_ALLOW)
		{
			tmp = EPCLogFormatAPP_Allow;
		}
	    else
	    {
            tmp = EPCLogFormatAPP_Deny;
	    }
		
		tmp+=EPCBegin;
	    item = GetToken(rule, ',', 2);
	    if (item!= null && item.length() > 0)
	    {
	    	      tmp += item;
	    }
	    tmp+=EPCEnd;
		return tmp;
	}
	
	
	public static String GetReadableAPP_NoDetail(int type)
	{
		String tmp = null;
		
		if (type == EPC_PRO_TYPE_ALLOW)
		{
			tmp = EPCLogAPP_Allow_Simple;
		}
	    else
	    {
            tmp = EPCLogAPP_Deny_Simple;
	    }
		
		return tmp;
	}
	
	
	public static String GetReadableDIR(String rule, int type)
	{
		// Field 2 goes between the braces; an empty field leaves "{}".
		String tmp = "";
		String item;
		
		if (type == EPC_PRO_TYPE_ALLOW)
		{
			tmp = EPCLogFormatDIR_Allow;
		}
	    else
	    {
            tmp = EPCLogFormatDIR_Deny;
	    }
		
		tmp+=EPCBegin;
	    item = GetToken(rule, ',', 2);
	    if (item != null)
	    {
	    	      tmp += item;
	    }
	    tmp+=EPCEnd;
		
		return tmp;
	}
	
	
	public static String GetReadableDIR_NoDetail(int type)
	{
        String tmp = null;
		
		if (type == EPC_PRO_TYPE_ALLOW)
		{
			tmp = EPCLogDIR_Allow_Simple;
		}
	    else
	    {
            tmp = EPCLogDIR_Deny_Simple;
	    }
		
		return tmp;
	}
	
	
	public static String GetReadableEID(String rule, int type)
	{
		// Field 2 is the only value shown; for example "a,b,c" with type 1 gives the deny prefix
		// followed by "{c}".
		String tmp = "";
		String item;
		
		if (type == EPC_PRO_TYPE_ALLOW)
		{
			tmp = EPCLogFormatEID_Allow;
		}
	    else
	    {
            tmp = EPCLogFormatEID_Deny;
	    }
		
		tmp+=EPCBegin;
	    item = GetToken(rule, ',', 2);
	    if (item != null)
	    {
	    	      tmp += item;
	    }
	    tmp+=EPCEnd;
		
		return tmp;
	}
	
	
	public static String GetReadableEID_NoDetail(int type)
	{
		// Returns the same sentence for either type; the allow and deny equipment-ID sentences
		// have identical text.
		return EPCLogEID_Allow_Simple;
	}
	
	
	public static String GetReadableFILE(String rule, int type)
	{
		// Builds the name from field 2, size from fields 3 and 4, modification time from fields 5
		// to 7 and a hash or catalog clause from field 8.
		String item;
		String oper;
		String value;
		
		String text = "";
		String tmp = "";
		
		if (type == EPC_PRO_TYPE_ALLOW)
		{
			tmp = EPCLogFormatFILE_Allow;
		}
	    else
	    {
            tmp = EPCLogFormatFILE_Deny;

	    }
		
		text = tmp + EPCBegin;
	    
		item = GetToken(rule, ',', 2);
	    if (item != null)
	    {
            text = text + item;
	    }
	    
	    item = GetToken(rule, ',', 3);
	    oper = GetCompareString(item);
	    item = GetToken(rule, ',', 4);
	    // Both values are never null, so the size clause is always added; fields ">" and "1024"
	    // give ", Size greater than 1024 bytes".
	    if (oper!=null && item!=null)
	    {
	    	      value = EPCJoint + String.format(EPCLogFormatFILE_Size, oper, item);
	    	      text = text + value;
	    }
	    
	    item = GetToken(rule, ',', 5);
	    oper = GetCompareString(item);
	    item = GetToken(rule, ',', 6);
	    String timeSpan = GetToken(rule, ',', 7);
	    // Fields 5 "<", 6 "" and 7 "30d" give ", Last modified less than 30 days " with a trailing
	    // space from the empty field 6.
	    if ((timeSpan != null && timeSpan.length() > 0) || (item != null && item.length() > 0))
	    {
	    	      value = ", ";
	    	      String value2 = null;
	    	      // a trailing 'd' in the time span means days
	    	      int index = timeSpan.indexOf('d');
	    	      // The cut is at the first 'd' anywhere in the span, so "30d" becomes "30 days";
	    	      // a span with no 'd' is shown as it stands.
	    	      if (index != -1)
	    	      {
                    value2 = timeSpan.substring(0, index) + " days";
	    	      }
	    	      else
	    	      {
	    	    	      value2 = timeSpan;
	    	      }
	    	      value += String.format(EPCLogFormatFILE_Date, oper, value2, item==null?"":item);
	    	      text += value;
	    }
	    
	    item = GetToken(rule, ',', 8);
	    // This always holds: the exact text WINDOWS_CATALOG gives the system-file sentence, and
	    // any other value, even an empty one, is shown as a hash.
	    if (item !=null)
	    {
            value = ", ";
	    	    if (item.equals("WINDOWS_CATALOG"))
	    	    {
	    	    	    value += EPCLogFormatFILE_Catalog;
	    	    }else{
	    	    	    value += String.format(EPCLogFormatFILE_MD5,item);
	    	    }
	    	      text += value;
	    }
	    
		return text + EPCEnd;
	}
	
	
	public static String GetReadableFILE_NoDetail(int type)
	{
		String tmp;
		
		if (type == EPC_PRO_TYPE_ALLOW)
		{
			tmp = EPCLogFILE_Allow_Simple;
		}
	    else
	    {
            tmp = EPCLogFILE_Deny_Simple;
	    }
		
		return tmp;
	}
		
	
	public static String GetReadableOSVER(String rule, int type)
	{
		// Uses the Android prefixes for every rule; "x,k,>=,4.4" with type 0 gives "-Android
		// version required: {Version equal or greater than 4.4}".
		String tmp = "";
		String item;
		String oper;
		
		if (type == EPC_PRO_TYPE_ALLOW)
		{
			tmp = EPCLogFormatOSVER_Allow_Android;
		}
	    else
	    {
            tmp = EPCLogFormatOSVER_Deny_Android;
	    }
		
		tmp+=EPCBegin;
	    item = GetToken(rule, ',', 3);
	    oper = GetCompareString(GetToken(rule, ',', 2));
	    // Neither value can be null, so the version clause is always written, even when both
	    // fields are empty.
	    if ((oper != null &&item!=null ))
	    {
	    	   tmp += String.format(EPCLogFormatOSVER_Version, oper, item);
	    }
	   tmp+=EPCEnd;
		
		return tmp;
	}
	
	
	public static String GetReadableOSVER_NoDetail(int type)
	{
        String tmp = null;
		
            // The deny sentence is returned whatever the type.
            tmp = EPCLogOSVER_Deny_Simple;
		
		return tmp;
	}
	
	
	public static String EPCGetReadableString( String rule, int type, boolean displayDetail)
	{
		// Returns an empty string when the rule contains none of the keywords below.
		String tmp = "";
		
		// Decoding comes before matching, so every formatter reads fields with doubled backslashes
		// already collapsed; a null rule throws here.
		rule = DecodeEpcLiteral(rule);
		
		
		// Keywords are tested in this order with contains, so a rule holding the antivirus keyword
		// and FILE takes this branch, and FILE inside a longer word reaches the file branch only
		// if no earlier keyword matches.
		if (rule.contains("OPSWATAV"))
		{
			if (displayDetail == true)
			{
				tmp = GetReadableAV(rule, type, false);
			}
		    else
		    {
				tmp = GetReadableAVAS_NoDetail(type);
		    }
		}
		else if (rule.contains("OPSWATAS"))
		{
			if (displayDetail == true)
			{
				tmp = GetReadableAV(rule, type, true);
			}
		    else
		    {
				tmp = GetReadableAVAS_NoDetail(type);
		    }
		}
		else if (rule.contains("OPSWATPFW"))
		{
			if (displayDetail == true)
			{
				tmp = GetReadablePFW(rule, type);
			}
		    else
		    {
				tmp = GetReadablePFW_NoDetail(type);
		    }
		}
		else if (rule.contains("PROCESS"))
		{
			if (displayDetail == true)
			{
				tmp = GetReadableAPP(rule, type);
			}
		    else
		    {
				tmp = GetReadableAPP_NoDetail(type);
		    }
		}
		else if (rule.contains("CERTIFICATE"))
		{
			    // Certificate, user-domain and registry rules give "not supported" whether or not
			    // detail is requested.
			    tmp = "not supported";
		}
		else if (rule.contains("DIRECTORY"))
		{
			if (displayDetail == true)
			{
				tmp = GetReadableDIR(rule, type);
			}
		    else
		    {
				tmp = GetReadableDIR_NoDetail(type);
		    }
		}
		else if (rule.contains("EQUIPMENTID"))
		{
			if (displayDetail == true)
			{
				tmp = GetReadableEID(rule, type);
			}
		    else
		    {
				tmp = GetReadableEID_NoDetail(type);
		    }
		}
		else if (rule.contains("FILE"))
		{
			if (displayDetail == true)
			{
				tmp = GetReadableFILE(rule, type);
			}
		    else
		    {
				tmp = GetReadableFILE_NoDetail(type);
		    }
		}
		else if (rule.contains("USERDOMAIN"))
		{
			    tmp = "not supported";
		}
		else if (rule.contains("REGISTRY"))
		{
			    tmp = "not supported";
		}
		else if (rule.contains("OSVERSION"))
		{
			if (displayDetail == true)
			{
				tmp = GetReadableOSVER(rule, type);
			}
		    else
		    {
				tmp = GetReadableOSVER_NoDetail(type);
		    }
		}	
		
		return tmp;
	}
	
}
