/*
 * Runs a cycle of two scheduled tasks while the screen is off, driven by a screen-state observer
 * that startSyncData installs. When the screen goes off, it records the network state once and
 * registers the sync task. When that task fires, SyncDataReminder cancels it and calls
 * setupDataSchedule, which changes the wifi and data devices according to the saved state and
 * registers the data task. When the data task fires, DataScheduleReminder restores the devices and
 * registers the sync task again. When the screen comes on, both tasks are cancelled and the saved
 * state is cleared. The flags record which task is live, so cancel calls are skipped when nothing
 * is registered.
 */
package com.zenrivio.batteryadvisor.networkschedule;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.batteryadvisor.newdevice.Device;
import com.zenrivio.batteryadvisor.newdevice.DeviceManager;
import com.zenrivio.batteryadvisor.storage.BaConfigSettings;
import com.zenrivio.monitor.ScreenStateMonitor;
import com.zenrivio.schedule.PausedTrigger;
import com.zenrivio.schedule.ScheduleManager;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.schedule.ScheduleReminder;

/**
 * The main control class of the scheduler control.
 *
 */
public class SyncDataManager {
    private static final String TAG = "SyncDataManager";
    
    /**
     * Set only by startSyncData and cleared only by stopSyncData. It makes stopSyncData do nothing
     * unless the observer was added.
     */
    private boolean isScreenStateMonitorOn = false;
    public boolean isStarted() {
        return isScreenStateMonitorOn;
    }
    
    /**
     * Network state saved when the screen turned off. It stays UNKNOWED_NETWORK until
     * saveNetworkState fills it in. Device changes and restores are chosen from this value, not
     * from the live network.
     */
    private int network_state = NetworkState.UNKNOWED_NETWORK;
    
    private static SyncDataManager mInstance; /*!< Singleton instance. */
    
    private Context mContext; /*!< Current context. */
    private boolean mIsSyncDataScheduleOn = false; /*!< Schedule on flag. */
    private boolean mIsDataScheduleOn = false; /*!< Network close schedule flag. */
    
    /**
     * Lazily creates one shared instance. synchronized keeps two first callers from each building
     * one. The context passed on later calls is ignored.
     */
    public static synchronized SyncDataManager getInstance(Context appCtx) { /*!< The SyncDataManager instance entrence.*/
        if (mInstance == null) {
            mInstance = new SyncDataManager(appCtx);
        }
        return mInstance;
    }
    
    private SyncDataManager(Context appCtx) {
        // Keeps the application context, so the singleton holds no activity.
        mContext = appCtx.getApplicationContext();
    }
    
    /**
     * The flag is set even when the saved state is neither wifi nor mobile and nothing is
     * registered. A later cancelDataSchedule then only re-registers a paused task and restores
     * nothing.
     */
    public void setupDataSchedule() {
        Logger.d(TAG, "----badebug----setupDataSchedule");
        closeNetworkAndRegisterDataSchedule();
        mIsDataScheduleOn = true; /*!< Open this schedule. */
    }
    
    /**
     * Restores the devices only when the data task is marked live, so calling this twice restores
     * once.
     */
    public void cancelDataSchedule() {
        if(mIsDataScheduleOn) {
            Logger.d(TAG, "----badebug----cancelDataSchedule");
            unregisterDataSchedule();
            smartRestoreNetworkState();
            mIsDataScheduleOn = false;
        }
    }
    
    protected void setupSyncData() {
        // A threshold of Integer.MAX_VALUE makes this return without scheduling, so no sync cycle
        // starts.
        if (BaConfigSettings.getSyncDataThreshold(mContext) == Integer.MAX_VALUE) {
            return;
        }
        
        // Checks both the live state and the saved state. The saved state lets the cycle resume
        // after devices were changed, even if the live check no longer reports a connection. If
        // neither is connected, nothing is scheduled and the flag is left as it was.
        if (NetworkState.getState(mContext) == NetworkState.WIFI_CONNECT
                || NetworkState.getState(mContext) == NetworkState.MOBILE_CONNECT
                || network_state == NetworkState.WIFI_CONNECT
                || network_state == NetworkState.MOBILE_CONNECT) {
            // On the first call it registers the task. If the task is already marked live, it
            // unregisters and registers again, which restarts the trigger timing.
            if (mIsSyncDataScheduleOn == false) {
                /*!< Schedule the timer */
                registerSyncDataSchedule();
                mIsSyncDataScheduleOn = true;
                Logger.d(TAG, "----badebug----setupSyncData");
            } else {
                /*
                 * Restart the already running schedule.
                 */
                unregisterSyncDataSchedule();
                registerSyncDataSchedule();
                Logger.d(TAG, "----badebug----setupSyncData");
            }
        }
    }

    /**
     * Cancels the sync task if it is live, then always cancels the data task. This ends the whole
     * cycle, whichever phase it was in.
     */
    protected void cancelSyncData() {
        
        /*!< Cancel the sync data schedule */
        if (mIsSyncDataScheduleOn == true) {
            unregisterSyncDataSchedule();
            mIsSyncDataScheduleOn = false;
            Logger.d(TAG, "----badebug----cancelSyncData");
        }
        
        /*!< Cancel the close network schedule */
        cancelDataSchedule();
    }
    
    /**
     * Only adds the observer. Nothing is scheduled until the screen turns off. Calling this again
     * without stopSyncData adds the same observer again.
     */
    public void startSyncData() {
        /*!< The data sync schedule will start. The result is controlled by the screen state monitor. */
        isScreenStateMonitorOn = true;
        ScreenStateMonitor.getInstance(mContext).addObserver(mScreenStateObserver);
        Logger.d(TAG, "----badebug----startSyncData----");
    }
    
    /**
     * Removes the observer before cancelling, so a screen change cannot set up a schedule again
     * once stopping has begun.
     */
    public void stopSyncData() {
        if (isScreenStateMonitorOn == true) {
            ScreenStateMonitor.getInstance(mContext).removeObserver(mScreenStateObserver);
            isScreenStateMonitorOn = false;
            cancelSyncData();
            Logger.d(TAG, "----badebug----stopSyncData----");
        }
    }
    
    /**
     * Screen on ends the cycle and forgets the saved state. Screen off saves the state and starts
     * the sync task.
     */
    private ScreenStateMonitor.OnScreenStateChangedObserver mScreenStateObserver = new ScreenStateMonitor.OnScreenStateChangedObserver() {
        @Override
        public void onScreenStateChanged(boolean screenOn) {
            if (screenOn) {
                cancelSyncData(); /*!< When the screen is on, cancel the schedule. */
                clearData();
            } else {
                // The state must be saved before setupSyncData, which reads network_state.
                saveNetworkState(); /*!< Save the existed network state. */
                setupSyncData(); /*!< Setup the syncronization. */
            }
        }
    };
    /**
     * Resetting to UNKNOWED_NETWORK lets the next screen-off period record a fresh state.
     */
    private void clearData() {
        network_state = NetworkState.UNKNOWED_NETWORK;
    }

    /**
     * Reads the live state only when nothing is saved yet. Later calls in the same screen-off
     * period keep the first value.
     */
    private void saveNetworkState() {
        if (network_state == NetworkState.UNKNOWED_NETWORK) {
            network_state = NetworkState.getState(mContext);
        }
        Logger.d(TAG, "----badebug----saveNetworkState----network_state=" + network_state);
    }

    /**
     * Applies state 1 to the devices chosen by the saved state. Any exception from a device is
     * only logged, so one failing device does not stop the others or break the caller.
     */
    private void smartRestoreNetworkState() {
        DeviceManager dm = DeviceManager.getInstance(mContext);
        Logger.d(TAG, "----badebug----smartRestoreNetworkState");

        if (network_state == NetworkState.WIFI_CONNECT) {
            try {
                dm.getDevice("wifi").setState(1);
            } catch (Exception ex) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "set wifi state error!", ex);
                }
            }
            Logger.d(TAG, "----badebug----smartRestoreNetworkState----wifi----WIFI_CONNECT");
        } else if (network_state == NetworkState.MOBILE_CONNECT) {
            try {
                dm.getDevice("wifi").setState(1);
            } catch (Exception ex) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "set wifi state error!", ex);
                }
            }
            try {
                dm.getDevice("data").setState(1);
            } catch (Exception ex) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "set data state error!", ex);
                }
            }
        }
    }
    
    /**
     * For a saved wifi state it applies the same state value to both the wifi and the data device.
     * For a saved mobile state it applies it to the data device only. In either case it then
     * registers the data task. For any other saved state it changes no device and registers
     * nothing.
     */
    private void closeNetworkAndRegisterDataSchedule() {
        DeviceManager dm = DeviceManager.getInstance(mContext);
        Logger.d(TAG, "----badebug----closeNetworkAndRegisterDataSchedule");
        if (network_state == NetworkState.WIFI_CONNECT) {
            Device deviceWifi = dm.getDevice("wifi");
            try {
                 deviceWifi.setState(65536);
            } catch (Exception ex) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "set wifi state error!", ex);
                }
            }
            
            Device deviceData = dm.getDevice("data");
            try {
                deviceData.setState(65536);
            } catch (Exception ex) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "set data state error!", ex);
                }
            }
            registerDataSchedule();
        }else if (network_state == NetworkState.MOBILE_CONNECT) {
            
            Device deviceData = dm.getDevice("data");
            try {
                deviceData.setState(65536);
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "set data state error!", e);
                }
            }
            registerDataSchedule();
        }
    }
    
    /**
     * Deletes an existing task with the same URI before setting the new one, so only one data task
     * exists under that URI.
     */
    private void registerDataSchedule() {
        ScheduleManager scm = new ScheduleManagerDelegate(mContext);
        
        if (scm.get(DataScheduleReminder.SCHEDULE_TASK_URI) != null) {
            scm.delete(DataScheduleReminder.SCHEDULE_TASK_URI);
        }
        Logger.d(TAG, "----badebug----registerDataSchedule");
        
        MinutesTrigger trigger = new MinutesTrigger();
        ScheduleReminder reminder = new DataScheduleReminder();
        ScheduleManagerDelegate scheduler = new ScheduleManagerDelegate(mContext);
        scheduler.set(DataScheduleReminder.SCHEDULE_TASK_URI, trigger, reminder);
    }
    
    /**
     * Instead of leaving the URI empty, it sets the task again with a PausedTrigger. This keeps
     * the URI registered while the task is paused.
     */
    private void unregisterDataSchedule() {
        ScheduleManager scm = new ScheduleManagerDelegate(mContext);
        Logger.d(TAG, "----badebug----unregisterDataSchedule");
        if (scm.get(DataScheduleReminder.SCHEDULE_TASK_URI) != null) {
            scm.delete(DataScheduleReminder.SCHEDULE_TASK_URI);
        }
        ScheduleReminder reminder = new DataScheduleReminder();
        ScheduleManagerDelegate scheduler = new ScheduleManagerDelegate(mContext);
        scheduler.set(DataScheduleReminder.SCHEDULE_TASK_URI, new PausedTrigger(), reminder);
    }
    
    /**
     * Same delete-then-set pattern as the data task, using the five-minute SyncMinutesTrigger.
     */
    public void registerSyncDataSchedule() {
        ScheduleManager scm = new ScheduleManagerDelegate(mContext);
        
        if (scm.get(SyncDataReminder.SCHEDULE_TASK_URI) != null) {
            scm.delete(SyncDataReminder.SCHEDULE_TASK_URI);
        }
        Logger.d(TAG, "----badebug----registerSyncDataSchedule");
        SyncMinutesTrigger trigger = new SyncMinutesTrigger();
        ScheduleReminder reminder = new SyncDataReminder();
        ScheduleManagerDelegate scheduler = new ScheduleManagerDelegate(mContext);
        scheduler.set(SyncDataReminder.SCHEDULE_TASK_URI, trigger, reminder);
    }
    
    /**
     * Like unregisterDataSchedule, this keeps the URI registered under a PausedTrigger.
     */
    public void unregisterSyncDataSchedule() {
        ScheduleManager scm = new ScheduleManagerDelegate(mContext);
        Logger.d(TAG, "----badebug----unregisterSyncDataSchedule");
        if (scm.get(SyncDataReminder.SCHEDULE_TASK_URI) != null) {
            scm.delete(SyncDataReminder.SCHEDULE_TASK_URI);
        }
        ScheduleReminder reminder = new SyncDataReminder();
        ScheduleManagerDelegate scheduler = new ScheduleManagerDelegate(mContext);
        scheduler.set(SyncDataReminder.SCHEDULE_TASK_URI, new PausedTrigger(), reminder);
    }
}
