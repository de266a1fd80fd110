package com.zenrivio.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Helpers for intents targeting this application's own package.
 * <pre>
 * Intents created here carry the package of the given context, so they
 * are only delivered to components of this application.
 * </pre>
 */
public class InternalIntent {
	
	// Standard Intent Actions
	public static final String ACTION_MAIN = "mcafee.intent.action.main";
	/**
	 * HelpMenu uses ACTION_HELP for the known help URLs and ACTION_OLDHELP for any other URL.
	 */
	public static final String ACTION_HELP = "mcafee.intent.action.help";
	public static final String ACTION_PARTNER = "mcafee.intent.action.partner";
	public static final String ACTION_SURVEY = "mcafee.intent.action.survey";
	public static final String ACTION_TUTORIAL = "mcafee.intent.action.tutorial";
	public static final String ACTION_OLDHELP = "mcafee.intent.action.oldhelp";
	public static final String ACTION_SETTINGS = "mcafee.intent.action.settings";
	
	public static final String ACTION_LAUNCHER = "mcafee.intent.action.launcher";
	public static final String ACTION_NOTIFICATIONS = "mcafee.intent.action.notifications";
	
	// AS Guide
	public static final String ACTION_AS_GUIDE = "mcafee.intent.action.accessibility_guide";
	
	// Grant Permissions
	public static final String ACTION_GRANT_PERMISSION = "mcafee.intent.action.grant_permission";
	// Apps granted permissions 
	public static final String GRANT_PERMISSION_EXTRA_PERMISSIONS = "permissions_to_be_granted";
	// Boolean value. If the caller wants to modify system settings.
	public static final String GRANT_PERMISSION_EXTRA_MODIFY_SYSTEM_SETTINGS = "modify_system_settings";
	// Boolean value. If the caller wants to draw over other apps.
	public static final String GRANT_PERMISSION_EXTRA_DRAW_OVER_OTHER_APPS = "draw_over_other_apps";
	/**
	 * Extra key of an optional <code>PendingIntent</code> passed with
	 * {@link #ACTION_GRANT_PERMISSION}.
	 */
	public static final String GRANT_PERMISSION_EXTRA_PENDING_INTENT = "grant_permission_pending_intent";
	
	//  Permission Guide
	public static final String ACTION_PERMISSION_GUIDE = "mcafee.intent.action.permission_guide";
	/**
	 * The permission guide's settings keys have the same string values as the grant-permission
	 * keys, so both sets of constants read and write the same extra.
	 */
	public static final String ACTION_REG_PERMISSION_GUIDE = "mcafee.intent.action.reg_permission_guide";
	public static final String PERMISSION_GUIDE_EXTRA_TITLE = "title";
	public static final String PERMISSION_GUIDE_EXTRA_SUMMARY = "summary";
	public static final String PERMISSION_GUIDE_EXTRA_DESCRIPTION = "description";
	// Apps request permissions (String Array) 
	public static final String PERMISSION_GUIDE_EXTRA_PERMISSIONS = "permissions";
	// A pending Intent to be executed later after user enables permissions/settings 
	public static final String PERMISSION_GUIDE_EXTRA_INTENT = "intent";
	// Boolean value. If the caller wants to modify system settings.
	public static final String PERMISSION_GUIDE_EXTRA_MODIFY_SYSTEM_SETTINGS = "modify_system_settings";
	// Boolean value. If the caller wants to draw over other apps.
	public static final String PERMISSION_GUIDE_EXTRA_DRAW_OVER_OTHER_APPS = "draw_over_other_apps";
	
	/**
	 * Get intent object with this application package set
	 * 
	 * @param ext The context
	 * @return An Intent targeting to this application package
	 */
	public static Intent get(Context ext) {
		// Setting the package limits resolution to this application's components, even for
		// implicit actions.
		return new Intent().setPackage(ext.getPackageName());
	}
	
	/**
	 * Get intent object with this application package set and the given action
	 * 
	 * @param ext The context
	 * @param contract The action of the intent
	 * @return An Intent targeting to this application package
	 */
	public static Intent get(Context ext, String contract) {
		return new Intent(contract).setPackage(ext.getPackageName());
	}
	
	/**
	 * Get explicit intent object for the given component class
	 * 
	 * @param ext The context
	 * @param intentClass The component class to be targeted
	 * @return An Intent targeting the class inputed
	 */
	public static Intent get(Context ext, Class<?> intentClass) {
		// This is an explicit intent. The package is left unset, so isInternal() returns false for
		// it.
		return new Intent(ext, intentClass);
	}
	
	/**
	 * Get intent object with this application package set, the given action and data
	 * 
	 * @param ext The context
	 * @param contract The action of the intent
	 * @param uri Uri of intent
	 * @return An Intent targeting to this application package
	 */
	public static Intent get(Context ext, String contract, Uri uri) {
		// The data URI does not widen the target, because the package still restricts resolution
		// to this app.
		return new Intent(contract, uri).setPackage(ext.getPackageName());
	}
	
	/**
	 * Verify if intent is from our application package
	 * 
	 * @param ext The context
	 * @param intent The intent to be verified.
	 * @return True if intent is an internal meant, false otherwise.
	 */
	public static boolean isInternal(Context ext, Intent intent) {
		// Only the package field is checked. An intent with no package is never internal, even if
		// its component belongs to this app.
		String pkg = intent.getPackage();
		return (null != pkg) && (0 == pkg.compareTo(ext
				.getPackageName()));
	}
}
