/*
 * Runs the activation screen where the user enters or confirms a phone number, email and PIN
 * before activation is sent to the server. One shared instance is built through getInstance and
 * dropped by setInstanceToNull. processIxsaRixCredentials is the entry point: it either builds the
 * entry screen through enterWSAccountCredentials or sends activation at once.
 * enterWSAccountCredentials must run first because the other view helpers look up widgets in the
 * mViewWSEntry it inflates. Every submit path ends in verifyAccountDetailsAndActivate, which
 * validates, sends activation, then goes on to activation, phone verification or back to an
 * earlier state. The PINs and country code persist in fields so a redisplayed screen restores
 * them.
 */
package com.zenrivio.activation;

import android.content.Context;
import android.text.Selection;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.utils.PINUtils;
import com.zenrivio.utils.PINUtils.PIN_CHECK;
import com.zenrivio.widget.CheckBox;
import com.zenrivio.widget.ImageView;
import com.zenrivio.widget.PrefixEditText;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.zenrivio.cloudscan.mc20.DeviceUtils;
import com.ixsarix.utils.CommonPhoneUtils.SimState;
import com.ixsarix.utils.Constants.DialogID;
import com.ixsarix.utils.StringUtils2;

public class DeviceAndPinState {
    /**
     * Single shared instance. getInstance uses its arguments only when this is null, so it keeps
     * the first activity and context until setInstanceToNull clears it.
     */
    private static DeviceAndPinState mInstance = null;
    /**
     * Stays null until initializePhoneNumber runs; verifyAccountDetailsAndActivate takes its
     * no-phone path while this is null.
     */
    private PrefixEditText mPhoneNumberView = null;
    /**
     * Root of the inflated entry layout, set by enterWSAccountCredentials; the display helpers and
     * verifyAccountDetailsAndActivate find their widgets in it, so they need it set first.
     */
    private View mViewWSEntry = null;
    /**
     * Last PIN and confirmation read from the two PIN fields; saved on editor action, on submit
     * and on going back, then read to refill the fields and to send activation.
     */
    private String mWSPIN1 = null;
    private String mWSPIN2 = null;
    /**
     * Dial prefix built as "+" plus the code DeviceUtils maps from an MCC; if that code were "44"
     * this holds "+44". It is computed only while empty and then reused for the prefix and for
     * number comparisons.
     */
    private String mCountryCode = null;
    /**
     * The context as passed in, while mContext is its application context, which the managers and
     * system-service lookups use.
     */
    Context mcontextDialog = null;
    Context mContext = null;
    /**
     * Ensures the banner line is hidden only the first time the phone row is shown.
     */
    boolean mAdvancedToEnterPhoneNo = false;
    ConfigManager mConfigManager = null;
    RegPolicyManager mPolManager = null;
    /**
     * Local part of the phone number without the country prefix; loaded from policy storage,
     * re-read from the field on success, and passed to sendActivationToServer.
     */
    private String mUserNumber = null;
    final ActivationActivity mActivity;
    ActivationManager mActivationManager = null;
    ActivationFlowHelper mActivationFlowHelper = null;
    private MessageHandler mMessageHandler = null;
    private static final String TAG = "DeviceAndPinState";

    /**
     * Collects the shared managers, each from its own getInstance with the application context;
     * the flow helper and message handler also receive the activity.
     */
    private DeviceAndPinState(Context context, ActivationActivity activity){
        mcontextDialog = context;
        mContext = context.getApplicationContext();
        mConfigManager = ConfigManager.getInstance(mContext);
        mPolManager = RegPolicyManager.getInstance(mContext);
        mActivity = activity;
        mActivationManager =  ActivationManager.getInstance(mContext);
        mActivationFlowHelper = ActivationFlowHelper.getInstance(mContext, mActivity);
        mMessageHandler = MessageHandler.getInstance(mContext, mActivity);
    }

    /**
     * Shows an empty, focused email field only when policy storage holds no user email; otherwise
     * hides the field, icon and container and disables the field. verifyAccountDetailsAndActivate
     * only validates email while the field is not GONE, so a hidden field skips that check.
     */
    private void displayOrHideEmail() {
        final EditText mfeEmail = (EditText) mViewWSEntry.findViewById(R.id.EnterEmailEditText);
        ImageView emailImage = (ImageView) mViewWSEntry.findViewById(R.id.EnterEmailImage);
        View viewEmail = mViewWSEntry.findViewById(R.id.EnterEmailView);
        if (TextUtils.isEmpty(mPolManager.getUserEmail())) {
            mfeEmail.setVisibility(View.VISIBLE);
            emailImage.setVisibility(View.VISIBLE);
            viewEmail.setVisibility(View.VISIBLE);
            mfeEmail.setEnabled(true);
            mfeEmail.setText("");
            mfeEmail.requestFocus();
        } else {
            //email address is available hence make this view disabled
            mfeEmail.setVisibility(View.GONE);
            mfeEmail.setEnabled(false);
            emailImage.setVisibility(View.GONE);
            viewEmail.setVisibility(View.GONE);
        }
    }

    /**
     * Hides every PIN widget unless the config allows PIN creation fields and PIN creation is
     * enabled. Otherwise it refills both fields from stored PINs, clears errors, wires listeners
     * and chooses one field or two. surpressPinLabel leaves only the first PIN field, without
     * label, sub-label or confirmation field.
     */
    private void displayOrHidePINFields(boolean showLabel, boolean surpressPinLabel) {
        TextView labelText = (TextView) mViewWSEntry.findViewById(R.id.ActivationPINScreenLabel);
        TextView subLabelText = (TextView) mViewWSEntry.findViewById(R.id.ActivationPINScreenSubLabel);
        final EditText newPIN1EditText = (EditText) mViewWSEntry.findViewById(R.id.EnterPINEditText);
        final EditText newPIN2EditText = (EditText) mViewWSEntry.findViewById(R.id.ConfirmPINEditText);
        ImageView pin1Image = (ImageView) mViewWSEntry.findViewById(R.id.EnterPINImage);
        ImageView pin2Image = (ImageView) mViewWSEntry.findViewById(R.id.ConfirmPINImage);
        View view1 = mViewWSEntry.findViewById(R.id.EnterPINView);
        View view2 = mViewWSEntry.findViewById(R.id.ConfirmPINView);
        // Either CREATE_ASK_PIN or the state manager's registration PIN features is enough to
        // allow the fields.
        Boolean showCreatePINInLogin = (mConfigManager.getBooleanConfig(ConfigManager.Configuration.CREATE_ASK_PIN) ||
                StateManager.getInstance(mContext).areRegistrationPINFeaturesEnabled()) ? true : false;

        if (!mConfigManager.displayPINCreationFields() || !showCreatePINInLogin) {
            labelText.setVisibility(View.GONE);
            subLabelText.setVisibility(View.GONE);
            newPIN1EditText.setVisibility(View.GONE);
            newPIN2EditText.setVisibility(View.GONE);
            pin1Image.setVisibility(View.GONE);
            pin2Image.setVisibility(View.GONE);
            view1.setVisibility(View.GONE);
            view2.setVisibility(View.GONE);
        } else {
            if (subLabelText != null) {
                String mfeSIMID = CommonPhoneUtils.getSimId(mContext);
                // Uses the same test as displayPhoneNumber (not a tablet, phone display allowed,
                // SIM id longer than 2 characters), so the "with SIM" wording appears exactly when
                // a phone row can be shown.
                if (!mPolManager.isTablet() && mPolManager.displayPhoneNo() &&
                        !TextUtils.isEmpty(mfeSIMID) && mfeSIMID.length() > 2) {
                    String msgToDisplay = StringUtils2.formatPlaceholders(mActivity.getString(R.string.ws_activation_ws_account_pin_sub_with_sim), new String[]{mPolManager.getAppName()});
                    subLabelText.setText(msgToDisplay);
                } else {
                    String msgToDisplay = StringUtils2.formatPlaceholders(mActivity.getString(R.string.ws_activation_ws_account_pin_sub_no_sim), new String[]{mPolManager.getAppName()});
                    subLabelText.setText(msgToDisplay);
                }
            }
            if (mPolManager.isTablet()) {
                subLabelText.setVisibility(View.GONE);
            }
            // Restores PINs saved on an earlier pass, for example by
            // backFromEnterWSAccountCredentials. Before any save the getters return null, which
            // TextView shows as an empty field.
            newPIN1EditText.setText(getWSPIN());
            newPIN2EditText.setText(getWSPIN2());
            mMessageHandler.hideMessageBanner();
            mMessageHandler.resetErrorField(newPIN1EditText, null);
            mMessageHandler.resetErrorField(newPIN2EditText, null);
            final TextView subViewError = (TextView) mViewWSEntry.findViewById(R.id.ActivationSubLabelError);
            // Tapping either PIN field clears its text and error highlight, so a retry starts
            // empty.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditText et = (EditText) view;
                    et.setText("");
                    mMessageHandler.hideMessageBanner();
                    mMessageHandler.resetErrorField(et, subViewError);
                }
            };

            newPIN1EditText.setOnClickListener(onClickListener);
            newPIN2EditText.setOnClickListener(onClickListener);
            // The first field saves its PIN and checks the format before moving on. An invalid
            // format shows an error and hides the keyboard. A valid one moves focus to the
            // confirmation field, or submits at once when that field is GONE because only one PIN
            // is asked.
            newPIN1EditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView arg0, int actionId, KeyEvent event) {
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.d(TAG, "On Key down " + event + " actionId = " + actionId);
                    }

                    // Reacts to any key-down event or the IME Done action; returning true marks
                    // every editor action as handled, including ones that trigger nothing here.
                    if (event != null && event.getAction() == KeyEvent.ACTION_DOWN ||
                            (actionId == EditorInfo.IME_ACTION_DONE)) {
                        String pin = newPIN1EditText.getText().toString();
                        setWSPIN(pin);
                        // Any PIN_CHECK result other than FORMAT_OK counts as a failure.
                        if (PIN_CHECK.FORMAT_OK != PINUtils.verifyPINFormat(getWSPIN())) {
                            if (!mPolManager.isTablet()) {
                                // The account-creation bar is hidden on phones only, as in
                                // verifyAccountDetailsAndActivate.
                                mMessageHandler.hideAccountCreationSuccessBar();
                            }
                            mMessageHandler.displayMessage(mActivity, DialogID.PIN_FORMAT_ERROR, false, false);
                            mMessageHandler.highlightErrorField(newPIN1EditText, subViewError);
                            hideSoftInputWindow(newPIN1EditText);
                        } else {
                            mMessageHandler.hideMessageBanner();
                            mMessageHandler.resetErrorField(newPIN1EditText, subViewError);
                            if (newPIN2EditText.getVisibility() == View.GONE) {
                                verifyAccountDetailsAndActivate();
                            } else {
                                newPIN2EditText.requestFocus();
                            }
                        }
                    }
                    return true;
                }
            });

            // The confirmation field only submits; a mismatch is reported later as
            // PIN_CHANGE_MISMATCH from sendActivationToServer.
            newPIN2EditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView arg0, int actionId, KeyEvent event) {
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.d(TAG, "On Key down " + event + " actionId = " + actionId);
                    }

                    if (event != null && event.getAction() == KeyEvent.ACTION_DOWN ||
                            (actionId == EditorInfo.IME_ACTION_DONE)) {
                        verifyAccountDetailsAndActivate();
                    }
                    return true;
                }
            }
            );

            // With surpressPinLabel the labels and the confirmation field and its icon go, leaving
            // a single PIN entry.
            if (surpressPinLabel) {
                labelText.setVisibility(View.GONE);
                subLabelText.setVisibility(View.GONE);
                newPIN2EditText.setVisibility(View.GONE);
                pin2Image.setVisibility(View.GONE);
            } else {
                subLabelText.setVisibility(View.VISIBLE);
                newPIN2EditText.setVisibility(View.VISIBLE);
                pin2Image.setVisibility(View.VISIBLE);
                view1.setVisibility(View.VISIBLE);
                view2.setVisibility(View.VISIBLE);
            }
            newPIN1EditText.requestFocus();
        }
    }

    /**
     * Shows the phone row only on a non-tablet whose policy allows phone display, whose SIM id is
     * longer than 2 characters, and whose SHOW_PHONE_NUMBER_EDIT config is on. In every hidden
     * case the field is cleared and the consent box unchecked, so submission sees an empty number
     * and no consent.
     */
    private void displayPhoneNumber() {
        final PrefixEditText pnEditText = (PrefixEditText) mActivity.findViewById(R.id.ActivationEditTextNumber1);
        final ImageView imgPhone = (ImageView) mActivity.findViewById(R.id.ActivationNumberImage);
        View viewPhoneNo = mActivity.findViewById(R.id.edit_phone_number);
        View viewConsent = mActivity.findViewById(R.id.phone_number_consent);
        final CheckBox useUserNumberCheckBox = (CheckBox) mActivity.findViewById(R.id.check_box_enter_phone_number);
        String mfeSIMID = CommonPhoneUtils.getSimId(mContext);
        boolean showPhoneEdit = false;
        if (!mPolManager.isTablet() && mPolManager.displayPhoneNo() && !TextUtils.isEmpty(mfeSIMID)
                && mfeSIMID.length() > 2) {
            showPhoneEdit = true;
        }

        if (!showPhoneEdit) {
            pnEditText.setText("");
            useUserNumberCheckBox.setChecked(false);
            viewPhoneNo.setVisibility(View.GONE);
            viewConsent.setVisibility(View.GONE);
        } else {
            // mAdvancedToEnterPhoneNo makes this banner hide happen once per instance.
            if (!mAdvancedToEnterPhoneNo) {
                mMessageHandler.hideBannerLine();
                mAdvancedToEnterPhoneNo = true;
            }

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "Phone # " + CommonPhoneUtils.getPhoneNumber(mContext) + " is available from Android API.");
            }

            boolean display = ConfigManager.getInstance(mContext)
                    .getBooleanConfig(ConfigManager.Configuration.SHOW_PHONE_NUMBER_EDIT);

            if (!display) {
                pnEditText.setText("");
                useUserNumberCheckBox.setChecked(false);
                viewPhoneNo.setVisibility(View.GONE);
                viewConsent.setVisibility(View.GONE);
            } else {
                // Sets mPhoneNumberView and the country prefix; this must run before the field is
                // used below and before verifyAccountDetailsAndActivate reads mPhoneNumberView.
                initializePhoneNumber();
                viewPhoneNo.setVisibility(View.VISIBLE);
                boolean b = ConfigManager.getInstance(mContext)
                        .getBooleanConfig(ConfigManager.Configuration.REQUIRE_SMS_CONSENT);
                // When SMS consent is required the field starts empty and disabled. Only checking
                // the consent box enables it, and unchecking clears and disables it again, so a
                // number can be submitted only with consent.
                if (b) {
                    viewConsent.setVisibility(View.VISIBLE);
                    useUserNumberCheckBox.setChecked(false);
                    pnEditText.setText("");
                    pnEditText.setEnabled(false);
                    imgPhone.setEnabled(false);
                    useUserNumberCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                pnEditText.setEnabled(true);
                                imgPhone.setEnabled(true);
                                pnEditText.requestFocus();
                            } else {
                                pnEditText.setText("");
                                pnEditText.setEnabled(false);
                                imgPhone.setEnabled(false);
                                mMessageHandler.resetErrorField(pnEditText, null);
                            }
                        }
                    });

                } else {
                    // Without a consent requirement the field is cleared but left editable and
                    // focused.
                    pnEditText.setText("");
                    useUserNumberCheckBox.setChecked(false);
                    viewConsent.setVisibility(View.GONE);
                    pnEditText.requestFocus();
                }
            }
        }
    }

    /**
     * Builds the entry screen: inflates the tablet or phone layout, makes it the content view,
     * sets the header and title, runs the phone, PIN and email helpers in that order, and wires
     * the register button. Any exception is only logged at debug level, so the screen can be left
     * partly built.
     */
    private void enterWSAccountCredentials(boolean isPINReattempt, boolean surpressPinLabel) {
        try {
            mActivity.setPreviousDisplayedState(4);
            if (mPolManager.isTablet()) {
                mViewWSEntry = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.activation_device_details_and_pin_tablet, null);
            } else {
                mViewWSEntry = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.activation_device_details_and_pin, null);
            }
            // Must come before displayPhoneNumber, which finds its widgets through
            // mActivity.findViewById and therefore needs this layout installed.
            mActivity.setContentView(mViewWSEntry);
            TextView labelText = (TextView) mViewWSEntry.findViewById(R.id.ActivationPINScreenLabel);
            labelText.setText(StringUtils2.formatPlaceholders(mContext.getResources()
                    .getString(R.string.ws_activation_ws_account_pin_create), new String[]{
                            mContext.getResources().getString(R.string.app_name)
                    }
                    ));
            mActivity.setTitle(mPolManager.getAppName());
            mMessageHandler.hideBannerLine();
            mMessageHandler.showAccountCreationSuccessBar();
            Logger.d(TAG, "Before displayPhoneNumber.");
            // Tablets get no phone row; their country code comes from the stored activation MCC
            // below.
            if (!mPolManager.isTablet()) {
                displayPhoneNumber();
            }
            Logger.d(TAG, "Before displayOrHidePINFields.");
            displayOrHidePINFields(false, surpressPinLabel);
            Logger.d(TAG, "Before displayOrHideEmail.");
            displayOrHideEmail();
            Logger.d(TAG, "After displayOrHideEmail.");
            if (mPolManager.isTablet()) {
                String mcc = mPolManager.getActivationMCC();
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "Tablet - MCC = " + mcc);
                }
                // Same keep-if-set rule as initializePhoneNumber, so an earlier code survives
                // redisplay.
                if (TextUtils.isEmpty(mCountryCode)) {
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.d(TAG, "MCC = " + mcc);
                    }
                    mCountryCode = "+" + DeviceUtils.getCountryCodeFromMCC(mcc);
                }

                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "Setting number as " + mCountryCode);
                }
            }
            Logger.d(TAG, "After setting number.");

            LinearLayout buttonLayout = (LinearLayout) mViewWSEntry.findViewById(R.id.buttonsLayout);
            Button btnRegister = (Button) buttonLayout.findViewById(R.id.ButtonRegister);
            // Tapping register submits the whole form, the same as the Done action on the last PIN
            // field.
            btnRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    verifyAccountDetailsAndActivate();
                }
            }
            );
        } catch (Exception ex) {
            Logger.d(TAG, "", ex);
        }
    }

    /**
     * Synchronized lazy creation; later calls return the existing instance and ignore the new
     * context and activity.
     */
    public static synchronized DeviceAndPinState getInstance(Context cntxt, ActivationActivity activity) {
        if (mInstance == null) {
            mInstance = new DeviceAndPinState(cntxt, activity);
        }
        return mInstance;
    }

    /**
     * Hides the keyboard only when the input method is active; HIDE_NOT_ALWAYS leaves it up if the
     * user opened it explicitly, and any exception from the call is swallowed.
     */
    private void hideSoftInputWindow(TextView view) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            try {
                imm.hideSoftInputFromWindow(view.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Fixes the MCC used for the prefix: a stored activation MCC wins, and only when it is empty
     * is the current SIM's MCC stored and used. The prefix therefore follows the first stored
     * country even if the SIM changes.
     */
    private void initializePhoneNumber() {
        mPhoneNumberView = (PrefixEditText) mActivity.findViewById(R.id.ActivationEditTextNumber1);
        String mcc = CommonPhoneUtils.getMCC(mContext);
        String prevMCC = mPolManager.getActivationMCC();
        if (prevMCC.equals("")) {
            mPolManager.setActivationMCC(mcc);
        } else {
            mcc = prevMCC;
        }

        if (TextUtils.isEmpty(mCountryCode)) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "MCC = " + mcc);
            }
            // Computed only while the code is empty, so a value set earlier, including the tablet
            // one, is kept.
            mCountryCode = "+" + DeviceUtils.getCountryCodeFromMCC(mcc);
        }

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "Setting number as " + mCountryCode);
        }

        // Restores the number last typed, saved by verifyPhoneNumber through setUserInputNumber.
        mUserNumber = mPolManager.getUserInputNumber();
        mPhoneNumberView.setText(mUserNumber);
        // Puts the caret at the end of the restored text: for "5551234" both selections move to
        // index 7.
        if (!TextUtils.isEmpty(mUserNumber)) {
            int len = mUserNumber.length();
            mPhoneNumberView.setSelection(len);
            Selection.setSelection(mPhoneNumberView.getText(), len);
        }

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "mCountryCode = " + mCountryCode);
        }

        if (mPhoneNumberView != null) {
            // The prefix is shown apart from the typed text, so the field holds only the local
            // part and later comparisons join mCountryCode and mUserNumber.
            mPhoneNumberView.setPrefixText(mCountryCode);
        }
    }

    /**
     * Builds a fixed "event" report for opting in to phone number verification and sends it only
     * when the report manager says it is available; otherwise nothing is recorded.
     */
    private void reportEvent() {
        ReportManager manager = new ReportManagerDelegate(mContext);
        if (manager.isAvailable()) {
            Report report = ReportBuilder.build("event");

            report.putField("event", "lifecycle_opt_in_phone_number_verification");
            report.putField("feature", "General");
            report.putField("category", "Lifecycle");
            report.putField("action", "Opt In Phone Number Verification");

            report.putField("interactive", String.valueOf(true));
            report.putField("userInitiated", String.valueOf(true));
            report.putField("desired", String.valueOf(true));

            manager.report(report);
        }
    }

    /**
     * Drops the shared instance so the next getInstance builds a new one with fresh context and
     * activity; stored PINs and country code go with it.
     */
    public static void setInstanceToNull() {
        mInstance = null;
    }

    /**
     * Handles every submission. It clears error highlights, saves the email and both PINs, and may
     * stop at email validation or a missing network. Otherwise it sends activation and branches on
     * the returned DialogID. On success it either finishes through sendUUToServer or hands off to
     * verifyPhoneNumber.
     */
    private void verifyAccountDetailsAndActivate() {
        boolean show = false;
        if (!mPolManager.isTablet()) {
            mMessageHandler.hideAccountCreationSuccessBar();
        }
        final EditText mfeEmail = (EditText) mViewWSEntry.findViewById(R.id.EnterEmailEditText);
        final EditText pinEditText = (EditText) mViewWSEntry.findViewById(R.id.EnterPINEditText);
        final EditText confirmPinEditText = (EditText) mViewWSEntry.findViewById(R.id.ConfirmPINEditText);
        final TextView subViewError = (TextView) mViewWSEntry.findViewById(R.id.ActivationSubLabelError);
        mMessageHandler.resetErrorField(mfeEmail, subViewError);
        mMessageHandler.resetErrorField(pinEditText, subViewError);
        mMessageHandler.resetErrorField(confirmPinEditText, subViewError);

        String mfeEmailString = "";
        String pin;
        DialogID resultDialog = null;

        if (mfeEmail != null) {
            mfeEmailString = mfeEmail.getText().toString();
        }
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "****mfeEmail  " + mfeEmailString);
        }

        // Both PINs are written to this instance and also to the instance the activity holds in
        // mDeviceAndPinState, so that object has them even if it is not this one.
        pin = pinEditText.getText().toString();
        setWSPIN(pin);
        pin = confirmPinEditText.getText().toString();
        setWSPIN2(pin);
        mActivity.mDeviceAndPinState.setWSPIN(pinEditText.getText().toString());
        mActivity.mDeviceAndPinState.setWSPIN2(confirmPinEditText.getText().toString());

        // Email blocks submission only when its field is visible, empty or invalid, and the policy
        // manager reports a dummy account. Without that flag a non-empty invalid address passes on
        // and is stored below.
        if ((mfeEmail != null && mfeEmail.getVisibility() != View.GONE
                && (TextUtils.isEmpty(mfeEmailString) || !StringUtils2
                        .isValidEmail(mfeEmailString))) && mPolManager.isDummyMcAfeeAccount()) {
            mMessageHandler.displayMessage(mActivity, DialogID.INVALID_EMAIL, false, false);
            String newText = mActivity.getString(R.string.ws_enter_email_not_valid);
            subViewError.setText(newText);
            mMessageHandler.highlightErrorField(mfeEmail, subViewError);
        } else {
            // An empty field falls back to the account email on record; a non-empty one replaces
            // the stored user email.
            if (TextUtils.isEmpty(mfeEmailString)) {
                /* if any previous assigned email is available in McAfee state */
                mfeEmailString = mPolManager.getMcAfeeAccountEmail();

            } else {
                /* update new user email */
                mPolManager.setUserEmail(mfeEmailString);
            }
            // Without a network only a message is shown; nothing is sent and no fields change.
            if (!CommonPhoneUtils.isNetworkAvailable(mActivationFlowHelper.mActivity)) {
                mMessageHandler.displayMessage(mActivity, DialogID.ERROR_NO_INTERNET, false);
            } else {
                // The result decides everything below: ACTIVATION_SUCCESS continues activation,
                // and any other DialogID is shown to the user.
                resultDialog = mActivity.mRegistration.sendActivationToServer(mUserNumber, mfeEmailString, getWSPIN(),
                        getWSPIN2());

                if (resultDialog != DialogID.ACTIVATION_SUCCESS) {
                    mMessageHandler.displayMessage(mActivity, resultDialog, false, false);
                    // A format error highlights the first PIN field. A mismatch highlights the
                    // confirmation field, and also the first field when its PIN length is not 6.
                    // Both clear the stored activation dialog message. Any other failure goes back
                    // through backFromEnterWSAccountCredentials, which saves the PINs and may
                    // reset the activation state.
                    switch (resultDialog) {
                    case PIN_FORMAT_ERROR:
                        hideSoftInputWindow(pinEditText);
                        mMessageHandler.highlightErrorField(pinEditText, subViewError);
                        subViewError.setText(mActivity.getString(R.string.ws_pin_format_error_msg));
                        mPolManager.setActivationDialogMsg("");
                        break;
                    case PIN_CHANGE_MISMATCH:
                        hideSoftInputWindow(confirmPinEditText);
                        mMessageHandler.highlightErrorField(confirmPinEditText, subViewError);
                        subViewError.setText(mActivity.getString(R.string.ws_change_pin_new_pins_match_error));

                        if (getWSPIN().length() != 6) {
                            hideSoftInputWindow(pinEditText);
                            mMessageHandler.highlightErrorField(pinEditText, subViewError);
                        }
                        mPolManager.setActivationDialogMsg("");
                        break;
                    default:
                        backFromEnterWSAccountCredentials();
                        break;
                    }
                } else {
                    final boolean showPinCreationPopup = ConfigManager.getInstance(mContext)
                            .getBooleanConfig(
                                    ConfigManager.Configuration.SHOW_PIN_CREATION_CONFIRMATION_POPUP);
                    // mPhoneNumberView is set only when the phone row was initialized; otherwise
                    // activation is finished with no phone handling.
                    if (mPhoneNumberView != null) {
                        mUserNumber = mPhoneNumberView.getText().toString();
                        String androidNumber = CommonPhoneUtils.getPhoneNumber(mContext);

                        boolean isConsentChecked = true;
                        boolean b = ConfigManager.getInstance(mContext)
                                .getBooleanConfig(ConfigManager.Configuration.REQUIRE_SMS_CONSENT);
                        final CheckBox useUserNumberCheckBox = (CheckBox) mActivity
                                .findViewById(R.id.check_box_enter_phone_number);
                        // Consent counts as missing only when REQUIRE_SMS_CONSENT is on and the
                        // box is unchecked.
                        if (b && !useUserNumberCheckBox.isChecked()) {
                            isConsentChecked = false;
                        }
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.d(TAG, "User entered number: " + mCountryCode + mUserNumber);
                            Logger.d(TAG, "Android API number: " + androidNumber);
                            Logger.d(TAG, "Do phone verification : " + mConfigManager.doPhoneVerification());
                            Logger.d(TAG, "Do phone #s match : "
                                    + ((mCountryCode + mUserNumber).equalsIgnoreCase(androidNumber)));
                        }

                        // Verification is skipped when consent is missing, the number is empty,
                        // verification is off in config, or the full number matches Android's and
                        // no verification is needed. Example: "+1" plus "5551234" equals a
                        // reported "+15551234" ignoring case, so with needsPhoneVerification false
                        // it is skipped.
                        if (!isConsentChecked
                                || TextUtils.isEmpty(mUserNumber)
                                || !mConfigManager.doPhoneVerification()
                                || ((mCountryCode + mUserNumber).equalsIgnoreCase(androidNumber) && !CommonPhoneUtils
                                        .needsPhoneVerification(mContext))) {

                            Logger.d(TAG, "Skip phone verification.");
                            // Only a number that matches Android's is stored as the activation and
                            // SMS number; an empty or different number leaves both untouched.
                            if (!TextUtils.isEmpty(mUserNumber) && ((mCountryCode + mUserNumber)
                                    .equalsIgnoreCase(androidNumber))) {
                                String s = mCountryCode + mUserNumber;
                                mPolManager.setActivationPhoneNumberForSMS(s);
                                mPolManager.setActivationNumber(s);
                            }
                            mPolManager.setCurrentSIM(CommonPhoneUtils.getSimId(mContext));
                            mPolManager.setMCC(CommonPhoneUtils.getMCC(mContext));
                            Logger.d(TAG, "showPinCreationPopup=" + showPinCreationPopup);
                            // The confirmation popup is requested only when the config enables it
                            // and the PIN field is visible, meaning a PIN was actually asked.
                            if (showPinCreationPopup) {
                                if (pinEditText.getVisibility() == View.VISIBLE) {
                                    show = true;
                                }
                            }
                            mActivationManager.sendUUToServer(show);

                        } else {
                            Logger.d(TAG, "Verify phone #.");
                            // This branch does not call sendUUToServer here; verifyPhoneNumber
                            // runs instead.
                            verifyPhoneNumber();
                        }
                        // The opt-in event is reported whenever the box is checked, whether or not
                        // verification ran.
                        if (useUserNumberCheckBox.isChecked()) {
                            reportEvent();
                        }
                    } else {
                        if (showPinCreationPopup) {
                            if (pinEditText.getVisibility() == View.VISIBLE) {
                                show = true;
                            }
                        }
                        mActivationManager.sendUUToServer(show);
                    }
                    // Registration time is stored on every successful activation result, whichever
                    // branch ran above.
                    mPolManager.storeRegistrationTime(System.currentTimeMillis());
                }
            }
        }
    }

    /**
     * Marks phone verification as pending after activation and saves the typed number for a later
     * redisplay. It then checks the SIM and network and asks the flow helper to verify the number.
     * An exception is only logged, so no message is shown in that case.
     */
    private void verifyPhoneNumber() {
        mPolManager.setPhoneVerificationPostActivation(true);
        mMessageHandler.hideMessageBanner();
        DialogID dialog = DialogID.VERIFY_PHONE_ERROR_FLIGHT_MODE;
        try {
            mUserNumber = mPhoneNumberView.getText().toString();
            mPolManager.setUserInputNumber(mUserNumber);
            SimState simState = CommonPhoneUtils.getSimState(mContext, false, false);
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "SimState = " + simState);
            }
            boolean isNetworkAvailable = CommonPhoneUtils.isNetworkAvailable(mContext);
            // Reported as an invalid SIM only when there is no network and the SIM state is
            // OFFLINE, NO_SIM or UNKNOWN; with a network even a missing SIM goes on to
            // verification.
            if (!isNetworkAvailable &&
                    ((simState == SimState.OFFLINE) || (simState == SimState.NO_SIM) || (simState == SimState.UNKNOWN))) {
                // Display invalid SIM state
                dialog = DialogID.ERROR_INVALID_SIM_STATE;
            } else {
                // The install id is cleared before verifyAndCheckPhoneNo runs with the stored
                // activation MCC and the current prefix.
                mPolManager.setActivationInstallID("");
                mMessageHandler.resetErrorField(mPhoneNumberView, null);

                dialog = mActivationFlowHelper.verifyAndCheckPhoneNo(mUserNumber, mPolManager.getActivationMCC(),
                        mCountryCode);
                if (dialog != DialogID.ACTIVATION_SUCCESS) {
                    mMessageHandler.highlightErrorField(mPhoneNumberView, null);
                } else {
                    mPolManager.setActivationDialogMsg("");
                }
            }

            // Any failure, including the invalid-SIM case, clears the stored dialog message and is
            // shown as a message.
            if (dialog != DialogID.ACTIVATION_SUCCESS) {
                mPolManager.setActivationDialogMsg("");
                mMessageHandler.displayMessage(mActivity, dialog, false, false);
            }
        } catch (Exception ex) {
            Logger.e(TAG, "exception ", ex);
        }

    }

    /**
     * Saves whatever is in both PIN fields so the next display restores them. Only when the device
     * is not yet activated does it move the activation manager to state 2.
     */
    void backFromEnterWSAccountCredentials() {
        if (mViewWSEntry != null) {
            EditText pin1EditText = (EditText) mViewWSEntry.findViewById(R.id.EnterPINEditText);
            EditText pin2EditText = (EditText) mViewWSEntry.findViewById(R.id.ConfirmPINEditText);
            if (pin1EditText != null) {
                setWSPIN(pin1EditText.getText().toString());
            }
            if (pin2EditText != null) {
                setWSPIN2(pin2EditText.getText().toString());
            }
        }
        if (!mPolManager.isActivated()) {
            mActivationManager.setNewState(2);
        }
    }

    /**
     * Returns null until a PIN has been saved.
     */
    public String getWSPIN() {
        return mWSPIN1;
    }

    public String getWSPIN2() {
        return mWSPIN2;
    }

    /**
     * Shows the entry screen when registration PIN features are on, CREATE_ASK_PIN is set, or a
     * non-tablet has no stored activation phone number; otherwise activation is sent at once
     * without the popup. The PIN fields follow their own state-manager check, so with both PIN
     * switches off a phone lacking a number still gets the screen but with the PIN fields hidden.
     */
    public void processIxsaRixCredentials(boolean isPINReattempt, boolean surpressPinLabel) {

        if (mPolManager.areRegistrationPINFeaturesEnabled()
                || mConfigManager
                        .getBooleanConfig(ConfigManager.Configuration.CREATE_ASK_PIN)
                || (!mPolManager.isTablet() && TextUtils.isEmpty(mPolManager
                        .getActivationPhoneNumber()))) {
            enterWSAccountCredentials(isPINReattempt, surpressPinLabel);

        } else {
            Logger.d(TAG, "Sending activation to server ...");
            mActivationManager.sendUUToServer(false);
        }

    }

    /**
     * Stores without any check; the format is tested only in the first field's editor action and
     * in the result of sendActivationToServer.
     */
    public void setWSPIN(String wSPIN1) {
        mWSPIN1 = wSPIN1;
    }

    public void setWSPIN2(String wSPIN2) {
        mWSPIN2 = wSPIN2;
    }
}
