/*
 * Decorates another messaging strategy with automatic retries of failed registration. Queries,
 * initialization and unregistration are forwarded unchanged to the delegate. register also
 * forwards, then schedules or deletes a retry task under one fixed schedule URI, depending on the
 * outcome. The scheduled task registers again through a fresh MessagingManagerDelegate and then
 * advances its exponential backoff trigger. A successful registration or no available service
 * removes the schedule, which stops the retries.
 */
package com.zenrivio.messaging;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.schedule.ExponentialBackoffTrigger;
import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleManager;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.schedule.ScheduleReminder;

import java.util.Collection;

/**
 * Messaging strategy that re-registers periodically if the service is available and failed to get
 * a registration ID last time.
 */
public class RetryRegistrationStrategy implements MessagingStrategy {
    /**
     * The retry registration task uri.
     */
    private static final String RETRY_TASK_URI = "mfe.msg.retry_reg";
    /**
     * Passed to the backoff trigger as its interval threshold: 24 hours, or 86,400,000 ms.
     */
    private static final long RETRY_INTERVAL_THRESHOLD = 24 * 60 * 60 * 1000;
    /**
     * Passed as the growth factor next to the 10-minute start. Multiplying 10 minutes by 2.17
     * gives 21.7 minutes, and again gives about 47.1 minutes.
     */
    private static final double BACKOFF_COEFFICIENT = 2.17;
    private static final String TAG = "RetryRegistrationStrategy";
    private static final long RETRY_INITIAL_INTERVAL = 10 * 60 * 1000; // 10 minutes
    protected final Context mContext;
    protected final MessagingStrategy mDelegate;
    /**
     * Constructor
     *
     * @param context  The context.
     * @param delegate A messaging strategy that performs actual registration.
     */
    public RetryRegistrationStrategy(Context context, MessagingStrategy delegate) {
        // Stores the application context rather than the given one, so holding this strategy does
        // not keep an activity or other short-lived context alive.
        mContext = context.getApplicationContext();
        mDelegate = delegate;
    }
    /**
     * Disable retry task.
     */
    protected final void disableRetryTask() {
        new ScheduleManagerDelegate(mContext).delete(RETRY_TASK_URI);
    }
    /**
     * Enable retry task.
     */
    protected final void enableRetryTask() {
        final ScheduleManager scheduleManager = new ScheduleManagerDelegate(mContext);
        // An existing schedule is left alone, so repeated failures do not reset the backoff
        // trigger to its initial interval. A new trigger is created only on the first failure
        // after the task was deleted.
        if (scheduleManager.get(RETRY_TASK_URI) == null) {
            scheduleManager.set(RETRY_TASK_URI, getBackoffTrigger(), new RegistrationBackoffTask());
        }
    }
    /**
     * Get backoff trigger. For internal usage only.
     *
     * @return Backoff trigger.
     */
    protected ExponentialBackoffTrigger getBackoffTrigger() {
        return new ExponentialBackoffTrigger(RETRY_INITIAL_INTERVAL,
                BACKOFF_COEFFICIENT,
                RETRY_INTERVAL_THRESHOLD);
    }
    /*
     * {@inheritDoc}
     */
    @Override
    public MessagingManager.RegistrationId getRegistrationId(Collection<MessagingService> services) {
        return mDelegate.getRegistrationId(services);
    }
    /*
     * {@inheritDoc}
     */
    @Override
    public void initialize(Collection<MessagingService> services) {
        mDelegate.initialize(services);
    }
    /*
     * {@inheritDoc}
     */
    @Override
    public boolean isAvailable(Collection<MessagingService> services) {
        return mDelegate.isAvailable(services);
    }
    /*
     * {@inheritDoc}
     */
    @Override
    public MessagingManager.RegistrationId register(Collection<MessagingService> services) throws Exception {
        try {
            final MessagingManager.RegistrationId result = mDelegate.register(services);
            // Any success deletes a pending retry, including the schedule whose task led to this
            // call.
            disableRetryTask();
            return result;
        }
        catch(Exception e) {
            // After a failure, a retry is kept only while some service reports available; if none
            // does, the schedule is removed. In both cases the original exception is rethrown.
            if (isAvailable(services)) {
                enableRetryTask();
            } else {
                disableRetryTask();
            }            
            throw e;
        }
    }
    /*
     * {@inheritDoc}
     */
    @Override
    public void unregister(Collection<MessagingService> services) {
        // The retry task is deleted before unregistering, so it cannot register the services again
        // afterward.
        disableRetryTask();
        mDelegate.unregister(services);
    }
    /**
     * Scheduled reminder that performs one retry. Being static, it holds no reference to the outer
     * strategy and builds every collaborator from the Context passed to fire.
     */
    private static final class RegistrationBackoffTask implements ScheduleReminder {
        private static final long serialVersionUID = -2755086986453507515L;
        @Override
        public void fire(Context context, int flags, ScheduleCallback callback) {
            try {
                final MessagingManager manager = new MessagingManagerDelegate(context);
                // Failures are ignored here. The next attempt is decided below and, when the
                // manager uses this strategy, by its register.
                manager.register();
            } catch (Exception e) {
                // Do nothing
            }
            final ScheduleManager scheduleManager = new ScheduleManagerDelegate(context);
            // The schedule is read again after registering because a successful register may have
            // deleted it; in that case nothing is advanced.
            final ScheduleManager.Schedule schedule = scheduleManager.get(RETRY_TASK_URI);
            if (schedule != null && schedule.trigger instanceof ExponentialBackoffTrigger) {
                ((ExponentialBackoffTrigger) schedule.trigger).next();
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "Retry interval is " + ((ExponentialBackoffTrigger) schedule.trigger).getCurrentInterval());
                }
            }
            // onFinish is always reached, since any exception from registration is caught above.
            callback.onFinish();
        }
    }
}
