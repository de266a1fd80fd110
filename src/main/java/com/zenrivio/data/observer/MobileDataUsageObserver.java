/*
 * Watches mobile data usage for the current billing cycle and shows or hides a tray notification
 * once usage passes a configured percentage of the monthly bandwidth. start() works out the cycle
 * dates, takes the stored cycle usage as a baseline, computes the limit, and registers for
 * configuration and usage events; stop() unregisters and zeroes the counters. Each usage event
 * adds to a running delta and queues a check on AsyncExecutor. An event named after the next
 * billing date, or a start_day change, queues a full cycle reset instead. A persisted flag in
 * DMConfigSettings stops the notification from being shown again while usage stays over the limit.
 */
package com.zenrivio.data.observer;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.zenrivio.data.manager.MobileDataMgr;
import com.zenrivio.data.sdk.DataUsageChangeListener;
import com.zenrivio.data.sdk.DateFormat;
import com.zenrivio.data.sdk.DmUtils;
import com.zenrivio.data.sdk.MonitorEventProcessor;
import com.zenrivio.data.storage.DMConfigSettings;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.notificationtray.Notification;
import com.zenrivio.notificationtray.NotificationDefaultContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;

import java.sql.Date;
import java.util.Calendar;
import java.util.Locale;

public class MobileDataUsageObserver implements Storage.Listener,
        DataUsageChangeListener {
    private static final String TAG = "MobileDataUsageObserver";
    /**
     * Lock that guards the lazy creation of sInstance in getInstance.
     */
    private static Object SYNC_OB = new Object();
    private static MobileDataUsageObserver sInstance = null;
    private Context mContext = null;
    /**
     * Usage reported through onDataUsageChanged since the last start or reset; it is added to
     * mInitialUsage to get the cycle total.
     */
    private long mRealtimeUsage = 0;
    /**
     * Stored usage of the whole cycle, read from MobileDataMgr at start or reset.
     */
    private long mInitialUsage = 0;
    /**
     * -1 when no bandwidth or threshold is configured and 0 after stop; checkNotifyOrNot only
     * notifies while this is positive.
     */
    private long mNotifyLimit = 0;
    /**
     * Must be in the yyyy-MM-dd form that java.sql.Date.valueOf accepts, or nextBillingDate throws
     * IllegalArgumentException.
     */
    private String mBillingDate = "";
    private String mNextBillingDate = "";

    private Runnable mResetRunnable = new Runnable() {

        @Override
        public void run() {
            resetForNewCycle();
        }

    };

    private Runnable mCheckNotifyRunnable = new Runnable() {

        @Override
        public void run() {
            // Sleeps two seconds on the executor thread before checking; an interrupt is swallowed
            // and the check still runs.
            try {
                // short delay before checking the usage
                Thread.sleep(2 * 1000);
            } catch (Exception e) {
            }
           
            checkNotifyOrNot();
        }

    };

    private MobileDataUsageObserver(Context context) {
        // Keeps the application context, so the singleton does not hold on to the context that was
        // passed in.
        mContext = context.getApplicationContext();
    }

    /**
     * Reads start_day (default 1), turns it into the current cycle's start date, then sets the end
     * to one month later.
     */
    private void calculateBillingDate() {
        int startDay = DMConfigSettings.getInt(mContext, "start_day", 1);
        mBillingDate = DmUtils.getBillDate(startDay);
        mBillingDate = DmUtils.dateFormatChange(mBillingDate);
        mNextBillingDate = nextBillingDate(mBillingDate);
    }

    private long calculateNotifyLimit() {
        long monthlyBandwidth = DMConfigSettings.getLong(mContext,
                "monthly_bandwidth", -1);
        int notifyThreshold = DMConfigSettings.getInt(mContext,
                "notify_threshold", 0);
        if (monthlyBandwidth == -1 || notifyThreshold == 0) {
            return -1;
        }
        // Multiplies before dividing so integer division loses only the fraction: 1000000 with
        // threshold 80 gives 800000.
        return monthlyBandwidth * notifyThreshold / 100;
    }

    /**
     * Over the limit, notifies only if the flag is unset, then sets it. At or below the limit, or
     * with no limit, it hides the notification and clears the flag so the next crossing notifies
     * again.
     */
    private synchronized void checkNotifyOrNot() {
        long totalUsage = mInitialUsage + mRealtimeUsage;
        if (mNotifyLimit > 0 && totalUsage > mNotifyLimit) {
            if (!isNotified()) {
                showNotify();
                setNotifiedStatus();
            }
        } else {
            hideNotify();
            clearNotifiedStatus();
        }
    }
    
    /**
     * Returns null only when no instance exists yet and context is null; once created, any context
     * argument is ignored.
     */
    public static MobileDataUsageObserver getInstance(Context context) {
        synchronized (SYNC_OB) {
            if (sInstance == null) {
                if(context == null)
                    return null;
                
                sInstance = new MobileDataUsageObserver(context);
                Logger.i(TAG, "New MobileDataUsageObserver instance");
            }

            return sInstance;
        }
    }

    /**
     * Asks MobileDataMgr for the "Total" row between the current and next billing dates.
     */
    private long getTotalUsageOfCycle() {
        return MobileDataMgr.getInstance(mContext)
                .getUsageForApp("Total", mBillingDate,
                        mNextBillingDate).totalUsage;
    }

    private void hideNotify() {
        Logger.d(TAG, "hideNotify");
        NotificationTray tray = NotificationTray.getInstance(mContext);
        if (tray != null) {
            tray.cancel(mContext.getResources().getInteger(R.integer.dm_ntf_id_data_used));
        }
    }

    /**
     * Calendar.add clamps the day, so a start on the 31st followed by a 30-day month gives the
     * 30th.
     */
    private static String nextBillingDate(String billDate) {
        long dt = Date.valueOf(billDate).getTime();
        Calendar c = Calendar.getInstance(Locale.US);
        c.setTimeInMillis(dt);
        c.add(Calendar.MONTH, 1);
        return DateFormat.format("yyyy-MM-dd", c).toString();
    }

    /**
     * Recomputes the dates before re-reading usage, because the query uses them. It then drops the
     * old delta and notification state and checks against the new baseline. mNotifyLimit is not
     * recomputed here.
     */
    private synchronized void resetForNewCycle() {
        Logger.d(TAG, "resetForNewCycle");

        calculateBillingDate();

        mInitialUsage = getTotalUsageOfCycle();
        mRealtimeUsage = 0;
        
        hideNotify();
        clearNotifiedStatus();

        checkNotifyOrNot();
    }

    private void showNotify() {
        Logger.d(TAG, "showNotify");
        
        // Without the "dm" feature licensed, any shown notification is removed and nothing is
        // posted.
        if (!(new LicenseManagerDelegate(mContext).isFeatureEnabled("dm"))) {
            hideNotify();
            return;
        }

        String msg = mContext.getString(R.string.dm_notify_data_used,
                DMConfigSettings.getInt(mContext, "notify_threshold", 0));
        Notification n = new Notification();
        n.mId = mContext.getResources().getInteger(R.integer.dm_ntf_id_data_used);
        n.mPriority = mContext.getResources().getInteger(R.integer.dm_ntf_priority_data_used);
        n.mFlags = 1;
        n.mContent = new NotificationDefaultContent(R.drawable.dm_entry_icon,
                                                    mContext.getString(R.string.dm_notify_title),
                                                    msg);
        NotificationTray.getInstance(mContext).notify(n);
        
        int tkrPriority = ConfigManager.getInstance(mContext).
                getIntegerConfig(ConfigManager.Configuration.MIN_TICKER_PRIORITY_NOTIFICATION_LEVEL) + 1;
        NotificationTray.getInstance(mContext).notify(tkrPriority, msg);
    }
    
    public void clearNotifiedStatus() {
        DMConfigSettings.setBoolean(mContext, "data_used_notify",
                false);
    }

    public boolean isNotified() {
        return DMConfigSettings.getBoolean(mContext, "data_used_notify",
                false);
    }

    @Override
    public synchronized void onDataUsageChanged(String packageName, long mobileUsage) {
        Logger.d(TAG, "onDataUsageChanged");
        if (packageName.equalsIgnoreCase(mNextBillingDate)) {
            AsyncExecutor.execute(mResetRunnable);
        } else {
            mRealtimeUsage += mobileUsage;
            AsyncExecutor.execute(mCheckNotifyRunnable);
        }
    }

    /**
     * Interface for monitor the configuration change.
     */
    @Override
    public void onStorageChanged(Storage storage, String key) {

        if (null == storage || TextUtils.isEmpty(key)) {
            return;
        }

        Logger.d(TAG, "configuration changed: " + key);

        if (key.equals("monthly_bandwidth")
                || key.equals("notify_threshold")) {
            // Clearing the flag lets the new limit trigger a fresh notification when usage is
            // already above it.
            clearNotifiedStatus();
            
            mNotifyLimit = calculateNotifyLimit();
            AsyncExecutor.execute(mCheckNotifyRunnable);
        } else if (key.equals("start_day")) {
            AsyncExecutor.execute(mResetRunnable);
        }
    }

    public void setNotifiedStatus() {
        DMConfigSettings.setBoolean(mContext, "data_used_notify", true);
    }

    /**
     * Dates must be set before the usage query, and the state is seeded before the listeners are
     * registered, so the first events add to a valid baseline.
     */
    public void start() {
        calculateBillingDate();
        
        mInitialUsage = getTotalUsageOfCycle();
        mRealtimeUsage = 0;

        mNotifyLimit = calculateNotifyLimit();
        
        DMConfigSettings.registerConfigListener(mContext, this);
        MonitorEventProcessor.getInstance(mContext)
                .registerDataUsageChangeListener(this);

        AsyncExecutor.execute(mCheckNotifyRunnable);
    }

    /**
     * Leaves any shown notification and the persisted flag as they are.
     */
    public void stop() {
        DMConfigSettings.unregisterConfigListener(mContext, this);
        MonitorEventProcessor.getInstance(mContext)
                .unregisterDataUsageChangeListener(this);

        mRealtimeUsage = 0;
        mInitialUsage = 0;
        mNotifyLimit = 0;
    }
}
