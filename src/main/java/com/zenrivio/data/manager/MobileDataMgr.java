package com.zenrivio.data.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.intel.android.debug.Tracer;
import com.zenrivio.data.observer.MobileDataUsageObserver;
import com.zenrivio.data.sdk.AppUsageInfo;
import com.zenrivio.data.sdk.DataUsageChangeListener;
import com.zenrivio.data.sdk.DataUsageReporter;
import com.zenrivio.data.sdk.DmUtils;
import com.zenrivio.data.sdk.MonitorEventProcessor;
import com.zenrivio.data.storage.DMConfigSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Mobile data component manager API
 */
public class MobileDataMgr {

    /** The tag. */
    public static final String TAG = "MobileDataMgr";

    /** The Constant STATE_INTIAL. */
    private static final int STATE_INTIAL = 0;

    /** The Constant STATE_INITIALIZING. */
    private static final int STATE_INITIALIZING = 1;

    /** The Constant STATE_INITIALIZED. */
    private static final int STATE_INITIALIZED = 2;

    /** The mContext. */
    private Context mContext = null;

    /** The SYNC_MGR. */
    private static Object SYNC_MGR = new Object();

    /** The SYNC_STATE. */
    private static Object SYNC_STATE = new Object();

    /** The instance. */
    private static MobileDataMgr sInstance = null;

    /** The state. */
    private int mState = STATE_INTIAL;

    /** The mMonitorProcesser. */
    private MonitorEventProcessor mMonitorProcesser;

    /** The mControlEnabled. */
    private boolean mControlEnabled;

    /** The mFeatureAvailable. */
    private boolean mFeatureAvailable;

    /**
     * Instantiates a new mobile data manager.
     * 
     * @param context
     *            Context object
     */
    private MobileDataMgr(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Gets the single instance of MobileDataMgr.
     * 
     * @param context
     *            the context
     * @return single instance of MobileDataMgr
     */
    public static MobileDataMgr getInstance(Context context) {
        // Only the first call creates the instance. Later calls ignore the context argument, and
        // null is returned only when no instance exists yet and context is null.
        synchronized (SYNC_MGR) {
            if (sInstance == null) {
                if (context == null)
                    return null;

                sInstance = new MobileDataMgr(context);
                Tracer.info(TAG, "New DeviceScanMgrImpl instance");
            }

            return sInstance;
        }
    }

    /**
     * Has telephony.
     * 
     * @return true, if successful
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        PackageManager pm = mContext.getPackageManager();
        boolean hasFeature = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        // Either a phone radio type or the declared telephony system feature is enough to count as
        // telephony.
        hasTelephony = hasTelephony || hasFeature;
        return hasTelephony;
    }

    /**
     * Checks if is ready for use.
     * 
     * @return true, if is ready for use
     */
    private boolean isReadyForUse() {
        // enable, disable and listener calls are silently skipped while the feature is unavailable
        // or init() has not finished.
        return isFeatureAvailable() && isInitialized();
    }

    /**
     * Disable.
     */
    public void disable() {
        if (isReadyForUse())
            mMonitorProcesser.disable();
    }

    /**
     * Enable.
     */
    public void enable() {
        if (isReadyForUse())
            mMonitorProcesser.enable();
    }

    /**
     * Gets the apps total usage.
     * 
     * @param startTime
     *            the start time
     * @param endTime
     *            the end time
     * @return the apps total usage
     */
    public long[] getAppsTotalUsage(String startTime, String endTime) {
        // read usage by day
        String[] dateArray = DmUtils.getDateArray(startTime, endTime);
        // One entry per day in the range. Days without a record stay 0.
        long[] appsUsage = new long[dateArray.length];

        // The try wraps the whole loop, so an exception stops at that day and returns the array
        // filled so far, with the rest left at 0.
        try {
            for (int i = 0; i < dateArray.length; i++) {
                AppUsageInfo appTotalUsage = DataUsageReporter.getUsageForApp(mContext, "Total",
                        dateArray[i], dateArray[i]);

                if (appTotalUsage != null)
                    appsUsage[i] = appTotalUsage.totalUsage;
            }
        } catch (Exception e) {
            Tracer.warn(TAG, e.getMessage(), e);
        }

        return appsUsage;
    }

    /**
     * Gets the usage for all the apps
     * 
     * @param startTime
     *            the start time
     * @param endTime
     *            the end time
     * @return the apps total usage detailed
     */
    public List<AppUsageInfo> getUsageForAll(String startTime, String endTime) {
        List<AppUsageInfo> appUsageList = new ArrayList<AppUsageInfo>();
        try {
            // On an exception the empty list created above is returned.
            appUsageList = DataUsageReporter.getUsageForAll(mContext, startTime, endTime);

        } catch (Exception e) {
            Tracer.warn(TAG, e.getMessage(), e);
        }

        return appUsageList;
    }

    /**
     * Gets the usage for an app.
     * 
     * @param pkgName
     *            the pkg name
     * @param startTime
     *            the start time
     * @param endTime
     *            the end time
     * @return the app detailed usage
     */
    public AppUsageInfo getUsageForApp(String pkgName, String startTime, String endTime) {
        // Stays null when the reporter throws.
        AppUsageInfo appDetailedUsage = null;
        try {
            appDetailedUsage = DataUsageReporter.getUsageForApp(mContext, pkgName, startTime,
                    endTime);

        } catch (Exception e) {
            Tracer.warn(TAG, e.getMessage(), e);
        }

        return appDetailedUsage;
    }

    /**
     * Initializes the manager once; concurrent callers wait until it is done.
     */
    public void init() {
        // Checked before taking the lock. If the feature is unavailable, the state stays initial,
        // so a later call can still initialize.
        if (!isFeatureAvailable()) {
            return;
        }

        synchronized (SYNC_STATE) {
            switch (mState) {
            case STATE_INTIAL:
                // Claims initialization while holding the lock, so only this caller runs the setup
                // below, and it runs outside the lock.
                mState = STATE_INITIALIZING;
                break;
            case STATE_INITIALIZED:
                return;
            default:
                // another caller is initializing, wait until it has finished
                while (STATE_INITIALIZED != mState) {
                    try {
                        SYNC_STATE.wait();
                    } catch (Exception e) {
                    }
                }
                return;
            }
        }

        // mMonitorProcesser is assigned before the state becomes initialized, so isReadyForUse()
        // never sees it unset.
        mMonitorProcesser = MonitorEventProcessor.getInstance(mContext);

        MobileDataUsageObserver.getInstance(mContext).start();

        Tracer.debug(TAG, "Mobile data manager initialized.");

        synchronized (SYNC_STATE) {
            // Publishes the finished state under the same lock waiters use, then wakes all waiting
            // callers.
            mState = STATE_INITIALIZED;
            SYNC_STATE.notifyAll();
        }
    }

    /**
     * Checks if is block enabled.
     * 
     * @return true, if is block enabled
     */
    public boolean isBlockEnabled() {
        // Re-read from settings on every call. The field only keeps the last value read.
        mControlEnabled = DMConfigSettings.isDmBlockEnabled(mContext);

        Tracer.debug(TAG, "mControlEnabled: " + mControlEnabled);

        return isFeatureAvailable() && mControlEnabled;
    }

    /**
     * Checks if is feature available.
     * 
     * @return true, if is feature available
     */
    public boolean isFeatureAvailable() {
        // Evaluated on every call, so a settings or telephony change takes effect without
        // restarting.
        mFeatureAvailable = DMConfigSettings.isDmEnabled(mContext) && hasTelephony();

        Tracer.debug(TAG, "isFeatureAvailable: " + mFeatureAvailable);

        return mFeatureAvailable;
    }

    /**
     * Checks if is initialized.
     * 
     * @return true, if is initialized
     */
    public boolean isInitialized() {
        return mState == STATE_INITIALIZED;
    }

    /**
     * Registers a data usage change listener.
     * 
     * @param listener
     *            the listener to register
     */
    public void registerDataUsageChangeListener(DataUsageChangeListener listener) {
        if (isReadyForUse())
            mMonitorProcesser.registerDataUsageChangeListener(listener);
    }

    /**
     * Reset.
     */
    public void reset() {
        // Does nothing if init() never got far enough to obtain the processor.
        if (mMonitorProcesser != null)
            mMonitorProcesser.reset();
    }

    /**
     * Unregisters a data usage change listener.
     * 
     * @param listener
     *            the listener to unregister
     */
    public void unregisterDataUsageChangeListener(DataUsageChangeListener listener) {
        if (isReadyForUse())
            mMonitorProcesser.unregisterDataUsageChangeListener(listener);
    }

}
