package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.zenrivio.schedule.DailyTrigger;
import com.zenrivio.schedule.IntervalTrigger;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.schedule.ScheduleReminder;
import com.zenrivio.schedule.ScheduleTrigger;
import com.zenrivio.schedule.StrictRandomTime;
import com.zenrivio.schedule.TimedTrigger;
import com.zenrivio.schedule.WeeklyTrigger;

/**
 * The helper class to offer a flexible way to schedule a trigger automatically day by day
 */
public class Scheduler implements Storage.Listener, CapabilityEnable, Configurable {

    private Context mContext;
    private ScheduleTrigger mTrigger;
    private ScheduleReminder mReminder;
    private ScheduleConfig mConfig;
    final private ScheduleConfig mDefaultConfig;

    private boolean mStarted;

    // the flag to determine where the whole scheduler should be stopped or not
    private boolean mEnabled;
    private String mStorage;
    private String mUri;

    /**
     * Loads the configuration at once, then follows its storage. Construction never starts
     * scheduling: mEnabled stays false until setEnabled(true).
     */
    public Scheduler(Context context, String storage, ScheduleConfig defaultConfig,
            String uri, ScheduleReminder reminder) {
        mStorage = storage;
        mDefaultConfig = defaultConfig;
        mUri = uri;
        mReminder = reminder;
        mContext = context.getApplicationContext();

        // get the corresponding configure object and monitor its change thereafter
        StorageManager sm = new StorageManager(mContext);
        Storage cfg = sm.getStorage(mStorage);
        config(cfg);

        // listen to the change of configuration
        cfg.registerOnStorageChangeListener(this);
    }

    /**
     * awaitTime is scaled by 1000, so it is taken as seconds into the day. Interval 0 gives a
     * daily trigger, 1 a weekly one on a random weekday; any other value yields null, and start()
     * then registers nothing.
     */
    private IntervalTrigger createRandomTrigger() {
        // randomly generate an await time today
        long awaitTime = StrictRandomTime.getRandomTimeInDay(mConfig.startHour, mConfig.randomRange);
        TimedTrigger trigger;
        if (mConfig.interval == 0) {
            // every day
            trigger = new DailyTrigger(1, awaitTime * 1000);
        } else if (mConfig.interval == 1) {
            // every week
            int week = StrictRandomTime.getRandomWeekDay();
            trigger = new WeeklyTrigger(1, week, awaitTime * 1000);
        } else {
            trigger = null;
        }
        return trigger;
    }

    /**
     * Each call draws a fresh random time; the new trigger reaches the schedule manager only on
     * the next start().
     */
    private void setConfig(ScheduleConfig config) {
        // cache and generated according to configuration
        mConfig = config;
        mTrigger = createRandomTrigger();
    }

    /**
     * Set the scheduler to enable status. If {@link #setEnabled} has not been set to true,
     * or the configuration has not been enabled, nothing is going to happen.
     * @param enabled whether the scheduler should be started
     */
    private void setStarted(boolean enabled) {
        synchronized(this) {
            // A repeated value does nothing; starting also needs mEnabled, otherwise the URI is
            // deleted.
            if (mStarted != enabled) {
                if (enabled && mEnabled) {
                    start();
                    mStarted = enabled;
                } else {
                    stop();
                    mStarted = enabled;
                }
            }
        }
    }

    /**
     * Start the scheduler immediately
     */
    private void start() {
        if(mTrigger != null) {
            ScheduleManagerDelegate scheduleMgr = new ScheduleManagerDelegate(mContext);
            scheduleMgr.set(mUri, mTrigger, mReminder);
        }
    }

    /**
     * Stop the scheduler immediately to ignore the registered trigger
     */
    private void stop() {
        ScheduleManagerDelegate scheduleMgr = new ScheduleManagerDelegate(mContext);
        scheduleMgr.delete(mUri);
    }

    /**
     * Keys missing from storage fall back to the defaults given at construction; the enabled flag
     * read here starts or stops nothing by itself.
     */
    @Override
    public void config(Storage storage) {
        int interval = storage.getInt("interval", mDefaultConfig.interval);
        int startHour = storage.getInt("start_hour", mDefaultConfig.startHour);
        int range = storage.getInt("random_range", mDefaultConfig.randomRange);
        boolean enabled = storage.getBoolean("enabled", mDefaultConfig.enabled);
        setConfig(new ScheduleConfig(interval, startHour, range, enabled));
    }

    @Override
    public boolean isEnabled() {
        synchronized(this) {
            return mEnabled && mStarted;
        }
    }

    @Override
    public void onStorageChanged(Storage storage, String key) {
        // Schedule keys reload the config and draw a new time; "enabled" starts or stops the
        // schedule. Other keys, such as addr or key, are ignored.
        if (storage != null && !TextUtils.isEmpty(key)) {
            if ("interval".equals(key) ||
                    "random_range".equals(key) ||
                    "start_hour".equals(key)) {
                // reload configuration of scheduler
                config(storage);
            } else if("enabled".equals(key)) {
                // Keeps the flag update and start/stop atomic with setEnabled; setStarted locks
                // this again, which Java monitors allow.
                synchronized(this) {
                    mConfig.enabled = storage.getBoolean("enabled",
                            mDefaultConfig.enabled);
                    setStarted(mConfig.enabled);
                }
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Both this switch and the stored enabled flag must be true to register the trigger;
        // clearing either deletes it.
        synchronized(this) {
            if (mEnabled != enabled) {
                mEnabled = enabled;
                if (enabled && mConfig.enabled) {
                    start();
                    mStarted = true;
                } else {
                    stop();
                    mStarted = false;
                }
            }
        }
    }
}
