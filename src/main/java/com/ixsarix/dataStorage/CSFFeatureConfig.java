/*
 * Maps each CSF feature to a bit mask and tests that mask against masks from ConfigManager to
 * decide whether the feature is displayed, enabled or premium. Display and enable first require
 * the ECSF component.
 */
package com.ixsarix.dataStorage;

import android.content.Context;

import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.FeatureConfig;
import com.zenrivio.wsstorage.MSSComponentConfig;

public enum CSFFeatureConfig implements FeatureConfig  { 

		EYes_List (0x20000000L),
		ENo_List (0x40000000L),
		EBlock_Texts (0x80000000L),
		EBlocked_Log (0x100000000L),
		/**
		 * With a zero mask, (0 & val) == 0 always holds, so this constant follows ECSF alone and
		 * is never premium.
		 */
		EEnabled(0x0000000000L);

	private long lEnumVal;
	
	CSFFeatureConfig(long lEnumval  ) {
		this.lEnumVal = lEnumval;
		
	}

	// true when every bit of this feature is set in the given mask
	private boolean matchesFlags(long val) {
		return (this.lEnumVal & val) == this.lEnumVal;
	}

	
	@Override
	public boolean isDisplayed(Context context) {
		if (MSSComponentConfig.ECSF.isDisplayed(context))
			return matchesFlags(ConfigManager.getInstance(context).getDisplayEnum());
		else
			return false;
	}

	@Override
	public boolean isEnabled(Context context) {
		if (MSSComponentConfig.ECSF.isEnabled(context))
		   return matchesFlags(ConfigManager.getInstance(context).getCurrentApplicationEnum());
		else
			return false;
	}
	
	@Override
	public boolean isPremium(Context context) {
		// For example, EBlock_Texts (0x80000000) against a free mask without that bit gives false
		// from matchesFlags, so the feature is premium.
		return !matchesFlags(ConfigManager.getInstance(context).getFreeEnum());
	}
	
}
