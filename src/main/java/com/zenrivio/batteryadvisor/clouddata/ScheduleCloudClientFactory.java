/*
 * Builds the three scheduled cloud clients by name. Each one combines a task, a ServerConfig, a
 * CloudClient, a ScheduleConfig, a reminder and a Scheduler into a ScheduleCloudClient. An unknown
 * name throws IllegalArgumentException. Each CloudClient and its Scheduler share one id string,
 * and the constant is handed to the Scheduler.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;

import com.zenrivio.batteryadvisor.clouddata.battery.BatteryDataTask;

public class ScheduleCloudClientFactory {
	/**
	 * The reminders pass these constants to BACloudClientMgr.getClient to find the client they
	 * should run.
	 */
	public static final String CLOUD_CLIENT_BA_DRAIN_BATTERY = "ba.cloud.client.batterydrain";
	public static final String CLOUD_CLIENT_BA_REPORT = "ba.cloud.client.report";
	public static final String CLOUD_CLIENT_BA_LOOKUP = "ba.cloud.client.lookup";

	public static ScheduleCloudClient createClient(Context context,
			String client) {
		// Calling equals on the constant means a null name falls through to the exception instead
		// of throwing NullPointerException.
		if (CLOUD_CLIENT_BA_LOOKUP.equals(client))
			return createLookupClient(context);
		else if (CLOUD_CLIENT_BA_REPORT.equals(client))
			return createReportClient(context);
		else if (CLOUD_CLIENT_BA_DRAIN_BATTERY.equals(client))
			return createLookupBatteryDrain(context);
		throw new IllegalArgumentException();
	}

	private static ScheduleCloudClient createLookupBatteryDrain(Context context) {
		BatteryDataTask task = new BatteryDataTask(context);
		// Server base address, key and the two values passed as the third and fourth arguments;
		// the drain client uses values that differ from the other two clients.
		ServerConfig config = new ServerConfig("https://appinfo.example/rep/v1/",
				"YOUR_BATTERY_DRAIN_API_KEY",
				"REP",
				"2");
		CloudClient client = new CloudClient(context,
				"ba.drainrate.lookup", task, config);
		// Same schedule arguments as the lookup client; only the report client below uses
		// different first and last arguments.
		ScheduleConfig scheduleconfig = new ScheduleConfig(
				1, 2,
				5, true);
		ScheduleCloudLookupBatteryDrainReminder scheduleReminder = new ScheduleCloudLookupBatteryDrainReminder();
		// The Scheduler id matches the CloudClient id above, and the constant links the schedule
		// back to this factory entry.
		Scheduler scheduler = new Scheduler(context, "ba.drainrate.lookup",
				scheduleconfig, CLOUD_CLIENT_BA_DRAIN_BATTERY,
				scheduleReminder);
		return new ScheduleCloudClient(context, scheduler, client);
	}

	private static ScheduleCloudClient createLookupClient(Context context) {
		CloudLookupTask task = new CloudLookupTask(context);
		ServerConfig config = new ServerConfig("https://appinfo.example/rep/v1/models/",
				"YOUR_LOOKUP_API_KEY", "api",
				"api_ver");
		CloudClient client = new CloudClient(context,
				"ba.cloud.lookup", task, config);
		ScheduleConfig scheduleconfig = new ScheduleConfig(
				1, 2,
				5, true);
		ScheduleCloudLookupReminder scheduleReminder = new ScheduleCloudLookupReminder();
		Scheduler scheduler = new Scheduler(context,
				"ba.cloud.lookup", scheduleconfig,
				CLOUD_CLIENT_BA_LOOKUP, scheduleReminder);
		return new ScheduleCloudClient(context, scheduler, client);
	}

	private static ScheduleCloudClient createReportClient(Context context) {
		CloudReportTask task = new CloudReportTask(context);
		ServerConfig config = new ServerConfig("https://appcloud.example/rep/v1/devices/",
				"YOUR_REPORT_API_KEY", "api",
				"api_ver");
		CloudClient client = new CloudClient(context,
				"ba.cloud.report", task,
				config);
		// Differs from the two lookup schedules in its first argument (0) and its last argument
		// (false).
		ScheduleConfig scheduleconfig = new ScheduleConfig(
				0, 2, 5,
				false);
		ScheduleCloudReportReminder scheduleReminder = new ScheduleCloudReportReminder();
		Scheduler scheduler = new Scheduler(context,
				"ba.cloud.report",
				scheduleconfig, CLOUD_CLIENT_BA_REPORT, scheduleReminder);
		return new ScheduleCloudClient(context, scheduler, client);
	}
}
