/*
 * Receives system broadcasts and hands each one to a background executor, where
 * handleIntentInBackground routes it by action to the cloud-scan components. Connectivity,
 * package-added and package-replaced events are handled only while CloudScanManager reports itself
 * enabled. Boot, package-removed and time-changed events are handled regardless. NetworkListener
 * debounces network changes: the first event opens a three-second slot, events arriving during it
 * are dropped, then the synchronizer and both report managers are notified once. Every handler
 * reads the application context stored by onReceive.
 */
package com.zenrivio.cloudscan.mc20;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.debug.Tracer;

import java.util.Timer;
import java.util.TimerTask;

public class CloudScanReceiver extends BroadcastReceiver {

	private static final String TAG = "CloudScanReceiver";
	
	/**
	 * Set on every onReceive before the work is submitted; the handlers read it later on the
	 * executor thread.
	 */
	private Context mContext;
	private NetworkListener mNetworkListener = new NetworkListener();
	
	/**
	 * Max deviation of system time modification.
	 */
	private static final long ERROR_BAND = 60 * 1000; // 1min.
	
	/**
	 * Casts to ConfigMgrImpl because setBootTime is not part of ConfigMgr; ConfigMgrFactory only
	 * ever creates a ConfigMgrImpl, so the cast holds.
	 */
	private void onBootCompleted() {
		ConfigMgrImpl configMgr = (ConfigMgrImpl) ConfigMgrFactory.getConfigMgr(mContext);
		configMgr.setBootTime();
	}
	
	private void onNetworkChanged(Intent intent) {
		mNetworkListener.onNetworkChanged(intent);
	}
	
	private class NetworkListener {
		private static final long NETWORK_CHANGE_SLOT_TIME = 3000; //3s
		
		/**
		 * Volatile because the Timer thread clears it while the broadcast thread reads and sets
		 * it.
		 */
		private volatile boolean mInNetworkChangeSlot = false;
		
		/**
		 * Created lazily on the first change and reused for every later slot.
		 */
		private Timer mNetworkChangeTimer;
		
		private TimerTask mNetworkChangeSlot;
		
		/**
		 * Synchronized so two changes cannot both see the slot closed and schedule two tasks. Only
		 * the intent that opens a slot is used; later intents in the same slot are dropped, extras
		 * included.
		 */
		private synchronized void onNetworkChanged(final Intent intent) {
			if (mInNetworkChangeSlot) {
				Tracer.debug(TAG, "Ignore the network state change.");
				return;
			}
			if (null == mNetworkChangeTimer) {
				mNetworkChangeTimer = new Timer();
			}
			
			// A TimerTask can only be scheduled once, so a new one is needed for every slot.
			mNetworkChangeSlot = new TimerTask() {
						@Override
						public void run() {
							// Cleared first, so a change that arrives while the notifications
							// below run opens a new slot.
							mInNetworkChangeSlot = false;
							// Feeds only the debug log; the notified managers are not given this
							// value.
							Boolean connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
							if (Tracer.isLoggable(TAG, Log.DEBUG)) {
								Tracer.debug(TAG, "Network state changed to " + connected);
							}
							CloudSynchronizer.getInstance(mContext).onNetworkStateChanged();
							ActionReportManager.getInstace(mContext).onNetworkChanged();
							InfectionReportManager.getInstance(mContext).onNetworkChanged();
						}
					};
			
			// Set before scheduling: a change at 0 ms suppresses all further changes until the
			// task fires at about 3000 ms.
			mInNetworkChangeSlot = true;
			mNetworkChangeTimer.schedule(mNetworkChangeSlot, NETWORK_CHANGE_SLOT_TIME);
		}
	}
	
	private void onPkgAdded(Intent it) {
		Tracer.debug(TAG, "New pacakge is added!");
		Uri uri = it.getData();
		// For data package:com.example.app, the scheme-specific part is com.example.app; a null
		// URI leaves pkgName null and ends the method below.
		String pkgName = (uri == null) ? null : uri.getEncodedSchemeSpecificPart();
		boolean replacing = it.getBooleanExtra(Intent.EXTRA_REPLACING, false);
		if (replacing || pkgName == null) {  //Ignore replacing app operation.
			return;
		}
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.debug(TAG, "New pacakge " + pkgName + " is added!");
		}
		CloudScanManager manager = CloudScanManager.getInstance(mContext);
		AppReputationMgr appRepMgr = manager.getAppReputationMgr();
		appRepMgr.getReputaion(pkgName, 15);
	}
	
	private void onPkgRemoved(Intent it) {
		Tracer.debug(TAG, "Pacakge is removed!");
		Uri uri = it.getData();
		String pkgName = (uri == null) ? null :uri.getEncodedSchemeSpecificPart();
		boolean replacing = it.getBooleanExtra(Intent.EXTRA_REPLACING, false);
		if (replacing || pkgName == null) {  //Ignore replacing app operation.
			return;
		}
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.debug(TAG, "Pacakge " + pkgName + " is removed!");
		}
		CloudScanManager manager = CloudScanManager.getInstance(mContext);
		AppReputationMgr appRepMgr = manager.getAppReputationMgr();
		CloudSynchronizer syn = CloudSynchronizer.getInstance(mContext);
		// The synchronizer is told before the reputation manager drops the app.
		syn.onPackageRemoved(pkgName);
		appRepMgr.removeApp(pkgName);
	}
	
	private void onPkgReplaced(Intent it) {
		Tracer.debug(TAG, "Pacakge is replaced!");
		Uri uri = it.getData();
		String pkgName = (uri == null) ? null : uri.getEncodedSchemeSpecificPart();
		// Unlike add and remove there is no EXTRA_REPLACING check, because this action is itself
		// the replacement event.
		if (pkgName == null) {
			return;
		}
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.debug(TAG, "Package " + pkgName + " is replaced!");
		}
		AppInfoGenerator infoGenerator = AppInfoGenerator.getInstance(mContext);
		CloudScanManager manager = CloudScanManager.getInstance(mContext);
		AppReputationMgr appRepMgr = manager.getAppReputationMgr();
		try {
			// Opened before any lookup; the finally block closes it even when a lookup throws.
			infoGenerator.open();
			AppInfo info = infoGenerator.getAppInfo(pkgName);
			// A null info skips both notifications, so neither manager learns of the replacement.
			if (info != null) {
				info.appHash = infoGenerator.getPackageHash(pkgName);
				info.devIds = infoGenerator.getDeveloperId(pkgName);
				info.dexHashes = infoGenerator.getDexHash(pkgName);
				appRepMgr.onPkgReplaced(pkgName, info);
				CloudSynchronizer syn = CloudSynchronizer.getInstance(mContext);
				syn.onPkgReplaced(pkgName, info);
			}
		} catch (Exception e) {
			Tracer.debug(TAG, "Failed to refresh app info of replaced package " + pkgName + ": " + e);
		} finally {
			infoGenerator.close();
		}
	}
	
	private void onTimeChanged() {
		ConfigMgrImpl configMgr = (ConfigMgrImpl) ConfigMgrFactory.getConfigMgr(mContext);
		long bootTime = configMgr.getBootTime();
		long timeline = SystemClock.elapsedRealtime();
		// Example: stored boot time 1,000,000, elapsed 500,000 and wall clock 1,620,000 give delta
		// 120,000 ms.
		long delta = System.currentTimeMillis() - (bootTime + timeline);
		// Reset before the band check, so the boot time is refreshed even when the delta is small.
		configMgr.setBootTime();
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.debug(TAG, "delta = " + delta);
		}
		// Uses the absolute value, so backward jumps count too: the example's 120,000 exceeds
		// 60,000 and reaches refreshLastUpdateTime, while a delta of 30,000 returns here.
		if (Math.abs(delta) < ERROR_BAND) {
			return;
		}
		AppReputationMgr manager = AppReputationMgr.getInstance(mContext);
		manager.refreshLastUpdateTime(delta);
	}

	void handleIntentInBackground(Intent intent) {
		String action = intent.getAction();
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.debug(TAG, "Get action " + action);
		}
		CloudScanManager manager = CloudScanManager.getInstance(mContext);
		// A null manager counts as disabled.
		boolean enabled = (manager != null) ? manager.isEnabled() : false;
		if (enabled) {
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				onNetworkChanged(intent);
			} else if (Intent.ACTION_PACKAGE_ADDED.equals(action)
					&& !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
				onPkgAdded(intent);
			} else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
				onPkgReplaced(intent);
			}
		}
		// This chain runs whether or not cloud scanning is enabled.
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			onBootCompleted();
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			onPkgRemoved(intent);
		} else if (Intent.ACTION_TIME_CHANGED.equals(action)) {
			onTimeChanged();
		}
	}
	
	@Override
	public void onReceive(Context context, final Intent intent) {
		// Keeps the application context rather than the context passed to the receiver.
		mContext = context.getApplicationContext();
		if (intent != null) {
			Runnable run = new Runnable() {
				@Override
				public void run() {
					// If use Context.registerReceiver() to register this
					// receiver, onReceive() will be called in UI thread.
					handleIntentInBackground(intent);
				}
			};
			AsyncExecutor.submit(run, 1);
		}
	}
}
