/*
 * Shows a non-cancelable security warning for a server certificate and reports the user's choice
 * to a CertDialogListener. One of two newInstance factories copies the certificate fields, error
 * code and sync id into static fields. onCreateDialog then inflates the layout, fills it through
 * inflateCertificateView and restores whether the details section is shown. Button clicks arrive
 * at onClick, which calls one listener method for Accept or for Reject and then dismisses; the
 * show button only toggles the details. Because the data is static, every instance shows whatever
 * the most recent newInstance call stored.
 */
package com.dalvivik.connect.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dalvivik.connect.net.messages.IPC_Cert_Alert_Msg;
import com.dalvivik.connect.util.CertDetails;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.util.CertErrorCodes;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertDialog extends DialogFragment implements View.OnClickListener {
    public static final String TAG = "CertDialog";

    /**
     * Shared by all instances and set only by newInstance; it may be null, in which case Accept
     * and Reject just dismiss the dialog.
     */
    private static CertDialogListener mListener;
    /**
     * Passed unchanged to every listener call; it may be null, for example after a parse failure
     * in the CertDetails factory.
     */
    private static X509Certificate mX509Cert;
    /**
     * Echoed back to the listener so the answer can be matched to its request; 0 when the dialog
     * was built from CertDetails.
     */
    private static short mSyncID;
    /**
     * Looked up in CertErrorCodes to choose the warning text shown at the top.
     */
    private static byte mCertError;
    private static String mSubjectCommonName;
    private static String mSubjectCountryName;
    private static String mSubjectOrgName;
    private static String mSubjectOrgUnitName;
    private static String mIssuerCommonName;
    private static String mIssuerCountryName;
    private static String mIssuerOrgName;
    private static String mIssuerOrgUnitName;
    private static String mSerial;
    private static String mFingerPrint;
    private static String mNotBefore;
    private static String mNotAfter;

    private View mCertDetails;
    private CheckBox mAlwaysAcceptCKB;
    private Button mAcceptButton;
    private Button mRejectButton;
    private Button mShowCertButton;
    /**
     * Per instance rather than static; it is saved under "showCert" so expanded details survive
     * recreation.
     */
    private boolean mIsCertificateDisplayed = false;


    /**
     * Must run before the dialog is shown: the returned fragment carries no arguments and reads
     * everything from the static fields set here, replacing any earlier dialog's values.
     */
    public static CertDialog newInstance(CertDialogListener listener, IPC_Cert_Alert_Msg msg) {
        mListener = listener;
        mSyncID = msg.getSyncID();
        // The double cast keeps only the low 8 bits, so a code of 300 would become 44 and select a
        // different message.
        mCertError = (byte) (int) msg.getCertError();
        mSubjectCommonName = msg.getSubjectCommonName();
        mSubjectCountryName = msg.getSubjectCountryName();
        mSubjectOrgName = msg.getSubjectOrgName();
        mSubjectOrgUnitName = msg.getSubjectOrgUnitName();
        mIssuerCommonName = msg.getIssuerCommonName();
        mIssuerCountryName = msg.getIssuerCountryName();
        mIssuerOrgName = msg.getIssuerOrgName();
        mIssuerOrgUnitName = msg.getIssuerOrgUnitName();
        mSerial = msg.getSerial();
        mFingerPrint = msg.getFingerPrint();
        mNotBefore = msg.getNotBefore();
        mNotAfter = msg.getNotAfter();
        mX509Cert = msg.getX509Cert();
        return new CertDialog();
    }

    /**
     * Variant for certificate details held locally, where the error code is passed separately and
     * the certificate is rebuilt from its DER encoding.
     */
    public static CertDialog newInstance(CertDialogListener listener, CertDetails certDetails, byte certError) {
        mListener = listener;

        // no IPC request is associated with these details
        mSyncID = 0;
        mCertError = certError;
        mSubjectCommonName = certDetails.getSubjectCommonName();
        mSubjectCountryName = certDetails.getSubjectCountryName();
        mSubjectOrgName = certDetails.getSubjectOrgName();
        mSubjectOrgUnitName = certDetails.getSubjectOrgUnitName();
        mIssuerCommonName = certDetails.getIssuerCommonName();
        mIssuerCountryName = certDetails.getIssuerCountryName();
        mIssuerOrgName = certDetails.getIssuerOrgName();
        mIssuerOrgUnitName = certDetails.getIssuerOrgUnitName();
        mSerial = certDetails.getSerial();
        mFingerPrint = certDetails.getFingerPrint();
        mNotBefore = certDetails.getNotBefore();
        mNotAfter = certDetails.getNotAfter();

        // Any parse failure is ignored. mX509Cert is then null.
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X509");
            mX509Cert =
                    (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(certDetails.getDerEncoded()));
        } catch (Exception ignore) {
            mX509Cert = null;
        }

        return new CertDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside touches cannot close the dialog, so the user must answer with
        // Accept or Reject.
        setCancelable(false);

        View certView = getActivity().getLayoutInflater().inflate(R.layout.certdialog, null);

        mCertDetails = certView.findViewById(R.id.cert_details);
        mAlwaysAcceptCKB = certView.findViewById(R.id.alwaysAccept);
        mAcceptButton = certView.findViewById(R.id.acceptButton);
        mAcceptButton.setOnClickListener(this);
        mRejectButton = certView.findViewById(R.id.rejectButton);
        mRejectButton.setOnClickListener(this);
        mShowCertButton = certView.findViewById(R.id.showCertButton);
        mShowCertButton.setOnClickListener(this);

        // Texts are filled before visibility is restored; when the flag stays false, the layout's
        // own default decides whether the details start hidden.
        inflateCertificateView(certView);

        // Saved state takes precedence over the field, which is false on a freshly recreated
        // instance.
        if (savedInstanceState != null) {
            mIsCertificateDisplayed =
                    savedInstanceState.getBoolean("showCert", mIsCertificateDisplayed);
        }

        if (mIsCertificateDisplayed) {
            // restore show details state
            mCertDetails.setVisibility(View.VISIBLE);
            mShowCertButton.setText(R.string.hide_cert);
        }

        // No builder buttons are set; all three buttons live in the inflated layout and are routed
        // to onClick.
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(getActivity());

        return dialogBuilder
                .setCancelable(false)
                .setIcon(R.drawable.ic_dialog_alert)
                .setTitle(R.string.security_warning)
                .setView(certView)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // remember whether the certificate details are shown
        outState.putBoolean("showCert", mIsCertificateDisplayed);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The always-accept box only changes which listener method is called; both methods receive
        // the same sync id and certificate.
        if (id == R.id.acceptButton) {
            if (mListener != null) {
                if (mAlwaysAcceptCKB.isChecked())
                    mListener.onTrustCertificateAlways(mSyncID, mX509Cert);
                else
                    mListener.onAcceptCertificate(mSyncID, mX509Cert);
            }

            // Dismissed even when no listener is set, so the answer is then dropped.
            dismiss();
        } else if (id == R.id.rejectButton) {
            if (mListener != null)
                mListener.onRejectCertificate(mSyncID, mX509Cert);

            dismiss();
        } else if (id == R.id.showCertButton) {
            // show/hide certificate details
            if (mIsCertificateDisplayed) {
                mCertDetails.setVisibility(View.GONE);
                mShowCertButton.setText(R.string.show_cert);
                mIsCertificateDisplayed = false;
            } else {
                mCertDetails.setVisibility(View.VISIBLE);
                mShowCertButton.setText(R.string.hide_cert);
                mIsCertificateDisplayed = true;
            }
        }
    }

    /**
     * Renders the UI for the content of the certificate and a warning message based on
     * the cert_error number received.
     *
     * @param certView to inflate certificate information on.
     */
    public View inflateCertificateView(View certView) {
        // Maps the byte code to a string resource id; a null result means the code has no
        // dedicated message.
        Integer certErrId = CertErrorCodes.getInstance().getErrorInteger(mCertError);

        // display default message when the error code has no message
        if (null == certErrId) {
            certErrId = R.string.certificate_error_default;
        }

        // top level information
        TextView warningTV = certView.findViewById(R.id.warning);
        warningTV.setText(certErrId.intValue());

        // issued to information
        TextView issuedToCommonTV = certView.findViewById(R.id.to_common);
        issuedToCommonTV.setText(mSubjectCommonName);
        TextView issuedToCountryTV = certView.findViewById(R.id.to_country);
        issuedToCountryTV.setText(mSubjectCountryName);
        TextView issuedToOrgNameTV = certView.findViewById(R.id.to_org);
        issuedToOrgNameTV.setText(mSubjectOrgName);
        TextView issuedToOrgUnitTV = certView.findViewById(R.id.to_org_unit);
        issuedToOrgUnitTV.setText(mSubjectOrgUnitName);

        // serial
        TextView certSerial = certView.findViewById(R.id.serial_number);
        certSerial.setText(mSerial);

        // issued by information
        TextView issuedByCommonTV = certView.findViewById(R.id.by_common);
        issuedByCommonTV.setText(mIssuerCommonName);
        TextView issuedByCountryTV = certView.findViewById(R.id.by_country);
        issuedByCountryTV.setText(mIssuerCountryName);
        TextView issuedByOrgTV = certView.findViewById(R.id.by_org);
        issuedByOrgTV.setText(mIssuerOrgName);
        TextView issuedByOrgUnitTV = certView.findViewById(R.id.by_org_unit);
        issuedByOrgUnitTV.setText(mIssuerOrgUnitName);

        // validity window information
        TextView validityIssuedTV = certView.findViewById(R.id.issued_on);
        validityIssuedTV.setText(mNotBefore);
        TextView validityExpiresTV = certView.findViewById(R.id.expires_on);
        validityExpiresTV.setText(mNotAfter);

        // fingerprint
        TextView sha1FingerprintTV = certView.findViewById(R.id.sha_fingerprint);
        sha1FingerprintTV.setText(mFingerPrint);

        // Returns the same view it was given, now filled in.
        return certView;
    }
}
