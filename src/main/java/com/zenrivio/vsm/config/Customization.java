/*
 * Declares a process-wide, lazily created customization object that answers string and feature
 * queries by enum key. getInstance builds a CustomizationImpl on its first call and returns that
 * same object afterwards. Each enum constant carries a default value reachable through getDefault.
 */
package com.zenrivio.vsm.config;

import android.content.Context;

public abstract class Customization {

    protected static Customization sInstance = null;

	/**
	 * ctx is accepted but not stored here.
	 */
	protected Customization(final Context ctx) {
	}
	
	/**
	 *
	 * Gets singleton of customization.
	 */
	public synchronized static Customization getInstance(final Context ctx) {
		// The method is synchronized so concurrent first calls create one instance; only the
		// Context of the first call is used, and later ones are ignored.
		if(null == sInstance){ 
			sInstance = new CustomizationImpl(ctx);
	    }
		
		return sInstance;
	}
	
	/**
	 *
	 * Loads customization items.
	 */
	abstract public void loadCutomizations(final Context ctx);
	
	/**
	 *
	 * Enums of customization string's key.
	 */
	public enum CustomizedString {
		URL_HELP(""),
		URL_UPGRADE(""),
		URL_CHECK_UPGRADE("http://www.vendor.example"),
		AUTHORITY_STATUS("com.zenrivio.mss.statusprovider"),
		ACTION_PRVOIDER_CHANGED("com.zenrivio.mss.provider.changed"),
		ACTION_STOP_SCAN("mcafee.mss.intent.action.stopscan");
		
		private final String mDefault;
		
		CustomizedString(final String defaultVal){
			mDefault = defaultVal;
		}
		
		protected String getDefault(){
			return mDefault;
		}
	}
	
	/**
	 * 
	 * Gets customized string by giving key.
	 */
	abstract public String getCustomizedString(final CustomizedString key);
	
	/**
	 *
	 * Enums of customization features' key.
	 */
	public enum CustomizedFeature {
		/**
		 * Ids are distinct single bits, so they can be combined in one int mask, e.g.
		 * FEATURE_CHECK_EULA | FEATURE_SHOW_SUB_TITLE = 1 | 4096 = 4097; 1 << 8 and 1 << 20 are
		 * unassigned.
		 */
		FEATURE_CHECK_EULA(1, false),
		FEATURE_SHOW_DLG_FIRST_UPDATE_PROMPT(1 << 1, false),
		FEATURE_SHOW_MENU_EULA_ON_ABOUT(1 << 2, false),
		FEATURE_SHOW_MENU_HELP_ON_MAIN(1 << 3, false),
		FEATURE_SHOW_TRAY_ICON_ALWAYS(1 << 4, false),
		FEATURE_SHOW_BTN_OAS_STATUS_ON_MAIN(1 << 5, false),
		FEATURE_SHOW_BTN_BACK_ON_SCANUPDATE(1 << 6, false),
		FEATURE_SHOW_IMG_CO_BRANDING(1 << 7, false),
		FEATURE_SUPPORT_CONTENT_PROVIDER(1 << 9, false),
		FEATURE_SUPPORT_SCHEDULE_UPGRADE(1 << 10, false),
		FEATURE_SUPPORT_CHECK_UPGRADE(1 << 11, false),
		FEATURE_SHOW_SUB_TITLE(1 << 12, false),
		/**
		 * Only this and FEATURE_DELETE_PACKAGE_AUTOMATICALLY default to enabled.
		 */
		FEATURE_SUPPORT_MESSAGE_SCAN(1 << 13, true),
		FEATURE_SILENTLY_UPDATE_IN_FIRST_RUN(1 << 14, false),
		FEATURE_EXIT_IN_REBOOT_IF_EULA_NOT_ACCEPT(1 << 15, false),
		FEATURE_SUPPORT_CLOUD_SCAN(1 << 16, false),
		FEATURE_SUPPORT_MULTIPLE_DETECTED(1 << 17, false),
		FEATURE_DELETE_PACKAGE_AUTOMATICALLY(1 << 18, true),
		FEATURE_DELETE_PUP_PACKAGE_AUTOMATICALLY(1 << 19, false),
		FEATURE_SUPPORT_QUARANTINE(1 << 21, false);
		
		private final int mId;
		private final boolean mDefault;
		
		CustomizedFeature(final int id, final boolean defaultVal){
			mId = id;
			mDefault = defaultVal;
		}
		
		protected boolean getDefault(){
			return mDefault;
		}
		
		protected int getId(){
			return mId;
		}
	}
	
	/**
	 * 
	 * Determines if one feature is enabled.
	 */
	abstract public boolean isFeatureEnabled(final CustomizedFeature feature);
}
