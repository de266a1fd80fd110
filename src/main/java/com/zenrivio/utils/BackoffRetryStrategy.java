/*
 * Schedules retries of a callback on a shared handler with delays that grow exponentially. Builder
 * collects the settings, with defaults of a 1000 ms initial delay, a one-day cap, a 1.66
 * multiplier, no retry or elapsed-time limit and no jitter; the retry limit, elapsed-time limit
 * and jitter go to the superclass. schedule keeps the last unjittered delay in mPreviousDelay, so
 * calls for one retry sequence must come in order starting at failure 1, and interleaving two
 * sequences on one instance mixes their delays.
 */
package com.zenrivio.utils;

import android.util.Log;
import com.intel.android.log.Logger;

/**
 * 
 * Exponential backoff is implemented with variable initial interval, multiplier
 * and maximum interval.
 * 
 * <br/>
 */
public final class BackoffRetryStrategy extends AbsRetryStrategy
{

    public static class Builder
    {
        public BackoffRetryStrategy build()
        {
            return new BackoffRetryStrategy(mInitialInterval,
                    mMaxInterval, mMultiplier, mMaxRetries, mMaxElapsedTime,
                    mRandomJitter);
        }

        public Builder setInitialInterval(long initialInterval)
        {
            mInitialInterval = initialInterval;
            return this;
        }

        public Builder setMaxElapsedTime(long maxElapsedTime)
        {
            mMaxElapsedTime = maxElapsedTime;
            return this;
        }

        public Builder setMaxInterval(long maxInterval)
        {
            mMaxInterval = maxInterval;
            return this;
        }

        public Builder setMaxRtries(long maxRetries)
        {
            mMaxRetries = maxRetries;
            return this;
        }

        public Builder setMultiplier(double multiplier)
        {
            mMultiplier = multiplier;
            return this;
        }

        public Builder setRandomJitter(long randomJitter)
        {
            mRandomJitter = randomJitter;
            return this;
        }

        private long mInitialInterval = 1000;

        private long mMaxInterval = 24 * 60 * 60 * 1000;

        private double mMultiplier = 1.66;

        private long mMaxRetries = Long.MAX_VALUE;

        private long mMaxElapsedTime = Long.MAX_VALUE;
        
        private long mRandomJitter = 0;
    }

    @Override
    public void cancel(Runnable callback)
    {
        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.debug(TAG, "cancel(" + callback + "), this = " + this);
        getSharedHandler().removeCallbacks(callback);
    }

    @Override
    public boolean schedule(Runnable callback, long failures)
    {
        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.debug(TAG, "schedule(" + callback + ", " + failures + "), this = " + this);

        // Expiry is decided by the superclass from the failure count; false tells the caller that
        // no retry was posted.
        if (isExpired(failures))
        {
            Logger.debug(TAG, "Expired!");
            return false;
        }

        long delay = mInitialInterval;

        // From the second failure on, the delay grows from the previous one: 1000, then 1660, then
        // 2755 (1660 × 1.66, truncated), capped at mMaxInterval. A first call with a count above 1
        // multiplies the initial zero and yields zero.
        if (1 != failures)
        {
            delay = (long) (mPreviousDelay * mMultiplier);
            if (delay > mMaxInterval)
                delay = mMaxInterval;
        }

        // Stored before jitter is added, so jitter shifts one attempt without compounding into the
        // next.
        mPreviousDelay = delay;
        
        delay = delay + getJitter();

        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.debug(TAG, "Scheduled! delay = " + delay);
        // Returns the handler's post result, which is false if the post could not be queued.
        return getSharedHandler().postDelayed(callback, delay);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(128);
        sb.append(TAG);
        sb.append(" { mInitialInterval = ");
        sb.append(mInitialInterval);
        sb.append(", mMaxInterval = ");
        sb.append(mMaxInterval);
        sb.append(", mMultiplier = ");
        sb.append(mMultiplier);
        sb.append(", mPreviousDelay = ");
        sb.append(mPreviousDelay);
        sb.append(" }");
        return sb.toString();
    }

    protected BackoffRetryStrategy(long initialInterval, long maxInterval,
            double multiplier, long maxRetries, long maxElapsedTime,
            long randomJitter)
    {
        super(maxRetries, maxElapsedTime, randomJitter);
        mInitialInterval = initialInterval;
        mMaxInterval = maxInterval;
        mMultiplier = multiplier;
    }

    private long mPreviousDelay;

    private final long mInitialInterval, mMaxInterval;

    private final double mMultiplier;

    private static final String TAG = "BackoffRetryStrategy";
}
