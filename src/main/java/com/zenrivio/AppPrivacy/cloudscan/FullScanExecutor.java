/*
 * Wraps one full privacy scan, fixed by the scan type given at construction. It passes cancel,
 * statistics and listener calls to PrivacyScanMgr and FullScanMgr, using that type to pick the
 * target.
 */
package com.zenrivio.AppPrivacy.cloudscan;

import android.content.Context;

public class FullScanExecutor {
	private Context mContext = null;
	private int mScanType = 0;

	public FullScanExecutor(Context context, int scanType) {
		// Only the application context is kept, never the caller's own context. A null context
		// throws here.
		mContext = context.getApplicationContext();
		mScanType = scanType;
	}

	public boolean cancelScan() {
		return PrivacyScanMgr.cancelFullScan(mContext, mScanType);
	}

	public FullScanStatistics getCurrentStatistics() {
		return FullScanMgr.getInstance(mContext).getCurrentStatistics(mScanType);
	}

	public int getScanType() {
		return mScanType;
	}

	public boolean registerListener(PrivacyScanMgr.PrivacyFullScanListener listener) {
		boolean result = false;
		// Only types 1 and 2 map to a listener registry; any other type returns false without
		// registering, and unregisterListener below follows the same rule.
		switch (mScanType) {
		case 1:
			result = PrivacyScanMgr.registerOdsListener(mContext, listener);
			break;
		case 2:
			result = PrivacyScanMgr.registerOssListener(mContext, listener);
			break;
		}

		return result;
	}

	public boolean unregisterListener(PrivacyScanMgr.PrivacyFullScanListener listener) {
		boolean result = false;
		switch (mScanType) {
		case 1:
			result = PrivacyScanMgr.unregisterOdsListener(mContext, listener);
			break;
		case 2:
			result = PrivacyScanMgr.unregisterOssListener(mContext, listener);
			break;
		}

		return result;
	}
}
