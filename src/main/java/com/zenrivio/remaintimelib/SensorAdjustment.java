/*
 * Keeps named long adjustments in a map mirrored into a private SharedPreferences file, loading
 * them once at construction and writing each change through with a synchronous commit;
 * getAdjustments returns their sum, so setting an existing key replaces its value rather than
 * adding to it.
 */
package com.zenrivio.remaintimelib;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class SensorAdjustment {
    private static final String PREF_NAME = "sensoradjustment_pref";
    private Context mContext;
    private Map<String, Long> mAllAdjustments = new HashMap<>();

    public SensorAdjustment(Context context) {
        this.mContext = context;
        load();
    }

    /**
     * Copies only entries stored as Long; values of any other type in the same preferences file
     * are skipped and never counted.
     */
    private void load() {
        Map<String, ?> all = this.mContext.getSharedPreferences(PREF_NAME, 0).getAll();
        for (String key : all.keySet()) {
            Object value = all.get(key);
            if (value instanceof Long) {
                this.mAllAdjustments.put(key, Long.valueOf(((Long) value).longValue()));
            }
        }
    }

    public void clear() {
        this.mAllAdjustments.clear();
        SharedPreferences.Editor edit = this.mContext.getSharedPreferences(PREF_NAME, 0).edit();
        edit.clear();
        edit.commit();
    }

    /**
     * Sums the in-memory values, so an empty map gives 0; for example keys a=300 and b=-100 give
     * 200.
     */
    public long getAdjustments() {
        long total = 0;
        for (Map.Entry<String, Long> entry : this.mAllAdjustments.entrySet()) {
            total += entry.getValue().longValue();
        }
        return total;
    }

    public void setAdjustment(String key, Long value) {
        if (this.mAllAdjustments != null) {
            this.mAllAdjustments.put(key, value);
            SharedPreferences.Editor edit = this.mContext.getSharedPreferences(PREF_NAME, 0).edit();
            edit.putLong(key, value.longValue());
            edit.commit();
        }
    }
}
