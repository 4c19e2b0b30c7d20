/*
 * Shows one authentication round as a dialog. newInstance stores the authenticator, the no-reply
 * flag and the VPN manager in static fields, onCreate prepares the widget lists, and onCreateView
 * calls buildUI, which turns messages into text views and fields into inputs kept in per-kind
 * lists. Entered inputs are saved and restored under keys "input0", "input1" and so on, numbered
 * across the text, password and select lists in that order. A footer button or the keyboard Done
 * action reaches authPanelActionButtonClick, which stops the session, signals success, or walks
 * the fields again in buildUI's order to build an AuthReply for the manager's executor, then
 * dismisses.
 */
package com.dalvivik.connect.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;
import com.dalvivik.connect.api.AuthPrompt;
import com.dalvivik.connect.api.AuthReply;
import com.dalvivik.connect.api.Authenticator;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.ui.AvVpnServiceManager;
import com.dalvivik.mobileconnect.ui.util.GUIUtil;

import java.util.ArrayList;

/**
 * Prompts the user for one authentication round described by an Authenticator. It renders its
 * messages, fields and buttons, then either replies through the VPN manager or only signals
 * success (a decline then ends the session). Outside taps do not dismiss it, so every path out
 * goes through a footer button.
 */
public class AuthenticationDialog extends DialogFragment {

    public static final String TAG = "AuthenticationDialog";

    //data context objects
    private static Authenticator mAuth;
    /**
     * These static fields are shared by every instance, so a later newInstance call replaces the
     * values any dialog still showing reads. When this flag is true no AuthReply is built: decline
     * stops the session and every other action only notifies success.
     */
    private static boolean mAuthReplyNotRequired;
    private static AvVpnServiceManager mVpnManager;

    //dialog layout objects
    private MaterialToolbar mToolbar;
    private LinearLayout mAuthPanel;
    private LinearLayout mButtonPanel;
    /**
     * Set by buildUI for the password-notification title or for certain message prompts; when
     * true, Cancel sends a "cancel" reply through authPanelActionButtonClick instead of stopping
     * the session.
     */
    private boolean mAuthReplyRequiredForCancel = false;
    /**
     * Each list holds widgets in the order their fields appear in mAuth.getFields(); the save and
     * restore loops and getAuthReplyWithUserInputs index them by that order.
     */
    private ArrayList<EditText> mAuthPlainTextInputTFList = null;
    private ArrayList<EditText> mAuthPasswdFieldList = null;
    /**
     * One spinner per select-one field; each later plain select field appends its prompt as an
     * option to the most recently added spinner.
     */
    private ArrayList<Spinner> mAuthSelectFieldCMBList = null;

    /**
     * Parallel to the radio fields in order; all radio buttons live in the single group below, so
     * checking one unchecks the others.
     */
    private ArrayList<RadioButton> mAuthRadioList = null;
    private RadioGroup mAuthRadioGroup = null;

    /**
     * Created only when the button list contains "change"; when it is checked, OK sends "change"
     * instead of "ok".
     */
    private CheckBox mChangePassword = null;

    // user credentials
    private String loggedUser = null;
    /**
     * Values of every "is-password" field joined with "###" in field order; old, new and confirm
     * entries give "old###new###new".
     */
    private String loggedPass = null;
    /**
     * Selected item of the first select-one spinner.
     */
    private String loggedDomain = null;

    /**
     * Initialize the dialog object with supporting objects.
     *
     * @param vpnManager AvVpnServiceManager
     * @param auth Authenticator
     * @param noReply boolean
     * @return AuthenticationDialog
     */
    public static AuthenticationDialog newInstance(AvVpnServiceManager
                        vpnManager,
                        Authenticator auth, boolean noReply) {
        // The fragment gets no arguments bundle, so a recreated instance sees only whatever these
        // statics still hold.
        mAuth = auth;
        mAuthReplyNotRequired = noReply;
        mVpnManager = vpnManager;

        return new AuthenticationDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated after the process was killed, it has no session left to answer, so it closes.
        if (mVpnManager == null) {
            setShowsDialog(false);
            dismiss();
        }

        // disable outside dialog dismiss
        setCancelable(false);

        // set the custom dialog style
        setStyle(STYLE_NORMAL, R.style.DalviVik_Theme_Dialog);

        // buildUI appends to these lists during onCreateView, so they must exist before the view
        // is built.
        mAuthPlainTextInputTFList = new ArrayList<EditText>();
        mAuthPasswdFieldList = new ArrayList<EditText>();
        mAuthSelectFieldCMBList = new ArrayList<Spinner>();
        mAuthRadioList = new ArrayList<RadioButton>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // inflate the dialog layout
        View view = inflater.inflate(R.layout.authentication, container, false);

        // get references to the layout views
        mToolbar = view.findViewById(R.id.toolbar);
        mAuthPanel = view.findViewById(R.id.authPanel);
        mButtonPanel = view.findViewById(com.google.android.material.R.id.buttonPanel);

        // build the user interface
        buildUI();

        // restore the last known state
        if (savedInstanceState != null) {
            //restore entered inputs
            int inputIndex = 0;
            // Keys continue one counter across the three lists: two text fields, one password and
            // one select give input0 and input1 for text, input2 for the password and input3 for
            // the select, matching onSaveInstanceState. A missing key keeps the field's current
            // text or selects position 0.
            for (EditText editText : mAuthPlainTextInputTFList) {
                editText.setText(savedInstanceState.getString("input" +
                                inputIndex, editText.getText().toString()));
                inputIndex++;
            }

            for (EditText editText : mAuthPasswdFieldList) {
                editText.setText(savedInstanceState.getString("input" +
                                inputIndex, editText.getText().toString()));
                inputIndex++;
            }

            for (Spinner spinner : mAuthSelectFieldCMBList) {
                spinner.setSelection(savedInstanceState.getInt("input" +
                                inputIndex, 0));
                inputIndex++;
            }
        }

        //set focus
        int focusIndex = 0;
        EditText editText = null;
        // If the first text field already holds non-blank text, from its field value or a restore,
        // focus moves to the first password field; otherwise default focus is left alone.
        if (!mAuthPlainTextInputTFList.isEmpty()) {
            editText = mAuthPlainTextInputTFList.get(focusIndex);
        }
        String txtValue = null;

        if (editText != null) {
            txtValue = editText.getText().toString().trim();
            if (txtValue != null && !txtValue.isEmpty()) {
                // set focus to password text field
                focusIndex = 0;
                editText = null;
                if (!mAuthPasswdFieldList.isEmpty()) {
                    editText = mAuthPasswdFieldList.get(focusIndex);
                }
                if (editText != null) {
                    editText.requestFocus();
                }
            }

        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //save input fields
        int inputIndex = 0;
        // Uses the same order and key scheme that onCreateView restores; spinners store the
        // selected position, not the item text.
        for (EditText editText : mAuthPlainTextInputTFList) {
            outState.putString("input" + inputIndex, editText.getText().toString());
            inputIndex++;
        }

        for (EditText editText : mAuthPasswdFieldList) {
            outState.putString("input" + inputIndex, editText.getText().toString());
            inputIndex++;
        }

        for (Spinner spinner : mAuthSelectFieldCMBList) {
            outState.putInt("input" + inputIndex, spinner.getSelectedItemPosition());
            inputIndex++;
        }
    }

    private void buildUI() {
        // With no authenticator nothing is added, so the dialog has no buttons and can only be
        // left through the framework.
        if (mAuth != null) {

            // set authentication reply required if the user click on cancel button
            if (mAuth.getTitle().equals("IDS_AUTHENTICATION_TITLE_PASSWORD_NOTIFICATION")) {
                // For this title, Cancel has to send a reply rather than end the session.
                mAuthReplyRequiredForCancel = true;
            }

            Activity activity = getActivity();

            // set the dialog title
            String title = GUIUtil.makeTitle(activity, mAuth.getTitle());
            mToolbar.setTitle(title);

            // add messages to the dialog prompt panel
            mAuthPanel.setOrientation(LinearLayout.VERTICAL);
            // Message types are matched by substring: types containing "qrcode", or both "image"
            // and "url", are skipped, other "url" types become tappable links, and all others
            // become text prompts.
            for (AuthPrompt message : mAuth.getMessages()) {
                if (message.getType().contains("qrcode") ||
                                (message.getType().contains("image") &&
                                        message.getType().contains("url"))) {
                    continue;
                } else if (message.getType().contains("url")) {
                    // show the url from the authentication message as a link
                    TextView messageView = new TextView(activity);
                    messageView.setPadding(0, 0, 0, 20);
                    messageView.setClickable(true);
                    messageView.setMovementMethod(LinkMovementMethod.getInstance());

                    // The prompt serves as both href and link text; LinkMovementMethod lets a tap
                    // on the anchor open it.
                    String text = "<a href='" + message.getPrompt() + "'>" + message.getPrompt() + "</a>";
                    messageView.setText(Html.fromHtml(text,
                            Html.FROM_HTML_MODE_COMPACT));
                    mAuthPanel.addView(messageView);
                } else {
                    String html = GUIUtil.makePrompt(activity, message.getPrompt());
                    // A message for which makePrompt returns null is left out of the panel.
                    if (html == null) {
                        continue;
                    }
                    TextView messageView = new TextView(activity);
                    messageView.setPadding(0, 0, 0, 20);
                    messageView.setText(html.trim());

                    // Any type containing "error" gets the error text style.
                    if (message.getType().contains("error")) {
                        messageView.setTextAppearance(activity, R.style.ErrorText);
                    }

                    // for these prompts cancelling also has to send a reply
                    if (message.getPrompt().equals("IDS_AUTHENTICATION_MESSAGE_NEW_PIN_CHOICE") ||
                            message.getPrompt().startsWith("IDS_AUTHENTICATION_MESSAGE_DUO_PUSHED") ||
                            message.getPrompt().startsWith("IDS_AUTHENTICATION_MESSAGE_DUO_PUSHED_WITH_CODE") ||
                            message.getPrompt().startsWith("IDS_AUTHENTICATION_MESSAGE_DUO_PHONED") ||
                            message.getPrompt().startsWith("IDS_AUTHENTICATION_MESSAGE_DUO_SMS") ||
                            message.getPrompt().equals("IDS_AUTHENTICATION_MESSAGE_DUO_MOB_PASSCODE") ||
                            message.getPrompt().equals("IDS_AUTHENTICATION_MESSAGE_DUO_HW_TOKEN") ||
                            message.getPrompt().equals("IDS_AUTHENTICATION_MESSAGE_DUO_BATCH_SMS") ||
                            message.getPrompt().equals("IDS_AUTHENTICATION_MESSAGE_DUO_BYPASSCODE")) {
                        // For the new-PIN choice and the Duo prompts, Cancel must send a reply
                        // instead of stopping the session.
                        mAuthReplyRequiredForCancel = true;
                    } else if (message.getPrompt().startsWith("IDS_AUTHENTICATION_MESSAGE_OTP_REGISTER")) {
                        // Lets the user select and copy the OTP registration text.
                        messageView.setTextIsSelectable(true);
                    }
                    mAuthPanel.addView(messageView);
                }
            }

            // radio button group for the radio fields
            mAuthRadioGroup = new RadioGroup(activity);
            // Each field gets its own vertical layout added to the panel, including select and
            // radio fields.
            for (AuthPrompt field : mAuth.getFields()) {

                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);

                String html = null;

                // Select and radio fields get no label here; every other type shows its prompt
                // above its input, and that prompt also feeds the hint.
                if (!(field.getType().contains("select") ||
                        field.getType().contains("radio"))) {
                    html = GUIUtil.makePrompt(activity, field.getPrompt());

                    TextView prompt = new TextView(activity);

                    prompt.setPadding(0, 10, 0, 0);
                    prompt.setText(html);
                    layout.addView(prompt);
                }

                // Types are matched by substring in this branch order, so a type containing "text"
                // is treated as text even if it also names another kind.
                if (field.getType().contains("text")) {

                    EditText input = new EditText(activity);
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                    // Drops a trailing colon for the hint: "Username:" becomes "Username", while
                    // the label above keeps the colon.
                    if (html != null && html.endsWith(":")) {
                        html = html.substring(0, html.length() - 1);
                    }

                    input.setHint(html);
                    input.setText(field.getText());
                    input.setSingleLine();
                    input.setOnEditorActionListener(editTextListener);

                    mAuthPlainTextInputTFList.add(input);
                    layout.addView(input);
                } else if (field.getType().contains("password")) {

                    EditText input = new EditText(activity);
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    input.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    // A password input type switches the widget to a monospace typeface; this
                    // restores the default one.
                    input.setTypeface(Typeface.DEFAULT);
                    input.setHint(GUIUtil.makeHint(activity, html));
                    input.setText(field.getText());
                    input.setOnEditorActionListener(editTextListener);

                    mAuthPasswdFieldList.add(input);
                    layout.addView(input);
                } else if (field.getType().contains("select-one")) {
                    // This branch has to come before the plain select branch, since every type
                    // containing "select-one" also contains "select".
                    final Spinner combo = new Spinner(activity);
                    final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                            activity, android.R.layout.simple_spinner_item);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    combo.setAdapter(adapter);

                    mAuthSelectFieldCMBList.add(combo);

                    // Right after the add the list is non-empty, so this puts field.getText() in
                    // as the first option of the new spinner.
                    if (!mAuthSelectFieldCMBList.isEmpty()) {
                        int index = mAuthSelectFieldCMBList.size() - 1;
                        Spinner spinner = mAuthSelectFieldCMBList.get(index);
                        if (spinner != null) {
                            ArrayAdapter _adapter = (ArrayAdapter<String>) spinner.getAdapter();
                            _adapter.add(field.getText());
                        }
                    }

                    layout.addView(combo);
                } else if (field.getType().contains("select")) {
                    // Appends the field's prompt as another option to the latest select-one
                    // spinner; with no spinner yet, or a null prompt, the field adds nothing.
                    if (!mAuthSelectFieldCMBList.isEmpty()) {
                        int index = mAuthSelectFieldCMBList.size() - 1;
                        Spinner spinner = mAuthSelectFieldCMBList.get(index);
                        if (spinner != null && field.getPrompt() != null) {
                            ArrayAdapter _adapter = (ArrayAdapter<String>) spinner.getAdapter();
                            _adapter.add(field.getPrompt());
                        }
                    }
                } else if (field.getType().contains("radio")) {
                    RadioButton radioBtn = new RadioButton(activity);
                    radioBtn.setPadding(0, 10, 0, 0);
                    radioBtn.setText(GUIUtil.makePrompt(activity, field.getPrompt()));
                    mAuthRadioList.add(radioBtn);

                    mAuthRadioGroup.addView(radioBtn);

                    //set default selection
                    if (field.getType().contains("default")) {
                        // A type containing "default" starts checked; if several do, the group
                        // keeps the last one checked.
                        radioBtn.setChecked(true);
                    }

                    //display the radio button group on the first of prompt
                    if (mAuthRadioList.size() == 1) {
                        // The shared group goes into the layout of the first radio field only;
                        // later radio buttons join it there and their own layouts stay empty.
                        layout.addView(mAuthRadioGroup);
                    }
                }
                mAuthPanel.addView(layout);
            }

            // Add change password element after showing password fields if required
            if (mAuth.getButtons().contains("change")) {
                // Added after all fields so the checkbox sits below the password inputs.
                mChangePassword = new CheckBox(activity);
                mChangePassword.setPadding(0, 10, 0, 0);
                mChangePassword.setText(R.string.avAuthChangePassword);
                mAuthPanel.addView(mChangePassword);
            }

            // add buttons on the button footer bar
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,1.0f);
            // Each button is inserted at index 0, so the footer shows them in reverse list order:
            // ["ok", "cancel"] displays Cancel, then OK. Width 0 with weight 1.0 gives every
            // button an equal share. "primary", "change" and "transient" add no button, and
            // unknown names are ignored.
            for (String button : mAuth.getButtons()) {
                if (button.equals("primary") || button.equals("change") ||
                        button.equals("transient")) {
                    continue;
                } else if (button.equals("ok")) {
                    Button oKButton = getButton(activity, R.string.common_ok);
                    oKButton.setLayoutParams(params);
                    oKButton.setOnClickListener(okButtonClick);
                    mButtonPanel.addView(oKButton,0);
                } else if (button.equals("continue")) {
                    Button continueButton = getButton(activity, R.string.common_continue);
                    continueButton.setLayoutParams(params);
                    continueButton.setOnClickListener(continueButtonClick);
                    mButtonPanel.addView(continueButton,0);
                } else if (button.equals("cancel")) {
                    Button cancelButton = getButton(activity, R.string.common_cancel);
                    cancelButton.setLayoutParams(params);
                    cancelButton.setOnClickListener(cancelButtonClick);
                    mButtonPanel.addView(cancelButton,0);
                } else if (button.equals("accept")) {
                    Button acceptButton = getButton(activity, R.string.common_accept);
                    acceptButton.setLayoutParams(params);
                    acceptButton.setOnClickListener(acceptButtonClick);
                    mButtonPanel.addView(acceptButton,0);
                } else if (button.equals("decline")) {
                    Button declineButton = getButton(activity, R.string.common_decline);
                    declineButton.setLayoutParams(params);
                    declineButton.setOnClickListener(declineButtonClick);
                    mButtonPanel.addView(declineButton,0);
                }
            }
        }
    }

    private Button getButton(Context context, int resId) {
        // Inflated with no parent, so the caller supplies the layout params before adding it to
        // the footer.
        Button button = (Button) LayoutInflater.from(context).inflate(R.layout.custom_button, null);
        button.setText(resId);
        return button;
    }

    /**
     * On the keyboard "Done" action open the first selection field or submit.
     */
    private final TextView.OnEditorActionListener editTextListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView,
                                      int actionId, KeyEvent keyEvent) {
            // With any select field, Done opens the first spinner instead of submitting; otherwise
            // it submits as "ok" without checking the change box. Returning false leaves the
            // default IME handling in place.
            if (actionId == EditorInfo.IME_ACTION_DONE) {

                if (!mAuthSelectFieldCMBList.isEmpty() &&
                        mAuthSelectFieldCMBList.size() > 0) {
                    mAuthSelectFieldCMBList.get(0).performClick();
                } else {
                    authPanelActionButtonClick("ok");
                }
            }
            return false;
        }
    };

    /**
     * Sends "change" only when the checkbox exists and is checked, otherwise "ok".
     */
    private final View.OnClickListener okButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // handle the on OK button clicked
            authPanelActionButtonClick((mChangePassword != null && mChangePassword.isChecked()) ?
                    "change" : "ok");
        }
    };

    private final View.OnClickListener continueButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // handle the on Continue button clicked
            authPanelActionButtonClick("continue");
        }
    };

    private final View.OnClickListener cancelButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // handle the on Cancel button clicked
            if (mAuthReplyRequiredForCancel) {
                authPanelActionButtonClick("cancel");
            } else {
                //cancel the VPN service
                mVpnManager.stopSession();
                dismiss();
            }
        }
    };

    private final View.OnClickListener acceptButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // handle the on accept button clicked
            authPanelActionButtonClick("accept");
        }
    };

    private final View.OnClickListener declineButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // handle the on decline button clicked
            authPanelActionButtonClick("decline");
        }
    };

    /**
     * Execute when the user clicks one of the authentication action buttons (OK, Continue, etc)
     * on the authentication panel.
     */
    private void authPanelActionButtonClick(final String button) {
        // either end the session on decline or notify the success directly if no reply is required,
        // or send the reply built from the user inputs on the manager's executor
        if (mAuthReplyNotRequired && button.equals("decline")) {
            // In no-reply mode declining ends the session. A cancel that needs a reply (such as
            // skipping a password change) still goes on.
            mVpnManager.stopSession();
        } else if (mAuthReplyNotRequired) {
            // Success is signalled on the manager's executor, and the dialog dismisses without
            // waiting for it.
            mVpnManager.executeOnExecutor(new Runnable() {
                public void run() {
                    mVpnManager.notifyOnAuthSuccess();
                }
            });
        } else {
            // create reply messages based on user inputs
            final AuthReply authReply = getAuthReplyWithUserInputs();
            // The server learns which action was taken from this button name, for example "ok",
            // "change", "cancel", "accept" or "decline".
            authReply.setButton(button);

            // Sending runs on the manager's executor; the credential caching below goes ahead
            // without waiting for it.
            mVpnManager.executeOnExecutor(new Runnable() {
                public void run() {
                    mVpnManager.sendAuthentication(authReply);
                }
            });

            // The logged* fields were just set while building the reply, so this check must come
            // after getAuthReplyWithUserInputs.
            if (loggedUser != null && !loggedUser.isEmpty()) {
                mVpnManager.cacheCredentials(loggedUser, loggedPass, loggedDomain);
            } else if (mAuth.getTitle().equals("IDS_AUTHENTICATION_TITLE_PASSWORD_NOTIFICATION")) {
                String[] txts = null;

                // For a password change with three is-password values such as "old###new###new",
                // only a matching second and third value caches the new password; any other count
                // caches nothing.
                if (loggedPass != null) {
                    txts = loggedPass.split("###");
                }

                if (txts != null && txts.length == 3 && txts[1].equals(txts[2])) {
                    mVpnManager.cacheNewPassword(txts[1]);
                }
            }
        }
        // Runs on every path, so each action closes the dialog.
        dismiss();
    }

    /**
     * Build authenticated input fields
     */
    private AuthReply getAuthReplyWithUserInputs() {
        // Walks the fields in buildUI's order with a separate cursor per widget list, so the n-th
        // text field reads the n-th text widget. Text, password and select-one fields add one
        // reply each, a checked radio adds one, and plain select fields add none.
        AuthReply reply = new AuthReply();
        reply.setReplies(new ArrayList<String>());

        int itemIndex = 0;
        int passwdIndex = 0;
        int selectIndex = 0;
        int radioIndex = 0;
        for (AuthPrompt field : mAuth.getFields()) {
            // Text values are trimmed before sending, and an "is-username" field also sets
            // loggedUser.
            if (field.getType().contains("text")) {
                if (itemIndex < mAuthPlainTextInputTFList.size()) {
                    EditText editText = mAuthPlainTextInputTFList.get(itemIndex++);
                    if (editText != null) {
                        reply.getReplies().add(editText.getText().toString().trim());
                        if (field.getType().contains("is-username")) {
                            loggedUser = editText.getText().toString().trim();
                        }
                    }
                }
            } else if (field.getType().contains("password")) {
                if (passwdIndex < mAuthPasswdFieldList.size()) {
                    EditText editText = mAuthPasswdFieldList.get(passwdIndex++);
                    if (editText != null) {
                        reply.getReplies().add(editText.getText().toString().trim());

                        if (field.getType().contains("is-password")) {
                            String txt = editText.getText().toString().trim();
                            // Keeps growing on later calls, because the field is not reset between
                            // builds.
                            if (loggedPass == null) {
                                loggedPass = txt;
                            } else {
                                loggedPass = loggedPass.concat("###").concat(txt);
                            }
                        }
                    }
                }
            } else if (field.getType().contains("select-one")) {
                if (selectIndex < mAuthSelectFieldCMBList.size()) {
                    Spinner spinner = mAuthSelectFieldCMBList.get(selectIndex++);
                    if (spinner != null) {
                        reply.getReplies().add((String) spinner.getSelectedItem());

                        // selectIndex has already advanced, so 1 means this is the first
                        // select-one field, whose choice becomes the domain.
                        if (selectIndex == 1) {
                            loggedDomain = (String) spinner.getSelectedItem();
                        }
                    }
                }
            } else if (field.getType().contains("radio")) {
                if (radioIndex < mAuthRadioList.size()) {
                    RadioButton radioBtn = mAuthRadioList.get(radioIndex++);
                    if (radioBtn != null && radioBtn.isChecked()) {
                        // A checked radio replies with its field's text value, not the prompt it
                        // shows; unchecked radios add nothing, so at most one radio entry appears.
                        reply.getReplies().add(field.getText());
                    }
                }
            }
        }
        return reply;
    }
}
