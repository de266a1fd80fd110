/*
 * A scheduled task that BackupRemindDecider registers under "mfe.schedule.backup.remind". When
 * fired, it checks whether a home-screen activity is in the foreground. If one is, it asks the
 * decider to count new backup data and reports the run finished; otherwise it postpones itself.
 * The home check compares the top activity name from TopAppMonitor and TopAppUtils against every
 * activity that resolves ACTION_MAIN with CATEGORY_HOME, alias targets included.
 */
package com.ixsarix.backup.reminder;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.monitor.TopAppUtils;
import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleReminder;

import java.util.ArrayList;
import java.util.List;

public class BackupCheckReminder implements ScheduleReminder {
	private static final long serialVersionUID = 5360417168259328299L;

	/**
	 * Returns false whenever the top app, its package, the home activity list or the top activity
	 * name is missing, which makes fire postpone rather than check.
	 */
	private boolean isHomeScreenOnTop(Context context) {
		TopAppMonitor.TopAppInfo topAppInfo = TopAppMonitor.getInstance(context)
				.getTopAppInfo();
		if (topAppInfo == null || topAppInfo.packageName == null)
			return false;

		List<String> homeActivityNames = getHomeActivityNames(context);
		if (homeActivityNames == null || homeActivityNames.size() == 0)
			return false;

		String topActivity = TopAppUtils.getTopActivityName(context,
				topAppInfo, topAppInfo.packageName + ".topActivity");

		if (topActivity != null) {
			return homeActivityNames.contains(topActivity);
		}

		return false;
	}

	/**
	 * Returns null when there is no PackageManager or the query returns null, and an empty list
	 * when no home activity resolves. Null entries are skipped.
	 */
	private List<String> getHomeActivityNames(Context context) {
		String activityName = null;
		List<String> nameList = null;

		final PackageManager packageManager = context.getPackageManager();
		if (packageManager == null)
			return nameList;

		nameList = new ArrayList<String>();

		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> resolveInfoList = packageManager
				.queryIntentActivities(intent,
						PackageManager.MATCH_DEFAULT_ONLY);

		if (resolveInfoList == null) {
			nameList = null;
		} else {
			for (ResolveInfo resolveInfo : resolveInfoList) {
				if (resolveInfo == null || resolveInfo.activityInfo == null)
					continue;

				// For an activity alias both the alias name and its target are added, so either
				// one reported as the top activity matches. For example, alias "a.Home" with
				// target "a.HomeImpl" adds both names.
				if (resolveInfo.activityInfo.targetActivity == null) {
					activityName = resolveInfo.activityInfo.name;
					nameList.add(activityName);
				} else {
					activityName = resolveInfo.activityInfo.name;
					nameList.add(activityName);

					activityName = resolveInfo.activityInfo.targetActivity;
					nameList.add(activityName);
				}
			}
		}

		return nameList;
	}

	@Override
	public void fire(Context context, int id, ScheduleCallback callback) {
		if (!isHomeScreenOnTop(context)) {
			// try again in one hour
			callback.onPostpone(3600000L);
		} else {
			// checkBackupData does its work on a background thread, so onFinish is reported right
			// away without waiting for the counts or any popup.
			BackupRemindDecider decider = BackupRemindDecider.getInstance(context);
			decider.checkBackupData();
			
			callback.onFinish();
		}
	}

}
