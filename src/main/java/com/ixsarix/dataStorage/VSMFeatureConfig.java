/*
 * Maps each VSM feature to a bit mask and decides whether it is displayed, enabled or premium by
 * testing the mask against masks from ConfigManager. Display and enable first require the EVSM
 * component.
 */
package com.ixsarix.dataStorage;

import android.content.Context;

import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.FeatureConfig;
import com.zenrivio.wsstorage.MSSComponentConfig;

public enum VSMFeatureConfig implements FeatureConfig {
	
	EScan_Now(0x8000000L) ,
	ESafe_Dial(0x10000000L) ,
	/**
	 * A zero mask always matches, so this constant follows EVSM alone and is never premium.
	 */
	EEnabled(0x0000000000L);

	
	private long lEnumVal;

	VSMFeatureConfig(long lEnumVal) {
		this.lEnumVal = lEnumVal;
	}

	// true when every bit of this feature is set in the given mask
	private boolean matchesFlags(long val) {
		return (this.lEnumVal & val) == this.lEnumVal;
	}

	@Override
	public boolean isDisplayed(Context context) {
		if (MSSComponentConfig.EVSM.isDisplayed(context) )
			return matchesFlags(ConfigManager.getInstance(context).getDisplayEnum());
		else
			return false;
		}

	@Override
	public boolean isEnabled(Context context) {
		if (MSSComponentConfig.EVSM.isEnabled(context))
			return matchesFlags(ConfigManager.getInstance(context).getCurrentApplicationEnum());
		else
			return false;
	}

	@Override
	public boolean isPremium(Context context) {
		// Example: ESafe_Dial (0x10000000) is premium unless the free mask has bit 0x10000000 set.
		return !matchesFlags(ConfigManager.getInstance(context).getFreeEnum());
	}

	
}
