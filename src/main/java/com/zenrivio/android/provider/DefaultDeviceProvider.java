/*
 * Supplies device attributes by key. A non-null value from the base provider's getValue(type)
 * wins; otherwise maker, model, id, os_type and os_ver come from Build, the secure settings or a
 * constant.
 */
package com.zenrivio.android.provider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class DefaultDeviceProvider extends BaseProvider {

	public DefaultDeviceProvider(Context context) {
		super(context);
	}
	
	@Override
	public String getProviderName() {
		return "provider.device";
	}

	@Override
	public String getValue(String type, String defaultValue) {
		String value = super.getValue(type);
		if(value != null) {
			defaultValue = value;
		} else {
			// Unknown keys keep the caller's default, and a null type reaching this switch throws
			// NullPointerException.
			switch(type) {
				case "maker":
					defaultValue = Build.MANUFACTURER;
					break;
				
				case "model":
					defaultValue = Build.MODEL;
					break;
					
				case "id":
					defaultValue = getDeviceId();
					break;
					
				case "os_type":
					defaultValue = "android";
					break;
					
				case "os_ver":
					defaultValue = Build.VERSION.SDK;
					break;
			}
		}
		
		return defaultValue;
	}

	@SuppressLint("HardwareIds")
	protected String getDeviceId() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
