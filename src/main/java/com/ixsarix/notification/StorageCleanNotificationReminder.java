/*
 * When its schedule fires, loads sc.cfg, sets hide_storage_notification to false and commits the
 * edit, then finishes the schedule item. It follows the memory reminder's pattern, but with its
 * own config file and key.
 */
package com.ixsarix.notification;

import android.content.Context;

import com.zenrivio.android.config.ConfigValue;
import com.zenrivio.android.config.ConfigLoader;
import com.zenrivio.schedule.ScheduleItem;
import com.zenrivio.schedule.ScheduleReminder;

public class StorageCleanNotificationReminder implements ScheduleReminder{

	private static final long serialVersionUID = 6791201610868682820L;

	@Override
	public void onRemind(Context context, int reminderId, ScheduleItem item) {
		ConfigLoader loader = new ConfigLoader(context);
		ConfigValue configValue = (ConfigValue) loader.getConfig("sc.cfg");
		configValue.edit()
			.putBoolean("hide_storage_notification", false)
			.commit();
		item.finish();
	}

}
