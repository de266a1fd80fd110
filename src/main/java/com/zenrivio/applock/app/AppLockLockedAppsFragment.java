/*
 * Lists the launcher entries whose package is in the locked set and lets the user unlock a
 * selection. loadAllData builds, sorts and groups the rows for the base list fragment.
 * onActivityCreated sets the button and empty-list texts. doAction removes the chosen packages
 * from the locked set on a background thread, then shows a result toast.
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

public class AppLockLockedAppsFragment extends AppLockBaseListFragment {
    private static final String TAG = "AppLockLockedAppsFragment";

    @Override
    protected List<AppLockListItemInfo> loadAllData() {
        final Activity activity = getActivity();
        final List<AppLockListItemInfo> appsList = new LinkedList<AppLockListItemInfo>();
        if (activity != null) {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            try {
                PackageManager pm = activity.getPackageManager();
                // One ResolveInfo comes back per launcher activity, so a package with several
                // launcher activities yields several rows, which scanningAppsList later links.
                List<ResolveInfo> apps = pm.queryIntentActivities(
                		mainIntent, 0);
                if (apps != null) {
                	boolean b = false;
                	for (ResolveInfo info : apps) {
                		b = mLockedAppSet.contains(info.activityInfo.packageName);
                		if (b == true) {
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
	        // Runs even when the query threw, grouping whatever rows were collected before the
	        // failure.
	        AppLockListItemInfo.scanningAppsList(appsList);
        }
        return appsList;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	setActionButtonText(R.string.applock_btn_unlock_selected);
    	setEmptyText(R.string.applock_locked_app_list_empty);
    }

    @Override
    public void doAction() {
    	final String[] selectedApps = mAppsAdapter.getApps(1);
    	// Nothing is scheduled when no row is selected.
    	if (selectedApps.length > 0) {
        	AsyncExecutor.execute(new Runnable() {
                @Override
                public void run() {
                	mLockedAppSet.remove(selectedApps);
                	// The fragment may have been detached while the set was being changed; the
                	// removal still stands, but no toast is shown.
                	final Activity activity = getActivity();
    		        if (activity != null) {
    		            final String message;
    		            if (selectedApps.length == 1) {
    		                message = activity.getString(R.string.applock_toast_1app_unlocked);
    		            } else {
    		                // The plural message takes the number of unlocked packages as its
    		                // format argument.
    		                message = activity.getString(R.string.applock_toast_napp_unlocked, selectedApps.length);
    		            }
    		            showResultToast(activity, message);
    		        }
                }
            });
    	}
    }
}
