/*
 * Tracks the packages the user is removing and reports the ones that are really gone. addDelApp
 * builds an ActionReport for each package from its cloud reputation and queues it in mReportList.
 * Each handleNewResult call counts one finished removal on a background executor. Once the count
 * reaches the list size, it drops packages that are still installed, hands the rest to
 * AppPrivacyManager and resets. mReportList and mDelResultCount are guarded together by the
 * mReportList lock. saveToBundle and restoreFromBundle carry them across instance-state saves.
 */
package com.zenrivio.ap.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.cloudscan.mc20.ActionReport;
import com.zenrivio.cloudscan.mc20.AppReputation;
import com.zenrivio.cloudscan.mc20.CloudScanManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DelActionReporter {

	public static final String TAG = "DelActionReporter";

	public interface Callback {

		public void onAppDelete(int action, List<ActionReport> reports);

	}

	public static final String STR_DEL_APP_LIST = "ap_delete_app_list";
	public static final String STR_DEL_APP_RESULT_COUNT = "ap_delete_app_result_count";

	public static final int DEL_REQCODE_NOTABLELIST = 0x01;
	public static final int DEL_REQCODE_ALLLIST = 0x02;
	public static final int DEL_REQCODE_APPDETAIL = 0x03;
	public static final int DEL_REQCODE_ENDPROTECTION = 0x04;

	/** A list of applications will or is being deleted. */
	private ArrayList<ActionReport> mReportList = new ArrayList<ActionReport>();
	/**
	 * Number of removal results received so far. It is compared against mReportList.size() and
	 * reset to 0 after a report.
	 */
	private int mDelResultCount = 0;
	private List<Callback> mCallbackList = new ArrayList<Callback>();

	private void notifyAppPrivacyRemoved(int reqCode, List<ActionReport> appList) {
		// The callbacks are copied under the lock and then called outside it, so a callback may
		// register or unregister without breaking this loop.
		List<Callback> callbacks = null;
		synchronized (mCallbackList) {
			callbacks = new ArrayList<Callback>(mCallbackList);
		}
		int size = callbacks.size();
		for (int i = 0; i < size; ++i) {
			callbacks.get(i).onAppDelete(reqCode, appList);
		}
	}

	private void setDelActionReporter(ArrayList<ActionReport> reports, int count) {
		// A null or empty list or a negative count leaves the current state untouched. Otherwise
		// the list is replaced rather than appended to.
		if (reports != null && reports.size() > 0 && count >= 0) {
			synchronized (mReportList) {
				mReportList.clear();
				mDelResultCount = count;
				Iterator<ActionReport> iterator = reports.iterator();
				while (iterator.hasNext()) {
					ActionReport item = iterator.next();
					mReportList.add(item);
				}
			}
		}
	}

	public void addDelApp(Context context, String pkgName) {
		if (context != null && !TextUtils.isEmpty(pkgName)) {
			synchronized (mReportList) {
				AppReputation appReputation = CloudScanManager.getInstance(context)
						.getAppReputationMgr().getReputaion(pkgName, 15);
				// Packages with no known reputation are not queued, so they are never reported.
				if (appReputation == null) { return; }

				ActionReport actionReport = new ActionReport();
				actionReport.pkg = pkgName;
				actionReport.action = 2;
				actionReport.appHash = appReputation.appInfo.appHash;
				actionReport.size = appReputation.appInfo.size;
				actionReport.versionCode = appReputation.appInfo.versionCode;
				actionReport.actionSource = 1;
				mReportList.add(actionReport);
			}
			if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.debug(TAG, "addDelApp : " + pkgName + " , mReportList size = "
					+ mReportList.size());
		}
	}

	public ArrayList<String> getDelAppList() {
		synchronized (mReportList) {
			ArrayList<String> list = new ArrayList<String>();
			Iterator<ActionReport> iterator = mReportList.iterator();
			while (iterator.hasNext()) {
				ActionReport item = iterator.next();
				list.add(item.pkg);
			}
			return list;
		}
	}

	public int getDelResultCount() {
		synchronized (mReportList) {
			return mDelResultCount;
		}
	}

	public void handleNewResult(final Context context) {
		Logger.debug(TAG, "Enter  handleNewResult ");
		// The emptiness check is an early exit made without the lock. The real work is repeated
		// under the lock on the executor thread.
		if (context != null && !mReportList.isEmpty()) {
			AsyncExecutor.execute(new Runnable() {

				@Override
				public void run() {
					synchronized (mReportList) {
						if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.debug(TAG, "mDelResultCount before change = "
								+ mDelResultCount);
						++mDelResultCount;
						if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.debug(TAG, "mDelResultCount after change = "
								+ mDelResultCount);
						// Example: with two queued apps, the first call makes the count 1 and
						// nothing happens; the second makes it 2 (≥ 2) and the batch is processed.
						// If the PackageManager is null, the count is not reset.
						if (mDelResultCount >= mReportList.size()) {
							PackageManager pm = context.getPackageManager();
							if (pm != null) {
								Iterator<ActionReport> iterator = mReportList.iterator();
								while (iterator.hasNext()) {
									ActionReport item = iterator.next();
									if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.debug(TAG, "current package : "
											+ item.pkg);
									if (Utils.isAppExist(pm, item.pkg)) {

										if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.debug(TAG,
												"remove the package still exist : " + item.pkg);
										// A package that is still installed was not removed, so it
										// is dropped from the report. The iterator's remove avoids
										// a ConcurrentModificationException.
										iterator.remove();
									}

								}
								if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.debug(TAG,
										"save delete package list, size = " + mReportList.size());
								if (mReportList.size() > 0) {
									AppPrivacyManager.getInstance(context).reportAppDeleted(mReportList);
									mReportList.clear();
								}
								mDelResultCount = 0;
							}

						}
					}
				}
			});
		}
	}

	public void registerCallback(Callback callback) {
		synchronized (mCallbackList) {
			if (callback != null && !mCallbackList.contains(callback)) mCallbackList.add(callback);
		}
	}

	public void resetDelReporter() {
		synchronized (mReportList) {
			mReportList.clear();
			mDelResultCount = 0;
		}
	}

	public void restoreFromBundle(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			setDelActionReporter(savedInstanceState.<ActionReport> getParcelableArrayList(STR_DEL_APP_LIST),
					savedInstanceState.getInt(STR_DEL_APP_RESULT_COUNT, 0));
		}
	}

	public void saveToBundle(Bundle outState) {
		if (outState != null) {
			synchronized (mReportList) {
				// The entries are copied into a new list so the bundle does not hold the live
				// list.
				ArrayList<ActionReport> list = new ArrayList<ActionReport>();
				Iterator<ActionReport> iterator = mReportList.iterator();
				while (iterator.hasNext()) {
					ActionReport item = iterator.next();
					list.add(item);
				}
				outState.putParcelableArrayList(STR_DEL_APP_LIST, list);
				outState.putInt(STR_DEL_APP_RESULT_COUNT, mDelResultCount);
			}
		}

	}

	public void unregisterCallback(Callback callback) {
		synchronized (mCallbackList) {
			if (callback != null) mCallbackList.remove(callback);
		}
	}

}
