/*
 * Writes a plain-text detection log in the root of external storage. It records scan start and
 * stop times, clean results, detected threats and cloud app-reputation changes. Observers
 * registered in enable() with the device scan, real-time scan and reputation managers wrap each
 * event in a Runnable. They hand it to one low-priority LogThread, which runs the writes off the
 * callers' threads in arrival order. Each write checks that storage is mounted and, once the log
 * reaches 512 KB, rotates it into numbered files. disable() unregisters the observers and blocks
 * until the worker has exited.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.cloudscan.mc20.AppReputation;
import com.zenrivio.cloudscan.mc20.AppReputationMgr;
import com.zenrivio.cloudscan.mc20.CloudScanManager;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.scan.impl.CloudAppScanner;
import com.zenrivio.dsf.scan.impl.McsObjectScanner;
import com.zenrivio.vsm.sdk.DeviceScanMgr;
import com.zenrivio.vsm.sdk.RealtimeScanMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VsmSeparateDetectionLog {
	private final static String TAG = "VsmSeparateDetectionLog";

	private final static String sDstFileName = "SeparateDetectionLog.txt";

	/**
	 * Created lazily by getInstance, the only way to obtain this class, since the constructor is
	 * private.
	 */
	private static VsmSeparateDetectionLog sInstance = null;

	private Context mContext = null;
	private DeviceScanMgr mDeviceScanMgr = null;
	private RealtimeScanMgr mRealTimeScanMgr = null;
	private AppReputationMgr mAppReputationMgr = null;

	/**
	 * 524288 bytes, checked before each append, so a file can grow past it by the size of one
	 * append before it is rotated.
	 */
	private final long MAX_SIZE_LOG_FILE = 512 * 1024;
	/**
	 * Number of rotated files kept besides the live one; when rotation finds a "10-" file it
	 * deletes it.
	 */
	private final int MAX_NUM_LOG_FILE = 10;

	/**
	 * Checked by every public append method; enable() sets it only after the worker thread and
	 * observers are in place.
	 */
	private boolean mIsEnabled = false;

	private LogThread mLogThread = null;
	/**
	 * Guards mLogThread so queueRequest never hands work to a thread that enable or disable is
	 * replacing at that moment.
	 */
	private Object mLogSyncObj = new Object();

	/**
	 * Each callback queues the write instead of doing file I/O on the scan manager's thread;
	 * onFail and onReport write nothing.
	 */
	private DeviceScanMgr.DeviceScanMgrObserver mDeviceScanOb = new DeviceScanMgr.DeviceScanMgrObserver() {

		@Override
		public void onClean(DeviceScanMgr.DeviceScanTask arg0, final ScanObj arg1, final int arg2) {
			Runnable aRun = new Runnable() {

				@Override
				public void run() {
					appendCleanLog(arg1, arg2);
				}
			};
			queueRequest(aRun);
		}

		@Override
		public void onFail(DeviceScanMgr.DeviceScanTask arg0) {
		}

		@Override
		public void onFinish(DeviceScanMgr.DeviceScanTask arg0, int arg1, List<InfectedObj> arg2) {
			Runnable aRun = new Runnable() {

				@Override
				public void run() {
					appendStopTag("Device scan");
				}
			};
			queueRequest(aRun);
		}

		@Override
		public void onReport(DeviceScanMgr.DeviceScanTask arg0, ScanObj arg1) {
			// ignore
		}

		@Override
		public void onStart(DeviceScanMgr.DeviceScanTask arg0) {
			Runnable aRun = new Runnable() {

				@Override
				public void run() {
					appendStartTag("Device scan");
				}
			};
			queueRequest(aRun);
		}

		@Override
		public void onThreatDetected(DeviceScanMgr.DeviceScanTask arg0, final InfectedObj arg1) {
			Runnable aRun = new Runnable() {

				@Override
				public void run() {
					if (arg1 != null) {
						appendInfectedLog(arg1.getThreats());
					}
				}

			};
			queueRequest(aRun);
		}

	};

	/**
	 * Same pattern as the device scan observer, with "Real time scan" as the subject of the start
	 * and stop lines.
	 */
	private RealtimeScanMgr.RealtimeScanObserver mRealTimeScanOb = new RealtimeScanMgr.RealtimeScanObserver() {

		@Override
		public void onScanClean(final ScanObj arg0, final int arg1) {
			Runnable aRun = new Runnable() {

				@Override
				public void run() {
					appendCleanLog(arg0, arg1);
				}
			};
			queueRequest(aRun);

		}

		@Override
		public void onScanDetect(final InfectedObj arg0) {

			Runnable aRun = new Runnable() {

				@Override
				public void run() {

					if (arg0 != null) {
						appendInfectedLog(arg0.getThreats());
					}
				}

			};
			queueRequest(aRun);

		}

		@Override
		public void onScanFinish(String arg0, String arg1,
				List<InfectedObj> arg2) {
			Runnable aRun = new Runnable() {

				@Override
				public void run() {
					appendStopTag("Real time scan");
				}
			};
			queueRequest(aRun);

		}

		@Override
		public void onScanStart(String arg0, String arg1) {
			Runnable aRun = new Runnable() {

				@Override
				public void run() {
					appendStartTag("Real time scan");
				}
			};
			queueRequest(aRun);

		}

	};

	/**
	 * Only onChange writes anything; removals are not logged.
	 */
	private AppReputationMgr.ReputationObserver mReputationOb = new AppReputationMgr.ReputationObserver() {

		@Override
		public void onChange(final List<AppReputation> arg0) {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.d(TAG, "ReputationObserver.onChange appRepList.size:"
						+ arg0.size());
			}

			Runnable aRun = new Runnable() {
				// Copied when the Runnable is built, on the callback thread, so later changes to
				// the caller's list do not affect the queued write.
				private final List<AppReputation> repList = new ArrayList<AppReputation>(
						arg0);

				@Override
				public void run() {
					if (arg0 != null) {
						appendRepLog(repList);
					}
				}
			};
			queueRequest(aRun);
		}

		@Override
		public void onRemove(List<String> arg0) {
		}

	};

	/**
	 * Weights of the signature (DAT) and cloud scanners, read once in the constructor; clean
	 * events with any other weight are dropped.
	 */
	private final int mMcsWeight;
	private final int mCloudWeight;

	private VsmSeparateDetectionLog(Context context) {
		// Keeps the application context rather than the one passed in, since the singleton
		// outlives any single caller.
		mContext = context.getApplicationContext();
		mDeviceScanMgr = (DeviceScanMgr) VirusScanMgr.getInstance(mContext)
				.getVsmMgr("sdk:DeviceScanMgr");
		mRealTimeScanMgr = (RealtimeScanMgr) VirusScanMgr.getInstance(mContext)
				.getVsmMgr("sdk:RealtimeScanMgr");
		mAppReputationMgr = CloudScanManager.getInstance(mContext)
				.getAppReputationMgr();

		mMcsWeight = McsObjectScanner.getDefaultWeight(mContext);
		mCloudWeight = CloudAppScanner.getDefaultWeight(mContext);
	}

	private void appendStartTag(String subject) {
		// format2445 has only second precision, so appendTriggerTime adds the milliseconds after
		// "M"; 07:30:05.045 ends "T073005M45". The remainder is not zero-padded, so 45 ms and 450
		// ms print as M45 and M450.
		Time aTime = new Time();
		Calendar aSysTime = Calendar.getInstance();
		long aMillis = aSysTime.getTimeInMillis();
		aTime.set(aMillis);
		appendTriggerTime(subject + " start at : ", aTime, aMillis);
	}

	private void appendStopTag(String subject) {
		Time aTime = new Time();
		Calendar aSysTime = Calendar.getInstance();
		long aMillis = aSysTime.getTimeInMillis();
		aTime.set(aMillis);
		// The leading CRLF leaves a blank gap between the last entry of a scan and its stop line.
		appendTriggerTime("\r\n" + subject + " stop at : ", aTime, aMillis);
	}

	/**
	 * Does not check mIsEnabled; it is reached only through Runnables queued by the observers.
	 */
	private void appendTriggerTime(String prefix, Time aTime, long aMillis) {
		if (!isSDCardExist()) {
			return;
		}

		File sdRootFile = Environment.getExternalStorageDirectory();
		File dstFile = new File(sdRootFile.toString() + "/" + sDstFileName);
		// After renameLogFiles the path no longer exists, so opening it in append mode starts a
		// new, empty live file.
		if (isLogOverSize(dstFile)) {
			renameLogFiles(dstFile);
			dstFile = new File(sdRootFile.toString() + "/" + sDstFileName);
		}
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(dstFile, true);
			String aStr = prefix + aTime.format2445()
					+ "M"
					+ String.valueOf(aMillis % 1000) + "\n\n";
			os.write(aStr.getBytes());
			// Closed and nulled inside the try, so the finally block closes again only when the
			// write threw.
			os.close();
			os = null;

		} catch (IOException e) {
			Logger.d(TAG, "appendLog", e);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException ee) {
					Logger.d(TAG, "appendLog", ee);
				}
			}
		}
	}

	private void createLogThread() {
		synchronized (mLogSyncObj) {
			mLogThread = new LogThread();
			// Minimum priority keeps logging from competing with the scans it records.
			mLogThread.setPriority(Thread.MIN_PRIORITY);
			mLogThread.start();
		}
	}

	/**
	 * A null context returns whatever instance already exists, which is null if none has been
	 * created.
	 */
	public static synchronized VsmSeparateDetectionLog getInstance(
			Context context) {
		if (context != null) {
			if (sInstance == null) {
				sInstance = new VsmSeparateDetectionLog(context);
			}
		}

		return sInstance;
	}

	private boolean isLogOverSize(File srcFile) {
		// Returns false for a missing path or a directory; true once length is at least 524288.
		if ((srcFile != null) && (srcFile.isFile()) && (srcFile.exists())) {
			long size = srcFile.length();
			if (size >= MAX_SIZE_LOG_FILE) {
				return true;
			}
		}

		return false;
	}

	private boolean isSDCardExist() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * When no worker exists, for example after disable(), the request is dropped silently.
	 */
	private void queueRequest(Runnable aRun) {
		synchronized (mLogSyncObj) {
			if (mLogThread != null) {
				mLogThread.requestLog(aRun);
			}
		}
	}

	/**
	 * Blocks the caller until the worker has exited, while holding mLogSyncObj, so queueRequest
	 * callers wait too.
	 */
	private void quitExistLogThread() {
		synchronized (mLogSyncObj) {
			if (mLogThread != null) {
				mLogThread.requestExit();
				mLogThread = null;
			}
		}
	}

	private void renameLogFiles(File srcFile) {
		if ((srcFile == null) || (!srcFile.isFile()) || (!srcFile.exists())) {
			return;
		}

		Logger.d(TAG, "renameLogFiles");

		File sdRootFile = Environment.getExternalStorageDirectory();

		// Older files are shifted first so that the "1-" name is free before the live file is
		// renamed into it.
		renamePreviousFiles(sdRootFile);

		File renameFile = new File(sdRootFile.toString() + "/" + "1-"
				+ sDstFileName);
		srcFile.renameTo(renameFile);
	}

	private void renamePreviousFiles(File folder) {
		if ((folder == null) || (!folder.isDirectory()) || (!folder.exists())) {
			return;
		}

		Logger.d(TAG, "renamePreviousFiles");

		File maxNumFile = new File(folder.toString() + "/" + MAX_NUM_LOG_FILE
				+ "-" + sDstFileName);

		if (maxNumFile.exists()) {
			maxNumFile.delete();
		}

		// Runs from 9 down to 1 so each target name is already free: after 10- is deleted, 9 goes
		// to 10, 8 to 9, and so on until 1 goes to 2. Missing numbers are skipped, so gaps
		// persist.
		for (int i = MAX_NUM_LOG_FILE - 1; i > 0; i--) {
			File curFile = new File(folder.toString() + "/" + i + "-"
					+ sDstFileName);
			if (curFile.exists()) {
				File nextFile = new File(folder.toString() + "/" + (i + 1)
						+ "-" + sDstFileName);

				curFile.renameTo(nextFile);
			}
		}
	}

	/**
	 * Delegates by the object's ID; the enabled check is repeated in the String overload, which
	 * can also be called directly.
	 */
	public void appendCleanLog(ScanObj obj, int weight) {
		if (!mIsEnabled || obj == null) {
			return;
		}

		String idStr = obj.getID();
		appendCleanLog(idStr, weight);
	}

	public void appendCleanLog(String idStr, int weight) {
		if (!mIsEnabled) {
			return;
		}

		// Only results from the two known scanners are logged; for example, a weight equal to
		// neither mMcsWeight nor mCloudWeight returns here.
		if ((weight != mMcsWeight) && (weight != mCloudWeight)) {
			return;
		}

		if (TextUtils.isEmpty(idStr)) {
			return;
		}

		if (isSDCardExist()) {
			File sdRootFile = Environment.getExternalStorageDirectory();
			File dstFile = new File(sdRootFile.toString() + "/" + sDstFileName);
			if (isLogOverSize(dstFile)) {
				renameLogFiles(dstFile);
				dstFile = new File(sdRootFile.toString() + "/" + sDstFileName);
			}

			FileOutputStream os = null;
			try {
				os = new FileOutputStream(dstFile, true);

				Time aLogTime = new Time();
				Calendar aSysTime = Calendar.getInstance();
				long aMillis = aSysTime.getTimeInMillis();
				aLogTime.set(aMillis);

				String typeStr = null;
				if (mMcsWeight == weight) {
					typeStr = "DAT";
				} else if (mCloudWeight == weight) {
					typeStr = "Cloud";
				}

				// A line reads "<time>M<ms> <id> Clean DAT" or "... Clean Cloud", ended by CRLF.
				String strasw = aLogTime.format2445()
						+ "M"
						+ String.valueOf(aMillis % 1000) + " " + idStr
						+ " Clean " + typeStr + "\r\n";

				os.write(strasw.getBytes());
				// for debug
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.d(TAG, aLogTime.format2445()
							+ "M"
							+ String.valueOf(aMillis % 1000) + " " + idStr
							+ " Clean " + typeStr + "\n");
				}

				os.close();
				os = null;
			} catch (IOException e) {
				Logger.d(TAG, "appendLog", e);
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException ee) {
						Logger.d(TAG, "appendLog", ee);
					}
				}
			}

		}
	}

	/**
	 * Writes one line per threat, all through a single stream opened once for the whole array.
	 */
	public void appendInfectedLog(Threat[] threats) {
		if (!mIsEnabled || threats == null || threats.length == 0) {
			return;
		}
		if (isSDCardExist()) {
			File sdRootFile = Environment.getExternalStorageDirectory();
			File dstFile = new File(sdRootFile.toString() + "/" + sDstFileName);
			if (isLogOverSize(dstFile)) {
				renameLogFiles(dstFile);
				dstFile = new File(sdRootFile.toString() + "/" + sDstFileName);
			}

			FileOutputStream os = null;
			try {
				os = new FileOutputStream(dstFile, true);

				Time aTime = new Time();
				StringBuilder aSb = new StringBuilder();
				for (Threat elem : threats) {
					// The builder is reused and emptied at the start of each threat so lines do
					// not accumulate.
					aSb.delete(0, aSb.length());
					// The recorded time is parsed as epoch milliseconds; when it is absent, the
					// current time is used. A non-numeric value makes parseLong throw
					// NumberFormatException, which leaves this method, since only IOException is
					// caught here.
					String timestamp = elem.getMeta("ThreatMeta.RecordedTime");
					long timeInMillis = 0;
					if (timestamp == null) {
						timeInMillis = Calendar.getInstance().getTimeInMillis();
					} else {
						timeInMillis = Long.parseLong(timestamp);
					}
					aTime.set(timeInMillis);
					aSb.append(aTime.format2445()
							+ "M"
							+ String.valueOf(timeInMillis % 1000) + " ");
					aSb.append(elem.getInfectedObjID() + " " + elem.getName()
							+ "!" + elem.getVariant() + " "
							+ elem.getType().getTypeString() + " ");

					String typeStr = null;
					// The label comes from the threat's own weight, compared with the same two
					// scanner weights used for clean lines.
					if (mMcsWeight == elem.getWeight()) {
						typeStr = "DAT";
					} else if (mCloudWeight == elem.getWeight()) {
						typeStr = "Cloud";
					}
					aSb.append(typeStr + "\r\n");

					if (Logger.isLoggable(TAG, Log.DEBUG)) {
						Logger.d(TAG, aSb.toString());
					}
					os.write(aSb.toString().getBytes());
				}

				os.close();
				os = null;
			} catch (IOException e) {
				Logger.d(TAG, "appendLog", e);
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException ee) {
						Logger.d(TAG, "appendLog", ee);
					}
				}
			}

		}
	}

	public void appendRepLog(List<AppReputation> appRepList) {
		if (!mIsEnabled || appRepList == null || appRepList.size() == 0) {
			return;
		}

		if (isSDCardExist()) {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.d(TAG,
						"appendRepLog appRepList.size:" + appRepList.size());
			}

			File sdRootFile = Environment.getExternalStorageDirectory();
			File dstFile = new File(sdRootFile.toString() + "/" + sDstFileName);
			if (isLogOverSize(dstFile)) {
				renameLogFiles(dstFile);
				dstFile = new File(sdRootFile.toString() + "/" + sDstFileName);
			}

			FileOutputStream os = null;
			try {
				os = new FileOutputStream(dstFile, true);

				// One timestamp, taken before the loop, is shared by every entry in the batch, and
				// these lines carry no millisecond suffix.
				Time aTime = new Time();
				Calendar aSysTime = Calendar.getInstance();
				long aMillis = aSysTime.getTimeInMillis();
				aTime.set(aMillis);

				StringBuilder aSb = new StringBuilder();
				for (AppReputation appRep : appRepList) {
					aSb.delete(0, aSb.length());
					// Each line starts with "Cloud" and the time; package, privacy, trust and
					// malware parts are appended only when their objects are non-null.
					aSb.append("Cloud " + aTime.format2445() + " ");

					if (appRep.appInfo != null) {
						aSb.append(appRep.appInfo.pkgName + " "
								+ appRep.appInfo.version + " ");
					}

					if (appRep.privacyReputation != null) {
						aSb.append("Privacy:" + appRep.privacyReputation.rating
								+ " ");
					}

					if (appRep.trustReputation != null) {
						aSb.append("Trust:" + appRep.trustReputation.rating
								+ " ");
						if (appRep.trustReputation.malware != null) {
							aSb.append(appRep.trustReputation.malware.name
									+ "!" + appRep.trustReputation.malware.variant
									+ " malType:"
									+ appRep.trustReputation.malware.type);
						}
					}

					aSb.append("\r\n");

					if (Logger.isLoggable(TAG, Log.DEBUG)) {
						Logger.d(TAG, aSb.toString());
					}
					os.write(aSb.toString().getBytes());
				}

				os.close();
				os = null;
			} catch (IOException e) {
				Logger.d(TAG, "appendRepLog", e);
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException ee) {
						Logger.d(TAG, "appendRepLog", ee);
					}
				}
			}

		}
	}

	public void disable() {
		// The flag is cleared first, so queued Runnables that run before the worker exits write
		// nothing.
		mIsEnabled = false;
		mDeviceScanMgr.unregisterDeviceScanMgrObserver(mDeviceScanOb);
		mRealTimeScanMgr.unregisterRealtimeScanObserver(mRealTimeScanOb);
		mAppReputationMgr.unregisterReputationObserver(mReputationOb);
		quitExistLogThread();
	}

	public void enable() {
		// Any previous worker is stopped first. The new thread exists before the observers are
		// registered, so the first callbacks already have somewhere to queue.
		quitExistLogThread();
		createLogThread();
		mDeviceScanMgr.registerDeviceScanMgrObserver(mDeviceScanOb);
		mRealTimeScanMgr.registerRealtimeScanObserver(mRealTimeScanOb);
		mAppReputationMgr.registerReputationObserver(3, mReputationOb);
		mIsEnabled = true;
	}

	/**
	 * Deletes the live log and the numbered files 1 through 10 on the caller's thread, regardless
	 * of the enabled flag.
	 */
	public void reNewLogFile() {
		if (isSDCardExist()) {
			File sdRootFile = Environment.getExternalStorageDirectory();

			File dstFile = new File(sdRootFile.toString() + "/" + sDstFileName);

			if (dstFile.exists()) {
				dstFile.delete();
			}

			for (int i = 1; i <= MAX_NUM_LOG_FILE; i++) {
				File delFile = new File(sdRootFile.toString() + "/" + i + "-"
						+ sDstFileName);
				if (delFile.exists()) {
					delFile.delete();
				}
			}
		}
	}

	/**
	 * A single worker drains a queue of write Runnables; mRequested and the object monitor tell it
	 * when work has arrived.
	 */
	private class LogThread extends Thread {
		private boolean mRequested = false;
		private boolean mNeedExit = false;
		private boolean mIsExited = false;
		private Queue<Runnable> mLogQueue = new ConcurrentLinkedQueue<Runnable>();

		/**
		 * Sets the exit flag, wakes the worker and waits until run() marks it exited. An interrupt
		 * during the wait is recorded and restored afterwards instead of ending the wait early.
		 */
		public void requestExit() {
			Logger.d(TAG, "requestExit !");
			synchronized (this) {
				mNeedExit = true;
				notify();
				boolean interrupted = false;
				while (!mIsExited) {
					try {
						wait();
					} catch (InterruptedException ex) {
						interrupted = true;
						Logger.e(TAG, "requestExit exception", ex);
					}
				}
				if (interrupted) {
					Thread.currentThread().interrupt();
				}
			}
		}

		/**
		 * The add and the flag update happen under the monitor, before notify, so the worker
		 * cannot miss a request between its check and its wait.
		 */
		public void requestLog(Runnable aRun) {
			Logger.d(TAG, "requestLog !");
			synchronized (this) {
				mLogQueue.add(aRun);
				mRequested = true;
				notify();
			}
		}

		@Override
		public void run() {
			try {
				Logger.d(TAG, "LogThread start !");
				mIsExited = false;
				while (true) {
					synchronized (this) {
						// Exit is checked before pending work, so Runnables queued but not yet
						// drained are discarded by the clear in the finally block.
						if (mNeedExit) {
							Logger.d(TAG, "LogThread exit requested !");
							mNeedExit = false;
							break;
						}

						if (mRequested) {
							Logger.d(TAG, "LogThread log requested !");
							mRequested = false;
						} else {
							Logger.d(TAG, "LogThread wait !");
							wait();
							continue;
						}
					}

					// Drains outside the monitor until poll returns null. The concurrent queue
					// lets requestLog add meanwhile; an item run in this pass can leave mRequested
					// set and cause one extra, empty pass.
					for (Runnable run = mLogQueue.poll(); true; run = mLogQueue
							.poll()) {
						if (run != null) {
							Logger.d(TAG, "LogThread write log");
							run.run();
						} else {
							break;
						}
					}
				}
			} catch (Exception oException) {
				Logger.e(TAG, "LogThread exception: ", oException);
			} finally {
				try {
					mLogQueue.clear();
				} catch (Exception oException) {
					Logger.d(TAG, "LogThread clear queue exception: ", oException);
				}

				// notifyAll wakes the thread blocked in requestExit, which is waiting for
				// mIsExited.
				synchronized (this) {
					mIsExited = true;
					notifyAll();
				}
				Logger.d(TAG, "LogThread exited !");
			}
		}
	}
}
