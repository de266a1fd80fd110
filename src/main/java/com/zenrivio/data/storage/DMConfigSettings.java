/*
 * Static helpers read and write a few data settings kept in the storage named "dm.cfg": a monthly
 * bandwidth limit, two on/off flags, a start day, a notify threshold and a notified flag. Each
 * helper builds a new StorageManager from the given Context, looks up that storage by
 * STORAGE_NAME, and does one thing: a read, a put with commit, a reset, or a listener change.
 * Callers therefore need no instance. The constructor hands the same name to the
 * SharedPreferencesStorage base, which is how DMStorageAgent exposes this storage as a
 * StorageItem.
 */
package com.zenrivio.data.storage;

import android.content.Context;

import com.intel.android.storage.SharedPreferencesStorage;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;

public final class DMConfigSettings extends SharedPreferencesStorage {

    /**
     * The default equals LIMIT_NOT_SET, so a missing limit key reads back as "no limit set".
     */
    public static final long DEFAULT_VALUE_BANDWIDTH_MONTHLY = -1;
    public static final int LIMIT_NOT_SET = -1;
    public static final boolean DEFAULT_VALUE_DM_ENABLED = true;
    public static final boolean DEFAULT_VALUE_DM_BLOCK_ENABLED = false;
    public static final int DEFAULT_VALUE_DAY_START = 1;
    public static final int DEFAULT_VALUE_CONSUMED_THRESHOLD_NOTIFY = 0;
    public static final boolean DEFAULT_VALUE_DATA_USED_NOTIFIED = false;

    /**
     * The constructor and every static helper use this name, so all reads and writes here go to
     * the same storage; changing it moves every setting at once.
     */
    public static final String STORAGE_NAME = "dm.cfg";

    public static final String KEY_BANDWIDTH_MONTHLY = "monthly_bandwidth";
    public static final String KEY_DM_ENABLED = "dm_enabled";
    public static final String KEY_DM_BLOCK_ENABLED = "dm_block_enabled";
    public static final String KEY_DAY_START = "start_day";
    public static final String KEY_CONSUMED_THRESHOLD_NOTIFY = "notify_threshold";
    public static final String KEY_DATA_USED_NOTIFIED = "data_used_notify";

    public DMConfigSettings(Context context) {
        super(context, STORAGE_NAME);
    }

    /**
     * Returns the raw stored value, which is -1 when no limit has been stored.
     */
    public static long getDataLimit(Context context) {
        return getLong(context, KEY_BANDWIDTH_MONTHLY, DEFAULT_VALUE_BANDWIDTH_MONTHLY);
    }

    /**
     * Compares the stored value, or -1 when the key is absent, with LIMIT_NOT_SET widened to long.
     * A limit explicitly stored as -1 therefore also counts as not set.
     */
    public static boolean isDataLimitSet(Context mContext) {
        return getLong(mContext, KEY_BANDWIDTH_MONTHLY, DEFAULT_VALUE_BANDWIDTH_MONTHLY) != (long) LIMIT_NOT_SET;
    }

    public static boolean isDmEnabled(Context context) {
        return getBoolean(context, KEY_DM_ENABLED , DEFAULT_VALUE_DM_ENABLED);
    }

    public static boolean isDmBlockEnabled(Context context) {
        return getBoolean(context, KEY_DM_BLOCK_ENABLED , DEFAULT_VALUE_DM_BLOCK_ENABLED);
    }

    /**
     * Registration and removal each look the storage up again by STORAGE_NAME. Pass the same
     * listener object to unregisterConfigListener to undo this call.
     */
    public static void registerConfigListener(Context context, Storage.Listener listener) {
        StorageManager manager = new StorageManager(context);
        Storage storage = manager.getStorage(STORAGE_NAME);
        storage.registerOnStorageChangeListener(listener);
    }

    public static void unregisterConfigListener(Context context, Storage.Listener listener) {
        StorageManager manager = new StorageManager(context);
        Storage storage = manager.getStorage(STORAGE_NAME);
        storage.unregisterOnStorageChangeListener(listener);
    }

    /**
     * Each getter passes defaultValue through to the storage lookup. The typed wrappers above rely
     * on this to supply their DEFAULT_VALUE constants.
     */
    public static final boolean getBoolean(Context context, String key, boolean defaultValue) {
        StorageManager manager = new StorageManager(context);
        Storage storage = manager.getStorage(STORAGE_NAME);
        return storage.getBoolean(key, defaultValue);
    }

    public static final int getInt(Context context, String key, int defaultValue) {
        StorageManager manager = new StorageManager(context);
        Storage storage = manager.getStorage(STORAGE_NAME);
        return storage.getInt(key, defaultValue);
    }

    public static final String getString(Context context, String key, String defaultValue) {
        StorageManager manager = new StorageManager(context);
        Storage storage = manager.getStorage(STORAGE_NAME);
        return storage.getString(key, defaultValue);
    }

    public static final long getLong(Context context, String key, long defaultValue) {
        StorageManager manager = new StorageManager(context);
        Storage storage = manager.getStorage(STORAGE_NAME);
        return storage.getLong(key, defaultValue);
    }

    /**
     * Each setter opens a transaction, puts one key and commits it at once. Writing several keys
     * therefore takes several separate commits.
     */
    public static final void setBoolean(Context context, String key, boolean value) {
        StorageManager manager = new StorageManager(context);
        Storage storage = manager.getStorage(STORAGE_NAME);
        storage.transaction().putBoolean(key, value).commit();
    }

    public static final void setInt(Context context, String key, int value) {
        StorageManager manager = new StorageManager(context);
        Storage storage = manager.getStorage(STORAGE_NAME);
        storage.transaction().putInt(key, value).commit();
    }

    public static final void setString(Context context, String key, String value) {
        StorageManager manager = new StorageManager(context);
        Storage storage = manager.getStorage(STORAGE_NAME);
        storage.transaction().putString(key, value).commit();
    }

    public static final void setLong(Context context, String key, long value) {
        StorageManager manager = new StorageManager(context);
        Storage storage = manager.getStorage(STORAGE_NAME);
        storage.transaction().putLong(key, value).commit();
    }

    /**
     * Resets the whole named storage, not a single key, so every setting listed above is affected.
     */
    public static final void reset(Context context) {
        StorageManager manager = new StorageManager(context);
        Storage storage = manager.getStorage(STORAGE_NAME);
        storage.reset();
    }
}
