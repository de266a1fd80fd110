/*
 * Process-wide singleton that holds one StorageCleaner, one AppManager and one
 * StorageCleanManager, all built together on the first getInstance call and shared by every caller
 * afterwards.
 */
package com.zenrivio.sc;

import android.content.Context;

import com.zenrivio.cleaner.app.AppManager;
import com.zenrivio.cleaner.storage.StorageCleaner;

public class SCManager {
	private static SCManager mInstance;

	private Context mContext;
	private StorageCleanManager mManualSCManager;
	private AppManager mAppManager;
	private StorageCleaner mStorageCleaner;

	private SCManager(Context context) {
		mContext = context.getApplicationContext();
		mStorageCleaner = new StorageCleaner();
		mAppManager = new AppManager(mContext);
		// Receives the caller's context, but StorageCleanManager converts it to the application
		// context itself.
		mManualSCManager = new StorageCleanManager(context);
	}

	/**
	 * Locks on the class so that concurrent first calls create only one instance. Later calls
	 * ignore their context argument.
	 */
	public static SCManager getInstance(Context context) {
		synchronized (SCManager.class) {
			if (null == mInstance) {
				mInstance = new SCManager(context);
			}
			return mInstance;
		}
	}

	public AppManager getAppManager(){
		return mAppManager;
	}

	public StorageCleanManager getManualMCManager() {
		return mManualSCManager;
	}
	
	public StorageCleaner getStorageCleaner(){
		return mStorageCleaner;
	}

}
