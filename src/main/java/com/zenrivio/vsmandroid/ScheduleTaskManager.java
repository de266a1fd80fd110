/*
 * Holds one process-wide coordinator for the scheduled scan and update managers. It forwards init,
 * teardown, trigger callbacks and the next scan time to them. config2Trigger turns a stored
 * schedule config into a trigger. randomizeScheduleTriggerTime spreads the update time and stores
 * the scan time one hour later.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;

import com.intel.android.attributes.Attributes;
import com.intel.android.attributes.AttributesManager;
import com.zenrivio.schedule.DailyTrigger;
import com.zenrivio.schedule.PausedTrigger;
import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleTrigger;
import com.zenrivio.schedule.StrictRandomTime;
import com.zenrivio.schedule.WeeklyTrigger;
import com.zenrivio.vsm.config.VsmConfig;

import java.util.Random;

public final class ScheduleTaskManager {

	private static final String ATTRIBUTES_NODE_VSM = "com.zenrivio.vsm";

	private static final String ATTRIBUTES_KEY_STRICT_RANDOM_TIME = "strictRandomTime";

	private static final String TAG = "ScheduleTaskManager";

	private final ScheduleScanManager mOSSMgr;

	private final ScheduleUpdateManager mOSUMgr;

	private static ScheduleTaskManager sInstance;

	private final Context mContext;

	/**
	 * Enabled configs map interval 2 to a daily trigger and interval 3 to a weekly trigger;
	 * disabled configs and other intervals give a paused trigger. For example, time 7200 with
	 * postponing becomes 43200. Random time then keeps the minute and draws new seconds, for
	 * example 43237, which becomes 43237000 ms.
	 */
	final static ScheduleTrigger config2Trigger(VsmConfig.ScheduleConfig config,
			boolean withRandomTime) {
		long dailyTime;
		if (config.mEnable) {
			dailyTime = config.mTriggerTime;
			// The 10 hours are added only if the result stays below 86400; for example, 50400 +
			// 36000 would reach the next day, so that time is left unchanged.
			if (config.mShouldPostponeByTraffic && dailyTime + 10 * 3600
					< 24 * 3600) {
				dailyTime += 10 * 3600;
			}
			if (withRandomTime) {
				dailyTime = dailyTime / 60 * 60;
				dailyTime += new Random().nextInt(60);
			}
			dailyTime *= 1000;

			if (2 == config.mInterval) {
				return new DailyTrigger(1, dailyTime);
			} else if (3 == config.mInterval) {
				return new WeeklyTrigger(1, config.mTriggerDate, dailyTime);
			}
		}
		return new PausedTrigger();
	}

	private ScheduleTaskManager(Context context) {
		// The application context is stored so the singleton outlives any one activity; the
		// sub-managers still receive the context passed in.
		mContext = context.getApplicationContext();
		mOSSMgr = new ScheduleScanManager(context);
		mOSUMgr = new ScheduleUpdateManager(context);
	}

	/**
	 * This is synchronized so that concurrent first calls create a single instance; later calls
	 * ignore their context.
	 */
	public static synchronized ScheduleTaskManager getInstance(Context context) {

		if (null == sInstance) {
			sInstance = new ScheduleTaskManager(context);
		}

		return sInstance;
	}

	public void deinit() {
		mOSSMgr.deinit();
		mOSUMgr.deinit();
	}

	public long getScheduleScanNextTriggerTime() {
		return mOSSMgr.getScheduleScanNextTriggerTime();
	}

	public void init() {
		// The update manager starts before the scan manager.
		mOSUMgr.init();
		mOSSMgr.init();

	}

	public void onScheduleScanTriggered(int triggerId, ScheduleCallback callback) {
		mOSSMgr.onScheduleScanTriggered(triggerId, callback);
	}

	public void onScheduleUpdateTriggered(int triggerId, ScheduleCallback callback) {
		mOSUMgr.onScheduleUpdateTriggered(triggerId, callback);
	}

	public void randomizeScheduleTriggerTime() {
		VsmConfig configMgr = VsmConfig.getInstance(mContext);

		// defaults to 2 hours
		int triggerHour = configMgr.getIntValue("SETTINGS",
				"OsuTriggerTime", 7200);

		// about 4 hours
		int secondsInRange = configMgr.getIntValue("SETTINGS",
				"OsuDispersalRange", 14399);

		// The window runs from the start to the start plus range minus 1, and the range must be
		// positive for nextInt. With the defaults 7200 and 14399, the update lands between 7200
		// and 21598 seconds.
		int timeInRange = new Random().nextInt(secondsInRange);

		int triggerTime = triggerHour + timeInRange;
		
		AttributesManager attrMgr = new AttributesManager(mContext);
		Attributes attrs = attrMgr
				.getAttributes("com.zenrivio.vsm");
		if (null != attrs) {
			boolean isStrict = attrs.getBoolean(
					"strictRandomTime", false);
			if (isStrict) {
				triggerTime = StrictRandomTime
						.avoidTriggerOnJust30Minutes(triggerTime);
			}
		}

		configMgr.setValue("SETTINGS",
				"OsuTriggerTime", String.valueOf(triggerTime));

		// The scan time is stored one hour after the final update time, which matches the type-1
		// rule in the scan settings helper.
		final int ossTriggerTime = triggerTime + 3600;

		configMgr.setValue("SETTINGS",
				"OssTriggerTime",
				Integer.toString(ossTriggerTime));
	}
}
