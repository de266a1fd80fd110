/*
 * Keeps the privacy full-scan schedule in line with the OSS config, and runs a missed or early
 * scan when the device is idle on power. init() registers for config and power-connected events
 * and installs a daily, weekly or paused trigger. deinit() removes the power observer and pauses
 * the task, and reset() rewrites the trigger after a timing change. On power connect, needScan()
 * decides whether to post a check 10 minutes later; that check starts the scan only if init is
 * still done, the screen is off, power is connected and a scan is still due. The missed, retry and
 * pre-triggered flags live in PrivacyConfigMgr and are shared with ScheduleScanReminder, which
 * sets them when the schedule fires.
 */
package com.zenrivio.AppPrivacy.cloudscan;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.intel.android.attributes.Attributes;
import com.intel.android.attributes.AttributesManager;
import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.AppPrivacy.config.PrivacyConfigChangedListener;
import com.zenrivio.AppPrivacy.config.PrivacyConfigMgr;
import com.zenrivio.AppPrivacy.config.PrivacyOssConfig;
import com.zenrivio.schedule.DailyTrigger;
import com.zenrivio.schedule.IntervalTrigger;
import com.zenrivio.schedule.PausedTrigger;
import com.zenrivio.schedule.ScheduleManager;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.schedule.ScheduleTrigger;
import com.zenrivio.schedule.WeeklyTrigger;
import com.zenrivio.utils.BatteryManager;

public class ScheduleScanMgr implements PrivacyConfigChangedListener, BatteryManager.PowerConnectedObserver {
	private static final String TAG = "ScheduleScanMgr";
	/**
	 * Power and screen state are read again only after this delay, so a brief plug-in with the
	 * screen on does not start a scan.
	 */
	private static final long SCAN_DELAY_ON_POWER_CONNECTED = 600000;// 10 minutes

	private static final String ATTRIBUTES_NODE_AP = "com.zenrivio.ap";
	private static final String ATTRIBUTES_KEY_ENABLE_SCHEDULE_TRIGGER = "enableSchedulePretrigger";

	/**
	 * A pending interval schedule whose next fire is at most this far away (18,000,000 ms) may be
	 * run early; see shouldPretriggerScan().
	 */
	private static final long PRETRIGGER_TIME = 5 * 3600 * 1000; // 5 hours

	private static ScheduleScanMgr sInstance;

	/**
	 * Set by init() and cleared by deinit() under the instance lock; volatile because the delayed
	 * handler task reads it without that lock.
	 */
	private volatile boolean mInitDone = false;

	private Context mContext;

	private ScheduleScanMgr() {

	}

	/**
	 * Gate for the delayed check: true only when the screen is off, power is connected and
	 * needScan() reports a missed or pre-triggerable scan. Screen state is tested first, so a lit
	 * screen skips the battery read.
	 */
	private boolean checkDeviceStatus() {
		boolean starFullScan = false;
		boolean bDebugOn = Logger.isLoggable(TAG, Log.DEBUG);

		if (!isScreenOff()) {
			if (bDebugOn) {
				Logger.d(TAG, "screen is on");
			}
		} else if (!isPowerConnected()) {
			if (bDebugOn) {
				Logger.d(TAG, "power is not connected!");
			}
		} else {
			starFullScan = needScan();
		}

		return starFullScan;
	}

	private void checkMissedOrPretriggerScheduleScan(long delayMillis) {
		// The wake lock is taken now, when the check is posted, not when it runs, so it covers the
		// whole delay. Every path of the task either ends in onDone() or hands the holder to a
		// running scan.
		final ScheduleScanReminder.WakelockHolder holder = new ScheduleScanReminder.WakelockHolder(mContext);

		Runnable sustentionTask = new Runnable() {
			@Override
			public void run() {
				doCheckMissedOrPretriggerScheduleScan(holder);
			}
		};

		Logger.d(TAG, "delay a few time to do schedule scan. delayMillis = "
				+ delayMillis);

		AsyncExecutor.getHandler().postDelayed(sustentionTask, delayMillis);
	}

	private void doCheckMissedOrPretriggerScheduleScan(ScheduleScanReminder.WakelockHolder holder) {

		// mInitDone is checked again because deinit() may run during the delay, and device state
		// is read fresh instead of trusting the moment power connected.
		if(mInitDone && checkDeviceStatus()){
			// Scan type 2 with the holder as listener; a null result means no scan started, so the
			// lock is released here instead of waiting for onFinish.
			if (FullScanMgr.getInstance(mContext).startFullScan(
					2, holder) == null) {
				holder.onDone();
			}

			// The due scan is handled here, so missed and retry are cleared. Pre-triggered is then
			// set only for an early run, which makes ScheduleScanReminder.fire skip the upcoming
			// scheduled run.
			PrivacyConfigMgr.getInstance(mContext).setOSSMissed(false);
			PrivacyConfigMgr.getInstance(mContext).setOSSRetry(false);

			if (shouldPretriggerScan()) {
				PrivacyConfigMgr.getInstance(mContext).setPreTriggered(true);
			}

			Logger.d(TAG, "screen off & OSS missed, start AP OSS");

			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.d(TAG, "AP OSS missed state: "
						+ PrivacyConfigMgr.getInstance(mContext).hasOSSMissed());
				Logger.d(TAG,
						"AP OSS retry state: "
								+ PrivacyConfigMgr.getInstance(mContext)
										.isRetryOSS());
			}
		}
		else {
			holder.onDone();
		}
	}

	/**
	 * Lazily creates the single instance. A context is required only on the first call and is
	 * ignored after that; the application context is kept.
	 */
	public synchronized static ScheduleScanMgr getInstance(Context context) {
		if (sInstance == null) {
			if (context == null) {
				throw new IllegalArgumentException(
						"Context should not be null!");
			}

			sInstance = new ScheduleScanMgr();
			sInstance.mContext = context.getApplicationContext();
		}

		return sInstance;
	}

	/*if no Power Connected, return false*/
	private boolean isPowerConnected() {
		boolean powerConnected = false;
		boolean bDebugOn = Logger.isLoggable(TAG, Log.DEBUG);
		BatteryManager batMgr = BatteryManager.getInstance(mContext);

		BatteryManager.BatteryInfo batteryInfo = batMgr.getBatteryInfo();
		if (batteryInfo == null) {
			if (bDebugOn) {
				Logger.d(TAG, "Power connect is set as disconnected because battery info is null.");
			}
		} else {
			// Any nonzero plugged value counts as connected; a null battery info is treated as
			// unplugged.
			powerConnected = (batteryInfo.plugged != 0);
			if (bDebugOn) {
				Logger.d(TAG, "Power connect is set as connected =  " + powerConnected);
			}
		}

		return powerConnected;
	}

	/**
	 * @return true if the screen is off
	 */
	private boolean isScreenOff() {
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		return !pm.isScreenOn();
	}

	/**
	 * missed or pretrigger
	 * @return true if a missed scan should be run or the next one pre-triggered
	 */
	private boolean needScan() {

		boolean bDebugOn = Logger.isLoggable(TAG, Log.DEBUG);

		/* re-run full scan when needed */
		boolean isMissed = PrivacyConfigMgr.getInstance(mContext).hasOSSMissed();
		// A missed run alone is enough; otherwise a scan is due only if the next interval run is
		// close enough to pre-trigger.
		boolean isPretrigger = shouldPretriggerScan();

		boolean startScan = false;
		if (!isMissed && !isPretrigger) {
			if (bDebugOn) {
				Logger.d(TAG,
						"missed and pretrigger are all false");
			}
		} else {
			startScan = true;
		}

		return startScan;
	}

	/*get the pretrigger flag*/
	private boolean shouldPretriggerScan() {
		boolean shouldPretrigger = false;
		AttributesManager attrMgr = new AttributesManager(mContext);
		Attributes apAttr = attrMgr.getAttributes(ATTRIBUTES_NODE_AP);

		// With no attribute node, pre-triggering is off; with a node but no key, it defaults to
		// on.
		boolean enablePretrigger = apAttr != null ? apAttr.getBoolean(ATTRIBUTES_KEY_ENABLE_SCHEDULE_TRIGGER, true) : false;
		// Once an early run is flagged for the current period, no other is allowed until fire() or
		// reset() clears the flag.
		if (enablePretrigger
				&& !PrivacyConfigMgr.getInstance(mContext).hasPreTriggered()) {
			ScheduleManagerDelegate delegate = new ScheduleManagerDelegate(mContext);
			ScheduleManager.Schedule schedule = delegate.get("mfe.schedule.ap.oss_scan");
			if (schedule != null && schedule.trigger instanceof IntervalTrigger) {
				// Milliseconds until the next run; a negative value means the run is overdue,
				// which also passes the test below. Example: a next run in 3 hours gives
				// 10,800,000, which is at most 18,000,000, so the scan is pre-triggered.
				long nextTriggerInterval = schedule.nextTriggerTime - System.currentTimeMillis();
				long preTriggerInterval = PRETRIGGER_TIME; // 5 hours
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.d(TAG, "preTriggerInterval is " + preTriggerInterval);
					Logger.d(TAG, "nextTriggerInterval is " + nextTriggerInterval);
					Logger.d(TAG, "schedule is " + schedule);
				}

				if (nextTriggerInterval <= preTriggerInterval) {
					shouldPretrigger = true;
					if (Logger.isLoggable(TAG, Log.DEBUG)) {
						Logger.d(TAG, "pre trigger the next schedule scan");
					}
				}
			}
		}
		return shouldPretrigger;
	}

	private void start() {
		PrivacyOssConfig ossCfg = PrivacyConfigMgr.getInstance(mContext).getOssConfig();
		ScheduleTrigger trigger = null;

		// Interval 1 is daily and 2 is weekly; any other value pauses the task. triggerTime is
		// multiplied by 1000 into milliseconds.
		switch (ossCfg.interval) {
		case 1:
			trigger = new DailyTrigger(1, ossCfg.triggerTime * 1000L);
			break;

		case 2:
			trigger = new WeeklyTrigger(1, ossCfg.triggerDate, ossCfg.triggerTime * 1000L);
			break;

		default:
			trigger = new PausedTrigger();
		}

		ScheduleManager mgr = new ScheduleManagerDelegate(mContext);
		ScheduleManager.Schedule sched = mgr.get(ScheduleScanReminder.SCHEDULE_TASK_URI);
		// The schedule is written only when it is missing or its trigger differs, so a repeated
		// start() with the same config leaves the existing schedule untouched.
		if (sched == null || !trigger.equals(sched.trigger)) {
			mgr.set(ScheduleScanReminder.SCHEDULE_TASK_URI, trigger,
					new ScheduleScanReminder());
		}

		Logger.d(TAG, "Start privacy schedule scan:");
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.d(TAG, "ossCfg = " + ossCfg);
		}
	}

	/**
	 * Stops scheduled scans with a paused trigger and stops power-connected checks. The config
	 * listener stays registered, so a later status change in onConfigChanged can call init()
	 * again.
	 */
	public synchronized void deinit() {
		if (mInitDone) {
			mInitDone = false;
		}

		BatteryManager batMgr = BatteryManager.getInstance(mContext);
		batMgr.removePowerConnectedObserver(this);

		// turn off the schedule scan task
		new ScheduleManagerDelegate(mContext).set(ScheduleScanReminder.SCHEDULE_TASK_URI, new PausedTrigger(), new ScheduleScanReminder());
	}

	public synchronized void init() {
		// Guarded by mInitDone so the observer is added and the schedule set once per enable; the
		// flag is set last, after start().
		if (!mInitDone) {
			PrivacyConfigMgr.getInstance(mContext).registerConfigChangedListener(this);

            BatteryManager batMgr;

            batMgr = BatteryManager.getInstance(mContext);
            batMgr.addPowerConnectedObserver(this);

            start();
            mInitDone = true;
        }
	}

	@Override
	public void onConfigChanged(String cfgType) {
		// Timing changes rewrite the trigger through reset(), which does nothing before init();
		// the status key turns the whole manager on or off.
		if ("apconfig_oss_type".equals(cfgType)
				|| "apconfig_oss_date".equals(cfgType)
				|| "apconfig_oss_time".equals(cfgType)) {
			reset();
		} else if ("apconfig_status".equals(cfgType)) {
			if (PrivacyConfigMgr.getInstance(mContext).isEnabled()) {
				init();
			} else {
				deinit();
			}
		}
	}

	/*when power connected, trigger a schedule scan if one is due*/
	@Override
	public void onPowerConnected() {
		Logger.d(TAG, "onPowerConnected");
		// Checked first so that no wake lock is taken and no task posted when nothing is due;
		// device state is checked only after the delay.
		boolean needScan = needScan();

		if(needScan) {
			Logger.d(TAG, "need do a schedule scan");
			checkMissedOrPretriggerScheduleScan(SCAN_DELAY_ON_POWER_CONNECTED);
		}
	}

	@Override
	public void onPowerDisconnected() {

	}
	
	/**
	 * Unlike start(), always overwrites the schedule, then clears the pre-triggered flag so the
	 * new timing can be pre-triggered afresh.
	 */
	public synchronized void reset() {
		if (mInitDone) {
			PrivacyConfigMgr mgr = PrivacyConfigMgr.getInstance(mContext);
			PrivacyOssConfig ossCfg = mgr.getOssConfig();
			long nextTrigger = ossCfg.triggerTime;
			if (ossCfg.mShouldPostponeByTraffic) {
				// Adds 36000 s (10 hours) only if the result stays inside one day (86400 s).
				// Example: triggerTime 7200 becomes 43200; 60000 would give 96000, so it stays
				// 60000. Only the daily trigger uses this shifted time.
				if (nextTrigger + 36000 < 86400) {
					nextTrigger += 36000;
				}
			}
			ScheduleTrigger trigger = null;
			switch (ossCfg.interval) {
			case 1:
				trigger = new DailyTrigger(1, nextTrigger * 1000);
				break;

			case 2:
				trigger = new WeeklyTrigger(1, ossCfg.triggerDate, ossCfg.triggerTime * 1000L);
				break;

			default:
				trigger = new PausedTrigger();
			}

			new ScheduleManagerDelegate(mContext).set(ScheduleScanReminder.SCHEDULE_TASK_URI, trigger, new ScheduleScanReminder());

			Logger.d(TAG, "Reset privacy schedule scan:");
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.d(TAG, "ossCfg = " + ossCfg);
			}

			if(mgr.hasPreTriggered()){
				mgr.setPreTriggered(false);
			}
		}
	}
}
