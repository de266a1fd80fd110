/*
 * Persists the subscription-query settings and the cached subscription in one named key-value
 * store, and reads them back as typed values. Each accessor opens the store afresh through a
 * StorageManager under STORAGE_NAME and reads one key with a default; each write goes through a
 * transaction that is committed before the method returns. Timestamps are kept as strings in
 * STORAGE_DATE_FORMAT, and structured values as JSON decoded with Gson or org.json.
 * getSubscriptionQueryStrategy gathers five of the stored values into one strategy object.
 * saveSubscriptionToCache stores a subscription together with the time it was saved, which
 * getSubscriptionQueryExecutionTime later returns.
 */
package com.zenrivio.subscription;

import android.content.Context;

import com.google.gson.Gson;
import com.intel.android.log.Logger;
import com.intel.android.storage.SharedPreferencesStorage;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.zenrivio.subscription.scheduler.SubscriptionQueryScheduleConfiguration;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriptionQueryStorage extends SharedPreferencesStorage {
    public static final String STORAGE_NAME = "com.zenrivio.partner.subscription";
    /**
     * Second-resolution pattern: year, month and day, an underscore, then 24-hour hours, minutes
     * and seconds. It is parsed and formatted with Locale.US in the default time zone, so
     * milliseconds are lost on a round trip.
     */
    private static final String STORAGE_DATE_FORMAT = "yyyyMMdd_HHmmss";
    /**
     * Keys under which each value lives in the store; the five accepted by
     * isSubscriptionQueryStrategyConfigurationKey are exactly the ones
     * getSubscriptionQueryStrategy reads.
     */
    private static final String CURRENT_SUBSCRIPTION = "current_subscription";
    private static final String SUBSCRIPTION_QUERY_MODE = "subscription_query_mode";
    private static final String SUBSCRIPTION_QUERY_THRESHOLD = "subscription_query_threshold";
    private static final String SUBSCRIPTION_SCHEDULER_CONFIGURATION = "scheduler_configuration";
    private static final String SUBSCRIPTION_BROADCAST_RECEIVER_CLASS = "broadcast_receiver_class";
    private static final String SUBSCRIPTION_LAST_EXECUTION_TIME = "subscription_last_execution_time";
    private static final String SUBSCRIPTION_NEXT_SCHEDULE_TIME = "subscription_next_schedule_time";
    private static final String SUBSCRIPTION_CONFIGURATION_VERSION = "configuration_version";
    private static final String SUBSCRIPTION_TRIGGER_EVENTS = "trigger_events";
    private static final String TAG = SubscriptionManagerImpl.getTag(SubscriptionQueryStorage.class);
    /**
     * The application context, kept so this object holds no Activity; every read and write builds
     * its StorageManager from it.
     */
    private Context mContext;

    public SubscriptionQueryStorage(Context context) {
        super(context, STORAGE_NAME);
        mContext = context.getApplicationContext();
    }

    /**
     * Returns null for a null class, a null or empty string, or a ClassCastException while
     * decoding; other Gson exceptions reach the caller.
     */
    private <T> T fromJson(String jsonString, Class<T> clazz) {
        T object = null;
        if (clazz != null && jsonString != null && !jsonString.isEmpty()) {
            Gson gson = new Gson();
            try {
                object = gson.fromJson(jsonString, clazz);
                if (Logger.isLoggable(TAG, 3)) {
                    Logger.debug(TAG, "From jason subscription->\n" + jsonString + "\n" + object.toString());
                }
            } catch (ClassCastException e) {
                if (Logger.isLoggable(TAG, 6)) {
                    Logger.error(TAG, "Exception:" + e.toString());
                }
            }
        }

        return object;
    }

    private String getCurrentSubscription() {
        Storage storage = (Storage) new StorageManager(mContext).getStorage(STORAGE_NAME);

        // An empty string means nothing is cached, which fromJson turns into null.
        return storage.getString(CURRENT_SUBSCRIPTION, "");
    }

    /**
     * Overwrites the cached subscription JSON; only saveSubscriptionToCache calls it.
     */
    private void setCurrentSubscription(String subscriptionJsonString) {
        Storage storage = (Storage) new StorageManager(mContext).getStorage(STORAGE_NAME);
        Storage.Editor trans = storage.transaction();

        trans.putString(CURRENT_SUBSCRIPTION, subscriptionJsonString);
        trans.commit();
    }

    public int getConfigurationVersion() {
        Storage storage = (Storage) new StorageManager(mContext).getStorage(STORAGE_NAME);

        // Returns -1 when no version was ever stored, which SubscriptionQueryStrategy.isValid
        // rejects because it needs a version above zero.
        return storage.getInt(SUBSCRIPTION_CONFIGURATION_VERSION, -1);
    }

    /**
     * Expects a JSON object whose events array holds one trigger object per element; each element
     * is turned back into text and decoded with Gson. The default "[]" and an empty string skip
     * parsing and give an empty list.
     */
    public ArrayList<SubscriptionQueryTriggerEvent> getEnabledTriggers() {
        ArrayList<SubscriptionQueryTriggerEvent> list = new ArrayList<SubscriptionQueryTriggerEvent>();

        try {
            Logger.debug(TAG, "getEnabledTriggers()");
            Storage storage = (Storage) new StorageManager(mContext).getStorage(STORAGE_NAME);
            String jsonString = storage.getString(SUBSCRIPTION_TRIGGER_EVENTS, "[]");
            Logger.debug(TAG, "jsonString: " + jsonString);
            if (jsonString != null && !jsonString.isEmpty() && !jsonString.equals("[]")) {
                JSONObject jobj = new JSONObject(jsonString);
                JSONArray array = jobj.getJSONArray("events");
                Logger.debug(TAG, "JSONArray array: " + array);
                if (array != null) {
                    Logger.debug(TAG, "JSONArray array length: " + array.length());
                    for (int i = 0; i < array.length(); i++) {
                        Gson gson = new Gson();
                        Logger.debug(TAG, "array.getString(i): " + array.getString(i));
                        SubscriptionQueryTriggerEvent stErObj = gson.fromJson(array.getString(i),
                                SubscriptionQueryTriggerEvent.class);
                        list.add(stErObj);
                    }
                }
            }
        } catch (Exception e) {
            // Failures such as a missing events key or malformed JSON are only logged. Events
            // decoded before the failure stay in the returned list, so a bad third element still
            // leaves the first two.
            Logger.debug(TAG, "Exception e: " + e.getMessage());
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Returns null when nothing is stored. A stored value that Gson decodes to null, such as the
     * JSON literal null, raises IllegalArgumentException, and malformed JSON raises Gson's own
     * exception.
     */
    public SubscriptionQueryScheduleConfiguration getScheduleAlarmConfiguration() {
        Storage storage = (Storage) new StorageManager(mContext).getStorage(STORAGE_NAME);
        String jsonString = storage.getString(SUBSCRIPTION_SCHEDULER_CONFIGURATION, "");
        SubscriptionQueryScheduleConfiguration alarmConfig = null;

        if (jsonString != null && !jsonString.isEmpty() && !jsonString.equals("")) {
            Gson gson = new Gson();
            alarmConfig = gson.fromJson(jsonString, SubscriptionQueryScheduleConfiguration.class);

            if (alarmConfig == null) {
                throw new IllegalArgumentException("Invalid alarm configuration");
            }
        }

        return alarmConfig;
    }

    /**
     * Returns the next scheduled query time, or null when none is stored; throws ParseException if
     * the stored text does not match STORAGE_DATE_FORMAT.
     */
    public Date getScheduledSubscriptionQuery() throws ParseException {
        Date scheduleDateTime = null;

        Storage storage = (Storage) new StorageManager(mContext).getStorage(STORAGE_NAME);
        String scheduleDateTimeString = storage.getString(SUBSCRIPTION_NEXT_SCHEDULE_TIME, "");

        if (scheduleDateTimeString != null && !scheduleDateTimeString.isEmpty()) {
            SimpleDateFormat format = new SimpleDateFormat(STORAGE_DATE_FORMAT, Locale.US);
            scheduleDateTime = format.parse(scheduleDateTimeString);
        }

        return scheduleDateTime;
    }

    /**
     * Resolves the stored fully qualified name with Class.forName. Returns null when no name is
     * stored; a class that cannot be found becomes a ConfigurationException that names it.
     */
    public Class<?> getSubscriptionBroadcastReceiverClass() throws ConfigurationException {
        Storage storage = (Storage) new StorageManager(mContext).getStorage(STORAGE_NAME);
        String className = storage.getString(SUBSCRIPTION_BROADCAST_RECEIVER_CLASS, "");

        Class<?> cls = null;

        // Get a Class object represented by the class name
        if (className != null && !className.isEmpty()) {

            try {
                cls = Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw new ConfigurationException(TAG, "Invalid class configured for broadcast receiver : " + className);
            }
        }

        return cls;
    }

    /**
     * Returns the time the last subscription was saved, as written by saveSubscriptionToCache:
     * null if none is stored, ParseException on unparseable text.
     */
    public Date getSubscriptionQueryExecutionTime() throws ParseException {
        Date exectionTime = null;

        Storage storage = (Storage) new StorageManager(mContext).getStorage(STORAGE_NAME);
        String executionTimeString = storage.getString(SUBSCRIPTION_LAST_EXECUTION_TIME, "");

        if (executionTimeString != null && !executionTimeString.isEmpty()) {
            SimpleDateFormat format = new SimpleDateFormat(STORAGE_DATE_FORMAT, Locale.US);
            exectionTime = format.parse(executionTimeString);
        }

        return exectionTime;
    }

    /**
     * Falls back to the name of NO_BYPASS when no mode is stored; SubscriptionQueryMode.fromName
     * maps the string to the enum.
     */
    public SubscriptionQueryMode getSubscriptionQueryMode() {
        Storage storage = (Storage) new StorageManager(mContext).getStorage(STORAGE_NAME);
        SubscriptionQueryMode modeValue = SubscriptionQueryMode.fromName(storage.getString(SUBSCRIPTION_QUERY_MODE,
                SubscriptionQueryMode.NO_BYPASS.name()));

        return modeValue;
    }

    /**
     * The query mode is not part of the strategy. A bad receiver class or schedule configuration
     * throws, so no partial strategy is returned. Missing keys leave the version and threshold at
     * -1, the receiver class null and the events empty, and each of these fails isValid.
     */
    public SubscriptionQueryStrategy getSubscriptionQueryStrategy() throws ConfigurationException {
        SubscriptionQueryStrategy subscriptionQueryStrategy = new SubscriptionQueryStrategy();
        subscriptionQueryStrategy.setConfigurationVersion(getConfigurationVersion());
        subscriptionQueryStrategy.setSubscriptionQueryBroadcastReceiverClass(getSubscriptionBroadcastReceiverClass());
        subscriptionQueryStrategy.setSubscriptionQueryTriggerEvents(getEnabledTriggers());
        subscriptionQueryStrategy.setScheduleAlarmConfiguration(getScheduleAlarmConfiguration());
        subscriptionQueryStrategy.setSubscriptionQueryThreshold(getSubscriptionQueryThreshold());

        return subscriptionQueryStrategy;
    }

    public int getSubscriptionQueryThreshold() {
        Storage storage = (Storage) new StorageManager(mContext).getStorage(STORAGE_NAME);

        // The threshold is in minutes; -1 when unset, which the strategy's isValid rejects.
        return storage.getInt(SUBSCRIPTION_QUERY_THRESHOLD, -1);
    }

    /**
     * Only the scheduler configuration key matches; key must be non-null because equals is called
     * on it.
     */
    public boolean isSubscriptionQuerySchedulerKey(String key) {
        if (key.equals(SUBSCRIPTION_SCHEDULER_CONFIGURATION)) {
            return true;
        }

        return false;
    }

    /**
     * True for the five keys behind getSubscriptionQueryStrategy; the mode, the cached
     * subscription and both timestamps give false.
     */
    public boolean isSubscriptionQueryStrategyConfigurationKey(String key) {
        if (key.equals(SUBSCRIPTION_TRIGGER_EVENTS) || key.equals(SUBSCRIPTION_BROADCAST_RECEIVER_CLASS)
                || key.equals(SUBSCRIPTION_SCHEDULER_CONFIGURATION) || key.equals(SUBSCRIPTION_CONFIGURATION_VERSION)
                || key.equals(SUBSCRIPTION_QUERY_THRESHOLD)) {
            return true;
        }

        return false;
    }

    /**
     * Decodes the cached JSON into clazz and flags the result as cached; returns null when nothing
     * is stored.
     */
    public <T extends SubscriptionBase<?, ?>> T readSubscriptionFromCache(Class<T> clazz) {
        String subscriptionJson = getCurrentSubscription();
        T returnSubscription = fromJson(subscriptionJson, clazz);
        if (returnSubscription != null) {
            returnSubscription.setIsCached(true);
        }

        return returnSubscription;
    }

    /**
     * Null is ignored. Otherwise the subscription's JSON replaces the cache, and the current time
     * becomes the last execution time, in two separate commits.
     */
    public <T extends SubscriptionBase<?, ?>> void saveSubscriptionToCache(T subscription) {
        if (subscription != null) {
            if (Logger.isLoggable(TAG, 3)) {
                Logger.debug(TAG, "Start Saving Subscription");
            }
            Gson gson = new Gson();
            String subscriptionJson = gson.toJson(subscription);
            setCurrentSubscription(subscriptionJson);
            setSubscriptionQueryExecutionTime(new Date());
            if (Logger.isLoggable(TAG, 3)) {
                Logger.debug(TAG, "End Saving Subscription");
            }
        }
    }

    /**
     * Stored truncated to whole seconds, so getScheduledSubscriptionQuery gives it back without
     * milliseconds.
     */
    public void setScheduledSubscriptionQuery(Date scheduleDateTime) {
        Storage storage = (Storage) new StorageManager(mContext).getStorage(STORAGE_NAME);
        SimpleDateFormat format = new SimpleDateFormat(STORAGE_DATE_FORMAT, Locale.US);
        Storage.Editor trans = storage.transaction();

        trans.putString(SUBSCRIPTION_NEXT_SCHEDULE_TIME, format.format(scheduleDateTime));
        trans.commit();
    }

    /**
     * Uses the same second-resolution format as the schedule time, so both parse back the same
     * way.
     */
    public void setSubscriptionQueryExecutionTime(Date executionDateTime) {
        Storage storage = (Storage) new StorageManager(mContext).getStorage(STORAGE_NAME);
        SimpleDateFormat format = new SimpleDateFormat(STORAGE_DATE_FORMAT, Locale.US);
        Storage.Editor trans = storage.transaction();

        trans.putString(SUBSCRIPTION_LAST_EXECUTION_TIME, format.format(executionDateTime));
        trans.commit();
    }
}
