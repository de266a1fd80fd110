/*
 * Keeps a periodic infection-report schedule in step with the enabled flag in ConfigMgr, and sends
 * each report on a low-priority background thread. setEnabled registers or pauses a named schedule
 * entry. That entry's trigger is built from the stored interval, weekday and send time; a random
 * send time is picked and saved the first time. A failed report saves a "missed" flag, and
 * onNetworkChanged retries once a permitted network is connected. startReport keeps at most one
 * report thread alive, using the manager's monitor.
 */
package com.zenrivio.mcs.engine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.intel.android.log.Logger;
import com.zenrivio.schedule.DailyTrigger;
import com.zenrivio.schedule.PausedTrigger;
import com.zenrivio.schedule.ScheduleManager;
import com.zenrivio.schedule.ScheduleManagerImpl;
import com.zenrivio.schedule.ScheduleTrigger;
import com.zenrivio.schedule.WeeklyTrigger;

import java.util.Random;

public class InfectionReportManager {
	private static InfectionReportManager instance = null;

	private Context appContext;
	private ConfigMgr configMgr;
	/**
	 * Non-null only while a report thread is alive; the thread clears it itself when it finishes.
	 */
	private InfectionReportThread reportThread = null;

	private InfectionReportManager(Context context) {
		this.appContext = context.getApplicationContext();
		this.configMgr = ConfigMgr.getInstance(context);
	}

	public synchronized static InfectionReportManager getInstance(Context context) {
		if (instance == null) {
			instance = new InfectionReportManager(context);
		}

		return instance;
	}

	/**
	 * Rewrites the entry only when none exists or its trigger is not equal to the new one, so
	 * repeated calls leave an unchanged schedule alone.
	 */
	private void scheduleReport() {
		ScheduleTrigger trigger = createTrigger();
		ScheduleManager scheduler = new ScheduleManagerImpl(appContext);
		ScheduleManager.Entry status = scheduler.getEntry("mfe.schedule.mcs.telemetry");

		if (status == null || !trigger.equals(status.trigger)) {
			scheduler.setSchedule("mfe.schedule.mcs.telemetry", trigger,
					new ScheduledInfectionReportReminder());
		}

		if (Logger.isLoggable("InfectionReportManager", 3)) {
			Logger.debug("InfectionReportManager", "schedule: " + trigger);
		}
	}

	/**
	 * Pausing replaces the entry with a paused trigger instead of removing it.
	 */
	private void cancelSchedule() {
		new ScheduleManagerImpl(appContext).setSchedule("mfe.schedule.mcs.telemetry",
				new PausedTrigger(), new ScheduledInfectionReportReminder());

		if (Logger.isLoggable("InfectionReportManager", 3)) {
			Logger.debug("InfectionReportManager", "schedule: disabled");
		}
	}

	/**
	 * Interval 1 gives a daily trigger, 2 a weekly one, and any other value a paused trigger. The
	 * stored weekday is shifted by one before use, so the default 2 becomes 3. The send time is
	 * multiplied by 1000 for the trigger.
	 */
	private ScheduleTrigger createTrigger() {
		int sendInterval = configMgr.getSendInterval(1);
		long sendDay = configMgr.getSendDay(2);
		long sendTime = configMgr.getSendTime(-1);

		if (sendTime == -1) {
			sendTime = pickRandomSendTime();
			// Saving the random pick keeps the same send time on every later call.
			configMgr.setSendTime(sendTime);
		}

		ScheduleTrigger trigger = null;

		switch (sendInterval) {
			case 1:// Daily
				trigger = new DailyTrigger(1, sendTime * 1000L);
				break;

			case 2: // Weekly
				trigger = new WeeklyTrigger(1, (int) sendDay + 1, sendTime * 1000L);
				break;

			default:
				trigger = new PausedTrigger();
		}

		return trigger;
	}

	/**
	 * With the defaults, start is 7200 and end is 21601, so nextInt(14401) yields 0 to 14400 and
	 * the result falls between 7200 and 21600 inclusive. end must exceed start, otherwise nextInt
	 * throws IllegalArgumentException.
	 */
	private long pickRandomSendTime() {
		long start = configMgr.getDefaultSendTimeStart(2 * 3600L);
		long end = configMgr.getDefaultSendTimeEnd(6 * 3600L + 1);
		return start + new Random().nextInt((int) (end - start));
	}

	private boolean canSendOnNetwork() {
		boolean allow = false;

		if (appContext != null) {
			ConnectivityManager connMgr = (ConnectivityManager) appContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connMgr.getActiveNetworkInfo();

			if (info != null && info.isConnected()) {
				// Any connected network is allowed unless wifi-only is on (the default), in which
				// case only a wifi connection is allowed.
				allow = !(isWifiOnlyEnabled() && info.getType() != ConnectivityManager.TYPE_WIFI);
			}
		}

		return allow;
	}

	/**
	 * The schedule changes only on a real transition. The check reads the stored flag before the
	 * new value is saved at the end, so enabling twice schedules only once.
	 */
	public synchronized void setEnabled(boolean value) {
		if (value) {
			if (!isEnabled()) {
				scheduleReport();
			}
		} else {
			if (isEnabled()) {
				cancelSchedule();
			}
		}

		configMgr.setInfectionEnabled(value);
	}

	public boolean isWifiOnlyEnabled() {
		return configMgr.isWifiOnlyEnabled(true);
	}

	public boolean isEnabled() {
		return configMgr.isInfectionEnabled(false);
	}

	/**
	 * Retries only after a report that was marked missed, and only if the current network is
	 * allowed.
	 */
	public void onNetworkChanged() {
		if (isEnabled()) {
			if (canSendOnNetwork()
					&& configMgr.isSendingInfectReportMissed(false)) {
				startReport();
			}

			Logger.debug("InfectionReportManager", "onNetworkChanged");
		}
	}

	/**
	 * Returns true whenever reporting is enabled, even if a thread is already running and no new
	 * one is started.
	 */
	public boolean startReport() {
		boolean started = false;

		if (isEnabled()) {
			started = true;
			synchronized (this) {
				if (reportThread == null) {
					reportThread = new InfectionReportThread();
					reportThread.setPriority(Thread.MIN_PRIORITY);
					reportThread.start();
				}
			}
		}

		return started;
	}

	private class InfectionReportThread extends Thread {
		@Override
		public void run() {
			Logger.debug("InfectionReportManager", "Sending infection report");
			McsScanEngine engine = McsScanEngine.getInstance();
			// A missing engine counts as a failure, so the report is marked missed and the next
			// allowed network change retries it.
			boolean success = engine != null ? engine.sendInfectionReport() : false;
			Logger.debug("InfectionReportManager", "Infection report: "
					+ (success ? "Succeeded" : "Failed"));
			configMgr.setSendingInfectReportMissed(!success);
			// Clearing the field under the same lock that startReport uses lets the next call
			// start a fresh thread.
			synchronized (InfectionReportManager.this) {
				reportThread = null;
			}
		}
	}
}
