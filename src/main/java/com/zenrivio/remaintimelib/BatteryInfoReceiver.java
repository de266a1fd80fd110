/*
 * Turns battery broadcasts into BatteryRecord samples and feeds them to the BatteryRemainTime
 * singleton. It compares each sample with the previous one, kept in a static field. Repeats are
 * dropped, status-only changes are forwarded, and level changes are also written to the database.
 * Low and okay broadcasts only toggle the low-battery flag.
 */
package com.zenrivio.remaintimelib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;

import com.intel.android.log.Logger;
import com.zenrivio.remaintimelib.db.BatteryRecord;
import com.zenrivio.remaintimelib.db.DBhelper;

public class BatteryInfoReceiver extends BroadcastReceiver {

	/**
	 * Stored as-is in the record when the broadcast lacks that extra.
	 */
	public final static int EXTRA_UNKNOW = -1;
	public final static int INVALID_RECORD = 0;
	public final static int VALID_RECORD = 1;
	public final static int PLUGGED_BATTERY = 0;

	// current session's last record
	private static BatteryRecord last_record = null;
	private BatteryRemainTime mBatteryRemainTime;
	private DBhelper mdbhelper;

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		// Fetched on each broadcast because these instance fields live only as long as this
		// receiver object.
		mBatteryRemainTime = BatteryRemainTime.getInstance(context);
		mdbhelper = DBhelper.getInstance(context);

		if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {

			// Time since boot, counting deep sleep and unaffected by wall-clock changes.
			long current_time = SystemClock.elapsedRealtime();

			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, EXTRA_UNKNOW);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, EXTRA_UNKNOW);
			int plugin = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, EXTRA_UNKNOW);
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,BatteryManager.BATTERY_STATUS_UNKNOWN);

			Logger.debug("BatteryInfoReceiver", "elapsedTime: " + current_time+ "ms - "+current_time / 1000 / 60+"m"
			+ "    level: "+ level+ "   Plug: "+ plugin + "   Status: " + status);

			BatteryRecord record = new BatteryRecord();
			record.setLevel(level);
			record.setPlugged(plugin);
			record.setScale(scale);
			record.setStatus(status);
			record.setRecordTime(current_time);

			// The static previous record survives across receiver instances within the process.
			// The first sample after process start only becomes the baseline and is never written
			// to the database.
			if (last_record != null) {

				// A sample at level 50 charging followed by 50 discharging is forwarded without a
				// database row, while 50 followed by 49 is stored and forwarded.
				if ((last_record.getLevel() == record.getLevel())&& (last_record.getStatus() == record.getStatus())
						&& (last_record.getPlugged() == record.getPlugged())) {
					// same record which is from previous battery changed intent
				} else if (last_record.getLevel() == record.getLevel()) {
					// battery status change without level change
					last_record = record;
					mBatteryRemainTime.onBatteryStatusChanged(last_record);
				} else {
					// valid record which holds current battery level
					mdbhelper.insertRecord(record);
					last_record = record;
					mBatteryRemainTime.onBatteryStatusChanged(last_record);
				}
			} else {
				last_record = record;
				mBatteryRemainTime.onBatteryStatusChanged(last_record);
			}
		} else if (Intent.ACTION_BATTERY_LOW.equals(action)) {
			// Low and okay broadcasts leave the previous record untouched.
			mBatteryRemainTime.setBatteryLow(true);
		} else if (Intent.ACTION_BATTERY_OKAY.equals(action)) {
			mBatteryRemainTime.setBatteryLow(false);
		}
	}
}
