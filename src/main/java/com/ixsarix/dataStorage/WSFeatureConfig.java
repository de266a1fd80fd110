/*
 * Maps each EWS feature to a bit mask and tests it against masks from ConfigManager to answer the
 * display, enable, per-slot enable and premium checks. Display and enable also require every
 * attached Restriction to support the context, and constants built with the one-argument
 * constructor carry none. Premium is true for every feature while the EWS component itself is
 * premium.
 */
package com.ixsarix.dataStorage;

import android.content.Context;

import com.zenrivio.utils.AndroidRestriction;
import com.zenrivio.utils.Restriction;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.FeatureConfig;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.ixsarix.utils.FrontCameraRestriction;

public enum WSFeatureConfig implements FeatureConfig {
			ELock_Device(0x01L),	
			EMugshot(0x02L , FrontCameraRestriction.getInstance()) ,
			ELock_Sim(0x04L) , 
			ETrack_SIM(0x08L) ,
			ETrack_BuddyNotification(0x10L) ,
			ETrack_Location(0x20L) ,
			EWipe_PIM(0x40L) ,
			EWipe_Email(0x80L) ,

			EBackup_Contacts(0x100L) ,
			EBackup_Calendar(0x200L) ,
			EBackup_Sms(0x400L) ,
			EBackup_CallLogs(0x800L) ,
			EFound_Device(0x1000L) ,
			EBackup_Videos(0x2000L) ,

			ERestore_Contacts(0x4000L) ,
			ERestore_Calendar(0x8000L) ,
			ERestore_Sms(0x10000L , AndroidRestriction.get(19, true)) ,
			ERestore_CallLogs(0x20000L) ,

			ERestore_Photos(0x40000L) ,
			ERestore_Videos(0x80000L) ,

			
			ESystem_PlainTextCommands(0x100000L) ,

			EMainMenu_SecurePhone(0x200000L) , 

			EMainMenu_Tracking(0x400000L) ,
			EMainMenu_BackupData (0x0800000L),
			EMainMenu_UploadMedia(0x01000000L),

			EMainMenu_Restore (0x02000000L),
			EOnDeviceTransation(0x04000000L),
			
			/**
			 * A zero mask always matches, so this constant depends only on the EWS component
			 * checks and on restrictions, of which it has none.
			 */
			EEnabled(0x000000000L);
			
	private long lEnumVal;
	/**
	 * Stays null for constants built without restrictions, and checkRestrictions then passes.
	 */
	private Restriction mRestrictions[] = null;

	WSFeatureConfig(long lEnumVal) {
		this.lEnumVal = lEnumVal;
	}

	WSFeatureConfig (long lEnumVal, Restriction... restrictions) {
		this.lEnumVal = lEnumVal;
		mRestrictions = restrictions;
	}



	/**
	 * Every restriction must support the context, and the first one that does not gives false. A
	 * null or empty array passes.
	 */
	private boolean checkRestrictions(Context context) {
		// restriction check, if set
		if (mRestrictions != null) {
			for (Restriction restriction : mRestrictions) {
				if (!restriction.supports(context)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Public here, so other code can test a feature against any mask. For example, EBackup_Sms
	 * (0x400) matches 0x7FF but not 0x3FF.
	 */
	public boolean matchesFlags(long val) {
		return (lEnumVal & val) == lEnumVal;
	}
	
	
	
	/**
	 * Per-slot version of isEnabled that reads the slot's component state and application mask,
	 * and it does not check restrictions.
	 */
	public boolean isEnabledForSlot(Context context, int slotId) {
		if (MSSComponentConfig.EWS.isEnabled(context, slotId))
			return matchesFlags(ConfigManager.getInstance(context).getCurrentApplicationEnum(slotId));
		else
			return false;
		
		
	}

	@Override
	public boolean isDisplayed(Context context) {
				// Restrictions are checked only after the component and display mask both pass.
				if (MSSComponentConfig.EWS.isDisplayed(context) && matchesFlags(ConfigManager.getInstance(context).getDisplayEnum()))
					return this.checkRestrictions(context);
				else
					return false;
		
		}

	@Override
	public boolean isEnabled(Context context) {
		if (MSSComponentConfig.EWS.isEnabled(context))						
	      {
			if(matchesFlags(ConfigManager.getInstance(context).getCurrentApplicationEnum()) && checkRestrictions(context))
			return true;
		     else
			return false;			
		
	      }
		else
			return false;
	}

	@Override
	public boolean isPremium(Context context) {
		// A premium EWS component makes every feature premium, whatever the free mask holds.
		if (MSSComponentConfig.EWS.isPremium(context))
			return true;
		
		return !matchesFlags(ConfigManager.getInstance(context).getFreeEnum());
	}
}
