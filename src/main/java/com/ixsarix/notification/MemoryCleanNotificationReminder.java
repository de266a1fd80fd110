/*
 * When its schedule fires, writes false for hide_memory_notification in mc.cfg. This reverses the
 * true value MCMainActivity stores on first creation. It then finishes the schedule item.
 */
package com.ixsarix.notification;

import android.content.Context;

import com.zenrivio.android.config.ConfigValue;
import com.zenrivio.android.config.ConfigLoader;
import com.zenrivio.schedule.ScheduleItem;
import com.zenrivio.schedule.ScheduleReminder;

public class MemoryCleanNotificationReminder implements ScheduleReminder {
	
	private static final long serialVersionUID = 3728627438077201019L;
	
	@Override
	public void onRemind(Context context, int reminderId, ScheduleItem item) {
		ConfigLoader loader = new ConfigLoader(context);
	    ConfigValue configValue = (ConfigValue) loader.getConfig("mc.cfg");
		
	    configValue.edit()
		    .putBoolean("hide_memory_notification", false)
		    .commit();
	    
	    item.finish();
	}
	
}
