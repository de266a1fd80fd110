/*
 * Base class for triggers that fire at a fixed local-time offset inside a repeating period. It
 * rounds the current time down to the latest such instant and passes that instant to the parent's
 * interval logic.
 */
package com.zenrivio.schedule;

import android.content.Context;

import java.util.TimeZone;

public abstract class TimedTrigger extends IntervalTrigger {
    protected static final long MILLISECONDS_PER_DAY = 86400000;
    protected static final long MILLISECONDS_PER_HOUR = 3600000;
    protected static final long MILLISECONDS_PER_MINUTE = 60000;
    protected static final long MILLISECONDS_PER_SECOND = 1000;
    protected static final long MILLISECONDS_PER_WEEK = 604800000;
    private static final long serialVersionUID = 1814226476467486149L;
    protected final long mTriggerTiming;

    public TimedTrigger(long interval, long triggerTiming) {
        super(interval);
        this.mTriggerTiming = triggerTiming;
    }

    protected abstract long getTriggerTimingInterval();

    /**
     * Converts the local timing to UTC using the zone offset at lastFiredTime, then floors
     * currentTime to a whole number of periods from base. The second branch handles currentTime
     * before base, because Java division truncates toward zero. With period 7, base 100 and
     * currentTime 90: (−10−7+1)/7 = −2, which gives 86, the last occurrence not after 90.
     */
    protected long getLatestTriggerTiming(long lastFiredTime, long currentTime) {
        long base = this.mTriggerTiming - ((long) TimeZone.getDefault().getOffset(lastFiredTime));
        long interval = getTriggerTimingInterval();
        if (currentTime >= base) {
            return ((currentTime - base) / interval) * interval + base;
        }
        return base + ((((currentTime - base) - interval) + 1) / interval) * interval;
    }

    @Override
    public long getNextTriggerTime(Context ctx, long lastFiredTime, long currentTime) {
        return super.getNextTriggerTime(ctx, lastFiredTime, getLatestTriggerTiming(lastFiredTime, currentTime));
    }

    public int getTriggerHour() {
        // Drops whole days, so for a weekly timing this is the hour within the day.
        return (int) ((this.mTriggerTiming % MILLISECONDS_PER_DAY) / MILLISECONDS_PER_HOUR);
    }

    public int getTriggerMinute() {
        return (int) ((this.mTriggerTiming % MILLISECONDS_PER_HOUR) / MILLISECONDS_PER_MINUTE);
    }

    public int getTriggerSecond() {
        return (int) ((this.mTriggerTiming % MILLISECONDS_PER_MINUTE) / 1000);
    }
}
