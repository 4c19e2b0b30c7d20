/*
 * Loads a fixed table of token ids and values into a map and answers lookups against it.
 * getInstance builds the single instance lazily, the constructor fills the map through init, and
 * isTokenIDDefined and getInteger read from that map.
 */
package com.dalvivik.connect.i18n;

import java.util.HashMap;

public class I18NResourceManager {

    // ==================================================================================================================================================
    // VARIABLES
    // ==================================================================================================================================================
    private static I18NResourceManager      mInstance   = null;
    /**
     * Keyed by column 0 of each row in I18NConstants.TOKEN_IDS_STRINGS and holding column 1; a
     * later row with a repeated id overwrites the earlier one.
     */
    private HashMap<Object, Object>         mTokens     = null;



    // ==================================================================================================================================================
    // CONSTRUCTORS
    // ==================================================================================================================================================
    private I18NResourceManager() {
        super();
        init();
    }



    // ==================================================================================================================================================
    // PUBLIC METHODS
    // ==================================================================================================================================================
    public static I18NResourceManager getInstance() {
        if (mInstance == null) {
            mInstance = new I18NResourceManager();
        }
        return mInstance;
    }

    /**
     * Public and callable again: each call replaces the map with a fresh one rebuilt from the
     * table.
     */
    public void init() {
        mTokens = new HashMap<>();
        for (int i=0; i<I18NConstants.TOKEN_IDS_STRINGS.length; i++) {
            mTokens.put(I18NConstants.TOKEN_IDS_STRINGS[i][0], I18NConstants.TOKEN_IDS_STRINGS[i][1]);
        }
    }

    /**
     * Null, empty or whitespace-only ids give false without touching the map; any other id is
     * looked up exactly as given, untrimmed.
     */
    public boolean isTokenIDDefined(String pTokenId) {
        if ((pTokenId == null) || (pTokenId.trim().isEmpty()))
            return false;

        return mTokens.containsKey(pTokenId);
    }

    /**
     * The stored value must be an Integer; an undefined id yields null, and unboxing it throws
     * NullPointerException.
     */
    public int getInteger(String pTokenId) {
        return (int) mTokens.get(pTokenId);
    }
}
