package com.zenrivio.vsm.sdk;

import android.content.Context;

import com.intel.android.log.Logger;
import com.zenrivio.sustention.SustentionLock;
import com.zenrivio.sustention.SustentionManagerDelegate;
import com.zenrivio.vsm.core.util.ReportUtils;
import com.zenrivio.vsm.sdk.impl.DeviceScanMgrImpl;
import com.zenrivio.vsm.sdk.impl.McsUpdateMgrImpl;
import com.zenrivio.vsm.sdk.impl.QuarantineMgrImpl;
import com.zenrivio.vsm.sdk.impl.RealtimeScanMgrImpl;
import com.zenrivio.vsm.sdk.impl.ThreatMgrImpl;
import com.zenrivio.vsm.sdk.impl.TrustedThreatMgrImpl;

/**
 * This is the main entry of VSM SDK.<br/>
 * Application needs to initialize VSM SDK by invoking:<br/>
 * 1. {@link #isSdkInitialized()} to check if it is already initialized;<br/>
 * 2. {@link #init(VsmInitBuilder)} if it has not been initialized yet;<br/>
 * <br/>
 * Protection is turned on by {@link #setEnable(boolean)}.<br/>
 * Managers of the specified type are obtained by {@link #getVsmMgr(String)}.
 */
public class VirusScanMgr {
    private static final String TAG = "VirusScanMgr";
    
    /**
     * Initial state of VSM SDK
     */
    private static final int STATE_INTIAL = 0;

    /**
     * Initializing state of VSM SDK
     */
    private static final int STATE_INITIALIZING = 1;

    /**
     * Initialized state of VSM SDK
     */
    private static final int STATE_INITIALIZED = 2;

    /**
     * The instance is created lazily by getInstance and never cleared.
     */
    private static VirusScanMgr mInstance = null;

    // synchronization lock for mState and mSustentionLock.
    private static Object SYNC_STATE = new Object();

    private static final String SDK_VERSION = "0.1";

    private Context mContext = null;
    private SustentionLock mSustentionLock;
    /**
     * The state moves from INTIAL to INITIALIZING, then to INITIALIZED, or back to INTIAL if
     * initialization fails. It is read and written under SYNC_STATE.
     */
    private int mState = STATE_INTIAL;
    private boolean mSdkEnable = false;
    private DeviceScanMgr mDeviceScanMgr = null;
    private RealtimeScanMgr mRealtimeScanMgr = null;
    private ThreatMgr mThreatMgr = null;
    private TrustedThreatMgr mTrustedThreatMgr = null;
    private McsUpdateMgr mMcsUpdateMgr = null;
    private QuarantineMgr mQuarantineMgr = null;

    /**
     * The application context lives as long as the process, so the singleton does not keep a
     * shorter-lived caller context alive.
     */
    private VirusScanMgr(Context context) {
        mContext = context.getApplicationContext();
    }
    
    /**
     * Returns an instance of VirusScanMgr.
     * 
     * @param context
     *            application context
     * @return VirusScanMgr object; null if it was not created yet and context is null
     */
    public synchronized static VirusScanMgr getInstance(Context context) {
        // The class lock makes creation happen once. The first non-null context wins, later
        // contexts are ignored, and a call with null before creation returns null.
        if (null == mInstance) {
            if (context != null) {
                mInstance = new VirusScanMgr(context);
            }
        }
        return mInstance;
    }

    /**
     * Returns SDK version.
     * 
     * @return SDK version
     */
    public String getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * Gets a manager of the specified type. When the type is valid and the SDK is 
     * initialized, the related manager will be returned.
     *
     * @param strMgrType
     *            the manager type, one of the following:<ul>
     *            <li>{@link SdkConstants#DEVICE_SCAN_MGR} for DeviceScanMgr
     *            <li>{@link SdkConstants#REALTIME_SCAN_MGR} for RealtimeScanMgr
     *            <li>{@link SdkConstants#THREAT_MGR} for ThreatMgr
     *            <li>{@link SdkConstants#TRUSTED_THREAT_MGR} for TrustedThreatMgr
     *            <li>{@link SdkConstants#MCS_UPDATE_MGR} for McsUpdateMgr
     *            <li>{@link SdkConstants#QUARANTINE_MGR} for QuarantineMgr
     *            </ul>
     * @return Manager's instance object or null if not found.
     */
    public Object getVsmMgr(String strMgrType) {
        Object mgrObj = null;
        // Managers are assigned before the state becomes INITIALIZED inside SYNC_STATE, so seeing
        // INITIALIZED under the lock also makes them visible after release.
        synchronized (SYNC_STATE) {
            if (STATE_INITIALIZED != mState) {
                return mgrObj;
            }
        }

        // strMgrType must not be null once initialized, because equals is called on it. Unknown
        // types return null.
        if (strMgrType.equals(SdkConstants.DEVICE_SCAN_MGR)) {
            mgrObj = mDeviceScanMgr;
        } else if (strMgrType.equals(SdkConstants.REALTIME_SCAN_MGR)) {
            mgrObj = mRealtimeScanMgr;
        } else if (strMgrType.equals(SdkConstants.THREAT_MGR)) {
            mgrObj = mThreatMgr;
        } else if (strMgrType.equals(SdkConstants.TRUSTED_THREAT_MGR)) {
            mgrObj = mTrustedThreatMgr;
        } else if (strMgrType.equals(SdkConstants.MCS_UPDATE_MGR)) {
            mgrObj = mMcsUpdateMgr;
        } else if (strMgrType.equals(SdkConstants.QUARANTINE_MGR)) {
            mgrObj = mQuarantineMgr;
        }

        return mgrObj;
    }

    /**
     * Initializes the SDK; the initializer is notified as each manager is created.
     * If another thread is already initializing, this call waits until it is done.
     * 
     * @param initializer
     *            it is used to get progress info.
     */
    public void init(VsmInitBuilder initializer) {
        // Exactly one caller moves the state to INITIALIZING and builds the managers outside the
        // lock. Every later caller either returns at once or waits.
        synchronized (SYNC_STATE) {
            if (STATE_INTIAL == mState) {
                mState = STATE_INITIALIZING;
            } else if (STATE_INITIALIZED == mState) {
                // nothing, already initialized
                return;
            } else {
                // The loop re-checks after each wakeup, and interrupts are swallowed, so waiting
                // continues until initialization ends.
                while (STATE_INITIALIZING == mState) {
                    try {
                        SYNC_STATE.wait();
                    } catch (Exception e) { //NOPMD
                    }
                }
                return;
            }
        }
        // Callbacks run outside the lock, on this thread. Calling init from one would wait
        // forever, and getVsmMgr returns null until the end.
        boolean initialized = false;
        try {
            initializer.onInitializationBegin();

            // Managers are created and reported in a fixed order, and the initializer sees each one as
            // soon as it exists.
            mDeviceScanMgr = DeviceScanMgrImpl.getInstance(mContext);
            initializer.onVsmMgrCreated(SdkConstants.DEVICE_SCAN_MGR, mDeviceScanMgr);

            mRealtimeScanMgr = RealtimeScanMgrImpl.getInstance(mContext);
            initializer.onVsmMgrCreated(SdkConstants.REALTIME_SCAN_MGR, mRealtimeScanMgr);

            mThreatMgr = ThreatMgrImpl.getInstance(mContext);
            initializer.onVsmMgrCreated(SdkConstants.THREAT_MGR, mThreatMgr);

            mTrustedThreatMgr = TrustedThreatMgrImpl.getInstance(mContext);
            initializer.onVsmMgrCreated(SdkConstants.TRUSTED_THREAT_MGR, mTrustedThreatMgr);

            mMcsUpdateMgr = McsUpdateMgrImpl.getInstance(mContext);
            initializer.onVsmMgrCreated(SdkConstants.MCS_UPDATE_MGR, mMcsUpdateMgr);

            mQuarantineMgr = QuarantineMgrImpl.getInstance(mContext);
            initializer.onVsmMgrCreated(SdkConstants.QUARANTINE_MGR, mQuarantineMgr);
            
            initializer.onInitializationEnd();

            Logger.log(TAG, "Virus scan manager initialized.");
            initialized = true;
        } finally {
            // The final state is published and waiting callers are woken under the same lock they wait
            // on.
            synchronized (SYNC_STATE) {
                mState = initialized ? STATE_INITIALIZED : STATE_INTIAL;
                VirusScanMgr.SYNC_STATE.notifyAll();
            }
        }
    }

    /**
     * Checks if the managers are enabled.
     *
     * @return <b>true</b> if enabled; <b>false</b> otherwise or if not initialized
     * @see #setEnable(boolean)
     */
    public boolean isEnabled() {
        // The state check and the flag read both happen under the lock.
        synchronized (SYNC_STATE) {
            if (STATE_INITIALIZED != mState) {
                return false;
            }
            return mSdkEnable;
        }
    }

    /**
     * Returns true if VSM SDK has been initialized.
     * 
     * @return <b>true</b> if VSM SDK has been initialized; false otherwise.
     */
    public boolean isSdkInitialized() {
        synchronized (SYNC_STATE) {
            return STATE_INITIALIZED == mState;
        }
    }

    /**
     * Enables or disables all managers; it has no effect before the SDK is initialized.
     * 
     * @param enable
     *            <b>true</b> to enable all managers, <b>false</b> to disable
     * @see #isEnabled()
     */
    public void setEnable(boolean enable) {
        // Before initialization this call does nothing, so the enable state is not remembered for
        // later.
        synchronized (SYNC_STATE) {
            if (STATE_INITIALIZED != mState) {
                return;
            }
        }
        // At most one sustention lock is held. Repeated enables do not acquire a second, and
        // repeated disables release only once.
        synchronized (SYNC_STATE) {
            mSdkEnable = enable;
            if (enable) {
                if (mSustentionLock == null) {
                    mSustentionLock = new SustentionManagerDelegate(mContext).acquireSustentionLock();
                }
            } else {
                if (mSustentionLock != null) {
                    mSustentionLock.release(mContext);
                    mSustentionLock = null;
                }
            }
        }

        ((VsmMgrBase) mDeviceScanMgr).setMgrEnable(enable);
        ((VsmMgrBase) mRealtimeScanMgr).setMgrEnable(enable);
        ((VsmMgrBase) mThreatMgr).setMgrEnable(enable);
        ((VsmMgrBase) mTrustedThreatMgr).setMgrEnable(enable);
        ((VsmMgrBase) mMcsUpdateMgr).setMgrEnable(enable);
    }
    
    /**
     * Specifies whether signature telemetry is enabled.
     * 
     * @param enabled <b>true</b> to enable.
     */
    public void setSignatureTelemetryEnabled(boolean enabled) {
        // This only delegates, and it works whether or not the SDK is initialized.
        ReportUtils.setEnabled(enabled);
    }
}
