/*
 * Ties the battery-advice services to a license feature flag. initialize() fetches the shared
 * helpers, registers this object as a license observer and then calls onLicenseChanged() once.
 * That call reads the feature flag and runs enableBA() or disableBA() only when the flag differs
 * from the cached state. enableBA() acquires a sustention lock and starts the remaining-time
 * trackers, notifications, cloud client, auto mode and data collection; disableBA() stops and
 * releases them. initialize() must run first, since both methods use the fields it sets.
 */
package com.zenrivio.batteryadvisor.component;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.zenrivio.batteryadvisor.clouddata.BACloudClientMgr;
import com.zenrivio.batteryadvisor.newmode.OptimizationManager;
import com.zenrivio.batteryadvisor.notification.NotificationMgr;
import com.zenrivio.batteryadvisor.notification.NotificationMgrImpl;
import com.zenrivio.batteryadvisor.storage.BaConfigSettings;
import com.zenrivio.batteryoptimize.app.AppRemainTime;
import com.zenrivio.component.Component;
import com.zenrivio.license.FeaturesUri;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.newphoneutility.DataCollectionManager;
import com.zenrivio.remaintimelib.BatteryRemainTime;
import com.zenrivio.resources.R;
import com.zenrivio.sustention.SustentionLock;
import com.zenrivio.sustention.SustentionManagerDelegate;

/**
 * A <code>BAComponent</code> represents a common Battery Advise component.
 */
public class BAComponent implements Component, LicenseObserver {

	private static final String TAG = "BAComponent";
	protected final Context mContext;
	protected NotificationMgr mNtfMgr;
	private BatteryRemainTime mRemainTime;
	private BACloudClientMgr mCloudClientMgr;
	private AppRemainTime mAppRemainTime;
	private SustentionLock mSustantionLock;
	/**
	 * Lock guarding mIsEnabled, so the check and the update in onLicenseChanged happen as one step
	 * for concurrent callers.
	 */
	private Object mSynEnabled = new Object();
	/**
	 * Last applied license state; it starts false, so a first check with the feature off runs
	 * neither enableBA nor disableBA.
	 */
	private boolean mIsEnabled = false;

	/**
	 * Clear user data
	 */
	@Override
	public void clearUserData() {

		// Each storage is fetched through a new StorageManager and reset on its own: three mode
		// storages here, then two rule storages.
		Storage mStorage = new StorageManager(mContext)
				.getStorage("com.zenrivio.batteryadvisor.mode");
		mStorage.reset();

		mStorage = new StorageManager(mContext)
				.getStorage("com.zenrivio.batteryadvisor.mode.customized");
		mStorage.reset();

		mStorage = new StorageManager(mContext)
				.getStorage("com.zenrivio.batteryadvisor.mode.restore");
		mStorage.reset();
		
		Storage rStorage = new StorageManager(mContext).getStorage("com.zenrivio.batteryadvisor.rules");
		rStorage.reset();
		
		Storage cRuleStorage = new StorageManager(mContext).getStorage("com.zenrivio.batteryadvisor.rules.customized");
		cRuleStorage.reset();
	}

	/**
	 * Constructs a <code>BAComponent</code> instance.
	 * 
	 * @param context
	 *            A Context.
	 * @param attrs
	 *            An attribute set
	 */
	public BAComponent(final Context context, final AttributeSet attrs) {
		// The application context is kept and is what every singleton below receives.
		mContext = context.getApplicationContext();
	}

	/**
	 * Disable Battery Advise
	 */
	protected void disableBA() {
		Logger.debug(TAG, "disableBA()");

		mCloudClientMgr.setEnabled(false);

		if (mNtfMgr != null) {
			mNtfMgr.stop();
			mNtfMgr.clear();
			// Dropping the reference makes the next enableBA build a fresh manager through
			// initNotificationMgr.
			mNtfMgr = null;
		}
		mRemainTime.stop();
		mAppRemainTime.stop();
		// Releases the lock acquired in enableBA.
		mSustantionLock.release(mContext);

		OptimizationManager.getInstance(mContext)
				.disableAutoMode();
		DataCollectionManager.getInstance(mContext).disable();
	}

	/**
	 * Enable Battery Advise
	 */
	protected void enableBA() {
		Logger.debug(TAG, "enableBA()");
		// A new lock is acquired on each enable and released in disableBA.
		mSustantionLock = new SustentionManagerDelegate(mContext)
				.acquireSustentionLock();
		mRemainTime.start();
		mAppRemainTime.start();
		mRemainTime.setAlgorithm();
		// mNtfMgr is null after a disableBA, so it is rebuilt here.
		if (null == mNtfMgr) {
			initNotificationMgr();
		}
		mNtfMgr.start();
		mCloudClientMgr.setEnabled(true);

		// Auto mode follows the stored auto-extend setting on every enable.
		boolean isAutoExtend = BaConfigSettings.getAutoExtend(mContext);
		if (isAutoExtend) {
			OptimizationManager.getInstance(mContext)
					.enableAutoMode();
		} else {
			OptimizationManager.getInstance(mContext)
					.disableAutoMode();
		}

		DataCollectionManager.getInstance(mContext).enable();
	}

	/**
	 * Initialize notification manager.<br>
	 * You can override this method and create your own notification manager
	 * instance in inherited components.
	 */
	protected void initNotificationMgr() {
		mNtfMgr = new NotificationMgrImpl(mContext);
	}

	/**
	 * Initialize the component.
	 */
	@Override
	public void initialize() {
		initNotificationMgr();
		mRemainTime = BatteryRemainTime.getInstance(mContext);
		mCloudClientMgr = BACloudClientMgr.getInstance(mContext);
		mAppRemainTime = AppRemainTime.getInstance(mContext);
		// Registering and then calling onLicenseChanged directly applies the current license state
		// at startup.
		new LicenseManagerDelegate(mContext).registerLicenseObserver(this);
		onLicenseChanged();
	}

	@Override
	public void onLicenseChanged() {
		Logger.debug(TAG, "onLicenseChanged");
		boolean enabled = false;
		synchronized (mSynEnabled) {
			final String feature_id = mContext.getString(R.string.feature_bo);
			enabled = new FeaturesUri(mContext, feature_id).isEnable();
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, "enabled = " + enabled + "mIsEnabled = "
						+ mIsEnabled);
			}
			// Only a change of state does work; repeated callbacks with the same state do nothing.
			if (enabled != mIsEnabled) {
				mIsEnabled = enabled;
				if (mIsEnabled) {
					enableBA();
				} else {
					disableBA();
				}
			}
		}
	}
}
