/*
 * Holds one app's name, icon, usage info and checked state, copied from
 * AppFileInfoService.AppData. It counts as valid only when the name, icon, usage info and package
 * stats are all present.
 */
package com.zenrivio.sc.fragments;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.zenrivio.cleaner.app.AppUsageInfo;
import com.zenrivio.sc.fileinfo.AppFileInfoService;

class ChildData {
	String mName;
	Drawable mAppIcon;
	boolean mIsChecked;
	AppUsageInfo mAppUsageInfo;
	
	ChildData(AppFileInfoService.AppData appData) {
		mName = appData.mName;
		mAppIcon = appData.mAppIcon;
		mAppUsageInfo = appData.mAppUsageInfo;
	}
	
	boolean isValidData() {
		return !TextUtils.isEmpty(mName) && mAppIcon != null && mAppUsageInfo != null && mAppUsageInfo.pkgStats != null;
	}
}
