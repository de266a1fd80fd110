/*
 * Shared-preferences store holding one JSON string per mode, keyed by mode name. getAllModes
 * parses every entry into a map. updateAllModes replaces the whole content and updateMode writes
 * one key, each through a storage instance that StorageManager looks up by this store's name.
 * upgrade removes three fixed keys before delegating to the parent.
 */
package com.zenrivio.batteryadvisor.newmode;

import android.content.Context;

import com.intel.android.log.Logger;
import com.intel.android.storage.SharedPreferencesStorage;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;

import java.util.HashMap;
import java.util.Map;

public final class ModeStorage extends SharedPreferencesStorage {
	private static final String TAG = "ModeStorage";
	private String mStorageName; // name of the storage
	private Context mContext;
	private static final String SAVE_MODE = "SaveMode";
	private static final String SEMI_SAVE_MODE = "SemiManualMode";
	private static final String MANUAL_SAVE_MODE = "ManualSaveMode";
	public ModeStorage(Context context, String name) {
		super(context, name);
		mContext = context.getApplicationContext();
		this.mStorageName = name;
	}

	/**
	 * Entries that fromJson rejects are skipped. A non-string value makes the cast throw, which
	 * stops parsing and returns only the modes read so far.
	 */
	public Map<String, Mode> getAllModes() {
		Map<String, Mode> storageModes = new HashMap<String, Mode>();

		try {
			final Map<String, ?> all = getAll();
			for (Map.Entry<String, ?> entry : all.entrySet()) {
				Mode mode = Mode.fromJson(entry.getKey(),
						(String) entry.getValue());
				if (mode != null) {
					storageModes.put(mode.getName(), mode);
				}
			}
		} catch (Exception e) {
			Logger.d(TAG, "", e);
		}

		return storageModes;
	}

	/**
	 * Clears the store first, so keys missing from the map are deleted; an empty map leaves the
	 * store empty, and null does nothing.
	 */
	public void updateAllModes(Map<String, Mode> allModes) {
		if (allModes != null) {
			StorageManager sl = new StorageManager(mContext);
			Storage storage = sl.getStorage(mStorageName);
			Storage.Editor editor = storage.transaction();
			editor.clear();
			if (!allModes.isEmpty()) {
				for (Map.Entry<String, Mode> entry : allModes.entrySet()) {
					editor.putString(entry.getKey(), entry.getValue()
							.toConfigJson());
				}
			}
			editor.commit();
		}
	}

	public void updateMode(Mode mode) {
		if (mode != null) {
			StorageManager sl = new StorageManager(mContext);
			Storage storage = sl.getStorage(mStorageName);
			Storage.Editor editor = storage.transaction();
			editor.putString(mode.getName(), mode.toConfigJson());
			editor.commit();
		}
	}
	
	/**
	 * The three named keys are removed in one committed transaction before the parent's upgrade
	 * runs.
	 */
	@Override
	public void upgrade(int oldVersion, int newVersion) {
		Storage.Editor editor = transaction();
		editor.remove(SAVE_MODE);
		editor.remove(SEMI_SAVE_MODE);
		editor.remove(MANUAL_SAVE_MODE);
		editor.commit();
		super.upgrade(oldVersion, newVersion);
	}
}
