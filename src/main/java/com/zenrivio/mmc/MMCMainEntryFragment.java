/*
 * Defines the MMC feature entry: its title, summary, layout and intent, when it is shown, and what
 * a tap does. It is hidden when the Play Store package is missing, on Amazon store builds, or when
 * the MMC_PAGE config is off. Otherwise subscription types 0 and 1 see it only within the
 * configured number of days before expiry, while every other type always sees it.
 */
package com.zenrivio.mmc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import com.zenrivio.fragment.toolkit.StatusFeatureFragment;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.List;

public class MMCMainEntryFragment extends StatusFeatureFragment {

	private static final String STACKNAME_MMC_ENTRY_MMCMENU = "MMCMainEntryFragment";

	@Override
	protected boolean isFeatureVisible() {

		boolean paid = true;
		if (isAppExist(getActivity(),"com.android.vending") == false) {
			paid = false;
		} else if (CommonPhoneUtils.isAmazonStoreBuild(getActivity())) {
			paid = false;
		} else {

			ConfigManager cm = ConfigManager.getInstance(getActivity()
					.getApplicationContext());
			Boolean configuration = cm
					.getBooleanConfig(ConfigManager.Configuration.MMC_PAGE);
			paid = configuration;

			if (paid == true) {

				LicenseManager lm = new LicenseManagerDelegate(getActivity());
				if (null != lm) {
					switch (lm.getSubscriptionType()) {
					case 0:
					case 1:
						int numberofDays = cm.getIntegerConfig(ConfigManager.Configuration.DISPLAY_MMI_TIME_IN_DAYS);
						// With DISPLAY_MMI_TIME_IN_DAYS at 7, a subscription with 10 days left
						// hides the entry and one with 7 days shows it. An expired subscription
						// counts as 1 day left.
						if (numberOfDaysLeft(lm) <= numberofDays ) {
							paid = true;
						} else {
							paid = false;
						}
						break;
					default:
						paid = true;
					}
				} else {
					paid = false;
				}
			}
		}
		return paid;
	}

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		mAttrFeature = "mmc";
		mAttrTitle = context.getText(R.string.mmc_module_name);
		mAttrSummary = context.getText(R.string.mmc_module_summary);
		mAttrLayout = R.layout.feature_plain_fragment;
		mAttrIntent = "com.zenrivio.mmc.mmcMainView";
	}

	/**
	 * Opens the market page for com.zenrivio.mmi and always reports the action as handled.
	 */
	@Override
	public boolean takeAction() {
		
		
		String PACKAGE_NAME = "com.zenrivio.mmi";
		Activity context = getActivity();
		LicenseManager lm = new LicenseManagerDelegate(getActivity());
		if (isAppExist(context.getApplicationContext(),PACKAGE_NAME)) {
			
		}
		if (null != lm) {
			
			numberOfDaysLeft(lm);
			switch (lm.getSubscriptionType()) {
			case 0:
			case 1:
				break;
			default:
				break;
			}
		}
		Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.zenrivio.mmi"));
		startActivity(i);		
		 
		return true;
	}
	
	/**
	 * Matches on processName, which defaults to the package name; any exception from the package
	 * manager counts as not installed.
	 */
	private boolean isAppExist(Context context, String appName) {
		boolean isAppExist = false;
		try {
			List<ApplicationInfo> installed = context.getPackageManager()
					.getInstalledApplications(0);
			for (ApplicationInfo info : installed) {
				if (info.processName.equals(appName)) {
					isAppExist = true;
					break;
				}
			}
		} catch (Exception exp) {
			isAppExist = false;
		}
		return isAppExist;
	}
	
	/**
	 * Rounds the remaining time up to whole days: 1.5 days is 129600000 ms, and (129600000 +
	 * 86399999) / 86400000 = 2. At or past expiry it returns 1, never 0 or a negative.
	 */
	private long numberOfDaysLeft(LicenseManager manager)
    {
        long lRet = 1;
        long MILLIS_IN_DAY = 86400000L;
        long milliSecsLeft = manager.getSubscriptionExpiryTime()
                - System.currentTimeMillis();	
        //Round up the total daysLeft
        if (0 < milliSecsLeft)
            lRet = (milliSecsLeft + MILLIS_IN_DAY - 1) / MILLIS_IN_DAY;
        return lRet;
    }

}
