/*
 * Supplies the storage framework with one SharedPreferences-backed store named STORAGE_NAME, the
 * same store CDWReportManager reads its settings from.
 */
package com.zenrivio.report.cdw;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.storage.SharedPreferencesStorage;
import com.intel.android.storage.StorageItem;
import com.intel.android.storage.StorageProvider;

import java.util.ArrayList;
import java.util.List;

public class CDWReportStorageAgent implements StorageProvider {
	/**
	 * Both arguments are unused; the constructor only matches the signature used for inflation.
	 */
	public CDWReportStorageAgent(Context context, AttributeSet attrs) {
		
	}

	@Override
	public List<StorageItem> getStorage(Context context) {
		List<StorageItem> items = new ArrayList<StorageItem>(1);
		items.add(new SharedPreferencesStorage(context, Constants.STORAGE_NAME));
		
		return items;
	}

}
