/*
 * Decides when the app in the foreground gets locked, using a pending-package record, a conflict
 * counter and one delayed check on a shared handler. The first lock() for a package only records
 * it and schedules a check LOCK_DELAY later. The check runnable re-reads the top app and, if it is
 * still the pending package, calls lock() again; that second call delegates to the helper and
 * schedules another check 500 ms later. unlock() clears the pending package and cancels the check.
 * Instance fields are guarded by synchronizing on the manager, while the unlocking flag and the
 * delay-screen set are static.
 */
package com.zenrivio.applock;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.applock.core.AppLocker;
import com.zenrivio.applock.core.LockedAppSet;
import com.zenrivio.applock.core.Locker;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.monitor.TopAppMonitor.TopAppInfo;
import com.zenrivio.monitor.TopAppUtils;

import java.util.HashSet;
import java.util.List;

public final class AppLockManager implements Locker {
    public static final int APP_LOCK_PRIORITY = 0;
    private static final String TAG = "AppLockManager";
    /**
     * Two lock() calls for the same package less than this many milliseconds apart count as a
     * conflict.
     */
    private static final long CONFLICT_INTERVAL = 1000L;
    /**
     * Once more than this many conflicts in a row have built up, lock() refuses; see the trace in
     * lock().
     */
    private static final int CONFLICT_THRESHOLD = 16;
    private static final long LOCK_DELAY = 3000L;
    private final static HashSet<String> DELAY_SCREENS = new HashSet<String>();
    static {
        DELAY_SCREENS.add("com.google.android.gallery3d");
    }
    /**
     * Set by unlock() and cleared by the next real lock; shared by all instances.
     */
    private static boolean sUnlocking = false;

    private final Context mContext;
    private final AppLockHelper mHelper;
    private final LockedAppSet mLockedAppSet;
    private final AppLocker mAppLocker;
    private final Handler mLockCheckHandler;
    /**
     * Re-reads the foreground app. If it is the pending package, or this app while it is in its
     * own locked set, this calls lock(); otherwise it forgets the pending package. Any exception
     * retries in 500 ms.
     */
    private final Runnable mLockCheckRunnable = new Runnable() {
        @Override
        public void run() {
            String packageName = null;

            try {
                TopAppInfo topAppInfo = TopAppMonitor.getInstance(
                        mContext).getTopAppInfo();

                if (topAppInfo.packageName != null
                        && !isLocking(topAppInfo)) {
                    synchronized (AppLockManager.this) {
                        packageName = topAppInfo.packageName;
                        if (!packageName.equals(mLockingApplication)
                                && (!packageName.equals(mContext
                                        .getPackageName()) || !selfLocks())) {
                            mLockingApplication = null;
                            packageName = null;
                        }
                    }

                    if (packageName != null) {
                        lock(topAppInfo);
                    }
                }
            } catch (Exception e) {
                Logger.warn(TAG, "mLockCheckRunnable.run()", e);
                scheduleLockCheck(500L);
            }
        }
    };
    /**
     * Package seen by lock() and waiting to be locked or being locked; null when there is none.
     */
    private String mLockingApplication;
    private int mLockingConfliction;
    private long mLockingTimestamp;

    public AppLockManager(Context context, AppLockHelper helper) {
        mContext = context.getApplicationContext();
        mLockCheckHandler = AsyncExecutor.getHandler();
        mHelper = helper;
        mLockedAppSet = mHelper.getLockedAppSet();
        // Passes this manager as the Locker callback.
        mAppLocker = new AppLocker(mContext, 0,
                mLockedAppSet, this);
        prepareDelayScreen(context);
    }

    private final boolean bypasses(TopAppInfo topAppInfo) {
        return mHelper.bypasses(topAppInfo);
    }

    private void delayScheduleLockCheck() {
        scheduleLockCheck(LOCK_DELAY);
    }

    private final static boolean delays(Context context, TopAppInfo topAppInfo) {
        synchronized (AppLockManager.class) {
            String key = topAppInfo.packageName + ".topActivity";
            String activityName = TopAppUtils.getTopActivityName(context,
                    topAppInfo, key);
            return DELAY_SCREENS.contains(activityName);
        }
    }

    private final void doLock(TopAppInfo topAppInfo) {
        mHelper.lock(topAppInfo);
    }

    private final boolean isLocking(TopAppInfo topAppInfo) {
        return mHelper.isLocking(topAppInfo);
    }

    public final static boolean isUnLocking() {
        return sUnlocking;
    }

    /**
     * Adds the activity names of each home launcher other than this app to DELAY_SCREENS.
     */
    private final static void prepareDelayScreen(Context context) {
        String packageName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> actvities = context.getPackageManager()
                .queryIntentActivities(intent, 0);

        for (ResolveInfo info : actvities) {
            if (packageName.equals(info.activityInfo.packageName)) {
                continue;
            }

            synchronized (AppLockManager.class) {
                DELAY_SCREENS.add(info.activityInfo.name);
            }
        }
    }

    private final boolean selfLocks() {
        return mLockedAppSet.contains(mContext.getPackageName());
    }

    @Override
    public boolean lock(TopAppInfo topAppInfo) {
        if (bypasses(topAppInfo)) {
            return false;
        }

        String packageName = topAppInfo.packageName;
        int flag = 1;
        long current = SystemClock.elapsedRealtime();

        synchronized (this) {
            if (packageName.equals(mLockingApplication)) {
                // Example: calls at t=10000 and t=10400 give deltaT = 1000 - 400 = 600 > 0, which
                // is a conflict; a gap of 1000 ms or more resets the counter.
                long deltaT = CONFLICT_INTERVAL - (current - mLockingTimestamp);

                if (deltaT > 0) {
                    // The post-increment compares the old value, so after a reset 17 rapid calls
                    // pass (counter 0..16) and the 18th is refused, without updating the timestamp
                    // or scheduling another check.
                    if (mLockingConfliction++ > CONFLICT_THRESHOLD) {
                        if (Logger.isLoggable(TAG, Log.WARN)) {
                            Logger.warn(TAG, "lock() conflicts with "
                                    + packageName);
                        }

                        return false;
                    }
                } else {
                    mLockingConfliction = 0;
                }

                mLockingTimestamp = current;
                flag = 0;
            } else {
                mLockingApplication = packageName;
                mLockingConfliction = 0;
                // A zero timestamp makes the next call for this package look old, so that call
                // resets the counter instead of counting a conflict.
                mLockingTimestamp = 0;
                flag = 1;
            }
        }

        if (0 == flag) {// same application
            doLock(topAppInfo);
            sUnlocking = false;
            scheduleLockCheck(500L);
        } else { // new application
            // A newly seen package is not locked yet; the check after LOCK_DELAY confirms it is
            // still on top.
            delayScheduleLockCheck();
        }

        return true;
    }

    public void scheduleLockCheck(long delayMillis) {
        // Removing first keeps at most one pending check, and each call restarts the delay.
        mLockCheckHandler.removeCallbacks(mLockCheckRunnable);
        mLockCheckHandler.postDelayed(mLockCheckRunnable, delayMillis);
    }

    public void start() {
        mAppLocker.start();
    }

    public void stop() {
        mAppLocker.stop();
    }

    public void unlock(String packageName, long expires) {
        synchronized (this) {
            mAppLocker.unlock(packageName, expires);
            sUnlocking = true;

            // Dropping the pending package and cancelling the check keeps the scheduled runnable
            // from relocking the app that was just unlocked.
            if (packageName.equals(mLockingApplication)) {
                mLockingApplication = null;
                mLockCheckHandler.removeCallbacks(mLockCheckRunnable);
            }
        }
    }

}
