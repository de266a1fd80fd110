/*
 * Fetches drain-rate statistics from the cloud on a new background thread, turns them into three
 * thresholds and saves them. execute starts the thread, and requestCloudDrainRate calls
 * BatteryDataUtil.get. jsonToObj parses the mean and standard deviation into the three float
 * fields through batteryDrainRate. On success the thresholds go to shared preferences, and the
 * lookup-first flag is set in the drain-rate storage. The float fields are shared state: they are
 * written by the worker thread and then read back for storing.
 */
package com.zenrivio.batteryadvisor.clouddata.battery;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.zenrivio.batteryadvisor.clouddata.CloudTask;
import com.zenrivio.batteryadvisor.clouddata.ServerConfig;
import com.zenrivio.batteryadvisor.rank.utils.ShareFile;

import org.json.JSONException;
import org.json.JSONObject;

public class BatteryDataTask implements CloudTask {

    private static final String TAG = "BatteryDataTask";
    public static final String DRAIN_RATE_HIGHT = "drain_rate_hight";
    public static final String DRAIN_RATE_MID = "drain_rate_mid";
    public static final String DRAIN_RATE_LOW = "drain_rate_low";
    private Context mContext;
    private float mDrainRateHight;
    private float mDrainRateMid;
    private float mDrainRateLow;
    
    public BatteryDataTask(Context mContext) {
        this.mContext = mContext.getApplicationContext();
    }

    /**
     * The thresholds sit at the mean plus one, three quarters and zero standard deviations. For
     * mean 10 and stdDev 4 they are 14, 13 and 10.
     */
    private void batteryDrainRate(double mean, double stdDev){
        mDrainRateHight = (float)(mean + stdDev);
        mDrainRateMid = (float)(mean + 0.75*stdDev);
        mDrainRateLow = (float)mean;
    }

    /**
     * Expects a JSON object with numeric "mean" and "stdDev"; a parse error is only logged,
     * leaving the fields at their prior values (0 on a new task), and returns false.
     */
    private boolean jsonToObj(String stringDrainRate){

        try {
            JSONObject jb = new JSONObject(stringDrainRate);
            double mean = jb.getDouble("mean");
            double stdDev = jb.getDouble("stdDev");
            batteryDrainRate(mean, stdDev);
            if (Logger.isLoggable(TAG, Log.DEBUG))
                Logger.debug(TAG, "mDrainRateHight=" + mDrainRateHight + ";mDrainRateMid=" + mDrainRateMid + ";mDrainRateLow=" + mDrainRateLow);
            return true;
        } catch (JSONException e) {
            Logger.logException(TAG, "jsonToObj", e);
        }
        return false;
    }

    private void requestCloudDrainRate(final ServerConfig sc){
        String stringDrainRate = BatteryDataUtil.get(mContext, sc);
        // get returns null on a non-2xx status or on any exception, and then nothing is stored.
        if (stringDrainRate != null) {
            if (Logger.isLoggable(TAG, Log.DEBUG))
                Logger.debug(TAG, stringDrainRate );
            // A body that fails to parse also returns before anything is written, so the stored
            // thresholds and the flag keep their earlier values.
            if (!jsonToObj(stringDrainRate))
                return;
            if (Logger.isLoggable(TAG, Log.DEBUG))
                Logger.debug(TAG, "drainRateHight=" + mDrainRateHight + ";drainRateMid=" + mDrainRateMid + ";drainRateLow=" + mDrainRateLow);
            //To store in the SharePrefs.
            ShareFile.addFloatPreferences(mContext, DRAIN_RATE_HIGHT, mDrainRateHight);
            ShareFile.addFloatPreferences(mContext, DRAIN_RATE_MID, mDrainRateMid);
            ShareFile.addFloatPreferences(mContext, DRAIN_RATE_LOW, mDrainRateLow);
            StorageManager sm = new StorageManager(mContext);
            Storage drainRate = sm.getStorage(BaDrainRateConfigSettings.STORAGE_NAME);
            Storage.Editor edit = drainRate.transaction();
            // The flag records that at least one cloud result has been saved. This code only ever
            // sets it to true.
            edit.putBoolean(BaDrainRateConfigSettings.BA_DRAIN_RATE_LOOKUP_FIRST, true);
            edit.commit();
        }
    }

    @Override
    public void execute(final ServerConfig sc) {
        // Each call starts its own new thread, so overlapping calls run at the same time on this
        // instance's fields.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (Logger.isLoggable("BatteryDrain", 0))
                    Logger.debug("BatteryDrain", "execute run!");
                requestCloudDrainRate(sc);
            }
        }).start();
    }
}
