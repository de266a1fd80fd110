/*
 * Builds and shows the alert dialogs and toasts used by the PIN screens, and marks input fields as
 * being in error. Each displayMessage path maps a Constants.DialogID to a title and a message.
 * Most message text comes from getErrorMessage, and ids that are not handled fall back to the app
 * name as the title with an empty message. The six-argument displayMessage clears the static
 * mDisplayDialog flag for one call, so the shared path stores its text in mTitle and mText instead
 * of showing a dialog. highlightErrorField and resetFieldToNormal share saved field styling and
 * are used as a pair.
 */
package com.zenrivio.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.ContactEmailUtils;
import com.ixsarix.utils.StringUtils2;

public class PINDisplayUtils
{
		private static final String TAG = "DisplayUtils";

		public static final int BRANDING_SPLASH_BOT_LEFT = 1;
		public static final int BRANDING_ENTERPIN_BOT_LEFT = 2;

		/**
		 * These hold the original background and text colours of a field. highlightErrorField
		 * captures them, and resetFieldToNormal restores and then clears them. Only one saved pair
		 * exists for the whole process, taken from the first field highlighted since the last
		 * reset.
		 */
		private static Drawable sEditBackground = null;
		private static ColorStateList sEditTextColors = null;

		/**
		 * Returning true for the search key consumes it, so an open dialog does not react to it.
		 * Every other key returns false and gets its normal handling. Every dialog built here uses
		 * this listener, except the one from createDialog.
		 */
		public static final DialogInterface.OnKeyListener DISABLE_SEARCH_KEY =  new DialogInterface.OnKeyListener() {

	        public boolean onKey(DialogInterface dialog, int keyCode,
	                KeyEvent event) {
	            return (KeyEvent.KEYCODE_SEARCH == keyCode);
	        }
	    };

	    /**
	     * Builds the dialog but does not show it, so the caller decides when to show it. Only four
	     * ids get their own title. PIN_FORMAT_ERROR and PIN_CHANGE_MISMATCH keep an empty message,
	     * and any other id gives the app name with an empty message.
	     */
	    public static Dialog createDialog(Context context, Constants.DialogID id,
	            DialogInterface.OnClickListener onClickListener) {

	    	String strMsg = "";
	        StateManager stateManager = StateManager.getInstance(context);
	        String strTitle = stateManager.getAppName();

	        switch (id) {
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
	        }

	        return new AlertDialog.Builder(context).setMessage(strMsg)
	                .setTitle(strTitle).setNeutralButton(
	                        R.string.ok,
	                        1, onClickListener)
	                .create();
	    }

		/**
		 * Holds the id of the most recent dialog requested through displayMessage or
		 * displayOption.
		 */
		public static Constants.DialogID lastMsgID = Constants.DialogID.OK;
		public static Constants.DialogID lastOpID = Constants.DialogID.OK;

		/**
		 * Records the id in lastMsgID, resolves the title and message, and builds the dialog. It
		 * then either shows the dialog or, when mDisplayDialog is false, stores the text in mTitle
		 * and mText. If show throws, the method returns null, so callers must handle a null
		 * dialog.
		 */
		public static Dialog displayMessage(Context context,
				Constants.DialogID id, DialogInterface.OnClickListener onClickListener)
		{
			boolean showExtraText = false;
			if(Logger.isLoggable(TAG, Log.DEBUG))
			{
				Logger.debug(TAG, "Showing dialog - " + id.toString());
			}
			lastMsgID = id;

			int buttonText = R.string.ok;
			int buttonTextID = buttonText;

			Dialog dialog = null;

			ConfigManager configManager = ConfigManager.getInstance(context);
			StateManager stateManager = StateManager.getInstance(context);

			String strMsg = "";
			String strTitle = stateManager.getAppName();

			// Ids missing from this switch keep the app name as title and get an empty message,
			// even where getErrorMessage has text for them, such as INFO_PIN_CHANGE_SYNC_LATER.
			switch ( id ){
			case ERROR_NO_INTERNET:
				strMsg = getErrorMessage(context, id);
				strTitle = stateManager.getAppName();
				break;

			case PIN_FORMAT_ERROR:
				strMsg = getErrorMessage(context, id);
				strTitle = context.getString(R.string.ws_banner_error_message);
				break;

			case PIN_INCORRECT:
				strMsg = getErrorMessage(context, id);
				strTitle = context.getResources().getString(R.string.ws_pin_incorrect_title);
				break;

			case PIN_OLD_INCORRECT:
				strMsg = getErrorMessage(context, id);
				strTitle = context.getResources().getString(R.string.ws_pin_format_error_title);
				break;

			case PIN_CHANGE_MISMATCH:
				strMsg = getErrorMessage(context, id);
				strTitle = context.getResources().getString(R.string.ws_pin_format_error_title);
				break;

			case CHANGE_PIN_MISMATCH:
				strMsg = getErrorMessage(context, id);
				strTitle = context.getResources().getString(R.string.ws_pin_format_error_title);
				break;

			case CHANGE_PIN_FORMAT_ERROR:
				strMsg = getErrorMessage(context, id);
				strTitle = context.getResources().getString(R.string.ws_pin_format_error_title);
				break;

			case PIN_TEMP_EXPIRED:
				strMsg = getErrorMessage(context, id);
	            strTitle = context.getResources().getString(R.string.ws_pin_temp_expired_title);
				break;

			case PIN_TEMP_INVALID_SIM:
				strMsg = getErrorMessage(context, id);
				strTitle = context.getResources().getString(R.string.ws_pin_temp_error);
				break;

			case PIN_TEMP_SENT:
	            // Only this case turns on the extra-text flag that is passed to setMessage.
	            showExtraText = true;
	            // The validity setting is in milliseconds, and integer division turns it into
	            // whole minutes. For example, 1800000 gives "30" and 90000 gives "1".
	            String tempPinValidity = "" + configManager.getLongConfig(ConfigManager.Configuration.TEMP_PIN_VALIDITY_PERIOD)/(60 * 1000);

	            String buddyNames = StateManager.getInstance(context).getBuddyNamesAsString(true, false);
	            strMsg = context.getResources().getString(R.string.ws_forgot_pin_temp_sent_msg);
	            // The template takes the buddy names first and the minutes second.
	            strMsg = StringUtils2.formatPlaceholders(strMsg, new String[] {buddyNames, tempPinValidity});
	            strTitle = context.getResources().getString(R.string.ws_forgot_pin_temp_sent_title);
	            buttonTextID = R.string.btn_close;
				break;

			case FORGOT_WS_PIN:
				strTitle = context.getString(R.string.ws_activation_forgot_email_header_title);
				String msg = context.getString(R.string.ws_pinmanager_forgot_pin_msg);
				String uemail = StateManager.getInstance(context).getUserEmail();
				// An email of two characters or fewer counts as missing and is replaced by the
				// setup address.
				if (uemail.length() <= 2) {
					uemail = ContactEmailUtils.getSetupEmailAddress(context);
				}
				strMsg = StringUtils2.formatPlaceholders( msg, new String[] {uemail});
				buttonTextID = R.string.btn_close;
				break;
			}

			if (Logger.isLoggable(TAG, Log.DEBUG))
				Logger.debug(TAG, "strMsg = " + strMsg);

			AlertDialog.Builder builder = new AlertDialog.Builder(context)
					.setMessage(strMsg, showExtraText).setTitle(strTitle)
					.setNeutralButton(buttonTextID,
							1, onClickListener);

			dialog = builder.create();
			dialog.setOnKeyListener(DISABLE_SEARCH_KEY);

			try
			{
				// mDisplayDialog is false only while the six-argument overload is running.
				if( mDisplayDialog ) {
					dialog.show();
				}
				else {
					mTitle = strTitle;
					mText = strMsg;
				}
			} catch( Exception ex )
			{
				dialog = null;
				Logger.error(TAG, "exception raised ", ex);
			}
			return dialog;
		}

		/**
		 * These fields pass state between the two displayMessage overloads: the flag suppresses
		 * showing, and the strings receive the resolved title and message.
		 */
		private static boolean mDisplayDialog = true;
		private static String mTitle = "";
		private static String mText = "";
		/**
		 * Sets mDisplayDialog for one call and restores it to true right after, so later
		 * three-argument calls show their dialogs again. The TextViews are filled only when
		 * showDialog is false and title is non-null, and text must then also be non-null.
		 */
		public static Dialog displayMessage(Context context,
				Constants.DialogID id, DialogInterface.OnClickListener onClickListener, boolean showDialog, TextView title, TextView text)
		{
			mDisplayDialog = showDialog;
			Dialog dialog = displayMessage(context, id, onClickListener);
			mDisplayDialog = true;
			if( !showDialog && ( title != null ) )
			{
				title.setText( mTitle );
				text.setText( mText );
			}
			return dialog;
		}

		/**
		 * Shows the caller's strings directly, with no id lookup and no change to lastMsgID. It
		 * returns null if show throws.
		 */
		public static Dialog displayMessage(Context context,
				String title, String text, DialogInterface.OnClickListener onClickListener)
		{
			Dialog dialog = new AlertDialog.Builder(context).setMessage(text)
					.setTitle(title).setNeutralButton(
				R.string.ok,
				1, onClickListener)
				.create();

			dialog.setOnKeyListener(DISABLE_SEARCH_KEY);
			try
			{
				dialog.show();
			} catch( Exception ex )
			{
				dialog = null;
				Logger.error(TAG, "exception raised ", ex);
			}
			return dialog;
		}

		/**
		 * The given TextView becomes the whole dialog content, with an OK button that has no
		 * listener. Unlike the other variants, show is not wrapped in a try, so an exception from
		 * it reaches the caller.
		 */
		public static AlertDialog displayMessage(Context context,
				TextView text)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setView(text);
			builder.setNeutralButton(R.string.ok,
					1, null);
			AlertDialog showDialog = builder.create();
			showDialog.setOnKeyListener(DISABLE_SEARCH_KEY);
			showDialog.show();
			
			return showDialog;
		}

		/**
		 * Two-button variant in which ok and cancel are the label resources. Both buttons report
		 * to the same listener, which must tell them apart by its arguments. Like displayMessage,
		 * it records lastMsgID and returns null if show throws.
		 */
		public static Dialog displayOption(Context context,
				Constants.DialogID id, int ok, int cancel, DialogInterface.OnClickListener onClickListener)
		{
			if(Logger.isLoggable(TAG, Log.DEBUG))
			{
				Logger.debug(TAG, "Showing opiton dialog - " + id.toString());
			}

			lastMsgID = id;
			Dialog dialog = null;

		    ConfigManager configManager = ConfigManager.getInstance(context);
		    StateManager stateManager = StateManager.getInstance(context);

			String resMsg = "";
			String resTitle = stateManager.getAppName();

			switch ( id ){
			default:
				break;
			}

			if(Logger.isLoggable(TAG, Log.DEBUG))
			{
				Logger.debug(TAG, "strMsg = " + resMsg);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(context)
			.setMessage(resMsg).setTitle(resTitle).setPositiveButton(ok,
			1, onClickListener)
			.setNegativeButton(cancel ,
			1,  onClickListener);

			dialog = builder.create();
			dialog.setOnKeyListener(DISABLE_SEARCH_KEY);

			try
			{
				dialog.show();
			} catch( Exception ex )
			{
				dialog = null;
				Logger.error(TAG, "exception raised ", ex);
			}
		    return dialog;
	    }

		/**
		 * Uses the Activity's managed-dialog call with the given id. Any exception is logged, not
		 * rethrown.
		 */
		public static void displayShowDialog(Activity context, int index){
			try
			{
				context.showDialog(index);
			} catch( Exception ex ) {
				Logger.error(TAG, "exception raised ", ex);
			}
		}

		/**
		 * Shows one long toast, without the repeat loop of the string overload.
		 */
		public static void displayToast(Context context, final Constants.ToastID id)
		{
			final Toast toast = ToastUtils.makeText(context, getToastMessage(context, id), Toast.LENGTH_LONG);
			toast.show();
		}

		public static void displayToast(Context context, final Constants.ToastID id, int duration)
		{
            String message = getToastMessage(context, id);
			displayToast( context, message, duration) ;
		}

		/**
		 * Shows the toast once at LENGTH_LONG. A background task then calls show again about every
		 * 1850 ms while fewer than duration milliseconds have passed. For a duration of 5000, the
		 * task shows it at about 0, 1850 and 3700 ms and stops at about 5550. A duration of zero
		 * or less ends the loop at once, leaving only the first show.
		 */
		public static void displayToast(Context context, final String message, final int duration)
		{
			if(Logger.isLoggable(TAG, Log.DEBUG))
			{
				Logger.debug(TAG, "Showing a long toast, msg = " + message);
				Logger.debug(TAG, "Showing a long toast, duration = " + duration );
			}
			int finalDuration = Toast.LENGTH_LONG;

			final Toast toast = ToastUtils.makeText(context, message, finalDuration);
			toast.show();
			AsyncExecutor.execute(new Runnable() {

				public void run() {

					long startTime = System.currentTimeMillis();

					while(true)
					{
						long endTime = System.currentTimeMillis();

						if(endTime - startTime < duration)
						{
							// Show the toast
							toast.show();
						}
						else
						{
							break;
						}
						// The sleep sets the spacing between re-shows. An interrupt only ends this
						// sleep early, and the loop goes on until the time runs out.
						try { Thread.sleep(1850L); } catch(InterruptedException ie){}
					}
				}
			});
		}

		/**
		 * Maps a branding position to a drawable id. Any position other than the two constants
		 * returns 0.
		 */
		public static int getBrandingElements(int commonLabel,
				int skinResID, int position) {
			int resource = 0 ;
			switch(position) {
			case BRANDING_SPLASH_BOT_LEFT:
				resource = R.drawable.ws_splash_bottom_left;
				break;
			case BRANDING_ENTERPIN_BOT_LEFT:
				resource = R.drawable.ws_enter_pin_bottom;
				break;
			}
			return resource;
    }

	/**
	 * Returns the message text for a dialog id. PIN_CHANGE_MISMATCH and any id not listed give an
	 * empty string.
	 */
	public static String getErrorMessage(Context context, Constants.DialogID id)
	{
		String msgStr = "";
		switch (id) {
		case INFO_PIN_CHANGE_SYNC_LATER:
			msgStr = context.getResources().getString(R.string.ws_pin_changed_sync_later);
			break;
		case ERROR_NO_INTERNET:
			msgStr = context.getResources().getString(R.string.ws_activation_sms_error_timeout);
			break;
		case ERROR_INVALID_SIM_STATE:
		    msgStr = context.getResources().getString(R.string.ws_error_invalid_sim_state);
		    break;
		case PIN_FORMAT_ERROR:
			msgStr = context.getResources().getString(R.string.ws_pin_format_error_msg);
			break;
		case PIN_INCORRECT:
			msgStr = context.getResources().getString(R.string.ws_pin_incorrect_msg);
			break;
		case PIN_OLD_INCORRECT:
			msgStr = context.getResources().getString(R.string.ws_change_pin_old_pin_incorrect);
			break;
		case PIN_CHANGE_MISMATCH:
			msgStr = "";
			break;
		case CHANGE_PIN_MISMATCH:
			msgStr = context.getResources().getString(R.string.ws_change_pin_new_pins_match_error);
			break;
		case CHANGE_PIN_FORMAT_ERROR:
			msgStr = context.getResources().getString(R.string.ws_pin_format_error_msg);
			break;
		case PIN_TEMP_EXPIRED:
			msgStr = context.getResources().getString(R.string.ws_pin_temp_expired_msg);
			break;
		case PIN_TEMP_INVALID_SIM:
			msgStr = context.getResources().getString(R.string.ws_pin_temp_invalid_sim);
			break;
		case DEVICE_LOCK_AIRPLANE_MODE_ON:
			msgStr = context.getResources().getString(R.string.ws_error_airplane_mode_on);
			break;
		default:
			msgStr = "";
		}

		return msgStr;
	}

	public static String getToastMessage(Context context, Constants.ToastID id)
	{
		String msgStr = "";
	    String appName = StateManager.getInstance(context).getAppName();
		switch (id) {
		default:
			break;
		}
		return msgStr;
	}

	/**
	 * Saves the field's original background and text colours only if none are saved yet, so a
	 * second highlight does not record the red border as the original. It then applies the red
	 * border, black text and a right-side error icon, and shows the error label in red. Either
	 * view may be null, and a null view is skipped.
	 */
	public static void highlightErrorField(Context context, EditText editText, TextView txtErrorText) {
		//change the background to red
		if(editText != null) {
			if (sEditBackground == null) {
				sEditBackground = editText.getBackground();
			}
			editText.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ws_border_red));

			if (sEditTextColors == null) {
				sEditTextColors = editText.getTextColors();
			}
			editText.setTextColor(context.getResources().getColor(R.color.black));
			editText.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.error_exclamation, 0);

		}

		if(txtErrorText != null) {
			txtErrorText.setTextColor(Color.RED);
			txtErrorText.setVisibility(View.VISIBLE);
		}

	}
	/**
	 * editText must not be null here, unlike in highlightErrorField. Clearing the saved state
	 * after restoring it lets the next highlight capture fresh originals. If nothing was saved,
	 * the method only removes the icon and hides the label.
	 */
	public static void resetFieldToNormal(EditText editText, TextView txtErrorText) {
		editText.setCompoundDrawables(null, null, null, null);
		if (sEditBackground != null) {
			editText.setBackgroundDrawable(sEditBackground);
			sEditBackground = null;
		}
		if (sEditTextColors != null) {
			editText.setTextColor(sEditTextColors);
			sEditTextColors = null;
		}

		if(txtErrorText != null) {
			txtErrorText.setTextColor(Color.WHITE);
			txtErrorText.setVisibility(View.GONE);
		}
	}
}
