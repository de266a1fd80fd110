/*
 * Shared-preferences store that keeps an ordered list of modes. Each mode's JSON sits under its
 * name, and an extra key holds the names joined by commas. getAllModes rebuilds the list in that
 * order, and updateAllModes rewrites the whole store.
 */
package com.zenrivio.batteryadvisor.newmode;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.log.Logger;
import com.intel.android.storage.SharedPreferencesStorage;
import com.intel.android.storage.Storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ModeStorageSorted extends SharedPreferencesStorage {
	private static final String TAG = "ModeStorageSorted";
	/**
	 * Key for the comma-joined order list; it shares the key space with mode entries, so no mode
	 * may use this name.
	 */
	private static final String SORT_KEY = "@@Item@Sort";	

	public ModeStorageSorted(Context context, String name) {
		super(context, name);
	}

	private String[] getSequence(String seq) {
		if (!TextUtils.isEmpty(seq))
			return seq.split(",");
		else
			return null;
	}

	/**
	 * Names in the order list with no parseable entry are skipped, and a missing order key yields
	 * an empty list. Two modes with the same name share one key, so both positions load the JSON
	 * saved last.
	 */
	public List<Mode> getAllModes() {
		List<Mode> mList = new ArrayList<Mode>();
		try {
			final Map<String, ?> all = getAll();
			String[] ret = getSequence((String) all.get(SORT_KEY));
			if (null != ret && ret.length > 0) {
				for (String key : ret) {
					Mode mode = Mode.fromJson(key, (String) all.get(key));
					if (null != mode) {
						mList.add(mode);
					}
				}
			}
		} catch (Exception e) {
			Logger.d(TAG, "", e);
		}
		return mList;
	}

	public void updateAllModes(List<Mode> mModes) {
		if (mModes != null) {
			Storage.Editor editor = transaction();
			editor.clear();
			if (!mModes.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (Mode mode : mModes) {
					editor.putString(mode.getName(), mode.toConfigJson());
					sb.append(mode.getName());
					sb.append(",");
				}
				if (sb.length() > 0) {
					// Drops the trailing comma, so modes A and B are stored as "A,B".
					sb.deleteCharAt(sb.length() - 1);
				}
				editor.putString(SORT_KEY, sb.toString());
			}
			editor.commit();
		}
	}
}
