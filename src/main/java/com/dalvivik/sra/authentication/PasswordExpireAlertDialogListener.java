/*
 * Receives the user's yes or no answer from the expiry alert.
 */
package com.dalvivik.sra.authentication;

public interface PasswordExpireAlertDialogListener {
    void onPasswordExpireAlertYes();
    void onPasswordExpireAlertNo();
}
