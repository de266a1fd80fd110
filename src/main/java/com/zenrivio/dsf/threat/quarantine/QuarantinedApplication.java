package com.zenrivio.dsf.threat.quarantine;

import android.graphics.drawable.Drawable;

/**
 * Plain data holder filled by QuarantineManager.getQuarantinedList. The icon stays null when
 * neither a logo nor an icon is found.
 */
public class QuarantinedApplication {
	/**
	 * Package name of quarantined application
	 */
	public String packageName;
	/**
	 * Version name of quarantined application
	 */
	public String versionName;
	/**
	 * Quarantined application's label
	 */
	public String applicationLabel;
	/**
	 * Quarantined application's icon
	 */
	public Drawable applicationIcon;
}
