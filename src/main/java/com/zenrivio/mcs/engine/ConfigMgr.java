/*
 * Stores scan-engine settings as strings in a private SharedPreferences file, with an in-memory
 * map in front of it so that repeated reads, and writes of an unchanged value, skip storage. The
 * typed getters and setters convert longs and booleans to and from text. They all pass through the
 * two synchronized string methods, which are the only code that touches the map or the
 * preferences. getInstance hands out one shared instance per process and needs a non-null context
 * on its first call.
 */
package com.zenrivio.mcs.engine;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class ConfigMgr {
	/**
	 * Stays null until getInstance receives a non-null context.
	 */
	private static ConfigMgr instance = null;

	private SharedPreferences preferences;
	private HashMap<String, String> valueCache;

	private Context appContext;

	private ConfigMgr(Context context) {
		this.appContext = context.getApplicationContext();
		this.preferences = context.getSharedPreferences("VSM_ScanEngine",
				Context.MODE_PRIVATE);
		this.valueCache = new HashMap<String, String>();
	}

	/**
	 * Returns null if no call so far has passed a non-null context. Once the instance exists, the
	 * context argument is ignored.
	 */
	public synchronized static ConfigMgr getInstance(Context context) {
		if (instance == null && context != null) {
			instance = new ConfigMgr(context);
		}

		return instance;
	}

	private void setLong(String key, long value) {
		setString(key, Long.toString(value));
	}

	/**
	 * Writes only when the value differs from the cached one, so setting the same value twice
	 * costs a single apply. A key not yet read or written has no cache entry, so its first write
	 * always goes to storage.
	 */
	private synchronized void setString(String key, String value) {
		String oldValue = valueCache.get(key);

		if (oldValue == null || !oldValue.equals(value)) {
			preferences.edit().putString(key, value).apply();
			valueCache.put(key, value);
		}
	}

	private void setBoolean(String key, boolean value) {
		setString(key, Boolean.toString(value));
	}

	/**
	 * Falls back to the default when the key is absent or its text does not parse. For example, a
	 * stored "abc" returns defaultValue unchanged.
	 */
	private long getLong(String key, long defaultValue) {
		String value = getString(key, null);

		if (value != null) {
			try {
				defaultValue = Long.parseLong(value);
			} catch (NumberFormatException e) {
			}
		}

		return defaultValue;
	}

	/**
	 * A non-null default returned by the preferences is cached as if it were stored, so later
	 * calls would see it whatever default they pass. The typed getters avoid this by always
	 * passing null.
	 */
	private synchronized String getString(String key, String defaultValue) {
		String value = valueCache.get(key);

		if (value == null) {
			value = preferences.getString(key, defaultValue);

			if (value != null) {
				valueCache.put(key, value);
			} else {
				valueCache.remove(key);
			}
		}

		return value;
	}

	/**
	 * Only the exact lowercase texts written by Boolean.toString change the result. Anything else,
	 * such as "TRUE" or "1", keeps the default.
	 */
	private boolean getBoolean(String key, boolean defaultValue) {
		String value = getString(key, null);

		if (value != null) {
			if (Boolean.TRUE.toString().equals(value)) {
				defaultValue = true;
			} else if (Boolean.FALSE.toString().equals(value)) {
				defaultValue = false;
			}
		}

		return defaultValue;
	}

	/**
	 * The narrowing cast keeps only the low 32 bits of the stored long.
	 */
	public int getSendInterval(long defaultValue) {
		return (int) getLong("send_interval", defaultValue);
	}

	public boolean isInfectionEnabled(boolean defaultValue) {
		return getBoolean("infection_enabled", defaultValue);
	}

	public long getSendDay(long defaultValue) {
		return getLong("send_day", defaultValue);
	}

	public boolean isWifiOnlyEnabled(boolean defaultValue) {
		return getBoolean("report_wifionly_enabled", defaultValue);
	}

	public long getSendTime(long defaultValue) {
		return getLong("send_time", defaultValue);
	}

	public boolean isSendingInfectReportMissed(boolean defaultValue) {
		return getBoolean("sending_infect_report_missed", defaultValue);
	}

	public long getDefaultSendTimeStart(long defaultValue) {
		return getLong("default_send_time_start", defaultValue);
	}

	public void setInfectionEnabled(boolean value) {
		setBoolean("infection_enabled", value);
	}

	public long getDefaultSendTimeEnd(long defaultValue) {
		return getLong("default_send_time_end", defaultValue);
	}

	public void setSendingInfectReportMissed(boolean value) {
		setBoolean("sending_infect_report_missed", value);
	}

	public void setSendTime(long value) {
		setLong("send_time", value);
	}
}
