/*
 * Receives the user's accept or refuse answer to the statement.
 */
package com.dalvivik.sra.authentication;

public interface PDAConfirmDialogListener {
    void onUserAcceptStatement();
    void onUserRefuseStatement();
}
