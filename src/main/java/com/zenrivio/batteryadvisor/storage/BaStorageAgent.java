/*
 * Offers static helpers that read and write single values in a named storage, and acts as a
 * StorageProvider that lists the app's storage items. Each helper builds a new StorageManager from
 * the context and looks the storage up by name. It then either reads with a default given by the
 * caller, or writes through a transaction that holds one put and is committed at once. Nothing is
 * cached between calls.
 */
package com.zenrivio.batteryadvisor.storage;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageItem;
import com.intel.android.storage.StorageManager;
import com.intel.android.storage.StorageProvider;
import com.zenrivio.batteryadvisor.clouddata.BaLookupConfigSettings;
import com.zenrivio.batteryadvisor.clouddata.BaReportConfigSettings;
import com.zenrivio.batteryadvisor.clouddata.battery.BaDrainRateConfigSettings;
import com.zenrivio.newphoneutility.CollectionConfigSettings;

import java.util.Collection;
import java.util.LinkedList;

public final class BaStorageAgent implements StorageProvider {

	/**
	 * Both arguments are ignored, and the instance holds no state.
	 */
	public BaStorageAgent(final Context aContext, final AttributeSet aSet) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<StorageItem> getStorage(final Context context) {
		// Builds a fresh list on each call, in insertion order: the BA config, lookup, report,
		// drain-rate and collection settings, each bound to the given context.
		final Collection<StorageItem> storages = new LinkedList<StorageItem>();

		// BA configure settings
		storages.add(new BaConfigSettings(context));
		storages.add(new BaLookupConfigSettings(context));
		// Cloud data settings
		storages.add(new BaReportConfigSettings(context));
		storages.add(new BaDrainRateConfigSettings(context));

		// Collection related settings
		storages.add(new CollectionConfigSettings(context));
		return storages;
	}

	public static final boolean getBoolean(final Context context, String storageName, final String key, final boolean defaultValue) {
		final Storage storage = new StorageManager(context).getStorage(storageName);
		// Returns defaultValue when the key holds no value; getInt and getString work the same
		// way.
		return storage.getBoolean(key, defaultValue);
	}

	public static final int getInt(final Context context, String storageName, final String key, final int defaultValue) {
		final Storage storage = new StorageManager(context).getStorage(storageName);
		return storage.getInt(key, defaultValue);
	}

	public static final String getString(final Context context, String storageName, final String key, final String defaultValue) {
		final Storage storage = new StorageManager(context).getStorage(storageName);
		return storage.getString(key, defaultValue);
	}

	public static long getTime(Context context, String storageName, String key) {
		final Storage storage = new StorageManager(context).getStorage(storageName);
		// Uses 0 as the default, so a caller cannot tell an unset time from a stored 0.
		return storage.getLong(key, 0);
	}

	public static void saveTime(Context context, String storageName, String key, long time) {
		final Storage storage = new StorageManager(context).getStorage(storageName);
		// One put per transaction, committed right away; setBoolean, setInt and setString follow
		// the same pattern.
		storage.transaction().putLong(key, time).commit();
	}

	public static final void setBoolean(final Context context, String storageName, final String key, final boolean value) {
		final Storage storage = new StorageManager(context).getStorage(storageName);
		storage.transaction().putBoolean(key, value).commit();
	}

	public static final void setInt(final Context context, String storageName, final String key, final int value) {
		final Storage storage = new StorageManager(context).getStorage(storageName);
		storage.transaction().putInt(key, value).commit();
	}

	public static final void putBoolean(final Context context, String storageName, final String key, final boolean value) {
		// Forwards to setBoolean, just as putInt forwards to setInt.
		setBoolean(context, storageName, key, value);
	}

	public static final void putInt(final Context context, String storageName, final String key, final int value) {
		setInt(context, storageName, key, value);
	}

	public static final void setString(final Context context, String storageName, final String key, final String value) {
		final Storage storage = new StorageManager(context).getStorage(storageName);
		storage.transaction().putString(key, value).commit();
	}
}
