/*
 * Runs as an IntentService that reads three feature switches and starts a batch optimization with
 * them through the BatchOptimizeMgr singleton. The third switch is consulted only when the process
 * holds the external-storage write permission.
 */
package com.zenrivio.so.service;

import android.Manifest;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.zenrivio.license.FeaturesUri;
import com.zenrivio.resources.R;
import com.zenrivio.so.main.BatchOptimizeMgr;

public class BAService extends IntentService {
	public BAService() {
		super("BAService");
	}

	/**
	 * Starts the batch optimization for the features that are enabled.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		FeaturesUri boUri = new FeaturesUri(this,
				getString(R.string.feature_bo));
		boolean needBO = boUri.isEnable();

		FeaturesUri mcUri = new FeaturesUri(this,
				getString(R.string.feature_mc));
		boolean needMC = mcUri.isEnable();

		boolean needCCISQuery = false;

		// Without the write permission, needCCISQuery stays false whatever the feature_sc switch
		// says.
		if (PackageManager.PERMISSION_GRANTED == checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				android.os.Process.myPid(), android.os.Process.myUid())) {
			FeaturesUri ccisUri = new FeaturesUri(this, getString(R.string.feature_sc));
			needCCISQuery = ccisUri.isEnable();
		}

		BatchOptimizeMgr.getInstance(this).startBatchOptimize(needBO, needMC, needCCISQuery, null);

	}
}
