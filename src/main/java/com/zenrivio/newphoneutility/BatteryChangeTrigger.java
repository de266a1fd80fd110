/*
 * Listens for battery-changed broadcasts between doStart and doStop, stores each intent in a
 * Bundle under BATTERY_INTENT_TAG, and passes it to trigger. match lets executors run only when
 * the percentage is a multiple of mBatteryLevel and differs from the last level saved in shared
 * storage. As a result, each level step is reported only once.
 */
package com.zenrivio.newphoneutility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;

public class BatteryChangeTrigger extends BaseTrigger {
	/**
	 * Step size in percent. It must not be zero, because match takes the level modulo this value.
	 */
	private int mBatteryLevel = 3;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (!TextUtils.isEmpty(action)) {
					if (action.equals("android.intent.action.BATTERY_CHANGED")) {
						Bundle extras = new Bundle();
						extras.putParcelable(BatteryChangeExecutor.BATTERY_INTENT_TAG, intent);
						trigger(extras);
					}
				}
			}
		}
	};

	public BatteryChangeTrigger(Context context) {
		super(context);
	}

	// Stores the new level and reports whether it differs from the last stored one.
	private boolean batteryChange(int level) {
		// The level is persisted, so a level already seen before a restart is still not reported
		// again.
		Storage config = new StorageManager(this.mContext).getStorage(CollectionConfigSettings.STORAGE_NAME);
		int last_level = config.getInt(CollectionConfigSettings.BA_DATA_COLLECTION_BATTERY_LEVEL, -1);
		boolean bChange = false;
		if (level != last_level) {
			config.transaction().putInt(CollectionConfigSettings.BA_DATA_COLLECTION_BATTERY_LEVEL, level).commit();
			bChange = true;
		}
		return bChange;
	}

	@Override
	public void doStart() {
		IntentFilter filter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
		if (this.mContext != null) {
			this.mContext.registerReceiver(this.mReceiver, filter);
		}
	}

	@Override
	public void doStop() {
		if (this.mContext != null) {
			// This is valid only after doStart has registered the receiver, because unregistering
			// a receiver that was never registered throws.
			this.mContext.unregisterReceiver(this.mReceiver);
		}
	}

	@Override
	public boolean match(Bundle args) {
		boolean bTrigger = false;
		if (args != null) {
			Intent batteryInt = (Intent) args.getParcelable(BatteryChangeExecutor.BATTERY_INTENT_TAG);
			if (batteryInt != null) {
				int level = batteryInt.getIntExtra("level", -1);
				int scale = batteryInt.getIntExtra("scale", -1);
				level = level * 100 / scale;
				// With a step of 3, level 45 goes on to batteryChange and 46 does not. If 45 was
				// also the last stored level, batteryChange returns false.
				if (level % this.mBatteryLevel == 0) {
					bTrigger = batteryChange(level);
				}
			}
		}
		return bTrigger;
	}

	public void setBatteryLevel(int battery) {
		this.mBatteryLevel = battery;
	}
}
