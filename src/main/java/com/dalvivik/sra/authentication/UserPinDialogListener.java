package com.dalvivik.sra.authentication;

/**
 * Listen for Dialog actions which can be (Login) or (Cancel)
 */
public interface UserPinDialogListener {

	/**
	 * User clicked Login
	 * @param pin credential
	 */
	void onUserPin(UserPinDialog dialog, String pin);

	/**
	 * User clicked Cancel
	 */
	void onUserPinCancel(UserPinDialog dialog);
}
