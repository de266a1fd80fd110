/*
 * Reacts to battery broadcasts by sending one location report. Five conditions must hold: the
 * config allows it, the server is activated, a data connection or the SMS SOS setting is
 * available, the location-on-low-battery policy is set, and the first-trigger flag is still true.
 * After sending, it clears the first-trigger flag, so later broadcasts do nothing until the flag
 * is set again elsewhere.
 */
package com.ixsarix.core;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.android.framework.PostponableReceiver;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.commands.CommandWrapper;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.utils.CommonPhoneUtils;

public class BatteryLevelReceiver extends PostponableReceiver {
	private int initialBatteryLevel = 1;
	PolicyManager storage;

	@Override
	protected void handleBroadcast(final Context context, final Intent intent) {
		// A broadcast with no intent or no action is ignored before any storage is touched.
		if (intent == null || intent.getAction() == null) {
			return;
		}
		Context appContext = context.getApplicationContext();
		storage = PolicyManager.sharedInstance(appContext
				.getApplicationContext());

		if (Logger.isLoggable("BatteryLevelReceiver", Log.DEBUG)) {
			Logger.debug("BatteryLevelReceiver",
							"Battery critical event has been triggered: " + intent.toString());
			Logger.debug("BatteryLevelReceiver", 
							"Loc on low battery: "	+ storage.getLocationOnLowBatteryPolicy()); 
			Logger.debug("BatteryLevelReceiver", 
							"First trigger: " + storage.getLowBatteryFirstTriggerPolicy()); 
		}

		/* Get value of sos on sms */
		boolean sos_on_sms_key = false;
		// With the SMS SOS setting on, the report can go ahead even when no data connection is
		// available.
		sos_on_sms_key = ConfigManager.getInstance(appContext).getBooleanConfig(
				ConfigManager.Configuration.LOCATION_SOS_ON_SMS);
		Logger.debug("BatteryLevelReceiver", "sos on sms is "+sos_on_sms_key);
		
		if (ConfigManager.getInstance(appContext)
				.getSendLocationOnLowBBattery()
				&& storage.isServerActivated()
				&& (CommonPhoneUtils.isDataConnectionAvailable(appContext) || sos_on_sms_key)
				&& storage.getLocationOnLowBatteryPolicy()
				&& storage.getLowBatteryFirstTriggerPolicy()) 
		{
			// This is integer division, so a level of 15 on a scale of 100 gives 0 and a level of
			// 100 of 100 gives 1.
			int batteryLevel = intent.getIntExtra(
					BatteryManager.EXTRA_LEVEL, -1)
					/ intent.getIntExtra(BatteryManager.EXTRA_SCALE,
							-1);
			CommandWrapper.sendLocationCommand(appContext.getApplicationContext(), true);

			// Clearing the flag after sending limits the report to one per trigger.
			storage.setLowBatteryFirstTriggerPolicy(false);
		}
	}
}
