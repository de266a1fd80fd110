/*
 * Gates scan requests on a started flag and forwards them to the shared ScanTaskDispatcher. start
 * obtains and initialises the dispatcher, while stop deinitialises and drops it. Scan calls throw
 * before start or after stop. Every method is synchronized, so start, stop and scan never
 * interleave.
 */
package com.zenrivio.cloudscan.mc20;

import android.content.Context;
import android.util.Log;

import com.intel.android.debug.Tracer;

import java.util.List;

class CloudScannerImpl implements CloudScanner {
	private static final String TAG = "CloudScannerImpl";
	private ScanTaskDispatcher mDispatcher;
	private Context mContext;
	/**
	 * Set true only after the dispatcher has been initialised, and false before it is torn down.
	 */
	private boolean mStarted = false;
	
	CloudScannerImpl(Context context) {
		mContext = context.getApplicationContext();
	}
	
	@Override
	public synchronized ScanController scan(String pkgName, 
			OnScanProgressObserver observer) throws Exception {
		// Reentrant call into the synchronized overload; this thread already holds the lock.
		return scan(pkgName, observer, CloudScanner.SCAN_PRIORITY_MEDIUM);
	}

	@Override
	public synchronized ScanController scan(String pkgName, OnScanProgressObserver observer, int priority) throws Exception {
		if (!mStarted) {
			throw new Exception("The cloud scan is disabled!");
		}
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.debug(TAG, "pkgName = " + pkgName);
		}
		return mDispatcher.addScanTask(pkgName, observer, priority);
	}

	@Override
	public synchronized ScanController scan(List<String> pkgList,
			CloudScanConfig config, OnScanProgressObserver observer)
			throws Exception {
		return scan(pkgList, config, observer, CloudScanner.SCAN_PRIORITY_MEDIUM);
	}

	@Override
	public synchronized ScanController scan(List<String> pkgList, CloudScanConfig config,
			OnScanProgressObserver observer, int priority) throws Exception {
		if (!mStarted) {
			throw new Exception("The cloud scan is disabled!");
		}
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.debug(TAG, "pkgList.size() = " + pkgList.size());
		}
		return mDispatcher.addScanTask(pkgList, config, observer, priority);
	}

	synchronized void start() {
		// Repeated start calls do nothing, so init runs once per start/stop cycle.
		if (!mStarted) {
			mDispatcher = ScanTaskDispatcher.getInstance(mContext);
			mDispatcher.init();
			mStarted = true;
		}
	}

	synchronized void stop() {
		if (mStarted) {
			// Cleared before deinit, so the scanner reads as stopped even if deinit throws.
			mStarted = false;
			if (mDispatcher != null) {
				mDispatcher.deinit();
				mDispatcher = null;
			}
		}
	}
}
