/*
 * Lets the user choose a new PIN by typing it twice, sends it to the server and stores it locally
 * once the server replies. Both text watchers keep the submit button enabled only while both
 * fields pass the PINUtils format check. The click handler then runs verifyAndStorePin: it reports
 * a mismatch or a bad format through displayMessage, shows a dialog when offline, and otherwise
 * hands the server call to a background task. The activity finishes right after dispatching that
 * task, so the server reply is handled after the screen has closed. The back key ends with a
 * different result code than submitting does.
 */
package com.zenrivio.pinmanager;

import android.content.Context;
import android.content.DialogInterface;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.alvavo.csp.CSPUtility;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.command.CommandResponseListener;
import com.zenrivio.commandService.MMSServerInterface;
import com.zenrivio.resources.R;
import com.zenrivio.utils.PINDisplayUtils;
import com.zenrivio.utils.PINUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.core.CancelSignal;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Constants;

public class CreatePinActivity extends BaseActivity {
    private static final String TAG = "CreatePinActivity";

    /**
     * Returns true only for the search key, which tells the dialog the event was consumed; every
     * other key keeps its normal handling.
     */
    public static final DialogInterface.OnKeyListener DISABLE_SEARCH_KEY = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            return (KeyEvent.KEYCODE_SEARCH == keyCode);
        }
    };

    private EditText mNewPIN1;
    private EditText mNewPIN2;
    /**
     * Assigned just before the background task starts, so the task and its response listener both
     * read the PIN that passed validation.
     */
    private String mNewPin = "";
    private Button mSubmitBtn;
    final static int PIN_CHANGE_MISMATCH = 1;
    final static int PIN_FORMAT_ERROR = 2;
    /**
     * Its value 3 is both the no-internet dialog ID and the result code set after a PIN is
     * submitted.
     */
    static final int ERROR_NO_INTERNET = 3;
    CancelSignal mCancelObj = new CancelSignal();
    /**
     * The field and label last highlighted by displayMessage; both stay null until the first
     * mismatch or format error.
     */
    EditText mIncorrectView = null;
    TextView mIncorrectTextView = null;

    private void init() {

        mNewPIN1 = (EditText) findViewById(R.id.enter_password_edit_text);
        mNewPIN2 = (EditText) findViewById(R.id.confirm_password_edit_text);
        mSubmitBtn = (Button) findViewById(R.id.button_submit);

        // Each watcher rechecks both fields because the button depends on both; the edited field
        // is checked first, and if only the other one fails, focus moves to it.
        mNewPIN1.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

                if (PINUtils.verifyPINFormat(mNewPIN1.getText().toString()) != PINUtils.PIN_CHECK.FORMAT_OK) {
                    mSubmitBtn.setEnabled(false);
                } else {
                    // if pin1 is in correct format
                    if (PINUtils.verifyPINFormat(mNewPIN2.getText().toString()) != PINUtils.PIN_CHECK.FORMAT_OK) {
                        mSubmitBtn.setEnabled(false);
                        mNewPIN2.requestFocus();
                    } else {
                        mSubmitBtn.setEnabled(true);
                        mSubmitBtn.requestFocus();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        mNewPIN2.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

                if (PINUtils.verifyPINFormat(mNewPIN2.getText().toString()) != PINUtils.PIN_CHECK.FORMAT_OK) {
                    mSubmitBtn.setEnabled(false);
                } else {
                    // if pin2 is in correct format
                    if (PINUtils.verifyPINFormat(mNewPIN1.getText().toString()) != PINUtils.PIN_CHECK.FORMAT_OK) {
                        mSubmitBtn.setEnabled(false);
                        mNewPIN1.requestFocus();
                    } else {
                        mSubmitBtn.setEnabled(true);
                        mSubmitBtn.requestFocus();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Starts disabled because the watchers only run once text changes.
        mSubmitBtn.setEnabled(false);

        // The watchers check only format; equality of the two entries is checked on click.
        mSubmitBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                verifyAndStorePin(CreatePinActivity.this);
            }
        });

    }

    /**
     * Sends enrollment data, then initializes the drawer component only when the
     * IS_CDC_DRAWER_ENABLED config is true. verifyAndStorePin calls it on its worker thread when
     * StateManager reports the token has not yet gone out with UU.
     */
    public static void setCSPData(Context mContext) {
        Logger.info(TAG, "Calling setEnrollmentData.");
        CSPUtility.invokeSetEnrollmentData(mContext);
        boolean isDrawerEnabled = ConfigManager.getInstance(mContext).getBooleanConfig(
                ConfigManager.Configuration.IS_CDC_DRAWER_ENABLED);
        Logger.info(TAG, "For CDCInitialize: Is the drawer enabled? " + isDrawerEnabled);
        if (isDrawerEnabled) {
            CSPUtility.invokeCDCInitialize(mContext);
        }
    }

    private void verifyAndStorePin(Context mContext) {

        String pin = mNewPIN1.getText().toString();

        // Mismatch is checked before format, so "1234" against "1243" reports a mismatch even when
        // both are well formed.
        if (pin.compareTo(mNewPIN2.getText().toString()) != 0) {
            displayMessage(this, Constants.DialogID.CHANGE_PIN_MISMATCH);
        } else if (PINUtils.verifyPINFormat(pin) != PINUtils.PIN_CHECK.FORMAT_OK) {
            displayMessage(this, Constants.DialogID.CHANGE_PIN_FORMAT_ERROR);
        } else {

            NetworkInfo.State networkstate = CommonPhoneUtils.getNetworkState(this);

            // Only an explicit DISCONNECTED state blocks submission; any other state, including
            // unknown or connecting, proceeds.
            if (NetworkInfo.State.DISCONNECTED.equals(networkstate)) {
                showDialog(ERROR_NO_INTERNET);
            } else {
                mNewPin = pin;
                AsyncExecutor.execute(new Runnable() {

                    @Override
                    public void run() {

                        // mNewPin - set as member variable
                        new MMSServerInterface(CreatePinActivity.this, true, mCancelObj);
                        if (!StateManager.getInstance(CreatePinActivity.this)
                                .hasC2DMTokenBeenSentInUU()) {
                            setCSPData(CreatePinActivity.this);
                        }

                        // The PIN goes out as field p of a UU command. The local copy is updated
                        // only in onResponded and only for a non-empty reply, so a failed or empty
                        // reply leaves the stored PIN unchanged.
                        Command cmd = CommandManager.getInstance(CreatePinActivity.this)
                                .createCommand("UU");
                        cmd.putField("p", mNewPin);
                        CommandManager.getInstance(CreatePinActivity.this).sendCommand(cmd,
                                new CommandResponseListener() {

                                    @Override
                                    public void onFailed(Command[] cmd, int code) {
                                    }

                                    @Override
                                    public void onResponded(Command[] cmd, String response) {
                                        if (!TextUtils.isEmpty(response)) {
                                            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                                Logger.debug(TAG, "server reply" + response);
                                            }
                                            // Uses the context carried by the first command, since
                                            // the activity finishes right after dispatching the
                                            // task.
                                            StateManager.getInstance(cmd[0].mContext).setUserPIN(
                                                    mNewPin);
                                        }
                                    }
                                });
                    }
                });

                // Result and finish happen without waiting for the server; 3 is one of the two
                // codes PinProtectedSubPaneFragment counts as a passed PIN step.
                setResult(ERROR_NO_INTERNET);

                finish();
            }
        }

    }

    /**
     * Looks up the text for the dialog ID. When the text is non-empty, it highlights the field
     * tied to that error and shows the error banner; when it is empty, it only logs.
     */
    public void displayMessage(Context context, Constants.DialogID dialogText) {

        String errorMessage = PINDisplayUtils.getErrorMessage(context, dialogText);

        if (TextUtils.isEmpty(errorMessage)) {
            Logger.debug(TAG, "Should not come here");
        } else {
            // Only the two PIN errors choose views; any other ID reuses the views from an earlier
            // call, or null ones on the first call.
            switch (dialogText) {
            case CHANGE_PIN_MISMATCH: {
                mIncorrectView = (EditText) findViewById(R.id.confirm_password_edit_text);
                mIncorrectTextView = (TextView) findViewById(R.id.pins_mismatch_error);
            }
                break;
            case CHANGE_PIN_FORMAT_ERROR: {
                mIncorrectView = (EditText) findViewById(R.id.enter_password_edit_text);
                mIncorrectTextView = (TextView) findViewById(R.id.pin_format_error_text);
            }
                break;
            }
            PINDisplayUtils.highlightErrorField(this, mIncorrectView, mIncorrectTextView);

            // Populate the message banner with an Error Icon and Error Message so
            // that it can be displayed
            View banner = findViewById(R.id.msgBanner);
            TextView text = (TextView) banner.findViewById(R.id.pm_errorText);
            text.setText(getString(R.string.banner_error_message));
            // Make the banner visible - do this after assigning the resources.
            banner.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init, which looks up its views by ID.
        setContentView(R.layout.activity_create_pin);
        init();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {

        // Back ends the activity with result 4; every other key goes to the base class, and its
        // return value is passed on.
        case KeyEvent.KEYCODE_BACK:
            setResult(4);
            finish();
            break;
        default:
            result = super.onKeyDown(keyCode, event);

        }
        return result;
    }

}
