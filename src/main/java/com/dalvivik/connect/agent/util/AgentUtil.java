package com.dalvivik.connect.agent.util;

import com.dalvivik.mobileconnect.logging.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AgentUtil {

	private static final Logger logger = Logger.getInstance();
    private static final String TAG = "AgentUtil";
    private static final String VERSION_REGEX = "\\d+\\.\\d+\\.\\d+(?:[.-]\\d+)?";

    /**
     * Used to return the version tuples for comparison.  The version string is trimmed and split
     * on any of the separators '.', ',' and '-'.  If there are exactly three tokens the string is
     * parsed as is.  Otherwise the tokens are joined again with periods.  Invalid tokens are
     * treated as 0.
     * Example 5.6.7 would return [5,6,7]
     *
     * @param ver Version
     * @return array of version numbers, or null if the version is null or has no tokens
     */
    public static int[] parseVersionString(String ver)
    {
        if (ver == null)
            return null;

        // Remove leading and trailing spaces
        ver = ver.trim();

        String[] strArr = ver.split("[.,\\-]");  // compound statement means .,-

        if (strArr.length == 3)  //Nothing to clean up
        {
            return convertstrTointArr(ver);
        }
        else //Perform cleanup
        {
            StringBuffer cleanVer = new StringBuffer();
            for (int i=0; i < strArr.length; i++)
            {
                if (i != 0) //No period before the first token
                    cleanVer.append(".");

                cleanVer.append(strArr[i]);
            }
            return convertstrTointArr(cleanVer.toString());
        }

    }

    private static int[] convertstrTointArr(String ver)
    {
        ArrayList<String> strArr = new ArrayList<String>();
        StringTokenizer strkr = new StringTokenizer(ver,".",false);

        while (strkr.hasMoreElements()) {
            strArr.add(strkr.nextToken());
        }

        if (strArr.size() > 0)
        {
            String []strs=strArr.toArray(new String[strArr.size()]);
            if (strs != null)
            {
                int[] intArr = new int[strs.length];
                for (int i = 0; i < strs.length; i++)
                {
                    try {
                        intArr[i] = Integer.parseInt(strs[i]);
                    }
                    catch(Exception e)
                    {
                        //This exception means the token is not valid
                        logger.logError(TAG, e);
                        intArr[i] = 0;
                    }
                }
                
                return intArr;
            }
        }
        return null;
    }

    public static int compareVersion(int[] server_ver,int[]client_ver){
        //return 0,equal. 1,server_ver is bigger. -1,client_ver is bigger
        if(server_ver == null || client_ver == null)
            return 0;

        for (int i = 0; i < server_ver.length && i < client_ver.length; i++)
        {
            int server_num = server_ver[i];
            int client_num = client_ver[i];
            if (server_num > client_num) {
                return 1;
            } else if (server_num < client_num)
            {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Reads the first version number found in a file.
     * 
     * @param versionFilePath full path to the file
     * @return a version string, or null if none is found
     */
    public static synchronized String readVersion(String versionFilePath) {
        
        File versionFile = new File(versionFilePath);
        if(!versionFile.exists()){
            return null;
        }
        FileInputStream in = null;
        BufferedReader reader = null;
        try
        {
            in =new FileInputStream(versionFile);
            reader = new BufferedReader(new InputStreamReader(in));
            String line;
            String versionNum = null;
            Pattern versionPattern = Pattern.compile(VERSION_REGEX);
            Matcher mathStr =null ;
            while ((line = reader.readLine())!= null)
            {
                mathStr = versionPattern.matcher(line);
                 if(mathStr.find())
                 {
                     versionNum = mathStr.group();
                    break;
                 }
            }
            return versionNum;
            
        } catch (Exception e)
        {
            logger.logError(TAG, e);
        }finally{

            if (reader != null){
                try
                {
                    reader.close();
                } catch (Exception e)
                {
                }
            }
            if (in != null)
            {
                try
                {
                    in.close();
                } catch (Exception e)
                {
                }
            }
        }
        return null;
    }
}
