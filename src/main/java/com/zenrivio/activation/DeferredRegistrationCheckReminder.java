/*
 * Scheduled reminder that rewrites stored subscription info when the license subscription type is
 * 5. It then works on a background thread: it announces the license change, finishes all tracked
 * activities, and relaunches phone activation if this app's package is on top. The callback's
 * onFinish is called right after that work is queued, without waiting for it, and also when the
 * type is not 5.
 */
package com.zenrivio.activation;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.activitystack.ActivitySelectors;
import com.zenrivio.activitystack.ActivityStackDelegate;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleReminder;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.List;

public final class DeferredRegistrationCheckReminder implements ScheduleReminder {

    private static final String TAG = "DeferredRegistrationCheckReminder";

    private static final long serialVersionUID = 5076452965421043439L;
    public static final String SCHEDULE_TASK_URI = "mfe.schedule.deferred.registration.check";

    /**
     * Reads the single top running task and compares its top activity's package with this app's
     * package. Returns false when the service is missing or no task is reported.
     */
    private boolean isMMSForeground(Context context) {
    // check foreground activity 
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (null == mActivityManager) {
            return false;
        }
        List<ActivityManager.RunningTaskInfo> mTasks = mActivityManager.getRunningTasks(1);//Taking only the top most activity
        if (mTasks != null && mTasks.size() > 0) {
            ApplicationInfo info = context.getApplicationInfo();
            String topApp = mTasks.get(0).topActivity.getPackageName();
            boolean isTopApp = info.packageName.equals(topApp);
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "top app:" + mTasks.get(0).topActivity.getPackageName());
                Logger.d(TAG, "info.packageName:" + info.packageName);
            }
            return isTopApp;
        }
        return false;
    }

    @Override
    public void fire(final Context context, int scheduleTaskId, ScheduleCallback callback) {
        LicenseManagerDelegate lm = new LicenseManagerDelegate(context);
        if (lm.getSubscriptionType() == 5) {
            // Written synchronously, before the background work is queued, so the license-change
            // notification that follows sees the new values.
            ConfigManager.getInstance(context).setSubscriptionInformation(
                    6,
                    999999, System.currentTimeMillis(), System.currentTimeMillis(),
                    true);
            AsyncExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Logger.d(TAG, "Response Handler notifiy lic changed");
                    LicenseManagerDelegate ldel = new LicenseManagerDelegate(context);

                    ldel.notifyLicenseChanged();

                    ActivityStackDelegate astack = new ActivityStackDelegate(context);
                    // All tracked activities are finished before the foreground check and the
                    // relaunch of activation.
                    astack.finishActivities(ActivitySelectors.Any);

                    Logger.d(TAG, "check is running");
                    if (isMMSForeground(context)) {
                        Logger.d(TAG, "launch registration.");
                        Intent activate = null;
                        try {
                            activate = InternalIntent.get(context, QuaveVexIntents.ACTIVATE_PHONE.toString());
                            // NEW_TASK is required because the activity is started from a plain
                            // Context rather than an Activity.
                            activate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(activate);
                        } catch (Exception e) {
                            Logger.w(TAG, "startActivity", e);
                        }
                    }
                }
            });
        }

        // Reached immediately on both paths. The background work may still be running.
        callback.onFinish();
    }

}
