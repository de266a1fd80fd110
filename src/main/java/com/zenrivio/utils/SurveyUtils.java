/*
 * Decides when to open a survey screen, keeping a launch counter and a launched flag in a private
 * preferences file. beginCounting bumps and returns the counter. check opens the survey activity
 * once the counter has reached three, a network is connected or connecting and the top-app monitor
 * is supported, then records the launch. The public isLaunched, isTargetUser and isTargetTime
 * checks (launched flag, country and affiliate id, date window) are not read by check itself and
 * are left for callers.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.debug.Tracer;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.provider.Device;
import com.zenrivio.wsstorage.ConfigManager;

import java.sql.Date;
import java.util.Locale;

public class SurveyUtils {
    private static String TAG = "SurveyUtils";
	private static String STORE_SURVEY_DATA = "store survey data";
	private static String KEY_COUNTER = "key counter";
	private static String KEY_LAUNCHED = "key launched";

	/**
	 * MAX_NUMBER is the launch threshold, and MAX_NUMBER + 1 is the cap on the stored counter.
	 */
	private static int MAX_NUMBER = 3;
	/**
	 * When DEBUG is true, the country check always sees the US code.
	 */
	private static boolean DEBUG = false;

	/**
	 * The counter saturates at MAX_NUMBER + 1: a stored 3 becomes 4, and a stored 4 stays 4. The
	 * value is written with apply(), so it is persisted in the background while the new value is
	 * returned at once.
	 */
	public static int beginCounting(Context context) {
		SharedPreferences sp = context.getSharedPreferences(
				STORE_SURVEY_DATA, Context.MODE_PRIVATE);
		int counter = sp.getInt(KEY_COUNTER, 0);
		counter++;
		if (counter > MAX_NUMBER) {
			counter = MAX_NUMBER + 1;
		}

		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(KEY_COUNTER, counter);
		editor.apply();
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.d(TAG, "counter = " + counter);
		}

		return counter;
	}

	/**
	 * The application context is used because the activity is started from outside any activity.
	 * The launched flag is set after the start request, and this method never reads it.
	 */
	public synchronized static void check(Context context, int counter) {
		final Context ctx = context.getApplicationContext();

		if (meetConditions(ctx, counter)) {
			startSurveyActivity(ctx);
			setLaunched(ctx);
		}
	}

	private static boolean isDirectUser(Context context) {
		String affId = ConfigManager.getInstance(context).getAffId(
				ConfigManager.Configuration.AFFID_SKU_PAIR);
		// Only an affiliate id of exactly "0" counts as direct; a null id gives false.
		boolean direct = TextUtils.equals(affId, "0");
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.d(TAG, "direct user = " + direct + ", affid = " + affId);
		}
		return direct;
	}

	private static boolean isInTargetCountries(Context context) {
		boolean isInArea = false;
		// The country code falls back from SIM operator to network operator to the default
		// locale's country. The US comparison ignores case.
		String countryCode = Device.getString(context, "sim_op_conuntry");
		if (TextUtils.isEmpty(countryCode)) {
			countryCode = Device.getString(context, "net_op_conuntry");
		}
		if (TextUtils.isEmpty(countryCode)) {
			countryCode = Locale.getDefault().getCountry();
		}

		if (DEBUG) {
			countryCode = Locale.US.getCountry();
		}

		if (Locale.US.getCountry().equalsIgnoreCase(countryCode)) {
			isInArea = true;
		}
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.d(TAG, "in target areas = " + isInArea + ", country = "
					+ countryCode);
		}
		return isInArea;
	}

	public static boolean isLaunched(Context context) {
		SharedPreferences sp = context.getSharedPreferences(STORE_SURVEY_DATA,
				Context.MODE_PRIVATE);
		boolean launched = sp.getBoolean(KEY_LAUNCHED, false);
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.d(TAG, "launched = " + launched);
		}
		return launched;
	}

	/**
	 * True for 3 and above, a value beginCounting reaches on its third call from an empty store.
	 */
	private static boolean isLaunchedTimeEnough(int counter) {
		if (counter >= MAX_NUMBER) {
			return true;
		}

		return false;
	}

	/**
	 * Any network in the CONNECTED or CONNECTING state counts; a missing connectivity service
	 * gives false.
	 */
	private static boolean isNetworkConnected(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean ret = false;
		if (connManager != null) {
			NetworkInfo[] networkInfos = connManager.getAllNetworkInfo();
			if (networkInfos != null) {
				for (NetworkInfo networkInfo : networkInfos) {
					if (NetworkInfo.State.CONNECTED == networkInfo.getState()
							|| NetworkInfo.State.CONNECTING == networkInfo
									.getState()) {
						ret = true;
						break;
					}
				}
			}
		}
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.d(TAG, "connected = " + ret);
		}
		return ret;
	}

	/**
	 * The start day comes from shared storage as text in Date.valueOf form, and if it cannot be
	 * parsed the built-in default is kept. A negative stored duration falls back to 28 days.
	 */
	public static boolean isTargetTime(Context context) {
		String startDay = "2015-10-01";
		startDay = (new StorageManager(context)
				.getStorage("global.misc")).getString("global_survey_start_day",
						startDay);

		long startTime = Date.valueOf("2015-10-01").getTime();

		// judge the start day
		try {
			startTime = Date.valueOf(startDay).getTime();
		} catch (Exception e) {
			Tracer.d(TAG, "Exception to unparse the start day");
		}

		// judge the duration
		int duration = (new StorageManager(context)
				.getStorage("global.misc")).getInt("global_survey_duration", 28);
		
		if (duration < 0)
		{
			duration = 28; // default value
		}

		final long MILLI_SECONDS_OF_ONE_DAY = 3600 * 24 * 1000L;
		// The window runs from local midnight of the start day and covers duration + 1 days,
		// inclusive at both ends. A duration of 28 ends it exactly 29 days later, and 0 still
		// gives one full day.
		long endTime = startTime + (duration + 1 ) * MILLI_SECONDS_OF_ONE_DAY;
		long currentTime = System.currentTimeMillis();

		boolean targetTime = false;
		if (startTime <= currentTime && currentTime <= endTime) {
			targetTime = true;
		}

		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.d(TAG, "in time window = " + targetTime
					+ ", start day = " + startDay + ", duration[day] = "
					+ duration + ", startTime = " + startTime + ", endTime = "
					+ endTime + ", currentTime = " + currentTime);
		}

		return targetTime;
	}

	public static boolean isTargetUser(Context context) {
		// isInTargetCountries runs first, so the affiliate id is only read on devices that pass
		// the US check.
		return isInTargetCountries(context) && isDirectUser(context);
	}

	private static boolean isTopMonitorSupported(Context context) {
		boolean supported = TopAppMonitor.getInstance(context).isSupported();
		return supported;
	}

	private static boolean meetConditions(Context context, int counter) {
		return isLaunchedTimeEnough(counter) && isNetworkConnected(context)
				&& isTopMonitorSupported(context);

	}

	/**
	 * apply() updates the in-memory preferences at once and writes the file in the background.
	 */
	private static void setLaunched(Context context) {
		SharedPreferences sp = context.getSharedPreferences(STORE_SURVEY_DATA,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(KEY_LAUNCHED, true);
		editor.apply();
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is required because the context passed in by check is the application
	 * context, not an activity.
	 */
	private static void startSurveyActivity(Context context) {
		Intent intent = new Intent("mcafee.intent.action.survey");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
