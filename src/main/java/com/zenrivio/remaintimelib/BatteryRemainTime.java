/*
 * Estimates remaining battery time on discharge and time left to full charge, and publishes both
 * through local broadcasts and registered listeners. Battery records arrive through
 * onBatteryStatusChanged. A worker thread copies them into shared fields, recomputes the estimate,
 * and posts a message to a handler that start() creates on the UI thread; the handler then sends
 * the notifications. Two estimators exist. The history one multiplies a stored per-percent average
 * by the level and adds per-device and hog-app adjustments. The contribution one asks a
 * TimeCalculator. setAlgorithm picks between them. Device changes are measured against a snapshot
 * of device states that is retaken once the level drifts far enough.
 */
package com.zenrivio.remaintimelib;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.batteryadvisor.newdevice.Device;
import com.zenrivio.batteryadvisor.newdevice.DeviceManager;
import com.zenrivio.batteryadvisor.newdevice.DeviceObserver;
import com.zenrivio.batteryadvisor.time.TimeCalculator;
import com.zenrivio.batteryadvisor.time.TimeCalculatorProxy;
import com.zenrivio.batteryoptimizer.observer.HogAppDataServer;
import com.zenrivio.remaintimelib.db.BatteryRecord;
import com.zenrivio.remaintimelib.db.DBhelper;
import com.zenrivio.remaintimelib.listener.BatteryLowListener;
import com.zenrivio.remaintimelib.listener.RemainingTimeListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class BatteryRemainTime implements DeviceObserver, TimeCalculator.TimeCalculationListener,
        HogAppDataServer.HogAppDataObserver {

    /**
     * Copies the record's level, status and plug type into the outer fields first, so the notify
     * methods read the new values. It then recomputes the matching estimate and posts one message
     * for the handler. A plug value of 0 selects the discharging branch whatever the status says.
     * A full battery only posts the completion message.
     */
    public class UpdateBatteryStatusThread extends Thread {

        private BatteryRecord mRecord;

        public UpdateBatteryStatusThread(BatteryRecord record) {
            super("UpdateBatteryStatusThread");
            mRecord = record;
        }

        @Override
        public void run() {
            // update battery level & status
            mBatteryLevel = mRecord.getLevel();
            mBatteryStatus = mRecord.getStatus();
            mPluged = mRecord.getPlugged();
            try {
                if (BatteryManager.BATTERY_STATUS_DISCHARGING == mRecord
                    .getStatus() || BatteryManager.BATTERY_STATUS_NOT_CHARGING == mRecord
                    .getStatus() || mRecord.getPlugged() == BATTERY_UNPLUGED) {
                    // update discharging remaining time
                    updateRemainingTime(mRecord.getLevel(), mRecord.getScale());
                    // The reset check runs only on the discharging path and after the estimate is
                    // refreshed. The cleared adjustments therefore take effect in the notification
                    // posted next.
                    if (isResetable(mRecord.getLevel())) {
                        resetAdjustment();
                    }
                    mHandler.sendEmptyMessage(MSG_DISCHARGING);
                } else if (BatteryManager.BATTERY_STATUS_CHARGING == mRecord
                    .getStatus()) {
                    // update charging remaining time
                    updateChargingRemainTime(mRecord.getPlugged(),
                        mRecord.getLevel(), mRecord.getScale());
                    mHandler.sendEmptyMessage(MSG_CHARGING);
                } else if (BatteryManager.BATTERY_STATUS_FULL == mRecord
                        .getStatus()) {
                    mHandler.sendEmptyMessage(MSG_CHARGING_COMPLETE);
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * Holds a weight for each device; getExtendTimeOfSensor multiplies it by the state change and
     * by the history estimate. The keys match the device names observed in registerDevicesMonitor.
     * Nesting the map in a static holder defers building it until the first getWeightsMap call.
     */
    private static class DeviceWeightsHolder {
        private static final int MAX_BRIGHTNESS = 255;
        private static HashMap<String, Double> sWeightMap = new HashMap<String, Double>();
        private static final int MAX_TIMEOUT_MS = 1800000;
        static {
            sWeightMap.put("wifi", 0.1);
            sWeightMap.put("data", 0.1);
            sWeightMap.put("bt", 0.06);
            sWeightMap.put("vibrate", 0.02);
            sWeightMap.put("brightness", 0.0007843137254901962);
            sWeightMap.put("timeout", 1.1111111111111112e-07);
            sWeightMap.put("sync", 0.02);
        }

        /**
         * Returns the shared static map itself, so any change a caller makes is seen by every
         * later lookup.
         */
        public static HashMap<String, Double> getWeightsMap() {
            return sWeightMap;
        }
    }

    private static final String TAG = "BatteryRemainTime";
    private static final String PREF_NAME = "batteryremaintime_pref";

    // min number of samples before able to estimate remaining time
    private static final int MIN_SAMPLE_NUMBER = 5;

    // max sampling number
    private static final int MAX_REMAINING_SAMPLE = 200;
    private static final int MAX_CHARGING_SAMPLE = 100;

    public static final long MILLI_SECS_PER_SEC = 1000;
    public static final long MILLI_SECS_PER_MIN = MILLI_SECS_PER_SEC * 60;
    public static final long MILLI_SECS_PER_HOUR = MILLI_SECS_PER_MIN * 60;
    public static final long MILLI_SECS_PER_DAY = MILLI_SECS_PER_HOUR * 24;

    // message
    private static final int MSG_CHARGING = 1;
    private static final int MSG_DISCHARGING = 2;
    private static final int MSG_CHARGING_COMPLETE = 3;

    /**
     * -1 means no record has been seen yet. 0 is the plug value that every status check treats as
     * running on battery.
     */
    private static final int BATTERY_PLUGED_UNKNOW = -1;
    private static final int BATTERY_UNPLUGED = 0;

    /**
     * Selects how getBatteryRemainingTime, getExtendTime and getRawExtendTime compute their
     * results. It starts as contribution and is changed only by setAlgorithm.
     */
    private static final int ALGORITHM_HISTORY_DATA = 1;
    private static final int ALGORITHM_CONTRIBUTION = 2;

    /**
     * Both estimates are in milliseconds. Each keeps its last value when the stored average comes
     * back as 0.
     */
    private long mChargingRemainTime = 0;
    private long mBatteryRemainTime = 0;

    private int mPluged = BATTERY_PLUGED_UNKNOW;
    private int mBatteryLevel = 0;

    private int mBatteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
    /**
     * Running millisecond sum fed by updateAppExtendTime. It is added on top of either algorithm's
     * result and cleared by resetAdjustment.
     */
    private long mHogAppsAdjustment = 0;

    private List<RemainingTimeListener> remainTimeListeners;
    private List<BatteryLowListener> mBatteryLowListeners;

    private BatteryInfoReceiver mReceiver;

    /**
     * volatile so that the double-checked read in getInstance sees a fully built instance.
     */
    private static volatile BatteryRemainTime sInstance = null;

    private Context mContext;

    private DBhelper mDBhelper;
    private Handler mHandler;
    private boolean mStarted = false;
    private AtomicBoolean mBatteryLow = new AtomicBoolean(false);
    private int mAlgorithmType = ALGORITHM_CONTRIBUTION;
    private static final String KEY_START_LEVEL = "start_level";
    /**
     * Level saved at the last device change. 0 means no mark is pending. It is stored in
     * preferences so the mark outlives the process.
     */
    private int mStartLevel = 0;
    private final int RESET_INTERVAL = 2;
    /**
     * Guards mStartLevel and its preference entry together, so the field and the saved value
     * change as one step.
     */
    private Object sync_obj = new Object();
    /**
     * Device states taken at the last reset. Each device change is measured against these values,
     * not against the previous event.
     */
    private Map<String, Object> mDevicesOrigStates;
    private SensorAdjustment mSensorAdjustment;
    private TimeCalculator mTimeCalculator;

    /**
     * Takes the device baseline before any observer is registered and loads the saved start level.
     * A mark from a previous run is therefore still honoured by isResetable.
     */
    private BatteryRemainTime(Context context) {
        remainTimeListeners = new ArrayList<RemainingTimeListener>();
        mBatteryLowListeners = new LinkedList<BatteryLowListener>();
        mContext = context.getApplicationContext();
        mDBhelper = DBhelper.getInstance(context);
        mTimeCalculator = TimeCalculatorProxy.getProxy(mContext).getTimeCalculator();
        mDevicesOrigStates = new HashMap<String, Object>();
        resetOrigStates(mContext);
        mSensorAdjustment = new SensorAdjustment(mContext);
        synchronized (sync_obj) {
            mStartLevel = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(KEY_START_LEVEL,
                    0);
        }
    }

    /**
     * Wall-clock timestamp used only inside the debug log lines.
     */
    private String getCurrentTime(){
        Date current = new Date();
        long nowMili = current.getTime();
        Date date = new Date(nowMili);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        return formatter.format(date);
    }

    /**
     * The context matters only on the first call. Later callers get the same instance whatever
     * context they pass.
     */
    public static BatteryRemainTime getInstance(Context context) {
        if (sInstance == null) {
            synchronized (BatteryRemainTime.class) {
                if (sInstance == null) {
                    sInstance = new BatteryRemainTime(context);
                }
            }
        }

        return sInstance;
    }

    private Object getOrigState(Device device) {
        return mDevicesOrigStates.get(device.getName());
    }

    /**
     * Returns true once the level has moved at least RESET_INTERVAL from a pending mark, clearing
     * the mark in the same locked step so only one caller sees true. Example: a mark of 50 and a
     * level of 48 differ by 2, so the mark becomes 0 and the method returns true. With a mark of 0
     * it always returns false.
     */
    private boolean isResetable(int level) {
        boolean result = false;
        synchronized (sync_obj) {
            Logger.d(TAG, "mStartLevel: " + mStartLevel + "level: " + level);
            if (mStartLevel != 0 && Math.abs(mStartLevel - level) >= RESET_INTERVAL) {
                updateStartLevel(0);
                result = true;
            }
        }
        return result;
    }

    /**
     * Called only when setAlgorithm switches to the history algorithm, which is the only mode that
     * uses per-device adjustments.
     */
    private void registerDevicesMonitor(Context context) {
        DeviceManager.getInstance(context).getDevice("bt").addObserver(
                this);
        DeviceManager.getInstance(context).getDevice("data").addObserver(
                this);
        DeviceManager.getInstance(context).getDevice("sync").addObserver(
                this);
        DeviceManager.getInstance(context).getDevice("wifi").addObserver(
                this);
        DeviceManager.getInstance(context).getDevice("vibrate").addObserver(
                this);
        DeviceManager.getInstance(context).getDevice("timeout")
            .addObserver(this);
        DeviceManager.getInstance(context).getDevice("brightness")
            .addObserver(this);

    }

    /**
     * Entries are written one by one. If a lookup throws, the devices already written hold new
     * values, the rest keep their old ones, and the error is only logged.
     */
    private void resetOrigStates(Context context){
        try{
            mDevicesOrigStates.put("bt", DeviceManager.getInstance(context).getDevice("bt").getState());
            mDevicesOrigStates.put("sync", DeviceManager.getInstance(context).getDevice("sync").getState());
            mDevicesOrigStates.put("wifi", DeviceManager.getInstance(context).getDevice("wifi").getState());
            mDevicesOrigStates.put("vibrate", DeviceManager.getInstance(context).getDevice("vibrate").getState());
            mDevicesOrigStates.put("timeout", DeviceManager.getInstance(context).getDevice("timeout").getState());
            mDevicesOrigStates.put("brightness", DeviceManager.getInstance(context).getDevice("brightness").getState());
            mDevicesOrigStates.put("data", DeviceManager.getInstance(context).getDevice("data").getState());

        }catch (Exception e) {
            Logger.e(TAG, e.getMessage());
        }
    }

    private void unregisterDevicesMonitor(Context context) {
        DeviceManager.getInstance(context).getDevice("bt")
            .removeObserver(this);
        DeviceManager.getInstance(context).getDevice("data")
            .removeObserver(this);
        DeviceManager.getInstance(context).getDevice("sync").removeObserver(
                this);
        DeviceManager.getInstance(context).getDevice("wifi").removeObserver(
                this);
        DeviceManager.getInstance(context).getDevice("vibrate").removeObserver(
                this);
        DeviceManager.getInstance(context).getDevice("timeout")
            .removeObserver(this);
        DeviceManager.getInstance(context).getDevice("brightness")
            .removeObserver(this);
    }

    /**
     * Time to full is the per-percent charging average for this charger type times the missing
     * percent. Example: 90,000 ms per percent at level 70 of scale 100 gives 30 × 90,000 =
     * 2,700,000 ms, or 45 minutes. The method is synchronized on the instance, the same lock start
     * and stop use.
     */
    private synchronized void updateChargingRemainTime(int chargerType,
        int level, int scale) {
        // update charging remaining time
        long singlePercent = mDBhelper.getAverageChargingTime(MIN_SAMPLE_NUMBER,
            MAX_CHARGING_SAMPLE, chargerType);
        if (0 != singlePercent) {
            mChargingRemainTime = singlePercent * (scale - level);
            if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
                final String debugMsg = "Battery level: " + level
                        + "    Charging remaining: "
                        + (mChargingRemainTime/MILLI_SECS_PER_SEC)/MILLI_SECS_PER_MIN
                        + "mins    Real time: " + getCurrentTime();
                Logger.d(TAG, debugMsg);
            }
        }
    }

    /**
     * The discharge estimate is the per-percent average times the current level. Example: 60,000
     * ms at level 40 gives 2,400,000 ms, or 40 minutes. Scale is used only in the log text.
     */
    private synchronized void updateRemainingTime(int level, int scale) {
        // get discharging average one percent spending time
        long singlePercent = mDBhelper.getAverageRemainingTime(
            MIN_SAMPLE_NUMBER, MAX_REMAINING_SAMPLE);
        if (0 != singlePercent) {
            // update discharging remaining time
            mBatteryRemainTime = singlePercent * level;
            if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
                final String debugMsg = "Battery level: " + level
                        + "    Battery remaining: " + (mBatteryRemainTime/MILLI_SECS_PER_SEC)/MILLI_SECS_PER_MIN
                        + "mins    Real time: " + getCurrentTime();
                Logger.d(TAG, debugMsg);
            }
        }
    }

    /**
     * commit writes the preference synchronously while sync_obj is held, so no other thread reads
     * a level that is not yet saved.
     */
    private void updateStartLevel(int level) {
        synchronized (sync_obj) {
            mStartLevel = level;
            SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(KEY_START_LEVEL, mStartLevel);
            editor.commit();
            Logger.d(TAG, "level: " + level);
        }
    }

    /**
     * Null and duplicate listeners are ignored. The list lock is shared with removal and with the
     * snapshot taken in setBatteryLow.
     */
    public void addBatteryLowListener(BatteryLowListener batteryLowListener) {
        synchronized (mBatteryLowListeners) {
            if (batteryLowListener != null
                    && !mBatteryLowListeners.contains(batteryLowListener)) {
                mBatteryLowListeners.add(batteryLowListener);
            }
        }
    }

    /**
     * Accumulates the adjustment and re-announces the current state. Charging is tested before
     * discharging. Only the discharging value includes this adjustment; the charging branch
     * re-sends the unchanged mChargingRemainTime.
     */
    public void addHogAppsAdjustment(long adjustment) {
        if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
            Logger.d(TAG,
                    "addHogAppsAdjustment(), mHogAppsAdjustment=" + mHogAppsAdjustment
                            + ", adjust=" + adjustment + ", mAlgorithmType = "
                            + mAlgorithmType);
        }
        mHogAppsAdjustment += adjustment;
        if (BatteryManager.BATTERY_STATUS_CHARGING
                == mBatteryStatus) {
            // update charging remaining time
            chargingNotify();
        } else if (BatteryManager.BATTERY_STATUS_DISCHARGING
                == mBatteryStatus
                || BatteryManager.BATTERY_STATUS_NOT_CHARGING == mBatteryStatus
                || mPluged == BATTERY_UNPLUGED) {
            // update discharging remaining time
            dischargingNotify();
        } else if (BatteryManager.BATTERY_STATUS_FULL == mBatteryStatus) {
            // update charging complete
            chargingCompleteNotify();
        }

    }

    /**
     * A new listener gets the current state at once, using the same status order as the notify
     * methods. Until a first record arrives, status is unknown and plug is -1, so it gets no call.
     */
    public void addRemainTimeListener(
        RemainingTimeListener remainTimeListener) {
        if (null != remainTimeListener
                && !remainTimeListeners.contains(remainTimeListener)) {
            remainTimeListeners.add(remainTimeListener);
            if (BatteryManager.BATTERY_STATUS_CHARGING
                    == mBatteryStatus) {
                remainTimeListener.onCharging(mChargingRemainTime,
                        mBatteryLevel);
            } else if (BatteryManager.BATTERY_STATUS_DISCHARGING
                     == mBatteryStatus
                    || BatteryManager.BATTERY_STATUS_NOT_CHARGING == mBatteryStatus
                    || mPluged == BATTERY_UNPLUGED) {
                remainTimeListener.onDischarging(
                        getBatteryRemainingTime(), mBatteryLevel);
            } else if (BatteryManager.BATTERY_STATUS_FULL == mBatteryStatus) {
                remainTimeListener.onChargingCompleted();
            }
        }
    }

    /**
     * Sends the local broadcast first, then calls each listener on the caller's thread.
     */
    public void chargingCompleteNotify() {
        Intent completeIntent = new Intent("com.zenrivio.action.CHARGING_COMPLETE");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(completeIntent);
            for (RemainingTimeListener remainingTimeListener : remainTimeListeners) {
                remainingTimeListener.onChargingCompleted();
        }
    }

    /**
     * The extras carry the charging estimate in milliseconds and the level last copied from a
     * battery record.
     */
    public void chargingNotify() {
        Intent chargingIntent = new Intent("com.zenrivio.action.CHARGING");
        chargingIntent.putExtra("charging_time", mChargingRemainTime);
        chargingIntent.putExtra("battery_level", mBatteryLevel);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(chargingIntent);
        for (RemainingTimeListener remainingTimeListener : remainTimeListeners) {
            remainingTimeListener.onCharging(mChargingRemainTime,
                    mBatteryLevel);
        }
    }

    /**
     * getBatteryRemainingTime is called once for the broadcast and again for each listener. In
     * contribution mode each call runs the calculator again.
     */
    public void dischargingNotify() {
        Intent dischargingIntent = new Intent("com.zenrivio.action.DISCHARGING");
        dischargingIntent.putExtra("remaining_time", getBatteryRemainingTime());
        dischargingIntent.putExtra("battery_level", mBatteryLevel);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(dischargingIntent);
        for (RemainingTimeListener remainingTimeListener : remainTimeListeners) {
            remainingTimeListener.onDischarging(
                    getBatteryRemainingTime(), mBatteryLevel);
        }
    }
    /**
     * Sums the extension for every proposed change, comparing each against the device's current
     * state rather than the reset baseline. Values must be Integer. An entry whose cast or lookup
     * throws adds nothing.
     */
    public long estimate(Map<String, Object> devicesChange) {
        long totalExtend = 0;

        for (Map.Entry<String, Object> entry : devicesChange.entrySet()) {
            String key = entry.getKey();
            int newState = (Integer) entry.getValue();
            int oldState = 0;
            try {
                oldState = (Integer) DeviceManager.getInstance(mContext)
                        .getDevice(key).getState();
                if ((TextUtils.equals(key, "data"))
                        || (TextUtils.equals(key, "bt"))
                        || (TextUtils.equals(key, "wifi"))) {
                    // For data, bt and wifi, bit 16 of the proposed state is cleared before
                    // comparison. The current state is left as read.
                    newState &= ~(1 << 16);
                }

                totalExtend += getExtendTimeOfSensor(key, oldState, newState);
            } catch (Exception e) {

            }
        }
        Logger.d(TAG, "totalExtend = " + totalExtend);
        return totalExtend;
    }
    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    /**
     * History mode returns the stored estimate plus the sensor and hog-app adjustments.
     * Contribution mode returns the calculator's value plus hog-app time only. With no calculator
     * the result is 0. Example: 2,400,000 + 360,000 sensor + 600,000 hog gives 3,360,000 ms.
     */
    public long getBatteryRemainingTime() {
        long remaining = 0;
        long adjustment = 0;
        if (mAlgorithmType==ALGORITHM_HISTORY_DATA) {
            remaining = mBatteryRemainTime;
            adjustment = mSensorAdjustment.getAdjustments() + mHogAppsAdjustment;
        }
        else if (mAlgorithmType==ALGORITHM_CONTRIBUTION && mTimeCalculator != null) {
            remaining = mTimeCalculator.calculate();
            adjustment = mHogAppsAdjustment;
        }
        if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
            Logger.d(TAG,
                    "getBatteryRemainingTime(), remainTime=" + remaining + ", mSensorsAdjustment="
                            + mSensorAdjustment.getAdjustments() + ", mHogAppsAdjustment="
                            + mHogAppsAdjustment + "mAlgorithmType = " + mAlgorithmType);
        }

        return remaining + adjustment;
    }

    public int getBatteryStatus() {
        return mBatteryStatus;
    }

    public long getChargingRemainingTime() {
        return mChargingRemainTime;
    }

    /**
     * Dispatches on the algorithm: contribution asks the calculator proxy, history uses estimate.
     * Any other value returns 0.
     */
    public long getExtendTime(Map<String, Object> devicesChange) {
        long mExtendTime = 0;
        if (mAlgorithmType==ALGORITHM_CONTRIBUTION) {
            mExtendTime = TimeCalculatorProxy.getProxy(mContext).getExtendTime(devicesChange);
        }
        else if (mAlgorithmType==ALGORITHM_HISTORY_DATA){
            mExtendTime = estimate(devicesChange);
        }

        return mExtendTime;
    }

    /**
     * Returns weight × (old − new) × mBatteryRemainTime, truncated to whole minutes. Lowering a
     * state gives a positive extension and raising one gives a negative. Equal states, or a device
     * with no weight, give 0. Both values must be Integer.
     */
    public long getExtendTimeOfSensor(String deviceName, Object oldValue, Object newState) {
        long extendTime = 0;
        int orgState = (Integer) oldValue;
        int state = (Integer) newState;

        // A state of 1000 is treated as 85 on both sides, so a change between 1000 and 85 counts
        // as no change.
        if (orgState == 1000) {
            orgState = 85;
        }
        if (state == 1000) {
            state = 85;
        }
        if (orgState != state) {

            HashMap<String, Double> weights = DeviceWeightsHolder.getWeightsMap();
            if (weights != null && weights.containsKey(deviceName)) {
                double weight = weights.get(deviceName);
                // The product is cast to long before the minute rounding. Example: wifi weight
                // 0.1, old 1, new 0, remaining 3,700,000 ms gives 370,000, then 370,000 / 60,000 =
                // 6, and 6 × 60,000 = 360,000 ms. With no history estimate yet (0), every result
                // is 0.
                extendTime = (long) (weight * (orgState - state)*mBatteryRemainTime) / MILLI_SECS_PER_MIN * MILLI_SECS_PER_MIN;
            }
            Logger.d(TAG, "Sensor: " + deviceName + " old state: "
                    + orgState + " new state: " + state
                    + " extend: " + extendTime);
        }

        return extendTime;
    }

    /**
     * In history mode the raw and adjusted paths both use estimate, so they return the same value.
     */
    public long getRawExtendTime(Map<String, Object> devicesChange) {
        long mExtendTime = 0;
        if (mAlgorithmType==ALGORITHM_CONTRIBUTION) {
            mExtendTime = TimeCalculatorProxy.getProxy(mContext).getRawExtendTime(devicesChange);
        }
        else if (mAlgorithmType==ALGORITHM_HISTORY_DATA){
            mExtendTime = estimate(devicesChange);
        }

        return mExtendTime;
    }

    public boolean isBatteryLow() {
        return mBatteryLow.get();
    }

    /**
     * Each record starts its own thread, so two close records may finish, and update the shared
     * fields, in either order.
     */
    public void onBatteryStatusChanged(BatteryRecord record) {
        new UpdateBatteryStatusThread(record).start();
    }

    /**
     * Measures the device's current state against the reset baseline and stores it as that
     * device's adjustment. It then marks the current level so isResetable can clear everything
     * after RESET_INTERVAL percent of drain. It re-announces only while on battery.
     */
    @Override
    public void onDeviceStatusChanged(Device device) {

        Object oldValue = getOrigState(device);
        try {
            long extendTime = getExtendTimeOfSensor(device.getName(),oldValue, device.getState());

            mSensorAdjustment.setAdjustment(device.getName(), extendTime);
            updateStartLevel(mBatteryLevel);
            if (BatteryManager.BATTERY_STATUS_DISCHARGING
                    == mBatteryStatus
                    || BatteryManager.BATTERY_STATUS_NOT_CHARGING == mBatteryStatus
                    || mPluged == BATTERY_UNPLUGED) {

                dischargingNotify();
            }
            Logger.d("onDeviceStatusChanged", "device: " + device.getName()
                    + "  state: " + device.getState());
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
        }
    }

    /**
     * Only a discharging or not-charging status triggers the announcement; a plug value of 0 alone
     * does not. The value sent comes from getBatteryRemainingTime, so it includes the hog-app
     * adjustment.
     */
    @Override
    public void onTimeCalculationFinished(long remainingTime) {
        if (mBatteryLevel <= 100
                && (BatteryManager.BATTERY_STATUS_DISCHARGING
                == mBatteryStatus || BatteryManager.BATTERY_STATUS_NOT_CHARGING == mBatteryStatus)) {
            long currentRemainTime = getBatteryRemainingTime();
            Intent dischargingIntent = new Intent(
                    "com.zenrivio.action.DISCHARGING");
            dischargingIntent.putExtra("remaining_time", currentRemainTime);
            dischargingIntent.putExtra("battery_level", mBatteryLevel);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(dischargingIntent);
            for (RemainingTimeListener remainingTimeListener : remainTimeListeners) {
                remainingTimeListener.onDischarging(currentRemainTime, mBatteryLevel);
            }
        }
    }

    public void removeBatteryLowListener(BatteryLowListener batteryLowListener) {
        synchronized (mBatteryLowListeners) {
            mBatteryLowListeners.remove(batteryLowListener);
        }
    }

    public void removeRemainTimeListener(
        RemainingTimeListener remainTimeListener) {
        if (null != remainTimeListener) {
            remainTimeListeners.remove(remainTimeListener);
        }
    }

    /**
     * Clears sensor adjustments, retakes the baseline from the current device states and zeroes
     * hog-app time. Later device changes then count from this point.
     */
    public void resetAdjustment() {
        mSensorAdjustment.clear();
        resetOrigStates(mContext);
        resetHogAppsAdjustment();
        Logger.d(TAG, "resetAdjustment called. Battery level : " + mBatteryLevel);
    }

    public void resetHogAppsAdjustment() {
        mHogAppsAdjustment = 0;
    }

    /**
     * Switches to the history algorithm once the database has enough discharge samples. Nothing
     * here switches back from history. The current level and status come from the sticky battery
     * broadcast, read by registering a null receiver.
     */
    public void setAlgorithm() {
        if (ALGORITHM_HISTORY_DATA != mAlgorithmType) {
            long singlePercent = mDBhelper.getAverageRemainingTime(
                    MIN_SAMPLE_NUMBER, MAX_REMAINING_SAMPLE);

            if (0 != singlePercent) {
                mAlgorithmType = ALGORITHM_HISTORY_DATA;

                int level = 0;
                int status = BatteryManager.BATTERY_STATUS_UNKNOWN;

                Intent intent = mContext.registerReceiver(null,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

                if (null != intent) {

                    // get current battery level
                    level = intent.getIntExtra("level", 0);

                    // get current battery status
                    status = intent.getIntExtra("status",
                        BatteryManager.BATTERY_STATUS_UNKNOWN);

                    BatteryRecord record = new BatteryRecord();
                    record.setLevel(level);
                    record.setStatus(status);
                    onBatteryStatusChanged(record);
                    // Sets the estimate directly, without waiting for the worker thread started
                    // just above. Example: 60,000 ms per percent at level 40 gives 2,400,000 ms.
                    mBatteryRemainTime = singlePercent * level;
                    mTimeCalculator.unregisterCalculationListener(this);
                    registerDevicesMonitor(mContext);
                }
            }
            else {
                // No usable average yet. The calculator stays in charge and device observation is
                // turned off.
                mAlgorithmType = ALGORITHM_CONTRIBUTION;
                mTimeCalculator.registerCalculationListener(this);
                unregisterDevicesMonitor(mContext);
            }
        }
    }

    /**
     * The flag is set even with no listeners. Callbacks run on a copy made under the lock, so a
     * listener may add or remove listeners without disturbing the loop.
     */
    public void setBatteryLow(boolean batteryLow) {
        mBatteryLow.set(batteryLow);

        List<BatteryLowListener> listeners;
        synchronized (mBatteryLowListeners) {
            if (mBatteryLowListeners.isEmpty()) {
                return;
            }

            listeners = new LinkedList<BatteryLowListener>(mBatteryLowListeners);
        }

        for (BatteryLowListener batteryLowListener : listeners) {
            batteryLowListener.onBatteryLowChanged(batteryLow);
        }
    }

    /**
     * The receiver and handler are created inside a UI-thread runnable, so messages from the
     * worker threads are handled on the main looper. mStarted is set right away, so the runnable
     * may not have run yet when start returns. Records handled before then have no handler to post
     * to.
     */
    public void start() {
        synchronized(this) {
            if (!mStarted) {
                UiThreadUtils.runOnUiThread(new Runnable() {
                    public void run() {
                        mReceiver = new BatteryInfoReceiver();
                        IntentFilter batteryFilter = new IntentFilter();

                        batteryFilter
                            .addAction(Intent.ACTION_BATTERY_CHANGED);
                        batteryFilter.addAction(Intent.ACTION_BATTERY_LOW);
                        batteryFilter.addAction(Intent.ACTION_BATTERY_OKAY);

                        mContext.registerReceiver(mReceiver, batteryFilter);
                        mHandler = new BatteryRemainTimeHandler();
                        if (mTimeCalculator != null) {
                            mTimeCalculator.start();
                        }
                    }
                });
                mStarted = true;
                HogAppDataServer.getInstance().attachObserver(this);
                if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
                    Logger.d(TAG, "Battery reamin time lib started.");
                }
            }
        }
    }

    /**
     * The hog-app observer is detached even when the library was never started. The handler
     * created by start is kept.
     */
    public void stop() {
        synchronized(this) {
            if (mStarted) {
                mContext.unregisterReceiver(mReceiver);
                mReceiver = null;
                mStarted = false;
                if (mTimeCalculator != null) {
                    mTimeCalculator.stop();
                }
                if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
                    Logger.d(TAG, "Battery reamin time lib stopped.");
                }
            }
            HogAppDataServer.getInstance().deleteObserver(this);
        }
    }

    /**
     * Converts the reported minutes to milliseconds. Example: 10 minutes adds 600,000 ms, and the
     * current state is re-announced.
     */
    @Override
    public void updateAppExtendTime(String packageName, int extendTime) {
        if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
            Logger.d(TAG,
                    "updateAppExtendTime(), packagename=" + packageName + ", extendTime="
                            + extendTime + " minutes");
        }
        addHogAppsAdjustment(extendTime * MILLI_SECS_PER_MIN);
        if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
            Logger.d(TAG,
                    "updateAppExtendTime(), packagename=" + packageName + ", extendTime="
                            + extendTime + " minutes");
        }
    }
    /**
     * Runs on the looper of the thread that created it, which is the UI thread when start creates
     * it. Each message maps to one notify method.
     */
    private class BatteryRemainTimeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHARGING_COMPLETE:
                    // send charging complete intent
                    chargingCompleteNotify();
                    break;
                case MSG_CHARGING:
                    // send charging intent
                    chargingNotify();
                    break;
                case MSG_DISCHARGING:{
                    // send discharging intent
                    dischargingNotify();

                }break;
            }
        }
    }

}
