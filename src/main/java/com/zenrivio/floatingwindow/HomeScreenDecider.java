/*
 * Tracks whether the foreground activity is a home screen and notifies Observers when that
 * changes. start computes the current state from TopAppMonitor and registers for top-app changes.
 * Each change resolves the top activity name and checks it against the activities that answer the
 * home intent. The state lives in an AtomicBoolean, setHome notifies only when the value flips,
 * and start and stop share a lock so the listener is registered once per start.
 */
package com.zenrivio.floatingwindow;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.monitor.TopAppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.atomic.AtomicBoolean;

public class HomeScreenDecider extends Observable implements TopAppMonitor.OnTopAppChangedListener {
    private static final String TAG = "HomeScreenDecider";
    private AtomicBoolean mIsHome;
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile HomeScreenDecider sInstance = null;
    private TopAppMonitor mTopAppMonitor;
    private boolean mStarted = false;
    private Object OBJ_START_SYN = new Object();

    private Context mContext;
    private final String[] mWhitelistedActivities = new String[]{};
    private HomeScreenDecider(Context context) {
        mIsHome = new AtomicBoolean(false);
        mContext = context.getApplicationContext();
        mTopAppMonitor = TopAppMonitor.getInstance(mContext);
    }

    public static HomeScreenDecider getInstance(Context context) {
        if (null == sInstance) {
            synchronized (HomeScreenDecider.class) {
                if (null == sInstance) {
                    sInstance = new HomeScreenDecider(context);
                }
            }
        }
        return sInstance;
    }

    private void initHomeStatus() {
        TopAppMonitor.TopAppInfo info = TopAppMonitor.getInstance(mContext).getTopAppInfo();

        if (null != info && null != info.packageName) {
            List<String> homeList = getHomeActivityNames();
            // If no home activity resolves, the state is left unchanged rather than set to false.
            if (null == homeList || 0 == homeList.size()) {
                return;
            }

            String curTopActivityName = TopAppUtils.getTopActivityName(mContext, info, info.packageName + ".topActivity");
            boolean isHome = homeList.contains(curTopActivityName);
            setHome(isHome);

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "initHomeStatus isHome = " + isHome);
            }
        }

    }

    private void setHome(boolean home) {
        // compareAndSet(!home, home) succeeds only when the stored value differs, so repeated
        // equal results notify nobody.
        if (mIsHome.compareAndSet(!home, home)) {
            setChanged();
            notifyObservers();
        }
    }

    // Collects the activity names of all home screen apps
    private List<String> getHomeActivityNames() {
        List<String> ret = null;
        PackageManager pm = mContext.getPackageManager();
        if (null != pm) {
            List<String> names = new ArrayList<String>();
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            List<ResolveInfo> homeList = pm.queryIntentActivities(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (null != homeList) {
                for (ResolveInfo ri : homeList) {
                    if (null != ri && null != ri.activityInfo) {
                        // An alias entry adds both its own name and the activity it targets, so
                        // either reported name counts as home.
                        if (null == ri.activityInfo.targetActivity) {
                            names.add(ri.activityInfo.name);
                        } else {
                            names.add(ri.activityInfo.name);
                            names.add(ri.activityInfo.targetActivity);
                        }
                    }
                }
                for (String activity : mWhitelistedActivities) {
                    names.add(activity);
                }
                ret = names;
            }
        }
        // Null when the PackageManager or the query result is null; both callers treat null like
        // an empty list.
        return ret;
    }

    @Override
    public boolean onTopAppChanged(TopAppMonitor.TopAppInfo info) {
        // Ignored unless started; returns false in every case.
        if (null != info && null != info.packageName && mStarted) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "onTopAppChanged app = " + info.packageName);
            }
            updateHomeStatus(info);
        }
        return false;
    }

    private void updateHomeStatus(TopAppMonitor.TopAppInfo info) {

        // Home activities are queried again on each change rather than cached.
        List<String> homeList = getHomeActivityNames();
        if (null == homeList || 0 == homeList.size()) {
            return;
        }

        String curTopActivityName = TopAppUtils.getTopActivityName(mContext, info, info.packageName + ".topActivity");
        boolean isHome = homeList.contains(curTopActivityName);
        setHome(isHome);
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "updateHomeStatus isHome = " + isHome);
        }

    }

    public boolean isHome() {
        return mIsHome.get();
    }

    public void start() {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "mStarted = " + mStarted);
        }
        synchronized (OBJ_START_SYN) {
            if (!mStarted) {
                // The state is computed before the listener is registered; callbacks that arrive
                // before mStarted is set are ignored by onTopAppChanged.
                initHomeStatus();
                mTopAppMonitor.registerListener(this, 101);
                mStarted = true;
            }
        }
    }

    public void stop() {
        synchronized (OBJ_START_SYN) {
            if (mStarted) {
                mTopAppMonitor.unregisterListener(this);
                mStarted = false;
            }
        }
    }
}
