/*
 * Builds and shows the app's alert dialogs and toasts from enum ids. showDialog and createDialog
 * each map a Constants.DialogID to a title and message, fill placeholders from policy, config and
 * state values, and wrap the result in a dialog with one neutral OK button. showDialog also shows
 * that dialog or parks its text in the pending fields, while createDialog leaves showing to the
 * caller. getToastMessage maps a Constants.ToastID to text for the showToast overloads.
 * showLongToast keeps a toast up longer by showing it again from a background task. All state is
 * static and shared by every caller.
 */
package com.ixsarix.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.dataStorage.PolicyManager;

public class MessageUtils
{
    private static Drawable dialogDrawable = null;
    private static ColorStateList buttonTextColors = null;
    
    /**
     * Returning true for the search key consumes it, so the dialog ignores that key. Every other
     * key returns false and is handled normally.
     */
    public static final DialogInterface.OnKeyListener searchKeyListener = new DialogInterface.OnKeyListener() {
    
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            return (KeyEvent.KEYCODE_SEARCH == keyCode);
        }
    };
    
    /**
     * showDialog sets this to the id it was asked for before any early return, so it holds the
     * latest request even when no dialog was built.
     */
    public static Constants.DialogID lastDialogId = Constants.DialogID.OK;
    public static Constants.DialogID pendingDialogId = Constants.DialogID.OK;
    /**
     * These four ids go, in this order, to StringUtils2.getRemainingTimeMessage together with the
     * free flag and the rounded day count.
     */
    private static final int[] trialInfoResIds = {R.string.ws_payment_trial_info_days,
                                                  R.string.ws_payment_trial_info_1day,
                                                  R.string.ws_payment_trial_info_today,
                                                  R.string.ws_payment_trial_info_expired};

    /**
     * While true, showDialog shows each dialog at once. When false, it stores the dialog's title
     * and message in pendingTitle and pendingMessage instead of showing it.
     */
    private static boolean showImmediately = true;

    /**
     * Empty until a dialog is parked; each later parked dialog overwrites the stored title and
     * message.
     */
    private static String pendingTitle = "";

    private static String pendingMessage = "";

    /**
     * Picks the title and message for etDialogId, builds the dialog, and then shows it or parks
     * its text. The title starts as the app name from PolicyManager, and ids not in the switch
     * keep it with an empty message. Returns null for DISCLAIMER_0 or when showing throws, so
     * callers must check for null.
     */
    public static Dialog showDialog(final Context context,final Constants.DialogID etDialogId,
                                 final DialogInterface.OnClickListener ocl) 
    {
    	AlertDialog dialog = null;
    	if (Logger.isLoggable("MessageUtils", Log.DEBUG)){
    		Logger.d("MessageUtils", "Showing dialog - "+ etDialogId.toString());
    	}
    	lastDialogId = etDialogId;
        String strMsg = "";
        ConfigManager config = ConfigManager.getInstance(context);
        PolicyManager policy = PolicyManager.sharedInstance(context);
        String strTitle = policy.getAppName();
        switch(etDialogId) 
        {
            case PAYMENT_CHECK_ERROR:
                strMsg = context.getString(R.string.ws_payment_update_error);
                break;
            case PAYMENT_TRIAL_INFO:
            {
                // The rounding below treats the value from subscriptionRemainingTime(false) as
                // milliseconds.
                boolean isFree = config.isFree();
                long timeMsAbsolute = policy.subscriptionRemainingTime(false);                
                
                // round the remaining time up to whole days
                long time = 0;
                // A negative remaining time leaves the count at 0. Otherwise, adding one day less
                // a millisecond before dividing rounds up: 1 ms gives 1, exactly 86400000 ms gives
                // 1, and 86400001 ms gives 2.
                if(timeMsAbsolute >= 0)
                    time = (timeMsAbsolute + 86400000L - 1)/86400000L;
                
                strMsg = StringUtils2.getRemainingTimeMessage(context, trialInfoResIds, isFree, time);
                break;
            }
            // Returns null before any dialog is built; lastDialogId has already been set.
            case DISCLAIMER_0:
                return dialog;
            case PAYMENT_UPDATE_SUCCESS:
                // The license summary from getLicenseMessage becomes the only placeholder value of
                // the update-success text.
                strMsg = getLicenseMessage(context);
                strMsg = StringUtils2.formatPlaceholders(context.getString(R.string.ws_payment_update_success), new String[]{strMsg});
                break;
            case ERROR_NO_INTERNET:
                strMsg = context.getResources().getString(R.string.ws_activation_sms_error_timeout);
                strTitle = policy.getAppName();
                break;
            case NO_BUDDY_NUM:
                strMsg = context.getResources().getString(R.string.ws_no_buddy_num_error_msg);
                strTitle = context.getResources().getString(R.string.ws_no_buddy_num_error_title);
                break;
            // Several input-error ids show only a title with an empty message.
            case GENERAL_INPUT_ERROR:
                strMsg = "";
                strTitle = context.getResources().getString(R.string.ws_banner_error_message_plural);
                break;
            case MSISDN_ZERO_PREFIX:
                strMsg = context.getResources().getString(R.string.ws_msisdn_zero_prefix_error_msg);
                strTitle = context.getResources().getString(R.string.ws_msisdn_format_error_title);
                break;
            case MSISDN_ERROR:
                strMsg = context.getResources().getString(R.string.ws_msisdn_format_error_msg);
                strTitle = context.getResources().getString(R.string.ws_msisdn_format_error_title);
                break;
            case MSISDN_MISMATCH:
                strMsg = context.getResources().getString(R.string.ws_msisdn_mismatch);
                strTitle = "";
                break;
            // The message is filled while strTitle still holds the app name, and only then is the
            // title replaced. Swapping these steps would put the new title into the message
            // instead.
            case PIN_SMS_DESCRIPTION:
                strMsg = context.getResources().getString(R.string.ws_pin_sms_description_msg);
                strMsg = StringUtils2.formatPlaceholders(strMsg, new String[]{strTitle});
                strTitle = context.getResources().getString(R.string.ws_pin_sms_description_title);
                break;
            case PIN_SMS_NOT_ACCEPTED:
                strMsg = context.getResources().getString(R.string.ws_pin_sms_not_accepted_msg);
                strMsg = StringUtils2.formatPlaceholders(strMsg, new String[]{strTitle});
                strTitle = context.getResources().getString(R.string.ws_pin_sms_not_accepted_title);
                break;
            case PIN_FORMAT_ERROR:
                strMsg = context.getResources().getString(R.string.ws_pin_format_error_msg);
                strTitle = context.getString(R.string.ws_banner_error_message);
                break;
            case PIN_INCORRECT:
                strMsg = context.getResources().getString(R.string.ws_pin_incorrect_msg);
                strTitle = context.getResources().getString(R.string.ws_pin_incorrect_title);
                break;
            case PIN_OLD_INCORRECT:
                strMsg = context.getResources().getString(R.string.ws_change_pin_old_pin_incorrect);
                strTitle = context.getResources().getString(R.string.ws_pin_format_error_title);
                break;
            case PIN_CHANGE_MISMATCH:
                strMsg = "";
                strTitle = context.getResources().getString(R.string.ws_pin_format_error_title);
                break;
            case CHANGE_PIN_MISMATCH:
                strMsg = context.getResources().getString(R.string.ws_change_pin_new_pins_match_error);
                strTitle = context.getResources().getString(R.string.ws_pin_format_error_title);
                break;
            case CHANGE_PIN_FORMAT_ERROR:
                strMsg = context.getResources().getString(R.string.ws_pin_format_error_msg);
                strTitle = context.getResources().getString(R.string.ws_pin_format_error_title);
                break;
            case PIN_TEMP_EXPIRED:
                strMsg = context.getResources().getString(R.string.ws_pin_temp_expired_msg);
                strTitle = context.getResources().getString(R.string.ws_pin_temp_expired_title);
                break;
            case PIN_TEMP_SENT:
            {
                // The configured period is divided by 60000 as milliseconds and truncated to whole
                // minutes, so 90000 gives 1 and 59999 gives 0.
                long validity = config.getLongConfig(
                                   ConfigManager.Configuration.TEMP_PIN_VALIDITY_PERIOD) / 60000L;
                String validityMin = "" + validity;
                policy = PolicyManager.sharedInstance(context);
                String buddyNames = policy.getBuddyNamesAsString(true,false);                   
                strMsg = context.getResources().getString(R.string.ws_pin_temp_sent_msg);
                // The buddy names fill the first placeholder and the minute count fills the
                // second.
                strMsg = StringUtils2.formatPlaceholders(strMsg,new String[]{buddyNames,validityMin});
                strTitle = context.getResources().getString(R.string.ws_pin_temp_sent_title);
                break;
            }
            case PIN_TEMP_INVALID_SIM:
                strMsg = context.getResources().getString(R.string.ws_pin_temp_invalid_sim);
                strTitle = context.getResources().getString(R.string.ws_pin_temp_error);
                break;
            case SIM_IMSI_ADDED:
                strMsg = context.getResources().getString(R.string.ws_sim_imsi_added_msg);
                strTitle = context.getResources().getString(R.string.ws_sim_imsi_added_title);
                break;
            case ERROR_INVALID_SIM_STATE:
                strMsg = context.getResources().getString(R.string.ws_error_invalid_sim_state);
                strTitle = context.getResources().getString(R.string.ws_activation_error_title);
                break;
            // Fills the app name into the message and keeps it as the title too, since strTitle is
            // not reassigned here.
            case ERROR_EXPORT_COMPLIANT_BLOCK:
                strMsg = context.getResources().getString(R.string.ws_error_export_compliant_block);
                strMsg = StringUtils2.formatPlaceholders(strMsg, new String[]{strTitle});
                break;
            case TELCO_NOT_SUPPORTED:
            	String deniedCarriersList = "";
            	try
            	{
            		// If reading the value throws UseConfigSpecificMethod, the list stays empty
            		// and the message is still built with an empty second placeholder.
            		deniedCarriersList = config.getConfig(ConfigManager.Configuration.ALLOW_TELCO).getValue();
            	}catch (UseConfigSpecificMethod ignore){}
                strMsg = context.getString(R.string.ws_telco_not_supported);
                // The first placeholder is the app name still held in strTitle; the second is the
                // configured list.
                strMsg = StringUtils2.formatPlaceholders(strMsg, new String[]{strTitle, deniedCarriersList});
                strTitle = policy.getAppName();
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
                strTitle = policy.getAppName();
            	break;
            case INVALID_DATA_ENTERED:
                strMsg = "";
                strTitle = context.getString(R.string.ws_banner_error_message);
            	break;
            // Each C2DM id pairs its own message with the app name as the title.
            case C2DM_SUCCESS:
                strMsg = context.getString(R.string.ws_c2dm_success);
                strTitle = policy.getAppName();
            	break;
            case C2DM_SERVICE_NOT_AVAILABLE_ERROR:
                strMsg = context.getString(R.string.ws_c2dm_service_not_available_error);
                strTitle = policy.getAppName();
            	break;
            case C2DM_ACCOUNT_MISSING_ERROR:
                strMsg = context.getString(R.string.ws_c2dm_account_missing_error);
                strMsg = StringUtils2.formatPlaceholders(strMsg, new String[]{strTitle});
                strTitle = policy.getAppName();
                break;
            case C2DM_AUTHENTICATION_FAILED_ERROR:
                strMsg = context.getString(R.string.ws_c2dm_authentication_failed_error);
                strTitle = policy.getAppName();
                break;
            case C2DM_TOO_MANY_REGISTRATIONS_ERROR:
                strMsg = context.getString(R.string.ws_c2dm_too_many_registrations_error);
                strTitle = policy.getAppName();
                break;
            case C2DM_INVALID_SENDER_ERROR:
                strMsg = context.getString(R.string.ws_c2dm_invalid_sender_error);
                strTitle = policy.getAppName();
                break;
            case C2DM_PHONE_REGISTRATION_ERROR:
                strMsg = context.getString(R.string.ws_c2dm_phone_registration_error);
                strTitle = policy.getAppName();
                break;
            case C2DM_TIMEOUT_ERROR:
                strMsg = context.getString(R.string.ws_c2dm_timeout_error);
                strTitle = policy.getAppName();
                break;
                
            case BETA_WELCOME_PROMPT:
                strMsg = context.getString(R.string.ws_beta_welcome_prompt);
                strTitle = policy.getAppName();
            	break;
            	
            // The title stays the app name, which also fills the message.
            case ANDROID_VERSION_NOT_SUPPORTED:
            	strMsg = context.getString(R.string.ws_android_version_not_supported);
            	strMsg = StringUtils2.formatPlaceholders(strMsg,new String[]{policy.getAppName()});
            	break;
            	
            case CLEARED_DATA:
            	strMsg = context.getString(R.string.ws_cleared_data);
            	strMsg = StringUtils2.formatPlaceholders(strMsg, new String[]{policy.getAppName()});
            	break;
            case BUDDY_NUM_NO_CC_ERROR:
                strMsg = context.getResources().getString(R.string.ws_buddy_num_no_cc_error_msg);
                strTitle = context.getResources().getString(R.string.ws_buddy_num_no_cc_error_title);
                break;
            case BUDDY_CONTACT_NUMBER_EMPTY:
                strMsg = context.getResources().getString(R.string.ws_buddy_num_contact_empty);
                strTitle = context.getResources().getString(R.string.ws_buddy_num_no_cc_error_title);
                break;
            case BUDDY_CONTACT_NUMBER_EXIST:
                strMsg = context.getResources().getString(R.string.ws_buddy_num_contact_exist);
                strTitle = context.getResources().getString(R.string.ws_buddy_duplicate_num_error_title);
                break;
            case FORGOT_WS_PIN:
                strTitle =  context.getString(R.string.ws_activation_forgot_email_header_title);
                strMsg = context.getString(R.string.ws_pinmanager_forgot_pin_msg);
                StateManager sm = StateManager.getInstance(context);
                String email = sm.getUserEmail();
                // An email of two characters or fewer is treated as unset and replaced by the
                // setup address from ContactEmailUtils, so the message does not show a blank.
                if(email.length() <= 2) // In some case email might not be set, this will avoid seeing blank
                                                   // text
                    email = ContactEmailUtils.getSetupEmailAddress(context);
                strMsg = StringUtils2.formatPlaceholders(strMsg, new String[]{email});
                break;
            case BUDDY_MAX_ERROR:
                strMsg = context.getResources().getString(R.string.ws_buddy_max_error_msg);
                break;
            // Both MMS reset outcomes fill the app name into their message and keep it as the
            // title.
            case RESET_MMS_SERVER_SUCCESS_CLIENT_SUCCESS:
                strMsg = context.getString(R.string.ws_reset_mms_server_success_client_success);
                strMsg = StringUtils2.formatPlaceholders(strMsg, new String[]{policy.getAppName()});
                break;
            case RESET_MMS_SERVER_FAIL_CLIENT_SUCCESS:
                strMsg = context.getString(R.string.ws_reset_mms_server_fail_client_success);
                strMsg = StringUtils2.formatPlaceholders(strMsg, new String[]{policy.getAppName()});
                break;
        }

        // Logs the final message text only when debug logging is on for this tag.
        if (Logger.isLoggable("MessageUtils", Log.DEBUG))
            Logger.d("MessageUtils", "strMsg = " + strMsg);

        // Every dialog built here has one neutral OK button wired to ocl, with its text and title
        // taken from the switch above.
        dialog =  new AlertDialog.Builder(context)
                .setMessage(strMsg)
                .setTitle(strTitle)
                .setNeutralButton(R.string.ok_string, 
                					1, 
                					ocl).create();
        dialog.setOnKeyListener(searchKeyListener);
        // Any exception from show is logged and makes the result null. The title and message are
        // parked only when showImmediately is false, not when showing fails.
        try {
            if(showImmediately){
                dialog.show();
            } else {
                pendingTitle = strTitle;
                pendingMessage = strMsg;
            }
        } catch (Exception e) {
            Logger.e("MessageUtils", "exception raised ", e);
            dialog = null;
        }

        return dialog;
    }
	
    /**
     * Starts from the current-license text filled with the app name from StateManager and the
     * license string. It then adjusts that text by license type and remaining days.
     */
    public static String getLicenseMessage(Context context)
    {
    	ConfigManager config = ConfigManager.getInstance(context);
    	StateManager state = StateManager.getInstance(context);
    	String appName = state.getAppName();
        String strMsg = context.getString(R.string.ws_payment_current_license);
        strMsg =  StringUtils2.formatPlaceholders(strMsg,new String[]{appName,config.getLicenseString()});
        int licType = ConfigManager.getInstance(context).getIntegerConfig(
                        ConfigManager.Configuration.LICENSE_TYPE);
        // Remaining days are read before the type check but used only by type 3 and the expiry
        // branches.
        int days = config.getRemainedSubscription(false);
        // Type 3 keeps the license text and appends the days-left line. Types 2 and 4 return it
        // unchanged. Any other type discards it and returns only an expiry message chosen by the
        // day count.
        if (licType == 3)
        {
        	String strDays = days + "";
        	strMsg = strMsg + StringUtils2.formatPlaceholders(context.getString(R.string.ws_payment_days_left),new String[]{strDays});
        }
        else if (licType == 2
        		|| licType == 4)
        {
        	//nothing
        }
        else if (days <= 0)
        {
        	// Zero or negative remaining days selects the expired text.
        	strMsg = context.getString(R.string.ws_payment_expired_message);
        }
        else if (days == 1)
        {
        	strMsg  = context.getString(R.string.ws_payment_expire_message_1);
        }
        else 
        {
            // Uses the Android getString overload that takes format arguments, so days is inserted
            // through a format specifier; 5 days gives the plural text with 5.
            strMsg = context.getString(R.string.ws_payment_expire_message_more, days);
        }
        
        return strMsg;
    }

    /**
     * Shows the mapped text once at the long toast length; ids without a mapping give an empty
     * toast.
     */
    public static void showToast(Context context, Constants.ToastID etToastId)
    {
        String strMsg = getToastMessage(context, etToastId);
        ToastUtils.makeText(context, strMsg, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Hands the text to showLongToast so it stays up for about duration milliseconds.
     */
    public static void showToast(Context context, Constants.ToastID etToastId, final int duration)
    {
        final String strMsg = getToastMessage(context, etToastId);
        showLongToast(context,strMsg,duration);
    }
    
    
    /**
     * Shows the toast at once, then a task on AsyncExecutor calls show again every 1850 ms until
     * duration milliseconds have passed since the task started. With 5000 the loop shows at 0,
     * 1850 and 3700 ms and stops at 5550, four show calls in all. A duration of 0 or less skips
     * the loop.
     */
    public static void showLongToast(Context context, final String strMsg,
			int duration) {
		if(Logger.isLoggable("MessageUtils",Log.DEBUG))
		{
			Logger.d("MessageUtils", "Showing a long toast, msg = " + strMsg);
			Logger.d("MessageUtils", "Showing a long toast, duration = " + duration);
		}

		final Toast toast = ToastUtils.makeText(context, strMsg, Toast.LENGTH_LONG);
        toast.show();
        // Copied into a final local so the anonymous Runnable can read it.
        final int millis = duration;
        // keep re-showing the toast until the requested duration has passed
		AsyncExecutor.execute(new Runnable()
			{
	        	// Elapsed time is measured from when the task starts on the executor, not from the
	        	// first show above.
	        	public void run()
	        	{
		        	long startMillis = System.currentTimeMillis();
		        	while ((System.currentTimeMillis() - startMillis) < millis)
		        	{
		        		toast.show();
		        		
		        		try 
		        		{
		        			// An interrupt is swallowed, so the loop keeps running until the time
		        			// has passed.
		        			Thread.sleep(1850);
		        		} catch (InterruptedException e) {
		        		}
		        	}
		        	
	        	}
			});
	}

	/**
	 * Builds but does not show a dialog for a smaller set of ids. The default title here is the
	 * app name from StateManager rather than PolicyManager, and unmapped ids get that title with
	 * an empty message. Unlike showDialog, it neither sets lastDialogId nor attaches the search
	 * key listener.
	 */
	public static Dialog createDialog(Context context, Constants.DialogID eDialogId, DialogInterface.OnClickListener ocl) 
	{
        String strMsg = "";
        StateManager state = StateManager.getInstance(context);
        String strTitle = state.getAppName();
		switch(eDialogId) 
        {
            case GENERAL_INPUT_ERROR:
                strMsg = "";
                strTitle = context.getResources().getString(R.string.ws_banner_error_message_plural);
                break;
            case MSISDN_ZERO_PREFIX:
                strMsg = context.getResources().getString(R.string.ws_msisdn_zero_prefix_error_msg);
                strTitle = context.getResources().getString(R.string.ws_msisdn_format_error_title);
                break;
            case MSISDN_ERROR:
                strMsg = context.getResources().getString(R.string.ws_msisdn_format_error_msg);
                strTitle = context.getResources().getString(R.string.ws_msisdn_format_error_title);
                break;
            // Unlike in showDialog, this PIN format case has no message, only the generic error
            // title.
            case PIN_FORMAT_ERROR:
                strMsg = "";
                strTitle = context.getString(R.string.ws_banner_error_message);
                break;
            case PIN_CHANGE_MISMATCH:
                strMsg = "";
                strTitle = context.getResources().getString(R.string.ws_pin_format_error_title);
                break;
            case CHANGE_PIN_MISMATCH:
                strMsg = context.getResources().getString(R.string.ws_change_pin_new_pins_match_error);
                strTitle = context.getResources().getString(R.string.ws_pin_format_error_title);
                break;
            case CHANGE_PIN_FORMAT_ERROR:
                strMsg = context.getResources().getString(R.string.ws_pin_format_error_msg);
                strTitle = context.getResources().getString(R.string.ws_pin_format_error_title);
                break;
            // Uses the not-valid email text as the title, where showDialog uses the generic error
            // title.
            case INVALID_EMAIL:
                strMsg = "";
                strTitle = context.getString(R.string.ws_enter_email_not_valid);
                break;
            case BUDDY_NUM_NO_CC_ERROR:
                strMsg = context.getResources().getString(R.string.ws_buddy_num_no_cc_error_msg);
                strTitle = context.getResources().getString(R.string.ws_buddy_num_no_cc_error_title);
                break;
            case BUDDY_CONTACT_NUMBER_EMPTY:
                strMsg = context.getResources().getString(R.string.ws_buddy_num_contact_empty);
                strTitle = context.getResources().getString(R.string.ws_buddy_num_no_cc_error_title);
                break;
            case BUDDY_CONTACT_NUMBER_EXIST:
                strMsg = context.getResources().getString(R.string.ws_buddy_num_contact_exist);
                strTitle = context.getResources().getString(R.string.ws_buddy_duplicate_num_error_title);
                break;  

            case BUDDY_MAX_ERROR:
                strMsg = context.getResources().getString(R.string.ws_buddy_max_error_msg);
                break;          
                
            // Puts the app name into the message before switching the title, the same order as
            // showDialog's PIN cases.
            case NOT_MOBILE_NUM:
                strTitle = state.getAppName();
                strMsg = context.getResources().getString(R.string.ws_buddy_num_not_mobile_msg);
                strMsg = StringUtils2.formatPlaceholders(strMsg, new String[]{strTitle} );
                strTitle = context.getResources().getString(R.string.ws_buddy_num_not_mobile_title);
                break;
                
            case BUDDY_MIN_ERROR:
                strTitle = state.getAppName();
                strMsg = context.getResources().getString(R.string.ws_buddy_min_error_msg);
                strMsg = StringUtils2.formatPlaceholders(strMsg, new String[]{strTitle} );
                strTitle = context.getResources().getString(R.string.ws_buddy_min_error_title); 
                break;
            case INVALID_COUNTRY_CODE:
            	strMsg = context.getString(R.string.ws_activation_error_invalid_country_code);
            	break;
                
                
        }

        // Same one-button layout as showDialog, with ocl on the OK button; the caller decides when
        // to show it.
        return  new AlertDialog.Builder(context)
                .setMessage(strMsg)
                .setTitle(strTitle)
                .setNeutralButton(R.string.ok_string, 
                					1, 
                					ocl).create();
			
	}
	/**
	 * Maps etToastId to its text, and ids without a case return the empty string. strAppName keeps
	 * the app name for placeholders even if strTitle were changed.
	 */
	public static String getToastMessage(Context context, Constants.ToastID etToastId)
	{
		String strMsg = "";
        StateManager state = StateManager.getInstance(context);
        String strTitle = state.getAppName();
        String strAppName = strTitle;
         
		switch(etToastId) 
        {
		   case PHONE_NUM_VERIFIED:
			   strMsg =    context.getString(R.string.ws_activation_msisdn_verification_success);
               break;
            case EMAIL_DUPLICATE:
                strMsg = context.getString(R.string.ws_email_duplicate_error);
                String strEmail = state.getUserEmail();
                strMsg = StringUtils2.formatPlaceholders(strMsg, new String[]{strEmail});
                break;
            case EMAIL_INVALID:
                strMsg = context.getString(R.string.ws_email_invalid_error);
                // Reuses the strEmail local declared in the EMAIL_DUPLICATE case, since switch
                // cases share one scope. The app name fills the first placeholder and the email
                // the second.
                strEmail = state.getUserEmail();
                strMsg = StringUtils2.formatPlaceholders(strMsg, new String[]{strAppName,strEmail});
                break;
            case ACENTER_DEVICE_ADMIN:
            	String appShortName = context.getString(R.string.app_short_name);
            	// Filled with String.format rather than formatPlaceholders, so this template needs
            	// Java format specifiers for the short app name.
            	strMsg = String.format(context.getString(R.string.ws_acenter_toast_device_admin),appShortName);
            	break;
            case USER_BEING_TRACKED:
            	strMsg = context.getString(R.string.ws_user_being_tracked_toast);
            	strMsg = StringUtils2.formatPlaceholders(strMsg, new String[]{strAppName});
            	break;
            case NO_DATA_TO_BACKUP:
            	strMsg = context.getString(R.string.ws_backup_no_data_to_backup);
            	break;
            case BACKUP_BEFORE_WIPE_COMPLETED:
            	strMsg = context.getString(R.string.ws_backup_all_data_completed);
            	break;
            case WIPE_COMPLETED:
            	strMsg = context.getString(R.string.ws_wipe_all_data_completed);
            	break;
            case BACKUP_UNSUCCESSFUL:
            	strMsg = context.getString(R.string.ws_backup_unsuccessful);
            	break;
            case WIPE_CANCELLED:
            	strMsg = context.getString(R.string.ws_wipe_cancelled);
            	break;
            case RESET_MMS_SERVER_ERROR:
                strMsg = context.getString(R.string.ws_reset_mms_server_error);
                break;
        }		
		return strMsg;
	}
    

}
