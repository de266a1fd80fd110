/*
 * Links the storage-cleaner feature to licensing. On initialize it registers for license changes,
 * creates the shared SCManager and applies the current license state at once. An enabled feature
 * records the first enable time in SC config settings and turns the app manager on. A disabled
 * feature clears that time and turns the app manager off. clearUserData resets the "sc.cfg"
 * storage.
 */
package com.zenrivio.sc;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageItem;
import com.intel.android.storage.StorageManager;
import com.zenrivio.component.Component;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.resources.R;
import com.zenrivio.sc.storage.SCConfigSettings;

public class SCComponent implements Component, LicenseObserver {

	private static final String TAG = "SCComponent";
	private Context mContext;

	public SCComponent(Context context, AttributeSet attrs) {
		mContext = context.getApplicationContext();
	}

	@Override
	public void clearUserData() {
		StorageManager provider = new StorageManager(mContext);
		StorageItem storageItem = provider.getStorage("sc.cfg");
		// Only a Storage can be reset. A null or other StorageItem fails the instanceof test and
		// is skipped.
		if (storageItem instanceof Storage) {
			((Storage) storageItem).reset();
		}
	}

	@Override
	public void initialize() {
		Logger.debug(TAG, "initialize");
		LicenseManagerDelegate delegate = new LicenseManagerDelegate(mContext);
		delegate.registerLicenseObserver(this);
		// Creates the shared SCManager with the application context before any license handling
		// reads it.
		SCManager.getInstance(mContext);
		// Applies the current license state immediately rather than waiting for an observer
		// callback.
		onLicenseChanged();
		updateComponent();
	}

	@Override
	public void onLicenseChanged() {
		Logger.debug(TAG, "onLicenseChanged");
		LicenseManagerDelegate delegate = new LicenseManagerDelegate(mContext);
		String featureID = mContext.getString(R.string.feature_sc);
		boolean enable = delegate.isFeatureEnabled(featureID);
		if (enable) {
			updateComponent();
			// The time is written before the app manager is enabled, and a time that is already
			// stored is kept.
			saveAppManagerEnableTime();
			SCManager.getInstance(mContext).getAppManager().enable();
		} else {
			resetAppManagerEnableTime();
			SCManager.getInstance(mContext).getAppManager().disable();
		}
	}

	private void updateComponent() {
	}

	/**
	 * App Manager was just being enabled, the time of the moment will be set to
	 * storage, unless a time is already stored.
	 */
	private void saveAppManagerEnableTime() {
		long time = new SCConfigSettings(mContext).getLong(
				"sc_app_manager_enable_time", -1);
		// -1 marks "no time stored". A stored value such as 1700 is left untouched, so only the
		// first enable after a reset is recorded.
		if (time == -1) {
			new SCConfigSettings(mContext)
					.transaction()
					.putLong("sc_app_manager_enable_time",
							System.currentTimeMillis()).commit();
		}
	}

	private void resetAppManagerEnableTime() {
		// Writing the -1 marker back means the next enable stores a fresh time.
		new SCConfigSettings(mContext)
				.transaction()
				.putLong("sc_app_manager_enable_time", -1)
				.commit();
	}
}
