/*
 * Wraps AlarmManager scheduling. Each public method takes any Object, acts only when it is an
 * AlarmManager and otherwise logs a warning. When it acts, it first logs the planned trigger time
 * at debug level. On Android M and later, one-shot alarms go through reflection to the
 * allow-while-idle variants, and earlier releases use plain set or setExact. Repeating alarms call
 * AlarmManager directly on every release.
 */
package com.zenrivio.utils;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.intel.android.log.Logger;

import java.lang.reflect.Method;
import java.util.Date;

public class AlarmUtils {
	private static final String TAG = "AlarmUtils";

	/**
	 * Logs the trigger as a wall-clock date whatever the alarm type, so elapsed-time and RTC
	 * alarms read alike in the log.
	 */
	private static void logTriggerTime (int type, long triggerAtMillis, long interval) {

		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			long triggerTime = triggerAtMillis;
			switch (type) {
				case AlarmManager.ELAPSED_REALTIME:
				case AlarmManager.ELAPSED_REALTIME_WAKEUP:
					// Elapsed-realtime triggers are moved onto the wall clock by the offset
					// between the two clocks. For example, trigger 5000 with wall time 1000000 and
					// elapsed time 4000 logs 1001000.
					triggerTime += (System.currentTimeMillis() - SystemClock.elapsedRealtime());
					break;
				case AlarmManager.RTC:
				case AlarmManager.RTC_WAKEUP:
				default:
					break;
			}

			// Integer division truncates, so an interval of 90500 ms prints as 90 seconds.
			Logger.debug(TAG, "Schecule trigger time is" + new Date(triggerTime) + ", interval is " + interval / 1000 + " seconds");
		}
	}

	public static void set(Object alarm, int type, long triggerAtMillis, PendingIntent operation) {
		if (alarm instanceof AlarmManager) {
			logTriggerTime(type, triggerAtMillis, 0);

			// If the reflective call fails, the exception is logged and no alarm is set.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				setForIdle(alarm, type, triggerAtMillis, operation);
			} else {
				((AlarmManager) alarm).set(type, triggerAtMillis, operation);
			}

		} else {
			if (Logger.isLoggable(TAG, Log.WARN))
				Logger.warn(TAG, "Please user AlarmManager, only support AlarmManager");
		}
	}

	@SuppressLint("NewApi")
	public static void setExact(Object alarm, int type, long triggerAtMillis, PendingIntent operation) {
		if (alarm instanceof AlarmManager) {
			logTriggerTime(type, triggerAtMillis, 0);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				setExactForIdle(alarm, type, triggerAtMillis, operation);
			} else {
				((AlarmManager) alarm).setExact(type, triggerAtMillis, operation);
			}

		} else {
			Logger.warn(TAG, "Please user AlarmManager, only support AlarmManager");
		}
	}

	private static void setExactForIdle(Object alarm, int type, long triggerAtMillis, PendingIntent operation) {
		Logger.debug(TAG, "setExactForIdle");
		try {
			// The method is looked up by name on each call. It exists from API 23, which matches
			// the M check in the callers.
			Method m = AlarmManager.class.getMethod("setExactAndAllowWhileIdle", int.class, long.class, PendingIntent.class);  
			m.invoke(alarm, type, triggerAtMillis, operation);
		} catch (Exception e) {
			Logger.warn(TAG, "setExactForIdle exception:", e);
		}
	}

	private static void setForIdle(Object alarm, int type, long triggerAtMillis, PendingIntent operation) {
		Logger.debug(TAG, "setForIdle");
		try {
			Method m = AlarmManager.class.getMethod("setAndAllowWhileIdle", int.class, long.class, PendingIntent.class);  
			m.invoke(alarm, type, triggerAtMillis, operation);
		} catch (Exception e) {
			Logger.warn(TAG, "setForIdle exception:", e);
		}
	}

	/**
	 * This method has no version branch; the interval goes to AlarmManager unchanged.
	 */
	public static void setInexactRepeating(Object alarm, int type, long triggerAtMillis, long interval, PendingIntent operation) {
		if (alarm instanceof AlarmManager) {
			logTriggerTime(type, triggerAtMillis, interval);
			((AlarmManager) alarm).setInexactRepeating(type, triggerAtMillis, interval, operation);
		} else {
			Logger.warn(TAG, "Please user AlarmManager, only support AlarmManager");
		}
	}

	public static void setRepeating(Object alarm, int type, long triggerAtMillis, long interval, PendingIntent operation) {
		if (alarm instanceof AlarmManager) {
			logTriggerTime(type, triggerAtMillis, interval);
			((AlarmManager) alarm).setRepeating(type, triggerAtMillis, interval, operation);
		} else {
			Logger.warn(TAG, "Please user AlarmManager, only support AlarmManager");
		}
	}
}
