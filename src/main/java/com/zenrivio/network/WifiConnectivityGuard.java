/*
 * Lets several callers share one WifiConnectivity: each guard adds a reference to a static
 * instance, and the last guard to close closes that instance. A guard asks for Wi-Fi at creation
 * and in connect, and waitFor then blocks in steps of at most 500 ms. The wait ends when Wi-Fi
 * connects, turns off, has no pending scan and no known network in range, or when the deadline
 * passes. close and cancel can end a wait from another thread by notifying the guard's own lock
 * object.
 */
package com.zenrivio.network;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.intel.android.log.Logger;

public final class WifiConnectivityGuard {
    private final static String TAG = "WifiConnectivityGuard";
    private static final long CONNECTION_CHECK_PERIOD = 500;
    private static WifiConnectivity sConnectivity;
    /**
     * Number of guards not yet closed; changed only under the class monitor in acquire and
     * release.
     */
    private static int sConnectivityRefCount = 0;

    /**
     * Cleared once by close, so each guard releases its reference at most once.
     */
    private boolean mIsHeld = true;
    private boolean mCancelled = false;
    private final Object mSynchronizer = new Object();

    public WifiConnectivityGuard(Context context) {
        acquireConnectivity(context);

        enable();
    }

    private synchronized static void acquireConnectivity(Context context) {
        if (null == sConnectivity)
            sConnectivity = new WifiConnectivity(context);

        ++sConnectivityRefCount;
    }

    private void enable() {
        synchronized (mSynchronizer) {
            if (!mIsHeld)
                return;

            sConnectivity.enable();
        }
    }

    /**
     * The last release closes the shared instance and drops it, so the next guard builds a new
     * one.
     */
    private static synchronized void releaseConnectivity() {
        if (0 == --sConnectivityRefCount) {
            sConnectivity.close();

            sConnectivity = null;
        }
    }

    /**
     * Only affects a wait already in progress, because waitFor clears mCancelled when it starts.
     */
    public void cancel() {
        synchronized (mSynchronizer) {
            if (mIsHeld && !mCancelled) {
                mCancelled = true;

                mSynchronizer.notifyAll();
            }
        }
    }

    public void close() {
        synchronized (mSynchronizer) {
            if (mIsHeld) {
                mIsHeld = false;

                mSynchronizer.notifyAll();

                releaseConnectivity();
            }
        }
    }

    public void connect(long timeover) {
        enable();

        waitFor(timeover);
    }

    /**
     * Releases the reference if the guard was never closed explicitly.
     */
    @Override
    protected void finalize() throws Throwable {
        close();

        super.finalize();
    }

    public boolean isConnected() {
        synchronized (mSynchronizer) {
            // A closed guard reports false without touching the shared instance, which may already
            // be gone.
            return mIsHeld && sConnectivity.isConnected();
        }
    }

    public void waitFor(long timeover) {
        synchronized (mSynchronizer) {
            mCancelled = false;
            long startTime = SystemClock.elapsedRealtime();

            if (mIsHeld && !mCancelled)
                sConnectivity.scan();

            // Wait while Wi-Fi is on but not connected and a scan is running or a known network is in range
            while (mIsHeld && !mCancelled && sConnectivity.isEnabled() && !sConnectivity.isConnected() && (sConnectivity.isScanning() || sConnectivity.hasKnownWiFi())) {
                // The deadline counts from the earlier of Wi-Fi coming on and the start of this
                // call. For example, with Wi-Fi on at 1000, the call at 3000 and timeover 5000,
                // the end is 6000; if Wi-Fi came on later, at 4000, the call start 3000 is used
                // and the end is 8000.
                long baseTime = sConnectivity.getEnablingTimestamp();
                if (baseTime > startTime)
                    baseTime = startTime;

                long endTime = baseTime + timeover;
                long timeoutLeft = endTime - SystemClock.elapsedRealtime();
                if (0 >= timeoutLeft)
                    break;

                try {
                    // Sleeps at most 500 ms so the loop rechecks the Wi-Fi state regularly; close
                    // or cancel wake it early, and an interrupt just moves on to the next check.
                    mSynchronizer.wait((CONNECTION_CHECK_PERIOD < timeoutLeft) ? CONNECTION_CHECK_PERIOD : timeoutLeft);
                } catch (InterruptedException ex) {
                }
            }

            if (Logger.isLoggable(TAG, Log.DEBUG))
                Logger.debug(TAG, "waitFor(" + timeover + ") connected = " + isConnected() + " { mIsHeld = " + mIsHeld + ", mCancelled = " + mCancelled + ", startTime = " + startTime + ", baseTime = " + (mIsHeld ? String.valueOf(sConnectivity.getEnablingTimestamp()) : "-") + " }");
        }
    }
}
