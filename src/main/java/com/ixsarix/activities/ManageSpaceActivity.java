/*
 * Lets the user wipe this app's local data from the system's manage-space entry point, optionally
 * after checking a six-digit PIN against a limited number of attempts. onCreate finishes at once
 * when the device is locked or manage-space is not allowed; otherwise it builds the screen, and
 * submit leads through verifyPin to startClearing. startClearing either sends a disconnect command
 * to the server first (resetMmsServer, watched by a timeout thread) or wipes directly, and each
 * wipe runs on a background executor before a result dialog is shown on the UI thread. The fields
 * cleanupPending, displayMessage and dialog are shared between the lifecycle callbacks and these
 * dialogs. When a closing dialog is acknowledged, or the activity is paused while cleanupPending
 * is set, the activity finishes, stops the services and kills its own process.
 */
package com.ixsarix.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.wearable.PutDataMapRequest;
import com.alvavo.csp.services.CSPSchedulerService;
import com.zenrivio.actionbar.ActionBarPluginExclusion;
import com.zenrivio.activityplugins.NotificationsMenuPluginExclusion;
import com.zenrivio.activitystack.ActivitySelectors;
import com.zenrivio.activitystack.ActivityStackDelegate;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.command.CommandResponseListener;
import com.zenrivio.commandService.MMSServerInterface;
import com.zenrivio.commands.Commands;
import com.zenrivio.csp.service.CSPClientService;
import com.zenrivio.csp.service.GcmIntentService;
import com.zenrivio.resources.R;
import com.zenrivio.utils.ILimitPinEventListener;
import com.zenrivio.utils.LimitPINAttemptsUtils;
import com.zenrivio.utils.PINUtils;
import com.zenrivio.widget.RelativeLayout;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.intel.android.service.ServiceManager;
import com.ixsarix.commands.DisconnectCommand;
import com.ixsarix.core.CancelSignal;
import com.ixsarix.core.ServerTimeoutThread;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.dataStorage.WSConfigManager;
import com.ixsarix.managers.BrandManager;
import com.ixsarix.managers.DeviceManager2;
import com.ixsarix.network.NetworkChecker;
import com.ixsarix.taskScheduler.SecurityQuestionUserTipSchedulerTask;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.Constants.DialogID;
import com.ixsarix.utils.Constants.ToastID;
import com.ixsarix.utils.MessageUtils;
import com.ixsarix.utils.StringUtils2;
import com.ixsarix.utils.QuaveVexIntents;
import com.lorberia.sync.WearSyncManager;

import java.io.File;
import java.util.Locale;

/**
 * Registers itself with the PIN-attempt limiter, the forgot-PIN link and the server timeout
 * thread, so several of the public methods below are callbacks that those helpers may invoke from
 * threads other than the UI thread.
 */
public class ManageSpaceActivity extends BaseActivity implements ActionBarPluginExclusion, NotificationsMenuPluginExclusion, ILimitPinEventListener, StatusListener, ServerTimeoutThread.TimeoutListener, ServerTimeoutThread.ServerErrorListener {
    /**
     * Static, so one limiter reference is shared by all instances; it is obtained in onCreate,
     * registered and initialised again in onResume, and unregistered in onDestroy.
     */
    static LimitPINAttemptsUtils limitPinAttemptsUtils;
    WsProgressDialog progressDialog;
    /**
     * Enum name of the DialogID currently on screen, or null when none is pending; it is persisted
     * across recreation and turned back into a dialog in onResume.
     */
    private String displayMessage = null;
    private Dialog dialog = null;
    private final Activity activity = this;
    /**
     * True while a wipe runs or while a dialog that closes the activity is showing; onPause then
     * finishes the activity and kills the process.
     */
    private boolean cleanupPending = false;
    private PolicyManager dataStorage;
    /**
     * A PIN must have exactly this many characters before submit is enabled or the editor action
     * verifies it.
     */
    final int pinLength = 6;
    /**
     * Set in onCreate; the PIN is only asked for when this is true and the app is also activated.
     */
    private boolean pinRequired = false;
    private RelativeLayout outerLayout;
    private View errorBanner;
    private TextView errorText;
    /**
     * String resource for the last PIN error, with -1 meaning there is no message to show.
     */
    private int errorStringId = -1;
    private View bannerView;
    private ForgotPinTextView forgotPinLink;
    /**
     * Created by resetMmsServer; its callback timeoutThreadExit cancels the request held in
     * mmsServerInterface.
     */
    private ServerTimeoutThread serverTimeoutThread;
    private MMSServerInterface mmsServerInterface;

    // *****************************************************************
    // Private Methods
    // *****************************************************************

    private void showDialog(Context context, DialogID id, boolean finishOnClose) {
        // The id is stored by its enum name so onSaveInstanceState can persist it and onResume can
        // rebuild it with DialogID.valueOf; finishOnClose is mirrored into cleanupPending so that
        // leaving the screen while the dialog is up also ends the app through onPause.
        displayMessage = id.toString();
        cleanupPending = finishOnClose;

        // A button click clears displayMessage so the dialog is not shown again on resume;
        // cleanupPending is cleared before finish so the following onPause does not call
        // killAppProcesses a second time.
        dialog = MessageUtils.showDialog(context, id, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                displayMessage = null;
                if (finishOnClose) {
                    cleanupPending = false;
                    finish();
                    killAppProcesses();
                }
            }
        });

        // Dismissal takes the same path, but only when the activity is not already finishing, so
        // the dismiss done in onDestroy does not start another finish and process kill.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (!isFinishing()) {
                    displayMessage = null;
                    if (finishOnClose) {
                        cleanupPending = false;
                        finish();
                        killAppProcesses();
                    }
                }
            }
        });
        // Touches outside cannot close the dialog, so it ends only through its button or a
        // dismissal.
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Receives the flag passed to modifyUI: true makes the PIN field usable again, while false
     * also empties it so no partial PIN stays in a field the user can no longer edit.
     */
    private void setPinInputEnabled(boolean enable) {
        EditText editText = (EditText) findViewById(R.id.edittext_pin);
        editText.setFocusable(enable);
        editText.setFocusableInTouchMode(enable);
        editText.setClickable(enable);
        if (!enable) {
            editText.setText("");
            editText.setEnabled(false);
        } else {
            editText.setEnabled(true);
        }
    }

    /**
     * Switches focusability of the submit, cancel and forgot-PIN controls and of the field found
     * by R.id.EditTextPIN; each view is null-checked because findViewById returns null for an id
     * not in the current layout.
     */
    private void setInputFocusable(boolean focusable, ViewGroup mView1) {

        EditText mEditTextView = (EditText) findViewById(R.id.EditTextPIN);
        Button mButtonSubmit = (Button) findViewById(R.id.btn_submit);
        Button mButtonCancel = (Button) findViewById(R.id.btn_cancel);

        // focus of submit and cancel buttons
        if (mButtonSubmit != null)
            mButtonSubmit.setFocusable(focusable);
        if (mButtonCancel != null)
            mButtonCancel.setFocusable(focusable);
        if (forgotPinLink != null)
            forgotPinLink.setFocusable(focusable);

        // focus edit text view
        if (mEditTextView != null) {
            mEditTextView.setFocusable(focusable);
            mEditTextView.setFocusableInTouchMode(focusable);
            mEditTextView.setClickable(focusable);
        }

    }

    /**
     * Called from the background cleanup, so everything that touches views is posted to the UI
     * thread after the other activities in the stack have been finished.
     */
    private void finishWithDialog(final DialogID id) {
        // delete the initial activity stack and clear the task.

        final ActivityStackDelegate dele = new ActivityStackDelegate(this);

        dele.finishActivities(new ActivitySelectors.Others(this));

        runOnUiThread(new Runnable() {
            public void run() {
                //After data cleared, dismiss the progress dialog.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The result dialog always closes the app when acknowledged, and it is not shown
                // on an activity that is already finishing.
                if (activity != null && !activity.isFinishing()) {
                    showDialog(activity, id, true);
                }
            }
        });
    }

    /**
     * Three outcomes: a correct PIN resets the attempt counter and starts the wipe; a correct
     * temporary PIN first opens the change-PIN screen, whose result later starts the wipe; any
     * other result goes to the limiter, and the banner is updated here only when
     * limitNumberOfFailAttempt returns false.
     */
    private void verifyPin(String pin) {
        PINUtils.PIN_CHECK pinCheck = PINUtils.verifyPIN(pin);
        if (PINUtils.PIN_CHECK.CORRECT_PIN == pinCheck) {
            if (limitPinAttemptsUtils != null) {
                limitPinAttemptsUtils.resetUserAttempt();
            }

            errorBanner.setVisibility(View.GONE);
            startClearing();
        } else if (PINUtils.PIN_CHECK.TEMP_PIN_CORRECT == pinCheck) {
            startChangePinActivity(pin);
        } else if (limitPinAttemptsUtils != null && !limitPinAttemptsUtils.limitNumberOfFailAttempt(pinCheck, pin)) {
            errorStringId = PINUtils.convertPIN_CHECKToStringID(pinCheck);
            // The banner stays visible when there is a message id or at least one failed attempt
            // has been counted; for example, with id -1 and two attempts it stays visible and
            // keeps its earlier text.
            errorBanner.setVisibility((errorStringId != -1 || limitPinAttemptsUtils.getUserAttempt() > 0) ? View.VISIBLE : View.GONE);

            if (-1 != errorStringId) {
                errorText.setText(errorStringId);
            }
        }
    }

    /**
     * Posts a data map with an action value to the "/notification/" path through the wearable sync
     * manager; startClearing calls this before any data is removed.
     */
    private void sendWearNotification() {
        WearSyncManager sClient = WearSyncManager.getInstance();
        PutDataMapRequest putRequest = PutDataMapRequest.create("/notification/");
        putRequest.getDataMap().putInt("action", 15);
        sClient.sendDataMap(this, putRequest);
    }

    // reset the MMS server connection
    private void resetMmsServer() {
        // A new interface object is built for each reset, holding only the disconnect command, and
        // it is kept in a field so timeoutThreadExit can cancel it.
        mmsServerInterface = new MMSServerInterface(this, false);

        // Create the command. Then the command object will be added into the request
        Command disconnectCommand = CommandManager.getInstance(this).createCommand(Commands.DC.toString());

        mmsServerInterface.addCommand(disconnectCommand);

        // Both callbacks end in cleanUpAndShowDialog, so local data is wiped whether or not the
        // server confirmed the disconnect; only the dialog id that reports the server result
        // differs.
        mmsServerInterface.setServerResponseListener(new CommandResponseListener() {
            public void onFailed(Command[] commands, int error) {
                if (Logger.isLoggable("ManageSpaceActivity", Log.DEBUG)) {
                    Logger.d("ManageSpaceActivity", "onFailed called error:" + error);
                }

                cleanUpAndShowDialog(DialogID.RESET_MMS_SERVER_FAIL_CLIENT_SUCCESS);

            }

            public void onResponded(Command[] commands, String plainText) {
                boolean lSuccess = false;
                if (Logger.isLoggable("ManageSpaceActivity", Log.DEBUG)) {
                    Logger.d("ManageSpaceActivity", "onResponded called reply:" + plainText);
                }

                // Success is first taken from a DisconnectCommand in the returned array, using the
                // boolean that its setupFooter returns.
                DisconnectCommand dCommand = null;
                if (commands != null) {
                    for (Command lCommand : commands) {
                        if (lCommand != null && lCommand instanceof DisconnectCommand) {
                            dCommand = (DisconnectCommand) lCommand;
                            break;
                        }
                    }
                }
                if (dCommand != null) {
                    lSuccess = dCommand.setupFooter();
                    if (Logger.isLoggable("ManageSpaceActivity", Log.DEBUG)) {
                        Logger.d("ManageSpaceActivity", "onResponded success :" + lSuccess);
                    }
                } else if (plainText != null) {
                    // When no command object came back, the raw reply is parsed instead: its first
                    // space-separated token must equal the lowercase disconnect command name, or
                    // lSuccess stays false.
                    String detectSpace = " ";
                    int pos = plainText.indexOf(detectSpace);
                    String token;
                    if (pos != -1) {

                        // not care the rest contents
                        token = plainText.substring(0, pos);
                    } else { // command name only
                        token = plainText;
                    }
                    // check the command token to decide whether the command is valid
                    if (Commands.DC.toString().toLowerCase(Locale.ENGLISH).equals(token)) {
                        // Reads the one character that follows the err key and a single separator;
                        // for example, with the key text at index 3 and three characters long,
                        // substring(7, 8) is read, and only "0" counts as success.
                        int position = plainText.indexOf(DisconnectCommand.Keys.err.toString());
                        if (position != -1) {
                            String err = plainText.substring(position + DisconnectCommand.Keys.err.toString().length() + 1, position + DisconnectCommand.Keys.err.toString().length() + 2);

                            if (!TextUtils.isEmpty(err) && err.equalsIgnoreCase("0")) {
                                lSuccess = true;
                            } else {
                                lSuccess = false;
                            }
                            if (Logger.isLoggable("ManageSpaceActivity", Log.DEBUG)) {
                                Logger.d("ManageSpaceActivity", "onResponded - commands[] is null but reply is correct, success :" + lSuccess);
                            }

                        }
                    }
                }
                if (true == lSuccess) {
                    cleanUpAndShowDialog(DialogID.RESET_MMS_SERVER_SUCCESS_CLIENT_SUCCESS);
                } else {
                    cleanUpAndShowDialog(DialogID.RESET_MMS_SERVER_FAIL_CLIENT_SUCCESS);
                }
            }


        });
        // The configured value is multiplied by 2000, so a setting of 30 gives 60000 for the
        // timeout thread.
        int lServerTimeOut = ConfigManager.getInstance(this).getIntegerConfig(ConfigManager.Configuration.SERVER_TIMEOUT_SECS) * 2000;

        // This activity is passed as both listeners, and the thread starts before the request is
        // sent so that its timer covers the whole exchange.
        serverTimeoutThread = new ServerTimeoutThread(lServerTimeOut, 0, this, this);
        serverTimeoutThread.start();

        mmsServerInterface.sendCommandsToServer();

    }

    /**
     * The progress dialog is dismissed and a toast is shown; nothing is wiped on this path, so the
     * user stays on the screen with their data intact.
     */
    private void showMmsResetError() {

        activity.runOnUiThread(new Runnable() {
            public void run() {
                progressDialog.dismiss();
                MessageUtils.showToast(getApplicationContext(), ToastID.RESET_MMS_SERVER_ERROR);
            }
        });
    }

    /**
     * Ends the direct wipe from clearDataAndFinish in the same way as finishWithDialog, but always
     * with the cleared-data dialog, and it also resets the wear-connected flag and disconnects the
     * wearable client.
     */
    private void onDataCleared() {
        // delete the initial activity stack and clear the task.
        final ActivityStackDelegate dele = new ActivityStackDelegate(this);
        dele.finishActivities(new ActivitySelectors.Others(this));

        runOnUiThread(new Runnable() {
            public void run() {
                //After data cleared, dismiss the progress dialog.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (activity != null && !activity.isFinishing()) {

                    showDialog(activity, DialogID.CLEARED_DATA, true);
                    StateManager mStateManager = StateManager.getInstance(activity);
                    // Reset the flag that wear was connected once.
                    mStateManager.setWearConnectedOnce(false);
                    disconnectWear();
                }
            }
        });
    }


    /**
     * The order matters: killProcess ends this process immediately, so activities are finished and
     * the three services are stopped before it, and no code after it runs.
     */
    private void killAppProcesses() {
        // clear all activities first, then stop the service, kill the application
        final ActivityStackDelegate dele = new ActivityStackDelegate(this);
        dele.finishActivities(ActivitySelectors.Any);

        stopService(new Intent(this.getApplicationContext(), CSPClientService.class));
        stopService(new Intent(this.getApplicationContext(), CSPSchedulerService.class));
        stopService(new Intent(this.getApplicationContext(), GcmIntentService.class));

        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Disconnects the wearable sync client; it is called only after local data has been cleared.
     */
    private void disconnectWear() {
        WearSyncManager sClient = WearSyncManager.getInstance();
        sClient.disconnect(ManageSpaceActivity.this);
    }

    // *****************************************************************
    // Public Methods
    // *****************************************************************

    @Override
    public void onResult(int state, String text) {
        // State 2 hides the banner and makes the inputs unfocusable; state 3 shows the given text,
        // or hides the banner when the text is null, and restores focus; any other state is
        // ignored.
        switch (state) {
            case 2:
                bannerView.setVisibility(View.GONE);
                setInputFocusable(false, outerLayout);
                break;
            case 3:
                if (text == null) {
                    bannerView.setVisibility(View.GONE);
                } else {
                    TextView message = (TextView) bannerView.findViewById(R.id.pm_errorText);
                    message.setText(text);
                    bannerView.setVisibility(View.VISIBLE);
                }
                setInputFocusable(true, outerLayout);
                break;
        }
    }


    /**
     * Wipe used after a server disconnect attempt; it mirrors clearDataAndFinish step for step but
     * ends in finishWithDialog with the given id, so a change to one sequence must be made in
     * both.
     */
    protected void cleanUpAndShowDialog(final DialogID id) {

        AsyncExecutor.execute(new Runnable() {

            public void run() {
                // Set before any deletion so that, if the activity is paused while the wipe runs,
                // onPause finishes it and kills the process.
                cleanupPending = true;

                // first reset the service manager
                ServiceManager.getInstance(getApplicationContext()).resetAll();

                //disable ixsarix device admin
                if (DeviceManager2.getInstance(getApplicationContext()).isAdminActive()) {
                    DeviceManager2.getInstance(getApplicationContext()).disableAdmin();
                }
                try {
                    Logger.d("ManageSpaceActivity", "*****Start cleanup file*****");
                    // Delete the app data directory entries except lib and files.
                    ApplicationInfo appinfo = getApplicationContext().getPackageManager()
                            .getApplicationInfo(getApplicationContext().getPackageName(), 0);
                    File[] files = new File(appinfo.dataDir).listFiles();
                    for (File file : files) {
                        // Matching is by substring, so any entry whose name contains "lib" or
                        // "files" is kept and every other entry, such as a databases or cache
                        // folder, is deleted recursively.
                        if (!file.getName().contains("lib") && !file.getName().contains("files")) {
                            CommonPhoneUtils.deleteRecursively(file);
                        }
                    }
                    // The files directory survives the loop above, so its res subfolder has to be
                    // deleted separately.
                    String path = activity.getFilesDir().getAbsolutePath() + "/res";
                    File root = new File(path);
                    CommonPhoneUtils.deleteRecursively(root);
                    BrandManager.deleteBrandingImages(activity);

                    SecurityQuestionUserTipSchedulerTask.scheduleUserTipAlarm(activity);

                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Any exception in this block is only logged, so the state reset and the
                    // result dialog below still happen even after a partial wipe.
                    notificationManager.cancel(Constants.NOTIFICATION_ID);

                } catch (Exception e) {
                    Logger.e("ManageSpaceActivity", "exception ", e);
                }
                // then clear the StateManager.
                StateManager.getInstance(getApplicationContext()).clear();
                StateManager.resetInstance(getApplicationContext());

                // finally, the whole app process will be killed.
                finishWithDialog(id);

            }

        });

    }

    /**
     * The temporary PIN goes along as an extra, and request code 1 is the one that
     * onCustomActivityResult checks.
     */
    protected void startChangePinActivity(String tempPin) {
        Intent lChangePinIntent = QuaveVexIntents.CHANGE_PIN_FROM_TEMP_PIN.getIntent(this.getApplicationContext());
        startActivityForResult(lChangePinIntent.putExtra("com.ixsarix.temp_pin", tempPin), 1);
    }


    /**
     * Shows the progress dialog, then picks one of three paths: with client disconnect enabled,
     * network up and the app activated, it resets the server first; with disconnect enabled but
     * offline or not activated, it wipes and reports a server failure; with disconnect disabled,
     * it wipes and shows the cleared-data dialog.
     */
    protected void startClearing() {
        sendWearNotification();
        // This progress dialog is dismissed by whichever path finishes: finishWithDialog,
        // onDataCleared or showMmsResetError.
        progressDialog = WsProgressDialog.showWaitDialog(activity, "", StringUtils2.formatPlaceholders(getString(R.string.ws_clearing_data), new String[]{dataStorage.getAppName()}));

        ConfigManager configManager = ConfigManager.getInstance(this);
        boolean isResetMMSFromClientEnabled = configManager.getBooleanConfig(ConfigManager.Configuration.DISCONNECT_FROM_CLIENT);

        // check server connection
        boolean isActivated = StateManager.getInstance(this).isActivated();
        if (Logger.isLoggable("ManageSpaceActivity", Log.DEBUG)) {
            Logger.d("ManageSpaceActivity", "reset isResetMMSFromClientEnabled :" + isResetMMSFromClientEnabled + " isActivated: " + isActivated);
        }
        if (isResetMMSFromClientEnabled) {
            boolean lNetworkConnected = NetworkChecker.isConnected(this);
            if (Logger.isLoggable("ManageSpaceActivity", Log.DEBUG)) {
                Logger.d("ManageSpaceActivity", "reset - lNetworkConnected :" + lNetworkConnected);
            }
            if (lNetworkConnected && isActivated) {
                //reset mms
                resetMmsServer();
            } else { // when not connect, go with the old flow
                cleanUpAndShowDialog(DialogID.RESET_MMS_SERVER_FAIL_CLIENT_SUCCESS);
            }
        } else {
            if (Logger.isLoggable("ManageSpaceActivity", Log.DEBUG)) {
                Logger.d("ManageSpaceActivity", "reset no disconnect go with normal flow :");
            }
            clearDataAndFinish();
        }
    }

    /**
     * Direct wipe used when client disconnect is disabled; it follows the same steps as
     * cleanUpAndShowDialog but hands over to onDataCleared, which also disconnects the wearable.
     */
    protected void clearDataAndFinish() {

        AsyncExecutor.execute(new Runnable() {

            public void run() {
                // As in cleanUpAndShowDialog, a pause during the wipe now finishes the activity
                // and kills the process.
                cleanupPending = true;

                // first reset the service manager
                ServiceManager.getInstance(getApplicationContext()).resetAll();

                //disable ixsarix device admin
                if (DeviceManager2.getInstance(getApplicationContext()).isAdminActive()) {
                    DeviceManager2.getInstance(getApplicationContext()).disableAdmin();
                }
                try {
                    Logger.d("ManageSpaceActivity", "*****Start cleanup file*****");
                    // Delete the app data directory entries except lib and files.

                    ApplicationInfo appinfo = getApplicationContext().getPackageManager()
                            .getApplicationInfo(getApplicationContext().getPackageName(), 0);
                    File[] files = new File(appinfo.dataDir).listFiles();
                    for (File file : files) {
                        // Entries whose names contain "lib" or "files" are skipped and all others
                        // are deleted; the res folder under files is removed on its own below.
                        if (!file.getName().contains("lib") && !file.getName().contains("files")) {
                            CommonPhoneUtils.deleteRecursively(file);
                        }
                    }
                    String path = activity.getFilesDir().getAbsolutePath() + "/res";
                    File root = new File(path);
                    CommonPhoneUtils.deleteRecursively(root);

                    BrandManager.deleteBrandingImages(activity);
                    SecurityQuestionUserTipSchedulerTask.scheduleUserTipAlarm(activity);

                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(Constants.NOTIFICATION_ID);

                } catch (Exception e) {
                    // Failures are logged and the state reset still runs, so onDataCleared is
                    // reached even after a partial wipe.
                    Logger.e("ManageSpaceActivity", "exception ", e);
                }


                // then clear the StateManager.
                StateManager.getInstance(getApplicationContext()).clear();
                StateManager.resetInstance(getApplicationContext());

                // finally, the whole app process will be killed.
                onDataCleared();


            }

        });

    }

    /**
     * No action is taken on each tick; only timeoutThreadExit reacts to the timeout thread.
     */
    @Override
    public void nextTick(int tick) {

    }

    // *****************************************************************
    // Overriding Methods
    // *****************************************************************

    @Override
    public void modifyUI(final boolean maxAttemptLimitDone) {
        // The limiter may call this off the UI thread, so the change is posted; the flag goes
        // unchanged to setPinInputEnabled.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPinInputEnabled(maxAttemptLimitDone);
            }
        });

    }

    /**
     * Photo capture requests from the limiter are accepted and ignored.
     */
    @Override
    public void capturePhoto(String s) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Two gates come first: a locked device or a configuration that does not allow
        // manage-space ends the activity before any layout is set.
        super.onCreate(savedInstanceState);
        dataStorage = PolicyManager.sharedInstance(getApplicationContext());

        if (dataStorage.isDeviceLocked()) {
            Logger.d("ManageSpaceActivity", "***Device is locked user trying to clean the data***");
            finish();
            return;
        } else {
            if (!WSConfigManager.getInstance(getApplicationContext()).isManageSpaceAllowed()) {
                Logger.d("ManageSpaceActivity", "***ManageSpace Not allowed***");
                finish();
                return;
            }
        }

        ConfigManager configManagerConfigure = ConfigManager.getInstance(this.getApplicationContext());
        // A PIN is required when registration PIN features are on or ask-PIN creation is
        // configured, but never with silent activation.
        if ((StateManager.getInstance(this.getApplicationContext()).areRegistrationPINFeaturesEnabled() || configManagerConfigure.getBooleanConfig(ConfigManager.Configuration.CREATE_ASK_PIN)) &&
                !configManagerConfigure.isSilentActivationEnabled()) {
            pinRequired = true;
        }

        this.setContentView(R.layout.clear_data);

        // The logo's layout size is set to the intrinsic size of its current drawable; a brand
        // drawable, when present, replaces the image afterwards and keeps that size.
        View image = findViewById(R.id.logo);
        if (image != null && image instanceof ImageView) {
            Drawable drawable = ((ImageView) image).getDrawable();
            ViewGroup.LayoutParams params = image.getLayoutParams();
            params.height = drawable.getIntrinsicHeight();
            params.width = drawable.getIntrinsicWidth();
            image.setLayoutParams(params);
        }

        forgotPinLink = (ForgotPinTextView) findViewById(R.id.ForgotPinLink);
        forgotPinLink.registerCallback2(this);
        bannerView = findViewById(R.id.msgBanner);
        Drawable brandDrawable = BrandManager.getBrandDrawable(this.getApplicationContext(), 2);
        if (brandDrawable != null) {
            ((ImageView) image).setImageDrawable(brandDrawable); // branding updated
        }

        // The label asks for the PIN only when the PIN will actually be checked; the app name
        // fills the string's placeholder.
        String text = StringUtils2.formatPlaceholders((dataStorage.isActivated() && pinRequired) ? getString(R.string.ws_enter_pin_clear_data) : getString(R.string.ws_clear_data),
                new String[]{dataStorage.getAppName()});

        TextView clearDataLabelView = (TextView) findViewById(R.id.LabelClearData);
        clearDataLabelView.setText(text);

        final Button button = (Button) findViewById(R.id.btn_submit);
        final EditText pinField = (EditText) findViewById(R.id.edittext_pin);

        // PIN mode wires the field; otherwise the field and forgot-PIN link are hidden and submit
        // wipes straight away.
        if (dataStorage.isActivated() && pinRequired) {
            pinField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    // A key event or the IME done action submits; a PIN of exactly six characters
                    // is verified, while a shorter or longer one hides the keyboard and disables
                    // the OK button. Every action is reported as consumed.
                    if ((event != null && (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.KEYCODE_ENTER || event.getAction() == KeyEvent.KEYCODE_NUMPAD_ENTER))
                            || actionId == EditorInfo.IME_ACTION_DONE) {
                        if (pinField.getText().toString().length() == pinLength) {
                            verifyPin(pinField.getText().toString());
                        } else {
                            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(pinField.getApplicationWindowToken(), 2);
                            final Button ok = (Button) findViewById(R.id.ButtonOk);
                            ok.setEnabled(false);
                            ok.setFocusable(false);
                        }
                    }
                    return true; // return true if you have consumed the action, else false,
                }
            });
            // Submit stays disabled and unfocusable until the field holds six characters, and the
            // forgot-PIN link moves focus down to cancel instead.
            button.setEnabled(false);
            button.setFocusable(false);
            forgotPinLink.setNextFocusDownId(R.id.btn_cancel);

            // beforeTextChanged sees the text before the edit and afterTextChanged sees it after,
            // and the latter runs last, so it decides the final state: typing the sixth digit
            // gives 5 (disable) then 6 (enable), and deleting from six gives 6 (enable) then 5
            // (disable).
            pinField.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    if (s.length() == pinLength) {
                        button.setEnabled(true);
                        button.setFocusable(true);
                        forgotPinLink.setNextFocusDownId(R.id.btn_submit);
                    } else {
                        button.setEnabled(false);
                        button.setFocusable(false);
                        forgotPinLink.setNextFocusDownId(R.id.btn_cancel);
                    }
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                    if (s.length() == pinLength) {
                        forgotPinLink.setNextFocusDownId(R.id.btn_submit);
                        button.setEnabled(true);
                        button.setFocusable(true);
                    } else {
                        button.setEnabled(false);
                        button.setFocusable(false);
                        forgotPinLink.setNextFocusDownId(R.id.btn_cancel);
                    }
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

        } else {
            pinField.setVisibility(View.GONE);
            forgotPinLink.setVisibility(View.GONE);
        }

        // The same activated-and-PIN-required test as above picks between verifying the PIN and
        // wiping at once.
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dataStorage.isActivated() && pinRequired) {
                    verifyPin(pinField.getText().toString());
                } else {
                    startClearing();
                }
            }
        });

        Button buttonCancel = (Button) findViewById(R.id.btn_cancel);
        // Cancel only closes the screen; nothing is wiped and cleanupPending stays false.
        buttonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // close the activity now.
                finish();

            }
        });
        outerLayout = (RelativeLayout) this.findViewById(R.id.outerParentManageSpaceLayout);
        // errorBanner and bannerView refer to the same msgBanner view, so verifyPin, onResult and
        // showErrorMessage all drive one banner.
        errorBanner = findViewById(R.id.msgBanner);
        errorText = (TextView) errorBanner.findViewById(R.id.pm_errorText);
        // The limiter is set up last, after the banner fields exist, because its callbacks can
        // update them.
        limitPinAttemptsUtils = LimitPINAttemptsUtils.getLimitPINAttemptsUtilsInstance(this);
        limitPinAttemptsUtils.registerILimitPinEventListener(this);
        limitPinAttemptsUtils.init();
    }

    @Override
    protected void onCustomActivityResult(int requestCode, int resultCode, Intent data) {
        super.onCustomActivityResult(requestCode, resultCode, data);
        if (Logger.isLoggable("ManageSpaceActivity", Log.DEBUG)) {
            Logger.d("ManageSpaceActivity", "requestCode = " + requestCode + "resultCode = " + resultCode);
        }
        // Only non-OK results are inspected; a change-PIN request that returns result code 3
        // starts the wipe, and any other result leaves the screen as it is.
        if (Activity.RESULT_OK != resultCode) {
            switch (requestCode) {
                // Change Pin
                case 1:
                    if (resultCode == 3) {
                        // After changing the PIN from the temp PIN, start clearing
                        Logger.d("ManageSpaceActivity", "Change Pin successfully");
                        startClearing();
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onCustomBackPressed() {
        // Back key should reset the forgot pin process.
        if (forgotPinLink != null && forgotPinLink.isForgotPinActive()) {
            forgotPinLink.resetForgotPin();
            return true;
        } else {
            return super.onCustomBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        Logger.d("ManageSpaceActivity", "onDestroy");
        // The limiter is static, so unregistering keeps it from holding on to this destroyed
        // activity; both dialogs are dismissed so their windows do not outlive it.
        if (limitPinAttemptsUtils != null) {
            limitPinAttemptsUtils.unregisterILimitPinEventListener(this);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (dialog != null)
            dialog.dismiss();
        super.onDestroy();

    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The home item is consumed without doing anything, so up navigation does not leave this
        // screen.
        if (android.R.id.home == item.getItemId()) {
            return true;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A pause while a wipe runs or a closing dialog is up ends the app here, clearing the flag
        // first so it happens only once.
        if (cleanupPending) {
            cleanupPending = false;

            this.finish();
            killAppProcesses();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restores the pending dialog name that onResume uses to show the dialog again.
        displayMessage = savedInstanceState.getString("BUNDLE_DISPLAY_MSG");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d("ManageSpaceActivity", "onResume");

        // The limiter is registered and initialised again on each resume, since onDestroy of an
        // earlier instance may have unregistered it.
        if (limitPinAttemptsUtils != null) {
            limitPinAttemptsUtils.registerILimitPinEventListener(this);
            limitPinAttemptsUtils.init();
        }

        // A dialog is rebuilt only when none is showing and a name was saved; only the
        // cleared-data dialog is rebuilt with finishOnClose set.
        if ((dialog == null || !dialog.isShowing())) {
            if (displayMessage != null) {
                DialogID id = DialogID.valueOf(displayMessage);
                if (id != null) {
                    // only the cleared-data dialog closes this activity
                    showDialog(this, id, id.equals(DialogID.CLEARED_DATA));
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null name is saved, so onRestoreInstanceState reads back null when no dialog
        // was pending.
        if (displayMessage != null) {
            outState.putString("BUNDLE_DISPLAY_MSG", displayMessage);
        }
    }

    @Override
    public void showErrorMessage(final CharSequence msg) {
        // May be called off the UI thread; a null message hides the banner, and any other message
        // is shown in it.
        runOnUiThread(new Runnable() {
            public void run() {
                if (msg != null) {
                    errorBanner.setVisibility(View.VISIBLE);
                    errorText.setText(msg);
                } else {
                    errorBanner.setVisibility(View.GONE);
                }
            }
        });
    }

    public void timeoutThreadExit(int id) {

        Logger.d("ManageSpaceActivity", "timeoutThreadExit happened : id" + id);
        // Only id 1 is acted on: the pending request is cancelled through its cancel signal and
        // its response listener removed, so the callbacks that start the wipe are no longer
        // attached, and the error toast is then shown without wiping anything.
        if (1 == id) {
            // remove the server interface object.

            if (mmsServerInterface != null) {
                CancelSignal localLockObj = mmsServerInterface.getCancelObj();
                if (localLockObj != null) {
                    localLockObj.cancel();
                }
                mmsServerInterface.setServerResponseListener(null);
            }

            showMmsResetError();

        }
    }


}
