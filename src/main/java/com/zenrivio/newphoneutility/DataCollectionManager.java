package com.zenrivio.newphoneutility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.zenrivio.newphoneutility.utils.DBUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class manage all the battery data to report to BA cloud. 
 */
public class DataCollectionManager implements Storage.Listener{
	
	/**
	 * Singleton that wires BatteryChangeTrigger to BatteryChangeExecutor and UnlockTrigger to
	 * EngagementHintExecutor. Collection runs only after enable() or a stored
	 * "enable_ba_cloud_report" of true has started it, and stops when either side turns it off.
	 */
	private static final String TAG = "DataCollectionManager";
	private static DataCollectionManager sManager = null;
	private Context mContext = null;
	private BatteryChangeExecutor mBCExecutor;
	private EngagementHintExecutor mEHExecutor;
	/**
	 * mIsStarted tracks whether the triggers are running. mEnabled records the enable/disable
	 * switch, even when the stored flag keeps collection from starting.
	 */
	private boolean mIsStarted = false;
	private boolean mEnabled = false;
	
	private BatteryChangeTrigger mBTrigger;
	private UnlockTrigger mULTrigger;
	
	private CollectionConfig mConfig;
	
    /**
     * The constructor can only called by getInstance() to ensure only singleton can be created.
     * @param context The context to initialize the Instance.
     */
	private DataCollectionManager(Context context) {
		// The application context is kept because this singleton outlives whatever component first
		// passes a context in.
		mContext = context.getApplicationContext();
		// "ba.cloud.collect" holds the tuning values and "ba.cfg" holds the on/off flag. Both are
		// watched below so that edits reach running triggers without a restart.
		Storage cloudCollectionStorage = new StorageManager(mContext).getStorage("ba.cloud.collect");
		Storage specialPreferenceStorage = new StorageManager(mContext).getStorage("ba.cfg");
		
		//initialize the config
		boolean enable = specialPreferenceStorage.getBoolean("enable_ba_cloud_report", true);
		// Defaults: battery level 3, at least 5 snapshots per report, and an unlock interval of
		// 7200000 ms (2 hours, the same as UnlockTrigger's own default).
		int level = cloudCollectionStorage.getInt("level_config", 3);
		int leastReportCount = cloudCollectionStorage.getInt("least_count_config", 5);
		long unlockInterval = cloudCollectionStorage.getLong("unlock_interval", 7200000L);
		mConfig = new CollectionConfig(enable, level, leastReportCount, unlockInterval);
		
		// Without these registrations, later changes to any of the four keys would only take
		// effect in a new process.
		specialPreferenceStorage.registerOnStorageChangeListener(this);
		cloudCollectionStorage.registerOnStorageChangeListener(this);
	}
	
	/**
     * The static method to get the instance of the class.
     * @param context The context to initialize the Instance.
     * @return DataCollectionManager
     */
	public static DataCollectionManager getInstance(Context context) {
		// If no instance exists yet and the context is null, this returns null. Once an instance
		// exists, the context argument is ignored.
		if(null == sManager && null != context) {
			synchronized(DataCollectionManager.class) {
				if(null == sManager) {
					sManager = new DataCollectionManager(context);
				}
			}
		}
		return sManager;
	}
	
	/**
	 * The method to detect the network status
	 * @param context The context which caller holds.
	 * @return True if the network is available, otherwise false.
	 */
	private boolean networkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Only the CONNECTED state counts. Connecting, or having no active network, gives false.
        return activeNetwork != null ?
                activeNetwork.getState() == NetworkInfo.State.CONNECTED : false;
    }
	
	/**
	 * Clear the battery data cache.
	 */
	public void clearReport() {
	    // Failures to open or clear the database are only logged and never reach the caller.
	    try {
    	    DBUtils dbUtils = new DBUtils(mContext);
    	    dbUtils.clearDatabase();
	    } catch (Exception e) {
	        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.log(TAG, "", e);
            }
	    }
	}
	
	/**
	 * Disable the battery data collection.
	 */
	public synchronized void disable() {
	    // The triggers are stopped before the flag is cleared. The objects are kept, so a later
	    // enable() restarts them with the current config.
	    if (mEnabled) {
	        stop();
	        mEnabled = false;
	    }
	}
	
	/**
	 * Enable the battery data collection.
	 */
	public synchronized void enable() {
	    if (!mEnabled) {
	        // start() checks mConfig.mEnable again, so this outer check only avoids the call.
	        if (mConfig != null && mConfig.mEnable) {
	            start();
	        }
	        // Even if the report is not enable, we should mark it as enabled.
	        // When the config turns to true, we can directly start it.
	        mEnabled = true;
	    }
	}
	
	@Override
	public void onStorageChanged(Storage storage, String key) {
	    // Null or empty keys are ignored, and so is any key other than these four.
	    if (!TextUtils.isEmpty(key)) {
	        if (key.equals("enable_ba_cloud_report")) {
	            if (mConfig != null) {
	                // If the key was removed, the flag keeps its current value. The other keys
	                // fall back to the constructor defaults instead.
	                mConfig.mEnable = storage.getBoolean(key, mConfig.mEnable);
	                // Switching the stored flag on calls enable() even if no caller has enabled
	                // collection. Switching it off calls disable().
	                if (mConfig.mEnable) {
	                    if (mEnabled) {
	                        start();
	                    } else {
	                        enable();
	                    }
	                } else if (mEnabled) {
	                    disable();
	                }
	            }
	        } else if (key.equals("level_config")) {
	            if (mConfig != null) {
                    // Triggers and executors exist only after the first start(). Until then, the
                    // new value waits in mConfig and start() applies it.
                    mConfig.mLevel = storage.getInt(key, 3);
                    if(mBTrigger != null) {
                        mBTrigger.setBatteryLevel(mConfig.mLevel);
                    }
                }
	        } else if (key.equals("least_count_config")) {
	            if (mConfig != null) {
                    mConfig.mLeastReportCount = storage.getInt(key, 5);
                    if (mBCExecutor != null) {
                        mBCExecutor.setLeaseCount(mConfig.mLeastReportCount);
                    }
                }
	        } else if (key.equals("unlock_interval")) {
	            if (mConfig != null) {
                    mConfig.mUnlockInterval = storage.getLong(key, 7200000L);
                    if (mULTrigger != null) {
                        mULTrigger.setInterval(mConfig.mUnlockInterval);
                    }
                }
	        }
	    }
	}
	
	/**
	 * Get the battery data report.
	 * @return JSONObject
	 */
	public JSONObject report() {
	    /**
	     * Report two lists:
	     * 1. battery change report list.
	     * 2. engagement hint report list.
	     */
	    JSONObject finalReport = null;
	    
	    // First it needs to check whether the network is available
	    if (mIsStarted && networkAvailable(mContext)) {
	        // A report needs all of these: started, network connected, and both executors
	        // matching. EngagementHintExecutor always matches. Any failure returns null.
	        if (mBCExecutor != null && mBCExecutor.match()) {
                if (mEHExecutor != null && mEHExecutor.match()) {
                    JSONObject reportBody = new JSONObject();
                    DBUtils utils = null;
                    try {
                        utils = new DBUtils(mContext);
                    } catch (Exception e) {
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.log(TAG, "", e);
                        }
                    }
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.log(TAG, "utils = " + utils);
                    }
                    if (utils != null) {
                        try {
                            // First add the device info
                            JSONObject deviceInfo = utils.getDeviceInfoJSON(mContext);
                            // Without device info no report is built, even if snapshots are
                            // available.
                            if (deviceInfo == null) {
                                Logger.log(TAG, "device = null");
                            } else {
                                reportBody.put("dev", deviceInfo);
                                JSONObject changeReport = mBCExecutor.report();
                                // add the app info, get from change report
                                JSONArray apps = null;
                                // get the battery snapshots list.
                                JSONArray snapshots = null;
                                if (changeReport != null) {
                                    apps = changeReport.getJSONArray("app");
                                    snapshots = changeReport.getJSONArray("bss");
                                }
                                
                                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                    Logger.log(TAG, "snapshots.length() = " + (snapshots == null ? 0 : snapshots.length()));
                                }
                                // Only when battery change report count is larger than
                                // the configured count.
                                if (snapshots != null && snapshots.length() >= mConfig.mLeastReportCount) {
                                    JSONObject hintReport = mEHExecutor.report();
                                    JSONArray events = null;
                                    if (hintReport != null) {
                                        events = hintReport.getJSONArray("evt");
                                    }
                                    
                                    // Shape: {"dev": device, "hdr": {"tsm", "app", "vsn": "1.1"},
                                    // "evt": events, "bss": snapshots}. In org.json, putting a
                                    // null value drops the key, so "evt" is missing when the hint
                                    // report is null.
                                    JSONObject hdr = new JSONObject();
                                    hdr.put("tsm", utils.getCurrentTime());
                                    hdr.put("app", apps);
                                    hdr.put("vsn", "1.1");
                                    reportBody.put("hdr", hdr);
                                    reportBody.put("evt", events);
                                    reportBody.put("bss", snapshots);
                                    finalReport = reportBody;
                                }
                            }
                        } catch (JSONException e) {
                            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                Logger.log(TAG, "", e);
                            }
                        }
                    }
                }
            }
	    } else {
	        if (Logger.isLoggable(TAG, Log.DEBUG)) {
	            Logger.log(TAG, "Report ignored, Network = " 
	                        + networkAvailable(mContext) + " mIsStarted = " + mIsStarted);
	        }
	    }
	    // Reading a report does not clear the stored data. clearReport() does that separately.
	    return finalReport;
	}
	
	/**
	 * Start the battery data collection manager.
	 */
	public synchronized void start() {
	    // Do nothing if already started or the report is disabled.
	    if (mIsStarted || !mConfig.mEnable) return;
	    // Executors and triggers are created once and reused across every stop/start cycle.
	    if (mBCExecutor == null) {
	        mBCExecutor = new BatteryChangeExecutor(mContext);
	    }
	    if (mEHExecutor == null) {
            mEHExecutor = new EngagementHintExecutor(mContext);
        }
	    if (mBTrigger == null) {
	        mBTrigger = new BatteryChangeTrigger(mContext);
        }
        if (mULTrigger == null) {
            mULTrigger = new UnlockTrigger(mContext);
        }
	    // start battery change report
        mBCExecutor.setLeaseCount(mConfig.mLeastReportCount);
	    mBTrigger.attachExecutor(mBCExecutor);
	    mBTrigger.setBatteryLevel(mConfig.mLevel);
	    mBTrigger.doStart();
	    
	    mULTrigger.setInterval(mConfig.mUnlockInterval);
	    mULTrigger.attachExecutor(mEHExecutor);
	    mULTrigger.doStart();
	    
        mIsStarted = true;
	}
	
	/**
	 * Stop the battery data collection manager.
	 */
	public synchronized void stop() {
	    // can only stop if it has been started.
	    if (mIsStarted) {
	        // The executors are detached before each trigger stops. Both objects are kept for the
	        // next start().
	        mBTrigger.detachExecutor(mBCExecutor);
	        mBTrigger.doStop();
	        mULTrigger.detachExecutor(mEHExecutor);
	        mULTrigger.doStop();
	        mIsStarted = false;
	    }
	}
}
