/*
 * Handles the server's disconnect command. Unless the err field is "1", it notifies the user,
 * clears branding and state storage, and marks the store disconnected. It then unlocks a device
 * that was locked, resets services, the notification cancel map, activation and PIN attempts, and
 * ends the process. The lock state and region are read before any cleanup, because the later steps
 * use them to choose what happens. In the India region the process is restarted through an alarm
 * after a background delay; elsewhere the activities are finished and the process exits.
 */
package com.ixsarix.commands;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.intel.android.service.ServiceManager;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.zenrivio.activitystack.ActivitySelectors;
import com.zenrivio.activitystack.ActivityStackDelegate;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandCreator;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.resources.R;
import com.zenrivio.utils.AlarmUtils;
import com.zenrivio.utils.LimitPINAttemptsUtils;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.SettingsBroadcaster;
import com.ixsarix.utils.QuaveVexIntents;

import java.io.File;

public class DisconnectCommand extends WSBaseCommand {

    private static final String TAG = "DisconnectCommand";

    /**
     * Factory the command framework uses to build this command from its raw token string.
     */
    public static final CommandCreator creator = new CommandCreator() {
        @Override
        public Command newInstance(Context ctx, String tokens) {
            return new DisconnectCommand(tokens, ctx);
        }
    };

    protected DisconnectCommand(String cmdStr, Context ctx) {
        super(cmdStr, ctx);
    }

    @Override
    public void populateAckFields() {
    }

    /**
     * Relaunch works by giving the splash intent to AlarmManager as a PendingIntent before
     * exiting. The alarm outlives the process, so the splash starts about one second later.
     * FLAG_CANCEL_CURRENT replaces any earlier pending splash intent that uses request code 0.
     */
    private void restartApp(final Context ctx) {
        // Schedule the splash screen one second from now and exit the process
        final Intent intent = QuaveVexIntents.SHOW_SPLASH.getIntent(ctx);
        final PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmUtils.set((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE),
                AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
        System.exit(2);
    }

    /**
     * Finishes every activity, runs finalization and exits with status 2. If any step inside the
     * try throws, the exception is logged and the process is killed by its own pid instead.
     */
    private void exitApplication() {
        try {
            final ActivityStackDelegate stackDelegate = new ActivityStackDelegate(mContext);
            // we are killing all activities as we also shutdown the process.
            stackDelegate.finishActivities(ActivitySelectors.Any);
            Runtime.getRuntime().runFinalization();
            System.exit(2);
        } catch (Exception ignored) {
            Logger
                    .e(TAG, "Exception finishing all activities on disconnection.", ignored);
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected String getFallbackAck() {
        return null;
    }

    @Override
    protected void processResponse() {
        // Proceeds unless the server's err field is "1"; an absent or empty err counts as success.
        if (setupFooterValues()) {

            try {
                // A failure to show the message is only logged and does not stop the disconnect.
                int ntf_priority = mContext.getResources().getInteger(R.integer.ws_ntf_disconnect_prior);
                String ntf_message = mContext.getString(R.string.ws_device_disconnection_msg);
                NotificationTray.getInstance(mContext).notify(ntf_priority, ntf_message);
            } catch (Exception e) {
                Logger.e(TAG, "Exception displaying disconnection message.", e);
            }
            Logger.debug(TAG, "Executing disconnect commands");
            // Captured before cleanup because the unlock step and the restart delay below both
            // depend on the lock state as it was on arrival.
            boolean wasLocked = dataStore.isDeviceLocked();
            boolean regionIndia = com.ixsarix.utils.RegionUtils.isIndiaRegion(mContext);
            SettingsBroadcaster.broadcastSettingsChanged(mContext);

            // All cleanup steps share one try, so a failure skips the rest of this block but not
            // the disconnect itself; the exception is only logged.
            try {
                Logger.debug(TAG, "*****Start cleanup file*****");
                // Removing branding information.
                new StorageManager(mContext).getStorage("branding.referrer").transaction()
                        .clear().commit();

                // Removes the res directory under the app's private files directory.
                String packageName = mContext.getFilesDir().getAbsolutePath() + "/res";
                File f = new File(packageName);
                CommonPhoneUtils.deleteDirectory(f);

                com.ixsarix.managers.BrandManager.deleteBrandingImages(mContext);

                // Cleaning State Manager DB
                StateManager.getInstance(mContext).clear();
                // The contents are cleared through the current instance before resetInstance is
                // called.
                StateManager.resetInstance(mContext);

            } catch (Exception e) {
                Logger.e(TAG, "exception ", e);
            }

            // Set before the services reset and before the process is ended below.
            dataStore.setDisconnected(true);

            if (wasLocked) {
                CommandWrapper.unlockPhone(mContext);
            }
            ServiceManager.getInstance(mContext).resetAll();
            // clear the cancel map
            NotificationTray.getInstance(mContext).clearCancelMap();
            // set activated to false
            PolicyManager.peekInstance(mContext).setActivated(false);
            // reset the PIN attempt count
            LimitPINAttemptsUtils lpu = LimitPINAttemptsUtils
                    .getLimitPINAttemptsUtilsInstance(mContext);
            // The utility lookup may return null, and then no attempt count is reset.
            if (lpu != null) {
                lpu.resetUserAttempt();
            }
            if (regionIndia) {
                // Restart the application after a delay; the delay is shorter
                // when the device was locked.
                Logger.debug(TAG, "restart application after 10 sec");
                // The sleep runs on a background thread, so processResponse returns at once. An
                // interrupt only cuts the wait short, and the restart still happens.
                AsyncExecutor.runInBackground(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            if (!wasLocked) {
                                Thread.sleep(10000);
                            } else {
                                Thread.sleep(2000);
                            }
                        } catch (InterruptedException ie) {
                            // continue
                        }
                        restartApp(mContext);
                    }
                });
            } else {
                exitApplication();
            }
        }
    }

    /**
     * Returns true only when err is present and equals "0", ignoring case; a null or empty err
     * gives false. This is the opposite default to setupFooterValues.
     */
    public boolean setupFooter() {
        String err = getTrimmedField(Keys.err.toString());
        boolean success = false;
        if (null == err || TextUtils.isEmpty(err)) {
            success = false;
        } else {
            success = err.equalsIgnoreCase("0");
        }
        return success;
    }

    /**
     * Success is the default here: only an err of "1" (any case) gives false. For example, err "1"
     * gives false, while "0", "2" or a missing err give true.
     */
    boolean setupFooterValues() {
        String err = getTrimmedField(Keys.err.toString());
        boolean success = true;
        if (null == err || TextUtils.isEmpty(err)) {
            success = true;
        } else {
            success = err.equalsIgnoreCase("1") ? false : true;
        }
        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.debug(TAG, "internalCommandExecution success :" + success);
        return success;
    }

    public enum Keys {
        err;
    }

}
