/*
 * Decides when to lock the foreground app by listening to TopAppMonitor while started and while
 * the LockedAppSet is non-empty. Each LockedApp carries a ttl and an expireTime: leaving a locked
 * app sets its expiry to now plus ttl, and returning at or after that time locks it again through
 * the Locker. Two further rules lock on transitions into this app's own activities: into the
 * notification activity, or away from a listed home activity. All state is guarded by mSync.
 * Locker.lock runs only after mSync is released.
 */
package com.zenrivio.applock.core;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.applock.AppLockManager;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.monitor.TopAppUtils;
import com.zenrivio.utils.ChangeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as a set observer by start and as a top-app listener only while watching; stop undoes
 * both.
 */
public class AppLocker implements
    TopAppMonitor.OnTopAppChangedListener,
    ChangeObserver {
    private static final String TAG = "AppLocker";

    private final Context mContext;
    private final int mPriority;
    private final LockedAppSet mLockedAppSet;
    private final Locker mLocker;
    /**
     * Locked-set entry for the current foreground package; null when that package is not locked or
     * nothing is being watched.
     */
    private LockedApp mTopLockedApp;
    private boolean mStarted = false;
    private boolean mWatching = false;
    private final Object mSync = new Object();

    public static long MIN_TTL = 300;

    private static final List<String> sMmsHomeActivities = new ArrayList<String>(2);
    private final String NOTIFICATION_ACTIVITY = "com.zenrivio.app.NotificationsActivity";
    private static final List<String> sBypassActivities;
    /**
     * Previous foreground app info, needed by the activity-transition rules that compare old and
     * new activities.
     */
    private TopAppMonitor.TopAppInfo mOldTopAppInfo;

    static {
        // Leaving one of these home activities for this app triggers a lock,
        // unless the new activity is a bypass activity.
        sMmsHomeActivities.add("com.zenrivio.modes.HomeActivity");
        sMmsHomeActivities.add("com.quavevex.suite.AliasForHomeActivity");

        sBypassActivities = new ArrayList<String>(1);
        sBypassActivities.add("com.zenrivio.pinmanager.MainMenuPinActivity");
    }

    public AppLocker(Context context,
                     int priority,
                     LockedAppSet lockedAppSet,
                     Locker locker) {
        // The application context is kept so this long-lived object never holds an Activity.
        mContext = context.getApplicationContext();
        this.mPriority = priority;
        this.mLockedAppSet = lockedAppSet;
        this.mLocker = locker;
    }

    /**
     * Only the old activity's class is checked here, not its package; the new app must be this app
     * and its activity must not be a bypass activity.
     */
    private boolean homeLock(String oldPkg, String oldActivity, String newPkg, String newActivity) {
        return sMmsHomeActivities.contains(oldActivity) &&
              mContext.getPackageName().equals(newPkg) &&
              !sBypassActivities.contains(newActivity);
    }

    /**
     * Returns true when either the notification rule or the home rule matches; with no previous
     * locked app it never locks, whatever the activities are.
     */
    private boolean needLockMMS(LockedApp oldApp, TopAppMonitor.TopAppInfo oldTopAppInfo, TopAppMonitor.TopAppInfo newTopAppInfo) {

        String oldTopActivity = "";
        if (null != oldTopAppInfo && null != oldTopAppInfo.task && null != oldTopAppInfo.task.topActivity) {
            oldTopActivity = oldTopAppInfo.task.topActivity.getClassName();
        }

        String newActivity = TopAppUtils.getTopActivityName(mContext, newTopAppInfo, "");

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "oldTopActivity = " + oldTopActivity + ", newTopActivity = " + newActivity);
        }

        if (oldApp == null || newTopAppInfo == null) {
            Logger.warn(TAG, "oldApp or newApp is null");
            return false;
        } else {
            return notificationLock(oldApp.packageName, oldTopActivity, newTopAppInfo.packageName, newActivity)
                    || homeLock(oldApp.packageName, oldTopActivity, newTopAppInfo.packageName, newActivity);
        }

    }

    /**
     * The old activity is not checked: any move within this app that lands on
     * NOTIFICATION_ACTIVITY matches.
     */
    private boolean notificationLock(String oldPkg, String oldActivity, String newPkg, String newActivity) {
        return mContext.getPackageName().equals(oldPkg) &&
               mContext.getPackageName().equals(newPkg) &&
               NOTIFICATION_ACTIVITY.equals(newActivity);
    }

    /**
     * Called only with mSync held. Starts watching when started with a non-empty set, stops when
     * either condition fails, and returns the current top app only on the call that begins
     * watching, otherwise null.
     */
    private final TopAppMonitor.TopAppInfo switchWatchingLocked() {
        TopAppMonitor.TopAppInfo topApp = null;
        if (mStarted && mLockedAppSet.size() != 0 && !mWatching) {
            topApp = TopAppMonitor.getInstance(mContext).registerListener(this, mPriority);
            mOldTopAppInfo = new TopAppMonitor.TopAppInfo(topApp);
            mWatching = true;
            // Seeds the current locked entry so the first change event can tell a departure from a
            // stay.
            mTopLockedApp = mLockedAppSet.get(topApp.packageName);
        } else if ((!mStarted || mLockedAppSet.size() == 0) && mWatching) {
            TopAppMonitor.getInstance(mContext).unregisterListener(this);
            mWatching = false;
            mTopLockedApp = null;
        }
        return topApp;
    }

    @Override
    public void onChanged() {
        // The set changed, so watching may need to begin or end; the top app returned here is not
        // used to lock.
        synchronized (mSync) {
            if (mStarted) {
                switchWatchingLocked();
            }
        }
    }

    @Override
    public boolean onTopAppChanged(TopAppMonitor.TopAppInfo info) {
        TopAppMonitor.TopAppInfo needLock = null;
        boolean lockedResult = false;
        synchronized (mSync) {
            final LockedApp topLocked = mTopLockedApp;
            // Entries are compared by identity below, so staying in the same locked app, or moving
            // between two unlocked apps (null to null), does nothing unless an activity rule
            // fires.
            mTopLockedApp = mLockedAppSet.get(info.packageName);

            boolean needMMSLock = needLockMMS(topLocked, mOldTopAppInfo, info);

            if (topLocked != mTopLockedApp || needMMSLock) {
                long curTime = SystemClock.elapsedRealtime();

                // Leaving a locked app starts its grace period: with ttl 5000 at time 10000 its
                // expireTime becomes 15000, so returning at 12000 does not lock but returning at
                // 16000 does.
                if (topLocked != null) topLocked.expireTime = topLocked.ttl + curTime;

                if ((mTopLockedApp != null && curTime >= mTopLockedApp.expireTime) ||
                    (needMMSLock && !AppLockManager.isUnLocking())) {
                    // Zeroing ttl means the next departure expires at once, so a later return
                    // locks again unless unlock grants a new window.
                    mTopLockedApp.ttl = 0;
                    needLock = info;
                }
            }

            // Stored for the next event's old-activity comparison.
            mOldTopAppInfo = new TopAppMonitor.TopAppInfo(info);
        }

        // Locking happens outside mSync, so other calls into this object are not held up by the
        // Locker.
        if(needLock != null)
            lockedResult = mLocker.lock(needLock);
        else
            Logger.warn(TAG, "toLock = null");

        Logger.debug("AppLocker", "Locked = " + lockedResult);
        return lockedResult;
    }

    public void start() {
        TopAppMonitor.TopAppInfo needLock = null;
        synchronized (mSync) {
            if(!mStarted) {
                mStarted = true;
                mLockedAppSet.addObserver(this);
                // needLock holds the top app only if this call began watching; it is then kept
                // only when that app is locked and already expired.
                needLock = switchWatchingLocked();

                if (mTopLockedApp != null) {
                    final long curTime = SystemClock.elapsedRealtime();
                    // A LockedApp whose expireTime was never set holds 0, which counts as expired
                    // here.
                    if (curTime >= mTopLockedApp.expireTime) {
                        mTopLockedApp.ttl = 0;
                    } else {
                        needLock = null;
                    }
                } else {
                    needLock = null;
                }
            }
        }
        if (null != needLock && needLock.packageName != null) {
            mLocker.lock(needLock);
        }
    }

    public void stop() {
        synchronized (mSync) {
            if(mStarted) {
                mStarted = false;
                mLockedAppSet.removeObserver(this);
                switchWatchingLocked();
            }
        }
    }

    /**
     * Opens an unlock window of at least MIN_TTL: ttl 100 is raised to 300, and at time 1000 the
     * app stays unlocked until 1300.
     */
    public void unlock(String packageName, long ttl) {
        synchronized (mSync) {
            final LockedApp lockedApp = mLockedAppSet.get(packageName);
            if (lockedApp != null) {
                lockedApp.ttl = (ttl > MIN_TTL)?ttl:MIN_TTL;
                long curTime = SystemClock.elapsedRealtime();
                lockedApp.expireTime = curTime + lockedApp.ttl;
                TopAppMonitor.getInstance(mContext).resetAndAwakeDelayed(500);
            }
        }
    }
}
