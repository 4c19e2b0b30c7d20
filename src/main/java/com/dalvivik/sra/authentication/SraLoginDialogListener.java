/*
 * Callbacks the login dialog makes when OK or Cancel is pressed.
 */
package com.dalvivik.sra.authentication;

public interface SraLoginDialogListener {
	
	public void onSraLoginCancel(SraLoginDialog sraLoginDialog);
	
	public void onSraLoginOk (SraLoginDialog sraLoginDialog);
}
