/*
 * Decides when to ask the user to rate the app and drives the resulting prompt, keeping all
 * counters and flags in the private "rate_the_app" SharedPreferences file. parseUserFeedbackConfig
 * detects the store type once, stores the server's thresholds or the defaults, and restarts the
 * counters when a config object is present. showFeedbackPopup(Context) is then called per launch
 * to count launches and check the launch and day thresholds; when it returns true,
 * showRatingDialog asks whether the user likes the app and routes to a rating or a feedback
 * screen. Cancelling that dialog goes through saveState, which reschedules the prompt until the
 * reminder limit and then calls turnOffPopup.
 */
package com.ixsarix.apprating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.google.gson.Gson;
import com.intel.android.log.Logger;
import com.zenrivio.app.MainActivity;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringUtils2;
import com.ixsarix.utils.QuaveVexIntents;

public class RateTheApp {

    private static final String TAG = "RateTheApp";

    /**
     * Defaults used when the config JSON is empty or fails to parse: prompt after 3 counted
     * launches, no waiting days, reminders on, and at most 100 reminders.
     */
    private static final int DEFAULT_MIN_INSTANCE_COUNT = 3;
    private static final int DEFAULT_REMINDER_UNTIL_DAYS = 0;
    private static final boolean DEFAULT_REMINDER_FLAG = true;
    private static final int DEFAULT_MAX_REMINDER_COUNT = 100;
    /**
     * Milliseconds in one day, 86,400,000, which still fits in an int; the product with a day
     * count is computed in long further down.
     */
    private static final int MILLI_SECONDS = 1000 * 60 * 60 * 24;
    
    /**
     * Shared by the rating screen and the feedback screen, so a result handler sees the same code
     * from either.
     */
    public static final int APP_RATING_REQUEST_CODE = 9;
    
    public static final String PREFERENCES_APP_RATING = "rate_the_app";
    public static final String KEY_FIRST_LAUNCH_FLAG = "first_launch";
    public static final String KEY_GOOGLE_PLAY_DEVICE_FLAG = "google_play_device";
    public static final String KEY_AMAZON_DEVICE_FLAG = "amazon_device";
    public static final String KEY_MIN_INSTANCE_COUNT = "instance_count";
    public static final String KEY_KEEP_REMIND_FLAG = "keep_remind";
    public static final String KEY_REMINDER_UNTIL_DAYS = "reminder_interval";
    public static final String KEY_MAX_REMINDER_COUNT = "reminder_count";
    /**
     * Running counters, written with putLong and read with getLong, while the threshold keys above
     * are ints; a key must be read with the same type it was written with.
     */
    public static final String KEY_CURRENT_INSTANCE_COUNT = "app_launch_count";
    public static final String KEY_CURRENT_REMINDER_COUNT = "popup_counter";
    public static final String KEY_TIME_AT_FIRST_LAUNCH = "time_first_launch";
    public static final String KEY_DONT_SHOW_AGAIN_FLAG = "dontshowagain";
    public static final String KEY_USER_LIKED_APP_FLAG = "user_liked_app";
    public static final String KEY_SHOW_LAUNCHER_DLG_FLAG = "show_like_dialog";
    public static final String KEY_UNINSTALL_FEEDBACK_FLAG = "uninstall_feedback";

    /**
     * bShowPopup holds the last result of showFeedbackPopup(Context) and can be set by
     * showFeedbackPopup(boolean); bhideDialog is a one-shot skip. Both are process-wide statics
     * and are not persisted.
     */
    private static boolean bShowPopup = false;
    private static boolean bhideDialog = false;

    public static boolean isFeedbackPopupShowed() {
        return bShowPopup;
    }

    private static boolean isHideRatingDialogFlagSet() {
        return bhideDialog;
    }

    public static void setHideRatingDialogFlag(boolean bhideDialog) {
        RateTheApp.bhideDialog = bhideDialog;
    }

    /**
     * Only stores the flag returned by isFeedbackPopupShowed; it shows nothing, unlike the
     * showFeedbackPopup(Context) overload.
     */
    public static void showFeedbackPopup(boolean bShowPopup) {
        RateTheApp.bShowPopup = bShowPopup;
    }
    
    /**
     * Reads the flag that parseUserFeedbackConfig stores on its first run; it is false until that
     * has run.
     */
    public static boolean isAmazonDevice(Context context) {
        boolean bAmazonDevice = false;
        
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_APP_RATING,
                Context.MODE_PRIVATE);
        
        bAmazonDevice = prefs.getBoolean(KEY_AMAZON_DEVICE_FLAG, false);
        return bAmazonDevice;
    }

    /**
     * Same as isAmazonDevice, for the Google Play flag; a device can have both flags or neither.
     */
    public static boolean isGooglePlayDevice(Context context) {
        boolean bGooglePlayDevice = false;
        
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_APP_RATING,
                Context.MODE_PRIVATE);
        
        bGooglePlayDevice = prefs.getBoolean(KEY_GOOGLE_PLAY_DEVICE_FLAG, false);
        return bGooglePlayDevice;
    }

    
    /**
     * Stores the feedback thresholds from the server JSON, or the defaults when the JSON is empty
     * or unparseable, and every path ends in a commit. All writes collect on one editor, except
     * the turn-off branch, which commits early.
     */
    public static void parseUserFeedbackConfig(Context context,
            String userFeedbackConfigJson) {
        
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "feedback config json = " + userFeedbackConfigJson);
        }
        
        // Start from the defaults; they are overwritten only when the JSON yields a config object.
        int minInstanceCount = DEFAULT_MIN_INSTANCE_COUNT;
        boolean bRemind = DEFAULT_REMINDER_FLAG;
        int reminderUntilDays = DEFAULT_REMINDER_UNTIL_DAYS;
        int maxReminders = DEFAULT_MAX_REMINDER_COUNT;
        boolean bGooglePlayDevice = false;
        boolean bAmazonDevice = false;
       
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_APP_RATING,
                Context.MODE_PRIVATE);
        Editor editor = prefs.edit();

        // On later runs the device flags come from preferences, so store detection happens only on
        // the first run.
        bGooglePlayDevice = prefs.getBoolean(KEY_GOOGLE_PLAY_DEVICE_FLAG, bGooglePlayDevice);
        bAmazonDevice = prefs.getBoolean(KEY_AMAZON_DEVICE_FLAG, bAmazonDevice);

        // The first-run flag is cleared on the editor here but only lands with a later commit,
        // which every path below performs.
        boolean bfirstLaunch = prefs.getBoolean(KEY_FIRST_LAUNCH_FLAG, true);
        if (bfirstLaunch) {
            editor.putBoolean(KEY_FIRST_LAUNCH_FLAG, false);
            // Detect whether the Google marketplace is present and the Amazon
            // marketplace is not
            boolean bAmazonMarketplace = CommonPhoneUtils.isAmazonMarketplace(context);
            // Play Store present and no Amazon marketplace gives google=true; an Amazon-made
            // device or an Amazon marketplace gives amazon=true. An Amazon-made device without the
            // Amazon marketplace but with the Play Store gets both.
            bGooglePlayDevice = CommonPhoneUtils.isPackageInstalled(context,
                    "com.android.vending")
                    && !bAmazonMarketplace;
            bAmazonDevice = Build.MANUFACTURER.equalsIgnoreCase("Amazon")
                    || bAmazonMarketplace;

            editor.putBoolean(KEY_GOOGLE_PLAY_DEVICE_FLAG, bGooglePlayDevice);
            editor.putBoolean(KEY_AMAZON_DEVICE_FLAG, bAmazonDevice);

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "bGooglePlayDevice = " + bGooglePlayDevice
                        + ", bAmazonDevice = " + bAmazonDevice);
            }
        }

        if (!TextUtils.isEmpty(userFeedbackConfigJson)) {
            // The raw value is wrapped as the value of a "user_feedback_config" key so Gson can
            // bind it into RatingConfigHolder: input X becomes {"user_feedback_config":X}.
            String feedbackJson = "{\"user_feedback_config\":"
                    + userFeedbackConfigJson + "}";
            Gson gson = new Gson();
            try {
                RatingConfigHolder RatingConfigHolder = gson.fromJson(
                        feedbackJson, RatingConfigHolder.class);
                // A null holder or a null inner config leaves only the first-launch writes on the
                // editor; neither the defaults nor a tracker reset are written in that case.
                if (RatingConfigHolder != null) {
                    UserFeedbackConfig userFeedbackConfig = RatingConfigHolder
                            .getUserFeedbackConfig();
                    if (userFeedbackConfig != null) {

                        minInstanceCount = userFeedbackConfig
                                .getInstanceCount();
                        bRemind = userFeedbackConfig.isKeepRemind();
                        reminderUntilDays = userFeedbackConfig
                                .getReminderInterval();
                        maxReminders = userFeedbackConfig.getReminderCount();

                        // Server values replace the stored thresholds as given.
                        editor.putInt(KEY_MIN_INSTANCE_COUNT,
                                minInstanceCount);
                        editor.putBoolean(KEY_KEEP_REMIND_FLAG, bRemind);
                        editor.putInt(KEY_REMINDER_UNTIL_DAYS,
                                reminderUntilDays);
                        editor.putInt(KEY_MAX_REMINDER_COUNT, maxReminders);

                        // if the rate config updated, we will reset the
                        // trackers to re-start the feedback dialog!
                        resetTrackers(editor);
                        // Restarts the day window from now, so the days threshold is measured from
                        // when this config was applied.
                        long timeAtFirstLaunch = System.currentTimeMillis();
                        // persist the time of first launch
                        editor.putLong(KEY_TIME_AT_FIRST_LAUNCH,
                                timeAtFirstLaunch);

                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.d(TAG,
                                    "feedback config, minInstance: "
                                            + minInstanceCount + ", bRemind = "
                                            + bRemind
                                            + ", reminderUntilDays = "
                                            + reminderUntilDays
                                            + ", maxReminders = " + maxReminders);
                        }
                        // If it is non-marketplace or quota is 0 then dismiss
                        // the popup
                        if (minInstanceCount <= 0
                                || (!bAmazonDevice && !bGooglePlayDevice)) {
                            // Commit the queued reset, which includes dontshowagain=false, before
                            // turnOffPopup writes dontshowagain=true through its own editor, so
                            // the true value is the one left stored. Example: an instance count of
                            // 0 on a Play device lands here.
                            editor.commit();
                            turnOffPopup(context, true);
                        }
                    }
                }
            } catch (Exception e) {
                // Any parse or binding failure falls back to the defaults; whatever was already
                // queued, such as the first-launch flags, is still committed by finally.
                Logger.d(TAG, "Cant parse the json for user feedback config data... setting default config");
                setDefaultConfig(editor);
            } finally {
                editor.commit();
            }
        } else {
            Logger.d(TAG, "not a valid json user feedback config data... setting default config");
            // Empty or null input writes the defaults but does not reset the trackers, so launch
            // and reminder counts carry on.
            setDefaultConfig(editor);
            editor.commit();
        }
    }

    /**
     * Zeroes both counters and reopens the flow: prompts are allowed again, the like/dislike
     * dialog comes first, and the user is assumed to like the app.
     */
    private static void resetTrackers(Editor editor) {
        editor.putLong(KEY_CURRENT_INSTANCE_COUNT, 0);
        editor.putLong(KEY_CURRENT_REMINDER_COUNT, 0);
        editor.putBoolean(KEY_DONT_SHOW_AGAIN_FLAG, false);
        editor.putBoolean(KEY_SHOW_LAUNCHER_DLG_FLAG, true);
        editor.putBoolean(KEY_USER_LIKED_APP_FLAG, true);
    }

    /**
     * Run from the dialog's cancel handler: counts one more cancellation and either reschedules
     * the prompt or turns it off.
     */
    public static void saveState(Activity context) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_APP_RATING,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Reads how many times the prompt has already been cancelled, stored under the reminder
        // counter key.
        long appLaunchCount = sharedPref.getLong(KEY_CURRENT_REMINDER_COUNT, 0);

        ++appLaunchCount; // increment
        // Missing keys read as 0 and false here, unlike the defaults in setDefaultConfig, so with
        // no stored config the else branch runs and the prompt is turned off.
        int reminderCount = sharedPref.getInt(KEY_MAX_REMINDER_COUNT, 0);
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "reminder count set for " + reminderCount
                    + " ,popup cancelled for " + appLaunchCount + " times");
        }
        boolean bRemind = sharedPref.getBoolean(KEY_KEEP_REMIND_FLAG, false);
        // Example: a maximum of 100 and 99 earlier cancellations gives 100, which is not below
        // 100, so the popup is turned off; with 5 earlier it stores 6, zeroes the launch count and
        // restarts the day window.
        if (bRemind && appLaunchCount < reminderCount) {
            Logger.d(TAG, "resetting the counters");
            editor.putLong(KEY_CURRENT_INSTANCE_COUNT, 0);
            long timeAtFirstLaunch = System.currentTimeMillis();
            editor.putLong(KEY_TIME_AT_FIRST_LAUNCH, timeAtFirstLaunch);
            editor.putLong(KEY_CURRENT_REMINDER_COUNT, appLaunchCount);
        } else {
            // Reminders are off or the maximum remind number has been
            // reached, so turn the popup off
            turnOffPopup(context, false);
        }
        // One commit for the reschedule writes; in the turn-off branch turnOffPopup has already
        // committed through its own editor and uninstall feedback is left as it is.
        editor.commit();
    }
    
    /**
     * Queues the default thresholds only; the caller commits, and counters and flags are left
     * untouched.
     */
    private static void setDefaultConfig(Editor editor) {
        editor.putInt(KEY_MIN_INSTANCE_COUNT,DEFAULT_MIN_INSTANCE_COUNT);
        editor.putBoolean(KEY_KEEP_REMIND_FLAG,DEFAULT_REMINDER_FLAG);
        editor.putInt(KEY_REMINDER_UNTIL_DAYS,DEFAULT_REMINDER_UNTIL_DAYS);
        editor.putInt(KEY_MAX_REMINDER_COUNT ,DEFAULT_MAX_REMINDER_COUNT);
    }

    /**
     * Per-launch check that returns true only when the feature is enabled, no one-shot hide is
     * pending, the Amazon store is usable where needed, data is not disconnected, dontshowagain is
     * false, and both the launch and day thresholds are met. A call that passes the data and
     * dontshowagain checks counts one launch even if it returns false.
     */
    public static boolean showFeedbackPopup(Context context) {
        boolean bIsRateTheAppEnabled = ConfigManager.getInstance(context).shouldShowRateTheApp();
        boolean bPopupEnabled = false;
        if (!bIsRateTheAppEnabled) {
            Logger.d(TAG, "RateTheApp is disabled");
        } else if (isHideRatingDialogFlagSet()) {
            Logger.d(TAG, "HideRatingDialogFlagSet");
            // The hide flag is consumed here, so only this one call is skipped and the launch is
            // not counted.
            setHideRatingDialogFlag(false);
        } else if (CommonPhoneUtils.isAmazonMarketplace(context)
                && !CommonPhoneUtils.isAmazonAppStoreInstalled(context)) {
            Logger.d(TAG,
                    "RateTheApp is disabled because Amazon App store does not exist");
        } else {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_APP_RATING,
                    Context.MODE_PRIVATE);
            NetworkInfo.State dataState = CommonPhoneUtils.getDataState(context);
            // A DISCONNECTED data state or an earlier turn-off skips counting entirely, and
            // bShowPopup keeps its previous value.
            if (!NetworkInfo.State.DISCONNECTED.equals(dataState)
                    && !prefs.getBoolean(KEY_DONT_SHOW_AGAIN_FLAG, false)) {
                Editor editor = prefs.edit();
                long appLaunchCount = prefs.getLong(
                        KEY_CURRENT_INSTANCE_COUNT, 0);
                ++appLaunchCount;
                editor.putLong(KEY_CURRENT_INSTANCE_COUNT, appLaunchCount);
                // The incremented count is committed before the thresholds are read, so it is kept
                // even when no prompt follows.
                editor.commit();
                // The fallbacks 3 and 0 match the defaults and apply when no config has been
                // stored.
                int launchUntilPrompt = prefs.getInt(KEY_MIN_INSTANCE_COUNT,
                        3);
                int daysUntilPrompt = prefs.getInt(KEY_REMINDER_UNTIL_DAYS, 0);
                // 0 when neither a parsed config nor a reschedule has stored a start time, so the
                // day check then passes at once.
                Long timeAtFirstLaunch = prefs.getLong(
                        KEY_TIME_AT_FIRST_LAUNCH, 0);
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "appLaunchCount = " + appLaunchCount
                            + ", launchUntilPrompt = " + launchUntilPrompt
                            + ", daysUntilPrompt = " + daysUntilPrompt
                            + ", timeAtFirstLaunch = " + timeAtFirstLaunch);
                }
                // false by default
                bShowPopup = false;

                // has min. instance count has satisfied
                if (launchUntilPrompt > 0 && appLaunchCount >= launchUntilPrompt) {
                    // has number of days has satisfied
                    if (System.currentTimeMillis() >= timeAtFirstLaunch
                            + ((long) MILLI_SECONDS * daysUntilPrompt)) {
                        // Example: threshold 3, 2 days, start time T: the third counted launch
                        // passes the count check, and the prompt shows once the clock reaches T +
                        // 172,800,000 ms. A threshold of 0 or less never prompts. The long cast
                        // keeps the product from overflowing int, which would happen from 25 days
                        // on (25 × 86,400,000 = 2,160,000,000).
                        bShowPopup = true;
                    }
                }
                // The static flag and the return value now agree, so isFeedbackPopupShowed reports
                // this result.
                bPopupEnabled = bShowPopup;
            } else {
                Logger.d(TAG, "popup is disabled");
            }
        }

        return bPopupEnabled;
    }

    /**
     * Returning true consumes the search key so it does not reach the dialog's default handling;
     * every other key is left to it.
     */
    private static final OnKeyListener DISABLE_SEARCH_KEY = new OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (KeyEvent.KEYCODE_SEARCH == keyCode) {
                return true;
            }

            return false;
        }
    };

    /**
     * context must be a MainActivity, as it is cast without a check. If the user has already
     * answered the like/dislike dialog, this goes straight to the rating or feedback screen;
     * otherwise it shows that dialog.
     */
    public static void showRatingDialog(Context context) {
        Logger.d(TAG, "showing rating Dialog");

        final MainActivity activity = ((MainActivity) context);
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_APP_RATING,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = null;

        // The flag defaults to true, so on a fresh install the like/dislike dialog is shown first.
        if (!prefs.getBoolean(KEY_SHOW_LAUNCHER_DLG_FLAG, true)) {
            boolean liked = prefs.getBoolean(KEY_USER_LIKED_APP_FLAG, true);
            // If the user liked the app, then show the App Rating Screen
            if (liked) {
                activity.startActivityForResult(QuaveVexIntents.APP_RATING.toIntent(activity), APP_RATING_REQUEST_CODE);
            }
            // if the user gave negative feedback, show the negative feedback screen
            else {
                activity.startActivityForResult(QuaveVexIntents.USER_FEEDBACK.toIntent(activity), APP_RATING_REQUEST_CODE);
            }
        } else {
            
            editor = prefs.edit();
            
            // A final alias so the anonymous listeners below can write through this editor after
            // the method returns.
            final SharedPreferences.Editor editor1 = editor; 
            StateManager stateManager=StateManager.getInstance(activity);
            String appName = stateManager.getAppName();
            // The app name from StateManager fills the placeholders in the dialog text and also
            // becomes the dialog's title.
            final String message = StringUtils2.formatPlaceholders(
                    activity.getString(R.string.user_feedback_dialog_text),
                    new String[]{appName});

            Dialog dialog = null;
            dialog = new Dialog(activity);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(appName)
                    .setMessage(
                            message)
                    .setIcon(activity.getApplicationInfo().icon)
                    .setCancelable(true)
                    .setOnKeyListener(DISABLE_SEARCH_KEY)
                    .setPositiveButton(
                            activity.getString(R.string.user_feedback_dialog_liked_yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    // Records that the user answered and liked the app, so later
                                    // calls skip the dialog and open the rating screen directly.
                                    editor1.putBoolean(KEY_SHOW_LAUNCHER_DLG_FLAG, false);
                                    editor1.putBoolean(KEY_USER_LIKED_APP_FLAG, true);
                                    editor1.commit();
                                    activity.startActivityForResult(QuaveVexIntents.APP_RATING.toIntent(activity),
                                            APP_RATING_REQUEST_CODE);
                                    dialog.dismiss();
                                }
                            }
                    )
                    .setNegativeButton(
                            activity.getString(R.string.user_feedback_dialog_liked_no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    // Records that the user answered and disliked the app, so
                                    // later calls skip the dialog and open the feedback screen
                                    // directly.
                                    editor1.putBoolean(KEY_SHOW_LAUNCHER_DLG_FLAG, false);
                                    editor1.putBoolean(KEY_USER_LIKED_APP_FLAG, false);
                                    editor1.commit();
                                    activity.startActivityForResult(
                                            QuaveVexIntents.USER_FEEDBACK.toIntent(activity), APP_RATING_REQUEST_CODE);
                                    dialog.dismiss();
                                }
                            }
                    );

            dialog = builder.create();
            // Cancel fires when the cancelable dialog is dismissed with the back key, but not
            // through the two buttons, which dismiss it.
            dialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Keeps the dialog as the first step for next time, then lets saveState count
                    // the cancellation and either reschedule or turn off the prompt.
                    editor1.putBoolean(KEY_SHOW_LAUNCHER_DLG_FLAG, true);
                    editor1.commit();
                    saveState(activity);
                    // Any exception from dismissing is ignored, so the activity is still finished.
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                    }
                    activity.finish(true);
                }
            });
            dialog.show();
            editor.commit();
        }
    }
    
    /**
     * Sets dontshowagain, which makes showFeedbackPopup(Context) return false until
     * parseUserFeedbackConfig resets the trackers. Each write uses its own editor and is committed
     * at once.
     */
    public static void turnOffPopup(Context context, boolean disableUninstallFeedback) {
        Logger.d(TAG, "disabling the popup...");
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_APP_RATING,
                Context.MODE_PRIVATE);
        // disable the popup
        sharedPref.edit().putBoolean(KEY_DONT_SHOW_AGAIN_FLAG, true).commit();

        if (disableUninstallFeedback) {
            // non-marketplace or zero-quota install, so disable the uninstall
            // feedback as well
            sharedPref.edit().putBoolean(KEY_UNINSTALL_FEEDBACK_FLAG, false)
                    .commit();
        }
    }
}
