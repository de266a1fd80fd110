/*
 * Watches configured directories for file changes and batches the changed paths into one scan
 * request. Created and modified paths go into a shared list without duplicates. The first path
 * added to an empty list starts a thread that waits in slow-start rounds. The thread sends the
 * whole list to the realtime scan manager as a file enumerator once the list stops growing, passes
 * the threshold, or has waited past 60 seconds. Removed files are reported clean at once. The
 * defaults watch /sdcard with a 3 second interval and a 300 file threshold.
 */
package com.zenrivio.vsm.core.scan;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.capability.CapabilityManagerDelegate;
import com.zenrivio.capability.filesystemsecurity.FileChangeMonitorCapability;
import com.zenrivio.dsf.scan.impl.FileEnumerator;
import com.zenrivio.dsf.scan.impl.FileScanObj;
import com.zenrivio.vsm.core.util.FileMonitorConfig;
import com.zenrivio.vsm.core.util.FileMonitorUtils;
import com.zenrivio.vsm.sdk.RealtimeScanMgr;

import java.util.ArrayList;
import java.util.List;

public class OasFileScan extends OasScanBase implements FileChangeMonitorCapability.FileChangeObserver {
	public static String TAG = "OasFileScan";

	/**
	 * Milliseconds the batching thread waits in each round.
	 */
	private int mSlowStartInterval;
	/**
	 * List size above which the batch is sent without waiting further.
	 */
	private int mSlowStartThreshold;
	private List<FileMonitorConfig> mConfigItems;
	private Object WAIT_OBJ = new Object();
	/**
	 * Lock for mScanFiles, shared by the event callbacks and the batching thread.
	 */
	private Object SYNC_SCAN_FILES;
	private List<String> mScanFiles;
	private FileChangeMonitorCapability mFileCapability;
	private Object SYNC_OBSERVER;

	public OasFileScan(Context context, RealtimeScanMgr oasMgr) {
		super(context, oasMgr);

		mSlowStartInterval = 0;
		mSlowStartThreshold = 0;
		mConfigItems = null;
		SYNC_SCAN_FILES = new Object();
		mScanFiles = new ArrayList<String>();
		mFileCapability = null;
		SYNC_OBSERVER = new Object();

		CapabilityManagerDelegate capmgr = new CapabilityManagerDelegate(mContext);
		mFileCapability = (FileChangeMonitorCapability)capmgr.getCapability("mfe:FileChangeMonitorCapability");
		if (mFileCapability != null) {
			Logger.debug(TAG, "mFileCapability is not null.");
		} else {
			Logger.debug(TAG, "mFileCapability is null.");
		}

		// Default config with a single watched /sdcard entry, replaced by the list given to the
		// other constructor.
		mConfigItems = FileMonitorUtils
				.parseConfig("{\"values\":[{\"path\":\"/sdcard\",\"isWatched\":true}]}");

		mSlowStartInterval = 3 * 1000;
		mSlowStartThreshold = 300;
	}

	public OasFileScan(Context context, RealtimeScanMgr oasMgr,
			List<FileMonitorConfig> configItems, int slowStartInterval,
			int slowStartThreshold) {
		this(context, oasMgr);
		// A null list here leaves enable unable to add watches.
		mConfigItems = configItems;
		// Non-positive values fall back to the defaults, so 0 and -5 give 3000 ms and 300 files.
		mSlowStartInterval = slowStartInterval > 0 ? slowStartInterval
				: (3 * 1000);
		mSlowStartThreshold = (slowStartThreshold > 0) ? (slowStartThreshold)
				: 300;
	}

	private void launchScanThread() {
		new CachedScanThread().start();
	}

	/**
	 * One thread is started per batch and ends after sending it, so its counters start fresh for
	 * each batch.
	 */
	class CachedScanThread extends Thread {
		private int loopCount;
		private int mLatestCount;
		private int mInitialCount;

		public CachedScanThread() {
			loopCount = 0;
			mLatestCount = 0;
			mInitialCount = 0;
		}

		public void run() {
			Logger.debug(TAG, "CachedScanThread launched.");
			while (true) {
				loopCount++;
				synchronized (SYNC_SCAN_FILES) {
					// Size before the wait, compared after it to see whether new paths are still
					// arriving.
					mInitialCount = mScanFiles.size();
				}

				// waiting for cached data
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.debug(TAG, "wait 3 seconds. " + mInitialCount);
				}
				synchronized (WAIT_OBJ) {
					try {
						WAIT_OBJ.wait(mSlowStartInterval);
					} catch (Exception e) {
						Logger.debug(TAG, "scan thread wait exception.");
					}
				}

				synchronized (SYNC_SCAN_FILES) {
					mLatestCount = mScanFiles.size();

					// With the defaults, if 10 paths are queued before the wait and still 10 after
					// it, the batch goes after one 3 second round. If events keep coming, it goes
					// once the list exceeds 300 paths, or in round 21, when 21 × 3000 first passes
					// 60000.
					if (mLatestCount == mInitialCount
							|| mLatestCount > mSlowStartThreshold
							|| loopCount * mSlowStartInterval > 60 * 1000) {

						if (Logger.isLoggable(TAG, Log.DEBUG)) {
							Logger.debug(TAG, "send oas file scan request. size: "
									+ mLatestCount);
						}
						// The list is copied so that clearing it below does not empty the
						// enumerator.
						FileEnumerator fe = new FileEnumerator(mContext,
								new ArrayList<String>(mScanFiles));
						mOasMgr.scan(getType(), fe);
						// Clearing under the same lock means the next path added finds an empty
						// list and starts a new thread.
						mScanFiles.clear();
						break;
					}
				}
			}
		}
	}

	static int fileCount = 0;

	private void scanFile(String filePath) {
		if (shouldFilterOut(filePath)) {
			return;
		}

		synchronized (SYNC_SCAN_FILES) {
			boolean isZero = false;
			// Emptiness is checked before the add, so only the path that opens a batch launches a
			// thread; later paths join the batch already waiting.
			if (mScanFiles.size() == 0) {
				isZero = true;
			}
			if (mScanFiles.contains(filePath) == false) {
				mScanFiles.add(filePath);
			}
			if (isZero) {
				launchScanThread();
			}
		}
	}

	private boolean shouldFilterOut(String filePath) {
		boolean ret = false;

		// Matches paths ending in mms, optional digits and .log in any case, such as mms12.LOG;
		// these are never queued.
		if (filePath.matches("^.*[Mm][Mm][Ss][0-9]*\\.[Ll][Oo][Gg]$")) {
			ret = true;
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, "filter out path: " + filePath);
			}
		}
		return ret;
	}

	@Override
	public void destroy() {
		disable();
	}

	@Override
	public void disable() {
		Logger.debug(TAG, "disable");
		synchronized (SYNC_OBSERVER) {
			if (mEnabled) {
				// Watches are removed only when the capability is supported, but the enabled flag
				// is cleared either way.
				if (mFileCapability.isSupported()) {
					Logger.debug(TAG, "remove all watches.");
					mFileCapability.removeAllWatches();
				}
				mEnabled = false;
			}
		}
	}

	@Override
	public void enable() {
		synchronized (SYNC_OBSERVER) {
			if (!mEnabled) {
				// Enabling needs a supported capability and a config list; otherwise the scan
				// stays disabled and enable can be tried again.
				if (mFileCapability != null &&
						mFileCapability.isSupported() &&
						mConfigItems != null) {
					Logger.debug(TAG, "try to enable");
					for (FileMonitorConfig config : mConfigItems) {
						if (Logger.isLoggable(TAG, Log.DEBUG)) {
							Logger.debug(TAG, "path: " + config.getPath() + ", needMonitor: " + config.needMonitor());
						}
						// Only entries marked for monitoring get a watch; the scan counts as
						// enabled even if none do.
						if (config.needMonitor()) {
							mFileCapability.addWatch(config.getPath(), this);
						}
					}
					mEnabled = true;
				} else {
					Logger.debug(TAG, "can not enable");
				}
			}
		}
	}

	@Override
	public String getType() {
		return "OasScanFile";
	}

	@Override
	public void onFileCreated(String filepath) {
		if (Logger.isLoggable(TAG, Log.DEBUG))
			Logger.debug(TAG, (fileCount++) + " onFileCreated: " + filepath);

		scanFile(filepath);
	}

	@Override
	public void onFileModified(String filepath) {
		Logger.debug(TAG, "onFileModified.");

		scanFile(filepath);
	}

	@Override
	public void onFileRemoved(String filepath) {
		Logger.debug(TAG, "onFileRemoved");

		// A removed file is reported clean with weight 0 and without a scan.
		mOasMgr.reportClean(new FileScanObj(filepath), 0);
	}
}
