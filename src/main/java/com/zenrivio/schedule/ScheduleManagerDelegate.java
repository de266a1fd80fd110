/*
 * Forwards set, get and delete to the ScheduleManager registered with the service manager under
 * NAME, which is looked up once when the delegate is built. If that lookup finds nothing, each
 * call only logs a warning: set and delete change nothing and get returns null.
 */
package com.zenrivio.schedule;

import android.content.Context;

import com.intel.android.log.Logger;
import com.intel.android.service.ServiceManager;

public final class ScheduleManagerDelegate implements ScheduleManager {
    private static final String TAG = "ScheduleManagerDelegate";

    private ScheduleManager mImpl;

    public ScheduleManagerDelegate(Context context) {
        // The lookup happens only here, so this delegate never sees a service registered after it
        // was constructed.
        mImpl = (ScheduleManager) ServiceManager.getInstance(context).getService(NAME);
        if (null == mImpl) {
            Logger.warn(TAG, "Implementation not found.");
        }
    }

    @Override
    public void delete(String uri) {
        if (null != mImpl) {
            mImpl.delete(uri);
        } else {
            Logger.warn(TAG, "delete() do nothing.");
        }
    }

    @Override
    public Schedule get(String uri) {
        Schedule schedule = null;
        if (null != mImpl) {
            schedule = mImpl.get(uri);
        } else {
            Logger.warn(TAG, "get() returing null.");
        }
        return schedule;
    }

    @Override
    public void set(String uri, ScheduleTrigger trigger, ScheduleReminder reminder) {
        if (null != mImpl) {
            mImpl.set(uri, trigger, reminder);
        } else {
            Logger.warn(TAG, "set() do nothing.");
        }
    }
}
