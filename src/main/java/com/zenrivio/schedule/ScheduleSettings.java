/*
 * Persists the device boot time and time-zone offset in the key-value storage named
 * schedule.settings, so the scheduler can compare them with the current boot's values. Each
 * accessor opens the storage afresh, and reads return 0 when a key was never written.
 */
package com.zenrivio.schedule;

import android.content.Context;

import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;

final class ScheduleSettings {
    private final static String SCHEDULE_STORAGE = "schedule.settings";

    private final static String PROPERTY_BOOT_TIME = "boot_time";

    private final static String PROPERTY_TIMEZONE_OFFSET = "timezone_offset";

    public final static long getDeviceBootTime(Context context) {
        StorageManager sp = new StorageManager(context);
        Storage settings = sp.getStorage(SCHEDULE_STORAGE);
        return settings.getLong(PROPERTY_BOOT_TIME, 0);
    }

    public final static int getTimeZoneOffset(Context context) {
        StorageManager sp = new StorageManager(context);
        Storage settings = sp.getStorage(SCHEDULE_STORAGE);
        return settings.getInt(PROPERTY_TIMEZONE_OFFSET, 0);
    }

    /**
     * Both values go into one transaction and are committed together. The scheduler writes zeros
     * here while recalculating and the real values afterwards.
     */
    public final static void set(Context context, long bootTime, int timeZoneOffset) {
        StorageManager sp = new StorageManager(context);
        Storage settings = sp.getStorage(SCHEDULE_STORAGE);
        Storage.Editor ed = settings.transaction();
        ed.putLong(PROPERTY_BOOT_TIME, bootTime);
        ed.putInt(PROPERTY_TIMEZONE_OFFSET, timeZoneOffset);
        ed.commit();
    }
}
