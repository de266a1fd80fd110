/*
 * Guards the main menu with a PIN by extending AskPinActivity, overriding its content view, its
 * success and cancel hooks and its forgot-PIN dialog. A static weak reference tracks the resumed
 * instance, so launchActivity can finish an older one before starting a fresh one with request
 * code 11. A verified PIN ends with result 999 and a cancel with result 1, the codes
 * PinProtectedSubPaneFragment checks. The forgot-PIN dialog offers an emailed reset, or a
 * temporary PIN sent by SMS to buddies. The temporary-PIN path sets a flag that makes
 * onUserLeaveHint skip the base handling until the permission answer comes back.
 */
package com.zenrivio.pinmanager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.actionbar.ActionBarPluginExclusion;
import com.zenrivio.activityplugins.NotificationsMenuPluginExclusion;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.resources.R;
import com.zenrivio.utils.PINDisplayUtils;
import com.zenrivio.utils.PINUtils;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.QuaveVexIntents;

import java.lang.ref.WeakReference;

public class MainMenuPinActivity extends AskPinActivity implements ActionBarPluginExclusion, NotificationsMenuPluginExclusion {

    public static final String TAG = "MainMenuPinActivity";
    private static WeakReference<Activity> sActivityRef = new WeakReference<Activity>(null);

    /**
     * Builds the dialog but does not show it. The tablet flag, the buddy count and the legal reset
     * setting are read once here, so the neutral button reflects them as of creation, not as of
     * each show.
     */
    @Override
    public AlertDialog forgotPinPopup() {

        final boolean isTablet = CommonPhoneUtils.isTablet(thisActivity);

        int buddies = StateManager.getInstance(this.getApplicationContext()).getBuddyNumbers()
                .size();
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        boolean isResetEnabled = PINUtils.isLegalRequirementOn(this);
        String content = getString(R.string.ws_send_reset_pin_message);

        final Context mContext = this.getApplicationContext();
        final MainMenuPinActivity myActivity = this;
        // Email reset path: when offline it shows the no-internet message; otherwise it requests
        // the reset email, shows a confirmation and reports the event.
        dialog.setTitle(R.string.forgot_pin)
                .setMessage(content, true)
                .setBtnPaneOrientation(0)
                .setPositiveButton(R.string.ws_send_reset_pin_to_yourself, 0,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                NetworkInfo.State networkstate = PINUtils.getNetworkState((Activity) myActivity);

                                if (NetworkInfo.State.DISCONNECTED.equals(networkstate)) {
                                    displayMessage((Activity) myActivity,
                                            Constants.DialogID.ERROR_NO_INTERNET);
                                } else {
                                    PINUtils.emailResetPin(mContext);
                                    displayMessage((Activity) myActivity,
                                            Constants.DialogID.FORGOT_WS_PIN);
                                    reportEvent("application_pin_forgot_email",
                                            "Application - PIN Forgot Email Sent",
                                            "Application - PIN Forgot");
                                }

                            }
                        });
        dialog.setNeutralButton(R.string.ws_send_temporary_pin_to_buddy, 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reportEvent("application_pin_forgot_buddy_sms",
                                "Application - PIN Forgot Buddy SMS Sent",
                                "Application - PIN Forgot");
                        // The previous flag value is kept so the posted runnable below can restore
                        // it once the permission answer arrives; while the flag is true,
                        // onUserLeaveHint skips the base handling.
                        final boolean oldHint = isChangeTempPinActivity();
                        setChangeTempPinActivityFlag(true);
                        String[] permissions = new String[] {
                                android.Manifest.permission.SEND_SMS
                        };
                        ((BaseActivity) myActivity).requestPermissions(permissions,
                                new BaseActivity.PermissionResult() {

                            @Override
                            public void onRequestPermissionsResult(String[] permissions,
                                    boolean[] grantResults, String[] neverAskAgain,
                                    boolean[] neverAskAgainGrantedResults) {
                                // The restore is posted to the UI thread, so it runs after this
                                // callback returns rather than inside it.
                                UiThreadUtils.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        setChangeTempPinActivityFlag(oldHint);
                                    }
                                });
                                // A temporary PIN is sent only when every requested permission was
                                // granted and the device is a tablet or has a valid SIM. A failed
                                // send and a missing SIM both show the invalid-SIM message,
                                // through different display calls.
                                if (PermissionUtil.isAllTrue(grantResults)) {
                                    if (CommonPhoneUtils.isTablet((Activity) myActivity)
                                            || CommonPhoneUtils.hasValidSim((Activity) myActivity)) {
                                        if (PINUtils.generateAndSendTempPIN((Activity) myActivity)) {
                                            PINDisplayUtils.displayMessage((Activity) myActivity,
                                                    Constants.DialogID.PIN_TEMP_SENT, null);
                                        } else {
                                            PINDisplayUtils.displayMessage((Activity) myActivity,
                                                    Constants.DialogID.PIN_TEMP_INVALID_SIM, null);
                                        }
                                    } else {
                                        displayMessage((Activity) myActivity,
                                                Constants.DialogID.PIN_TEMP_INVALID_SIM);
                                    }
                                } else {
                                    ToastUtils.makeText((Activity) myActivity, R.string.ws_no_permissions_tips,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                });
        dialog.setNegativeButton(R.string.btn_cancel, 1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        final AlertDialog aDialog = dialog.create();
        aDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The neutral button is found by its button2 ID in the dialog layout. It is hidden
                // on tablets or when the legal reset setting is on, and otherwise is enabled only
                // when at least one buddy number exists. For example, zero buddies leaves it
                // visible but unclickable.
                Button btnNeutral = (Button) aDialog.findViewById(R.id.button2);
                if ((isTablet) || (isResetEnabled)) {
                    btnNeutral.setVisibility(View.GONE);
                } else {
                    if (buddies > 0) {
                        btnNeutral.setEnabled(true);
                        btnNeutral.setClickable(true);
                    } else {
                        btnNeutral.setEnabled(false);
                        btnNeutral.setClickable(false);
                    }
                }
            }
        });

        return aDialog;
    }

    LayoutInflater mInflater;
    private Activity thisActivity = this;
    /**
     * Bundle keys for the pending error dialog name and the PIN reason.
     */
    private final String BUNDLE_ERROR_MSG = "BUNDLE_ERROR_MSG";
    private final String BUNDLE_REASON_OF_PIN = "BUNDLE_REASON_OF_PIN";
    /**
     * Name of a Constants.DialogID constant to show again after recreation; it is saved only when
     * non-null.
     */
    private String errorMsg = null;
    /**
     * Intent extra holding the reason text that getContentView shows as the title.
     */
    private static String PARAM_REASON = "com.zenrivio.pinmanager.MainMenuPinActivity.reason";
    private String mReasonOfPin = "";

    /**
     * Holds the title view and is attached as the content view's tag.
     */
    static class ViewHolder {
        TextView text;
    }

    /**
     * Created in onCreate and cleared in onDestroy; getContentView returns null while it is null.
     */
    ViewHolder view = null;

    /**
     * This function is used by the products to cancel any open instances to the
     * activity that should not be active anymore.
     */
    public static void finishExistingActivity() {
        // Only a live instance that is not already finishing is finished; ChangePinActivity's
        // existing instance is closed in either case.
        if (sActivityRef.get() != null && !sActivityRef.get().isFinishing()) {
            Logger.debug(TAG,
                    "finishExistingActivity: Existing activity exists and is going to be finished");
            sActivityRef.get().finish();
        }
        ChangePinActivity.finishExistingActivity();
    }

    /**
     * This function is used by the products to determine if an instance of the
     * activity is running.
     */
    public static boolean isActivityPresent() {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            // This evaluation only feeds the debug log; the returned value is computed again
            // below.
            boolean returnBool = (sActivityRef.get() != null && !sActivityRef.get().isFinishing());
            Logger.debug(TAG, "isActivityPresent: return " + returnBool);
        }
        return (sActivityRef.get() != null && !sActivityRef.get().isFinishing());
    }

    /**
     * This function is used by products to launch the activity but cancel any
     * older versions of the activity.
     * 
     * @param mcntx the activity to use when starting the activity
     */
    public static void launchActivity(Activity mcntx) {
        // Any tracked instance is finished first, so only the new one remains; request code 11 is
        // also the code PinProtectedSubPaneFragment listens for.
        finishExistingActivity();
        mcntx.startActivityForResult(QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.toIntent(mcntx).setClass(
                mcntx.getApplicationContext(), MainMenuPinActivity.class), 11);
    }
    
    /**
     * This function is used by products to launch the activity but cancel any
     * older versions of the activity.
     * 
     * @param mcntx the activity to use when starting the activity
     * @param titleInfo the header of PIN dialog
     */
    public static void launchActivity(Activity mcntx, String titleInfo) {
        finishExistingActivity();

        Intent intent = QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.toIntent(mcntx).setClass(
                mcntx.getApplicationContext(), MainMenuPinActivity.class);
        // The reason travels as an extra and becomes the title shown by getContentView.
        intent.putExtra(PARAM_REASON, titleInfo);

        mcntx.startActivityForResult(intent, 11);
    }

    @Override
    public View getContentView() {
        View ctv = null;

        // The reason is reread from the intent on each call; an empty or missing reason hides the
        // title view instead of showing blank text.
        mReasonOfPin = getIntent().getStringExtra(PARAM_REASON);

        if (view != null) {
            ctv = mInflater.inflate(R.layout.mm_reason_pin, null);

            view.text = (TextView) ctv.findViewById(R.id.mm_title);
            ctv.setTag(view);

            if (!TextUtils.isEmpty(mReasonOfPin)) {
                view.text.setText(mReasonOfPin);
            } else {
                view.text.setVisibility(View.GONE);
            }
        }

        return ctv;
    }

    @Override
    public void onCancelled() {
        // Result 1 tells the caller no PIN was verified; PinProtectedSubPaneFragment closes its
        // pane for any code other than 3 or 999.
        setResult(1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreate in mainmenupinactivity extends askpinactivity ..... in pinmanager");
        // The inflater and the view holder are set, and the cancel button is turned off, before
        // super.onCreate runs.
        mInflater = LayoutInflater.from(this);
        view = new ViewHolder();

        setCancelButtonEnabled(false);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        view = null;
        // Clears the static reference only if it still points here, so a newer instance that
        // resumed in between stays tracked.
        if (sActivityRef.get() == this) {
            sActivityRef = new WeakReference<Activity>(null);
        }
    }

    @Override
    public void onPinVerified() {
        Logger.debug(TAG, "");
        onSuccess();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The saved string is a DialogID constant name; valueOf turns it back into the constant so
        // the message is shown again.
        errorMsg = savedInstanceState.getString(BUNDLE_ERROR_MSG);
        if (errorMsg != null) {
            Constants.DialogID dialogId = Constants.DialogID.valueOf(errorMsg);
            if (dialogId != null) {
                displayMessage(thisActivity, dialogId);
            }
        }
        String reason = savedInstanceState.getString(BUNDLE_REASON_OF_PIN);
        if (reason != null && reason.length() > 0) {
            mReasonOfPin = reason;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume: Setting weak reference");
        // Tracking starts on resume, so finishExistingActivity and isActivityPresent see only an
        // instance that has been resumed.
        sActivityRef = new WeakReference<Activity>(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (errorMsg != null) {
            outState.putString(BUNDLE_ERROR_MSG, errorMsg);
        }

        if (mReasonOfPin != null && mReasonOfPin.length() > 0) {
            outState.putString(BUNDLE_REASON_OF_PIN, mReasonOfPin);
        }
    }

    public void onSuccess() {
        // 999 equals PinProtectedSubPaneFragment.PIN_RESULT_OK.
        setResult(999);

    }

    @Override
    protected void onUserLeaveHint() {
        Logger.debug(TAG, "onUserLeaveHint");
        // The buddy SMS button sets this flag and restores it afterwards; while it is set, the
        // base handling is skipped.
        if (!isChangeTempPinActivity()) {
            super.onUserLeaveHint();
        }
    }

}
