/*
 * Derives a battery-optimisation status, Safe or Reminding, and mirrors it into StatusManager
 * under BO_URI. Between doStart and doStop it listens to BatteryRemainTime for battery-low and
 * charge-state callbacks. Each callback updates mChargingStatus where relevant and calls
 * updateStatus. updateStatus recomputes getStatus, stores the result only when it differs from the
 * stored one, and always calls onChange. While the monitor is not started, the status is Safe.
 */
package com.zenrivio.assistant.monitor;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.batteryadvisor.storage.BaConfigSettings;
import com.zenrivio.floatingwindow.FeatureStatusMonitor;
import com.zenrivio.floatingwindow.StatusManager;
import com.zenrivio.remaintimelib.BatteryRemainTime;
import com.zenrivio.remaintimelib.listener.BatteryLowListener;
import com.zenrivio.remaintimelib.listener.RemainingTimeListener;
import com.zenrivio.resources.R;

public class BOStatusMonitor extends FeatureStatusMonitor implements BatteryLowListener, RemainingTimeListener {
    private static final String TAG = "BOStatusMonitor";
    private static final int STATUS_CHARGING = 1;
    private static final int STATUS_DISCHARGING = 2;
    /**
     * Starts as discharging, so until a charging callback arrives a low remaining time or low
     * battery can produce Reminding.
     */
    private int mChargingStatus=STATUS_DISCHARGING;
    private Context mContext;
    /**
     * 10,800,000 ms is 3 × 3,600,000 ms, which is three hours.
     */
    public static final long BO_THRESHOLD = 10800000L; //less than 3 hours
    public static final String BO_URI = "battery_optimize";
    
    /**
     * Constructor
     * @param context
     * @param interval
     */
    public BOStatusMonitor(Context context, int interval) {
        super(context, interval);
        // The application context lives as long as the process, so the monitor never references a
        // shorter-lived caller context.
        mContext = context.getApplicationContext();
        // Publishes an initial status at construction time; before start, getStatus returns Safe.
        updateStatus();
    }
    
    private void updateStatus() {
        //save the status
        StatusManager.Status status = getStatus();
        StatusManager.Status uriStatus = StatusManager.getInstance(mContext).getStatus(BO_URI);
        // A null status or one equal to the stored value skips the write, but onChange below still
        // runs every time.
        if (status != null && uriStatus != status) {
            if(Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "BO monitor updateStatus from " + uriStatus + " to " + status );
            }
            StatusManager.getInstance(mContext).setStatus(BO_URI, status);
        }
        // update status
        onChange();       
    }
    
    @Override
    protected void doStart() {
        BatteryRemainTime.getInstance(mContext).addRemainTimeListener(this);
        BatteryRemainTime.getInstance(mContext).addBatteryLowListener(this);
        // Recomputes right after subscribing so the stored status reflects the battery state now,
        // not just the next callback.
        updateStatus();
    }

    @Override
    protected void doStop() {
        BatteryRemainTime.getInstance(mContext).removeRemainTimeListener(this);
        BatteryRemainTime.getInstance(mContext).removeBatteryLowListener(this);
        updateStatus();
        clearAllObserver();
    }

    @Override
    public StatusManager.Status getStatus() {
        boolean isMonitorStart = isStarted();
        if(!isMonitorStart){
            if(Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG,"update the status to safe!");
            }
            return StatusManager.Status.Safe;
        } else {
            //monitor start, to detect status
            long remainingTime = getRemainingTime();
            boolean isBatteryLow = BatteryRemainTime.getInstance(mContext).isBatteryLow();
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "the remain time is " + remainingTime);
                Logger.debug(TAG, "the battery low  is " + isBatteryLow);
            }
            long threshold = BaConfigSettings.getBatteryLowThreshold(mContext);
            //phone is discharging, and the remaining time is below the threshold or the battery is low
            if (mChargingStatus == STATUS_DISCHARGING && (remainingTime < threshold || isBatteryLow)) {
                return StatusManager.Status.Reminding;
            } else {
                return StatusManager.Status.Safe;
            }
        }
    }

    @Override
    public String getFeatureUri(Context context) {
        return context.getString(R.string.feature_bo);
    }

    public long getRemainingTime() {
        return BatteryRemainTime.getInstance(mContext).getBatteryRemainingTime();
    }
    
    /******************************************************************************************************************************************
     *****************                                       BATTERY LOWER LISTENER                                                                ******************
     ******************************************************************************************************************************************/

    /**
     * this function will change the current value if the battery low status have been changed
     */
    @Override
    public void onBatteryLowChanged(boolean arg0) {
        updateStatus();
    }

    
    /******************************************************************************************************************************************
     *****************                                       REMAINING TIME LISTENER                                                                ******************
     ******************************************************************************************************************************************/
    @Override
    public void onDischarging(long arg0, int arg1) {
        Logger.debug(TAG,"onDischarging...");
        // The time and integer arguments are ignored; only the charging direction is tracked.
        mChargingStatus=STATUS_DISCHARGING;
        updateStatus();
    }
    
    @Override
    public void onCharging(long arg0, int arg1) {
        Logger.debug(TAG,"onCharging...");
        mChargingStatus=STATUS_CHARGING;
        updateStatus();
    }

    @Override
    public void onChargingCompleted() {
        Logger.debug(TAG,"onChargingCompleted...");
        // A finished charge counts as charging, so the status stays Safe until onDischarging
        // arrives.
        mChargingStatus=STATUS_CHARGING;
        updateStatus();
    }
    
}
