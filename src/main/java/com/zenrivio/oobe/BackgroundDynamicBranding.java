/*
 * Runs one dynamic branding download on the caller's thread and blocks until the primary branding
 * result or a timeout arrives. startDynamicBranding resets mResultCode, then doDynamicBranding
 * starts a ServerTimeoutThread and the branding delegate and waits on mSyncObj. The wait ends when
 * onPrimaryDynamicBrandingFinish or timeoutThreadExit stores a result and calls
 * endPrimaryDynamicBranding. One shared instance is handed out by getInstance.
 * mIsDynamicBrandingRunning is cleared only by onDynamicBrandingFinish and makes overlapping runs
 * be rejected.
 */
package com.zenrivio.oobe;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.activation.ActivationManager;
import com.zenrivio.dynamicbranding.DynamicBrandingManagerDelegate;
import com.zenrivio.dynamicbranding.DynamicBrandingObserver;
import com.zenrivio.oobe.BackgroundRegistrationError.ResultCode;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.core.ServerTimeoutThread;

/**
 * Class Name: BackgroundDynamicBranding.java
 * Description:
 * Runs dynamic branding for background registration and waits for the
 * primary branding result or a timeout.
 */


final class BackgroundDynamicBranding implements
        DynamicBrandingObserver, ServerTimeoutThread.ServerErrorListener {

    /**
     * Id given to the timeout thread and checked in timeoutThreadExit, so an expiry with any other
     * id does not count as a branding timeout.
     */
    private static final int DYNAMIC_BRANDING_TIME_OUT_THREAD_ID = 1;
    private static final String TAG = "BackgroundDynamicBranding";
    private Context mContext;
    private static BackgroundDynamicBranding sInstance = null;
    /**
     * Condition for the wait loop in doDynamicBranding. It is reset at the start of each run and
     * set only under mSyncObj by endPrimaryDynamicBranding.
     */
    private volatile boolean mPrimaryBrandingEnded;
    private volatile boolean mIsDynamicBrandingRunning = false;
    private ServerTimeoutThread mTimeoutThread;
    private Object mSyncObj = new Object();
    /**
     * Result that startDynamicBranding hands back, written by whichever of the primary-finish or
     * timeout callbacks runs.
     */
    private ResultCode mResultCode;

    private BackgroundDynamicBranding(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Lazily creates the single instance holding the application context; synchronized so
     * concurrent first calls cannot create two. A null context throws even when an instance
     * already exists.
     */
    public static synchronized BackgroundDynamicBranding getInstance(
            Context context) {
        if (context == null)
            throw new IllegalArgumentException();
        if (sInstance == null)
            sInstance = new BackgroundDynamicBranding(
                    context.getApplicationContext());
        return sInstance;
    }

    private void cancelTimeOutThread() {
        if (mTimeoutThread != null)
            mTimeoutThread.cancelThread();
    }

    /**
     * Sets the flag and wakes the waiter under the same lock that the waiter checks, so a notify
     * cannot slip in between the waiter's check and its wait.
     */
    private void endPrimaryDynamicBranding() {
        synchronized (mSyncObj) {
            mPrimaryBrandingEnded = true;
            mSyncObj.notifyAll();
        }
    }

    @Override
    public void onDynamicBrandingFinish(int result) {
        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.debug(TAG, "onDynamicBrandingFinish result: " + result);
        // Until this callback clears the running flag, a new startDynamicBranding is rejected,
        // even after the primary result has ended the wait.
        synchronized (mSyncObj) {
            mIsDynamicBrandingRunning = false;
        }
    }

    @Override
    public void onDynamicBrandingStart() {

    }

    @Override
    public void onPrimaryDynamicBrandingFinish(int result) {
        // Cancels the timeout before recording the result, since timeoutThreadExit would otherwise
        // also set ERROR_TIMEOUT and end the wait.
        cancelTimeOutThread();
        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.debug(TAG, "onPrimaryDynamicBrandingFinish result: " + result);

        // Result 0 gives SUCCESS and runs the post-branding setup; 3 gives ERROR_FATAL; 1, 2 and 4
        // to 7 give ERROR_INVALID_DATA; any other value, e.g. -1 or 8, gives ERROR_NETWORK. Every
        // non-zero result also clears the stored activation install id.
        switch (result) {
            case 0:
                mResultCode = ResultCode.SUCCESS;
                BackgroundPostDynamicBrandingUtil.launchBGPostBrandingState(mContext);
                break;
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
                RegPolicyManager.getInstance(mContext).setActivationInstallID("");
                mResultCode = ResultCode.ERROR_INVALID_DATA;
                break;
            case 3:
                RegPolicyManager.getInstance(mContext).setActivationInstallID("");
                mResultCode = ResultCode.ERROR_FATAL;
                break;
            default:
                RegPolicyManager.getInstance(mContext).setActivationInstallID("");
                mResultCode = ResultCode.ERROR_NETWORK;
        }

        endPrimaryDynamicBranding();
    }

    @Override
    public void onSecondaryDynamicBrandingFinish(int result) {
        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.debug(TAG, "onSecondaryDynamicBrandingFinish result: " + result);
        // The secondary result is only forwarded to the activation manager; no caller waits for
        // it.
        ActivationManager.getInstance(mContext).onDynamicBrandingFinish(result);
    }

    /**
     * If a run is already active, doDynamicBranding returns at once and this returns the UNKNOWN
     * just stored, unless the active run's callback overwrites it first.
     */
    public ResultCode startDynamicBranding() {
        ResultCode doDynamicBranding = ResultCode.UNKNOWN;
        mResultCode = doDynamicBranding;
        Logger.debug(TAG, "startDynamicBranding doDynamicBranding: start");
        doDynamicBranding();
        Logger.debug(TAG, "startDynamicBranding doDynamicBranding: end");
        doDynamicBranding = mResultCode;
        return doDynamicBranding;
    }

    @Override
    public void timeoutThreadExit(int threadID) {
        // Only this class's timeout id ends the wait, with ERROR_TIMEOUT as the result.
        if (threadID == DYNAMIC_BRANDING_TIME_OUT_THREAD_ID) {
            mResultCode = ResultCode.ERROR_TIMEOUT;
            endPrimaryDynamicBranding();
        }
    }

    private void doDynamicBranding() {
        synchronized (mSyncObj) {
            // The check and the set happen under one lock, so two callers cannot both start a run.
            if (mIsDynamicBrandingRunning) {
                Logger.error(TAG, "dynamic branding is already running");
                return;
            }
            mIsDynamicBrandingRunning = true;
            mPrimaryBrandingEnded = false;
        }

        // Start timeout thread with twice the loopback timeout period.
        mTimeoutThread = new ServerTimeoutThread(
                ConfigManager
                        .getInstance(mContext)
                        .getIntegerConfig(
                                ConfigManager.Configuration.LOOP_BACK_TIMEOUT_SECS) * 2 * 1000,
                DYNAMIC_BRANDING_TIME_OUT_THREAD_ID, this, null);
        // The timeout is given in milliseconds, so a loopback timeout of 30 s yields 30 * 2 * 1000
        // = 60000. It is started before branding, so the wait still ends if no branding callback
        // ever arrives.
        mTimeoutThread.start();

        final DynamicBrandingManagerDelegate brandingManagerDelegate = new DynamicBrandingManagerDelegate(
                mContext);
        // Registers this object as the observer; the outcome comes back through the callbacks
        // above, not through a return value.
        brandingManagerDelegate.startDynamicBranding(this);

        synchronized (mSyncObj) {
            // The loop guards against spurious wakeups. An interrupt is only logged and the wait
            // resumes, so only the flag ends it.
            while (mPrimaryBrandingEnded == false) {
                try {
                    mSyncObj.wait();
                } catch (InterruptedException e) {
                    Logger.warn(TAG, "doDynamicBranding: ", e);
                }
            }
        }
    }

}
