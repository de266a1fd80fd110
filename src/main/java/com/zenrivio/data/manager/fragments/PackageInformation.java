/*
 * Turns per-app usage records into list entries with a display label and icon looked up through
 * PackageManager, and orders them for display. Lookups fall back to bundled resources for the
 * System and Uninstalled Apps names, which match no installed package. NetAppInfo can also merge
 * another record into itself, summing the usages and recomputing the shares.
 */
package com.zenrivio.data.manager.fragments;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.intel.android.log.Logger;
import com.zenrivio.data.sdk.AppUsageInfo;
import com.zenrivio.resources.R;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class PackageInformation {
	
	private static final String TAG = "PackageInformation";
	
	/**
	 * Label returned for the Uninstalled Apps name when no installed package matches it.
	 */
	public static String UNINSTALLED_APPS = "Uninstalled Apps";

	public static class NetAppInfo {
		public String pkgName;
		public String label;
		public Drawable icon;
		public AppUsageInfo appUsageInfo;
		
		/**
		 * Label and icon are resolved once, here; either can be null when the lookup fails for an
		 * ordinary package.
		 */
		public NetAppInfo(Context context, AppUsageInfo appUsageInfo) {
			this.pkgName = appUsageInfo.pkgName;
			this.label = getAppLabelName(context, pkgName);
			this.icon = getAppIcon(context, pkgName);
			this.appUsageInfo = appUsageInfo;
		}
		
		/**
		 * Adds another entry's usage into this one; a null entry, or one without usage info, is
		 * ignored. Counts and totalPercent are summed, then each share is recomputed from the new
		 * total: 100 uplink of 400 total gives 0.25. With a zero total, the shares fall back to
		 * all downlink and all foreground.
		 */
		public void add(NetAppInfo item)	{
			
			if(item == null || item.appUsageInfo == null)
				return;
			
			this.appUsageInfo.totalUsage += item.appUsageInfo.totalUsage;
			this.appUsageInfo.upLinkUsage += item.appUsageInfo.upLinkUsage;
			this.appUsageInfo.downLinkUsage += item.appUsageInfo.downLinkUsage;
			this.appUsageInfo.bgUsage += item.appUsageInfo.bgUsage;
			this.appUsageInfo.fgUsage += item.appUsageInfo.fgUsage;
			this.appUsageInfo.totalPercent += item.appUsageInfo.totalPercent;
			
			
			this.appUsageInfo.upLinkPercent = 0.0f;
			this.appUsageInfo.downLinkPercent = 1.0f;
			this.appUsageInfo.bgPercent = 0.0f;
			this.appUsageInfo.fgPercent = 1.0f;
			
			if(this.appUsageInfo.totalUsage > 0)
			{
				this.appUsageInfo.upLinkPercent = this.appUsageInfo.upLinkUsage * 1.0f/ this.appUsageInfo.totalUsage;
				this.appUsageInfo.downLinkPercent = this.appUsageInfo.downLinkUsage* 1.0f / this.appUsageInfo.totalUsage;
				this.appUsageInfo.bgPercent = this.appUsageInfo.bgUsage * 1.0f / this.appUsageInfo.totalUsage;
				this.appUsageInfo.fgPercent = this.appUsageInfo.fgUsage * 1.0f / this.appUsageInfo.totalUsage;
			}
			
		}
	};

	/**
	 * Returns null for a null name or context, for an unknown ordinary package, or when anything
	 * else throws; an OutOfMemoryError while loading yields the default activity icon.
	 */
	public static Drawable getAppIcon(Context context, String packageName) {
		Drawable icon = null;
		
		try {
			if(packageName == null || context == null)
				return icon;
			
			PackageManager pm = context.getPackageManager();
			if (pm != null) {
				try {
					pm = context.getPackageManager();
					icon = pm.getApplicationIcon(packageName);
				} catch (PackageManager.NameNotFoundException e) {
					if (packageName != null && packageName.equals("System"))
					{
						final Resources resources = context.getResources();
						icon = resources.getDrawable(R.drawable.system_icon);
					}
					else if(packageName != null && packageName.equals("Uninstalled Apps"))
					{
						final Resources resources = context.getResources();
						icon = resources.getDrawable(R.drawable.uninstalled_apps);
					}
				} catch (OutOfMemoryError e) {
					icon = pm.getDefaultActivityIcon();
				}

			}
		} catch (Exception e) {
		}

		return icon;
	}

	/**
	 * Returns the installed app's label, or an empty string for a null name. If the lookup fails,
	 * it returns System or UNINSTALLED_APPS for those names and null for any other.
	 */
	public static String getAppLabelName(Context context, String packageName) {

		 if (packageName == null)
		        return "";

		 String appLabel = null;
		 
		 PackageManager pm = context.getPackageManager();
		 if (pm != null) {
			 try {
				 ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
				 appLabel = appInfo.loadLabel(pm).toString();
			 } catch (Exception e) {
				 if (packageName != null && packageName.equals("System"))
					 appLabel = "System";
				 else if(packageName != null && packageName.equals("Uninstalled Apps"))
					 appLabel = UNINSTALLED_APPS;
				
				 Logger.debug(TAG, "pkgName = " + packageName + ", appLabel = " + appLabel);
			 }
		 }

		 return appLabel;
	}

	/*
	 * a comparator that sorts apps by total usage, largest first, then alphabetically by label
	 */
	public static class AppComparator implements Comparator<NetAppInfo> {
		
		@Override
		public int compare(NetAppInfo s1, NetAppInfo s2) {
			// For example, usage 500 sorts before 200; equal usages fall to the default locale's
			// collator, and a null label counts as empty.
			if(s1.appUsageInfo.totalUsage < s2.appUsageInfo.totalUsage)
				return 1;
			else if (s1.appUsageInfo.totalUsage > s2.appUsageInfo.totalUsage)
				return -1;
			else
				return Collator.getInstance(Locale.getDefault()).compare(s1.label == null ? "" : s1.label, s2.label == null ? "" : s2.label);
		}
	}
}
