/*
 * Records extend times reported by the data server and reports them back when an app comes to the
 * front. A positive report stores the time in the extend table and adds the package to an
 * in-memory name list, while a negative report deletes both. When a listed package is launched,
 * through appLanuched or a top-app change, a background thread reads its stored time and sends it
 * to the data server negated. start() must run before any events arrive, because it creates the
 * table object and the name list.
 */
package com.zenrivio.batteryoptimize.app;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.batteryoptimizer.observer.HogAppDataServer;
import com.zenrivio.monitor.TopAppMonitor;

import java.util.ArrayList;
import java.util.List;

public class AppRemainTime implements HogAppDataServer.HogAppDataObserver, TopAppMonitor.OnTopAppChangedListener {

	/**
	 * Single shared instance, created lazily by getInstance without a lock, unlike start and stop.
	 */
	private static AppRemainTime mInstance = null;
	private Context mContext = null;
	private static String TAG = "AppRemainTime";
	private ExtendAppsTable mExtendAppsTable = null;
	private List<String> mExtendPackageNames = null;
	private boolean mStarted = false;

	private AppRemainTime(Context context) {
		this.mContext = context;
	}

	/**
	 * Only the context from the first call is kept, and later callers' contexts are ignored.
	 */
	public static AppRemainTime getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new AppRemainTime(context);
		}
		return mInstance;
	}

	/**
	 * Reports the stored extend time of a launched app to the data server as a negative value.
	 */
	private void lanchAppMinusNotify(final String packagename) {
		// The check uses the in-memory list, so only packages given a positive time since start()
		// trigger a database read, and the list is null until start() has run.
		if (mExtendPackageNames.contains(packagename)) {
			// The database read runs off the caller's thread, and a new thread is started for
			// every matching launch.
			new Thread(new Runnable() {
				public void run() {
					ExtendTime extrendTime = mExtendAppsTable.queryByPackageName(packagename);
					if (extrendTime != null) {
						if (Logger.isLoggable(TAG, Log.DEBUG)) {
							Logger.debug("appLanuched", " lanchAppMinusNotify packagename=" + packagename);
						}
						// The stored time is sent back negated, so a stored 30 is reported as -30.
						HogAppDataServer.getInstance().updateExtendTime(extrendTime.getPackagename(),
								extrendTime.getExtendTime() * -1);
					}
				}
			}).start();

		}
	}

	/**
	 *app lanuched, we need send the lanuched app remain time to dataserver.
	 */
	public void appLanuched(String packagename) {
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug("appLanuched", " appLanuched packagename=" + packagename);
		}
		lanchAppMinusNotify(packagename);
	}

	@Override
	public boolean onTopAppChanged(TopAppMonitor.TopAppInfo info) {
		try {
			if (info != null) {
				lanchAppMinusNotify(info.packageName);
			}
		} catch (Exception e) {
			Logger.debug(TAG, "onTopAppChanged", e);
		}
		// Always returns false, whatever the top app is.
		return false;
	}

	public void reset() {
		// Uses its own table object, so the stored rows can be cleared even when start() has not
		// been called.
		ExtendAppsTable dao = new ExtendAppsTable(mContext);
		dao.clearTable();
	}

	public void start() {
		// The lock and the mStarted flag make repeated start calls register observers only once.
		synchronized (this) {
			if (!mStarted) {
				HogAppDataServer.getInstance().attachObserver(this);
				mExtendAppsTable = new ExtendAppsTable(mContext);
				mExtendPackageNames = new ArrayList<String>();
				TopAppMonitor.getInstance(mContext).registerListener(this, 0);
				mStarted = true;
			}
		}
	}

	public void stop() {
		synchronized (this) {
			if (mStarted) {
				// The table object and the name list are kept, so a later start() replaces them
				// with fresh ones.
				HogAppDataServer.getInstance().deleteObserver(this);
				TopAppMonitor.getInstance(mContext).unregisterListener(this);
				mStarted = false;
			}
		}
	}

	@Override
	public void updateAppExtendTime(String packagename, int extend_time) {
		// A value of zero matches neither branch and is ignored.
		if (extend_time > 0) {

			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug("extend_time", " insert packagename=" + packagename + ";extendTime=" + extend_time);
			}
			// The name is appended on every positive report, even if it is already in the list.
			mExtendPackageNames.add(packagename);
			// Updating when a row exists and inserting otherwise keeps this path to one row per
			// package.
			if (mExtendAppsTable.isExist(packagename)) {
				mExtendAppsTable.update(new ExtendTime(packagename, extend_time));
			} else {
				mExtendAppsTable.insert(new ExtendTime(packagename, extend_time));
			}
		}

		if (extend_time < 0) {

			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug("extend_time", " delete packagename=" + packagename + ";extendTime=" + extend_time);
			}

			mExtendAppsTable.delete(packagename);
			mExtendPackageNames.remove(packagename);
		}
	}

}
