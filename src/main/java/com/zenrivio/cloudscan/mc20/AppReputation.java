/*
 * Bundles an app's AppInfo with its trust and privacy reputation and decides whether any part of
 * that set is stale.
 */
package com.zenrivio.cloudscan.mc20;

import android.content.Context;

public class AppReputation {
	public AppReputation() {
	}
	
	public AppReputation(ScanResponse.AppResponse appResponse) {
		appInfo = appResponse.appInfo;
		trustReputation = appResponse.trustReputation;
		privacyReputation  = appResponse.privacyReputation ;
	}
	
	public AppInfo appInfo;
	public TrustReputation trustReputation;
	public PrivacyReputation privacyReputation;
	
	/**
	 * True when appInfo is missing or its installed version changed, or when an enabled reputation
	 * is missing or reports it needs an update; disabled reputations are not consulted.
	 * appInfo.needUpdate runs first and may reset its versionCode and appHash.
	 */
	boolean isNeedUpdate(final Context ctx, final ConfigMgr configMgr) {
		boolean needUpdate = ((appInfo == null) || appInfo.needUpdate(ctx));

		final CloudScanManager scanMgr = CloudScanManager.getInstance(ctx);
		if (scanMgr.isTrustReputationEnabled()) {
			needUpdate |= (trustReputation == null) || trustReputation.needUpdate(configMgr);
		}

		if (scanMgr.isPrivacyReputationEnabled()) {
			needUpdate |= (privacyReputation == null) || privacyReputation.needUpdate(configMgr);
		}

		return needUpdate;
	}

	@Override
	public String toString() {
		String ret = "";
		
		if(appInfo != null) ret += appInfo.toString();
		if(trustReputation != null) ret += trustReputation.toString();
		if(privacyReputation != null) ret += privacyReputation.toString();
		
		return ret;
	}
}
