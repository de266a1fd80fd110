/*
 * In-memory ActivityStack that tracks live activities per task, picks one task as the app's main
 * task, and measures visible sessions. Activities must call pushActivity when created and
 * popActivity when destroyed to keep the per-task lists current. markActivityVisible and
 * markActivityInvisible must be called in pairs to keep the visible count right. startActivity
 * relaunches into the main task when one is known, and otherwise starts a new task, via
 * ActivityLauncherActivity for service callers. All state is unsynchronized, so calls are expected
 * on one thread.
 */
package com.zenrivio.activitystack;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.intel.android.log.Logger;
import com.intel.android.service.GenericDelegable;

import java.util.LinkedList;
import java.util.List;

public class ActivityStackImpl extends GenericDelegable implements ActivityStack{
    /**
     * The application's default affinity; isMainTask compares activity affinities against it.
     */
    private final String mTaskAffinity;
    private static final String TAG = "ActivityStackImpl";
    /**
     * Milliseconds of invisibility, measured with elapsedRealtime, that still count as the same
     * session.
     */
    private static long SECTION_INTERRUPTION_TOLERANCE = 1000;


    /**
     * Task id to activities in that task, newest first since pushActivity uses addFirst. A task's
     * entry exists only while its list is non-empty.
     */
    private final SparseArray<LinkedList<Activity>> mTasks =
            new SparseArray<>();
    /**
     * -1 means no main task is known. Every main-task method then finds nothing or counts 0.
     */
    private int mMainTaskId = -1;

    public ActivityStackImpl(Context context) {
        super(context);
        mTaskAffinity = context.getApplicationInfo().taskAffinity;
    }

    @Override
    public void finishActivities(ActivitySelector selector) {
        for (int i = 0; i < mTasks.size(); i++) {
            // Finishing does not remove the activity here. It stays listed until its popActivity
            // call, so iteration is not disturbed.
            for (final Activity activity : mTasks.valueAt(i)) {
                if (selector.select(activity)) {
                    activity.finish();
                }
            }
        }
    }

    @Override
    public void finishActivitiesInTask(int taskId, ActivitySelector selector) {
        final LinkedList<Activity> task = mTasks.get(taskId);
        if (null != task) {
            for (final Activity activity : task) {
                if (selector.select(activity)) {
                    activity.finish();
                }
            }
        }
    }

    @Override
    public void finishActivitiesInMainTask(ActivitySelector selector) {
        // With mMainTaskId at -1, get() finds no list and nothing is finished.
        this.finishActivitiesInTask(mMainTaskId, selector);
    }

    @Override
    public Activity findActivity(ActivitySelector selector) {
        for (int i = 0; i < mTasks.size(); i++) {
            // Lists are newest first, so this returns the most recently pushed match within the
            // first task in SparseArray key order.
            for (final Activity activity : mTasks.valueAt(i)) {
                if (selector.select(activity)) {
                    return activity;
                }
            }
        }
        return null;
    }

    @Override
    public Activity findActivityInTask(int taskId, ActivitySelector selector) {
        final LinkedList<Activity> task = mTasks.get(taskId);
        if (null != task) {
            for (final Activity activity : task) {
                if (selector.select(activity)) {
                    return activity;
                }
            }
        }
        return null;
    }

    @Override
    public Activity findActivityInMainTask(ActivitySelector selector) {
        return this.findActivityInTask(mMainTaskId, selector);
    }

    @Override
    public void pushActivity(Activity activity) {
        final int taskId = activity.getTaskId();
        LinkedList<Activity> task = mTasks.get(taskId);
        if (null == task) {
            task = new LinkedList<>();
            mTasks.put(taskId, task);
            // The main task is chosen only when a task's first activity is pushed and none is set.
            // A failing check is logged and the task is still tracked, just not as main.
            if (mMainTaskId < 0) {
                try {
                    if (this.isMainTask(taskId, activity)) {
                        mMainTaskId = taskId;
                    }
                } catch (Exception e) {
                    if (Logger.isLoggable(TAG, Log.WARN)) {
                        Logger.warn(TAG, "pushActivity(" + activity.toString() + ")", e);
                    }
                }
            }
        }
        // addFirst keeps the newest activity at the head of the list and the oldest tracked one at
        // the tail.
        task.addFirst(activity);
    }

    @Override
    public void popActivity(Activity activity) {
        final int taskId = activity.getTaskId();
        final LinkedList<Activity> task = mTasks.get(taskId);
        if (null != task) {
            task.remove(activity);
            // Removing the last activity drops the task. If it was the main task, the id resets,
            // and the next new task that passes isMainTask takes over.
            if (0 == task.size()) {
                mTasks.delete(taskId);
                if (taskId == mMainTaskId) {
                    mMainTaskId = -1;
                }
            }
        }
    }

    @Override
    public int numberOfActivities() {
        int count = 0;
        for (int i = 0; i < mTasks.size(); i++) {
            final List<?> task = mTasks.valueAt(i);
            count += task.size();
        }
        return count;
    }

    @Override
    public int numberOfActivitiesInTask(int taskId) {
        final List<?> task = mTasks.get(taskId);
        return (null != task) ? task.size() : 0;
    }

    @Override
    public int numberOfActivitiesInMainTask() {
        return this.numberOfActivitiesInTask(mMainTaskId);
    }

    @Override
    public void startActivity(Intent intent, boolean fromService) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "startActivity(), mMainTaskId = "
                    + mMainTaskId + ", intent = " + intent.toString());
        }
        try {
            // No main task: launch into a new task from the application context, so
            // FLAG_ACTIVITY_NEW_TASK is required.
            if (0 > mMainTaskId) {
                if (fromService) {
                    // Service callers are wrapped so the real intent is started from
                    // ActivityLauncherActivity's context. fromService is ignored when a main task
                    // exists.
                    intent = ActivityLauncherActivity.getIntent(this.getContext(),
                            intent);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.getContext().startActivity(intent);
            } else {
                // With a main task, it is brought forward first, then the tail of its list starts
                // the intent. The tail is the oldest tracked activity, so the new activity joins
                // that task.
                this.moveTaskToFront(mMainTaskId);
                final LinkedList<Activity> task = mTasks.get(mMainTaskId);
                final Activity activity = task.getLast();
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            // Any failure, including a rejected launch, is logged and not rethrown.
            Logger.warn(TAG, "startActivity()", e);
        }
    }

    @Override
    public String getName() {
        // ActivityStackDelegate looks the stack up by this name.
        return "mfe.activity_stack";
    }

    @SuppressLint("NewApi")
    private void moveTaskToFront(int taskId) {
        try {
            // API level 11 and later have ActivityManager.moveTaskToFront. Older levels reach it
            // through reflection on the hidden manager.
            if(11 <= Build.VERSION.SDK_INT) {
                ActivityManager manager = (ActivityManager)this.getContext()
                        .getSystemService(Context.ACTIVITY_SERVICE);
                manager.moveTaskToFront(taskId, 0);
            } else {
                // Older platforms only expose this through the hidden activity manager.
                Class<?> activityManagerNativeClass = Class.forName("android.app.ActivityManagerNative");
                Class<?> iActivityManagerClass = Class.forName("android.app.IActivityManager");
                Object activityManager = iActivityManagerClass.cast(
                        activityManagerNativeClass.getMethod("getDefault")
                                .invoke(null));
                activityManager.getClass().getMethod("moveTaskToFront",int.class)
                        .invoke(activityManager, taskId);
            }
        } catch (Exception e) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "moveTaskToFront(" + taskId + ")", e);
            }
        }
    }

    /**
     * Decides whether taskId belongs to this app's main task. NameNotFoundException propagates to
     * pushActivity, which logs it.
     */
    private final boolean isMainTask(int taskId, Activity activity) throws NameNotFoundException {
        if(activity.isTaskRoot()) {
            PackageManager manager = activity.getPackageManager();
            ComponentName component = activity.getComponentName();
            ActivityInfo activityInfo = manager.getActivityInfo(component, 0);
            // A root activity qualifies unless it is singleInstance, which would keep it alone in
            // its task, and only if its affinity equals the app's.
            return (ActivityInfo.LAUNCH_SINGLE_INSTANCE != activityInfo.launchMode) &&
                    activityInfo.taskAffinity.equals(mTaskAffinity);
        }

        // Not the root: judge the task by the affinity of its base activity.
        ActivityManager activityManager =
                (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Only up to ten running tasks are examined. If taskId is not among them, the method
        // returns false.
        List<RunningTaskInfo> taskInfos =
                activityManager.getRunningTasks(10);
        for(RunningTaskInfo taskInfo : taskInfos) {
            if(taskId == taskInfo.id) {
                PackageManager manager = activity.getPackageManager();
                ComponentName component = taskInfo.baseActivity;
                ActivityInfo activityInfo = manager.getActivityInfo(component, 0);
                // The task's base activity decides: its affinity must equal the app's.
                return activityInfo.taskAffinity.equals(mTaskAffinity);
            }
        }
        return false;
    }


    @Override
    public void markActivityInvisible(Activity activity) {
        // The count falls to 0 only when the last visible activity hides. The previous invisible
        // time is saved so that a short gap can be undone.
        if (0 == --mVisibleActivities) {
            mInvisibleTimestampBackup = mInvisibleTimestamp;
            mInvisibleTimestamp = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void markActivityVisible(Activity activity) {
        // Acts only on the 0 to 1 transition. If the app was hidden longer than the tolerance, a
        // new session starts now. Otherwise the earlier invisible time is restored and the session
        // continues. Example: hidden at 5000, visible at 5600, and 5600 is not above 6000, so it
        // restores.
        if (0 == mVisibleActivities++) {
            final long now = SystemClock.elapsedRealtime();
            if (now > (mInvisibleTimestamp + SECTION_INTERRUPTION_TOLERANCE)) {
                mVisibleTimestamp = now;
            } else {
                mInvisibleTimestamp = mInvisibleTimestampBackup;
            }
        }
    }

    @Override
    public long getElapsedTimeBetweenLastSession() {
        // 0 means the app has not gone invisible yet, or a restore brought back an unset backup.
        if (0 == mInvisibleTimestamp) {
            return Long.MAX_VALUE;
        } else if (mVisibleActivities > 0) {
            // While visible, this reports the gap before the current session. Example: hidden at
            // 10000, new session at 15000 gives 5000.
            return mVisibleTimestamp - mInvisibleTimestamp;
        }
        // While hidden, this reports the time since the app went invisible.
        return (SystemClock.elapsedRealtime() - mInvisibleTimestamp);
    }

    @Override
    public long getSessionStartTime() {
        // 0 while no activity is visible, otherwise the start time of the current session.
        return ((mVisibleActivities > 0) ? mVisibleTimestamp : 0);
    }

    @Override
    public void moveMainTaskToFront() {
        if (mMainTaskId >= 0) {
            moveTaskToFront(mMainTaskId);
        }
    }

    /**
     * Visible-activity count; it stays non-negative only while visible and invisible calls pair
     * up.
     */
    private int mVisibleActivities = 0;
    private long mVisibleTimestamp = 0;
    private long mInvisibleTimestamp = 0;
    /**
     * Holds the invisible time from before the latest hide, so a visible call within the tolerance
     * can restore it.
     */
    private long mInvisibleTimestampBackup = 0;
}
