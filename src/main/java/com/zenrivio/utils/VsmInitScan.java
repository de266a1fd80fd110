/*
 * Keeps one app-wide enable flag and initial-scan status, both loaded from the SETTINGS section of
 * VsmConfig. Reads and updates go through mLock, and each change is written back by a Runnable
 * posted to the AsyncExecutor handler, so saving happens after the call returns. The status only
 * moves forward until it is reset, and neither call changes it while disabled. Completion of the
 * scan check is signalled through a content URI that observers register on.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.config.VsmGlobal;

public class VsmInitScan {
	private static final String TAG = "VsmInitScan";
	/**
	 * Values are ordered so that progress is a numeric increase, from NOT_INIT at -1 up to
	 * FINISHED at 3.
	 */
	public static final int VSM_INIT_SCAN_STATUS_NEVER = 0;
	public static final int VSM_INIT_SCAN_STATUS_STARTED = 1;
	public static final int VSM_INIT_SCAN_STATUS_CANCELLED = 2;
	public static final int VSM_INIT_SCAN_STATUS_FINISHED = 3;
	public static final int VSM_INIT_SCAN_STATUS_NOT_INIT = -1;

	private static VsmInitScan mVsmInitScan = null;
	private final Context mContext;
	private Uri mInitScanCheckUri = null;
	private int mStatus = -1;
	private Object mLock = new Object();
	private volatile boolean mIsEnabled = true;
	private Handler mHandler = AsyncExecutor.getHandler();

	private VsmInitScan(Context context) {
		// Keeps the application context, so the singleton does not hold on to the caller's
		// context.
		mContext = context.getApplicationContext();
		mIsEnabled = VsmConfig.getInstance(mContext).getBoolValue(
				"SETTINGS", "initScanEnable", true);		
		mStatus = VsmConfig.getInstance(mContext).getIntValue(
				"SETTINGS", "initScanFlag",-1);
	}

	public static synchronized VsmInitScan getInstance(Context context) {
		if (mVsmInitScan == null) {
			mVsmInitScan = new VsmInitScan(context);
		}

		return mVsmInitScan;
	}

	public Uri getInitScanCheckUri() {
		if (mInitScanCheckUri == null) {
			mInitScanCheckUri = Uri.parse("content://"
					+ mContext.getPackageName() + "/initScanCheck");
		}

		return mInitScanCheckUri;
	}

	public int getVsmInitScanStatus() {
		int status;
		synchronized (mLock) {
			status = mStatus;
		}
		return status;
	}

	public boolean isEnable() {
		synchronized (mLock) {
			return mIsEnabled;
		}
	}

	public void notifyInitScanCheckDone() {
		if (mContext != null) {
			Logger.d(TAG, "notify init scan check DONE.");
			mContext.getContentResolver().notifyChange(getInitScanCheckUri(),
					null);
		}
	}

	public void registerInitScanCheckObserver(ContentObserver observer) {
		if (observer != null && mContext != null) {
			Logger.d(TAG, "register init scan check DONE.");
			mContext.getContentResolver().registerContentObserver(
					getInitScanCheckUri(), true, observer);
		}
	}

	public int resetVsmInitScanStatus() {
		int status;
		synchronized (mLock) {
			if (!mIsEnabled) { // disabled ,do nothing
				status = mStatus;
			} else {
				mStatus = VSM_INIT_SCAN_STATUS_NOT_INIT;
				// Copied into a final local so that the posted write records the value set here,
				// even if mStatus changes before the Runnable runs.
				final int finalStatus = mStatus;
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						VsmConfig.getInstance(mContext).setValue("SETTINGS",
								"initScanFlag", Integer.toString(finalStatus));
					}
				});
				status = mStatus;
			}
		}
		return status;
	}

	public void setEnable(final boolean enable) {
		synchronized (mLock) {
			mIsEnabled = enable;
			if (Logger.isLoggable(TAG, Log.DEBUG))
				Logger.d(TAG, "set vsm init scan :" + enable);
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					VsmConfig.getInstance(mContext).setValue("SETTINGS",
							"initScanEnable", Boolean.toString(enable));
				}
			});
		}
	}

	public int setVsmInitScanStatus(int status) {
		synchronized (mLock) {
			if (!mIsEnabled) { // disabled, do nothing.
				return mStatus;
			}
			// Only a higher value is accepted. From STARTED, CANCELLED is taken, but a later
			// STARTED is ignored and CANCELLED is returned.
			if (status > mStatus) {
				mStatus = status;
				final int finalStatus = mStatus;
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						VsmConfig.getInstance(mContext).setValue("SETTINGS",
								"initScanFlag", Integer.toString(finalStatus));
						// Listeners are told only after the new value has been written to config.
						VsmGlobal.notifyVsmScanStatusChange(mContext);
					}
				});
			}
			return mStatus;
		}
	}

	public void unregisterInitScanCheckObserver(ContentObserver observer) {
		if (observer != null && mContext != null) {
			Logger.d(TAG, "unregister init scan check DONE.");
			mContext.getContentResolver().unregisterContentObserver(observer);
		}
	}
}
