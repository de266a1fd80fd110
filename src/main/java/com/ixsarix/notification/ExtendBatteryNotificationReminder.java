/*
 * When its schedule fires, writes false for hide_battery_notification in ba.cfg through
 * BaStorageAgent, then finishes the schedule item.
 */
package com.ixsarix.notification;

import android.content.Context;

import com.zenrivio.batteryadvisor.storage.BaStorageAgent;
import com.zenrivio.schedule.ScheduleItem;
import com.zenrivio.schedule.ScheduleReminder;

final class ExtendBatteryNotificationReminder implements ScheduleReminder {
	
	private static final long serialVersionUID = -6289574493098598050L;
	
	@Override
	public void onRemind(Context context, int reminderId, ScheduleItem item) {
		BaStorageAgent.putBoolean(context, "ba.cfg", 
				"hide_battery_notification", false);
		item.finish();
	}
	
}
