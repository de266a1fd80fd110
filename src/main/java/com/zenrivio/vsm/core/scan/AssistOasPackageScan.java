/*
 * Turns cloud app-reputation updates into realtime scan results. While enabled, it keeps an
 * observer registered with the cloud reputation manager, and each non-empty batch of reputations
 * is handled on a background task. For each package with trust data, a trusted package is only
 * logged. An infected reputation becomes a threat, with its rating attached, reported to the
 * realtime scan manager. A clean reputation is reported clean as an app scan object. enable and
 * disable share one lock and the enabled flag, so the observer is added at most once and removed
 * only after it was added.
 */
package com.zenrivio.vsm.core.scan;

import android.content.Context;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.cloudscan.mc20.AppReputation;
import com.zenrivio.cloudscan.mc20.AppReputationMgr;
import com.zenrivio.cloudscan.mc20.CloudScanManager;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.scan.impl.AppScanObj;
import com.zenrivio.dsf.scan.impl.CloudAppScanner;
import com.zenrivio.vsm.core.util.ThreatUtils;
import com.zenrivio.vsm.sdk.RealtimeScanMgr;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.TrustedThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

import java.util.List;

public class AssistOasPackageScan extends AssistOasScanBase {
	private static final String TAG = "AssistOasPackageScan";

	private ThreatMgr mSdkThreatMgr;
	private TrustedThreatMgr mSdkTrustedMgr;
	private OasCloudReputationObserver mCloudRepOb;
	/**
	 * Lock guarding mEnabled together with observer registration, so concurrent enable and disable
	 * calls cannot register twice or unregister an observer that was never added.
	 */
	private Object SYNC_OBSERVER;

	public AssistOasPackageScan(Context context, int weight,
			RealtimeScanMgr oasMgr) {
		super(context, weight, oasMgr);

		mSdkThreatMgr = null;
		mSdkTrustedMgr = null;
		mCloudRepOb = new OasCloudReputationObserver();
		SYNC_OBSERVER = new Object();
		// Both managers are looked up once here; the trusted manager is checked for null before
		// each use.
		mSdkThreatMgr = (ThreatMgr) VirusScanMgr.getInstance(mContext)
				.getVsmMgr("sdk:ThreatMgr");
		mSdkTrustedMgr = (TrustedThreatMgr) VirusScanMgr.getInstance(mContext)
				.getVsmMgr("sdk:TrustedThreatMgr");

	}

	public AssistOasPackageScan(Context context, RealtimeScanMgr oasMgr) {
		// Uses the cloud app scanner's default weight for this context, which is then passed with
		// every reported threat and clean result.
		this(context, CloudAppScanner.getDefaultWeight(context), oasMgr);
	}

	@Override
	public void destroy() {
		disable();
	}

	@Override
	public void disable() {
		synchronized (SYNC_OBSERVER) {
			if (mEnabled) {
				mEnabled = false;
				CloudScanManager.getInstance(mContext).getAppReputationMgr()
						.unregisterReputationObserver(mCloudRepOb);
			}
		}
	}

	@Override
	public void enable() {
		synchronized (SYNC_OBSERVER) {
			if (!mEnabled) {
				mEnabled = true;
				CloudScanManager.getInstance(mContext).getAppReputationMgr()
						.registerReputationObserver(1, mCloudRepOb);
			}
		}
	}

	@Override
	public String getType() {
		return "OasScanApp";
	}

	private class OasCloudReputationObserver implements
			AppReputationMgr.ReputationObserver {

		@Override
		public void onChange(final List<AppReputation> repuList) {
			// Batches arriving after disable are dropped; the flag is read without the lock, so a
			// batch already past this check still runs.
			if (!mEnabled)
				return;

			if (repuList == null || repuList.size() == 0)
				return;

			if (Logger.isLoggable(TAG, Log.DEBUG))
				Logger.debug(TAG, "onChange repution list size: " + repuList.size());

			// The work runs off the callback thread, since the loop sleeps two seconds for each
			// infected package.
			AsyncExecutor.execute(new Runnable() {
				public void run() {
					for (AppReputation appRep : repuList) {
						// Entries without trust data carry no package name to judge, so they are
						// skipped.
						if (appRep.trustReputation == null)
							continue;

						// Trust is checked first, so a trusted package is never reported even if
						// its reputation reads infected.
						if (mSdkTrustedMgr != null
								&& mSdkTrustedMgr.isTrusted(appRep.trustReputation.pkgName)) {
							if (Logger.isLoggable(TAG, Log.DEBUG))
								Logger.debug(TAG, "Trusted application: " + appRep.trustReputation.pkgName);
						} else if (mSdkThreatMgr.isReputationInfected(appRep.trustReputation)) {
							if (Logger.isLoggable(TAG, Log.DEBUG))
								Logger.debug(TAG, "Receive an infected reputation: "
										+ appRep.trustReputation.pkgName);

							// short delay before reporting the detection
							try {
								Thread.sleep(2 * 1000);
							} catch (Exception e) {
							}
							Threat threat = ThreatUtils.createThreatFromReputation(
									mContext, appRep.trustReputation, mWeight);
							// The reputation rating is stored as text, so a rating of 3 becomes
							// the string "3".
							threat.putMeta("ThreatMeta.McRepRating", Integer.toString(appRep.trustReputation.rating));
							mOasMgr.reportDetection(threat);
						} else if (mSdkThreatMgr.isReputationClean(appRep.trustReputation)) {
							if (Logger.isLoggable(TAG, Log.DEBUG))
								Logger.debug(TAG, "Receive a clean reputation: "
										+ appRep.trustReputation.pkgName);

							// The URI is built from the APP content type and the package name; its
							// object ID names the app scan object that is reported clean.
							String objURI = Threat.buildObjUri(
									ContentType.APP.getTypeString(),
									appRep.trustReputation.pkgName);
							if (mSdkThreatMgr.isInfected(objURI)) {
							}

							mOasMgr.reportClean(
									new AppScanObj(mContext, Threat
											.getObjID(objURI)), mWeight);
						}
					}
				}
				
			});
		}

		@Override
		public void onRemove(List<String> pkgNames) {
			// do nothing
		}

	}
}
