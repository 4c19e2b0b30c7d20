/*
 * Drives the screen for creating or editing one VPN connection profile. The activity only places a
 * single fragment in its content area, handing it the profile from the intent (or, for the edit
 * action, the app's current configuration), and sends Back and Up to that fragment. The fragment
 * fills its fields from the profile, contacts the host to learn the appliance type when it is
 * unknown, loads the server's domain list for SMA100 and UTM types, and on save writes the profile
 * row and any client-certificate alias through the content resolver on a background task. Two
 * small dialog fragments report their choice back through the target fragment, and a text watcher
 * on the host field resets everything learned about the server whenever the user edits it.
 */
package com.dalvivik.mobileconnect.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.security.KeyChain;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dalvivik.connect.ui.CertDialog;
import com.dalvivik.connect.ui.CertDialogListener;
import com.dalvivik.connect.util.CertDetails;
import com.dalvivik.mobileconnect.MobileConnectApplication;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.dao.AppState;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.mobileconnect.db.CertificateTable;
import com.dalvivik.mobileconnect.db.VpnProfileTable;
import com.dalvivik.mobileconnect.exception.ServerCertException;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.util.ApplianceTypeChecker;
import com.dalvivik.mobileconnect.util.ApplianceTypeCheckerListener;
import com.dalvivik.mobileconnect.util.KeyStoreHelper;
import com.dalvivik.mobileconnect.util.Util;
import com.dalvivik.sra.authentication.DomainListManager;
import com.dalvivik.sra.authentication.DomainListManagerListener;
import com.dalvivik.sra.authentication.DomainWithAuthType;
import com.dalvivik.workplace.ui.ConfirmDialog;

import java.security.cert.X509Certificate;
import java.util.ArrayList;

/**
 * Host activity whose own state is limited to the localized spinner labels below; all editing,
 * saving and deleting happen in VpnProfileFragment.
 */
public class VpnProfileActivity extends AppCompatActivity {

    /**
     * Shared spinner labels that the fragment compares against by equals(), so they must hold the
     * current locale's text. They are static and assigned in onCreate before the fragment is
     * added, and stay at the last activity's values afterwards.
     */
    public static String CLIENTCERT_CHOOSE_DURING_LOGIN, CLIENTCERT_OTHER, PROTOCOL_AUTO, PROTOCOL_WIREGUARD, PROTOCOL_SSLVPN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from string resources so the placeholder entries the fragment adds to its spinners
        // match what the user sees in the current language.
        CLIENTCERT_CHOOSE_DURING_LOGIN = getString(R.string.vpnCnfg_choose_domain);
        CLIENTCERT_OTHER = getString(R.string.vpnCnfg_choose_certtificate);
        PROTOCOL_AUTO = getString(R.string.vpnCnfg_vpn_protocol_auto);
        PROTOCOL_WIREGUARD = getString(R.string.vpnCnfg_vpn_protocol_wireguard);
        PROTOCOL_SSLVPN = getString(R.string.vpnCnfg_vpn_protocol_sslvpn);

        ActionBar aBar = getSupportActionBar();
        if (null != aBar) {
            aBar.setDisplayHomeAsUpEnabled(true);
            aBar.setDisplayShowHomeEnabled(true);
        }

        // Uses the platform FragmentManager rather than the support one, which the rest of the
        // file also does. A fragment already found in the content area means it was restored after
        // recreation, so no second one is added.
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentById(android.R.id.content);
        if (null == fragment) {
            fragment = new VpnProfileFragment();

            // Args stay null for a brand-new profile, and the fragment then treats
            // mVPNConfiguration as null, which selects the "new profile" branches throughout.
            Bundle args = null;
            VPNConfiguration configuration = getIntent().getParcelableExtra("vpnProfile");
            // Without an explicit profile, the edit action works on the current VPN configuration
            if ((null == configuration) && ("com.dalvivik.mobileconnect.action.EDIT_CONNECTION".equals(getIntent().getAction()))){
                configuration = ((MobileConnectApplication)getApplicationContext()).getAppState().getVpnConfig();
            }
            if (null != configuration) {
                args = new Bundle();
                args.putParcelable("vpnProfile", configuration);
            }

            if (null != args) {
                fragment.setArguments(args);
            }

            // The fragment is attached to android.R.id.content, the same id the Back and Up
            // handlers below look it up by.
            fm.beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is routed to the fragment's save-or-discard prompt instead of closing the screen;
        // only with no fragment does it fall back to the default back behaviour.
        if (item.getItemId() == android.R.id.home) {
            VpnProfileFragment vpnFragment = (VpnProfileFragment)getFragmentManager().findFragmentById(android.R.id.content);
            if (null != vpnFragment) {
                vpnFragment.onBackPressed();
            } else {
                super.onBackPressed();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back is consumed here without calling super, so while the fragment exists the activity
        // is closed only through its confirm dialog, a save or a delete.
        VpnProfileFragment vpnFragment = (VpnProfileFragment)getFragmentManager().findFragmentById(android.R.id.content);
        if (null != vpnFragment) {
            vpnFragment.onBackPressed();
        }
    }

    /**
     * Refreshes the profile name shown on the home screen after a save or delete. The home
     * activity comes from the service manager singleton and may be absent; the tag is the one
     * FragmentPagerAdapter gives the page at position 0, and the name is set only when that page
     * already has a view.
     */
    private void updateProfileName() {
        HomeActivity homeActivity = (HomeActivity)AvVpnServiceManager.getInstance().getHomeActivity();
        if (null != homeActivity) {
            ConnectionFragment connectionFragment = (ConnectionFragment)homeActivity.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
            if ((null != connectionFragment) && (null != connectionFragment.getView())) {
                connectionFragment.setProfileName();
            }
        }
    }

    /**
     * Holds all editing state for one profile. It listens to the appliance type checker, the
     * progress dialog's cancel, the confirm dialog and the KeyChain alias callback, and drives
     * detection, domain fetching and saving from those events.
     */
    public static class VpnProfileFragment extends Fragment implements ApplianceTypeCheckerListener, VpnProgressDialogListener, ConfirmDialog.ConfirmDialogListener, AppState.KeyChainAliasCallbackListener {
        private static final String TAG = "VpnProfileFragment";
        private final Logger mLogger = Logger.getInstance();
        /**
         * Attached only between onResume and onPause; setHostname turns it off around programmatic
         * text changes so that only user edits reset the detected type.
         */
        private final HostnameWatcher onHostnameChanged = new HostnameWatcher();
        private EditText confignameEdit;
        private EditText hostnameEdit;
        private LinearLayout avConfig;
        private EditText realmName;
        private LinearLayout certInfo;
        private CheckBox rememberCreds;
        private Button forgetButton;
        private LinearLayout userInfo;
        private EditText usernameEdit;
        private TextView usernameTextView;
        private EditText passwordEdit;
        private TextView passwordTextView;
        private Spinner domainSpinner;
        private LinearLayout protocolInfo;
        private Spinner protocolSpinner;
        private LinearLayout clientCertInfo;
        private Spinner clientCertSpinner;
        private Button deleteButton;

        /**
         * Null for a new profile. Many branches, such as whether the client-certificate row is
         * shown or whether save inserts or updates, depend on this being null.
         */
        private VPNConfiguration mVPNConfiguration = null;
        /**
         * Stays UNKNOWN until it is read from the profile or set by a detection callback.
         * validateConfiguration saves directly only when it is known and otherwise starts
         * detection, and the value is written as the profile's "type" column.
         */
        private VPNConfiguration.AppType mAppType = VPNConfiguration.AppType.UNKNOWN;
        /**
         * These three fields hold a dialog that could not be shown because the fragment state was
         * already saved; showDialog fills them and onResume shows and clears them, with
         * mPausedDialogLock guarding all three together.
         */
        private boolean showDialogOnResume = false;
        private DialogFragment mPausedDialog = null;
        private String mPausedDialogTag = null;
        private final Object mPausedDialogLock = new Object();
        /**
         * Selected spinner values are kept as strings, not positions, because the spinner adapters
         * are replaced repeatedly and the selection is re-found by text each time.
         */
        private String mSelectedDomainName = null;
        private String mSelectedClientCert = null;
        private String mSelectedProtocol = null;
        private Boolean mIsCAAuth = false;
        private Boolean mIsSAMLAuth = false;
        /**
         * True only when opening an existing profile whose type is still UNKNOWN; detection then
         * runs at once, and on success it fills the fields without saving.
         */
        private Boolean mAutoDetect = false;
        /**
         * May be handed over through AppState so that a detection started by a destroyed instance
         * still reports to the recreated one.
         */
        private ApplianceTypeChecker mApplianceTypeChecker = null;
        private AppState mAppState = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);

            if (null != getArguments()) {
                mVPNConfiguration = (VPNConfiguration)getArguments().getParcelable("vpnProfile");
            }

            mAppState = ((MobileConnectApplication)getActivity().getApplicationContext()).getAppState();
            // Example: an existing profile with type UNKNOWN and a non-null host address gives
            // true; a new profile, a known type or a null host each give false.
            mAutoDetect = (null == mVPNConfiguration) || (mVPNConfiguration.getType() != VPNConfiguration.AppType.UNKNOWN) || (null == mVPNConfiguration.getHostAddress()) ? false : true;

            // A checker parked in AppState by a previous instance's onDestroy is re-pointed at
            // this fragment so its pending result arrives here; only when there is none does
            // auto-detection start a new one.
            mApplianceTypeChecker = mAppState.getApplianceTypeChecker();
            if (null != mApplianceTypeChecker) {
                mApplianceTypeChecker.setListener(VpnProfileFragment.this);
            } else if (mAutoDetect) {
                detectAppliance(mVPNConfiguration.getHostAddress());
            }

            // Registers for the alias chosen in the system certificate picker; cleared again in
            // onDestroy so the callback never reaches a destroyed fragment.
            mAppState.setKeyChainAliasCallbackListener(VpnProfileFragment.this);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.vpn_profile, container, false);
            confignameEdit = (EditText)view.findViewById(R.id.confignameEdit);
            hostnameEdit = (EditText)view.findViewById(R.id.hostnameEdit);
            hostnameEdit.setOnEditorActionListener(onHostnameEditorAction);

            avConfig = (LinearLayout)view.findViewById(R.id.avConfig);
            realmName = (EditText)view.findViewById(R.id.realmName);

            certInfo = (LinearLayout)view.findViewById(R.id.certInfo);

            rememberCreds = (CheckBox)view.findViewById(R.id.rememberCreds);

            forgetButton = (Button)view.findViewById(R.id.forgetButton);
            forgetButton.setOnClickListener(forgetButtonClick);

            userInfo = (LinearLayout)view.findViewById(R.id.userInfo);

            usernameTextView = (TextView)view.findViewById(R.id.usernameTextView);
            usernameEdit = (EditText)view.findViewById(R.id.usernameEditText);

            passwordTextView = (TextView)view.findViewById(R.id.passwordTextView);
            passwordEdit = (EditText)view.findViewById(R.id.passwordEditText);

            domainSpinner = (Spinner)view.findViewById(R.id.domainSpinner);
            domainSpinner.setOnItemSelectedListener(onDomainSelected);
            protocolInfo = (LinearLayout)view.findViewById(R.id.protocolInfo);
            // The protocol row is made visible for every profile here, but its spinner is filled
            // only on the SMA100 and UTM paths through setProtocolFields.
            protocolInfo.setVisibility(View.VISIBLE);
            protocolSpinner = (Spinner)view.findViewById(R.id.protocolSpinner);

            // The same listener handles touch and selection so that only selections following a
            // real touch are acted on; selections caused by setAdapter or setSelection are
            // ignored.
            ProtocolSpinnerInteractionListener protocolSpinnerInteractionListener = new ProtocolSpinnerInteractionListener();
            protocolSpinner.setOnTouchListener(protocolSpinnerInteractionListener);
            protocolSpinner.setOnItemSelectedListener(protocolSpinnerInteractionListener);

            clientCertInfo = (LinearLayout)view.findViewById(R.id.clientCertInfo);
            clientCertSpinner = (Spinner)view.findViewById(R.id.clientCertSpinner);

            SpinnerInteractionListener spinnerInteractionListener = new SpinnerInteractionListener();
            clientCertSpinner.setOnTouchListener(spinnerInteractionListener);
            clientCertSpinner.setOnItemSelectedListener(spinnerInteractionListener);

            deleteButton = (Button)view.findViewById(R.id.deleteButton);
            deleteButton.setOnClickListener(deleteButtonClick);

            // Existing profile: switch the title to edit mode and fill the fields for its stored
            // type.
            if (null != mVPNConfiguration) {
                ActionBar aBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
                if (null != aBar) {
                    aBar.setTitle(R.string.connection_edit_header);
                }

                mAppType = mVPNConfiguration.getType();
                confignameEdit.setText(mVPNConfiguration.getDisplayName());
                setHostname(mVPNConfiguration.getHostAddress());

                // SMA1000: the saved-credentials section is shown only when a non-blank login
                // group is stored, and stored certificate aliases are listed as read-only rows
                // rather than in the spinner.
                if (mAppType == VPNConfiguration.AppType.SMA1000) {
                    String loginGroup = mVPNConfiguration.getLoginGroup();
                    if (null != loginGroup && !loginGroup.trim().isEmpty()) {
                        realmName.setText(loginGroup);
                        rememberCreds.setChecked(mVPNConfiguration.isRememberCreds());
                        rememberCreds.setEnabled(mVPNConfiguration.isOptionalCreds());
                        avConfig.setVisibility(View.VISIBLE);
                    }

                    ArrayList<String> certificateAliasList = getCertificateAliasList(mVPNConfiguration.getID());
                    for (String alias : certificateAliasList) {
                        View certListItem = inflater.inflate(R.layout.list_item_cert, container, false);
                        ((TextView)certListItem.findViewById(R.id.certName)).setText(alias);
                        certInfo.addView(certListItem);
                    }

                    // With one alias the singular label stays; with two or more it switches to the
                    // plural string.
                    if (0 < certificateAliasList.size()) {
                        certInfo.setVisibility(View.VISIBLE);

                        if (1 < certificateAliasList.size()) {
                            ((TextView)view.findViewById(R.id.certLabel)).setText(R.string.vpnCnfg_certificates);
                        }
                    }
                } else if ((mAppType == VPNConfiguration.AppType.SMA100) || (mAppType == VPNConfiguration.AppType.UTM)) {
                    usernameEdit.setText(mVPNConfiguration.getUsername());
                    passwordEdit.setText(mVPNConfiguration.getPassword());
                    mSelectedDomainName = mVPNConfiguration.getDomain();
                    mIsCAAuth = mVPNConfiguration.getIsCAAuth();
                    mIsSAMLAuth = mVPNConfiguration.getIsSAMLAuth();
                    mSelectedProtocol = mVPNConfiguration.getProtocol();
                    // Built before the domain fetch so the certificate spinner already has entries
                    // when a domain callback decides whether its row is visible.
                    SetClientCertificateFields();
                    userInfo.setVisibility(View.VISIBLE);
                    ShowUsernamePasswordFields(!(mIsCAAuth || mIsSAMLAuth));
                    fetchDomains();
                    setProtocolFields();
                    // SMA100 always shows the certificate row here; for UTM it appears only when a
                    // domain selection or fetched domain result turns it on.
                    if (mAppType == VPNConfiguration.AppType.SMA100) {
                        ShowClientCertificateFields(true);
                    }
                }

                // User-created profiles may be deleted and have their saved credentials cleared;
                // admin-provided ones keep an uneditable name and host, and the soft keyboard
                // starts hidden.
                if (mVPNConfiguration.getConfigType() == VPNConfiguration.ConfigType.USER) {
                    forgetButton.setEnabled(true);
                    deleteButton.setVisibility(View.VISIBLE);
                } else if (mVPNConfiguration.getConfigType() == VPNConfiguration.ConfigType.ADMIN) {
                    confignameEdit.setEnabled(false);
                    hostnameEdit.setEnabled(false);
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                }
            }

            // Next on the password field hides the keyboard and opens the domain spinner;
            // returning false still lets the default editor action run.
            passwordEdit.setOnEditorActionListener(new OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT ) {
                        hideKeyboard();
                        domainSpinner.performClick();
                    }
                    return false;
                }
            });

            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Restores the edit state after recreation, falling back to what onCreateView just
            // filled in. Null selections were saved as "", so they come back as "" rather than
            // null; for example a restored "" certificate matches no spinner entry and
            // SetClientCertificateFields falls back to index 0.
            if (null != savedInstanceState) {
                mAppType = (VPNConfiguration.AppType)savedInstanceState.getSerializable("appType");
                confignameEdit.setText(savedInstanceState.getString("configname", confignameEdit.getText().toString()));
                // setHostname keeps the restore from counting as a user edit that would clear the
                // detected type.
                setHostname(savedInstanceState.getString("hostname", hostnameEdit.getText().toString()));
                realmName.setText(savedInstanceState.getString("realmname", realmName.getText().toString()));
                usernameEdit.setText(savedInstanceState.getString("username", usernameEdit.getText().toString()));
                passwordEdit.setText(savedInstanceState.getString("password", passwordEdit.getText().toString()));
                mSelectedDomainName = savedInstanceState.getString("domain", mSelectedDomainName);
                mSelectedClientCert = savedInstanceState.getString("clientcert", mSelectedClientCert);
                mSelectedProtocol = savedInstanceState.getString("protocol", mSelectedProtocol);
            }

            // Final visibility pass per type; for SMA100 and UTM the certificate spinner and
            // domain list are rebuilt from the possibly restored selections, which repeats the
            // fetch already started in onCreateView.
            if (mAppType == VPNConfiguration.AppType.SMA1000) {
                userInfo.setVisibility(View.GONE);
            } else if ((mAppType == VPNConfiguration.AppType.SMA100)
                    || (mAppType == VPNConfiguration.AppType.UTM)) {
                SetClientCertificateFields();
                fetchDomains();
                avConfig.setVisibility(View.GONE);
                userInfo.setVisibility(View.VISIBLE);
            } else {
                avConfig.setVisibility(View.GONE);
                userInfo.setVisibility(View.GONE);
            }
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.save_menu, menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Save validates first; detection or the save task follow from there. Other items
            // return false so the activity's own handler sees them, including Up.
            if (item.getItemId() == R.id.saveOption) {
                validateConfiguration();
                return true;
            }

            return false;
        }

        @Override
        public void onResume() {
            super.onResume();

            // Added here rather than in onCreateView so the restores above happen while no watcher
            // is listening.
            hostnameEdit.addTextChangedListener(onHostnameChanged);

            // A dialog that failed to show while the fragment was paused is shown once now, and
            // the flag is cleared so it is not shown again on the next resume.
            synchronized (mPausedDialogLock) {
                if (showDialogOnResume && (null != mPausedDialog)) {
                    mPausedDialog.show(getFragmentManager(), mPausedDialogTag);
                    showDialogOnResume = false;
                }
            }
        }

        @Override
        public void onPause() {
            super.onPause();

            hostnameEdit.removeTextChangedListener(onHostnameChanged);
        }

        @Override
        public void onStop() {
            super.onStop();

            // Stops any domain fetch still running when the screen is no longer visible;
            // fetchDomains starts a new one when needed.
            cancelDomainListFetch();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // A detection still in progress is parked in AppState for the next instance to pick up
            // in onCreate, and its listener is cleared so results do not reach this destroyed
            // fragment.
            if(null != mApplianceTypeChecker){
                mAppState.setApplianceTypeChecker(mApplianceTypeChecker);
                mApplianceTypeChecker.setListener(null);
            }

            mAppState.setKeyChainAliasCallbackListener(null);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Null selections are stored as "" here, which is what onActivityCreated later reads
            // back.
            outState.putSerializable("appType", mAppType);
            outState.putString("configname", confignameEdit.getText().toString());
            outState.putString("hostname", hostnameEdit.getText().toString());
            outState.putString("realmname", realmName.getText().toString());
            outState.putString("username", usernameEdit.getText().toString());
            outState.putString("password", passwordEdit.getText().toString());
            outState.putString("domain", null == mSelectedDomainName ? "" : mSelectedDomainName);
            outState.putString("clientcert", null == mSelectedClientCert ? "" : mSelectedClientCert);
            outState.putString("protocol", null == mSelectedProtocol ? "" : mSelectedProtocol);
        }

        /**
         * Hiding also clears the text because saveConfiguration reads both fields regardless of
         * visibility, so CA or SAML domains are saved with an empty username and password.
         */
        private void ShowUsernamePasswordFields(boolean bEnable) {
            if (!bEnable) {
                usernameTextView.setVisibility(View.GONE);
                usernameEdit.setVisibility(View.GONE);
                passwordTextView.setVisibility(View.GONE);
                passwordEdit.setVisibility(View.GONE);
                usernameEdit.setText("");
                passwordEdit.setText("");
            } else {
                usernameTextView.setVisibility(View.VISIBLE);
                usernameEdit.setVisibility(View.VISIBLE);
                passwordTextView.setVisibility(View.VISIBLE);
                passwordEdit.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Stores the chosen domain in the field and in the in-memory profile, then looks up its
         * auth type. CA or SAML hides the credentials and shows the certificate row; plain auth
         * shows credentials and shows the certificate row only for an existing profile. A name the
         * manager does not know, such as the placeholder, or a missing manager leaves the fields
         * as they were.
         */
        OnItemSelectedListener onDomainSelected = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View container, int position, long id) {
                mSelectedDomainName = (String)domainSpinner.getSelectedItem();
                mLogger.logDebug(TAG, "mSelectedDomainName = " + mSelectedDomainName);
                if (null != mVPNConfiguration) {
                    mVPNConfiguration.setDomain(mSelectedDomainName);
                }

                if ((null != mDomainListManager)) {
                    DomainWithAuthType selectedDomain = mDomainListManager.findDomainByName(mSelectedDomainName);
                    if (null != selectedDomain) {
                        mIsCAAuth = selectedDomain.getIsCAAuth();
                        mIsSAMLAuth = selectedDomain.getIsSAMLAuth();
                        if (mIsCAAuth) {
                            ShowUsernamePasswordFields(false);
                            ShowClientCertificateFields(true);
                        } else if (mIsSAMLAuth) {
                            ShowUsernamePasswordFields(false);
                            ShowClientCertificateFields(true);
                        } else {
                            ShowUsernamePasswordFields(true);
                            if (null == mVPNConfiguration) {
                                ShowClientCertificateFields(false);
                            } else {
                                ShowClientCertificateFields(true);
                            }
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        /**
         * Touch sets userSelect, so onItemSelected reacts only to user choices. Picking the "other
         * certificate" entry opens the system picker and leaves the flag set; any other entry
         * becomes the selection and clears it.
         */
        private class SpinnerInteractionListener implements OnItemSelectedListener, OnTouchListener {
            boolean userSelect = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                userSelect = true;
                return false;
            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!userSelect) {
                    return;
                }
                // The picker's result comes back through AppState to updateClientCertificate,
                // which rebuilds this spinner with the chosen alias.
                if (CLIENTCERT_OTHER.equals(clientCertSpinner.getSelectedItem())) {
                    showSystemCertPrompt();
                } else {
                    mSelectedClientCert = (String)clientCertSpinner.getSelectedItem();
                    mLogger.logDebug(TAG, "selected client cert = " + mSelectedClientCert);
                    userSelect = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        }

        /**
         * Same touch-gated pattern as the certificate spinner: only a user pick changes
         * mSelectedProtocol, after which the flag is cleared.
         */
        private class ProtocolSpinnerInteractionListener implements OnItemSelectedListener, OnTouchListener {
            boolean userSelect = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                userSelect = true;
                return false;
            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!userSelect) {
                    return;
                }
                mSelectedProtocol = (String) protocolSpinner.getSelectedItem();

                mLogger.logDebug(TAG, "selected client cert = " + mSelectedProtocol);
                userSelect = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        }


        /**
         * Builds the certificate spinner from the stored aliases, then the current selection if it
         * is a real alias not yet listed, then the two placeholder entries. Example: stored ["a"]
         * with selection "b" gives ["a", "b", choose-during-login, other] and index 1 is selected.
         * A new profile with no selection gives just the two placeholders, and
         * choose-during-login, at index 0, becomes the selection.
         */
        private void SetClientCertificateFields() {
            ArrayList<String> certificateAliasList = null;

            if (null == mVPNConfiguration) {
                certificateAliasList = new ArrayList<String>();
            } else {
                certificateAliasList = getCertificateAliasList(mVPNConfiguration.getID());
            }

            if(!TextUtils.isEmpty(mSelectedClientCert) && !CLIENTCERT_CHOOSE_DURING_LOGIN.equals(mSelectedClientCert) &&
                    !CLIENTCERT_OTHER.equals(mSelectedClientCert) && !certificateAliasList.contains(mSelectedClientCert)) {
                certificateAliasList.add(mSelectedClientCert);
            }

            certificateAliasList.add(CLIENTCERT_CHOOSE_DURING_LOGIN);
            certificateAliasList.add(CLIENTCERT_OTHER);

            if (0 < certificateAliasList.size()) {
                ArrayAdapter<String> aa = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, certificateAliasList);
                aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                clientCertSpinner.setAdapter(aa);

                // A null selection takes the first entry; a selection that is present is selected
                // without animation and the method returns early.
                if (null == mSelectedClientCert) {
                    mSelectedClientCert = certificateAliasList.get(0);
                    clientCertSpinner.setSelection(0, false);
                } else {
                    for (Integer index = 0; index < certificateAliasList.size(); ++index) {
                        if (certificateAliasList.get(index).equals(mSelectedClientCert)) {
                            clientCertSpinner.setSelection(index, false);
                            return;
                        }
                    }

                    /* if selection wasn't found */
                    mLogger.logDebug(TAG, "SetClientCertificateFields: Selection '" + mSelectedClientCert + "' wasn't found; setting to " + certificateAliasList.get(0));
                    mSelectedClientCert = certificateAliasList.get(0);
                    clientCertSpinner.setSelection(0, false);
                }
            }
        }

        /**
         * The protocol choices are a fixed three-item list in the order auto, WireGuard, SSL VPN.
         * A stored protocol that matches none of them, such as "" after a restore, is replaced by
         * the first entry, auto.
         */
        private void setProtocolFields() {
            ArrayList<String> protocolList = new ArrayList<String>();
            protocolList.add(PROTOCOL_AUTO);
            protocolList.add(PROTOCOL_WIREGUARD);
            protocolList.add(PROTOCOL_SSLVPN);

            if (0 < protocolList.size()) {
                ArrayAdapter<String> aa = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, protocolList);
                aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                protocolSpinner.setAdapter(aa);

                if (null == mSelectedProtocol) {
                    mSelectedProtocol = protocolList.get(0);
                    protocolSpinner.setSelection(0, false);
                } else {
                    for (Integer index = 0; index < protocolList.size(); ++index) {
                        if (protocolList.get(index).equals(mSelectedProtocol)) {
                            protocolSpinner.setSelection(index, false);
                            return;
                        }
                    }

                    /* if selection wasn't found */
                    mLogger.logDebug(TAG, "setProtocolFields: Selection '" + mSelectedProtocol + "' wasn't found; setting to " + protocolList.get(0));
                    mSelectedProtocol = protocolList.get(0);
                    protocolSpinner.setSelection(0, false);
                }
            }
        }

        private void ShowClientCertificateFields(boolean bEnable) {
            if (!bEnable) {
                clientCertInfo.setVisibility(View.GONE);
            } else {
                clientCertInfo.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Called with the alias picked in the system certificate picker; a null alias, which the
         * KeyChain callback passes when nothing is picked, keeps the previous selection. The
         * spinner is rebuilt on the UI thread in both cases, so the entry list reflects the
         * current selection again.
         */
        @Override
        public void updateClientCertificate(String Alias) {
            if(null != Alias){
                mLogger.logDebug(TAG, "user selected client cert from system prompt: " + Alias);
                mSelectedClientCert = Alias;
            }

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    SetClientCertificateFields();
                }
            });
        }

        private void showSystemCertPrompt() {
            // No key types or issuers are filtered; the host text is passed as the requesting
            // host, -1 as no port and null as no preselected alias.
            KeyChain.choosePrivateKeyAlias(getActivity(), mAppState.new MCKeyChainAliasCallback(), null, null, hostnameEdit.getText().toString(), -1, null);
        }

        /**
         * Returns the aliases stored for one profile id in the certificate table; a null cursor
         * yields an empty list, and the cursor is closed after reading.
         */
        private ArrayList<String> getCertificateAliasList(int ProfileID) {
            // query cert list
            ArrayList<String> certificateAliasList = new ArrayList<String>();
            Cursor cursor = getActivity().getContentResolver().query(CertificateTable.CONTENT_URI, CertificateTable.PROJECTION, "(vpnid=?)", new String[] {Integer.toString(ProfileID)}, "vpnid COLLATE LOCALIZED ASC");

            if (null != cursor) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    certificateAliasList.add(cursor.getString(cursor.getColumnIndex("alias")));
                }
                cursor.close();
            }

            return certificateAliasList;
        }

        private void hideKeyboard() {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Any view in the window supplies the token; the name field is used because it is
            // always present.
            imm.hideSoftInputFromWindow(confignameEdit.getApplicationWindowToken(), 0);
        }

        /**
         * Opens the soft keyboard on a view by sending it a synthetic tap, a down and an up event
         * at (0,0), after a 500 ms delay so the view is laid out and focused first.
         */
        private void showKeyboard(final View view) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN , 0, 0, 0));
                    view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                }
            }, 500);
        }

        private final OnEditorActionListener onHostnameEditorAction = new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Done always validates. Next validates only when neither the credentials nor the
                // saved-credentials section is visible, i.e. the host is the last field; otherwise
                // the focus moves on. Returning false keeps the default action.
                if ((actionId == EditorInfo.IME_ACTION_DONE) || ((actionId == EditorInfo.IME_ACTION_NEXT) && (userInfo.getVisibility() != View.VISIBLE) && (avConfig.getVisibility() != View.VISIBLE))){
                    validateConfiguration();
                }

                return false;
            }
        };

        /**
         * Clears the realm field and hides its section. Hiding it also makes an SMA1000 save blank
         * every stored credential and clear cookies. The in-memory profile drops its credentials
         * and auto-credential type so the update writes NEVER.
         */
        final private View.OnClickListener forgetButtonClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                realmName.setText("");
                avConfig.setVisibility(View.GONE);
                if (null != mVPNConfiguration) {
                    mVPNConfiguration.setLoginGroup(null);
                    mVPNConfiguration.setUsername(null);
                    mVPNConfiguration.setPassword(null);
                    mVPNConfiguration.setDomain(null);
                    mVPNConfiguration.setUsername2(null);
                    mVPNConfiguration.setPassword2(null);
                    mVPNConfiguration.setDomain2(null);
                    mVPNConfiguration.setAutoCredType(VPNConfiguration.CredentialType.NEVER.value());
                }
            }
        };

        /**
         * Starts server type detection with a progress dialog whose cancel reaches
         * onVpnProgressDialogCancel. The result comes back through one of the onDetect or
         * onCouldNotReach callbacks. An IllegalArgumentException from the checker, for an unusable
         * host, drops the checker and shows an address error instead.
         */
        private void detectAppliance(String hostname){
            VpnProgressDialog progressDialog = VpnProgressDialog.newInstance(getString(R.string.vpnCnfg_detecting), VpnProfileFragment.this);
            progressDialog.show(getFragmentManager(), "VpnProgressDialog");
            mApplianceTypeChecker = new ApplianceTypeChecker(VpnProfileFragment.this);
            try {
                mApplianceTypeChecker.checkApplianceTypeForServer(hostname, true);
            } catch (IllegalArgumentException e) {
                mApplianceTypeChecker = null;
                progressDialog.dismiss();
                Toast.makeText(getActivity(), R.string.vpnCnfg_errorAddress, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Checks the trimmed name and the sanitized host: a blank name, or a blank host or one
         * containing a space, shows an error and focuses that field. Otherwise a known type saves
         * at once and an unknown type starts detection, whose result then saves or reveals more
         * fields.
         */
        private void validateConfiguration() {
            String profileName = confignameEdit.getText().toString().trim();

            sanitizeServerField();
            String hostname = hostnameEdit.getText().toString().trim();

            if(profileName.isEmpty()){
                Toast.makeText(getActivity(), R.string.vpnCnfg_errorName, Toast.LENGTH_SHORT).show();
                confignameEdit.requestFocus();
            } else if(hostname.isEmpty() || hostname.contains(" ")){
                Toast.makeText(getActivity(), R.string.vpnCnfg_errorAddress, Toast.LENGTH_SHORT).show();
                hostnameEdit.requestFocus();
            } else {
                hideKeyboard();
                if(mAppType != VPNConfiguration.AppType.UNKNOWN){
                    saveConfiguration();
                } else {
                    detectAppliance(hostname);
                }
            }

        }

        private void sanitizeServerField() {
            String hostname = hostnameEdit.getText().toString().trim();
            hostname = hostname.toLowerCase(); // hostname should be lowercase
            hostname = hostname.replaceFirst(".*://", ""); // strip any scheme
            hostname = hostname.replaceFirst(".*@", ""); // strip any credentials
            hostname = hostname.replaceFirst("/.*", ""); // strip the optional path and whatever
            setHostname(hostname);
        }

        /**
         * Disabling the watcher around setText keeps programmatic updates from resetting the type,
         * credentials and selections as a user edit would.
         */
        private void setHostname(String hostname) {
            onHostnameChanged.setEnabled(false);
            hostnameEdit.setText(hostname);
            onHostnameChanged.setEnabled(true);
        }

        /**
         * Created lazily by fetchDomains and reused for later fetches; onDomainSelected and
         * resetAvailableDomains look domains up in it by name.
         */
        private DomainListManager mDomainListManager;
        private final DomainListManagerListener domainListManagerListener = new DomainListManagerListener() {
            @Override
            public void onStartFetch(DomainListManager manager) {
                mLogger.logDebug(TAG, "onStartFetch()");
            }

            // A server-certificate error shows the certificate dialog. Rejecting puts the
            // placeholder into mSelectedDomainName, while accepting once or trusting always
            // records the decision and retries the fetch. Any other failure rebuilds the spinner
            // from the saved selection alone.
            @Override
            public void onFetchDomainsFailure(DomainListManager manager, Throwable throwable) {
                mLogger.logDebug(TAG, "onFetchDomainsFailure(" + throwable + ")");
                if (throwable instanceof ServerCertException) {
                    final String server = hostnameEdit.getText().toString().trim();
                    ServerCertException sce = (ServerCertException)throwable;
                    final CertDetails cert = sce.getServerCert();
                    mLogger.logWarn(TAG, "Certificate warning for '" + server + "': " + sce.getCertErrorMessage());
                    CertDialogListener certDialogListener = new CertDialogListener() {
                        @Override
                        public void onRejectCertificate(short result_key, X509Certificate certificate) {
                            mSelectedDomainName = getString(R.string.vpnCnfg_choose_domain);
                        }
                        @Override
                        public void onAcceptCertificate(short result_key, X509Certificate certificate) {
                            cert.acceptForServer(server);
                            fetchDomains();
                        }
                        @Override
                        public void onTrustCertificateAlways(short result_key, X509Certificate certificate) {
                            cert.alwaysTrustForServer(server, getActivity());
                            fetchDomains();
                        }
                    };
                    CertDialog.newInstance(certDialogListener, cert, sce.getCertError()).show(getFragmentManager(), "CertDialog");
                } else {
                    resetAvailableDomains();
                }
            }

            @Override
            public void onFetchDomains(DomainListManager manager, ArrayList<DomainWithAuthType> domains) {
                mLogger.logDebug(TAG, "onFetchDomains(" + domains + ")");
                setAvailableDomains(domains); 
                if ((null == mVPNConfiguration) ||
                    (mVPNConfiguration.getType() == VPNConfiguration.AppType.SMA1000)) {
                    mSelectedDomainName = domains.get(0).getDomainName(); /* select the first available domain as default */
                }
                for (int i=0 ; i<domains.size(); i++) {  /* select domain that matches the saved domain name */
                   DomainWithAuthType domain = domains.get(i);
                   if (domain.getDomainName().equals(mSelectedDomainName)) {
                       domainSpinner.setSelection(i, false);
                       mIsCAAuth = domain.getIsCAAuth();
                       mIsSAMLAuth = domain.getIsSAMLAuth();
                       if (mIsCAAuth) {
                           ShowUsernamePasswordFields(false);
                           ShowClientCertificateFields(true);
                       } else if (mIsSAMLAuth) {
                           ShowUsernamePasswordFields(false);
                           ShowClientCertificateFields(true);
                      } else {
                           ShowUsernamePasswordFields(true);
                           if (null == mVPNConfiguration) {
                               ShowClientCertificateFields(false);
                           } else {
                               ShowClientCertificateFields(true);
                           }
                       }
                       break;
                   }
                }
            }
        };

        /**
         * Accepted certificates are loaded first so the fetch respects earlier accept decisions.
         * The spinner is reset to the saved selection while the request runs, and the request goes
         * to the trimmed host text.
         */
        private void fetchDomains() {
            CertDetails.loadAcceptedCertsFromPersistentStorage(getActivity());
            resetAvailableDomains();
            if (null == mDomainListManager) {
                mDomainListManager = new DomainListManager(domainListManagerListener, DomainListManager.DomainRequirement.DOMAIN_OPTIONAL, DomainListManager.NetworkErrorMode.RETRY_ON_NETWORK_ERROR, getActivity());
            }
            String url = hostnameEdit.getText().toString().trim();
            mDomainListManager.fetchDomainsFromServer(url);
        }

        /**
         * Any running domain fetch is cancelled and the host sanitized before the field values are
         * read into finals on the UI thread for the background task. A null domain or the
         * choose-domain placeholder is saved as "".
         */
        private void saveConfiguration() {
            cancelDomainListFetch();

            sanitizeServerField();

            final String profileName = confignameEdit.getText().toString().trim();
            final String hostname = hostnameEdit.getText().toString().trim();
            final String username = usernameEdit.getText().toString().trim();
            final String password = passwordEdit.getText().toString();
            final String domainName = (null == mSelectedDomainName) || mSelectedDomainName.equals(getString(R.string.vpnCnfg_choose_domain)) ? "" : mSelectedDomainName.trim();

            AsyncTask<Void, Void, Boolean> saveTask = new AsyncTask<Void, Void, Boolean>(){
                @Override
                protected void onPreExecute(){
                    VpnProgressDialog dialog = VpnProgressDialog.newInstance(getString(R.string.vpnCnfg_saving), null);
                    // Goes through showDialog so that, if the fragment is paused, the dialog is
                    // kept and shown on resume.
                    showDialog(dialog, "VpnProgressDialog");
                }

                @Override
                protected Boolean doInBackground(Void... arg0) {
                    boolean saved = false;
                    Activity activity = getActivity();
                    if(null == activity){
                        mLogger.logDebug(TAG, "getActivity() == null");
                    } else {
                        ContentResolver resolver = getActivity().getContentResolver();
                        KeyStoreHelper keystore = KeyStoreHelper.getInstance();
                        boolean duplicate = false;

                        // The duplicate-name check runs only for a new profile or a renamed one,
                        // so saving an existing profile under its own name does not clash with
                        // itself.
                        if ((null == mVPNConfiguration) || (!mVPNConfiguration.getDisplayName().equals(profileName))) {
                            Cursor cursor = resolver.query(VpnProfileTable.CONTENT_URI, VpnProfileTable.PROJECTION, "(name=?)", new String[] { profileName }, null);
                            if (null != cursor) {
                                cursor.moveToFirst();
                                duplicate = cursor.getCount() > 0;
                                cursor.close();
                            }
                        }

                        if(!duplicate){
                            ContentValues values = new ContentValues();

                            values.put("type", mAppType.value());
                            values.put("name", profileName);
                            values.put("hostaddress", hostname);

                            // SMA1000: without remember-credentials both passwords are blanked.
                            // With the saved-credentials section hidden (forgotten, or never
                            // shown), every stored credential is blanked, auto-credential type set
                            // to NEVER, and all WebView cookies removed and flushed.
                            if(mAppType == VPNConfiguration.AppType.SMA1000){
                                if(!rememberCreds.isChecked()){
                                    values.put("password", "");
                                    values.put("password2", "");
                                }

                                if(avConfig.getVisibility() != View.VISIBLE){
                                    values.put("logingroup", "");
                                    values.put("username", "");
                                    values.put("password", "");
                                    values.put("domain", "");
                                    values.put("username2", "");
                                    values.put("password2", "");
                                    values.put("domain2", "");
                                    values.put("autocredtype", VPNConfiguration.CredentialType.NEVER.value());
                                    // delete all cookies after deleting credentials
                                    CookieManager cookieManager = CookieManager.getInstance();
                                    cookieManager.removeAllCookies(null);
                                    cookieManager.flush();
                                }
                            } else if ((mAppType == VPNConfiguration.AppType.SMA100)
                                    || (mAppType == VPNConfiguration.AppType.UTM)) {
                                values.put("username", username);
                                try {
                                    values.put("password", keystore.encrypt(password));
                                }
                                catch (Exception e) {
                                    mLogger.logError(TAG, "Password encryption failed", e);
                                }
                                values.put("domain", domainName);
                                values.put("caauth", mIsCAAuth);
                                values.put("samlauth", mIsSAMLAuth);
                                values.put("protocol", mSelectedProtocol);
                            }

                            Uri uri = null;

                            // For an existing profile the stored auto-credential type is written
                            // here. ContentValues.put replaces earlier keys, so this value wins
                            // over the NEVER put for SMA1000 above.
                            if(mVPNConfiguration != null){
                                mVPNConfiguration.setOptionalCreds(rememberCreds.isChecked());
                                values.put("autocredtype", mVPNConfiguration.getAutoCredType());

                                // Stored certificate rows for the profile are deleted only when
                                // the saved-credentials section is hidden and no real certificate
                                // is chosen: its row hidden, nothing selected, or
                                // choose-during-login selected.
                                if ((avConfig.getVisibility() != View.VISIBLE)
                                        && ((clientCertInfo.getVisibility() != View.VISIBLE) || (null == mSelectedClientCert) || (mSelectedClientCert.equals(CLIENTCERT_CHOOSE_DURING_LOGIN)))) {
                                    resolver.delete(CertificateTable.CONTENT_URI, "(vpnid=?)", new String[] { Integer.toString(mVPNConfiguration.getID()) });
                                }
                                resolver.update(VpnProfileTable.CONTENT_URI, values, "(_id=?)", new String[] { Integer.toString(mVPNConfiguration.getID()) });
                                cacheCertificateAlias(mVPNConfiguration.getID(), mSelectedClientCert);
                            }
                            else {
                                // New profiles are always saved as user profiles, which is what
                                // later enables delete and forget for them.
                                values.put("configtype", VPNConfiguration.ConfigType.USER.value());
                                uri = resolver.insert(VpnProfileTable.CONTENT_URI, values);
                                if (null != uri) {
                                    try {
                                        // The new row's id is parsed from the returned URI's last
                                        // segment; if that fails the profile is still saved, only
                                        // without a cached alias.
                                        cacheCertificateAlias((int)ContentUris.parseId(uri), mSelectedClientCert);
                                    }
                                    catch (Exception e) {
                                        mLogger.logWarn(TAG, "Failed to get saved profile ID; will not cache client certificate", e);
                                    }
                                }
                            }

                            saved = true;
                        }
                    }

                    return saved;
                }

                /*
                 * If 'alias' is a placeholder, sanitizes it to an empty string.
                 */
                private String sanitizeAlias(String alias) {
                    // Maps null and both placeholder labels to "" and returns any other alias
                    // unchanged.
                    return ((null == alias) || alias.equals(CLIENTCERT_CHOOSE_DURING_LOGIN) || alias.equals(CLIENTCERT_OTHER)) ? "" : alias;
                }

                /*
                 * For a specific user profile, sets the cached certificate alias to 'alias'.
                 * If 'alias' is a placeholder, sanitizes it to an empty string.
                 */
                private void cacheCertificateAlias(int vpnId, String alias) {
                    // Empty aliases and choose-during-login are not cached; the "other" label is
                    // cached as "". The row with epc=0 for the profile is updated, and only when
                    // none exists is a new one inserted with an empty calist.
                    if (!TextUtils.isEmpty(alias) && !CLIENTCERT_CHOOSE_DURING_LOGIN.equals(alias)) {
                        ContentResolver resolver = getActivity().getContentResolver();
                        ContentValues cvs = new ContentValues();
                        cvs.put("vpnid", vpnId);
                        cvs.put("alias", sanitizeAlias(alias));
                        cvs.put("epc", 0);

                        int updateCount = resolver.update(CertificateTable.CONTENT_URI, cvs, "((vpnid=?) AND (epc=0))", new String[] { Integer.toString(vpnId) });
                        mLogger.logDebug(TAG, "cacheCertificateAlias: Updated " + updateCount + " row(s)");

                        if (0 == updateCount) {
                            cvs.put("calist", "");
                            Uri uri = resolver.insert(CertificateTable.CONTENT_URI, cvs);
                            mLogger.logDebug(TAG, "cacheCertificateAlias: Insert " + ((null != uri) ? "succeeded" : "failed"));
                        }
                    }
                }

                // Removes the progress dialog by tag. Success reinitializes the VPN connection,
                // refreshes the home screen name and closes the screen. The only failure that
                // reaches the toast is a duplicate name, since a missing activity skips this
                // block.
                protected void onPostExecute(Boolean saved){
                    FragmentManager fm = getFragmentManager();
                    if(null != fm){
                        VpnProgressDialog dialog = (VpnProgressDialog)fm.findFragmentByTag("VpnProgressDialog");
                        if(null != dialog){
                            dialog.dismiss();
                        }
                    }

                    Activity activity = getActivity();
                    if(null != activity){
                        if(saved){
                            Util.initVpnConnection(activity);
                            ((VpnProfileActivity)activity).updateProfileName();
                            activity.finish();
                        } else {
                            Toast.makeText(activity, R.string.vpnCnfg_errorExists, Toast.LENGTH_SHORT).show();
                            confignameEdit.requestFocus();
                        }
                    }
                }
            };
            saveTask.execute();
        }

        /**
         * Only user profiles are deleted, matching both id and name; afterwards the connection is
         * reinitialized and the screen closed whether or not a row was removed.
         */
        private void deleteConfiguration() {
            mLogger.logDebug(TAG, "deleteConfiguration()");
            if ((null != mVPNConfiguration) && (mVPNConfiguration.getConfigType() == VPNConfiguration.ConfigType.USER)) {
                getActivity().getContentResolver().delete(VpnProfileTable.CONTENT_URI, "((_id=?) AND (name=?))", new String[] { Integer.toString(mVPNConfiguration.getID()), mVPNConfiguration.getDisplayName() });
            }

            Activity activity = getActivity();
            if(null != activity){
                Util.initVpnConnection(activity);
                ((VpnProfileActivity)activity).updateProfileName();
                activity.finish();
            }
        }

        final private View.OnClickListener deleteButtonClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteConfiguration();
            }
        };

        /**
         * Re-applies stored values after detection has set mAppType. It covers the login group and
         * credential flags for SMA1000, and credentials, domain and auth flags for SMA100 or UTM;
         * certificate rows and protocol are not touched here.
         */
        private void populateProfileFields() {
            if(null != mVPNConfiguration){
                if(mAppType == VPNConfiguration.AppType.SMA1000){
                    String loginGroup = mVPNConfiguration.getLoginGroup();
                    if(null != loginGroup && !loginGroup.trim().isEmpty()){
                        realmName.setText(loginGroup);
                        rememberCreds.setChecked(mVPNConfiguration.isRememberCreds());
                        rememberCreds.setEnabled(mVPNConfiguration.isOptionalCreds());
                        avConfig.setVisibility(View.VISIBLE);
                    }
                }else if((mAppType == VPNConfiguration.AppType.SMA100)
                        || (mAppType == VPNConfiguration.AppType.UTM)) {
                    usernameEdit.setText(mVPNConfiguration.getUsername());
                    passwordEdit.setText(mVPNConfiguration.getPassword());
                    mSelectedDomainName = mVPNConfiguration.getDomain();
                    mIsCAAuth = mVPNConfiguration.getIsCAAuth();
                    mIsSAMLAuth = mVPNConfiguration.getIsSAMLAuth();
                    ShowUsernamePasswordFields(!(mIsCAAuth || mIsSAMLAuth));
                }
            }
        }

        /**
         * Finishes any detection outcome. The checker is cleared first so onDestroy does not park
         * a finished one. The rest runs on the UI thread because detection callbacks may arrive
         * elsewhere. Dismissing the progress dialog can throw IllegalStateException after state
         * saving, which is ignored.
         */
        protected void onApplianceDetectionComplete(final boolean success, final String hostname){
            mApplianceTypeChecker = null;
            if(null == getActivity()){
                mLogger.logDebug(TAG, "getActivity() == null");
                return;
            }

            getActivity().runOnUiThread(new Runnable(){
                public void run(){
                    VpnProgressDialog dialog = (VpnProgressDialog)getFragmentManager().findFragmentByTag("VpnProgressDialog");
                    if(null != dialog){
                        try {
                            dialog.dismiss();
                        } catch(IllegalStateException ise){}
                    }

                    if(success){
                        populateProfileFields();

                        // A detected SMA1000 needs no more input, so the save continues right
                        // away, except during auto-detect on opening, where the user has not asked
                        // to save.
                        if(mAppType == VPNConfiguration.AppType.SMA1000){
                            if(!mAutoDetect){
                                saveConfiguration();
                            }
                        } else if ((mAppType == VPNConfiguration.AppType.UTM)) {
                            SetClientCertificateFields();
                            fetchDomains();
                            setProtocolFields();
                            userInfo.setVisibility(View.VISIBLE);
                            usernameEdit.requestFocus();
                        } else{
                            SetClientCertificateFields();
                            fetchDomains();
                            setProtocolFields();
                            userInfo.setVisibility(View.VISIBLE);
                            usernameEdit.requestFocus();
                            showKeyboard(usernameEdit);
                        }
                    } else if((hostname != null) && !mAutoDetect){
                        showUnknownApplianceTypeDialog(hostname);
                        hostnameEdit.requestFocus();
                    }

                    // Auto-detect applies to the first detection only; later detections come from
                    // save and behave normally.
                    mAutoDetect = false;
                }
            });
        }

        private void showUnknownApplianceTypeDialog(String hostAddr) {
            // The target fragment lets the dialog's Save button call saveConfiguration here; the
            // request code 100 is not read anywhere in this file.
            ApplianceTypeUnknownDialog dialog = ApplianceTypeUnknownDialog.newInstance(hostAddr);
            dialog.setTargetFragment(VpnProfileFragment.this, 100);
            showDialog(dialog, "ApplianceTypeUnknownDialog");
        }

        /**
         * Each detection callback records the type first, because onApplianceDetectionComplete
         * branches on mAppType.
         */
        @Override
        public void onDetectAventailEXAppliance(ApplianceTypeChecker checker) {
            mAppType = VPNConfiguration.AppType.SMA1000;
            onApplianceDetectionComplete(true, checker.getServer());
        }

        @Override
        public void onDetectDalviVikSRAAppliance(ApplianceTypeChecker checker) {
            mAppType = VPNConfiguration.AppType.SMA100;
            onApplianceDetectionComplete(true, checker.getServer());
        }

        @Override
        public void onDetectDalviVikUTMAppliance(ApplianceTypeChecker checker) {
            mAppType = VPNConfiguration.AppType.UTM;
            onApplianceDetectionComplete(true, checker.getServer());
        }

        /**
         * Variant reporting a specific HTTPS port. If the host text does not already end with ":"
         * and that port, a change is offered; for example port 4433 with host "h" prompts for "h:"
         * plus 4433 when serverWithoutPort returns "h".
         */
        @Override
        public void onDetectDalviVikUTMAppliance(ApplianceTypeChecker checker, int httpsPort) {
            mAppType = VPNConfiguration.AppType.UTM;
            onApplianceDetectionComplete(true, checker.getServer());
            if (!hostnameEdit.getText().toString().endsWith(":" + httpsPort)) {
                promptToChangeServer(checker.getServer(), httpsPort);
            }
        }

        private void promptToChangeServer(String oldServer, int suggestedPort) {
            ChangePortDialog dialog = ChangePortDialog.newInstance(oldServer, suggestedPort);
            // Not cancelable, so the user must answer Yes or No; the target fragment receives Yes
            // through setHostname and fetchDomains.
            dialog.setTargetFragment(VpnProfileFragment.this, 0);
            dialog.setCancelable(false);
            showDialog(dialog, "ChangePortDialog");
        }

        @Override
        public void onDetectUnknownApplianceType(ApplianceTypeChecker checker, boolean contacted) {
            mAppType = VPNConfiguration.AppType.UNKNOWN;
            // When the server was never contacted the host passed is null, so no unknown-type
            // dialog follows.
            onApplianceDetectionComplete(false, contacted ? checker.getServer() : null);
        }

        @Override
        public void onCouldNotReachAppliance(ApplianceTypeChecker checker) {
            mAppType = VPNConfiguration.AppType.UNKNOWN;
            // Unreachable still passes the server, so the unknown-type dialog offers to save
            // anyway, unless auto-detect is running.
            onApplianceDetectionComplete(false, checker.getServer());
        }

        /**
         * Showing a dialog after the fragment's state is saved throws IllegalStateException; the
         * dialog and tag are then kept for onResume, and only the last such dialog is kept.
         */
        private void showDialog(DialogFragment dialog, String tag){
            try{
                dialog.show(getFragmentManager(), tag);
            } catch(IllegalStateException e){
                mLogger.logInfo(TAG, "App minimized, saving dialog for later");
                synchronized(mPausedDialogLock){
                    mPausedDialog = dialog;
                    mPausedDialogTag = tag;
                    showDialogOnResume = true;
                }
            }
        }

        @Override
        public void onVpnProgressDialogCancel(VpnProgressDialog dialog){
            // Cancelling the progress dialog stops detection and drops the checker, so no result
            // handler runs.
            if(null != mApplianceTypeChecker){
                mApplianceTypeChecker.cancel(true);
                mApplianceTypeChecker = null;
            }
        }

        private void cancelDomainListFetch() {
            if (null != mDomainListManager) {
                mDomainListManager.cancelFetch();
            }
        }

        /**
         * Rebuilds the domain spinner from the current selection alone, with its known auth type
         * when the manager has it. Example: selection "corp" gives ["corp", placeholder], while
         * null, "" or the placeholder itself gives just [placeholder].
         */
        private void resetAvailableDomains() {
            ArrayList<DomainWithAuthType> domainList = new ArrayList<>();
            if ((null != mSelectedDomainName) && (!mSelectedDomainName.isEmpty()) && (!mSelectedDomainName.equals(getString(R.string.vpnCnfg_choose_domain)))) {
                if (null == mDomainListManager) {
                    domainList.add(new DomainWithAuthType(mSelectedDomainName, false));
                } else {
                    DomainWithAuthType domainWithAuth = mDomainListManager.findDomainByName(mSelectedDomainName);
                    if (null == domainWithAuth) {
                        domainWithAuth = new DomainWithAuthType(mSelectedDomainName, false);
                    }
                    domainList.add(domainWithAuth);
                }
            }
            domainList.add(new DomainWithAuthType(getString(R.string.vpnCnfg_choose_domain), false));
            setAvailableDomains(domainList);
        }

        /**
         * Only names go into the adapter, and matching back to auth types is done by name through
         * the manager. The adapter is set on the UI thread because fetch callbacks also call this,
         * and nothing happens once the fragment is detached.
         */
        private void setAvailableDomains(final ArrayList<DomainWithAuthType> domains) {
            final Activity activity = getActivity();
            if ((null != activity) && (null != domains)) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        ArrayList<String> domainNames = new ArrayList<String>();
                        for (DomainWithAuthType domain : domains) {
                            domainNames.add(domain.getDomainName());
                        }
                        ArrayAdapter<String> aa = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, domainNames);
                        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        domainSpinner.setAdapter(aa);
                    }
                });
            }
        }

        /**
         * Back and Up always ask whether to save: Yes runs the same validation as the save menu,
         * and No closes without saving.
         */
        public void onBackPressed() {
            Bundle bundle = new Bundle();
            bundle.putString("title", getString(R.string.vpnCnfg_saveCurrent));
            bundle.putString("okButton", getString(R.string.common_yes));
            bundle.putString("cancelButton", getString(R.string.common_no));

            ConfirmDialog dialog = ConfirmDialog.newInstance(this, bundle);
            dialog.show(getFragmentManager(), "ConfirmDialog");
        }

        @Override
        public void onConfirm(Bundle args) {
            // Saving can still fail validation or hit a duplicate name, in which case the screen
            // stays open.
            validateConfiguration();
        }

        @Override
        public void onCancel(Bundle args) {
            // Closes without saving; edits to the in-memory profile, such as from the forget
            // button, are not written.
            getActivity().finish();
        }

        /**
         * Any user edit of the host discards everything learned about the old server: type
         * UNKNOWN, credentials, domain, certificate selection, and the extra sections hidden. The
         * next save then runs detection again. It starts disabled, and the reset is done in
         * beforeTextChanged so it happens before the new text lands.
         */
        private final class HostnameWatcher implements TextWatcher {
            private boolean mEnabled = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (mEnabled) {
                    mAppType = VPNConfiguration.AppType.UNKNOWN;
                    realmName.setText("");
                    usernameEdit.setText("");
                    passwordEdit.setText("");
                    mSelectedDomainName = null;
                    mSelectedClientCert = null;
                    avConfig.setVisibility(View.GONE);
                    userInfo.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            public void setEnabled(boolean argEnable) {
                mEnabled = argEnable;
            }
        }
    }

    /**
     * Offers to replace the host with one using the port the server reported. Yes sets the host on
     * the target fragment without triggering the reset watcher and fetches domains again; No
     * leaves it unchanged.
     */
    public static class ChangePortDialog extends DialogFragment {
        private static final String TAG = "ChangePortDialog";
        private final Logger mLogger = Logger.getInstance();
        /**
         * Static and set by newInstance, so it holds the most recent suggestion and is shared by
         * every instance of this dialog.
         */
        private static String mSuggestion;

        public static ChangePortDialog newInstance(String server, int suggestedPort) {
            // Builds the suggestion from serverWithoutPort's result plus ":" and the port, e.g.
            // "h:4433" when that result is "h" and the port is 4433.
            mSuggestion = CertDetails.serverWithoutPort(server) + ":" + suggestedPort;
            return new ChangePortDialog();
        }

        @Override
        public void onActivityCreated(Bundle arg0) {
            mLogger.logDebug(TAG, "OnActivityCreated");
            super.onActivityCreated(arg0);
        }

        @Override
        public void onDestroyView() {
            // Only for a retained instance: its dismiss listener is cleared before the view goes,
            // and the keyboard is set to show.
            if (null != getDialog() && getRetainInstance()) {
                getDialog().setOnDismissListener(null);
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
            super.onDestroyView();
        }

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The target is set to the profile fragment by promptToChangeServer, so the cast
                // holds for dialogs created there.
                VpnProfileFragment target = (VpnProfileFragment)getTargetFragment();
                target.setHostname(mSuggestion);
                target.fetchDomains();
            }
        };

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new MaterialAlertDialogBuilder(getActivity())
                .setMessage(String.format(getString(R.string.vpnCnfg_changePort), mSuggestion))
                .setPositiveButton(R.string.common_yes, dialogClickListener)
                .setNegativeButton(R.string.common_no, null)
                .create();
        }
    }

    /**
     * Warns that the server type could not be determined. Save stores the profile with type
     * UNKNOWN through the target fragment; Cancel only dismisses.
     */
    public static class ApplianceTypeUnknownDialog extends DialogFragment {
        private static final String TAG = "ApplianceTypeUnknownDialog";
        /**
         * Static like ChangePortDialog's suggestion: newInstance stores the host, and
         * onCreateDialog formats the message with it.
         */
        private static String mHostAddr;

        public static ApplianceTypeUnknownDialog newInstance(String hostAddr) {
            mHostAddr = hostAddr;
            return new ApplianceTypeUnknownDialog();
        }

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button saves; both buttons share this listener, and the dialog
                // is dismissed afterwards either way.
                if(which == DialogInterface.BUTTON_POSITIVE){
                    ((VpnProfileFragment)getTargetFragment()).saveConfiguration();
                }

                dialog.dismiss();
            }
        };

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new MaterialAlertDialogBuilder(getActivity())
                    .setTitle(R.string.applianceTypeAlertTitle)
                    .setIcon(R.drawable.ic_dialog_alert)
                    .setMessage(String.format(getString(R.string.applianceTypeAlertMessage), mHostAddr))
                    .setPositiveButton(R.string.common_save, dialogClickListener)
                    .setNegativeButton(R.string.common_cancel, dialogClickListener)
                    .create();
        }
    }

}
