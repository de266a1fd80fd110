/*
 * Holds one rejected call: its number, the call log date as the rejection time, and its duration.
 * The fields stay mutable because doAction rewrites the number.
 */
package com.zenrivio.reminder.reject;

public class RejectedCallLog {
    public long duration;
    public String number;
    public long rejectTime;

    public RejectedCallLog(String number, long rejectTime, long duration) {
        super();
        this.number = number;
        this.rejectTime = rejectTime;
        this.duration = duration;
    }
}
