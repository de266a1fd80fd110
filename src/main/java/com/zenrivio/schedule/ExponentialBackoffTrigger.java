package com.zenrivio.schedule;

import android.content.Context;

/**
 * A trigger that starts off firing clients on an initial interval.  After the trigger fires, the next fire
 * will be initialInterval  * backoffCoefficient, and so on.  The interval keeps growing on each backoff
 * until the next interval would exceed the threshold.
 * 
 */
public class ExponentialBackoffTrigger implements ScheduleTrigger {
    
    private static final long serialVersionUID = -92836649599381547L;
    
    final private long mInitialInterval;
    
    final private double mBackoffCoefficient;
    
    final private long mIntervalThreshold;
    
    /**
     * Product of the coefficients applied so far; 1 means no backoff yet.
     */
    private double mCurrentBackoff;
    
    private long mCurrentInterval;
    
    /**
     * Constructor.
     * 
     * @param initialInterval Initial interval between trigger firings.
     * @param backoffCoefficient Backoff interval.  
     * @param intervalThreshold Max threshold at which backoff intervals cant be exceeded
     */
    public ExponentialBackoffTrigger(long initialInterval, double backoffCoefficient, 
            long intervalThreshold) {
        mInitialInterval = initialInterval;
        mBackoffCoefficient = backoffCoefficient;
        mIntervalThreshold = intervalThreshold;
        mCurrentBackoff = 1;
        mCurrentInterval = mInitialInterval;
    }
   
    /**
     * Get the current backoff interval
     * 
     * @return Returns the current backoff interval.
     */
    public long getCurrentInterval() {
        return mCurrentInterval;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.zenrivio.schedule.ScheduleTrigger#getNextTriggerTime(android.content.Context, long,
     * long)
     */
    @Override
    public long getNextTriggerTime(Context context, long currentTime, long previousTime) {
        long nextTrigger = 0;
        if (currentTime > previousTime) {
            // Counts from the previous fire while that lies in the past, so the result can already
            // have passed.
            nextTrigger = previousTime + mCurrentInterval;
        } else {
            // Otherwise, for example after the clock moved back, counts from the current time.
            nextTrigger = currentTime + mCurrentInterval;
        }
        return nextTrigger;
    }
    
    /**
     * Proceed to the next backoff
     * 
     */
    public void next() {
        // The interval is recomputed from the initial value times the accumulated backoff, so
        // truncation to long does not compound. Example: initial 60000, coefficient 2, threshold
        // 300000 gives 120000, then 240000. The next value, 480000, exceeds the threshold, so the
        // interval stays at 240000 on every later call.
        double nextBackoff = mCurrentBackoff * mBackoffCoefficient;
        long nextInterval = (long)(mInitialInterval * nextBackoff);
        
        // An interval equal to the threshold is still accepted.
        if (mIntervalThreshold >= nextInterval) {
            //Only set interval and backoff coefficent if we are still under
            //our threshold
            mCurrentBackoff = nextBackoff;
            mCurrentInterval = nextInterval;
        }
    }
    
    /**
     * Reset the backoff value to initial
     */
    public void reset() {
        mCurrentBackoff = 1;
        mCurrentInterval = mInitialInterval;
    }

    @Override
    public String toString() {

        StringBuilder strBuf = new StringBuilder(256);
        strBuf.append("ExponentialBackoffTrigger { ");

        strBuf.append("mInitialInterval = ");
        strBuf.append(mInitialInterval);
        strBuf.append(", mBackoffCoefficient = ");
        strBuf.append(mBackoffCoefficient);
        strBuf.append(", mIntervalThreshold = ");
        strBuf.append(mIntervalThreshold);
        strBuf.append(", mCurrentBackoff = ");
        strBuf.append(mCurrentBackoff);
        strBuf.append(", mCurrentInterval = ");
        strBuf.append(mCurrentInterval);

        strBuf.append(" }");

        return strBuf.toString();
    }
}
