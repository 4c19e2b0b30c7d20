package com.dalvivik.connect.ui;

import java.security.cert.X509Certificate;

/**
 * Receives the user's answer to a certificate warning. syncId is 0 when the dialog was built from
 * CertDetails rather than from an IPC message.
 */
public interface CertDialogListener {
    /**
     * Called when the user presses the 'Accept' button
     *
     * @param syncId identifies specific IPC_CERT_ALERT request from server
     * @param certificate X509 certificate received from server
     */
    void onAcceptCertificate(short syncId, X509Certificate certificate);

    /**
     * Called when the user presses the 'Reject' button
     *
     * @param syncId identifies specific IPC_CERT_ALERT request from server
     * @param certificate X509 certificate received from server
     */
    void onRejectCertificate(short syncId, X509Certificate certificate);

    /**
     * Called when the user presses the 'Accept' button with 'always accept' checked
     *
     * @param syncId identifies specific IPC_CERT_ALERT request from server
     * @param certificate X509 certificate received from server
     */
    void onTrustCertificateAlways(short syncId, X509Certificate certificate);
}
