/*
 * Keeps file-share credentials that the user types into a dialog, filed under folder URLs, and
 * adds them as custom headers to outgoing HTTPS connections. A single shared instance holds the
 * credential map and the current activity, which setContext must supply before getAndSetAuth is
 * called. getAndSetAuth shows AuthDialog; OK stores the entry under the activity's current URL and
 * refreshes the current fragment, while Cancel hides the keyboard and backs out of the activity.
 * insertAuth finds the entry for the request URL or its nearest stored parent folder and writes
 * the headers. reset empties the map.
 */
package com.dalvivik.mobileconnect.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.android.material.appbar.MaterialToolbar;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.sra.ui.SonicDialogFragment;
import com.dalvivik.workplace.util.AvEncryption;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class MCFilesAuth {

    /**
     * Created on the first getInstance call and shared by every caller, including the dialog's
     * button handlers.
     */
    private static MCFilesAuth instance;

    /**
     * Both insertAuth variants use these three header names, but each encodes the values
     * differently.
     */
    private static final String AUTH_USER_HEADER = "X-Authorization-User";
    private static final String AUTH_PASS_HEADER = "X-Authorization-Pass";
    private static final String AUTH_DOMN_HEADER = "X-Authorization-Domn";

    /**
     * Null until setContext; authenticate and cancel do nothing while it is null, but
     * getAndSetAuth dereferences it directly.
     */
    private MCFilesActivity mCtx;

    /**
     * Keyed by the exact string from getCurrentUrl; entering credentials again for the same URL
     * replaces the old entry.
     */
    private Map<String,MCFileCredential> mCreds = new HashMap<String,MCFileCredential>();


    private MCFilesAuth() {}


    public static MCFilesAuth getInstance() {
        if( instance == null ) {instance = new MCFilesAuth();}
        return instance;
    }


    public void setContext( MCFilesActivity ctx ) {
        mCtx = ctx;
    }


    /**
     * Refresh runs after the put so that the fragment's reload can already find the new entry
     * through insertAuth.
     */
    private void authenticate( String user, String pass, String domn ) {
        if( mCtx != null ) {
            mCreds.put(mCtx.getCurrentUrl(), new MCFileCredential(user, pass, domn));
            mCtx.getCurrentFragment().refresh();
        }
    }


    public void cancel() {
        if( mCtx != null ) {
            mCtx.onBackPressed();
        }
    }


    /**
     * With the map empty, both insertAuth variants return at once and add no headers.
     */
    public void reset() {
        mCreds.clear();
    }


    /**
     * The dialog holds no reference to this object and reaches it again through getInstance.
     */
    void getAndSetAuth() {
        new AuthDialog().show(mCtx.getFragmentManager(), "MCFileAuthDlg");
    }


    void insertAuth( String url, HttpsURLConnection conn ) throws UnsupportedEncodingException {
        if( !mCreds.isEmpty() ) {

            // walk up the parent folders until a stored credential is found
            MCFileCredential mCred = mCreds.get(url);
            while( mCred == null || mCred.mUser == null || mCred.mPass == null ) {
                if( url.lastIndexOf("/") > 1 ) {
                    String modifiedUrl = url.substring(0, url.length()-1);
                    url = url.substring(0, modifiedUrl.lastIndexOf("/")+1);
                    mCred = mCreds.get(url);
                }
                else { return;}
            }

            // getBytes with a charset name declares the checked UnsupportedEncodingException, but
            // Java always supports UTF-8.
            byte[] userBytes = mCred.mUser.getBytes("UTF-8");
            byte[] passBytes = mCred.mPass.getBytes("UTF-8");
            // A null domain still sends the domain header, encoded from an empty string.
            byte[] domnBytes = mCred.mDomn == null ? "".getBytes("UTF-8") :
                    mCred.mDomn.getBytes("UTF-8");

            // NO_WRAP keeps line breaks out of the values, which must fit on one header line.
            String userEncoded = Base64.encodeToString(userBytes,Base64.NO_WRAP);
            String passEncoded = Base64.encodeToString(passBytes,Base64.NO_WRAP);
            String domnEncoded = Base64.encodeToString(domnBytes,Base64.NO_WRAP);

            conn.setRequestProperty(AUTH_USER_HEADER, userEncoded);
            conn.setRequestProperty(AUTH_PASS_HEADER, passEncoded);
            conn.setRequestProperty(AUTH_DOMN_HEADER, domnEncoded);
        }
    }

    /**
     * Same parent-folder lookup as the other variant, but the user and domain go out as plain text
     * and only the password is transformed, through encryptAES128 with the caller's sharedSecret.
     * The domain header is left out when the domain is null.
     */
    void insertAuth( String url, HttpsURLConnection conn, String sharedSecret ) throws UnsupportedEncodingException {
        if( !mCreds.isEmpty() ) {

            // walk up the parent folders until a stored credential is found
            MCFileCredential mCred = mCreds.get(url);
            while( mCred == null || mCred.mUser == null || mCred.mPass == null ) {
                if( url.lastIndexOf("/") > 1 ) {
                    String modifiedUrl = url.substring(0, url.length()-1);
                    url = url.substring(0, modifiedUrl.lastIndexOf("/")+1);
                    mCred = mCreds.get(url);
                }
                else { return;}
            }

            String passEncrypted = AvEncryption.encryptAES128(mCred.mPass, sharedSecret);
            conn.setRequestProperty(AUTH_USER_HEADER, mCred.mUser);
            conn.setRequestProperty(AUTH_PASS_HEADER, passEncrypted);

            if( mCred.mDomn != null ) {
                conn.setRequestProperty(AUTH_DOMN_HEADER, mCred.mDomn);
            }
        }
    }



    /**
     * Immutable holder for one set of credentials; any field may be null.
     */
    private static final class MCFileCredential {

        private final String mUser;
        private final String mPass;
        private final String mDomn;


        MCFileCredential( String user, String pass, String domn )
        {
            mUser = user;
            mPass = pass;
            mDomn = domn;
        }
    }


    /**
     * Declared static, so it does not hold on to an outer instance and the fragment framework can
     * re-create it.
     */
    public static class AuthDialog extends SonicDialogFragment {

        private EditText mUsername;
        private EditText mPassword;
        private EditText mDomain;


        @Override
        public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

            View view = inflater.inflate(R.layout.authdialog, container, false);
            MaterialToolbar toolbar = view.findViewById(R.id.toolbar );
            toolbar.setTitle(R.string.file_authentication);


            mUsername = view.findViewById(R.id.authdiag_username);
            mPassword = view.findViewById(R.id.authdiag_password);
            mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            fixPasswordFieldFont(mPassword);
            mDomain = view.findViewById(R.id.authdiag_domain);

            View okBtn = view.findViewById(R.id.okButton);
            okBtn.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {onClickOk();}
                    });

            View cancelBtn = view.findViewById(R.id.cancelButton);
            cancelBtn.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {onClickCancel();}
                    });

            return view;
        }


        /**
         * getText().toString() never yields null, so even an empty domain field is stored as an
         * empty string, not null.
         */
        protected void onClickOk() {

            dismiss();
            getInstance().authenticate(mUsername.getText().toString(),
                    mPassword.getText().toString(),
                    mDomain.getText().toString());
        }


        /**
         * The keyboard is hidden first, while mUsername is still attached and has a window token.
         */
        protected void onClickCancel() {

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mUsername.getWindowToken(), 0);

            dismiss();
            getInstance().cancel();
        }
    }
}
