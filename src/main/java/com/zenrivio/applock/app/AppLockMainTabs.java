/*
 * Hosts two tabs, one for locked apps and one for all apps, and picks the starting tab from how
 * many locked launcher entries exist. As a change observer it hears about set changes and moves to
 * the UI thread. When the count goes from zero to non-zero, it switches to the all-apps tab. A
 * screen report is sent for the starting tab and for each tab switch that lands on a different
 * tag. mLockedCount carries the last count between these callbacks.
 */
package com.zenrivio.applock.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.TabHost;

import com.intel.android.log.Logger;
import com.zenrivio.applock.AppLockDataSet;
import com.zenrivio.applock.core.LockedAppSet;
import com.zenrivio.fragment.toolkit.TabFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.utils.ChangeObserver;

import java.util.List;

public class AppLockMainTabs extends TabFragment implements TabHost.OnTabChangeListener, ChangeObserver {
    private static final String TAG = "AppLockMainTabs";
    private static final String LOCK_APPS_LOCKED_APPS_TAB_TAG = "LockedAppsTab";
    private static final String LOCK_APPS_UNLOCKED_APPS_TAB_TAG = "UnLockedAppsTab";
    
    static final int LOCKED_APPS_TAB_ID = 0;
    static final int ALL_APPS_TAB_ID = 1;
	/**
	 * Last count seen from getInstalledCount; 0 means no locked entries were found at that time.
	 */
	int mLockedCount;

    @Override
    protected void onInitializeAttributes(Context ctx) {
		super.onInitializeAttributes(ctx);
		mAttrLayout = R.layout.applock_fragment_tabs;
    }

    @Override
    public void onChanged() {
        notifyListChange();
    }
    
    /**
     * Posted to the UI thread because the tab host is changed there; nothing happens once the
     * fragment is detached.
     */
    protected void notifyListChange() {
		Activity activity = getActivity();
		if(activity != null) {
		    activity.runOnUiThread(new Runnable() {
		        public void run() {
		        	lockedAppListChange();
		    	}
		    });        	
		}
    }	
    
    private void lockedAppListChange() {
        if(getActivity() != null) {
            int count = getInstalledCount();
            // Switches only on the first move out of zero. Going from 0 to 2 moves to the all-apps
            // tab, while going from 2 to 3 stays put; the count is stored either way.
            if(count != 0 && mLockedCount == 0) {
            	mLockedCount = count;
				mCurrentTab = mTabs[ALL_APPS_TAB_ID].mTag;
				mTabHost.setCurrentTabByTag(mCurrentTab);
            }
			mLockedCount = count;
        }
    }
    
    @Override
    protected void onCreateTabsArray() {
    	super.onCreateTabsArray();
        // Each entry's array index matches its tab id, which mTabs[LOCKED_APPS_TAB_ID] and
        // mTabs[ALL_APPS_TAB_ID] rely on.
        mTabs = new TabAttr[] { 
        		new TabAttr(LOCKED_APPS_TAB_ID, 
        		LOCK_APPS_LOCKED_APPS_TAB_TAG, R.string.applock_tab_locked,
        		R.id.tab_locked_apps),
        		new TabAttr(ALL_APPS_TAB_ID, 
        		LOCK_APPS_UNLOCKED_APPS_TAB_TAG, R.string.applock_tab_all,
        		R.id.tab_unlocked_apps)
        };
    }

    @Override
    protected void onInitCurrentTab(Context context) {
    	super.onInitCurrentTab(context);
        mLockedCount = getInstalledCount();
        // A count of 3 opens the locked tab, and 0 opens the all-apps tab.
        int index = mLockedCount > 0 ? LOCKED_APPS_TAB_ID : ALL_APPS_TAB_ID;
        mCurrentTab = mTabs[index].mTag;
		if (LOCK_APPS_LOCKED_APPS_TAB_TAG.equals(mCurrentTab)) {
			reportScreenLockAppsLockedAppsReport(getContext());
		}else if (LOCK_APPS_UNLOCKED_APPS_TAB_TAG.equals(mCurrentTab)) {
			reportScreenLockAppsUnLockedAppsReport(getContext());			
		}		
    }
    
    /**
     * Counts launcher entries, not packages, whose package is locked, so a locked package with two
     * launcher activities adds 2. Returns 0 when detached, and on a failure returns the count
     * reached so far.
     */
    public int getInstalledCount() {
        int count = 0;
        final Activity activity = getActivity();
        if (activity != null) {
        	LockedAppSet lockedAppSet = AppLockDataSet.getInstance(activity);
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            try {
                PackageManager pm = activity.getPackageManager();
                List<ResolveInfo> apps = pm.queryIntentActivities(
                		mainIntent, 0);
                if (apps != null) {
                	for (ResolveInfo info : apps) {
                		boolean b = lockedAppSet.contains(
                				info.activityInfo.packageName);
                		if (b) count++;
                	}
                }
            } catch (Throwable e) {
                Logger.error(TAG, "loadAllData()", e);
            }
        }
        return count;
    }

	@Override
	public void onTabChanged(String tabId) {
		// The old tag is kept because the parent call may change mCurrentTab; a report goes out
		// only when the tag differs afterwards.
		String old_tab = mCurrentTab;
		super.onTabChanged(tabId);
		if (!old_tab.equals(mCurrentTab)) {
			if (LOCK_APPS_LOCKED_APPS_TAB_TAG.equals(mCurrentTab)) {
				reportScreenLockAppsLockedAppsReport(getContext());
			}
			else if (LOCK_APPS_UNLOCKED_APPS_TAB_TAG.equals(mCurrentTab)) {
				reportScreenLockAppsUnLockedAppsReport(getContext());			
			}
		}
	}

	private void reportScreenLockAppsLockedAppsReport(Context context) {
		// A report is sent only when the manager says it is available. The context argument is not
		// read; the manager is built from the activity's application context.
		final ReportManager reportmanager = new ReportManagerDelegate(getActivity().getApplicationContext());
		if(reportmanager.isAvailable()){
			Report report = ReportBuilder.build("screen");
			report.putField("screen", "Privacy - Lock Apps - Locked");
			report.putField("feature", "Privacy");
			report.putField("userInitiated", "true");
			reportmanager.report(report);
			Logger.debug("REPORT", "reportScreenLockAppsLockedAppsReport");
		}
	}

	private void reportScreenLockAppsUnLockedAppsReport(Context context) {
		final ReportManager reportmanager = new ReportManagerDelegate(getActivity().getApplicationContext());
		if(reportmanager.isAvailable()){
			Report report = ReportBuilder.build("screen");
			report.putField("screen", "Privacy - Lock Apps - Unlocked");
			report.putField("feature", "Privacy");
			report.putField("userInitiated", "true");
			reportmanager.report(report);
			Logger.debug("REPORT", "reportScreenLockAppsUnLockedAppsReport");
		}
	}

}
