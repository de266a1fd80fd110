/*
 * Floating details window that lists the apps ProcessKiller reports as killable and lets the user
 * close them one at a time or all at once. initListAdapter fills mListedApps and creates the inner
 * adapter, which reads that list directly to draw rows. Row taps either kill the app and drop its
 * row, or open the system app-details screen. Kill-all runs on a background thread, then posts a
 * toast and finish back to the UI thread. Each single close is also sent as an analytics event
 * that includes the app's name, version and the rounded used-memory percentage.
 */
package com.zenrivio.assistant.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.assistant.utils.ShareSessionUtils;
import com.zenrivio.cleaner.memory.ProcessKiller;
import com.zenrivio.floatingwindow.DetailsWindow;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.utils.AppIconHelper;

import java.util.List;

/**
 * Floating window that lists killable running apps and lets the user close them.
 */
public class MemoryDetailsWindow extends DetailsWindow {
	static final String						TAG = "MemoryDetailsWindow";
	/**
	 * Passed as the argument to getKillableApps when initListAdapter builds the list.
	 */
	static final int						MAX_APPS = 1000; 

	/**
	 * Set to true when the user kills all apps or taps a row, and reset to false in onCreate and
	 * onDestroy.
	 */
	private boolean                         mActionDone = false;
	protected LayoutInflater				mInflater;
	/**
	 * Backs the row adapter. It is filled by initListAdapter and shrunk by onListChildClick, so an
	 * adapter position or click position indexes straight into it.
	 */
	private List<ProcessKiller.AppMemInfo>	mListedApps;	
	
	private static final int OPEN_GA_STEPS = 1;
	/**
	 * Index into ShareSessionUtils.SHARE_KEYS_SHOW_IN_WIDGET that selects the counter
	 * checkShareTrigger increments.
	 */
	private static final int CLICK_GA_STEPS = 2;

	public MemoryDetailsWindow(Context context) {
		super(context);
	}

	public MemoryDetailsWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MemoryDetailsWindow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Returns the count from the singleton's cleanMemory. If that call throws, the exception is
	 * dropped and 0 is returned, which onButtonClick then shows as the no-cleanup message.
	 */
	private int KillAll() {
	    int kcount = 0;		
		try {
		    kcount = ProcessKiller.getInstance(getContext()).cleanMemory();
		}
		catch (Exception e) {
		}
		
		return kcount;
	}
	
    /**
     * checkShareTrigger
     * 
     */
    private void checkShareTrigger() {
    	// Adds 1 to the share trigger counter stored under the widget key at index 2. This runs
    	// after every kill-all, whatever the kill count.
    	ShareManager.getInstance(getContext()).increaseTriggerCount(ShareSessionUtils.SHARE_KEYS_SHOW_IN_WIDGET[CLICK_GA_STEPS], 1L);    	
    }
    
    private void reportEventCloseApp(final String packageName) {
    	// Without a context or a package name, no event is reported.
    	if (getContext() == null
    			|| packageName == null) {
    		return;
    	}   	
    	
		// The application context is used both for the report manager and for the package lookups
		// below.
		Context context = getContext().getApplicationContext();
		ReportManager rm = new ReportManagerDelegate(context);
    	if (rm.isAvailable()) {
			int memPercent = ProcessKiller.getInstance(context).getUsedMemPercent();
			// round down to a multiple of ten
			memPercent /= 10;
			// Integer division drops the units digit. For example, 47 becomes 4 and then 40, while
			// 100 stays 100.
			memPercent *= 10;
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug("REPORT", "memory percent: " + String.valueOf(memPercent));
			}
			
			String appName = "";
			String appVer = "";
			PackageManager pm = context.getPackageManager();
			if (pm != null) {
		    	// If the package lookup throws, the failure is logged and the name and version
		    	// keep their empty defaults. The report is still sent with the package name.
		    	try {
		    		ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
		    		appName = (String)pm.getApplicationLabel(ai);
					appVer = pm.getPackageInfo(packageName, 0).versionName;									
		    	} catch (Exception e) {
		    		Logger.warn(TAG, "reportEventCloseApp", e);
		    	}
			}

			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug("REPORT", "app name: " + appName
								   + ", app version: " + appVer
								   + ", pkg name: " + packageName);
			}
			// Fixed event fields come first, followed by custom dimensions for the app name, the
			// version, the package and the rounded memory percent.
			Report report = ReportBuilder.build("event");
			report.putField("event", "widget_memory_close_app");
			report.putField("category", "Memory");
			report.putField("action","Close Memory Hogs");
			report.putField("feature", "Performance");
			report.putField("screen", "Widget - Low Memory");
			report.putField("trigger", "Widget");
			report.putField("interactive", "true");
			report.putField("userInitiated", "true");
			report.putField("desired", "true");  	
			report.putField("&cd13", appName);
			report.putField("&cd14", appVer);
			report.putField("&cd15", packageName);
			report.putField("&cd18", String.valueOf(memPercent));
			rm.report(report);
    	}
    }
	
	/**
	 * showAppDetails
	 * 
	 * @param pkgname
	 */
	@SuppressLint("NewApi")
	private void showAppDetails(String pkgname) {				
		// From API 9 on, the system app-details screen is opened through a package: URI. Older
		// releases address the Settings details activity by class and pass the package under both
		// extra keys. Each path sets NEW_TASK and finishes the window after starting the activity.
		if (Build.VERSION.SDK_INT >= 9) {
			final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.fromParts("package", pkgname, null));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivityAndFinish(getContext(), intent);
		} else {
			final Intent intent = new Intent();
			final String PKG_NAME = "com.android.settings";
			final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";
			
			intent.setClassName(PKG_NAME, APP_DETAILS_CLASS_NAME);
			intent.putExtra("pkg", pkgname);		
			intent.putExtra("com.android.settings.ApplicationPkgName", pkgname);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivityAndFinish(getContext(), intent);
		}		
	}
	
	/* (non-Javadoc)
	 * @see com.zenrivio.floatingwindow.DetailsWindow#initListAdapter()
	 */
	@Override
	protected void initListAdapter() {
		Context context = getContext();
		if (context != null) {
			Logger.debug(TAG, "initListAdapter");
			// The adapter only reads mListedApps when it draws or counts rows, so it can be
			// created before the list is filled. With a null context neither field is set.
			mHListAdapter = new RunningAppListAdapter(context);
			mListedApps = ProcessKiller.getInstance(context).getKillableApps(MAX_APPS); 			
		}
	}	
	
	/* (non-Javadoc)
	 * @see com.zenrivio.floatingwindow.DetailsWindow#onButtonClick(int)
	 */
	@Override
	public void onButtonClick(int which) {
		// Only button 0 is handled here; onCreate hides buttons 1 and 2.
		switch (which) {
		case 0:
			/*** cleanup memory ***/
			mActionDone = true;
			
			// Killing and the share counter run off the UI thread. The toast and finish are posted
			// back to the UI thread because toasts and views must be touched there.
			AsyncExecutor.execute(new Runnable() {
				@Override
				public void run() {
					final long count = KillAll();
					checkShareTrigger();
					UiThreadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final Context context = getContext();
							final String newMem = context.getString(R.string.assistant_no_memory_cleanup);
							
							// For example, a count of 3 formats the cleanup string with 3, while a
							// count of 0 (including a failed kill) picks the no-cleanup text.
							ToastUtils.makeText(context, (count > 0) ?
									context.getString(R.string.assistant_memory_cleanup, count) : newMem, Toast.LENGTH_LONG).show();						
							finish();
						}						
					});
				}
			});
		}
	}
	
	/* (non-Javadoc)
	 * @see com.zenrivio.floatingwindow.DetailsWindow#onCreate()
	 */
	@Override	
	public void onCreate() {
		super.onCreate();
		setButtonGone(1);
		setButtonGone(2);
		setButtonText(0, R.string.assistant_memory_kill_all);
		setListTitleText(R.string.assistant_close_app_tip);
		setListTitleVisible(View.VISIBLE);
		// Refreshes ProcessKiller's used-memory percentage when the window opens; onDestroy
		// refreshes it again when the window closes.
		ProcessKiller.getInstance(getContext()).refreshUsedMemPercent();
		mActionDone = false;
	}	
	
	@Override
	public void onDestroy() {
		mActionDone = false;
		ProcessKiller.getInstance(getContext()).refreshUsedMemPercent();
		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see com.zenrivio.floatingwindow.DetailsWindow#onListChildClick(android.widget.AdapterView, android.view.View, int, long, android.view.MotionEvent)
	 */
	@Override
	public void onListChildClick(AdapterView<?> parent, View child, int position,
			long id, MotionEvent event) {
		Logger.debug(TAG, "onListChildClick");
		mActionDone = true;		
		
		ImageView img = (ImageView) child.findViewById(R.id.remove);	
		// A touch inside the row's remove icon kills that app. Any other touch on the row opens
		// its system details page.
		if (isContainInView(event, img)) {
			try {
				// From API 22 each entry carries a package name directly. Earlier entries hold a
				// list of process infos, and the first package of the first process stands for the
				// app.
				if (android.os.Build.VERSION.SDK_INT >= 22) {
					ProcessKiller.getInstance(getContext()).killProcess(mListedApps.get(position).pkgname);
					reportEventCloseApp(mListedApps.get(position).pkgname);
				} else {
					ProcessKiller.getInstance(getContext()).killProcess(mListedApps.get(position).infos);
					reportEventCloseApp(mListedApps.get(position).infos.get(0).pkgList[0]);
				}
			} catch (Exception e) {
				Logger.debug(TAG, "Kill process failed!", e);
			}
			// The row is removed even when the kill threw, so each remove tap shrinks the list by
			// one. The adapter then redraws, the window relayouts, and the empty view appears once
			// the last app is gone.
			mListedApps.remove(position);
			/*** remove click ***/
			mHListAdapter.notifyDataSetChanged();
			updateViewLayout();
			if (mListedApps.size() <= 0) {
				showEmptyView();
			}
			Logger.debug(TAG, "remove click");
		} else {
			/*** detail click ***/
			try {
				if (android.os.Build.VERSION.SDK_INT >= 22) {
					showAppDetails(mListedApps.get(position).pkgname);
				} else {
					showAppDetails(mListedApps.get(position).infos.get(0).pkgList[0]);
				}
			} catch (Exception e) {
				Logger.error(TAG, "failed in show app details.");
			}
			Logger.debug(TAG, "detail click");
		}
		// The base class is notified after both remove taps and detail taps.
		super.onListChildClick(parent, child, position, id, event);
	}	
	
	/**
	 * RunningAppListAdapter
	 */
	class RunningAppListAdapter extends BaseAdapter {

		class ViewHolder {
			View detailView;
			TextView name;
		}
		
		public RunningAppListAdapter(Context context) {			
			// Sets the enclosing window's inflater, which getView uses to build new rows.
			mInflater = LayoutInflater.from(context);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			// Reads the window's live list, so removals made in onListChildClick appear after
			// notifyDataSetChanged.
			return mListedApps.size();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			return mListedApps.get(position);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View view = convertView;
			
			// Rows are recycled. A new row is inflated and its views are cached in a ViewHolder
			// stored as the tag; a reused row gets its holder back from that tag.
			if (view == null) {
				view = mInflater.inflate(R.layout.assistant_app_list_item, null);
				holder = new ViewHolder();
				holder.detailView = view.findViewById(R.id.detail);
				holder.name = (TextView) view.findViewById(R.id.name);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			final Drawable icon; 
			// Picks the package using the same API rule as onListChildClick. A missing icon clears
			// the image so a recycled row does not keep the previous app's icon.
			if (android.os.Build.VERSION.SDK_INT >= 22) {
				icon = AppIconHelper.getAppIcon(getContext(),mListedApps.get(position).pkgname);
			} else {
				icon = AppIconHelper.getAppIcon(getContext(), mListedApps.get(position).infos.get(0).pkgList[0]);
			}
			if (icon != null) {
				((ImageView) holder.detailView).setImageDrawable(icon);
			} else {
				((ImageView) holder.detailView).setImageDrawable(null);
			}
			
			holder.name.setText(mListedApps.get(position).name);
			
			Logger.debug(TAG, "app name: " + mListedApps.get(position).name);
			
			return view;
		}
	}	
}
