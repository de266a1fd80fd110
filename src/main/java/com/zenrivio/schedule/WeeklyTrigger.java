/*
 * Weekly trigger whose timing is stored as milliseconds since a Thursday midnight, the epoch's
 * weekday, so one timing week runs from Thursday to Wednesday. The day constants use Calendar's
 * numbering, with Sunday as 1.
 */
package com.zenrivio.schedule;

public final class WeeklyTrigger extends TimedTrigger {
    public static final int FRIDAY = 6;
    public static final int MONDAY = 2;
    public static final int SATURDAY = 7;
    public static final int SUNDAY = 1;
    public static final int THURSDAY = 5;
    public static final int TUESDAY = 3;
    public static final int WEDNESDAY = 4;
    private static final long serialVersionUID = 429830775328246142L;

    public WeeklyTrigger(int intervalWeeks, int triggerDay, long triggerTime) {
        // Maps triggerDay to a count of days after Thursday: MONDAY (2) gives (2+7−5)%7 = 4. Only
        // the time-of-day part of triggerTime is kept.
        super(((long) intervalWeeks) * MILLISECONDS_PER_WEEK, ((((triggerDay + 7) - 5) % 7) * MILLISECONDS_PER_DAY) + (triggerTime % MILLISECONDS_PER_DAY));
    }

    public WeeklyTrigger(long intervalWeeks, int triggerDay, int triggerHour, int triggerMinute, int triggerSecond) {
        // Each part is reduced modulo its next larger unit, so hour 25 counts as 1, minute 61 as 1
        // and second 75 as 15.
        super(MILLISECONDS_PER_WEEK * intervalWeeks, (MILLISECONDS_PER_DAY * ((long) (((triggerDay + 7) - 5) % 7))) + ((((MILLISECONDS_PER_HOUR * ((long) triggerHour)) % MILLISECONDS_PER_DAY) + ((MILLISECONDS_PER_MINUTE * ((long) triggerMinute)) % MILLISECONDS_PER_HOUR)) + ((1000 * ((long) triggerSecond)) % MILLISECONDS_PER_MINUTE)));
    }

    @Override
    protected long getTriggerTimingInterval() {
        return MILLISECONDS_PER_WEEK;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || !(object instanceof WeeklyTrigger)) {
            return false;
        }
        WeeklyTrigger trigger = (WeeklyTrigger) object;
        // Two triggers are equal when both their period and their timing match.
        if (trigger.mInterval == this.mInterval && trigger.mTriggerTiming == this.mTriggerTiming) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (int) ((this.mInterval * 31) + this.mTriggerTiming);
    }

    public int getTriggerDay() {
        // Reverses the constructor mapping: 4 days after Thursday gives (4+4)%7+1 = 2, which is
        // MONDAY.
        return (int) (4 + (this.mTriggerTiming / MILLISECONDS_PER_DAY)) % 7 + 1;
    }

    @Override
    public String toString() {
        return new StringBuilder(128).append("WeeklyTrigger { IntervalWeeks = ").append(this.mInterval / MILLISECONDS_PER_WEEK).append(", TriggerTiming = ").append(getTriggerDay()).append(' ').append(getTriggerHour()).append(':').append(getTriggerMinute()).append(':').append(getTriggerSecond()).append(" }").toString();
    }
}
