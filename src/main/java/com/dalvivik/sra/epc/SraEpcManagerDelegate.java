/*
 * Callbacks SraEpcManager uses to report finished evaluation, success, failure message, exception
 * or required password change.
 */
package com.dalvivik.sra.epc;

public interface SraEpcManagerDelegate {
	public abstract void onEpcCheckFinished();
    public abstract void onEpcCheckFailed(String errorMsg);
    public abstract void onEpcCheckSuccess();
    public abstract void onEpcCheckException(Exception e);
    public abstract void epcLoginRequiresPasswordChange(boolean userMayChangePassword, String message);
}
