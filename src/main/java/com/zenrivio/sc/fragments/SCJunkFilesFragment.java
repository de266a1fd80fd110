/*
 * Junk-files tab of the storage screen, built on SCFileScanBaseFragment with the junk categories
 * from SCUtils and the "jfs" file service. When the base shows the empty panel, an
 * EmptyPanelUpdater starts. It observes the size service manager and its "jfs" and "app" services,
 * and redraws the empty view on the UI thread after each change. Hiding the panel stops the
 * updater and removes every observer it registered. Screen views and clean actions are sent
 * through the reporting classes.
 */
package com.zenrivio.sc.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.intel.android.concurrent.UiThreadUtils;
import com.zenrivio.cleaner.storage.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.sc.SCManager;
import com.zenrivio.sc.fileinfo.AllFilesInfoService;
import com.zenrivio.sc.fileinfo.AppFileInfoService;
import com.zenrivio.sc.fileinfo.FileInfoServiceManager;
import com.zenrivio.sc.utils.SCUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SCJunkFilesFragment extends SCFileScanBaseFragment {

	@Override
	protected void initCategory() {
		// Copies each junk category name, in array order, into the base class's mCategory.
		String[] categories = SCUtils.CATEGORIES_JUNK_FILE;

		for (String c : categories) {
			mCategory.add(c);
		}
		mSpaceIndicatorName = getString(R.string.sc_space_indicator_tab_name_junk_files);
	}

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		// Set after super so that this name takes effect; it matches the "jfs" key that
		// refreshEmptyView uses to fetch the same service.
		mFileServiceName = "jfs";
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (getActivity() != null) {
			ReportBuilder.reportScreen(getActivity().getApplicationContext(), "Performance - Storage - Junk Files", "Performance", null, Boolean.TRUE, null);
		}
	}

	@Override
	protected void onShowEmptyPanel(View contentView) {
		super.onShowEmptyPanel(contentView);
		FragmentActivity activity = getActivity();
		if (activity != null) {
			ReportBuilder.reportScreen(getActivity().getApplicationContext(), "Performance - Storage - No Junk", "Performance", null, Boolean.TRUE, Boolean.TRUE);
			// Creates the updater only once, so repeated shows neither register another set of
			// observers nor restart it. With no activity, nothing is reported or started.
			if(mEmptyPanelUpdater == null){
				mEmptyPanelUpdater = new EmptyPanelUpdater(activity, contentView);
				mEmptyPanelUpdater.start();
			}
		}
	}

	@Override
	protected void onHideEmptyPanel(View contentView) {
		// Stopping before dropping the reference removes its observers, so a hidden panel gets no
		// more refreshes.
		if(mEmptyPanelUpdater != null){
			mEmptyPanelUpdater.stop();
			mEmptyPanelUpdater = null;
		}
	}

	private EmptyPanelUpdater mEmptyPanelUpdater;
	/**
	 * Keeps the empty view current while it is shown. mStarted gates both registration and
	 * refreshes, and the two service fields track which services are being observed.
	 */
	private class EmptyPanelUpdater implements Observer{
		
		private View mEmptyView;
		private boolean mStarted;
		private Context mContext;
		private AllFilesInfoService mAllFilesInfoService;
		private AppFileInfoService mAppFileInfoService;
		
		private EmptyPanelUpdater(Context context, View emptyView){
			mContext = context;
			mEmptyView = emptyView;
		}
		
		private void setAllFilesInfoService(AllFilesInfoService allFilesInfoService){
			// Moves the registration only when the instance changes, so calling this on every
			// refresh neither registers twice nor leaves an old service observed.
			if(mAllFilesInfoService != allFilesInfoService){
				if(mAllFilesInfoService != null){
					mAllFilesInfoService.deleteObserver(this);
				}
				mAllFilesInfoService = allFilesInfoService;
				if(mAllFilesInfoService != null){
					mAllFilesInfoService.addObserver(this);
				}
			}
		}
		
		private void setAppFileInfoService(AppFileInfoService appFileInfoService){
			// Same swap rule as setAllFilesInfoService, applied to the "app" service.
			if(mAppFileInfoService != appFileInfoService){
				if(mAppFileInfoService != null){
					mAppFileInfoService.deleteObserver(this);
				}
				mAppFileInfoService = appFileInfoService;
				if(mAppFileInfoService != null){
					mAppFileInfoService.addObserver(this);
				}
			}
		}
		
		private void start(){
			if(!mStarted){
				mStarted = true;
				SCManager scManager = SCManager.getInstance(mContext);
				FileInfoServiceManager fileInfoServiceManager = scManager.getManualMCManager().getSizeServiceManager();
				// Observes the manager itself; the two services are subscribed by the first
				// refreshEmptyView.
				fileInfoServiceManager.addObserver(this);
				refreshEmptyView(mEmptyView);
			}
		}
		
		private void stop(){
			if(mStarted){
				// Cleared first so that refreshes already posted by update skip the redraw.
				mStarted = false;
				
				SCManager scManager = SCManager.getInstance(mContext);
				FileInfoServiceManager fileInfoServiceManager = scManager.getManualMCManager().getSizeServiceManager();
				fileInfoServiceManager.deleteObserver(this);
				if(mAllFilesInfoService != null){
					mAllFilesInfoService.deleteObserver(this);
					mAllFilesInfoService = null;
				}
				
				if(mAppFileInfoService != null){
					mAppFileInfoService.deleteObserver(this);
					mAppFileInfoService = null;
				}
			}
		}

		@Override
		public void update(Observable o, Object data) {
			// Observers may be notified off the UI thread, so the redraw is posted there and
			// dropped if stop ran in between.
			UiThreadUtils.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (mStarted) {
						refreshEmptyView(mEmptyView);
					}
				}
			});
		}
		
		private void refreshEmptyView(View contentView) {
			// Without an attached activity, nothing is looked up or redrawn.
			if (SCJunkFilesFragment.this.getActivity() != null) {

				Context context = SCJunkFilesFragment.this.getActivity().getApplicationContext();
				SCManager scManager = SCManager.getInstance(context);
				FileInfoServiceManager fileInfoServiceManager = scManager.getManualMCManager().getSizeServiceManager();
				AllFilesInfoService allFilesInfoService = null;
				AppFileInfoService appFileInfoService = null;
				// The services are looked up on every refresh, so if the manager hands out new
				// instances, the observers follow them.
				if(fileInfoServiceManager != null){
					allFilesInfoService = (AllFilesInfoService)fileInfoServiceManager.getSizeService("jfs");
					appFileInfoService = (AppFileInfoService)fileInfoServiceManager.getSizeService("app");
					setAllFilesInfoService(allFilesInfoService);
					setAppFileInfoService(appFileInfoService);
				}
				
				long totalSize = SCUtils.getStorageUsage(context).mTotalSize;
				
				long userDataSize = 0;
				
				if(allFilesInfoService != null){
					for(String category : SCUtils.CATEGORIES_USER_DATA){
						userDataSize += allFilesInfoService.getTotalSize(category);
					}
				}
				
				if(appFileInfoService != null){
					appFileInfoService.getTotalSize();
				}

				// Shows the no-files-to-delete text, filled in with this tab's indicator name.
				setEmptyView(context, contentView, R.string.sc_space_indicator_no_files_to_delete , mSpaceIndicatorName);
			}
		}
	}
	
	@Override
	void sendEventReport(HashMap<String, List<Report.FileInfo>> fileInfo) {
		if (getActivity() != null) {
			Context context = getActivity().getApplicationContext();
			ReportManager reportManager = new ReportManagerDelegate(context);
			if (reportManager.isAvailable()) {
				final com.zenrivio.report.Report report = com.zenrivio.report.builder.ReportBuilder.build("event");
				report.putField("event", "performance_storage_clean");
				report.putField("category", "Storage");
				report.putField("action", getReportAction(fileInfo));
				report.putField("feature", "Performance");
				report.putField("screen", "Performance - Storage - Junk Files");
				report.putField("interactive", String.valueOf(true));
				report.putField("desired", String.valueOf(true));
				report.putField("userInitiated", String.valueOf(true));

				reportManager.report(report);
			}

		}
	}

	/**
	 * Builds a space-separated label, in fixed order, from the keys present. Example: keys
	 * "ext.apk" and "ext.appcache" give "Cache Obsolete-APK". Null, an empty map, or none of the
	 * three keys gives "".
	 */
	private String getReportAction(HashMap<String, List<Report.FileInfo>> fileInfo) {
		String actionStr = "";
		if (fileInfo != null && fileInfo.size() > 0) {
			StringBuffer sb = new StringBuffer();
			if (fileInfo.containsKey("ext.appcache")) {
				sb.append("Cache ");
			}
			
			if (fileInfo.containsKey("ext.thumbnail")) {
				sb.append("Thumbnails ");
			}
			
			if (fileInfo.containsKey("ext.apk")) {
				sb.append("Obsolete-APK ");
			}
			actionStr = sb.toString().trim();
		}
		
		return actionStr;
	}

}
