package com.zenrivio.report.appsflyer;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.storage.StorageItem;
import com.intel.android.storage.StorageProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides exactly one storage, the AppsFlyer report storage. The constructor arguments are not
 * kept.
 */
public class AppsFlyerReportStorageAgent implements StorageProvider {

	/**
	 * constructor with arguments
	 * @param context
	 * @param attributes
	 */
	public AppsFlyerReportStorageAgent(Context context, AttributeSet attributes) {}
	
	/**
	 * Every call creates a new storage instance.
	 */
	@Override
	public List<StorageItem> getStorage(Context context) {
		/* create a list */
		List<StorageItem> storages = new ArrayList<StorageItem>(1);
		
		/* add storage */
		storages.add(new AppsFlyerReportStorage(context));
		
		/* return storages */
		return storages;
	}

}
