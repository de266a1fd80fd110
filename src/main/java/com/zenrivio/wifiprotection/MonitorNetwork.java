/*
 * Runs one ARP table check per intent and reschedules itself with an exact alarm, which forms a
 * repeating scan. The single ARPTableMonitor is static and created lazily, so its cache persists
 * across scans until reinit drops it. startIt and stopIt flip a static flag that is read only when
 * deciding whether to set the next alarm. Nothing runs while StateManager reports protection off.
 */
package com.zenrivio.wifiprotection;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;

import com.intel.android.debug.Tracer;
import com.zenrivio.utils.AlarmUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

import java.io.FileNotFoundException;

/**
 * an IntentService, which performs the ARP status scan on Wi-Fi.
 */
public class MonitorNetwork extends IntentService {

	private static final String TAG = "MonitorNetwork";
	private static ARPTableMonitor mArpMon = null;
	private static boolean mContinue = true;
	public MonitorNetwork() {
		super("MonitorNetwork");
	}

	/**
	 * Clears the cache if that is possible
	 */
	public static synchronized void ClearCache() {
		if(mArpMon != null) {
			mArpMon.ClearCache();
		}
	}

	/**
	 * Returns the scan interval that can be used for setting the alarm
	 * @return the interval
	 */
	private long getScanInterval() {
		// Clamps the configured seconds to 1..60 and converts them to milliseconds: 90 gives
		// 60000, 0 or a negative value gives 1000, 15 gives 15000.
		long interval = ConfigManager.getInstance(
				getApplicationContext())
				.getARPScanDuration();
		final long MAX_SCAN_INTERVAL_SECONDS = 60L;
		if (interval > MAX_SCAN_INTERVAL_SECONDS) {
			interval = MAX_SCAN_INTERVAL_SECONDS;
		}
		else if (interval <= 0) {
			interval = 1L;
		}
		interval *= DateUtils.SECOND_IN_MILLIS ; // convert to milliseconds
		return interval;
	}

	/**
	 * Reinitializes the ARP Mon
	 */
	public static synchronized void reinit() {
		// The next scan builds a new monitor, whose constructor clears the shared cache.
		mArpMon = null;
	}
	
	private void setRepeat() {
		AlarmManager mgr = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so a
		// new alarm replaces the pending one rather than adding another.
		PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0,
				new Intent(getApplicationContext(), MonitorNetwork.class), PendingIntent.FLAG_UPDATE_CURRENT);
		// ELAPSED_REALTIME does not wake the device; the alarm is due after the interval of
		// elapsed time.
		AlarmUtils.setExact(mgr, AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + getScanInterval(), pi);
	}

	/**
	 * Starts recurring scan
	 */
	public static void startIt() {
		// Does not start a scan; it takes effect when the next scan decides whether to set an
		// alarm.
		mContinue = true;
	}

	/**
	 * stops recurring scan
	 */
	public static void stopIt() {
		mContinue = false;
	}
	/**
	 * Intent Service callback when an intent is serviced
	 */
	@Override
	protected synchronized void onHandleIntent(Intent intent) {

		StateManager stateManager = StateManager.getInstance(getApplicationContext());
		// With protection off, the method returns before setting an alarm, so the repeat chain
		// stops until a new intent arrives.
		if(stateManager.getWiFiProtectionOn() == false)
		{
			return;
		}
				
		try {
			ARPTableMonitor arpMon;
			// The monitor is created and read under the class lock, which ClearCache and reinit
			// also take.
			synchronized (MonitorNetwork.class) {
				if( mArpMon == null ) {
					mArpMon = new ARPTableMonitor();
				}
				arpMon = mArpMon;
			}
			arpMon.CheckARPTable(getApplicationContext());
			// The next alarm is set only after a scan that threw nothing, on KitKat or later,
			// while mContinue is true; an exception skips rescheduling.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mContinue) {
				setRepeat();	
			}
		}
		catch ( FileNotFoundException e )
		{
			// A missing table file lands here and is only logged, like any other exception below.
			if(Tracer.isLoggable(TAG, Log.WARN))
			{
				Tracer.warning(TAG, "Caught FileNotFoundException [" + e.toString() + "]");
			}			
		}		
		catch ( Exception e )
		{
			if(Tracer.isLoggable(TAG, Log.WARN))
			{
				Tracer.warning(TAG, "Caught exception [" + e.toString() + "]");
			}
		}
	}	
}
