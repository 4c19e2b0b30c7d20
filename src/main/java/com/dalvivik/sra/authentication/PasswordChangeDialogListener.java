/*
 * Receives the old and new passwords from a validated change dialog, or its cancel.
 */
package com.dalvivik.sra.authentication;

public interface PasswordChangeDialogListener {
	void onPasswordChange(PasswordChangeDialog passwordPrompt, String oldPassword, String newPassword);
    void onPasswordChangeCancel(PasswordChangeDialog passwordPrompt);
}
