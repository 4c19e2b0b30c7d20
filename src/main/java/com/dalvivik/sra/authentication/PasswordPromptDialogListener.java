/*
 * Receives the validated password, or the cancel, with the dialog instance.
 */
package com.dalvivik.sra.authentication;

public interface PasswordPromptDialogListener {
    void onPasswordPromptOk(PasswordPromptDialog passwordPrompt, final String password);
    void onPasswordPromptCancel(PasswordPromptDialog passwordPrompt);
}
