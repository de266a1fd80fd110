/*
 * Holds one subscription-query configuration, built from storage by
 * SubscriptionQueryStorage.getSubscriptionQueryStrategy, and answers questions about it. Callers
 * use it to test whether a trigger action is enabled and to build one IntentFilter that covers
 * every action of the chosen trigger types. It also tells whether enough time has passed since the
 * last query and whether its version is newer than another. isValid sets out the rules a complete
 * configuration must meet, and toString renders the whole object as JSON.
 */
package com.zenrivio.subscription;

import android.content.IntentFilter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.intel.android.log.Logger;
import com.zenrivio.subscription.scheduler.SubscriptionQueryScheduleConfiguration;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class SubscriptionQueryStrategy {
    private static final String TAG = SubscriptionManagerImpl.getTag(SubscriptionQueryStrategy.class);

    /**
     * Starts at -1, which isValid rejects until a positive version is set.
     */
    private int mConfigurationVersion = -1;
    private ArrayList<SubscriptionQueryTriggerEvent> mSubscriptionQueryTriggerEvents;
    private Class<?> mSubscriptionQueryBroadcastReceiverClass;
    private SubscriptionQueryScheduleConfiguration mScheduleAlarmConfiguration;
    /**
     * The minimum gap between queries, in minutes; it is converted to milliseconds before any
     * comparison.
     */
    private int mSubscriptionQueryThreshold;

    private int getSubscriptionQueryThreshold() {
        return mSubscriptionQueryThreshold;
    }

    /**
     * The Date overload passes epoch milliseconds, so the difference is in milliseconds, and a tie
     * counts as elapsed. Example: a threshold of 480 minutes is 28,800,000 ms, so a seven-hour gap
     * of 25,200,000 ms gives false. A threshold of 0 gives true for any non-negative gap.
     */
    private boolean hasThresholdElapsed(long lastExecutionMinutes, long nowMinutes) {
        if (Logger.isLoggable(TAG, 3)) {
            Logger.debug(TAG, "checking threshold between: " + nowMinutes + " and:" + lastExecutionMinutes);
        }
        boolean hasThresholdElapsed = false;
        long differenceMilliseconds = nowMinutes - lastExecutionMinutes;
        if (differenceMilliseconds >= getSubscriptionQueryThresholdInMilliseconds()) {
            hasThresholdElapsed = true;
        }
        if (Logger.isLoggable(TAG, 3)) {
            Logger.debug(
                    TAG,
                    "threshold elapsed: " + hasThresholdElapsed + ", differenceMilliseconds:" + differenceMilliseconds
                            + " and threshold:" + getSubscriptionQueryThresholdInMilliseconds());
        }
        return hasThresholdElapsed;
    }

    /**
     * The first matching event that builds a non-null filter supplies it, and later events add
     * their actions to it. Events are taken in stored order. Returns null when no event matches or
     * none of them has actions.
     */
    public IntentFilter buildIntentFilterForSubscriptionQueryTriggerEventsOfType(SubscriptionQueryTriggerType... type) {
        IntentFilter subscriptionBroadcastReceiverIntentFilter = null;
        ArrayList<SubscriptionQueryTriggerEvent> subscriptionQueryTriggerEventsOfType = getSubscriptionQueryTriggerEventsOfType(type);

        if (subscriptionQueryTriggerEventsOfType != null && !subscriptionQueryTriggerEventsOfType.isEmpty()) {

            for (SubscriptionQueryTriggerEvent subscriptionQueryTriggerEvent : subscriptionQueryTriggerEventsOfType) {

                if (subscriptionBroadcastReceiverIntentFilter == null) {
                    subscriptionBroadcastReceiverIntentFilter = subscriptionQueryTriggerEvent.buildSubscriptionBroadcastReceiverIntentFilter();
                } else {

                    for (String actionFilter : subscriptionQueryTriggerEvent.getIntentActionFilters()) {
                        subscriptionBroadcastReceiverIntentFilter.addAction(actionFilter);
                    }

                }
            }

        }

        return subscriptionBroadcastReceiverIntentFilter;
    }

    public int getConfigurationVersion() {
        return mConfigurationVersion;
    }

    public SubscriptionQueryScheduleConfiguration getScheduleAlarmConfiguration() {
        return mScheduleAlarmConfiguration;
    }

    public Class<?> getSubscriptionQueryBroadcastReceiverClass() {
        return mSubscriptionQueryBroadcastReceiverClass;
    }

    public long getSubscriptionQueryThresholdInMilliseconds() {
        return TimeUnit.MINUTES.toMillis(getSubscriptionQueryThreshold());
    }

    public ArrayList<SubscriptionQueryTriggerEvent> getSubscriptionQueryTriggerEvents() {
        return mSubscriptionQueryTriggerEvents;
    }

    /**
     * Keeps stored order and adds an event once for each matching entry in type, so passing the
     * same type twice lists its events twice. With no types or no events the result is an empty
     * list, never null.
     */
    public ArrayList<SubscriptionQueryTriggerEvent> getSubscriptionQueryTriggerEventsOfType(SubscriptionQueryTriggerType... type) {
        ArrayList<SubscriptionQueryTriggerEvent> subscriptionQueryTriggerEvents = getSubscriptionQueryTriggerEvents();
        ArrayList<SubscriptionQueryTriggerEvent> subscriptionQueryTriggerEventsOfType = new ArrayList<SubscriptionQueryTriggerEvent>();

        if (subscriptionQueryTriggerEvents != null && !subscriptionQueryTriggerEvents.isEmpty()) {

            for (SubscriptionQueryTriggerEvent subscriptionQueryTriggerEvent : subscriptionQueryTriggerEvents) {

                for (SubscriptionQueryTriggerType subscriptionQueryTriggerType : type) {

                    if (subscriptionQueryTriggerEvent.getType().equals(subscriptionQueryTriggerType)) {
                        subscriptionQueryTriggerEventsOfType.add(subscriptionQueryTriggerEvent);
                    }
                }

            }

        }

        return subscriptionQueryTriggerEventsOfType;
    }

    public boolean hasAlarm() {
        return mScheduleAlarmConfiguration != null;
    }

    /**
     * The comparison is strictly greater, so an equal version gives false.
     */
    public boolean hasHigherVersion(int configVersion) {
        return mConfigurationVersion > configVersion;
    }

    /**
     * A null strategy raises IllegalArgumentException instead of being compared.
     */
    public boolean hasHigherVersion(SubscriptionQueryStrategy subscriptionQueryStrategy) {
        if (subscriptionQueryStrategy == null) {
            throw new IllegalArgumentException("Invalid subscriptionQueryStrategy");
        }

        return hasHigherVersion(subscriptionQueryStrategy.getConfigurationVersion());
    }

    /**
     * Both dates must be non-null; their millisecond times are compared against the threshold.
     */
    public boolean hasThresholdElapsed(Date lastExecution, Date nowDate) {
        return hasThresholdElapsed(lastExecution.getTime(), nowDate.getTime());
    }

    /**
     * True if any event lists exactly this action string. The match is case-sensitive, and a
     * missing or empty event list gives false.
     */
    public boolean hasTriggerEnabled(String action) {
        ArrayList<SubscriptionQueryTriggerEvent> subscriptionQueryTriggerEvents = getSubscriptionQueryTriggerEvents();

        if (subscriptionQueryTriggerEvents != null && !subscriptionQueryTriggerEvents.isEmpty()) {
            Iterator<SubscriptionQueryTriggerEvent> iter = subscriptionQueryTriggerEvents.iterator();

            while (iter.hasNext()) {
                SubscriptionQueryTriggerEvent subscriptionQueryTriggerEvent = iter.next();

                if (subscriptionQueryTriggerEvent.hasActionEnabled(action)) {
                    return true;
                }
            }

        }

        return false;
    }

    /**
     * Valid needs a version above zero, at least one event with every event valid, a receiver
     * class, a schedule configuration that is absent or itself valid, and a threshold of zero or
     * more. The checks run in that order and stop at the first failure.
     */
    public boolean isValid() {
        if (mConfigurationVersion <= 0) {

            return false;
        }

        if (mSubscriptionQueryTriggerEvents == null || mSubscriptionQueryTriggerEvents.isEmpty()) {
            return false;
        } else {
            Iterator<SubscriptionQueryTriggerEvent> iter = mSubscriptionQueryTriggerEvents.iterator();

            while (iter.hasNext()) {
                SubscriptionQueryTriggerEvent subscriptionQueryTriggerEvent = iter.next();

                if (subscriptionQueryTriggerEvent.isValid() == false) {
                    return false;
                }
            }
        }

        if (mSubscriptionQueryBroadcastReceiverClass == null) {
            return false;
        }

        if (mScheduleAlarmConfiguration != null && mScheduleAlarmConfiguration.isValid() == false) {
            return false;
        }

        if (mSubscriptionQueryThreshold >= 0) {
            return true;
        }

        return false;
    }

    public void setConfigurationVersion(int version) {
        mConfigurationVersion = version;
    }

    public void setScheduleAlarmConfiguration(SubscriptionQueryScheduleConfiguration scheduleAlarmConfiguration) {
        mScheduleAlarmConfiguration = scheduleAlarmConfiguration;
    }

    public void setSubscriptionQueryBroadcastReceiverClass(Class<?> broadcastReceiverClass) {
        mSubscriptionQueryBroadcastReceiverClass = broadcastReceiverClass;
    }

    public void setSubscriptionQueryThreshold(int threshold) {
        mSubscriptionQueryThreshold = threshold;
    }

    public void setSubscriptionQueryTriggerEvents(ArrayList<SubscriptionQueryTriggerEvent> subscriptionQueryTriggerEvents) {
        mSubscriptionQueryTriggerEvents = subscriptionQueryTriggerEvents;
    }

    @Override
    public String toString() {
        // Gson cannot serialize Class objects by default, so the receiver class is written as its
        // name; Gson's defaults also skip static fields such as TAG.
        Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(Class.class, new JsonSerializer<Class<?>>() {
            @Override
            public JsonElement serialize(Class<?> src, Type typeOfSrc, JsonSerializationContext context) {
                return new JsonPrimitive(src.getName());
            }
        }).create();
        return gson.toJson(this);
    }
}
