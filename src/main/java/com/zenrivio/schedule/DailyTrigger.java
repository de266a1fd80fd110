package com.zenrivio.schedule;

/**
 * Implements the functionality of a ScheduleTrigger. The daily trigger class supports trigger
 * times on a day interval basis. The interval of days provided in the trigger will determine
 * the number of days between trigger firings. The time specified in the trigger will determine
 * when the trigger will occur between the intervals.   
 *
 */
public final class DailyTrigger extends TimedTrigger {
    private static final long serialVersionUID = 7092547547406929400L;

    /**
     * The constructor takes required information in the form of separate values. Hour, minute
     * and second are reduced modulo 24, 60 and 60 respectively.
     * 
     * @param days Number of days between trigger firings.
     * @param hourOfDay Hour when the trigger will occur. 0-23
     * @param minute Number of minutes after the hour, when the trigger will occur.
     * @param second Number of seconds after the minute, when the trigger will occur.
     */
    public DailyTrigger(int days, int hourOfDay, int minute, int second) {
        // Cast to long before multiplying so large day counts do not overflow int. Example: (2, 9,
        // 30, 0) gives an interval of 172800000 and a timing of 34200000. A negative argument
        // keeps its sign under %, so the timing can come out negative.
        super((long)days * 86400000L, 
                ((((long)hourOfDay % 24) * 3600000L) +
                        (((long)minute % 60) * 60000L) + 
                        (((long)second % 60) * 1000L)));
    }

    /**
     * The constructor takes required information in the form of separate values. The trigger
     * timing is reduced modulo one day.
     *  
     * @param days Number of days between trigger firings.
     * @param triggerTiming Time of day expressed as milliseconds.
     */
    public DailyTrigger(int days, long triggerTiming) {
        // Example: 90000000 reduces to 3600000, that is 01:00. A negative timing stays negative
        // under %.
        super((long)days * 86400000L,
                (triggerTiming % 86400000L));
    }

    /**
     * This is an overridden method to determine equality against the supplied object.
     * 
     * @param obj Object to compare to.
     * @return Returns true if the specified object is considered equal to this object.
     */
    @Override
    public boolean equals(Object obj) {
        boolean retVal = true;

        if(this == obj) {
            // we are the same
        } else if(obj != null && obj instanceof DailyTrigger) {
            DailyTrigger t = (DailyTrigger)obj;
            // Equality uses only interval and timing, the same two fields hashCode combines; keep
            // the two methods in step.
            if(t.mInterval != mInterval || t.mTriggerTiming != mTriggerTiming) {
                retVal = false;
            }
        } else {
            retVal = false;
        }
        return retVal;
    }

    @Override
    protected long getTriggerTimingInterval() {
        // One day in milliseconds, the same modulus both constructors apply to the trigger timing.
        return 86400000L;
    }

    @Override
    public int hashCode() {
        return (int)((31 * mInterval) + mTriggerTiming);
    }

    /**
     * Returns a string representation of this object.
     * 
     * @return Returns a string representation of the object. 
     */
    public String toString() {

        StringBuilder strBuf = new StringBuilder(128);
        strBuf.append("DailyTrigger { ");

        strBuf.append("IntervalDays = ");
        // Always whole days, since both constructors build the interval as a multiple of one day.
        strBuf.append(mInterval / 86400000L);
        strBuf.append(", TriggerTiming = ");
        strBuf.append(getTriggerHour());
        strBuf.append(':');
        strBuf.append(getTriggerMinute());
        strBuf.append(':');
        strBuf.append(getTriggerSecond());

        strBuf.append(" }");

        return strBuf.toString();
    }
}
