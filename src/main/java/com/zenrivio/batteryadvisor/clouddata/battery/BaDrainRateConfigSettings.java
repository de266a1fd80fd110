/*
 * Named preference storage for the drain-rate cloud lookup. The key constants name its schedule,
 * server and enable entries, and the DEFAULT constants give the values meant for entries that are
 * absent. On a storage version change, the stored address and key entries are removed before the
 * base upgrade runs.
 */
package com.zenrivio.batteryadvisor.clouddata.battery;

import android.content.Context;

import com.intel.android.storage.SharedPreferencesStorage;
import com.intel.android.storage.Storage;

public final class BaDrainRateConfigSettings extends SharedPreferencesStorage {
    
    public static final String STORAGE_NAME = "ba.drainrate.lookup";
    public final static String BA_DRAIN_RATE_CLOUD_LOOKUP_INTERVAL = "interval";
    public final static String BA_DRAIN_RATE_CLOUD_LOOKUP_START_HOUR = "start_hour";
    public final static String BA_DRAIN_RATE_CLOUD_LOOKUP_RANDOM_RANGE = "random_range";
    public final static String BA_DRAIN_RATE_LOOKUP_ADDR = "addr";
    public final static String BA_DRAIN_RATE_LOOKUP_KEY = "key";
    public final static String BA_DRAIN_RATE_LOOKUP_API = "api";
    public final static String BA_DRAIN_RATE_LOOKUP_API_VER = "api_ver";
    public final static String BA_DRAIN_RATE_LOOKUP_ENABLED = "enabled";
    /**
     * Set to true by BatteryDataTask once a cloud drain-rate result has been parsed and saved.
     */
    public final static String BA_DRAIN_RATE_LOOKUP_FIRST = "ba_drain_rate_lookup_first";
    public final static boolean DEFAULT_BA_DRAIN_RATE_LOOKUP_ENABLED = true;
    /**
     * In Scheduler, an interval of 0 builds a daily trigger and 1 a weekly one on a random
     * weekday; any other value yields no trigger, so nothing is scheduled.
     */
    public final static int DEFAULT_BA_DRAIN_RATE_CLOUD_LOOKUP_INTERVAL = 1;
    public final static int DEFAULT_BA_DRAIN_RATE_CLOUD_LOOKUP_START_HOUR = 2;
    public final static int DEFAULT_BA_DRAIN_RATE_CLOUD_LOOKUP_RANDOM_RANGE = 5;
    public final static String DEFAULT_BA_DRAIN_RATE_LOOKUP_ADDR = "https://appinfo.example/rep/v1/";
    public final static String DEFAULT_BA_DRAIN_RATE_LOOKUP_KEY = "YOUR_API_KEY";
    public final static String DEFAULT_BA_DRAIN_RATE_LOOKUP_API = "REP";
    public final static String DEFAULT_BA_DRAIN_RATE_LOOKUP_API_VER = "2";
    
    public BaDrainRateConfigSettings(Context ctx) {
        super(ctx, STORAGE_NAME);
    }
    
    @Override
    public void upgrade(int oldVersion, int newVersion) {
        // The removals are batched in one transaction and committed before super.upgrade, so they
        // take effect ahead of the base class's own upgrade step.
        Storage.Editor editor = transaction();
        //To remove the addr and key.
        editor.remove(BA_DRAIN_RATE_LOOKUP_ADDR);
        editor.remove(BA_DRAIN_RATE_LOOKUP_KEY);
        editor.commit();
        super.upgrade(oldVersion, newVersion);
    }
    
}
