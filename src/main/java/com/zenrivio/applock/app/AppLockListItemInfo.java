/*
 * Holds one launcher entry's package name, label, icon, check state and a group id for list rows.
 * scanningAppsList gives entries that share a package the same non-zero group id and leaves every
 * other entry at 0.
 */
package com.zenrivio.applock.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.zenrivio.utils.AppIconHelper;

import java.util.List;

class AppLockListItemInfo {
	/**
	 * Starts unchecked. The label comes from the resolve info, and the icon is looked up by
	 * package name.
	 */
	public AppLockListItemInfo(Context ctx, PackageManager pm, ResolveInfo info) {
		mIsChecked = false;
		mLinkedAppsId = 0;
		mPackageName = info.activityInfo.packageName;
		mAppName = info.loadLabel(pm).toString();
		mIcon = AppIconHelper.getAppIcon(ctx, mPackageName);
	}
	/**
	 * Same as the three-argument form, except the starting check state is passed in.
	 */
	public AppLockListItemInfo(Context ctx, PackageManager pm, ResolveInfo info, boolean isChecked) {
		mIsChecked = isChecked;
		mLinkedAppsId = 0;
		mPackageName = info.activityInfo.packageName;
		mAppName = info.loadLabel(pm).toString();
		mIcon = AppIconHelper.getAppIcon(ctx, mPackageName);
	}
	/**
	 * This method is for mark all the entries with the same packagename in scrollview
	 * @param list the list of installed (and checked) apps  
	 */
	static void scanningAppsList(List<AppLockListItemInfo> list) {
		String packageName;
		AppLockListItemInfo itemInfo0, itemInfo1;
		// Ids start at 1 so that 0 can mean "not linked". For example, packages [a, b, a, c, b]
		// get ids 1, 2, 1, 0, 2, and c keeps 0.
		int id = 1;
		int count = list.size();
		for (int nInd0 = 0; nInd0 < count; nInd0++) {
			itemInfo0 = list.get(nInd0);
			// Items already linked by an earlier match are skipped, so each group gets one id. The
			// outer item gets that id only if a later duplicate was found.
			if (itemInfo0.getLinkedAppsId() == 0) {
				packageName = itemInfo0.getPackageName();
				boolean changed = false;
				for (int nInd1 = nInd0 + 1; nInd1 < count; nInd1++) {
					itemInfo1 = list.get(nInd1);
					if (packageName.equals(itemInfo1.getPackageName())) {
						changed = true;
						itemInfo1.setLinkedAppsId(id);
					}
				}
				if (changed == true) {
					itemInfo0.setLinkedAppsId(id);
					id++;
				}
			}
		}
	}	
	public Drawable getAppIcon() {
		return mIcon;
	}

	public String getAppName() {
		return mAppName;
	}
	
	public int getLinkedAppsId() {
		return mLinkedAppsId;
	}
	
	public String getPackageName() {
		return mPackageName;
	}

	public boolean isChecked() {
		return mIsChecked;
	}

	public void setCheck(boolean check) {
		mIsChecked = check;
	}
	
	public void setLinkedAppsId(int id) {
		mLinkedAppsId = id;
	}
	
	private Drawable mIcon;
	private String mPackageName;
	private String mAppName;
	private boolean mIsChecked;
	private int mLinkedAppsId;
}
