/*
 * Storage adapter that exposes a single boolean key, KEY_PROTECTION, whose value lives in
 * StateManager rather than in a preferences file. Reads go through getBoolean or getAll to
 * isProtectionEnabled. Writes go through a WiFiTransaction that buffers the flag until commit
 * applies it with enableProtection and notifies listeners. Every other key and type reads back its
 * default and is ignored on write.
 */
package com.zenrivio.android.mmssuite;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.intel.android.storage.AbstractStorage;
import com.intel.android.storage.Storage;
import com.zenrivio.wifiprotection.MonitorNetwork;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.StateManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WiFiSettings extends AbstractStorage {
	public static final String KEY_PROTECTION = "WiFiprotection";
	private final Context mContext;

	private class WiFiTransaction implements Editor {

		/**
		 * Null until putBoolean stages the protection key, so a commit with nothing staged changes
		 * nothing.
		 */
		private Boolean mProtection;

		@Override
		public Editor clear() {
			return this;
		}

		@Override
		public boolean commit() {
			// Collects the changed keys, so listeners are notified only when the protection value
			// was staged.
			final List<String> keys = new ArrayList<String>(2);

			if (mProtection != null) {
				keys.add(KEY_PROTECTION);
				enableProtection(mProtection);
				// Turning protection off also clears the stored Wi-Fi choice list and the
				// MonitorNetwork cache.
				if (!mProtection) {
					StateManager.getInstance(mContext)
							.clearWiFiChoiceList();
					MonitorNetwork.ClearCache();
				}
			}

			if (!keys.isEmpty()) {
				notifyListeners(keys);
			}

			// Always reports success, even when nothing was staged.
			return true;
		}

		@Override
		public Storage owner() {
			return WiFiSettings.this;
		}

		@Override
		public Editor putBoolean(String field, boolean aValue) {
			if (field.equals(KEY_PROTECTION))
				mProtection = aValue;
			return this;
		}

		@Override
		public Editor putFloat(String key, float value) {
			return this;
		}

		@Override
		public Editor putInt(String field, int value) {
			return this;
		}

		@Override
		public Editor putLong(String field, long value) {
			return this;
		}

		@Override
		public Editor putString(String field, String value) {
			return this;
		}

		@Override
		public Editor putStringSet(String key, Set<String> values) {
			return this;
		}

		@Override
		public Editor remove(String key) {
			return this;
		}

		public void rollback() {

		}
	}

	public WiFiSettings(Context context, String name) {
		super(context, name);
		mContext = context.getApplicationContext();
	}

	private void enableProtection(boolean value) {
		// Writes only when the Wi-Fi protection component is enabled; otherwise the value is
		// dropped, though commit still notifies listeners.
		if (MSSComponentConfig.EWiFiProtection
				.isEnabled(mContext.getApplicationContext())) {
			final StateManager manager = StateManager
					.getInstance(mContext.getApplicationContext());
			manager.setWiFiProtectionOn(value);
			// A local broadcast carries the new value under Action_Value to receivers inside the
			// app.
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(
					new Intent("WIFI_PROTECTION_USER_SETTINGS").putExtra(
							"Action_Value", value));
		}
	}

	private boolean isProtectionEnabled() {
		if (MSSComponentConfig.EWiFiProtection
				.isEnabled(mContext.getApplicationContext())) {
			final StateManager manager = StateManager
					.getInstance(mContext
							.getApplicationContext());
			return manager.getWiFiProtectionOn();
		}
		// A disabled component reads as protection off.
		return false;
	}

	@Override
	public boolean contains(String key) {
		// Only KEY_PROTECTION is reported as present.
		return key.equals(KEY_PROTECTION);
	}

	@Override
	public Map<String, ?> getAll() {
		Map<String, Object> retValue = new HashMap<String, Object>();
		retValue.put(KEY_PROTECTION, isProtectionEnabled());
		return retValue;
	}

	@Override
	public boolean getBoolean(String field, boolean defValue) {
		if (field.equals(KEY_PROTECTION))
			return isProtectionEnabled();
		return defValue;
	}

	public float getFloat(String key, float defValue) {
		return defValue;
	}

	@Override
	public int getInt(String field, int defValue) {
		return defValue;
	}

	@Override
	public long getLong(String field, long defValue) {
		return defValue;
	}

	@Override
	public String getString(String field, String defValue) {
		return defValue;
	}

	public Set<String> getStringSet(String key, Set<String> defValues) {
		return defValues;
	}

	@Override
	public Editor transaction() {
		return new WiFiTransaction();
	}

}
