/*
 * Builds and shows the app's alert dialogs and toasts from enum IDs. showDialog maps a DialogID to
 * a title and a message, mostly from string resources. The app name from RegPolicyManager is the
 * default title and often fills a placeholder, and the result is a one-button dialog that ignores
 * the search key. showDialogWithViews runs the same mapping but can skip showing and copy the text
 * into caller views instead. It passes that text through the static showImmediately, pendingTitle
 * and pendingMessage fields, so they are only meaningful around one showDialog call.
 * getToastMessage and showLongToast do the same for toasts, and a background task re-shows the
 * long toast to stretch how long it stays up.
 */
package com.ixsarix.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

public class DisplayUtils {

    private static Drawable drawable = null;
    private static ColorStateList colorStateList = null;

    /** Screen density in dots per inch, as bitmap options take it. */
    public static int getDensity(android.util.DisplayMetrics dm) {
        return dm.densityDpi;
    }

    /**
     * Consumes only the search key: returning true marks that event as handled so the dialog does
     * not act on it, while every other key returns false and gets the dialog's default handling.
     */
    public static final DialogInterface.OnKeyListener searchKeyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            return keyCode == KeyEvent.KEYCODE_SEARCH;
        }
    };

    /**
     * Holds the ID of the latest dialog requested through showDialog; it is written before the
     * switch, so it changes even when the call returns null or shows nothing.
     */
    public static Constants.DialogID currentDialog = Constants.DialogID.OK;
    public static Constants.DialogID pendingDialog = Constants.DialogID.OK;

    /**
     * Handed whole to getRemainingTimeMessage together with isFree and the day count, in the order
     * days, one day, today, expired.
     */
    private static final int[] trialInfoStrings = {
            R.string.ws_payment_trial_info_days,
            R.string.ws_payment_trial_info_1day,
            R.string.ws_payment_trial_info_today, R.string.ws_payment_trial_info_expired };

    /**
     * Each case only picks strTitle and strMsg, and the shared tail builds the dialog with a
     * single OK neutral button wired to buttonClickListener. Returns null for DISCLAIMER_0 or when
     * show throws. Otherwise it returns the created dialog, which is shown only while
     * showImmediately is true.
     */
    public static Dialog showDialog(Context context, Constants.DialogID dialogID,
            DialogInterface.OnClickListener buttonClickListener) {
        if (Logger.isLoggable("DisplayUtils", Log.DEBUG))
            Logger.debug("DisplayUtils", "Showing dialog - " + dialogID.toString());
        Dialog dlg = null;
        String strMsg = "";
        String strTitle = "";
        DisplayUtils.currentDialog = dialogID;
        ConfigManager configMgr = ConfigManager.getInstance(context);
        RegPolicyManager rpm = RegPolicyManager.getInstance(context);
        // Default title for every case that does not replace it, including default; several cases
        // also pass it into their message before overwriting it.
        strTitle = rpm.getAppName();
        switch (dialogID) {
        case PAYMENT_TRIAL_INFO: {
            boolean isFree = configMgr.isFree();
            long remainingDuration = rpm.subscriptionRemainingTime(false);
            // in days, rounded up (86400000 ms per day)
            long remainingTrialPeriod = (remainingDuration >= 0) ? (remainingDuration
                    + 86400000L - 1) / 86400000L : 0;
            // Worked example of the rounding above: 90,000,000 ms left gives (90,000,000 +
            // 86,399,999) / 86,400,000 = 2 days, exactly 86,400,000 ms gives 1, and zero or a
            // negative time gives 0.
            strMsg = StringUtils2.getRemainingTimeMessage(context, DisplayUtils.trialInfoStrings,
                    isFree, remainingTrialPeriod);
        }
            break;
        case PIN_SMS_DESCRIPTION: {
            strMsg = context.getResources().getString(
                    R.string.ws_pin_sms_description_msg);
            // The message takes the app name while strTitle still holds it, and the title is
            // replaced only afterwards; swapping these two steps would put the dialog title into
            // the message instead.
            strMsg = StringUtils2.formatPlaceholders(strMsg, new String[] { strTitle });
            strTitle = context.getResources().getString(
                    R.string.ws_pin_sms_description_title);
        }
            break;
        case PIN_SMS_NOT_ACCEPTED: {
            strMsg = context.getResources().getString(
                    R.string.ws_pin_sms_not_accepted_msg);
            // Same order as the case above: app name into the message first, then the title is
            // replaced.
            strMsg = StringUtils2.formatPlaceholders(strMsg, new String[] { strTitle });
            strTitle = context.getResources().getString(
                    R.string.ws_pin_sms_not_accepted_title);
        }
            break;
        case PIN_FORMAT_ERROR:
            strMsg = context.getResources().getString(
                    R.string.ws_pin_format_error_msg);
            strTitle = context.getString(R.string.ws_banner_error_message);
            break;
        case PIN_INCORRECT:
            strMsg = context.getResources().getString(
                    R.string.ws_pin_incorrect_msg);
            strTitle = context.getResources().getString(
                    R.string.ws_pin_incorrect_title);
            break;
        case PIN_OLD_INCORRECT:
            strMsg = context.getResources().getString(
                    R.string.ws_change_pin_old_pin_incorrect);
            strTitle = context.getResources().getString(
                    R.string.ws_pin_format_error_title);
            break;
        case PIN_CHANGE_MISMATCH:
            // This case and the input-error cases below leave the message empty and rely on the
            // title alone; through showDialogWithViews an empty message hides the message view.
            strMsg = "";
            strTitle = context.getResources().getString(
                    R.string.ws_pin_format_error_title);
            break;
        case CHANGE_PIN_MISMATCH:
            strMsg = context.getResources().getString(
                    R.string.ws_change_pin_new_pins_match_error);
            strTitle = context.getResources().getString(
                    R.string.ws_pin_format_error_title);
            break;
        case CHANGE_PIN_FORMAT_ERROR:
            strMsg = context.getResources().getString(
                    R.string.ws_pin_format_error_msg);
            strTitle = context.getResources().getString(
                    R.string.ws_pin_format_error_title);
            break;
        case PIN_TEMP_EXPIRED:
            strMsg = context.getResources().getString(
                    R.string.ws_pin_temp_expired_msg);
            strTitle = context.getResources().getString(
                    R.string.ws_pin_temp_expired_title);
            break;
        case PIN_TEMP_SENT: {
            // Dividing by 60,000 treats the config value as milliseconds and truncates to whole
            // minutes, so 900,000 gives 15 and 119,999 gives 1.
            long minutes = configMgr
                    .getLongConfig(ConfigManager.Configuration.TEMP_PIN_VALIDITY_PERIOD)
                    / (60 * 1000);
            String strMinutes = "" + minutes;
            String buddies = RegPolicyManager.getInstance(context)
                    .getBuddyNamesAsString(true, false);
            // The array order, buddy names then minutes, is the order formatPlaceholders receives
            // the two values in.
            strMsg = StringUtils2.formatPlaceholders(
                    context.getResources()
                            .getString(R.string.ws_pin_temp_sent_msg),
                    new String[] { buddies, strMinutes });
            strTitle = context.getResources().getString(
                    R.string.ws_pin_temp_sent_title);
        }
            break;
        case PIN_TEMP_INVALID_SIM:
            strMsg = context.getResources().getString(
                    R.string.ws_pin_temp_invalid_sim);
            strTitle = context.getResources().getString(
                    R.string.ws_pin_temp_error);
            break;
        case MSISDN_ZERO_PREFIX:
            strMsg = context.getResources().getString(
                    R.string.ws_msisdn_zero_prefix_error_msg);
            strTitle = context.getResources().getString(
                    R.string.ws_msisdn_format_error_title);
            break;
        case MSISDN_ERROR:
            strMsg = context.getResources().getString(
                    R.string.ws_msisdn_format_error_msg);
            strTitle = context.getResources().getString(
                    R.string.ws_msisdn_format_error_title);
            break;
        case ACTIVATION_ERROR_TIMEOUT:
            strMsg = context.getResources().getString(
                    R.string.ws_activation_error_timeout);
            strTitle = context.getResources().getString(
                    R.string.ws_activation_error_title);
            break;
        case ACTIVATION_SMS_ERROR_TIMEOUT:
            strMsg = context.getResources().getString(
                    R.string.ws_activation_sms_error_timeout);
            strTitle = context.getResources().getString(
                    R.string.ws_activation_error_title);
            break;
        case ACTIVATION_MSISDN_VERIFICATION_ERROR:
            strMsg = context.getResources().getString(
                    R.string.ws_activation_msisdn_verification_error_msg);
            strTitle = context.getResources().getString(
                    R.string.ws_activation_msisdn_verification_error_title);
            break;
        case MSISDN_MISMATCH:
            strMsg = context.getResources().getString(
                    R.string.ws_msisdn_mismatch);
            strTitle = "";
            break;
        case ERROR_INVALID_SIM_STATE:
            strMsg = context.getResources().getString(
                    R.string.ws_error_invalid_sim_state);
            strTitle = context.getResources().getString(
                    R.string.ws_activation_error_title);
            break;
        case ERROR_EXPORT_COMPLIANT_BLOCK: {
            strMsg = context.getResources().getString(
                    R.string.ws_error_export_compliant_block);
            // The app name goes into the message, and the title also stays the app name.
            strMsg = StringUtils2.formatPlaceholders(strMsg, new String[] { strTitle });
            strTitle = strTitle;
        }
            break;
        case ERROR_NO_INTERNET:
            strMsg = context.getResources().getString(
                    R.string.ws_activation_sms_error_timeout);
            strTitle = rpm.getAppName();
            break;
        case GENERAL_INPUT_ERROR:
            strMsg = "";
            strTitle = context.getResources().getString(
                    R.string.ws_banner_error_message_plural);
            break;
        case TELCO_NOT_SUPPORTED: {
            String telco = "";
            // If the lookup throws UseConfigSpecificMethod, telco stays empty and the message is
            // still built with an empty second value.
            try {
                telco = configMgr.getConfig(ConfigManager.Configuration.ALLOW_TELCO)
                        .getValue();
            } catch (UseConfigSpecificMethod e) {
            }
            strMsg = StringUtils2.formatPlaceholders(
                    context.getString(R.string.ws_telco_not_supported),
                    new String[] { strTitle, telco });
            strTitle = rpm.getAppName();
        }
            break;
        case INVALID_EMAIL:
            strMsg = "";
            strTitle = context.getString(R.string.ws_banner_error_message);
            break;
        case INVALID_PASSWORD:
            strMsg = "";
            strTitle = context.getString(R.string.ws_banner_error_message);
            break;
        case PASSWORD_MISMATCH:
            strMsg = context.getString(R.string.ws_password_mismatch);
            strTitle = rpm.getAppName();
            break;
        case INVALID_DATA_ENTERED:
            strMsg = "";
            strTitle = context.getString(R.string.ws_banner_error_message);
            break;
        case C2DM_SUCCESS:
            strMsg = context.getString(R.string.ws_c2dm_success);
            strTitle = rpm.getAppName();
            break;
        case C2DM_SERVICE_NOT_AVAILABLE_ERROR:
            strMsg = context.getString(R.string.ws_c2dm_service_not_available_error);
            strTitle = rpm.getAppName();
            break;
        case C2DM_ACCOUNT_MISSING_ERROR:
            strMsg = StringUtils2
                    .formatPlaceholders(context
                            .getString(R.string.ws_c2dm_account_missing_error),
                            new String[] { strTitle });
            strTitle = rpm.getAppName();
            break;
        case C2DM_AUTHENTICATION_FAILED_ERROR:
            strMsg = context.getString(R.string.ws_c2dm_authentication_failed_error);
            strTitle = rpm.getAppName();
            break;
        case C2DM_TOO_MANY_REGISTRATIONS_ERROR:
            strMsg = context.getString(R.string.ws_c2dm_too_many_registrations_error);
            strTitle = rpm.getAppName();
            break;
        case C2DM_INVALID_SENDER_ERROR:
            strMsg = context.getString(R.string.ws_c2dm_invalid_sender_error);
            strTitle = rpm.getAppName();
            break;
        case C2DM_PHONE_REGISTRATION_ERROR:
            strMsg = context.getString(R.string.ws_c2dm_phone_registration_error);
            strTitle = rpm.getAppName();
            break;
        case C2DM_TIMEOUT_ERROR:
            strMsg = context.getString(R.string.ws_c2dm_timeout_error);
            strTitle = rpm.getAppName();
            break;
        case BETA_WELCOME_PROMPT:
            strMsg = context.getString(R.string.ws_beta_welcome_prompt);
            strTitle = rpm.getAppName();
            break;
        case INVALID_COUNTRY_CODE:
            strMsg = context.getString(R.string.ws_activation_error_invalid_country_code);
            strTitle = strTitle;
            break;
        case INVALID_COUNTRY_CODE_FORMAT:
            strMsg = context.getString(R.string.ws_activation_error_invalid_country_code_format);
            // The sample number is the activation country code followed by ten fives, so a code of
            // 44 gives 445555555555 before PhoneNumberUtils formats it for display.
            String example = RegPolicyManager.getInstance(context)
                    .getActivationCountryCode() + "5555555555";
            example = PhoneNumberUtils.formatNumber(example);
            strMsg = StringUtils2.formatPlaceholders(strMsg, new String[] { example });
            strTitle = strTitle;
            break;
        case EMPTY_DEVICE_NAME:
            strMsg = context.getString(R.string.ws_activation_error_empty_device_friendly_name);
            strTitle = strTitle;
            break;
        case ANDROID_VERSION_NOT_SUPPORTED:
            strMsg = context.getString(R.string.ws_android_version_not_supported);
            strMsg = StringUtils2.formatPlaceholders(strMsg, new String[] { rpm.getAppName() });
            strTitle = strTitle;
            break;
        case ACTIVATION_ERROR_J_AUTHENTICATION_FAILED:
            strTitle = rpm.getAppName();
            strMsg = context.getString(R.string.ws_activation_authentication_failed);
            break;
        case ACTIVATION_ERROR_K_ACCOUNT_LOCKED_OUT:
            strTitle = rpm.getAppName();
            strMsg = context.getString(R.string.ws_activation_error_account_locked);
            break;
        case ACTIVATION_ERROR_M_PIN_LOCKED_OUT:
            strTitle = rpm.getAppName();
            strMsg = context.getString(R.string.ws_activation_error_pin_locked_out);
            break;
        case ACTIVATION_ERROR_L_DUPLICATE_IMEI:
            strTitle = rpm.getAppName();
            strMsg = context.getString(R.string.ws_tablet_activation_error_4_duplicate_imei);
            // strTitle is set first in this case so the app name is ready to fill the message's
            // placeholder.
            strMsg = StringUtils2.formatPlaceholders(strMsg, new String[] { strTitle });
            break;
        case ACTIVATION_ERROR_GET_LICENSE_FAILED_AUTHENTICATION:
            strTitle = rpm.getAppName();
            strMsg = context.getString(R.string.ws_activation_authentication_failed);
            break;
        case ACTIVATION_ERROR_GET_LICENSE_INVALID_ASP:
            strTitle = rpm.getAppName();
            strMsg = context.getString(R.string.ws_activation_invalid_asp);
            // The two values are the company name and service URL resources, in that order.
            strMsg = StringUtils2.formatPlaceholders(strMsg,
                    new String[] { context.getString(R.string.company_name),
                            context.getString(R.string.service_url) });
            break;
        case FORGOT_WS_PIN:
            strTitle = context.getString(R.string.ws_activation_forgot_email_header);
            strMsg = context.getString(R.string.ws_pinmanager_forgot_pin_msg);
            // A non-empty buddy numbers string is used as it is; only an empty result starts the
            // email fallback below.
            String accountMessage = rpm.getBuddyNumersAsString(true, true);
            if (accountMessage.equals("")) {
                Logger.debug("DisplayUtils", "buddy numbers are null");
                // Fallback for the first account type: a dummy account always shows the account
                // email, while a real one shows the account email on tablets and the phone email
                // on phones.
                if (RegPolicyManager.getInstance(context)
                                    .hasMcAfeeAccount()) { // phone has
                                                           // mcafee
                                                           // account
                    if (StateManager.getInstance(context).isDummyMcAfeeAccount()) { // this
                                                                                    // is
                                                                                    // dummy
                                                                                    // account
                        accountMessage = StateManager.getInstance(context).getMcAfeeAccountEmail();
                    } else {
                        if (RegPolicyManager.getInstance(context).isTablet()) {
                            // tablet: use the McAfee account email
                            accountMessage = StateManager.getInstance(context)
                                    .getMcAfeeAccountEmail();
                        } else {
                            // phone: use the phone email
                            accountMessage = StateManager.getInstance(context).getPhoneEmail();
                        }
                    }
                } else if (RegPolicyManager.getInstance(context).hasIxsaRixAccount()) {
                    if (RegPolicyManager.getInstance(context).isTablet()) {
                        accountMessage = StateManager.getInstance(context).getMcAfeeAccountEmail();
                    } else {
                        accountMessage = StateManager.getInstance(context).getPhoneEmail();
                    }
                } else {
                    // With neither account type, the setup email address is shown.
                    accountMessage = ContactEmailUtils.getSetupEmailAddress(context);
                }
            }
            strMsg = StringUtils2.formatPlaceholders(strMsg, new String[] { accountMessage });
            break;
        case FORGOT_MFE_PASSWORD:
            strTitle = context.getString(R.string.ws_activation_forgot_email_header);
            strMsg = context.getString(R.string.ws_activation_forgot_password_msg);
            break;

        case VERIFY_PHONE_ERROR_FLIGHT_MODE:
            strTitle = context.getResources().getString(R.string.ws_activation_error_title);
            strMsg = context.getString(R.string.ws_activation_error_flight_mode);
            break;

        case ACTIVATION_ERROR_DATA_LOSS:
            strTitle = context.getResources().getString(R.string.ws_activation_warning_title);
            strMsg = context.getString(R.string.ws_activation_data_loss_msg);
            break;

        case DISCLAIMER_0:
            // Returns null without building anything. pendingTitle gets the app name and
            // pendingMessage is cleared, so no earlier dialog's text is reused.
            pendingTitle = strTitle;
            pendingMessage = "";
            return dlg;
        case DISCLAIMER_SE:
            strTitle = context.getString(R.string.ws_disclaimer);
            strMsg = context.getString(R.string.ws_disclaimer_se);
            break;
        default:
            // Unlisted IDs still get a dialog, with an empty message and the app name as title.
            strMsg = "";
            break;
        }
        if (Logger.isLoggable("DisplayUtils", Log.DEBUG))
            Logger.debug("DisplayUtils", "strMsg = " + strMsg);

        // Every case except DISCLAIMER_0 reaches this builder, so all of them share the same
        // single OK button and listener.
        dlg = new AlertDialog.Builder(context)
                .setMessage(strMsg)
                .setTitle(strTitle)
                .setNeutralButton(R.string.ok_string, 1,
                        buttonClickListener).create();

        dlg.setOnKeyListener(DisplayUtils.searchKeyListener);
        try {
            // When showImmediately is false the dialog is built but not shown, and its texts are
            // parked in pendingTitle and pendingMessage for showDialogWithViews to copy.
            if (showImmediately)
                dlg.show();
            else {
                pendingTitle = strTitle;
                pendingMessage = strMsg;
            }
        } catch (Exception e) {
            // Any exception from show is logged and turned into a null return, so callers must
            // handle null.
            Logger.error("DisplayUtils", "exception raised ", e);
            dlg = null;
        }
        return dlg;
    }

    /**
     * Read by showDialog to choose between showing and parking text; it is true by default and
     * showDialogWithViews restores it to true right after its call.
     */
    private static boolean showImmediately = true;
    /**
     * Written only when showDialog parks text or handles DISCLAIMER_0, so between such calls they
     * keep an earlier call's values.
     */
    private static String pendingTitle = "";
    private static String pendingMessage = "";

    /**
     * Runs the showDialog mapping and, when showDialog is false, writes the resulting texts into
     * the caller's views instead of showing the dialog. The built dialog is returned either way,
     * or null where showDialog returns null.
     */
    public static Dialog showDialogWithViews(Context context,
            Constants.DialogID dialogID, DialogInterface.OnClickListener buttonClickListener,
            boolean showDialog, TextView tvTitle, TextView tvMessage) {

        // The flag changes only around this one call and is reset at once, so any later plain
        // showDialog call shows its dialog again.
        showImmediately = showDialog;
        Dialog dialog = showDialog(context, dialogID, buttonClickListener);
        showImmediately = true;
        // If tvTitle is null nothing is copied, not even into a given tvMessage; with showDialog
        // true the views are never touched.
        if (!showDialog && tvTitle != null) {
            tvTitle.setText(pendingTitle);
            if (tvMessage != null) {
                // An empty or null message hides tvMessage entirely; otherwise it is made visible
                // again before the text is set, undoing an earlier hide.
                if (pendingMessage == null || pendingMessage.length() == 0)
                    tvMessage.setVisibility(View.GONE);
                else {
                    tvMessage.setVisibility(View.VISIBLE);
                    tvMessage.setText(pendingMessage);
                }
            }
        }

        return dialog;
    }

    /**
     * Shows caller-supplied title and message with the same OK button and search-key handling as
     * showDialog, without the showImmediately switch; returns null if show throws.
     */
    public static Dialog showCustomDialog(Context context, String strTitle,
            String strMsg, DialogInterface.OnClickListener okButtonClickListener) {
        Dialog dlg = new AlertDialog.Builder(context)
                .setMessage(strMsg)
                .setTitle(strTitle)
                .setNeutralButton(R.string.ok_string, 1,
                        okButtonClickListener).create();
        dlg.setOnKeyListener(DisplayUtils.searchKeyListener);
        try {
            dlg.show();
        } catch (Exception e) {
            Logger.error("DisplayUtils", "exception raised ", e);
            dlg = null;
        }
        return dlg;
    }

    /**
     * Maps a ToastID to its text, using the app name from StateManager as the placeholder value;
     * unlisted IDs return an empty string.
     */
    public static String getToastMessage(Context context, Constants.ToastID toastID) {
        String strMsg = "";
        StateManager sm = StateManager.getInstance(context);
        String strTitle = sm.getAppName();
        switch (toastID) {
        case ACENTER_DEVICE_ADMIN:
            // This resource goes through String.format, so it must use Java format specifiers. The
            // other cases use formatPlaceholders.
            strMsg = String.format(
                    context.getString(R.string.ws_acenter_toast_device_admin),
                    context.getString(R.string.app_short_name));
            break;
        case PHONE_NUM_VERIFIED:
            strMsg = context
                    .getString(R.string.ws_activation_msisdn_verification_success);
            break;
        case USER_BEING_TRACKED:
            strMsg = StringUtils2.formatPlaceholders(
                    context.getString(R.string.ws_user_being_tracked_toast),
                    new String[] { strTitle });
            break;
        default:
            break;
        }
        return strMsg;
    }

    /**
     * Every toast goes through the long-toast path, so duration is the total time in milliseconds
     * to keep re-showing it.
     */
    public static void showToast(Context context, Constants.ToastID toastID, int duration) {
        showLongToast(context, getToastMessage(context, toastID), duration);
    }

    /**
     * Shows the toast once right away with LENGTH_LONG, then a background task shows it again
     * every 1850 ms until duration ms have passed since that task began.
     */
    public static void showLongToast(Context context, String msg,
            final int duration) {
        if (Logger.isLoggable("DisplayUtils", Log.DEBUG)) {
            Logger.debug("DisplayUtils", "Showing a long toast, msg = " + msg);
            Logger.debug("DisplayUtils", "Showing a long toast, duration = "
                    + duration);
        }

        final Toast toast = ToastUtils.makeText(context, msg, Toast.LENGTH_LONG);
        toast.show();
        // keep re-showing the toast until the requested duration has passed
        AsyncExecutor.runAsync(new Runnable() {

            @Override
            public void run() {
                // Example: with a duration of 5000 the loop shows at about 0, 1850 and 3700 ms and
                // stops at 5550, on top of the first show; a duration of zero or less skips the
                // loop.
                long startTime = System.currentTimeMillis();
                while ((System.currentTimeMillis() - startTime) < duration) {
                    toast.show();
                    try {
                        // An interrupt is ignored and the loop keeps going, so only the elapsed
                        // time ends it.
                        Thread.sleep(1850);
                    } catch (InterruptedException e) {
                    }
                }
            }
        });
    }
}
