/*
 * Supplies product attributes by key, preferring a non-null base-provider value. Otherwise it
 * derives name, ver and culture from the app's own label, package and locale, and any other key
 * returns the caller's default.
 */
package com.zenrivio.android.provider;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.intel.android.log.Logger;

import java.util.Locale;

public class DefaultProductProvider extends BaseProvider {

	public DefaultProductProvider(Context context) {
		super(context);
	}

	@Override
	public String getProviderName() {
		return "provider.product";
	}

	@Override
	public String getValue(String type, String defaultValue) {
		String value = super.getValue(type);
		if(value != null) {
			defaultValue = value;
		} else {
			switch(type) {
				case "name":
					defaultValue = getProductName();
					break;
				
				case "ver":
					defaultValue = getProductVersion();
					break;
					
				case "culture":
					defaultValue = getCulture();
					break;
			}
		}
		
		return defaultValue;
	}
	
	/**
	 * The label is loaded through the package manager, so the app name comes back localized.
	 */
	protected String getProductName() {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
	
	protected String getProductVersion() {
		String appVer = "";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVer = pInfo.versionName;
		} catch (Exception e) {
			Logger.error("DefaultProductProvider", "getProductVersion", e);
		}

		return appVer;
	}

	protected String getCulture() {
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		String region = locale.getCountry();
		// Example: locale en_US gives en-US, and a locale with no country gives just en.
		if (!TextUtils.isEmpty(region)) {
			language += "-" + region;
		}
		return language;
	}
}
