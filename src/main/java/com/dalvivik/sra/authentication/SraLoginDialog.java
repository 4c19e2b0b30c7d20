/*
 * Collects the server, credentials, domain, client certificate and protocol for a login in a
 * dialog fragment, prefilled from the configuration given to newInstance. When a configuration is
 * present, onCreateView fills the fields and starts a domain fetch through a DomainListManager.
 * That manager's listener fills the domain spinner, shows a certificate prompt that can retry the
 * fetch, or shows an error dialog. Picking a domain switches between the username/password fields
 * and the client certificate row according to that domain's auth flags. OK and Cancel report
 * through SraLoginDialogListener, whose implementer then reads the choices through the public
 * getters.
 */
package com.dalvivik.sra.authentication;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dalvivik.connect.ui.CertDialog;
import com.dalvivik.connect.ui.CertDialogListener;
import com.dalvivik.connect.util.CertDetails;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.mobileconnect.db.CertificateTable;
import com.dalvivik.mobileconnect.exception.NoDomainsFoundException;
import com.dalvivik.mobileconnect.exception.ServerCertException;
import com.dalvivik.mobileconnect.exception.UtmAccessDeniedException;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.sra.ui.SonicDialogFragment;

import java.io.FileNotFoundException;
import java.net.SocketTimeoutException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

public class SraLoginDialog extends SonicDialogFragment {

    /**
     * Log tag for every message this class writes.
     */
    public static final String TAG = "SraLoginActivity";

    /**
     * Held statically and set by newInstance, so every instance of this dialog reads the listener
     * and configuration from the most recent newInstance call.
     */
    private static SraLoginDialogListener mListener;
    private static VPNConfiguration mVpnConfig;

    private EditText mServerEditText;
    private EditText mUsernameEditText;
    private EditText mPasswordEditText;
    private Spinner mDomainSpinner;
    private Button mOkButton;
    private Button mCancelButton;
    private TextView mPasswordTextView;
    private TextView mUsernameTextView;
    /**
     * Both flags start from the configuration. They are overwritten from a fetched domain whenever
     * onFetchDomains matches the saved name or the user picks a domain the manager knows.
     */
    private Boolean mIsCAAuth = false;
    private Boolean mIsSAMLAuth = false;
    /**
     * Alias chosen in the client certificate spinner. Null or the choose-domain entry means no
     * certificate, and onClickOk then deletes the stored certificate rows for this configuration.
     */
    private String mSelectedClientCert = null;
    private LinearLayout clientCertInfo;
    private Spinner clientCertSpinner;
    private LinearLayout protocolInfo;
    private Spinner protocolSpinner;
    /**
     * Seeds the domain spinner before a fetch and is re-selected by name once the fetched list
     * arrives.
     */
    private String mSelectedDomainName;
    private String mSelectedProtocol;

    /**
     * Null until the first fetch; each fetchDomains call cancels the previous manager and replaces
     * it.
     */
    private DomainListManager mDomainListManager;

    CertDialog mCertDialog;

    private static final Logger mLogger = Logger.getInstance();

    /**
     * Stores the listener and configuration in static fields rather than in fragment arguments,
     * then returns a new instance. A null configuration leaves the form empty and starts no domain
     * fetch.
     */
    public static SraLoginDialog newInstance(SraLoginDialogListener listener, VPNConfiguration vpnConfig) {
        mListener = listener;
        mVpnConfig = vpnConfig; // may be null
        return new SraLoginDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sra_login, container, false);

        final MaterialToolbar toolbar = (MaterialToolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.sraLogin);

        mOkButton = (Button) view.findViewById(R.id.okButton);
        mCancelButton = (Button) view.findViewById(R.id.cancelButton);
        mServerEditText = (EditText) view.findViewById(R.id.serverEditText);
        mUsernameEditText = (EditText) view.findViewById(R.id.usernameEditText);
        mPasswordEditText = (EditText) view.findViewById(R.id.passwordEditText);
        mDomainSpinner = (Spinner) view.findViewById(R.id.domainSpinner);
        mDomainSpinner.setOnItemSelectedListener(onDomainSelected);
        mUsernameTextView = (TextView) view.findViewById(R.id.usernameTextView);
        mPasswordTextView = (TextView) view.findViewById(R.id.passwordTextView);

        clientCertInfo = (LinearLayout)view.findViewById(R.id.clientCertInfo);
        clientCertSpinner = (Spinner)view.findViewById(R.id.clientCertSpinner);
        clientCertSpinner.setOnItemSelectedListener(onClientCertSelected);

        protocolInfo = (LinearLayout)view.findViewById(R.id.protocolInfo);
        // The protocol row is always shown, while the client certificate row's visibility follows
        // the selected domain.
        protocolInfo.setVisibility(View.VISIBLE);
        protocolSpinner = (Spinner)view.findViewById(R.id.protocolSpinner);
        protocolSpinner.setOnItemSelectedListener(onProtocolSelected);

        fixPasswordFieldFont(mPasswordEditText);
        if (mVpnConfig != null)
        {
            mServerEditText.setText(mVpnConfig.getHostAddress());
            // With a null key listener the configured server address can't be edited, and the
            // domain fetch below reads that field.
            mServerEditText.setKeyListener(null);
            mUsernameEditText.setText(mVpnConfig.getUsername());
            mPasswordEditText.setText(mVpnConfig.getPassword());
            mSelectedDomainName = mVpnConfig.getDomain();
            mIsCAAuth = mVpnConfig.getIsCAAuth();
            mIsSAMLAuth = mVpnConfig.getIsSAMLAuth();
            mSelectedProtocol = mVpnConfig.getProtocol();
            SetClientCertificateFields();

            // Runs after mSelectedDomainName is restored, so resetAvailableDomains can keep that
            // domain as the first spinner entry while the fetch is pending.
            fetchDomains();
        }
        else
        {
            mLogger.logWarn(TAG, "VPN config null");
        }

        // Runs with or without a configuration; without one, mSelectedProtocol is null and the
        // first protocol entry is chosen.
        setProtocolFields();

        // Runs after the fields are prefilled, so the cursor lands on the first field the user
        // still has to fill.
        focusFirstEmptyField();

        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickOk();
            }
        }
        );

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCancel();
            }
        }
        );

        mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Next on the password keyboard hides the keyboard and opens the domain spinner's
                // list. Returning false leaves the editor's own handling of the action in place.
                switch (actionId)
                {
                    case EditorInfo.IME_ACTION_NEXT:
                        hideVirtualKeyboard();
                        mDomainSpinner.performClick();
                        return false;
                }
                return false;
            }
        }
        );

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The fetch callbacks use this view's spinner and buttons, so a pending fetch is cancelled
        // when the view is torn down.
        if (mDomainListManager != null) {
            mDomainListManager.cancelFetch();
        }
    }

    @Override
    public void onResume() {
        mLogger.logDebug(TAG, "onResume()");
        // With no configuration, the view teardown (which also cancels any fetch) runs here before
        // the normal resume.
        if (mVpnConfig == null) {
            this.onDestroyView();
        }
        super.onResume();

    }

    /**
     * Focuses the server, username or password field, checked in that order, picking the first
     * that is empty or whitespace-only. If all three are filled, focus is left where it is.
     */
    private void focusFirstEmptyField() {
        if (mServerEditText.getText().toString().trim().isEmpty()) {
            mServerEditText.requestFocus();
        } else if (mUsernameEditText.getText().toString().trim().isEmpty()) {
            mUsernameEditText.requestFocus();
        } else if (mPasswordEditText.getText().toString().trim().isEmpty()) {
            mPasswordEditText.requestFocus();
        }
    }

    /**
     * validate returns true for any input, so every OK press hides the keyboard and, when a
     * listener is set, reports success.
     */
    protected void onClickOk() {
        if (validate()) {
            hideVirtualKeyboard();
            if (mListener != null) {
                // remove certificate from vpn config info if client cert selected is empty
                if(mVpnConfig != null && (mSelectedClientCert == null || mSelectedClientCert.equals(getString(R.string.vpnCnfg_choose_domain))))
                {
                    // Deletes every certificate row stored under this configuration's ID, so a
                    // login without a chosen certificate doesn't keep one from earlier.
                    ContentResolver cr = getActivity().getContentResolver();
                    final String selection = "vpnid=?";
                    final String[] args = { Integer.toString(mVpnConfig.getID()) };
                    cr.delete(CertificateTable.CONTENT_URI, '(' + selection + ')', args);
                }
                // The listener receives this dialog and reads the entered values through the
                // getters below.
                mListener.onSraLoginOk(this);
            }
        }
    }

    /**
     * Labels and fields are hidden or shown together, used when a domain's auth type doesn't take
     * a password.
     */
    private void ShowUsernamePasswordFields(Boolean show){
        if(!show){
            mUsernameTextView.setVisibility(View.GONE);
            mUsernameEditText.setVisibility(View.GONE);

            mPasswordTextView.setVisibility(View.GONE);
            mPasswordEditText.setVisibility(View.GONE);
        }
        else{
            mUsernameTextView.setVisibility(View.VISIBLE);
            mUsernameEditText.setVisibility(View.VISIBLE);

            mPasswordTextView.setVisibility(View.VISIBLE);
            mPasswordEditText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Queries the certificate provider for rows whose vpnid equals the given ID and collects each
     * row's alias column. A null cursor yields an empty list.
     */
    private ArrayList<String> getCertificateAliasList(final int vpnID) {
        ArrayList<String> clientCertsList = new ArrayList<>();
        final ContentResolver cr = getActivity().getContentResolver();
        final String selection = "vpnid=?";
        final String sort = "vpnid COLLATE LOCALIZED ASC";
        final String[] args = { Integer.toString(vpnID) };
        final Cursor cursor = cr.query(CertificateTable.CONTENT_URI, CertificateTable.PROJECTION, '(' + selection + ')', args, sort);

        if (cursor != null) {
            // On an empty cursor, moveToFirst leaves it after the last row, so the loop body
            // doesn't run.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                final int i = cursor.getColumnIndex("alias");
                clientCertsList.add(cursor.getString(i));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return clientCertsList;
    }

    /**
     * Fills the client certificate spinner with the stored aliases plus the choose-domain string
     * as the last entry, so the list is never empty. Example: aliases a and b give [a, b,
     * choose-domain], and with no alias picked yet a is selected. With no stored aliases the only
     * entry is choose-domain, which onClickOk treats as no certificate.
     */
    private void SetClientCertificateFields() {
        ArrayList<String> clientCerts = getCertificateAliasList(mVpnConfig.getID());

        // Add bottom entries
        clientCerts.add(getString(R.string.vpnCnfg_choose_domain));

        if (!clientCerts.isEmpty()) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item, clientCerts);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            clientCertSpinner.setAdapter(adapter);
            // If the previously picked alias is no longer listed, the spinner stays on the first
            // entry after setAdapter while mSelectedClientCert keeps the old value.
            if (mSelectedClientCert != null) {
                for (Integer i = 0; i < clientCerts.size(); i++) {
                    if (clientCerts.get(i).equals(mSelectedClientCert)) {
                        // Passing false selects the entry without animating the spinner.
                        clientCertSpinner.setSelection(i, false);
                        break;
                    }
                }
            }
            else {
                mSelectedClientCert = clientCerts.get(0);
                clientCertSpinner.setSelection(0,false);
            }
        }
    }

    private void ShowClientCertificateFields(Boolean show){
        if(!show){
            clientCertInfo.setVisibility(View.GONE);
        }
        else {
            clientCertInfo.setVisibility(View.VISIBLE);
        }
    }

    AdapterView.OnItemSelectedListener onDomainSelected = new AdapterView.OnItemSelectedListener() {

        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Selection callbacks can arrive after the fragment is detached, when getString would
            // throw, so they are ignored then.
            if (!isAdded()) {
                mLogger.logDebug(TAG, "!isAdded()");
                return;
            }
            // always choose default instead of fetching domains
            if (mDomainSpinner.getSelectedItem().equals(getString(R.string.fetching_domains))) {
                // If the fetching placeholder is picked while real entries exist, index 0 is
                // selected instead. With only the placeholder present, it stays selected and
                // becomes mSelectedDomainName.
                if (mDomainSpinner.getCount() > 1) {
                    mDomainSpinner.setSelection(0);
                }
            }

            mSelectedDomainName = (String) mDomainSpinner.getSelectedItem();
            mLogger.logDebug(TAG, "mSelectedDomain = " + mSelectedDomainName);

            // Before any fetch, or when the name isn't among the manager's domains (such as the
            // placeholder), the auth flags and field visibility stay unchanged.
            if (mDomainListManager == null) {
                return;
            }

            DomainWithAuthType domain = mDomainListManager.findDomainByName(mSelectedDomainName);
            if (domain == null) {
                return;
            }

            mIsCAAuth = domain.getIsCAAuth();
            mIsSAMLAuth = domain.getIsSAMLAuth();

            // CA and SAML domains both hide the credentials and show the client certificate row;
            // only domains with neither flag show username and password.
            if(mIsCAAuth){
                ShowUsernamePasswordFields(false);
                ShowClientCertificateFields(true);
            }else if(mIsSAMLAuth){
                ShowUsernamePasswordFields(false);
                ShowClientCertificateFields(true);
            }
            else{
                ShowUsernamePasswordFields(true);
                ShowClientCertificateFields(false);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // do nothing
        }
    };

    AdapterView.OnItemSelectedListener onClientCertSelected = new AdapterView.OnItemSelectedListener() {

        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // Stores either a real alias or the choose-domain entry, and onClickOk treats the
            // latter as no certificate.
            mSelectedClientCert = (String) clientCertSpinner.getSelectedItem();
            mLogger.logDebug(TAG, "selected client cert = " + mSelectedClientCert);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // do nothing
        }
    };

    AdapterView.OnItemSelectedListener onProtocolSelected = new AdapterView.OnItemSelectedListener() {

        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // Stores the label text of one of the three entries from setProtocolFields;
            // getSelectedProtocol returns that label as is.
            mSelectedProtocol = (String) protocolSpinner.getSelectedItem();
            mLogger.logDebug(TAG, "selected protocol = " + mSelectedProtocol);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // do nothing
        }
    };

    /**
     * Hides the keyboard and notifies the listener that the login was cancelled.
     */
    protected void onClickCancel()
    {
        hideVirtualKeyboard();
        if (mListener != null) {
            mListener.onSraLoginCancel(this);
        }
    }

    /**
     * The soft keyboard is hidden through the server field's window token; the call is skipped
     * when the fragment has no activity.
     */
    private void hideVirtualKeyboard() {
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mServerEditText.getWindowToken(), 0);
        }
    }

    /**
     * Called at view creation and again after a server certificate is accepted or trusted. It
     * first loads previously accepted certificates so the new fetch can use them, then resets the
     * spinner to the placeholder state and cancels the previous manager. It then fetches from the
     * trimmed server text, requiring a domain and reporting network errors as failures.
     */
    private void fetchDomains() {
        CertDetails.loadAcceptedCertsFromPersistentStorage(getActivity());
        resetAvailableDomains();

        if (mDomainListManager != null) {
            mDomainListManager.cancelFetch(); // cancel pending fetchs
        }

        mDomainListManager = new DomainListManager(
                domainListManagerListener,
                DomainListManager.DomainRequirement.DOMAIN_REQUIRED,
                DomainListManager.NetworkErrorMode.FAIL_ON_NETWORK_ERROR, getActivity()
        );
        mDomainListManager.fetchDomainsFromServer(mServerEditText.getText().toString().trim());
    }

    /**
     * Builds the interim spinner list: the saved domain, if a real name is set, followed by the
     * fetching placeholder. Example: with saved domain Corp the spinner shows [Corp, placeholder]
     * and OK stays enabled. With no saved domain only the placeholder is shown, and OK stays
     * disabled until onFetchDomains enables it.
     */
    private void resetAvailableDomains() {
        final ArrayList<DomainWithAuthType> availableDomains = new ArrayList<>();

        boolean isResetDomain = true;

        // The choose-domain and fetching placeholder strings count as no saved domain.
        if (mSelectedDomainName != null && !mSelectedDomainName.isEmpty() &&
                !mSelectedDomainName.equals(getString(R.string.vpnCnfg_choose_domain)) &&
                !mSelectedDomainName.equals(getString(R.string.fetching_domains))) {
            // keep current setting, add temporarily
            isResetDomain = false;
            if (mDomainListManager == null) {
                availableDomains.add(new DomainWithAuthType(mSelectedDomainName, false));
            } else {
                // Reuses the manager's object from an earlier fetch when it knows the name, so
                // that entry keeps its fetched auth flags.
                DomainWithAuthType mSelectedDomain = mDomainListManager.findDomainByName(mSelectedDomainName);
                if(mSelectedDomain == null) {
                    availableDomains.add(new DomainWithAuthType(mSelectedDomainName, false));
                } else{
                    availableDomains.add(mSelectedDomain);
                }
            }
        }

        availableDomains.add(new DomainWithAuthType(getString(R.string.fetching_domains), false));
        setAvailableDomains(availableDomains);
        mOkButton.setEnabled(!isResetDomain);
    }

    /**
     * Receives the domain fetch results, updates the domain list and enables the ok button,
     * or shows a certificate or error dialog on failure.
     */
    private final DomainListManagerListener domainListManagerListener
            = new DomainListManagerListener() {

        @Override
        public void onStartFetch(DomainListManager domainListManager) {
            mLogger.logDebug(TAG, "onStartFetch()");
        }

        @Override
        public void onFetchDomainsFailure(DomainListManager domainListManager, Throwable t) {
            mLogger.logDebug(TAG, "onFetchDomainsFailure(" + t + ")");
            // A certificate problem opens a CertDialog. Rejecting cancels the login, while
            // accepting for this server or always trusting it retries the fetch.
            if (t instanceof ServerCertException) {
                final String server = mServerEditText.getText().toString().trim();
                final ServerCertException serverCertException = (ServerCertException)t;
                final CertDetails cert  = serverCertException.getServerCert();

                mLogger.logWarn(TAG, "Certificate warning for '" + serverCertException.getHost() + "': "
                        + serverCertException.getCertErrorMessage() );

                // An earlier CertDialog under the same tag is removed and committed immediately,
                // before the new one is shown under that tag.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("CertDialog");
                if (ft != null && prev != null)
                {
                    ft.remove(prev);
                    ft.commitNow();
                }
                mCertDialog = CertDialog.newInstance(
                        new CertDialogListener() {

                    @Override
                    public void onRejectCertificate(short type, X509Certificate x509) {
                        onClickCancel();
                    }

                    @Override
                    public void onAcceptCertificate(short type, X509Certificate x509) {
                        cert.acceptForServer(server);
                        fetchDomains(); // retry
                    }

                    @Override
                    public void onTrustCertificateAlways(short type, X509Certificate x509) {
                        cert.alwaysTrustForServer(server, getActivity() );
                        fetchDomains(); // retry
                    }
                }, cert, serverCertException.getCertError());

                // show throws IllegalStateException once the fragment manager has saved its state;
                // the prompt is then dropped.
                try {
                    mCertDialog.show(getFragmentManager(),"CertDialog");
                }
                catch (IllegalStateException e) {
                    // dialog can't be shown in the current state
                }
            }
            else {
                final String dialogErrorMsg;
                String errorMsg = t.getLocalizedMessage();
                // Chooses a message by checking the exception text for socket error names first,
                // then its type; the first match wins. Anything else keeps its localized message.
                // Example: an exception whose text contains ECONNREFUSED gets the refused message
                // even if it is also a SocketTimeoutException.
                if (t.toString().contains("ENETUNREACH")) {
                    errorMsg = "Unable to connect to server. The network is unreachable.";
                } else if (t.toString().contains("EHOSTUNREACH")) {
                    errorMsg = "Unable to connect to server. The server is unreachable.";
                } else if (t.toString().contains("ECONNREFUSED")) {
                    errorMsg = "Unable to connect to server. The connection was refused.";
                } else if (t instanceof SocketTimeoutException) {
                    errorMsg = "Unable to connect to server. The server did not respond.";
                } else if (t instanceof UtmAccessDeniedException) {
                    errorMsg = "Access denied - please contact your administrator";
                } else if (t instanceof NoDomainsFoundException|| t instanceof FileNotFoundException) {
                    errorMsg = "The server did not return a valid list of domains.";
                }
                dialogErrorMsg = errorMsg;

                Activity activity = getActivity();
                // The dialog is shown on the UI thread; its OK button cancels the login, and any
                // failure to show it is only logged.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LoginErrorDialog errorDialog = LoginErrorDialog.newInstance(null, dialogErrorMsg, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onClickCancel();
                                }
                            });
                            errorDialog.show(getFragmentManager(), LoginErrorDialog.TAG);
                        }
                        catch (Throwable th) {
                            mLogger.logDebug(TAG,"unable to show login error");
                            mLogger.logError(TAG, th);
                        }
                    }
                });
            }
        }

        @Override
        public void onFetchDomains(DomainListManager domainListManager, ArrayList<DomainWithAuthType> domains) {
            mLogger.logDebug(TAG, "onFetchDomains(" + domains + ")");
            // Results that arrive after the fragment is detached are dropped.
            if (getActivity() == null) {
                mLogger.logDebug(TAG, "getActivity() == null");
                return;
            }

            // The fetched list replaces the placeholder list, and the saved name is matched by
            // exact name. A match copies that domain's auth flags and selects it; with no match
            // the spinner stays on its first entry. OK is enabled either way.
            setAvailableDomains(domains);

            if (mSelectedDomainName != null) {
                // select the same domain if possible
                for (int i =0; i < domains.size() ; i++) {
                    DomainWithAuthType domain = domains.get(i);
                    if (domain.getDomainName().equals(mSelectedDomainName))
                    {
                        mIsCAAuth = domains.get(i).getIsCAAuth();
                        mIsSAMLAuth = domains.get(i).getIsSAMLAuth();
                        mDomainSpinner.setSelection(i,false);
                        break;
                    }
                }
            }
            mOkButton.setEnabled(true);
        }
    };

    /**
     * Alert dialog with a title, a message and one OK button. Title and message travel in the
     * arguments bundle, while the click listener sits in a static field, so the listener from the
     * most recent newInstance call is used.
     */
    public static final class LoginErrorDialog
            extends DialogFragment
    {
        public static final String TAG = "ErrorDialog";

        private static DialogInterface.OnClickListener onClickListener;

        public static LoginErrorDialog newInstance(String title,
                                                  String msg,
                                                  DialogInterface.OnClickListener listener)
        {
            LoginErrorDialog frag = new LoginErrorDialog();

            Bundle args = new Bundle();
            args.putString("title",title);
            args.putString("message",msg);
            frag.setArguments(args);

            onClickListener = listener;
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            String title = getArguments().getString("title");
            String message = getArguments().getString("message");

            return new MaterialAlertDialogBuilder(getActivity())
                    .setIcon(R.drawable.ic_dialog_alert)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.common_ok,onClickListener)
                    .create();
        }
    }

    /**
     * Shows the names of the given domains in the domain spinner.
     */
    private void setAvailableDomains(final ArrayList<DomainWithAuthType> domains) {
        // Builds a fresh adapter on the UI thread from each domain's name only. Auth flags are
        // looked up later by name through mDomainListManager.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
        final ArrayList<String> domainsNames = new ArrayList<String> ();
                for (DomainWithAuthType domain : domains) {
                    domainsNames.add(domain.getDomainName());
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item, domainsNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mDomainSpinner.setAdapter(adapter);
            }});
    }

    /**
     * Returns the raw, untrimmed text.
     */
    public String getUsername() {
        return mUsernameEditText.getText().toString();
    }

    public String getPassword() {
        return mPasswordEditText.getText().toString();
    }

    /**
     * Can hold the fetching placeholder text if that was the only entry when selected.
     */
    public String getDomain() {
        return mSelectedDomainName;
    }

    public Boolean getIsCAAuth(){
        return mIsCAAuth;
    }

    /**
     * Offers three protocol labels with auto first. A null saved protocol selects auto; a saved
     * label matching none of the three is logged and replaced with auto. Either way
     * mSelectedProtocol ends up as one of the three labels.
     */
    private void setProtocolFields() {
        ArrayList<String> protocols = new ArrayList<>();
        protocols.add(getString(R.string.vpnCnfg_vpn_protocol_auto));
        protocols.add(getString(R.string.vpnCnfg_vpn_protocol_wireguard));
        protocols.add(getString(R.string.vpnCnfg_vpn_protocol_sslvpn));

        if (!protocols.isEmpty()) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item, protocols);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            protocolSpinner.setAdapter(adapter);
            if (mSelectedProtocol == null) {
                mSelectedProtocol = protocols.get(0);   // default member
                protocolSpinner.setSelection(0,false);
            }
            else {
                boolean found = false;
                for (Integer i = 0; i < protocols.size(); i++) {
                    if (protocols.get(i).equals(mSelectedProtocol)) {
                        protocolSpinner.setSelection(i, false);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    mLogger.logDebug(TAG,"setProtocolFields: Selection '" + mSelectedProtocol + "' wasn't found; setting to " + protocols.get(0));
                    mSelectedProtocol = protocols.get(0);
                    protocolSpinner.setSelection(0, false);
                }
            }
        }
    }
    public String getSelectedProtocol() {
        return mSelectedProtocol;
    }

    public Boolean getIsSAMLAuth(){
        return mIsSAMLAuth;
    }

    /**
     * Null or the choose-domain entry means no client certificate was chosen.
     */
    public String getmSelectedClientCert() {
        return mSelectedClientCert;
    }

    // all input is accepted
    private boolean validate() {
        return true;
    }
}
