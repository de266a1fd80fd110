/*
 * Runs the device activation screen as a state machine whose numbered states come from
 * ActivationManager. That manager calls back through the listener methods (newState,
 * stateTimedOut, nextTick, showToast), and each of them posts its work to the UI thread. newState
 * first tears down the tracked progress dialog and runs per-state side effects, then hands off to
 * initState for the screen or flow that state starts. The per-step helpers (flow helper, message
 * handler, verification, branding and PIN states) are singletons fetched in onCreate and onResume
 * and cleared in onPause, so they must be re-fetched before use after a pause. The static
 * mCurrentProgressDialog records the one managed progress dialog, and every removal path resets it
 * to 0.
 */
package com.zenrivio.activation;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.zenrivio.activityplugins.NotificationsMenuPluginExclusion;
import com.zenrivio.activitystack.ActivitySelectors;
import com.zenrivio.activitystack.ActivityStackDelegate;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.command.CheckPhoneStateAsyncTask;
import com.zenrivio.command.CheckPhoneStateHandler;
import com.zenrivio.oobe.BackgroundRegistrationError.ResultCode;
import com.zenrivio.oobe.OOBERegManager;
import com.zenrivio.oobe.OOBEService;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.registration.utils.SilentRegUtils;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.activities.StateListener;
import com.ixsarix.activities.WsProgressDialog;
import com.ixsarix.core.ServerTimeoutThread;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Constants.DialogID;
import com.ixsarix.utils.DisplayUtils;
import com.ixsarix.utils.MlsTourHelper;
import com.ixsarix.utils.StringUtils2;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Acts as the activation listener for ActivationManager, as a state listener and as the timeout
 * listener whose nextTick receives the countdown seconds. NotificationsMenuPluginExclusion is only
 * implemented here; none of its members are used in this class.
 */
public class ActivationActivity extends BaseActivity
        implements NotificationsMenuPluginExclusion, StateListener, ServerTimeoutThread.TimeoutListener {

    private static final String TAG = "ActivationActivity";

    // Current activation state
    int mActState = 1;

    /**
     * Saved to the instance bundle only while mActState is 4, and read back unconditionally in
     * onRestoreInstanceState, so it can come back null.
     */
    private String mUserNumber = null;

    /**
     * Managed dialog IDs handled by onCreateDialog, with values 1 to 7.
     * DIALOG_PROGRESS_REGISTRATION and DIALOG_PROGRESS_SILENT_ACTIVATION also serve as keys that
     * stateTimedOut switches on.
     */
    public static final int DIALOG_PROGRESS_LOOP_BACK_CHECK = 1;
    public static final int DIALOG_PROGRESS_AUTO_VERIFICATION = 2;
    public static final int DIALOG_PROGRESS_CONFIGURE_CLIENT = 3;
    public static final int DIALOG_BRANDING_ERROR = 4;
    public static final int DIALOG_PROGRESS_REGISTRATION = 5;
    public static final int DIALOG_ERROR_NO_INTERNET = 6;
    public static final int DIALOG_PROGRESS_SILENT_ACTIVATION = 7;

    /**
     * Static, so it is shared by every instance of this activity; 0 means no progress dialog is
     * tracked. onCreateDialog sets it when it builds a progress dialog, and every removeDialog
     * path sets it back to 0 so no stale ID is removed twice.
     */
    private static int mCurrentProgressDialog = 0;

    // show error
    Dialog showErrorDialog = null;

    /**
     * Only ever read in onDestroy, where it is dismissed if non-null.
     */
    private AlertDialog actCodeDialog = null;

    public Handler mHandler;

    /**
     * The most recently built progress dialog; nextTick and setDialogMsg update its message text
     * while mCurrentProgressDialog is non-zero.
     */
    WsProgressDialog mProgDialog;

    /**
     * These fields are filled by createStateObjects from each helper's getInstance.
     * destroyStateObjects clears the singletons, but these fields keep their old references until
     * the next createStateObjects call.
     */
    ActivationFlowHelper mActivationFlowHelper;
    DeviceAndPinState mDeviceAndPinState;
    Registration mRegistration;
    OOBERegManager mOobeRetryManager;
    boolean mIsUnknownTablet;
    ActivationManager mActivationManager;
    private MessageHandler mMessageHandler;
    AutoVerificationState mAutoVerificationState;
    LoopBackCheckState mLoopBackCheckState;
    SendActivationState mSendActivationState;
    DynamicBrandingState mDynamicBrandingState;
    RegPolicyManager mPolManager;
    ConfigManager mConfigManager;
    /**
     * Default shared-preferences flag, written true after the PIN creation toast in state 6; only
     * the second half of that toast's condition checks it.
     */
    private final String PREF_KEY_AA_DPCM = "aa_dpcm";

    /**
     * Layout resource ID last passed to setContentView(int); -1 means no layout ID is recorded, so
     * the next call always inflates.
     */
    private int mCurrentContentView = -1;
    static boolean mIsReinstallation = false;
    /**
     * Mirrors the screen-state value held by the policy manager. It is loaded in onCreate and
     * written through setPreviousDisplayedState, and the value 4 makes back navigation and state
     * 10 return to the credentials step.
     */
    int mCurrentDisplayedScreenState = 0;
    /**
     * Static flag set once checkPhoneState starts its task and cleared when the task reports or a
     * new activation state starts; nextTick uses it to decide whether to show the configuring
     * dialog.
     */
    public static boolean mIsCheckPhoneState = false;

    /**
     * isOOBEActivation. is OOBE Activation
     * 
     * @return isOOBEActivation
     */
    private boolean isOOBEActivation() {
        // Reads the launch intent extra and falls back to false when the extra is absent.
        return getIntent().getBooleanExtra("IS_OOBE_ACTIVATION", false);
    }

    /**
     * forceAppExit. App Exit
     */
    private void forceAppExit() {
        Logger.debug(TAG, "in forceappexit");

        // In OOBE mode the in-progress flag is cleared and the exit action is broadcast before any
        // finishing, so the receiver learns of the exit even though the process is killed right
        // after.
        boolean isOOBEActivation = isOOBEActivation();
        Logger.debug(TAG, "isOOBEActivation  = " + isOOBEActivation);
        if (isOOBEActivation) {
            CommonPhoneUtils.setOOBEInProgress(getApplicationContext(), false);

            Intent intent = new Intent("com.zenrivio.action.LGE_OOBE_EXIT");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            sendBroadcast(intent);
            Logger.debug(TAG, "Intent with action com.zenrivio.action.LGE_OOBE_EXIT has been broadcast.");
        }
        // Finishes the flow helper's activity and then this one, then killSelf ends the whole
        // process, so no code after this sequence, onDestroy included, gets to run.
        mActivationFlowHelper.mActivity.finish();
        finish();
        killSelf();

    }

    @Override
    public Dialog onCreateDialog(int id) {
        super.onCreateDialog(id);

        Dialog returnDialog = null;

        // First check with base class to see if it needs to create a dialog
        returnDialog = super.onCreateDialog(id);

        // If nothing was created, continue with our own flow.
        if (returnDialog != null) {
            return returnDialog;
        }

        // Each progress case records its ID in mCurrentProgressDialog so later cleanup knows what
        // to remove. The two alert cases, branding error and no internet, are not tracked this
        // way.
        switch (id) {
            case DIALOG_PROGRESS_LOOP_BACK_CHECK:
                mCurrentProgressDialog = DIALOG_PROGRESS_LOOP_BACK_CHECK;
                // The body placeholder is filled with country code plus phone number, wrapped in
                // U+200E left-to-right marks so the digits keep their order inside right-to-left
                // text. onPrepareDialog refreshes this same text whenever the cached dialog is
                // shown again.
                mProgDialog = WsProgressDialog.showWaitDialog(this,
                        getText(R.string.ws_activation_prog_verification_title),
                        StringUtils2.formatPlaceholders(
                                getString(R.string.ws_activation_prog_verification_body),
                                new String[] {
                                        "\u200e"
                                                + mPolManager.getActivationCountryCode()
                                                + mPolManager.getActivationPhoneNumber() + "\u200e"
                                }),
                        false, false, null, getText(R.string.ws_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel order: stop the timeout thread first so it can't fire a
                                // timeout, then turn off auto verification, clear the stored
                                // number and move the manager to state 4.
                                mActivationManager.cancelTimeOutThread();
                                mPolManager.setAutoVerification(false);
                                mPolManager.setActivationNumber("");
                                mActivationManager.setNewState(4);
                            }
                        });

                returnDialog = mProgDialog;
                break;

            case DIALOG_PROGRESS_AUTO_VERIFICATION:
                mCurrentProgressDialog = DIALOG_PROGRESS_AUTO_VERIFICATION;
                mProgDialog = WsProgressDialog.showWaitDialog(this,
                        getText(R.string.ws_activation_prog_verification_title),
                        StringUtils2.formatPlaceholders(
                                getString(R.string.ws_activation_prog_verification_body),
                                new String[] {
                                        "\u200e"
                                                + mPolManager.getActivationCountryCode()
                                                + mPolManager.getActivationPhoneNumber() + "\u200e"
                                }),
                        false, false, null, getText(R.string.ws_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling auto verification clears the install ID and the
                                // branding-done flag before switching to manual verification, so
                                // the later checks on install ID length (greater than 2) treat the
                                // device as having none.
                                mActivationManager.cancelTimeOutThread();
                                mPolManager.setAutoVerification(false);
                                mPolManager.setActivationInstallID("");
                                mPolManager.setDynamicBrandingDone(false);
                                mActivationFlowHelper.startManualVerification(ActivationActivity.this);
                            }
                        });
                returnDialog = mProgDialog;

                break;

            case DIALOG_PROGRESS_CONFIGURE_CLIENT:
                mCurrentProgressDialog = DIALOG_PROGRESS_CONFIGURE_CLIENT;
                mProgDialog = WsProgressDialog.showWaitDialog(this,
                        getText(R.string.ws_activation_prog_checking_account_title),
                        getText(R.string.ws_configuration_msg));
                returnDialog = mProgDialog;
                break;

            case DIALOG_BRANDING_ERROR:
                // The timer is stopped before the error dialog is built, so no timeout callback
                // arrives while the user reads it.
                mActivationManager.cancelTimeOutThread();
                // Error dialog for a failed dynamic branding request
                String errMsg = this.getString(R.string.ws_purchase_error_common);

                StateManager stateManager = StateManager.getInstance(this);
                int index = 0;

                // The button-index argument is the expression index=index+1, which evaluates to 1.
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(stateManager.getAppName())
                        .setMessage(errMsg)
                        .setPositiveButton(R.string.ok_string, index=index+1,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        mPolManager.setDynamicBrandingDone(false);

                                        mPolManager.setActivationInstallID("");
                                        // Retries from scratch: with auto verification still on,
                                        // the manager goes back to state 11; otherwise the flow
                                        // drops to manual verification.
                                        if (mPolManager.isAutoVerification()) {
                                            mActivationManager.setNewState(11);
                                        }
                                        else {
                                            mActivationFlowHelper.startManualVerification(ActivationActivity.this);
                                        }
                                    }

                                }).create();
                returnDialog = dialog;
                break;

            case DIALOG_PROGRESS_REGISTRATION:
                mCurrentProgressDialog = DIALOG_PROGRESS_REGISTRATION;
                mProgDialog = WsProgressDialog.showWaitDialog(this,
                        getText(R.string.ws_activation_prog_registration_title),
                        getText(R.string.ws_activation_prog_registration_body));
                returnDialog = mProgDialog;
                break;

            case DIALOG_ERROR_NO_INTERNET:
                StateManager stateManagerPCMNoInternet = StateManager.getInstance(this);
                String errNoInternetMsg = this.getString(R.string.ws_error_no_internet);
                int indexNo = 0;
                // Not cancelable, so touches outside can't close it; the only ways out are the OK
                // button and the keys handled by the key listener below, each of which exits the
                // app.
                AlertDialog dialog1 = new AlertDialog.Builder(this)
                        .setTitle(stateManagerPCMNoInternet.getAppName())
                        .setMessage(errNoInternetMsg)
                        .setPositiveButton(R.string.ok_string,indexNo=indexNo+1,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        forceAppExit();
                                    }
                                })
                        .setCancelable(false).create();
                // Back always exits and Menu exits only in OOBE mode. Returning false leaves the
                // key event to the dialog's default handling as well.
                dialog1.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_MENU:
                                if (isOOBEActivation()) {
                                    Logger.debug(TAG, "DIALOG_ERROR_NO_INTERNET KEYCODE_MENU exit ");
                                    forceAppExit();
                                }
                                break;
                            case KeyEvent.KEYCODE_BACK:
                                Logger.debug(TAG, "DIALOG_ERROR_NO_INTERNET KEYCODE_BACK exit ");
                                forceAppExit();
                                break;

                            default:
                                break;
                        }
                        return false;
                    }
                });

                returnDialog = dialog1;
                break;
            case DIALOG_PROGRESS_SILENT_ACTIVATION:
                mCurrentProgressDialog = DIALOG_PROGRESS_SILENT_ACTIVATION;
                // Uses the same title and body as the registration dialog, but its own ID lets
                // stateTimedOut run the branding cleanup for it instead of the registration error
                // path.
                mProgDialog = WsProgressDialog.showWaitDialog(this,
                        getText(R.string.ws_activation_prog_registration_title),
                        getText(R.string.ws_activation_prog_registration_body));
                returnDialog = mProgDialog;
                break;
        }
        return returnDialog;
    }

    private void createStateObjects() {
        // Order matters: mPolManager must already be set, because the tablet check below reads it.
        mRegistration = Registration.getInstance(this);
        mActivationFlowHelper = ActivationFlowHelper.getInstance(this, this);
        mMessageHandler = MessageHandler.getInstance(this, this);

        if (!mPolManager.isTablet()) {
            // On tablets the loop-back state is not fetched, so mLoopBackCheckState keeps whatever
            // reference it held before.
            mLoopBackCheckState = LoopBackCheckState.getInstance(this, this);
        }
        mAutoVerificationState = AutoVerificationState.getInstance(this, this);
        mDynamicBrandingState = DynamicBrandingState.getInstance(this, this);
        mDeviceAndPinState = DeviceAndPinState.getInstance(this, this);
        mSendActivationState = SendActivationState.getInstance(this);
        mOobeRetryManager = OOBERegManager.getInstance(this);
    }

    private void destroyStateObjects() {
        // Clears every helper singleton that createStateObjects fetches except OOBERegManager,
        // which keeps its instance.
        Registration.setInstanceToNull();
        ActivationFlowHelper.setInstanceToNull();
        MessageHandler.setInstanceToNull();
        LoopBackCheckState.setInstanceToNull();
        AutoVerificationState.setInstanceToNull();
        DynamicBrandingState.setInstanceToNull();
        DeviceAndPinState.setInstanceToNull();
        SendActivationState.setInstanceToNull();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reports the menu as created without adding any items.
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        // Consumes every menu selection without acting on it.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Marks registration as running for the whole life of the activity; onDestroy sets it back
        // to false.
        OOBEService.setRegInProgress(true);

        // The manager and policy manager are fetched before restorePreviousDisplayedState and
        // createStateObjects, because both of those read mPolManager.
        mActivationManager = ActivationManager.getInstance(this);
        mActivationManager.setActivationListener(this, this);
        mConfigManager = ConfigManager.getInstance(this);
        mPolManager = RegPolicyManager.getInstance(this);

        restorePreviousDisplayedState();

        createStateObjects();

        if (mActivationFlowHelper != null) {
            // trigger_id defaults to 0 when absent. action_after_activation may be null and is
            // handed to the manager unchanged.
            int regflowID = getIntent().getIntExtra("trigger_id", 0);
            String actionAfterActivation = getIntent().getStringExtra("action_after_activation");
            if (Logger.isLoggable("ActivationActivity", Log.DEBUG)) {
                Logger.debug("ActivationActivity", "actionAfterActivation = " + actionAfterActivation);
            }
            ActivationManager.getInstance(ActivationActivity.this).setActionAfterActivation(
                    actionAfterActivation);

            mActivationFlowHelper.setRegFlowTriggerId(regflowID);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Logger.isLoggable("ActivationActivity", Log.DEBUG)) {
            Logger.debug("ActivationActivity", "Resume: title is " + getTitle());
            Logger.debug("ActivationActivity", "Resume: title in database is "
                    + mPolManager.getAppName());
        }
        if (getTitle() != mPolManager.getAppName()) {
            setTitle(mPolManager.getAppName());
        }

        // The state before this resume; on the first resume it is the field default of 1, so a
        // manager state other than 1 counts as a change below.
        int oldState = mActState;
        mActState = mActivationManager.getCurrentState();

        if (Logger.isLoggable("ActivationActivity", Log.DEBUG)) {
            Logger.debug("ActivationActivity", "Resume - state : " + mActState + ". Old state : "
                    + oldState);
            Logger.debug("ActivationActivity", "Is tablet? " + mPolManager.isTablet());
        }

        // Re-fetched on every resume because onPause cleared the helper singletons.
        createStateObjects();

        if (Logger.isLoggable("ActivationActivity", Log.DEBUG)) {
            Logger.debug("ActivationActivity", "725102: mActState = " + mActState);
        }
        // Resuming in state 11 with no change finishes the activity. finish() does not return
        // early, so the rest of onResume still runs on the finishing instance.
        if (oldState == mActState && mActState == 11) {
            finish();
        }
        if (mActState == 2) {
            mActivationFlowHelper.startManualVerification(this);
            if (Logger.isLoggable("ActivationActivity", Log.DEBUG)) {
                Logger.debug("ActivationActivity", "mActState = " + mActState);
                Logger.debug("ActivationActivity", "Current displayed screen state: "
                        + mCurrentDisplayedScreenState);
            }
        } else {
            // If the device hasn't been activated (i.e. if it's in a
            // intermediate state) and we can retrieve a saved message, then
            // display it in a message banner.
            if (mActState == 3 || mActState == 11) {
                if (mActState == 3) {
                }
                // The saved message is the name of a DialogID constant. valueOf throws
                // IllegalArgumentException for an unknown name, which the catch below logs; an
                // empty or null message is skipped.
                String dialogMsg = mPolManager.getActivationDialogMsg();

                try {
                    if (!TextUtils.isEmpty(dialogMsg)) {
                        DialogID msgID = DialogID.valueOf(dialogMsg);
                        if (msgID != null) {
                            mMessageHandler.displayMessage(this, msgID, false,
                                    mPolManager.isActivationDialogPopup());
                        }
                    }
                } catch (Throwable e) {
                    if (Logger.isLoggable("ActivationActivity", Log.DEBUG)) {
                        Logger.debug("ActivationActivity", "Activation dialogMsg is invalid; "
                                + "Dialog message : " + dialogMsg);
                    }
                }
            }
        }

        // Acts only on a state change. Any state but 6 goes through initNewActivationState with
        // its telco check, while state 6 goes straight to newState after the upsell action check.
        if (mActState != oldState) {
            if (mActState != 6) {
                Logger.debug("ActivationActivity", "Device not activated yet.");
                initNewActivationState(oldState);
            } else if (mActState == 6) {
                Intent intent = this.getIntent();
                if (intent != null) {
                    final String action = intent.getAction();
                    if (Logger.isLoggable("ActivationActivity", Log.DEBUG)) {
                        Logger.debug("ActivationActivity", "ActivationActivity.getIntent().getAction()"
                                + " is: " + action);
                    }
                    // Launching with the activate-and-upsell action makes the upsell panel the
                    // action to run after activation, replacing the value set in onCreate.
                    if (action != null && action.equals("com.ixsarix.activate_and_upsell")) {
                        mActivationManager.setActionAfterActivation(QuaveVexIntents.SHOW_UPSELL_PANEL
                                .toString());

                    }
                } else {
                    if (Logger.isLoggable("ActivationActivity", Log.DEBUG)) {
                        Logger.debug("ActivationActivity", "ActivationActivity.getIntent() is: null");
                    }
                }
                newState(oldState, mActState);
            }
        }
        // Runs on every resume, after any message displayed above.
        mMessageHandler.hideMessageBanner();
        mMessageHandler.restoreErrorField();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume, which re-fetches the helpers cleared here.
        destroyStateObjects();
    }

    private void restorePreviousDisplayedState() {
        // Reads the value that setPreviousDisplayedState stores in the policy manager, so a new
        // instance starts from the last screen recorded.
        mCurrentDisplayedScreenState = mPolManager.getActivationPreviousDisplayedState();
    }

    public int setPreviousDisplayedState(int nScreenStateShown) {
        // Updates the field and the policy manager together, so restorePreviousDisplayedState in a
        // later onCreate sees the same value; the stored value is returned.
        mCurrentDisplayedScreenState = nScreenStateShown;
        mPolManager.setActivationPreviousDisplayedState(mCurrentDisplayedScreenState);
        return mCurrentDisplayedScreenState;
    }

    void backToPreviousDisplayedState() {
        // Screen state 4, or any install that isn't pre-installed, goes back to the credentials
        // step; pre-installed builds on any other screen restart manual verification.
        if (mCurrentDisplayedScreenState == 4
                || !mPolManager.isPreInstalled()) {
            mDeviceAndPinState.backFromEnterWSAccountCredentials();
        } else {
            mActivationFlowHelper.startManualVerification(this);
        }
    }

    public void killSelf() {
        // Finishes every activity in the stack before killing the process.
        new ActivityStackDelegate(this).finishActivities(ActivitySelectors.Any);

        if (OOBEService.isOOBETriggerred()) {
            // Reports UNKNOWN to the OOBE service before the process goes away, when OOBE started
            // this flow.
            OOBEService.setResultCodeAndWait(ResultCode.UNKNOWN);
        }

        // killProcess ends the app's own process at once, so no later lifecycle callbacks run.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void initNewActivationState(int oldState) {
        // Any check-phone-state wait is abandoned, so nextTick stops showing its dialog.
        mIsCheckPhoneState = false;
        if (mCurrentProgressDialog != 0) {
            try {
                // removeDialog is wrapped in a try block, and the ID is reset to 0 whether or not
                // it throws.
                this.removeDialog(mCurrentProgressDialog);
            } catch (Exception e) {
                Logger.error(TAG, "Exception =", e);
            }
            mCurrentProgressDialog = 0;
        }
        // Close the quick tour screen if it is still open
        finishActivity(1000);
        // An unsupported telco stops the flow: the method returns before newState, and both the OK
        // button and dismissal finish the activity. If showDialog returns null, no listener is
        // attached and the activity stays open.
        if (!CommonPhoneUtils.isTelcoSupported(this)) {
            Dialog telcoErrorDialog = DisplayUtils.showDialog(this, DialogID.TELCO_NOT_SUPPORTED,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

            if (telcoErrorDialog != null) {
                telcoErrorDialog.setCanceledOnTouchOutside(false);
                telcoErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            }
            return;
        }

        // State 0 is mapped to 1 before the state is entered.
        if (mActState == 0) {
            mActState = 1;
        }
        try {
            // newState uses runOnUiThread, which runs the Runnable immediately when the caller is
            // already on the UI thread, so exceptions from the state handling can surface here and
            // are logged.
            newState(oldState, mActState);
        } catch (Exception e) {
            Logger.error(TAG, "exception ", e);
        }
        String dialogMsg = mPolManager.getActivationDialogMsg();

        if (!TextUtils.isEmpty(dialogMsg)) {
            DialogID msgID = null;
            try {
                msgID = DialogID.valueOf(dialogMsg);
            } catch (IllegalArgumentException e) {
                Logger.error(TAG, "Exception =", e);
            }
            if (msgID != null) {
                // The flight-mode message is cleared from the policy manager instead of being
                // shown, so it doesn't come back on the next resume.
                if (msgID == DialogID.VERIFY_PHONE_ERROR_FLIGHT_MODE) {
                    mPolManager.setActivationDialogMsg("");
                } else {
                    mMessageHandler.displayMessage(this, msgID, false,
                            mPolManager.isActivationDialogPopup());
                }
            }
        }
    }

    @Override
    public void newState(final int oldState, final int newState) {
        // Manager callbacks may arrive on other threads, so all dialog and state handling is
        // posted to the UI thread; on the UI thread it runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActState = newState;
                if (Logger.isLoggable("ActivationActivity", Log.DEBUG)) {
                    Logger.debug("ActivationActivity", "New state = " + newState);
                }
                // Any tracked progress dialog is removed before the finishing check, so a dialog
                // is never left behind, even on a finishing activity.
                if (mCurrentProgressDialog != 0) {
                    ActivationActivity.this.removeDialog(mCurrentProgressDialog);
                    mCurrentProgressDialog = 0;
                }

                if (this == null || ActivationActivity.this.isFinishing()) {
                    Logger.debug("ActivationActivity", "this is finishing?");
                    return;
                }

                // Cases 9 and 10 return and skip initState; every other state, unknown ones
                // included, falls through to initState below.
                switch (newState) {

                    case 3:
                        mLoopBackCheckState.displayProgressDialog();
                        break;
                    case 9:
                        // mCurrentProgressDialog is already 0 here after the removal above. The
                        // branding state then handles the error, and the return skips initState.
                        removeDialog(mCurrentProgressDialog);
                        mCurrentProgressDialog = 0;
                        if (!mPolManager.isTablet()) {
                            mDeviceAndPinState.mAdvancedToEnterPhoneNo = false;
                        }
                        mDynamicBrandingState.handleBrandingError();
                        return;
                    case 11:
                        // The install ID counts as present only when longer than 2 characters; ""
                        // or "ab" skip the display. Pre-installed configs break before it, and
                        // initState(11) runs in either case.
                        if (mPolManager.getActivationInstallID().length() > 2) {
                            if (mConfigManager.isPreInstalled(ActivationActivity.this)) {
                                break;

                            }
                            mAutoVerificationState.display(false);
                        }
                        break;
                    case 10:
                        // Registration timed out: stateTimedOut posts the timeout error and a
                        // later newState to 11. The rest picks the screen to return to: screen
                        // state 4 goes back to credentials, anything else restarts manual
                        // verification.
                        ActivationActivity.this.removeDialog(DIALOG_PROGRESS_REGISTRATION);
                        stateTimedOut(DIALOG_PROGRESS_REGISTRATION);
                        if (mCurrentDisplayedScreenState == 4) {
                            mDeviceAndPinState.mAdvancedToEnterPhoneNo = false;
                            backToPreviousDisplayedState();
                            return;
                        } else {
                            mActivationFlowHelper.startManualVerification(ActivationActivity.this);
                        }
                        // On builds where this config check is true, silent activation is
                        // re-enabled so a later retry can take that path; state 6 turns it off
                        // again.
                        if (mConfigManager.isIntelBuild()) {
                            mPolManager.setSilentActivationEnabled(true);
                        }
                        // Set status in case of error and retry
                        if (OOBEService.isOOBETriggerred()) {
                            // Records a network error for the OOBE service before returning, so
                            // the caller sees a result if the user retries or leaves.
                            OOBEService.setResultCode(ResultCode.ERROR_NETWORK);
                        }
                        return;
                    case 6:
                        if (mConfigManager.isIntelBuild()) {
                            mPolManager.setSilentActivationEnabled(false);
                        }
                        boolean isPinCreatedInLegacyFlow = false;
                        // True when either the CREATE_ASK_PIN config or the registration PIN
                        // features are on.
                        boolean disableAskPin = mConfigManager
                                .getBooleanConfig(ConfigManager.Configuration.CREATE_ASK_PIN)
                                || StateManager.getInstance(ActivationActivity.this)
                                        .areRegistrationPINFeaturesEnabled();
                        SharedPreferences prefs = PreferenceManager
                                .getDefaultSharedPreferences(getApplicationContext());
                        boolean dpcmDialogDisplayed = prefs.getBoolean(PREF_KEY_AA_DPCM, false);
                        // Equivalent to CREATE_PIN && disableAskPin; the ternary adds nothing
                        // beyond that boolean.
                        isPinCreatedInLegacyFlow = mConfigManager
                                .getBooleanConfig(ConfigManager.Configuration.CREATE_PIN) && disableAskPin ?
                                true :
                                false;
                        // Java binds && tighter than ||, so this reads A || (B && !reactivation &&
                        // !shown). A true legacy flag shows the toast every time, while the
                        // policy-manager path shows it at most once because the preference below
                        // is then set.
                        if (isPinCreatedInLegacyFlow || mPolManager.isLegacyFlowPINCreated()
                                && !mPolManager.isReactivation() && !dpcmDialogDisplayed) {
                            ToastUtils.makeText(ActivationActivity.this, R.string.pin_creation_alert,
                                    1).show();
                            // commit() writes the flag synchronously, so it is stored before the
                            // activity moves on.
                            prefs.edit().putBoolean(PREF_KEY_AA_DPCM, true).commit();
                        }
                        mSendActivationState.startPostActivationProcesses();
                        if (Logger.isLoggable("ActivationActivity", Log.DEBUG)) {
                            Logger.debug("ActivationActivity", "send reg suceesful broad cast intent "
                                    + QuaveVexIntents.STATE_RECEIVER.toString());
                        }
                        // Post-activation work starts before the broadcast; receivers of the state
                        // action get the extra state set to 1.
                        sendBroadcast(new Intent(QuaveVexIntents.STATE_RECEIVER.toString())
                                .putExtra("state", 1));
                        if (OOBEService.isOOBETriggerred()) {
                            OOBEService.setResultCode(ResultCode.SUCCESS);
                        }
                        break;

                    case 14:
                        ActivationActivity.this.removeDialog(mCurrentProgressDialog);
                        mCurrentProgressDialog = 0;
                        break;
                    case 13:
                        // Only shows the silent-activation progress dialog; initState(13) then
                        // starts the OOBE attempt.
                        ActivationActivity.this.showDialog(DIALOG_PROGRESS_SILENT_ACTIVATION);
                        break;
                    case 15:
                        Logger.debug("ActivationActivity",
                                "Inside ACTIVATIONPROGRESS_SHOW_PIN_CONFIRMATION_POPUP State");
                        displayPinConfirmationPopUp();
                        break;
                    default:
                        break;
                }
                // Second half of each state change, reached only by states that didn't return
                // above.
                initState(newState);
            }
        });
    }

    // Second step of a state change, run after the dialog handling in newState
    private void initState(int state) {
        // States without a case here do nothing further. Several cases remove the tracked progress
        // dialog first, because newState may already have shown a new one for the same state.
        switch (state) {
            case 4: {
                if (mCurrentProgressDialog != 0) {
                    removeDialog(mCurrentProgressDialog);
                    mCurrentProgressDialog = 0;
                }
                String activationInstallID = StateManager.getInstance(this).getActivationInstallID();
                // Reads key "sk" from the "branding.referrer" storage, defaulting to "" so trim()
                // below can't meet null from this call.
                String serialKey = new StorageManager(this).getStorage("branding.referrer")
                        .getString("sk", "");
                if (Logger.isLoggable("ActivationActivity", Log.DEBUG)) {
                    Logger.debug("ActivationActivity", "MLS, activationInstallID = " + activationInstallID
                            + ", serialKey set = " + !TextUtils.isEmpty(serialKey));
                }
                // Both values are trimmed, so whitespace-only strings count as empty. When the
                // tour starts, credentials processing is skipped for this pass.
                if (MlsTourHelper.shouldShowMlsTour(this)
                        && (!TextUtils.isEmpty(serialKey.trim())
                                || !TextUtils.isEmpty(activationInstallID.trim()))) {
                    MlsTourHelper.startMlsQuickTour(this);
                    break;
                }
                setTitle(mPolManager.getAppName());
                // Re-fetched here because onPause may have cleared the singleton held in the
                // field.
                mDeviceAndPinState = DeviceAndPinState.getInstance(this, this);
                Logger.debug("ActivationActivity", "In Ixsarix Cred");
                // The first argument is true when the policy manager reports no account yet; the
                // second passes its dummy-account flag.
                mDeviceAndPinState.processIxsaRixCredentials(
                        !mPolManager.hasIxsaRixAccount(), mPolManager.isDummyMcAfeeAccount());
                break;
            }
            case 5:
                // State 5 is reached from the PIN confirmation popup's Register button and tells
                // the manager that sending activation is done.
                mActivationManager.sendingActivationDone();
                break;
            case 7:
                if (mCurrentProgressDialog != 0) {
                    removeDialog(mCurrentProgressDialog);
                    mCurrentProgressDialog = 0;
                }
                // Shows the auto-verification screen, puts the configuring dialog over it and
                // starts the dynamic branding request, in that order.
                mAutoVerificationState.display(true);
                showDialog(DIALOG_PROGRESS_CONFIGURE_CLIENT);
                mDynamicBrandingState.initialize();
                break;
            case 11: {
                Logger.debug("ActivationActivity", "In autoverification state.");
                if (mCurrentProgressDialog != 0) {
                    removeDialog(mCurrentProgressDialog);
                    mCurrentProgressDialog = 0;
                }
                // Stores 11 as the last displayed screen state through the policy manager.
                setPreviousDisplayedState(11);
                // The OOBE path runs only once: when enabled, not yet activated and the UI retry
                // isn't done, it either shows the no-internet dialog or moves to state 13, and
                // both break out before auto verification.
                if (mOobeRetryManager.isOOBEEnabled() && !mOobeRetryManager.isActivated()
                        && !mOobeRetryManager.isUIRetryDone()) {
                    if (!CommonPhoneUtils.isNetworkAvailable(this)) {
                        showDialog(DIALOG_ERROR_NO_INTERNET);
                        break;
                    }
                    mActivationManager.setNewState(13);
                    break;
                }
                if (mPolManager.isPreInstalled() && mPolManager.gotoWebActivation()) {
                    /*
                     * Do the ALLOW_MCC_MNC check again. The list of countries
                     * might have been change after ICBS response.
                     */
                    Logger.debug("ActivationActivity",
                            "Doing ALLOW_MCC_MNC check again after ICBS response for pre-installed scenario.");
                    boolean check = CommonPhoneUtils.isTelcoSupported(this);
                    if (!check) {
                        // Unlike initNewActivationState, this dialog doesn't stop the flow; the
                        // code goes on to the MSISDN check and auto verification while the dialog
                        // is open.
                        DisplayUtils.showDialog(this, DialogID.TELCO_NOT_SUPPORTED,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                    }

                    // On phones in the MSISDN flow, checkPhoneState takes over and its handler
                    // later calls enterAutoVerification and displayWelcomeScreen.
                    if (!mPolManager.isTablet() && mPolManager.isMSISDNFlow()) {
                        Logger.debug("ActivationActivity", "isMSISDN flow on SP.");
                        checkPhoneState();
                        break;
                    }
                }
                // Same greater-than-2 length test as newState case 11: the configuring dialog
                // appears only when an install ID is present.
                if (mPolManager.getActivationInstallID().length() > 2) {
                    showDialog(DIALOG_PROGRESS_CONFIGURE_CLIENT);
                }

                mActivationFlowHelper.enterAutoVerification();
                displayWelcomeScreen();
                break;
            }
            case 12: {
                // Repeats the telco check without leaving the state; OK on the unsupported dialog
                // finishes the activity, and otherwise only the title is refreshed.
                if (mCurrentProgressDialog != 0) {
                    removeDialog(mCurrentProgressDialog);
                    mCurrentProgressDialog = 0;
                }
                Logger.debug("ActivationActivity", "Doing ALLOW_MCC_MNC check again after ICBS"
                        + " response");
                /*
                 * Do the ALLOW_MCC_MNC check again. The list of countries might have been
                 * change after ICBS response.
                 */
                boolean check = CommonPhoneUtils.isTelcoSupported(this);
                if (!check) {
                    DisplayUtils.showDialog(this, DialogID.TELCO_NOT_SUPPORTED,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                }

                setTitle(mPolManager.getAppName());
                break;
            }
            case 13:
                // State 13 is entered from state 11's OOBE branch; the OOBE manager decides
                // whether an attempt applies.
                mOobeRetryManager.attemptOOBEActivationIfApplicable();
                break;
            case 14:
                // Opens the main screen through an internal intent, with SINGLE_TOP so an existing
                // top instance is reused, and then closes activation.
                startActivity(InternalIntent.get(this, "mcafee.intent.action.main").setFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION));
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void nextTick(final int nSecLeft) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With a progress dialog tracked, the countdown text is updated once fewer than 40
                // seconds are left, and only in state 3. With none tracked, the configuring dialog
                // is shown while a phone-state check runs.
                if (mCurrentProgressDialog != 0 && mProgDialog != null) {
                    if (nSecLeft < 40) {
                        if (mActState == 3) {
                            setDialogMsg(
                                    StringUtils2.formatPlaceholders(getString(
                                            R.string.ws_activation_prog_verification_body),
                                            new String[] {
                                                    "\u200e"
                                                            + mPolManager
                                                                    .getActivationCountryCode()
                                                            + mPolManager.getActivationPhoneNumber()
                                                            + "\u200e"
                                            }),
                                    nSecLeft);
                        }
                    }
                } else {
                    // displayCheckPhoneStateProgressDialog shows a tracked dialog, so later ticks
                    // take the first branch and the dialog isn't rebuilt on each tick.
                    if (nSecLeft < 178 && mIsCheckPhoneState) {
                        displayCheckPhoneStateProgressDialog();
                    }
                }
            }
        });
    }

    private void setDialogMsg(String msg, int nSecLeft) {
        // Builds mm:ss with a fixed leading '0'. For 125 seconds: '0', 125/60 = 2, ':', then
        // 125%60 = 5 is at most 9 so a '0' is padded, then 5, giving "02:05".
        StringBuffer time = new StringBuffer(5);
        time.append('0');
        time.append(nSecLeft / 60);
        time.append(':');
        if ((nSecLeft % 60) <= 9) {
            time.append(0);
        }
        time.append(nSecLeft % 60);
        // The countdown line goes under the given body text, separated by a newline.
        mProgDialog.setMessage(msg + "\n" + StringUtils2.formatPlaceholders(
                getString(R.string.ws_time_left), new String[] {
                    time.toString()
                }));
    }

    @Override
    public void stateTimedOut(int state) {
        // nState is copied into a final local so the posted Runnable can read it.
        Logger.debug("ActivationActivity", "State time out");
        final int nState = state;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Whatever progress dialog is tracked is removed first, whichever state timed out.
                if (mCurrentProgressDialog != 0) {
                    ActivationActivity.this.removeDialog(mCurrentProgressDialog);
                    mCurrentProgressDialog = 0;
                }

                switch (nState) {
                    case DIALOG_PROGRESS_REGISTRATION:
                        mSendActivationState.displayErrorOnTimeOut();
                        Logger.debug("ActivationActivity",
                                "after network error msg, setting activation" + " state to old");
                        // Shows the timeout error, then re-enters state 11 through newState, using
                        // the manager's current state as the old state.
                        newState(mActivationManager.getCurrentState(), 11);
                        break;
                    case DIALOG_PROGRESS_SILENT_ACTIVATION:
                        // Silent activation timed out: branding info is cleared and the title
                        // reset; the state itself is left unchanged.
                        mActivationManager.cleanupBrandingInfo();
                        // Set the title back to default
                        setTitle(mPolManager.getAppName());
                        break;
                }
            }
        });
    }

    @Override
    public void showToast(final String content, final int option) {
        // Posted to the UI thread because the manager may call this from a background thread;
        // option is passed straight to ToastUtils.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Logger.isLoggable("ActivationActivity", Log.DEBUG)) {
                    Logger.debug("ActivationActivity", "showing text " + content);
                }
                ToastUtils.makeText(ActivationActivity.this, content,
                        option).show();
            }
        });
    }

    private void displayWelcomeScreen() {
        Logger.debug("ActivationActivity", "DisplayWelcome");
        // Clears any tracked progress dialog before choosing the next screen, catching and logging
        // removal errors the same way initNewActivationState does.
        if (mCurrentProgressDialog != 0) {
            try {
                this.removeDialog(mCurrentProgressDialog);
            } catch (Exception e) {
                Logger.error(TAG, "Exception =", e);
            }
            mCurrentProgressDialog = 0;
        }

        // The quick tour is shown only for pre-installed builds with the MLS tour off, the OEM
        // welcome screen not yet shown and no activation code in use; every other case goes to
        // manual verification.
        if (RegPolicyManager.getInstance(this).isPreInstalled()
                && !ConfigManager.getInstance(this).shouldShowMLSQuickTour()
                && !mPolManager.getHasOEMWelcomeScreenBeenDisplayed()
                && !mPolManager.useActivationCode()) {
            mPolManager.setEmailScreenTitleForAutoVerification(false);
            Logger.debug("ActivationActivity", "DisplayWelcome mConfigManager.isOEM(this)");
            // Started for result with code 1000, so onCustomActivityResult finishes activation
            // when the tour ends without RESULT_OK.
            startActivityForResult(QuaveVexIntents.SHOW_QUICKTOUR.toIntent(this), 1000);
            Logger.debug("ActivationActivity", "Showing Welcome screen now");

        } else {
            Logger.debug("ActivationActivity", "DisplayWelcome else start manual verification");
            mActivationFlowHelper.startManualVerification(ActivationActivity.this);
        }

    }

    private void displayPinConfirmationPopUp() {
        Logger.debug("ActivationActivity", "inside displayPinPinConfigurationPopUp");

        // Builds a custom, non-cancelable dialog with no title; the Register button is the only
        // way to close it.
        LayoutInflater li = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View netCheckView = li.inflate(R.layout.confirmation_pin_popup, null);
        Button registerBotton = (Button) netCheckView.findViewById(R.id.ButtonRegister);
        final Dialog dialog = new Dialog(netCheckView.getContext(), R.style.MDialogTheme);

        registerBotton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Dismisses the popup first, then moves the manager to state 5, which initState
                // maps to sendingActivationDone.
                mActivationManager.setNewState(5);
            }
        });
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(netCheckView);
        final WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Changes the window attributes object in place to dim the content behind the popup to
        // 0.8.
        params.dimAmount = 0.8f;
        dialog.show();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restores the two PIN entries only when the PIN state helper exists; missing keys give
        // null.
        if (mDeviceAndPinState != null) {
            mDeviceAndPinState.setWSPIN(savedInstanceState.getString("savewsPIN1"));
            mDeviceAndPinState.setWSPIN2(savedInstanceState.getString("savewsPIN2"));
        }
        mUserNumber = savedInstanceState.getString("mUserNumber");
        // Restores the banner flag, defaulting to false when the bundle lacks it.
        mMessageHandler.mIsPhoneVerifyBannerVisible = savedInstanceState.getBoolean(
                "phoneVerifyBannerVisible", false);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mDeviceAndPinState != null) {
            // The two PIN entries are saved under the same keys onRestoreInstanceState reads.
            outState.putString("savewsPIN1", mDeviceAndPinState.getWSPIN());
            outState.putString("savewsPIN2", mDeviceAndPinState.getWSPIN2());
        }

        outState.putInt("saveCurrentDisplayedScreenState", mCurrentDisplayedScreenState);
        // The user number is saved only in state 4.
        if (mActState == 4) {
            outState.putString("mUserNumber", mUserNumber);
        }
        if (mMessageHandler != null) {
            outState.putBoolean("phoneVerifyBannerVisible", mMessageHandler.mIsPhoneVerifyBannerVisible);
        }

    }

    @Override
    public void setContentView(View view) {
        // Resets the recorded layout ID so a later setContentView(int) call inflates even if it
        // passes the same ID as before.
        mCurrentContentView = -1;
        super.setContentView(view);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Skips re-inflating when the same layout ID is set again, which keeps the existing views
        // and their contents.
        if (layoutResID != mCurrentContentView) {
            mCurrentContentView = layoutResID;
            super.setContentView(layoutResID);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Managed dialogs are cached between showDialog calls, so the loop-back message is rebuilt
        // here each time to show the current number.
        if (id == DIALOG_PROGRESS_LOOP_BACK_CHECK) {
            if (dialog instanceof WsProgressDialog) {
                ((WsProgressDialog) dialog).setMessage(StringUtils2.formatPlaceholders(
                        getString(R.string.ws_activation_prog_verification_body), new String[] {
                            "\u200e" + mPolManager.getActivationCountryCode()
                                    + mPolManager.getActivationPhoneNumber() + "\u200e"
                        }));
            }
        }
    }

    @Override
    public void onCustomActivityResult(int requestCode, int resultCode, Intent data) {
        // 5051 repeats state 4's credentials steps; 1000 is the quick tour started by
        // displayWelcomeScreen.
        switch (requestCode) {
            case 5051:
                setTitle(mPolManager.getAppName());
                mDeviceAndPinState = DeviceAndPinState.getInstance(this, this);
                Logger.debug("ActivationActivity", "In Ixsarix Cred");
                mDeviceAndPinState.processIxsaRixCredentials(
                        !mPolManager.hasIxsaRixAccount(), mPolManager.isDummyMcAfeeAccount());
                break;
            case 1000:
                // Any result other than RESULT_OK from the quick tour, cancel included, finishes
                // activation.
                if (resultCode != RESULT_OK) {
                    finish();
                }

                break;
            default:
                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The tracked progress dialog is removed before the activity goes away.
        if (mCurrentProgressDialog != 0) {
            this.removeDialog(mCurrentProgressDialog);
            mCurrentProgressDialog = 0;
        }

        // Release the activation objects only once activation has completed
        if (mActivationManager.getCurrentState() == 6) {
            // In state 6 the manager's objects and singleton are released along with the helpers.
            // In any other state they stay, so a new activity instance finds the manager where it
            // left off.
            mActivationManager.clearObjects();
            ActivationManager.setInstanceToNull();
            destroyStateObjects();
        } else {
            Logger.debug("ActivationActivity", "Destroying this activity, so reset mActState.");
            // Only this instance's field is reset, from 11 to 1.
            if (mActState == 11) {
                mActState = 1;
            }
        }

        if (showErrorDialog != null) {
            showErrorDialog.dismiss();
        }

        if (actCodeDialog != null) {
            actCodeDialog.dismiss();
        }

        // mMessageHandler is used here even after destroyStateObjects, because the field still
        // holds its reference.
        mMessageHandler.restoreErrorField();
        mMessageHandler.hideMessageBanner();

        // Ends the registration-in-progress window opened in onCreate.
        OOBEService.setRegInProgress(false);

        mHandler = null;

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Calls only the base class, so configuration changes this activity handles itself keep
        // the current dialogs and state.
        super.onConfigurationChanged(newConfig);
    }

    public void onEulaRefusedTo() {
        Logger.debug("ActivationActivity", "onEulaRefusedTo is Called");
        if (mConfigManager.isIntelBuild()) {
            // The EULA record runs from now to one year later when a plan ID exists, otherwise to
            // seven days later.
            long startTime = System.currentTimeMillis();
            GregorianCalendar calender = new GregorianCalendar(Locale.getDefault());
            calender.setTime(new Date(startTime));
            if (mConfigManager.isPlanIdAvailable()) {
                // DAY_OF_YEAR + 7 relies on GregorianCalendar being lenient by default: set on 28
                // December, it rolls over to 4 January of the next year.
                calender.set(Calendar.YEAR, calender.get(Calendar.YEAR) + 1);
            } else {
                // Set endTime to System.currentTimeMillis() + 7 Days
                calender.set(Calendar.DAY_OF_YEAR, calender.get(Calendar.DAY_OF_YEAR) + 7);
            }
            long endTime = calender.getTimeInMillis();
            if (Logger.isLoggable("ActivationActivity", Log.DEBUG)) {
                Logger.debug("ActivationActivity", "EndTime::" + endTime);
            }
            // The declined EULA string is stored with both times, and then the silent activation
            // task service is started.
            mConfigManager.insertEula(
                    mConfigManager.getStringConfig(ConfigManager.Configuration.EULA_DECLINED),
                    startTime,
                    endTime);

            startService(QuaveVexIntents.SILENT_ACTIVATION_TASK.toIntent(ActivationActivity.this));
        }
        // Runs on every build: silent activation starts with the declined EULA string and the
        // configured SKU period in days, then the activity finishes.
        SilentRegUtils.initiateSilentActivation(ActivationActivity.this,
                mConfigManager.getStringConfig(ConfigManager.Configuration.EULA_DECLINED),
                mConfigManager.getIntegerConfig(ConfigManager.Configuration.SKU_TIMEPERIOD_DAYS));
        finish();
    }

    public void onEulaAgreedTo() {
        Logger.debug("ActivationActivity", "onEulaAgreedTo is Called");

        int disclaimerToShow = mConfigManager
                .getIntegerConfig(ConfigManager.Configuration.SHOW_DISCLAIMER_ENUM);
        // Values other than 0, 1 and 2 show no disclaimer.
        switch (disclaimerToShow) {
            // Only disclaimer 0 records EULA acceptance here; without silent activation it also
            // moves straight to state 11.
            case 0:
                DisplayUtils.showDialog(ActivationActivity.this, DialogID.DISCLAIMER_0, null);
                mPolManager.setEULAAcceptance(true);
                if (!mConfigManager.isSilentActivationEnabled()) {
                    mActivationManager.setNewState(11);
                }
                break;
            case 1:
                DisplayUtils.showDialog(ActivationActivity.this, DialogID.DISCLAIMER_SE, null);
                break;
            case 2:
                // Passes the enum ordinal as a managed dialog ID, so onCreateDialog offers it to
                // the base class first.
                showDialog(DialogID.DISCLAIMER_MAA.ordinal());

                break;
        }

        // Same one-year or seven-day window as onEulaRefusedTo, stored with the accepted string;
        // this branch starts the silent activation and client update services.
        if (mConfigManager.isIntelBuild()) {
            long startTime = System.currentTimeMillis();
            GregorianCalendar calender = new GregorianCalendar(Locale.getDefault());
            calender.setTime(new Date(startTime));
            if (mConfigManager.isPlanIdAvailable()) {
                calender.set(Calendar.YEAR, calender.get(Calendar.YEAR) + 1);
            } else {
                // Set endTime to System.currentTimeMillis() + 7 Days
                calender.set(Calendar.DAY_OF_YEAR, calender.get(Calendar.DAY_OF_YEAR) + 7);
            }
            long endTime = calender.getTimeInMillis();
            mConfigManager.insertEula(
                    mConfigManager.getStringConfig(ConfigManager.Configuration.EULA_ACCEPTED),
                    startTime, endTime);

            startService(QuaveVexIntents.SILENT_ACTIVATION_TASK.toIntent(ActivationActivity.this));
            startService(QuaveVexIntents.CLIENT_UPDATE_TASK.toIntent(ActivationActivity.this));
        }

        // With silent activation on, activation is started in the background and the main screen
        // opens; the client update service also starts here when CLU_ENABLED is set.
        if (mConfigManager.isSilentActivationEnabled()) {
            SilentRegUtils.initiateSilentActivation(ActivationActivity.this,
                    mConfigManager.getStringConfig(ConfigManager.Configuration.EULA_ACCEPTED),
                    mConfigManager.getIntegerConfig(ConfigManager.Configuration.SKU_TIMEPERIOD_DAYS));
            if (mConfigManager.getBooleanConfig(ConfigManager.Configuration.CLU_ENABLED)) {
                startService(QuaveVexIntents.CLIENT_UPDATE_TASK.toIntent(ActivationActivity.this));
            }
            // Posted to the UI thread so the new activity starts and this one finishes only after
            // the calls above have returned.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    startActivity(InternalIntent.get(ActivationActivity.this,
                            "mcafee.intent.action.main")
                            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    finish();
                }
            });
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // In OOBE mode, Back and Menu both exit the app. With an install ID present, Back is
        // consumed and returns before the OOBE result code is set.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isOOBEActivation()) {
                Logger.debug(TAG, "onKeyDown KEYCODE_BACK exit ");
                forceAppExit();
            }
            if (mPolManager.getActivationInstallID().length() > 2) {
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (isOOBEActivation()) {
                Logger.debug(TAG, "onKeyDown KEYCODE_MENU exit ");
                forceAppExit();
            }
        }

        // Any key that reaches this point during an OOBE run marks the OOBE result as UNKNOWN.
        if (OOBEService.isOOBETriggerred()) {
            OOBEService.setResultCode(ResultCode.UNKNOWN);
        }

        // Key events not consumed above go on to the base class's handling.
        return super.onKeyDown(keyCode, event);
    }

    private boolean isSimDiffBeforeReg() {
        Logger.debug("ActivationActivity", "isSimDiffBeforeReg start :");
        boolean irRet = false;
        String strCurrentSIM = CommonPhoneUtils.getSimId(this);
        String strLastSIM = mPolManager.getCurrentSIM();
        if (Logger.isLoggable("ActivationActivity", Log.DEBUG)) {
            Logger.debug("ActivationActivity", "last sim = " + strLastSIM + " current sim = "
                    + strCurrentSIM);
        }
        // With no SIM recorded, the method returns false and stores nothing, so the first SIM seen
        // is never recorded by this method.
        if (!TextUtils.isEmpty(strLastSIM)) {
            boolean bIsSameAsLast = (strLastSIM.equals(strCurrentSIM)) ? true : false;
            if (Logger.isLoggable("ActivationActivity", Log.DEBUG)) {
                Logger.debug("ActivationActivity", " bIsSameAsLast:" + bIsSameAsLast);
            }
            // A changed SIM wipes the stored number, country code, MCC values, dialog message and
            // MSISDN, so nothing tied to the old SIM is reused, then records the new SIM and
            // returns true.
            if (bIsSameAsLast == false) {
                mPolManager.setUserInputNumber("");
                mPolManager.setActivationCountryCode("");
                mPolManager.setActivationMCC("");
                mPolManager.setActivationNumber("");
                mPolManager.setActivationDialogMsg("");
                mPolManager.setMCC("");
                mPolManager.setMSISDNFromHeaderEnrichment("");

                mPolManager.setCurrentSIM(strCurrentSIM);
                irRet = true;
            }
        }
        if (Logger.isLoggable("ActivationActivity", Log.DEBUG)) {
            Logger.debug("ActivationActivity", "isSimDiff :" + irRet);
        }
        return irRet;
    }

    private void checkPhoneState() {

        // The handler is stored on the manager, so the manager's timeout handling and the async
        // task share one callback.
        mActivationManager.mCheckPhoneStateHandler = new CheckPhoneStateHandler() {
            @Override
            public void updateUI(Long mobileNumberLong) {

                if (Logger.isLoggable("ActivationActivity", Log.DEBUG)) {
                    Logger.debug("ActivationActivity", "CheckPhoneState updateUI" + mobileNumberLong);
                }
                // The timeout thread is cancelled before either branch, so no timeout tick arrives
                // after a result.
                mActivationManager.cancelTimeOutThread();
                // A non-zero number continues auto verification and shows the welcome screen. Zero
                // clears the check flag and the tracked dialog, then shows the timeout error,
                // whose OK finishes the activity.
                if (mobileNumberLong != 0 && this != null) {
                    mActivationFlowHelper.enterAutoVerification();
                    displayWelcomeScreen();
                } else {
                    mIsCheckPhoneState = false;
                    if (mCurrentProgressDialog != 0) {
                        try {
                            ActivationActivity.this.removeDialog(mCurrentProgressDialog);
                        } catch (Exception e) {
                            Logger.error(TAG, "Exception =", e);
                        }
                        mCurrentProgressDialog = 0;
                    }

                    DisplayUtils.showDialog(ActivationActivity.this,
                            DialogID.ACTIVATION_ERROR_TIMEOUT,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivationActivity.this.finish();
                                }

                            });
                }

                // The task reference is cleared in both branches so the next checkPhoneState
                // starts with no leftover task.
                mActivationManager.mCheckPhoneStateTask = null;
            }

            @Override
            public void updateProgressBar(Integer progresstime) {
            }

            @Override
            public String performInBackground(Context context, String responseString) {
                // Returns an empty string without doing background work.
                return "";
            }
        };

        // Any earlier task is cancelled with interrupt before a new one replaces it, so only one
        // check runs at a time.
        if (mActivationManager.mCheckPhoneStateTask != null) {
            mActivationManager.mCheckPhoneStateTask.cancel(true);
            mActivationManager.mCheckPhoneStateTask = null;
        }
        mActivationManager.mCheckPhoneStateTask = new CheckPhoneStateAsyncTask(
                mActivationManager.mCheckPhoneStateHandler, this);

        // The flag is set and the timeout thread started after execute, so nextTick can show the
        // configuring dialog once fewer than 178 seconds are left.
        mActivationManager.mCheckPhoneStateTask.execute("");
        mIsCheckPhoneState = true;
        mActivationManager.startCheckPhoneStateTimeoutThread();

    }

    private void displayCheckPhoneStateProgressDialog() {
        // Drops any tracked dialog so the configuring dialog becomes the one tracked.
        if (mCurrentProgressDialog != 0) {
            this.removeDialog(mCurrentProgressDialog);
            mCurrentProgressDialog = 0;
        }
        // On a finishing activity no dialog is shown, and the timeout thread is stopped so ticks
        // stop arriving.
        if (!isFinishing()) {
            showDialog(DIALOG_PROGRESS_CONFIGURE_CLIENT);

        } else {
            mActivationManager.cancelTimeOutThread();
        }
    }
}
