/*
 * Callbacks SraPDAManager uses to report device registration status, completion, user cancel,
 * password change or expiry, and failure statements.
 */
package com.dalvivik.sra.authentication;

public interface SraPDAManagerDelegate {

    void pdaGetRegisterStatus(int status, String info);
    void pdaComplete();
    void pdaUserCanceledAuthentication();
    void pdaLoginRequiresPasswordChange(boolean userMayChangePassword, String responseCookie);
    void pdaPasswordWillExpireSoon(int days, boolean userMayChangePassword);
    void pdaRaiseException(Exception ex);
    void pdaFailed(String statement);
}
