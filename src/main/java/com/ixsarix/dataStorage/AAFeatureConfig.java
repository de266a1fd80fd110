/*
 * Maps each app-alert feature to a bit mask and answers the display, enable and premium checks by
 * testing that mask against masks held by ConfigManager. Display and enable are checked against
 * EAppAlert first.
 */
package com.ixsarix.dataStorage;

import android.content.Context;

import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.FeatureConfig;
import com.zenrivio.wsstorage.MSSComponentConfig;

public enum AAFeatureConfig implements FeatureConfig  { 
	  /*
       * Alert.Settings
       */
	 EPrivacy_Info(0x200000000L ),
	
	 ELock_Apps(0x400000000L) ,
	 EAPP_MODES(0x800000000L) , 
    /*
     * MainMenu
     */
		 EMainMenu_Protection(0x1000000000L ),
	/**
	 * A zero mask passes every test in matchesFlags, so this constant is displayed and enabled
	 * whenever EAppAlert is, and is never premium.
	 */
	EEnabled(0x0000000000L);

	private long lEnumVal;

	AAFeatureConfig(long lEnumVal) {
		this.lEnumVal = lEnumVal;
	}

	// true when every bit of this feature is set in the given mask
	private boolean matchesFlags(long val) {
		return (this.lEnumVal & val) == this.lEnumVal;
	}	
	@Override
	public boolean isDisplayed(Context context) {
		if (MSSComponentConfig.EAppAlert.isDisplayed(context))
			return matchesFlags(ConfigManager.getInstance(context)
					.getDisplayEnum());
		else
			return false;
	}

	@Override
	public boolean isEnabled(Context context) {
		if (MSSComponentConfig.EAppAlert.isEnabled(context))
			return matchesFlags(ConfigManager.getInstance(context).getCurrentApplicationEnum());
		else
			return false;
	}

	@Override
	public boolean isPremium(Context context) {
		// A feature is premium unless all of its bits are in the free mask, and the EAppAlert
		// component is not checked here.
		return !matchesFlags(ConfigManager.getInstance(context).getFreeEnum());
	}
	
}
