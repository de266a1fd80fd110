/*
 * Lists the launcher entries whose package is not in the locked set and lets the user lock a
 * selection. loadAllData builds, sorts and groups rows for the base list fragment.
 * onActivityCreated sets the lock button and empty-list texts. doAction adds the chosen packages
 * to the locked set on a background thread, then shows a toast.
 */
package com.zenrivio.applock.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.resources.R;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AppLockUnlockedAppsFragment extends AppLockBaseListFragment {
    private static final String TAG = "AppLockUnlockedAppsFragment";
    
    @Override
    protected List<AppLockListItemInfo> loadAllData() {
        final Activity activity = getActivity();
        final List<AppLockListItemInfo> appsList = new LinkedList<AppLockListItemInfo>();
        if (activity != null) {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            try {
                PackageManager pm = activity.getPackageManager();
                List<ResolveInfo> apps = pm.queryIntentActivities(
                		mainIntent, 0);
                if (apps != null) {
                	boolean b = false;
                	for (ResolveInfo info : apps) {
                		// Uses the locked fragment's set test, inverted, so for a given set state
                		// the two lists split the launcher entries with no overlap.
                		b = mLockedAppSet.contains(info.activityInfo.packageName);
                		if (b == false) {
                    		AppLockListItemInfo appInfo = new AppLockListItemInfo(
                    				activity.getApplicationContext(), pm, info, false);
                    		appsList.add(appInfo);                			
                		}
                	}
                }
                Collections.sort(appsList, new AppComparator());	// sorted by appName
	            } catch (Throwable e) {
	                Logger.error(TAG, "loadAllData()", e);
	        }
	        // Groups rows from one package; for example, two launcher activities of the same
	        // package share a non-zero linked id. This also runs on the partial list after a
	        // failed query.
	        AppLockListItemInfo.scanningAppsList(appsList);
        }
        return appsList;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	setActionButtonText(R.string.applock_btn_lock_selected);
    	setEmptyText(R.string.applock_unlocked_app_list_empty);
    }

    @Override
    public void doAction() {
    	final String[] selectedApps = mAppsAdapter.getApps(1);
    	// An empty selection schedules nothing.
    	if (selectedApps.length > 0) {
        	AsyncExecutor.execute(new Runnable() {
                @Override
                public void run() {
                	// Runs off the UI thread. The activity is looked up after the change, so if
                	// the fragment has been detached, the message is skipped.
                	mLockedAppSet.add(selectedApps);
                	final Activity activity = getActivity();
    		        if (activity != null) {
    		        	final String message;
    		        	if (selectedApps.length == 1) {
    		        		message = activity.getString(R.string.applock_toast_1app_locked);
    		        	} else {
    		        		message = activity.getString(R.string.applock_toast_napp_locked, selectedApps.length);
    		        	}
    		            showResultToast(activity, message);
    		        }
                }
            });
    	}
    }
}
