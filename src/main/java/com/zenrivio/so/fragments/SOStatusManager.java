/*
 * Combines battery, memory and storage readings into one colored summary line and a risk level,
 * and publishes changes to java.util.Observable observers. The single instance is driven by
 * callbacks: battery remaining-time and low-battery events, license changes and memory updates
 * each call refreshStatus. refreshStatus rereads the enabled features, rebuilds the summary and
 * notifies observers only when the text or level differs. When the battery turns low, and when it
 * recovers, a notification is pushed to or dismissed from a paired wearable. start and stop are
 * reference counted, so listeners are registered on the first start and removed only when every
 * start has a matching stop.
 */
package com.zenrivio.so.fragments;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.wearable.PutDataMapRequest;
import com.intel.android.log.Logger;
import com.zenrivio.batteryadvisor.storage.BaConfigSettings;
import com.zenrivio.batteryadvisor.utils.TimeFormatter;
import com.zenrivio.cleaner.memory.ProcessKiller;
import com.zenrivio.license.FeaturesUri;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.mc.data.MCSettings;
import com.zenrivio.remaintimelib.BatteryRemainTime;
import com.zenrivio.remaintimelib.listener.BatteryLowListener;
import com.zenrivio.remaintimelib.listener.RemainingTimeListener;
import com.zenrivio.resources.R;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.sc.StorageCleanManager;
import com.zenrivio.sc.utils.InternalStorageUsage;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.StateManager;
import com.lorberia.sync.WearSyncManager;

import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

public class SOStatusManager extends Observable implements ProcessKiller.MemUpdateListener, LicenseObserver, BatteryLowListener, RemainingTimeListener{
    private static final String TAG = "SOStatusManager";
    /**
     * Volatile so that the double-checked locking in getInstance sees a fully constructed instance
     * from any thread.
     */
    private static volatile SOStatusManager sInstance = null;
    private Context mContext;
    /**
     * Lock held while the charging state changes and while getStatus copies mStatus.
     */
    private Object OBJ_SYNC_BO = new Object();
    /**
     * Last used-memory percentage read from ProcessKiller; -1 until the first read in start or
     * refreshStatus.
     */
    private int mMemUsage = -1;
    private SOStatus mStatus;
    /**
     * 1 * 60 * 1000 = 60000 ms, so the memory timer first fires one minute after start and then
     * once every minute.
     */
    private static final long POLLING_INTERVAL = 1 * 60 * 1000;
    private Timer mTimer;
    /**
     * Number of start calls minus stop calls; listeners stay registered while it is above zero.
     */
    private int mStartCount = 0;
    private boolean mStarted = false;
    /**
     * True while a dismiss is still owed: it is set when the battery turns low and cleared once
     * the dismiss is sent. It starts true, so the first non-low discharging refresh also sends a
     * dismiss.
     */
    private boolean mOptimized = true;
    private boolean mSettings = false;

    private static final int STATUS_CHARGING = 1;
    private static final int STATUS_DISCHARGING = 2;
    private static final int STATUS_FULLCHARGED = 3;

    /**
     * Starts as discharging, so before any charging callback the remaining time decides the
     * battery message.
     */
    private int mBatteryStatus = STATUS_DISCHARGING;

    public static class SOStatus {
        String summary = "";
        RiskLevel level = RiskLevel.Safe;

        public SOStatus() {
        }

        /**
         * Copy constructor that gives observers and callers a separate object, so they cannot
         * change the manager's own state.
         */
        public SOStatus(SOStatus status) {
            summary = status.summary;
            level = status.level;
        }
    }

    /**
     * Constructor
     * @param context The context
     */
    private SOStatusManager(Context context) {
        // Keeps the application context so the long-lived singleton does not hold on to an
        // activity.
        mContext = context.getApplicationContext();
        mStatus = new SOStatus();
    }

    /**
     * Return the Battery information
     */
    private String getBatteryTime() {
        BatteryRemainTime batteryRemainTime = BatteryRemainTime.getInstance(mContext);
        long batRemainTime = batteryRemainTime.getBatteryRemainingTime();

        TimeFormatter formatter = new TimeFormatter(0L);
        formatter.setTime(batRemainTime);

        String output = formatter.getDetailedTimeWithoutZero(mContext);
        // The localized hours-left label is placed directly before the formatted time; this string
        // becomes the wear notification content.
        return mContext.getString(R.string.so_ba_entry_hour_left) + output;
    }

    /**
     * Get the SOStatusManager instance
     * @param context The context
     * @return The SOStatusManager instance
     */
    public static SOStatusManager getInstance(Context context) {
        // The first check avoids locking once the instance exists; the second check, inside the
        // lock, stops two threads from both creating one. The context passed on later calls is
        // ignored.
        if (sInstance == null) {
            synchronized (SOStatusManager.class) {
                if (sInstance == null) {
                    sInstance = new SOStatusManager(context);
                }
            }
        }

        return sInstance;
    }

    /**
     *  Initialise notification
     */
    private void initialiseWearNotification() {

        mSettings = StateManager.getInstance(mContext).isLowBatteryNotificationEnabled();

        // Both the user setting and the component configuration must be on before a notification
        // is sent.
        if (mSettings && MSSComponentConfig.EBO.isEnabled(mContext)) {
            sendWearNotification();
        }

    }

    private boolean isEnabled(int featureId) {
        return new FeaturesUri(mContext, mContext.getString(featureId)).isEnable();
    }

    private void refreshStatus() {

        String message = "";

        // Each flag stays true when its feature is disabled, so a disabled feature never raises
        // the risk level.
        boolean bR0 = true, bR1 = true, bR2 = true;

        if (isEnabled(R.string.feature_bo)) {
            BatteryRemainTime batteryRemainTime = BatteryRemainTime.getInstance(mContext);
            long remainTime = batteryRemainTime.getBatteryRemainingTime();
            boolean isLow = batteryRemainTime.isBatteryLow();

            long threshold = BaConfigSettings.getBatteryLowThreshold(mContext);

            // Charging and fully charged come first: their messages apply even when the remaining
            // time is below the threshold.
            if (mBatteryStatus == STATUS_CHARGING) {
                message = mContext.getString(R.string.estimating_notification_text);
            } else if (mBatteryStatus == STATUS_FULLCHARGED) {
                message = mContext.getString(R.string.battery_fully_charged_desc);
            } else if (remainTime > 0 && remainTime <= threshold || isLow) {
                mOptimized = true;
                message = mContext.getString(R.string.charge_your_device);
                initialiseWearNotification();
                bR0 = false;
            } else {
                message = mContext.getString(R.string.so_remind_optimized);
                // Sends the dismiss only on the first non-low refresh after a low state, not on
                // every refresh.
                if (mOptimized) {
                    sendWearDismissNotification();
                    mOptimized = false;
                }
            }
        }

        if (isEnabled(R.string.feature_mc)) {
            mMemUsage = ProcessKiller.getInstance(mContext).getUsedMemPercent();
            // Memory counts as a problem once the used percentage reaches the threshold, for
            // example 85 used against a threshold of 85.
            if (mMemUsage >= MCSettings.getMemoryLowThreshold(mContext)) {
                bR1 = false;
            }
        }

        if (isEnabled(R.string.feature_sc)) {
            // Converts usage to a free percentage: 70 percent used gives 30 free, which is a
            // problem when the free threshold is 30 or more.
            long freeStorage = 100 - InternalStorageUsage.getUsagePercentage(mContext);
            long freeThreshold = StorageCleanManager.getStorageLowThreshold(mContext);
            if (freeStorage <= freeThreshold) {
                bR2 = false;
            }
        }

        // The low-battery message is kept. Otherwise a memory or storage problem replaces the
        // battery message with the not-optimized reminder, even when the battery feature is off.
        if (bR0 && (!bR1 || !bR2)) {
            message = mContext.getString(R.string.so_remind_not_optimize);
        }

        RiskLevel level = RiskLevel.Safe;
        int color = R.color.text_safe;
        if (!bR1 || !bR0 || !bR2) {
            level = RiskLevel.Reminding;
            color = R.color.text_reminder;
        }

        String text = "";
        if (!TextUtils.isEmpty(message)) {
            int colorInt = mContext.getResources().getColor(color);
            // Masking with 0xFFFFFF drops the alpha byte so the color fits six hex digits; for
            // example, 0xFF33AA00 becomes 33AA00. The trailing space is kept as part of the stored
            // summary.
            text = String.format("<font color=\"#%06X\">%s</font> ",
                    0xFFFFFF & colorInt, message);
        } else {
            // With no message there is nothing to show, so the level is reset to Safe.
            level = RiskLevel.Safe;
        }
        // Observers are notified only when the text or level actually differs, and they receive a
        // copy. setChanged is required, or Observable would skip the notification.
        if (!text.equals(mStatus.summary) ||
                !mStatus.level.equals(level)) {
            mStatus.level = level;
            mStatus.summary = text;
            setChanged();
            notifyObservers(new SOStatus(mStatus));
        }
    }

    /**
     * Remove the notification on wear
     */
    private void sendWearDismissNotification() {

        WearSyncManager sync = WearSyncManager.getInstance();
        // Uses the same data path as sendWearNotification; action 7 is the value this class sends
        // to remove the notification.
        PutDataMapRequest notification = PutDataMapRequest.create("/notification/");
        notification.getDataMap().putInt("action", 7);

        sync.sendDataMap(mContext, notification);

    }

    /**
     * Initialise & send the notification on wear
     */
    private void sendWearNotification() {

        WearSyncManager sync = WearSyncManager.getInstance();
        PutDataMapRequest notification = PutDataMapRequest.create("/notification/");
        // Action 0 carries the formatted remaining battery time as its content.
        notification.getDataMap().putInt("action", 0 );
        notification.getDataMap().putString("content", getBatteryTime());

        sync.sendDataMap(mContext, notification);
        Logger.log(TAG, "sending Data");

    }

    /**
     * @return Current Status
     */
    public SOStatus getStatus() {
        synchronized (OBJ_SYNC_BO) {
            // Returns a copy so callers cannot alter the published state.
            return new SOStatus(mStatus);
        }
    }

    /* (non-Javadoc)
     * @see com.zenrivio.remaintimelib.listener.BatteryLowListener#onBatteryLowChanged(boolean)
     */
    @Override
    public void onBatteryLowChanged(boolean bLow) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.log(TAG, "onBatteryLowChanged = " + bLow);
        }
        // The low flag is not stored here; refreshStatus reads it again from BatteryRemainTime.
        refreshStatus();
    }

    /* (non-Javadoc)
     * @see com.zenrivio.remaintimelib.listener.RemainingTimeListener#onCharging(long, int)
     */
    @Override
    public void onCharging(long remainMilliSec, int pluggedType) {
        synchronized (OBJ_SYNC_BO) {
            // The remaining time and plug type passed in are not used; only the charging state is
            // recorded before the refresh.
            mBatteryStatus = STATUS_CHARGING;
            refreshStatus();
        }
    }

    /* (non-Javadoc)
     * @see com.zenrivio.remaintimelib.listener.RemainingTimeListener#onChargingCompleted()
     */
    @Override
    public void onChargingCompleted() {
        synchronized (OBJ_SYNC_BO) {
            mBatteryStatus = STATUS_FULLCHARGED;
            refreshStatus();
        }
    }

    /* (non-Javadoc)
     * @see com.zenrivio.remaintimelib.listener.RemainingTimeListener#onDischarging(long, int)
     */
    @Override
    public void onDischarging(long remainMilliSec, int percent) {
        synchronized (OBJ_SYNC_BO) {
            // The percent passed in is not used; refreshStatus reads the remaining time itself.
            mBatteryStatus = STATUS_DISCHARGING;
            refreshStatus();
        }
    }

    /* (non-Javadoc)
     * @see com.zenrivio.license.LicenseObserver#onLicenseChanged()
     */
    @Override
    public void onLicenseChanged() {
        // Feature availability can change with the license, and refreshStatus checks each feature
        // again.
        refreshStatus();
    }

    /* (non-Javadoc)
     * @see com.zenrivio.cleaner.memory.ProcessKiller.MemUpdateListener#onUsedMemoryUpdate()
     */
    @Override
    public void onUsedMemoryUpdate() {
        refreshStatus();
    }

    /*
     * Registers the listeners on the first start only.
     */
    public synchronized void start() {
        // Counted before the started check, so each call must be balanced by one stop.
        mStartCount++;
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.log(TAG, "mStartCount =  " + mStartCount);
        }

        if (mStarted) return;

        mStarted = true;

        LicenseManagerDelegate licMgr = new LicenseManagerDelegate(mContext);
        licMgr.registerLicenseObserver(this);

        // Features are checked once here; listeners for a feature that is disabled at this point
        // are not added.
        if (isEnabled(R.string.feature_bo)) {
            BatteryRemainTime batteryRemainTime = BatteryRemainTime.getInstance(mContext);
            batteryRemainTime.addRemainTimeListener(this);
            batteryRemainTime.addBatteryLowListener(this);
        }

        if (isEnabled(R.string.feature_mc)) {
            mMemUsage = ProcessKiller.getInstance(mContext).getUsedMemPercent();
            ProcessKiller.getInstance(mContext).regMemUpdateListener(this);

            mTimer = new Timer("Mem check timer");

            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    mMemUsage = ProcessKiller.getInstance(mContext).getUsedMemPercent();
                }
            };

            // The task only stores the new percentage; the status is rebuilt on the next callback
            // that calls refreshStatus.
            mTimer.schedule(task, POLLING_INTERVAL, POLLING_INTERVAL);
        }

        refreshStatus();

        Logger.log(TAG, "Started ");
    }

    /*
     * Unregisters the listeners once every start has been matched by a stop.
     */
    public synchronized void stop() {
        mStartCount--;
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.log(TAG, "mStartCount =  " + mStartCount);
        }

        // Nothing is torn down until the count drops to zero. For example, after two starts the
        // first stop returns here and the second one unregisters.
        if (!mStarted || mStartCount > 0) return;

        mStarted = false;

        LicenseManagerDelegate licMgr = new LicenseManagerDelegate(mContext);
        licMgr.unregisterLicenseObserver(this);

        // Removed whether or not the battery feature was enabled when the manager started.
        BatteryRemainTime.getInstance(mContext).removeRemainTimeListener(this);
        BatteryRemainTime.getInstance(mContext).removeBatteryLowListener(this);

        if (mTimer != null) {
            // Cancelling stops the polling thread; the field is cleared so a later start creates a
            // new timer.
            mTimer.cancel();
            mTimer = null;
        }

        ProcessKiller.getInstance(mContext).unregMemUpdateListener(this);

        Logger.log(TAG, "Stopped ");
    }
}
