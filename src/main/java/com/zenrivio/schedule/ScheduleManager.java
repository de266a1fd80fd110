package com.zenrivio.schedule;

import java.text.DateFormat;
import java.util.Date;

/**
 * Service interface registered under NAME; ScheduleManagerDelegate and ScheduleEventReceiver look
 * the implementation up by that name.
 */
public interface ScheduleManager {
    /**
     * @category Constants
     */
    public static final String NAME = "mfe.schedule";

    /**
     * Set the specified scheduler for the specified uri.
     * 
     * uri: A global unique schedule task id, which is compliance with the URI specification. You can
     * use "ScheduleManager.class.getName() + '/' + {xxx.yyy.zzz}" as a schedule task uri.
     * 
     * trigger: can't be null.
     * 
     * reminder: can't be null, it is fired when the schedule is due.
     */
    void set(String uri, ScheduleTrigger trigger, ScheduleReminder reminder);
    
    /**
     * Delete the schedule.
     */
    void delete(String uri);

    /**
     * Get the schedule for the specified uri.
     */
    Schedule get(String uri);

    /**
     * Snapshot of a task's times and counts, taken under the manager's lock.
     */
    public static class Schedule {
        public final String uri;
        public final ScheduleTrigger trigger;
        public final ScheduleReminder reminder;
        /**
         * Wall-clock milliseconds of the last finished firing; for a task never fired, the time it
         * was first set.
         */
        public final long previousFireTime;
        /**
         * Wall-clock milliseconds, or Long.MAX_VALUE when stopped, or Long.MIN_VALUE when
         * recalculated during a firing and awaiting a new calculation.
         */
        public final long nextTriggerTime;
        public final int fireCount;

        public Schedule(String uri, ScheduleTrigger trigger, ScheduleReminder reminder,
                long previousFireTime, long nextTriggerTime, int fireCount) {
            this.uri = uri;
            this.trigger = trigger;
            this.reminder = reminder;
            this.previousFireTime = previousFireTime;
            this.nextTriggerTime = nextTriggerTime;
            this.fireCount = fireCount;
        }

        public String toString() {
            DateFormat dateTime = DateFormat.getInstance();

            StringBuilder strBuf = new StringBuilder(128);
            strBuf.append("Schedule { ");

            strBuf.append("uri = ");
            strBuf.append(uri);
            strBuf.append(", trigger = ");
            strBuf.append(trigger);
            strBuf.append(", reminder = ");
            strBuf.append(reminder);
            strBuf.append(", previousFireTime = ");
            strBuf.append(dateTime.format(new Date(previousFireTime)));
            strBuf.append(", nextTriggerTime = ");
            // The markers are checked first, since formatting them as dates would be meaningless.
            if (Long.MAX_VALUE == nextTriggerTime) {
                strBuf.append("[STOPPED]");
            } else if (Long.MIN_VALUE == nextTriggerTime) {
                strBuf.append("[RUNNING]");
            } else {
                strBuf.append(dateTime.format(new Date(nextTriggerTime)));
            }
            strBuf.append(", fireCount = ");
            strBuf.append(fireCount);

            strBuf.append(" }");

            return strBuf.toString();
        }
    }
}
