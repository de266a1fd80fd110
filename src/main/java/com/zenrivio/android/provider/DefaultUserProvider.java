/*
 * Supplies user attributes by key, preferring a non-null base-provider value and otherwise
 * computing aaid, id and region. Any other key returns the caller's default. The advertising ID is
 * reached by class and method name through reflection, and region falls back through several
 * sources.
 */
package com.zenrivio.android.provider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.intel.android.log.Logger;
import com.zenrivio.android.utils.ReflectionUtils;

import java.util.Locale;

public class DefaultUserProvider extends BaseProvider {

	public DefaultUserProvider(Context context) {
		super(context);
	}

	@Override
	public String getProviderName() {
		return "provider.user";
	}

	@Override
	public String getValue(String type, String defaultValue) {
		String value = super.getValue(type);
		if(value != null) {
			defaultValue = value;
		} else {
			switch(type) {
				case "aaid":
					defaultValue = getAdvertisingId2();
					break;

				case "id":
					defaultValue = getUserId();
					break;

				case "region":
					defaultValue = getRegion2();
					break;
			}
		}
		
		return defaultValue;
	}

	@SuppressLint("HardwareIds")
	protected String getUserId() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	protected String getAdvertisingId2() {
		String adId = "";
		try {
			// Calls the static getAdvertisingIdInfo(Context) by name, then getId() on its result.
			// If either step throws, the exception is logged at debug level and the empty string
			// is returned.
			Object adIdInfo = ReflectionUtils.invokeStaticMethod("com.google.android.gms.ads.identifier.AdvertisingIdClient", "getAdvertisingIdInfo", new Class[]{Context.class}, new Object[]{context});
			if (adIdInfo != null) {
				adId = (String) ReflectionUtils.invokeMethod(adIdInfo, "getId", (Object[]) null);
			}
		} catch (Exception e) {
			Logger.debug("DefaultUserProvider", "getAdvertisingId()", e);
		}
		return adId;
	}

	protected String getRegion2() {
		String region = "";

		try {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (manager != null) {
				// Order is SIM country, then network country, then default locale country. A
				// device with no SIM but a registered network gets the network's code, and a
				// missing telephony service or any exception gets the locale's country.
				region = manager.getSimCountryIso();
				if (TextUtils.isEmpty(region)) {
					region = manager.getNetworkCountryIso();
					if (TextUtils.isEmpty(region)) {
						region = Locale.getDefault().getCountry();
					}
				}
			} else {
				region = Locale.getDefault().getCountry();
			}
		} catch (Exception e) {
			Logger.debug("DefaultUserProvider", "getRegion()", e);
			region = Locale.getDefault().getCountry();
		}

		return region;
	}
}
