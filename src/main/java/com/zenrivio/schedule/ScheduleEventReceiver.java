package com.zenrivio.schedule;

import android.content.Context;
import android.content.Intent;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.service.ManagedService;
import com.intel.android.service.ServiceManager;
import com.zenrivio.android.framework.PostponableReceiver;

/**
 * This class provides an implementation of a broadcast event receiver for the scheduler event
 * framework. The event receiver will receive events specific to scheduler events and pass those
 * events onto the scheduler for processing. These events should be ignored by all other event
 * receivers.
 * 
 *
 */
public class ScheduleEventReceiver extends PostponableReceiver {
    @Override
    protected void handleBroadcast(final Context context, final Intent intent) {
        // Runs off the broadcast thread, since onEvent takes the manager's lock.
        AsyncExecutor.execute(new Runnable() {
            @Override 
            public void run() {
                ManagedService service = ServiceManager.getInstance(context).getService(ScheduleManager.NAME);
                // The event is dropped when the schedule service is absent or is not this
                // implementation.
                if(service != null && service instanceof ScheduleManagerImpl) {
                    ((ScheduleManagerImpl)service).onEvent(intent);
                }
            }
        });
    }
}
