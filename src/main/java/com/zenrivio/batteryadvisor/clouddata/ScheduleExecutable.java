/*
 * Contract for running a cloud job, optionally with a schedule callback and a held lock.
 */
package com.zenrivio.batteryadvisor.clouddata;

import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.sustention.SustentionLock;

public interface ScheduleExecutable {
    void execute();
    void execute(final ScheduleCallback cb, final SustentionLock lock);
}
