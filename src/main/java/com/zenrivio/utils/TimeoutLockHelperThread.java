/*
 * Counts down a timeout in ticks on its own thread and lets an activity pause and resume adjust
 * the elapsed time. run adds one tick period to mCurWait each time the cancel latch stays closed
 * for a tick, then reports the whole seconds left to the tick listener. It calls timeoutThreadExit
 * once mCurWait reaches mMilSec, while a released latch ends the thread without that call.
 */
package com.zenrivio.utils;

import com.intel.android.debug.Tracer;
import com.ixsarix.core.ServerTimeoutThread;

import java.util.concurrent.TimeUnit;

public class TimeoutLockHelperThread extends ServerTimeoutThread {

    /**
     * Holds the time stamp in milliseconds of the last pause, or -1 when no pause is pending.
     */
    private long mActivityPauseDuration = -1;
    private volatile long mCurWait = 0;
  

    public TimeoutLockHelperThread(long milSec, int tickAfter, int id,
            ServerErrorListener errCallback, TimeoutListener callback) {
        super(milSec, tickAfter, id, errCallback, callback);
    }

    public TimeoutLockHelperThread(long milSec, int tickAfter,
            ServerErrorListener errCallback, TimeoutListener callback) {
        super(milSec, tickAfter, errCallback, callback);
    }

    public void OnActivityPause() {
        mActivityPauseDuration = System.currentTimeMillis();
    }

    /**
     * Adds the paused span to mCurWait and returns the whole seconds left, or 0 if no pause was
     * recorded. With mMilSec 30000 and mCurWait 29500 the division gives 0, so 1 is returned; once
     * mCurWait passes mMilSec the result is negative.
     */
    public synchronized int OnActivityResume() {
        int timeLeft = 0;
        if (mActivityPauseDuration != -1) {
            mCurWait += (System.currentTimeMillis() - mActivityPauseDuration);
            mActivityPauseDuration = -1;
            timeLeft = (int) ((mMilSec - mCurWait) / 1000);
            // Do not end up with 0, even for less than 1 second left
            timeLeft = timeLeft == 0 ? 1 : timeLeft;

        }
        return timeLeft;
    }



    @Override
    public void run() {

        while (true) {
            try {
                if (mCurWait < mMilSec) {
                    if (!mCancelLatch.await(mTickAfter, TimeUnit.MILLISECONDS)) {
                        int secondsLeft;
                        // The tick update shares the lock with OnActivityResume, so both additions
                        // to mCurWait happen one at a time.
                        synchronized (this) {
                            mCurWait += mTickAfter;
                            secondsLeft = (int) ((mMilSec - mCurWait) / 1000);
                        }
                        TimeoutListener callback = mTickCallbackReference.get();
                        if (callback != null)
                            callback.nextTick(secondsLeft);
                        continue;
                    }
                } else {
                    mCallback.timeoutThreadExit(mId);
                }
                // cancelled or timed out
                return;
            } catch (InterruptedException ex) {
                // An interrupt is only logged and the loop starts again, so it does not end the
                // countdown.
                Tracer.e("TimeoutLockHelperThread", "", ex);
            }
        }
    }
}
