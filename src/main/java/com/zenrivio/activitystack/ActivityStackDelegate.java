/*
 * Null-tolerant front end to the ActivityStack registered under "mfe.activity_stack" with
 * ServiceManager. It looks the implementation up once at construction and forwards each call. If
 * none was found, each call logs a warning and does nothing, or returns a neutral value. Callers
 * can use it without checking registration, but must treat null, 0 and Long.MAX_VALUE as possible
 * results.
 */
package com.zenrivio.activitystack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.intel.android.log.Logger;
import com.intel.android.service.ServiceManager;

/**
 * Final and stateless apart from the cached lookup; create one per use, as ActivityLauncherService
 * does, to see a newly registered implementation.
 */
public final class ActivityStackDelegate implements ActivityStack {
    private static final String TAG = "ActivityStackDelegate";
    /**
     * Null when no service with that name was registered when the constructor ran; it is never
     * retried.
     */
    private final ActivityStack mImpl;

    public ActivityStackDelegate(Context context) {
        ServiceManager manager = ServiceManager.getInstance(context);
        // Must match ActivityStackImpl.getName(), which returns the same string.
        mImpl = (ActivityStack)manager.getService("mfe.activity_stack");
        if(null == mImpl) {
            Logger.warn(TAG, "Implementation not found.");
        }
    }

    @Override
    public Activity findActivity(ActivitySelector selector) {
        // Null means no match, as from the implementation, so callers cannot tell a missing stack
        // from an empty one.
        Activity activity = null;
        if(null != mImpl) {
            activity = mImpl.findActivity(selector);
        } else {
            Logger.warn(TAG, "findActivity() returng null.");
        }
        return activity;
    }

    @Override
    public Activity findActivityInMainTask(ActivitySelector selector) {
        Activity activity = null;
        if(null != mImpl) {
            activity = mImpl.findActivityInMainTask(selector);
        } else {
            Logger.warn(TAG, "findActivityInMainTask() returng null.");
        }
        return activity;
    }

    @Override
    public Activity findActivityInTask(int taskId, ActivitySelector selector) {
        Activity activity = null;
        if(null != mImpl) {
            activity = mImpl.findActivityInTask(taskId, selector);
        } else {
            Logger.warn(TAG, "findActivityInTask() returng null.");
        }
        return activity;
    }

    @Override
    public void finishActivities(ActivitySelector selector) {
        // Without an implementation no activity is finished, so callers that rely on finishing
        // should not assume it happened.
        if(null != mImpl) {
            mImpl.finishActivities(selector);
        } else {
            Logger.warn(TAG, "finishActivities() do nothing.");

        }
    }

    @Override
    public void finishActivitiesInMainTask(ActivitySelector selector) {
        if(null != mImpl) {
            mImpl.finishActivitiesInMainTask(selector);
        } else {
            Logger.warn(TAG, "finishActivitiesInMainTask() do nothing.");
        }
    }

    @Override
    public void finishActivitiesInTask(int taskId, ActivitySelector selector) {
        if(null != mImpl) {
            mImpl.finishActivitiesInTask(taskId, selector);
        } else {
            Logger.warn(TAG, "finishActivitiesInTask() do nothing.");
        }
    }

    @Override
    public long getElapsedTimeBetweenLastSession() {
        // Long.MAX_VALUE is the same value the implementation returns before any activity has gone
        // invisible, so a missing stack reads as no previous session.
        long elapsedTime = Long.MAX_VALUE;
        if(null != mImpl) {
            elapsedTime = mImpl.getElapsedTimeBetweenLastSession();
        } else {
            Logger.warn(TAG, "getElapsedTimeBetweenLastSession() returing MAX_VALUE.");
        }
        return elapsedTime;
    }

    @Override
    public long getSessionStartTime() {
        // 0 is also what the implementation returns when no activity is visible.
        long startTime = 0;
        if(null != mImpl) {
            startTime = mImpl.getSessionStartTime();
        } else{
            Logger.warn(TAG, "getSessionStartTime() returing 0.");
        }
        return startTime;
    }

    @Override
    public void markActivityInvisible(Activity activity) {
        if(null != mImpl) {
            // Visibility calls are counted by the implementation, so they must reach it in pairs.
            // Calls made while mImpl is null are simply dropped.
            mImpl.markActivityInvisible(activity);
        } else {
            Logger.warn(TAG, "markActivityInvisible() do nothing.");
        }
    }

    @Override
    public void markActivityVisible(Activity activity) {
        if(null != mImpl) {
            mImpl.markActivityVisible(activity);
        } else {
            Logger.warn(TAG, "markActivityVisible() do nothing.");
        }
    }

    @Override
    public void moveMainTaskToFront() {
        if(null != mImpl) {
            mImpl.moveMainTaskToFront();
        } else {
            Logger.warn(TAG, "moveMainTaskToFront() do nothing.");
        }
    }

    @Override
    public int numberOfActivities() {
        // All count methods fall back to 0 when there is no implementation.
        int nbActivities = 0;
        if(null != mImpl) {
            nbActivities = mImpl.numberOfActivities();
        } else {
            Logger.warn(TAG, "findActivityInMainTask() returng 0.");
        }
        return nbActivities;
    }

    @Override
    public int numberOfActivitiesInMainTask() {
        int nbActivities = 0;
        if(null != mImpl) {
            nbActivities = mImpl.numberOfActivitiesInMainTask();
        } else {
            Logger.warn(TAG, "numberOfActivitiesInMainTask() returng 0.");
        }
        return nbActivities;
    }

    @Override
    public int numberOfActivitiesInTask(int taskId) {
        int nbActivities = 0;
        if(null != mImpl) {
            nbActivities = mImpl.numberOfActivitiesInTask(taskId);
        }
        else {
            Logger.warn(TAG, "numberOfActivitiesInTask() returng 0.");
        }
        return nbActivities;
    }

    @Override
    public void popActivity(Activity activity) {
        if(null != mImpl) {
            // Dropped pushes and pops leave nothing to undo, since this class keeps no stack of
            // its own.
            mImpl.popActivity(activity);
        } else {
            Logger.warn(TAG, "popActivity() do nothing.");
        }

    }

    @Override
    public void pushActivity(Activity activity) {
        if(null != mImpl) {
            mImpl.pushActivity(activity);
        } else {
            Logger.warn(TAG, "pushActivity() do nothing.");
        }
    }

    /**
     * fromService is forwarded unchanged. ActivityLauncherService passes its force extra here.
     */
    @Override
    public void startActivity(Intent intent, boolean fromService) {
        if(null != mImpl) {
            // Without an implementation the intent is never launched.
            mImpl.startActivity(intent, fromService);
        } else {
            Logger.warn(TAG, "startActivity() do nothing.");
        }
    }
}
