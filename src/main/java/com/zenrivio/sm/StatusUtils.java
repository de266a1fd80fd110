/*
 * Turns each feature's visibility flag and on/off setting into the codes 0 (off), 1 (on) or 2 (not
 * available) that status commands carry. It also decides which VSM setting keys should cause a
 * resend.
 */
package com.zenrivio.sm;

import android.content.Context;

import com.zenrivio.AppPrivacy.sdk.AppPrivacyMgr;
import com.zenrivio.android.mmssuite.SAStorageAgent;
import com.zenrivio.vsm.config.VsmConfig;

public class StatusUtils {

	private static final String TAG = StatusUtils.class.getSimpleName();
	private static final int OFF_STATE = 0;
	private static final int ON_STATE = 1;
	public static final int NOT_AVAILABLE = 2;
	
	/**
	 * Each key pairs a setting name with a numeric item; isSupportedSetting compares only the
	 * name.
	 */
	public static enum Keys {
		si("OssInterval", 301),
		sa("OssScanAction", 308),
		sc("OssScanCompress", 311),
		ui("OsuInterval", 401),
		oas("OasSwitch", 212);
		
		private final String mSettingKey;
		private final int mSettingItem;
		
		private Keys(String key, int item){
			mSettingKey = key;
			mSettingItem = item;
		}
		
		public int getSettingItem(){
			return mSettingItem;
		}
		
		public String getSettingKey(){
			return mSettingKey;
		}
	}
	
	public static int getApStatus(Context context) {
		int ret = NOT_AVAILABLE;
		if (true == OverallStatusComponent.APP_PRIVACY_VISIBLE) {
			ret = (AppPrivacyMgr.getInstance(context).isOasEnabled()) ? ON_STATE : OFF_STATE;
		}
		return ret;
	}
	
	public static int getOasStatus(Context context, VsmConfig vsmConfig) {
		int ret = NOT_AVAILABLE;
		if (true == OverallStatusComponent.VSM_VISIBLE) {
			// vsmConfig is read only when VSM is visible, and a missing OasSwitch value counts as
			// on.
			ret = vsmConfig.getBoolValue("SETTINGS", "OasSwitch", true) ? ON_STATE : OFF_STATE;
		}
		
		return ret;
	}
	
	public static int getSaStatus(Context context) {
		int ret = NOT_AVAILABLE;
		if (true == OverallStatusComponent.SITE_ADVISOR_VISIBLE) {
			// A missing protection value counts as off.
			ret = SAStorageAgent.getSettings(context).getBoolean("protection", false) ? ON_STATE : OFF_STATE;
		}
		return ret;
	}
	
	/**
	 * Case-sensitive exact match against each name: "OasSwitch" returns true, "oasswitch" returns
	 * false, and null returns false.
	 */
	public static boolean isSupportedSetting(String settingKey){
		boolean isSupported = false;
		Keys[] settingKeys = Keys.values();
		for(Keys key : settingKeys){
			if(key.getSettingKey().equals(settingKey)){
				isSupported = true;
				break;
			}
		}
		return isSupported;
	}
}
