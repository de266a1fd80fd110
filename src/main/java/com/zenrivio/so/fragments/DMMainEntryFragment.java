/*
 * Shows a feature entry whose summary gives the total bytes used by apps from the start of the
 * current billing period through today, with the share of a configured plan limit when one is set.
 * onViewCreated registers for changes in the "dm.cfg" storage and in data usage, then computes the
 * summary once. Either callback later recomputes it through updateDesc. onDestroy removes both
 * registrations. Taps do nothing while a batch optimization is running.
 */
package com.zenrivio.so.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.zenrivio.data.manager.MobileDataMgr;
import com.zenrivio.data.sdk.DataUsageChangeListener;
import com.zenrivio.data.sdk.DmUtils;
import com.zenrivio.data.storage.DMConfigSettings;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.resources.R;
import com.zenrivio.so.main.BatchOptimizeMgr;

public class DMMainEntryFragment extends FeatureFragment
		implements Storage.Listener, DataUsageChangeListener {

	private static final String TAG = "DMMainEntryFragment";
	private Context mContext = null;
	private TextView mSummary = null;
	/**
	 * Kept so onDestroy can unregister the same instance it registered with; null before
	 * onViewCreated and after onDestroy.
	 */
	private Storage mDMStorage;

	@Override
	public boolean isFeatureVisible() {
		boolean isAvailable = MobileDataMgr.getInstance(mContext).isFeatureAvailable();
		Logger.d(TAG,"isFeatureAvailable: " + isAvailable);
		// The entry is visible only when both the parent's enable flag and the data manager's
		// availability check are true.
		return super.isFeatureEnable() && isAvailable;
	}

	/**
	 * Update description text: posts to the worker thread, which then updates the summary on the UI thread
	 */
	private void updateDesc() {
		// Returns early when the fragment is detached, and checks again inside the worker task
		// because the fragment can detach before that task runs.
		if (getActivity() == null) return;

		AsyncExecutor.getWorkerHandler().post(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// get billing period
							int type = DMConfigSettings.getInt(mContext, "start_day", 1);
							String startDate = DmUtils.dateFormatChange(DmUtils.getBillDate(type));
							String endDate = DmUtils.dateFormatChange(DmUtils.getCurrentDay());
							long []appUsage = MobileDataMgr.getInstance(mContext)
									.getAppsTotalUsage(startDate, endDate);

							long accuUsage = 0;
							// With no usage data, the summary keeps whatever it showed before.
							if (appUsage == null) {
								return;
							}
							for (int i = 0; i < appUsage.length; i ++) {
								accuUsage += appUsage[i];
							}
							String dataUsage = null;
							// A total of zero also leaves the summary text as it was.
							if (accuUsage > 0) {
								// check if plan data limit is set
								if (DMConfigSettings.isDataLimitSet(mContext)) {
									long planLimit = DMConfigSettings.getLong(mContext, "monthly_bandwidth", -1);
									if (planLimit > 0) {
										dataUsage = DmUtils.formatData(mContext,
												accuUsage,
												accuUsage * 1.0f / planLimit);
										// Slashes in the formatted text become hyphens before it
										// is placed into the total-usage string.
										dataUsage = dataUsage.replace("/", "-");
									} else {
										dataUsage = DmUtils.formatData(mContext, accuUsage);
									}
								} else {
									dataUsage = DmUtils.formatData(mContext, accuUsage);
								}
								mSummary.setText(mContext.getString(R.string.dm_total_usage, dataUsage));
								mSummary.setVisibility(View.VISIBLE);
							}
						}
					});
				}
			}
		});
	}
	
	@Override
	public void onDataUsageChanged(String appType, long bytes) {
		// The app type and byte count are ignored; any change triggers a full recompute over the
		// billing period.
		updateDesc();
	}

	@Override
	public void onDestroy() {
		if (mDMStorage != null) {
			mDMStorage.unregisterOnStorageChangeListener(this);
			mDMStorage = null;
		}
		MobileDataMgr.getInstance(mContext).unregisterDataUsageChangeListener(this);
		super.onDestroy();
	}
	
	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		mAttrLayout = R.layout.so_dm_entry;
		mContext = context.getApplicationContext();
		mAttrFeature = context.getString(R.string.feature_dm);
		mAttrDisabledIcon = R.drawable.dm_entry_icon_disabled;
		mAttrTitle = context.getString(R.string.dm_title);
		mAttrIcon = R.drawable.dm_entry_icon;
	}
	
	@Override
	public void onStorageChanged(Storage storage, String key) {
		// Only a change to "monthly_bandwidth" while a limit is set triggers a refresh.
		if (storage == null || TextUtils.isEmpty(key)) return;
		
		if ("monthly_bandwidth".equalsIgnoreCase(key)) {
			if (DMConfigSettings.isDataLimitSet(mContext)) {
				updateDesc();
			}
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		finsById(view);
		// mSummary must be looked up before this line and before updateDesc, because both write to
		// it.
		mSummary.setVisibility(View.VISIBLE);
		mDMStorage = new StorageManager(mContext).getStorage("dm.cfg");
		mDMStorage.registerOnStorageChangeListener(this);
		MobileDataMgr.getInstance(mContext).registerDataUsageChangeListener(this);
		updateDesc();
	}

	private void finsById(View view) {
		mSummary = (TextView) view.findViewById(R.id.summary);
	}

	@Override
	public boolean takeAction() {
		// While a batch optimization is in progress, returns false without calling the parent
		// action.
		return !BatchOptimizeMgr.getInstance(getActivity()).isOptimizeInProgress()
				? super.takeAction()
				: false;
	}

}
