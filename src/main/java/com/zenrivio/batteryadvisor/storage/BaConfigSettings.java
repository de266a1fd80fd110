/*
 * Gives typed access to the ba.cfg preference store. Each key constant pairs with a DEFAULT_
 * constant that its getter returns when the key has no stored value. Every getter and setter goes
 * through BaStorageAgent, which looks the store up by STORAGE_NAME on each call, so callers need
 * only a Context and no instance. BaStorageAgent.getStorage lists an instance of this class among
 * its storage items.
 */
package com.zenrivio.batteryadvisor.storage;

import android.content.Context;

import com.intel.android.storage.SharedPreferencesStorage;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;

public final class BaConfigSettings extends SharedPreferencesStorage {
	/**
	 * The static accessors address the store by this name, and the constructor passes the same
	 * name, so the two refer to one store.
	 */
	public final static String STORAGE_NAME = "ba.cfg";
	public final static String BA_BATTERY_LOW_THRESHOLD = "ba_battery_low_threshold";

	public final static String AUTO_EXTEND_THRESHOLD = "auto_extend_threshold";
	public final static String CHARGING_NOTIFICATION_THRESHOLD = "charging_notification_threshold";
	public final static String CALL_HELPER_THRESHOLD = "call_helper__threshold";
	public final static String SYNC_DATA_THRESHOLD = "sync_data_threshold";

	public final static String KEY_LAST_EXTEND_AUTO = "last extend auto";
	public final static String KEY_LAST_EXTEND_MANUAL = "last extend manual";

	public final static String QUICK_ACCESS = "quick_access";
	public final static String AUTO_EXTEND = "auto_extend";

	public final static String MANUAL_MODE_ACTIONS = "manual_mode_action";
	public final static String ENABLE_SETTINGS_REMINDER = "enable_settings_reminder";

	public final static String ENABLE_BA_CLOUD_REPORT = "enable_ba_cloud_report";

	public final static boolean DEFAULT_ENABLE_AUTO_EXTEND = false;
	public final static int DEFAULT_ENABLE_AUTO_EXTEND_THRESHOLD = 40;
	public final static boolean DEFAULT_ENABLE_QUICK_ACCESS = true;
	public final static int DEFAULT_ENABLE_CHARGING_NOTIFICATION_THRESHOLD = 20;
	public final static int DEFAULT_ENABLE_CALL_HELPER_THRESHOLD = 20;
	public final static int DEFAULT_ENABLE_SYNC_DATA_THRESHOLD = Integer.MAX_VALUE;
	public final static int DEFAULT_LOW_BATTERY_THRESHOLD = 15;
	/**
	 * Counted in hours; getBatteryLowThreshold scales it to milliseconds.
	 */
	public final static int DEFAULT_BA_BATTERY_LOW_THRESHOLD = 3;

	public final static boolean DEFAULT_ENABLE_SETTINGS_REMINDER = true;
	public final static boolean DEFAULT_ENABLE_BA_CLOUD_REPORT = true;

	/**
	 * Binds the preference store to STORAGE_NAME; BaStorageAgent.getStorage builds one of these
	 * for its storage list.
	 */
	public BaConfigSettings(Context context) {
		super(context, STORAGE_NAME);
	}

	/**
	 * Reset the storage in the default value.
	 */
	public final static void reset(final Context context) {
		// Looks the store up by name through a new StorageManager rather than through an instance,
		// so it can be called statically.
		final StorageManager manager = new StorageManager(context);
		final Storage storage = manager.getStorage(BaConfigSettings.STORAGE_NAME);
		storage.reset();
	}

	public static long getExtendTime(Context context, String key) {
		// Returns 0 when nothing is stored under the key.
		return BaStorageAgent.getTime(context, STORAGE_NAME, key);
	}

	public static void saveExtendTime(Context context, String key, long time) {
		// Written through a one-put transaction that is committed at once.
		BaStorageAgent.saveTime(context, STORAGE_NAME, key, time);
	}

	/**
	 * The stored int is widened to long before multiplying, so large hour counts do not overflow
	 * int. With the default of 3 the result is 3 × 3,600,000 = 10,800,000 ms.
	 */
	public static long getBatteryLowThreshold(Context context) {
		// stored in hours, returned in milliseconds
		return (long) BaStorageAgent.getInt(context, STORAGE_NAME, BA_BATTERY_LOW_THRESHOLD, DEFAULT_BA_BATTERY_LOW_THRESHOLD) * 3600 * 1000;
	}

	public static int getChargingNotificationThreshold(Context context) {
		return BaStorageAgent.getInt(context, STORAGE_NAME, CHARGING_NOTIFICATION_THRESHOLD, DEFAULT_ENABLE_CHARGING_NOTIFICATION_THRESHOLD);
	}

	public static int getCallHelperThreshold(Context context) {
		return BaStorageAgent.getInt(context, STORAGE_NAME, CALL_HELPER_THRESHOLD, DEFAULT_ENABLE_CALL_HELPER_THRESHOLD);
	}

	public static int getSyncDataThreshold(Context context) {
		// With nothing stored this returns Integer.MAX_VALUE.
		return BaStorageAgent.getInt(context, STORAGE_NAME, SYNC_DATA_THRESHOLD, DEFAULT_ENABLE_SYNC_DATA_THRESHOLD);
	}

	public static boolean getAutoExtend(Context context) {

		// Returns false until setAutoExtend stores a value, because DEFAULT_ENABLE_AUTO_EXTEND is
		// false.
		return BaStorageAgent.getBoolean(context, STORAGE_NAME, AUTO_EXTEND, DEFAULT_ENABLE_AUTO_EXTEND);
	}

	public static int getAutoExtendThreshold(Context context) {
		// Returns 40 when nothing is stored.
		return BaStorageAgent.getInt(context, STORAGE_NAME, AUTO_EXTEND_THRESHOLD, DEFAULT_ENABLE_AUTO_EXTEND_THRESHOLD);
	}

	public static boolean getQuickAccess(Context context) {
		// Returns true when nothing is stored.
		return BaStorageAgent.getBoolean(context, STORAGE_NAME, QUICK_ACCESS, DEFAULT_ENABLE_QUICK_ACCESS);
	}

	public static void setAutoExtend(Context context, boolean val) {
		// Writes under the same AUTO_EXTEND key that getAutoExtend reads, in a committed
		// transaction.
		BaStorageAgent.setBoolean(context, STORAGE_NAME, AUTO_EXTEND, val);
	}

}
