/*
 * Schedules a recurring cloud report and checks whether the network allows sending it, keeping the
 * application context and its config manager. startScheduler builds a daily, weekly or paused
 * trigger from the stored interval, day and time and registers it under one fixed schedule name.
 * stopScheduler overwrites that same name with a paused trigger. setSchedule validates and stores
 * new settings, then stops and restarts the scheduler while holding SYNC_OBJ.
 */
package com.zenrivio.cloudscan.mc20;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.schedule.DailyTrigger;
import com.zenrivio.schedule.PausedTrigger;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.schedule.ScheduleTrigger;
import com.zenrivio.schedule.WeeklyTrigger;

import java.util.Random;

abstract class CloudReportManager {
  private final static String TAG = "CloudReportManager";

  public static final int INTERVAL_NONE = 0;
  public static final int INTERVAL_DAILY = 1;
  public static final int INTERVAL_WEEKLY = 2;
  public static final int INVALID_TRIGGER_TIME = -1;
  /**
   * These are seconds from midnight: 7200 is 2:00 and 21601 is one past 6:00, so a randomly drawn
   * time falls from 2:00 to 6:00 inclusive.
   */
  public static final int RANDOM_TIME_BASE = 60 * 60 * 2;
  public static final int RANDOM_TIME_MAX = 60 * 60 * 6 + 1;
  public static final int DEFAULT_TRIGGER_DAY = 2;

  protected Context mContext = null;
  protected ConfigMgr mConfigMgr = null;
  protected Object SYNC_OBJ = new Object();

  private ScheduleTrigger getScheduleTrigger() {
    int interval = mConfigMgr.getScheduleInterval(INTERVAL_DAILY);
    int day = mConfigMgr.getTriggerDay(DEFAULT_TRIGGER_DAY);
    // A missing time is drawn once and saved, so later schedules keep the same time of day.
    long time = mConfigMgr.getTriggerTime(INVALID_TRIGGER_TIME);
    if (time == INVALID_TRIGGER_TIME) {
      time = randomTriggerTime();
      mConfigMgr.setTriggerTime(time);
    }

    ScheduleTrigger trigger = null;
    switch (interval) {
    case INTERVAL_DAILY:
      // Stored times are seconds and are passed on in milliseconds, so 5400 becomes 5400000.
      trigger = new DailyTrigger(1, time * 1000);
      break;
    case INTERVAL_WEEKLY:
      // The stored day, 0 to 6, is shifted up by one before it reaches WeeklyTrigger, so day 2 is
      // passed as 3.
      trigger = new WeeklyTrigger(1, day + 1, time * 1000);
      break;
    // Any other interval, including INTERVAL_NONE, yields a paused trigger.
    default:
      trigger = new PausedTrigger();
      break;
    }
    return trigger;
  }

  private long randomTriggerTime() {
    long startValue =
        mConfigMgr.getDefaultTriggerTimeStartValue(RANDOM_TIME_BASE);
    long endValue =
        mConfigMgr.getDefaultTriggerTimeEndValue(RANDOM_TIME_MAX);
    // nextInt returns 0 up to end minus start minus one, so the result runs from start to end
    // minus one. End must exceed start, since nextInt rejects a bound of zero or less.
    return new Random().nextInt((int) (endValue - startValue)) + startValue;
  }

  /**
   * Set to enable/disable report only by Wi-Fi.
   * 
   * @param enable
   *            If <code>true</code>, only report by Wi-Fi.
   */
  public void enbaleReportOnlyByWifi(boolean enable) {
    mConfigMgr.enableReportOnlyByWifi(enable);
  }

  protected boolean isNetworkOK() {
    boolean ok = false;
    if (mContext != null) {
      ConnectivityManager connMgr =
          (ConnectivityManager) mContext
              .getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo info = connMgr.getActiveNetworkInfo();
      if (info != null && info.isConnected()) {
        ok = true;
        // With Wi-Fi-only reporting on, a connected non-Wi-Fi network counts as not OK. With no
        // context or no connected network the result stays false.
        if (isReportOnlyByWifiEnabled()) {
          ok = (info.getType() == ConnectivityManager.TYPE_WIFI);
        }
      }
    }
    return ok;
  }

  protected boolean isReportOnlyByWifiEnabled() {
    return mConfigMgr.isReportOnlyByWifiEnabled(true);
  }

  CloudReportManager(Context context) {
    mContext = context.getApplicationContext();
    mConfigMgr = ConfigMgrFactory.getConfigMgr(mContext);
  }

  /**
   * Set report schedule of client.
   * 
   * @param interval
   *            Constant INTERVAL_DAILY or INTERVAL_WEEKLY.
   * @param day
   *            If interval is INTERVAL_WEEKLY, day = 0 means Sunday and
   *            day = 6 means Saturday.
   * @param time
   *            The value of time is number of seconds from 0:00, e.g., 1:00 AM is 3600 (1*60*60), and 1:30 AM is 5400 (1*60*60+30*60).
   * @return result = 0 means right input of parameters, result = -1 means wrong
   *         input of parameters.
   */
  public int setSchedule(int interval, int day, int time) {
    synchronized (SYNC_OBJ) {
      // The accepted input is a daily interval with any day, or a weekly one with day 0 to 6, plus
      // a time of zero or more. setSchedule(INTERVAL_WEEKLY, 7, 3600) returns -1, and the day of a
      // daily schedule is neither checked nor stored.
      if ((interval == INTERVAL_DAILY || (interval == INTERVAL_WEEKLY && day >= 0 && day <= 6)) && time >= 0) {
        mConfigMgr.setScheduleInterval(interval);
        if (interval == INTERVAL_WEEKLY) {
          mConfigMgr.setTriggerDay(day);
        }
        mConfigMgr.setTriggerTime(time);
        Logger.log(TAG, "set schedule, interval:" + interval);
        Logger.log(TAG, "set schedule, triggerDay:" + day);
        Logger.log(TAG, "set schedule, triggerTime:" + time);
        // Stop and start run inside the lock, so two calls cannot interleave their restarts.
        stopScheduler();
        startScheduler();
        return 0;
      } else {
    	return -1;
      }
    }
  }

  protected void startScheduler() {
    ScheduleTrigger trigger = getScheduleTrigger();
    ScheduleManagerDelegate delegate =
        new ScheduleManagerDelegate(mContext);
    // stopScheduler reuses this fixed name to replace the trigger set here.
    delegate.set("mfe.schedule.cloud.report", trigger,
        new ScheduleCloudReportReminder());
    if (Logger.isLoggable(TAG, Log.DEBUG)) {
      Logger.log(TAG, "schedule: " + trigger);
    }
  }

  protected void stopScheduler() {
    // start with a paused trigger to stop the current triggers
    ScheduleManagerDelegate delegate =
        new ScheduleManagerDelegate(mContext);
    delegate.set("mfe.schedule.cloud.report",
        new PausedTrigger(), new ScheduleCloudReportReminder());
  }
}
