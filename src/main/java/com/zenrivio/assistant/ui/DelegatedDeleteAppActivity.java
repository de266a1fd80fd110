/*
 * Helper Activity that launches the Intent carried in its EXTRA_INTENT extra for a result. When
 * that Activity returns, it checks whether the package named in the carried Intent's data URI is
 * still installed. If the package is gone, it reports that app's threat URI as clean to ThreatMgr.
 * Any exception while reading the extra or launching finishes it at once.
 */
package com.zenrivio.assistant.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.vsm.core.util.PackageUtils;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

public class DelegatedDeleteAppActivity extends Activity {

	public static final String	EXTRA_INTENT   = "intent";

	private static final int	REQUEST_CODE   = 100;

	private final static String	TAG            = "DelegatedDeleteAppActivity";

	

	private void executeNewIntent(Intent intent) {

		try {
			Intent indeed = intent.getExtras().getParcelable(
					DelegatedDeleteAppActivity.EXTRA_INTENT);
			if (Logger.isLoggable(DelegatedDeleteAppActivity.TAG, Log.DEBUG)) {
				Logger.debug(DelegatedDeleteAppActivity.TAG,
						"executeNewIntent of ..." + indeed.toString());
			}
			startActivityForResult(indeed,
					DelegatedDeleteAppActivity.REQUEST_CODE);
		} catch (Exception e) {
			if (Logger.isLoggable(DelegatedDeleteAppActivity.TAG, Log.DEBUG)) {
				Logger.debug(DelegatedDeleteAppActivity.TAG, "", e);
			}
			finish();
		}

	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, and that is
	 * the only path that returns false.
	 */
	private boolean isAppExisted(String pkg) {
		boolean isExisted = true;
		PackageManager pkgManager = getPackageManager();
		try {
			pkgManager.getPackageInfo(pkg, 0);
		} catch (PackageManager.NameNotFoundException nf) {
			Logger.debug(TAG, "isAppExist false", nf);
			// isExisted = false 说明已经被删除
			isExisted = false;
		}
		Logger.debug(TAG, "isAppExist true");
		return isExisted;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Neither requestCode nor resultCode is checked; any returning result triggers the
		// installed-package check.
		try {
			Intent intent = getIntent();

			Intent indeed = intent.getExtras().getParcelable(
					DelegatedDeleteAppActivity.EXTRA_INTENT);
			// A missing extra throws into the catch block below, and the Activity still finishes.
			String uristr = indeed.getDataString();
			String pakage = PackageUtils.getPkgNameFromUri(uristr);
			Logger.debug(TAG, "onActivityResult... package == " + pakage);
			if (!isAppExisted(pakage)) {
				if (Logger.isLoggable(DelegatedDeleteAppActivity.TAG, Log.DEBUG)) {
					Logger.debug(DelegatedDeleteAppActivity.TAG, "is not Exit "
							+ pakage);
				}
				ThreatMgr threatFacade = (ThreatMgr) VirusScanMgr.getInstance(
						this).getVsmMgr("sdk:ThreatMgr");
				if (threatFacade != null) {
					threatFacade.reportClean(
							Threat.buildObjUri(ContentType.APP.getTypeString(),
									pakage), Integer.MAX_VALUE);
				}
			}
		} catch (Exception e) {
			if (Logger.isLoggable(DelegatedDeleteAppActivity.TAG, Log.DEBUG)) {
				Logger.debug(DelegatedDeleteAppActivity.TAG, "", e);
			}
		}
		// Finishes whether or not the check or report succeeded, so the helper does not stay open
		// after the delegated Activity returns.
		finish();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Logger.debug(TAG, "onCreate...");
		// Only a fresh launch starts the carried Intent; after recreation the saved state is
		// non-null, and no second launch happens.
		if (savedInstanceState == null) {
			executeNewIntent(getIntent());
		}

	}

}
