/*
 * Holds shared constants for the modes feature: the launch codes, intent extra keys, a preference
 * key and the built-in profile names.
 */
package com.zenrivio.modes;

public class ConstantsForModes {

	/**
	 * ChangeModeDialogFragment assigns the literal 1 to AskMmsPinActivity.launchCode, which equals
	 * this value.
	 */
	public static final int LAUNCH_CODE_CHANGE_PROFILE = 1;
	public static final int LAUNCH_CODE_PROFILE_EDIT = 2;
	public static final int LAUNCH_CODE_ACTIVATE_PROFILE = 3;
	public static final String PACKAGE_NAME = "PACKAGE_NAME";
	public static final String CLASS_NAME = "CLASS_NAME";
	public static final String DISPLAY_NAME = "DISPLAY_NAME";
	public static final String PROFILE_OFFICE = "Office";

	/**
	 * The main profile's stored name is "Unrestricted", not "Main".
	 */
	public static final String PROFILE_MAIN = "Unrestricted";
	public static final String PROFILE_KIDS = "Kids";
	public static final String PROFILE_GUEST = "Guest";

	/* Intent Extras */
	public static final String EXTRA_ISLOCKED = "EXTRA_ISLOCKED";
	public static final String EXTRA_MODE_TITLE = "EXTRA_MODE_TITLE";
	public static String EXTRA_IS_MODE_MAIN = "isMainMode";

	/**
	 * Being protected, this key is visible only inside this package and to subclasses.
	 */
	protected static final String EXTRA_PROFILENAME = "EXTRA_PROFILENAME";
	public static final String PREF_FAVORITE_APPS = "prefFavoriteApps";


}
