/*
 * Holds one endpoint-control profile: a name and an ordered vector of literal strings, which
 * SraEpcManager fills when parsing and copies when evaluating.
 */
package com.dalvivik.sra.epc;

import java.util.Vector;

public class SraEpcProfile {
	private Boolean     mInited;
	private String        mName;
	private Vector<String> mAttributes;
	
	public SraEpcProfile() {
		mInited = false;
		mName = null;
		mAttributes = new Vector<String>();
	}
	
    public void setName(String name){
		mName =  name;
	}
	
	public String getName(){
		return mName;
	}
	
	/**
	 * Returns the live vector itself, so changes by callers alter this profile.
	 */
	public Vector<String> getLiterals(){
		return mAttributes;
	}
	
	public void addAttributes(String attri) {
		mAttributes.add(attri);
	}
	
	public Boolean isEmpty() {
	    return mAttributes.isEmpty();
	}
	
	public Boolean isInited() {
		return mInited;
	}
	
	public void setInited() {
		mInited = true;
	}
	
	public void clear() {
		if (mAttributes != null) {
			mAttributes.clear();
		}
	}
	
	public void clearName() {
		mName = null;
	}
}
