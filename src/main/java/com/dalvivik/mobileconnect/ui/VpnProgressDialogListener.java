package com.dalvivik.mobileconnect.ui;

/**
 * An interface through which states of a VpnProgressDialog can be
 * communicated to its creator.
 */
public interface VpnProgressDialogListener {

    /**
     * Notify the VpnProgressDialog user has cancelled the connection attempt.
     *
     * @param dialog The cancelled progress dialog.
     */
    void onVpnProgressDialogCancel(VpnProgressDialog dialog);

}
