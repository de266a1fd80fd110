/*
 * Process-wide singleton that starts license authorization checks and, once a check passes, starts
 * the periodic check scheduler. checkLicense hands a listener to SbmAuthManager. The listener
 * reaches back to the singleton through a weak reference to start the scheduler, then runs the
 * caller's pass or fail callback. stopScheduledCheck stops the scheduler, and
 * setInitialScheduleCheckTime seeds its first run time.
 */
package com.zenrivio.vsm.ext;

import android.content.Context;

import com.jalmelio.auth.AuthCheckScheduler;
import com.jalmelio.auth.SbmAuthManager;

import java.lang.ref.WeakReference;

import jp.co.garleren.rightsmanagement.RightsManagementAPI;

public class SbmAuthLicenseAdmin {

    private final Context mContext;
    private final AuthCheckScheduler mSchedule;
    public static SbmAuthLicenseAdmin sInstance = null;

    private SbmAuthLicenseAdmin(Context context) {
        // Holding the application context keeps the singleton from pinning an activity.
        mContext = context.getApplicationContext();
        mSchedule = new AuthCheckScheduler(mContext);
    }

    private static class AuthCheckListener implements SbmAuthManager.AuthListener {
        /**
         * Weak, so a pending check does not keep the admin reachable; if the admin has been
         * collected, only the callback runs.
         */
        private final WeakReference<SbmAuthLicenseAdmin>
                mAdmin;
        private final Runnable mOnPass;
        private final Runnable mOnFail;

        AuthCheckListener(SbmAuthLicenseAdmin admin, Runnable onPass, Runnable onFail)
        {
            mAdmin = new WeakReference<>(admin);
            mOnPass = onPass;
            mOnFail = onFail;
        }

        @Override
        public void onSbmAuthPermitted() {
            SbmAuthLicenseAdmin admin = mAdmin.get();
            if (null != admin) {
                // The scheduler starts before onPass runs, so the callback sees periodic checks
                // already running.
                admin.startScheduledCheck();
            }
            if (null != mOnPass) {
                mOnPass.run();
            }
        }

        @Override
        public void onSbmAuthRejected() {
            // A rejection runs only onFail; the scheduler is neither started nor stopped.
            if (null != mOnFail) {
                mOnFail.run();
            }
        }
    }

    /**
     * Synchronized so concurrent first calls create a single instance; contexts passed on later
     * calls are ignored.
     */
    public static synchronized SbmAuthLicenseAdmin getInstance(final Context ctx) {
        if (sInstance == null) {
            sInstance = new SbmAuthLicenseAdmin(ctx.getApplicationContext());
        }
        return sInstance;
    }

    private void startScheduledCheck()
    {
        mSchedule.start();
    }

    public void checkLicense(Runnable onPass, Runnable onFail, int checkType, boolean immediate,
            boolean showNotification) {
        // An immediate check passes false as the fourth argument, and a deferred one passes true.
        SbmAuthManager.startAuthCheck(mContext, checkType,
                new AuthCheckListener(this, onPass, onFail), !immediate, showNotification);
    }

    public void checkLicense(Runnable onPass, Runnable onFail, boolean immediate) {

        checkLicense(onPass, onFail, immediate, true);
    }

    public void checkLicense(Runnable onPass, Runnable onFail, boolean immediate,
            boolean showNotification) {

        // Uses check type 1.
        checkLicense(onPass, onFail, 1, immediate, true);
    }


    public void initInMainThreadOnLaunch(final Context ctx)
    {
        if (null != ctx) {
            // Does nothing for a null context.
            RightsManagementAPI.createWithContext(ctx.getApplicationContext());
        }
    }

    public void setInitialScheduleCheckTime() {
        // The first check time comes from SbmAuthManager's random generator and is stored through
        // AuthCheckScheduler.
        final long initialCheck = SbmAuthManager.getRandomNextCheckTime();
        AuthCheckScheduler.setNextCheckTime(initialCheck, mContext);
    }

    public void stopScheduledCheck()
    {
        mSchedule.stop();
    }

}
