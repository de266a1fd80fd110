/*
 * Shows the call-blocking black list by plugging a BlackListAdapter, a layout and the BlackList
 * firewall service into the shared list fragment base, which supplies the data. When the view is
 * created, it either shows a toast that a wipe is in progress or sets up the list. Setting up the
 * list means setting the empty-list text and page title and filing a screen-view report. The
 * report is sent only when the report manager says reporting is available.
 */
package com.zenrivio.csf.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.intel.android.log.Logger;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.csf.CSFComponent;
import com.zenrivio.csf.frame.BWItem;
import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.StateManager;

public final class BlackListFragment extends AbsBWListFragment {
	/**
	 * Builds a "screen" report for the no-list call-blocking screen and hands it to the report
	 * manager. It returns early, sending and logging nothing, when reporting is unavailable.
	 */
	private void reportScreenPrivacyNoListReport(final Context context) {
		final ReportManager rm = new ReportManagerDelegate(getActivity()
				.getApplicationContext());
		if (!rm.isAvailable()) {
			return;
		}
		final Report report = ReportBuilder.build("screen");
		report.putField("screen",
				"Privacy - Call Blocking - No");
		report.putField("feature", "Privacy");
		report.putField("userInitiated", "true");
		rm.report(report);
		Logger.log("REPORT", "reportScreenPrivacyNoListReport");
	}

	protected ArrayListAdapter<BWItem> createAdapter() {
		return new BlackListAdapter(getActivity());
	}

	protected int getContentViewResourceId() {
		return R.layout.csf_list_with_blacklist;
	}

	protected int getModelId() {
		// The model id is the hash of a fixed string, so the same id comes back on every run.
		return "com.zenrivio.csf.fragments.BlackListFragment".hashCode();
	}

	@Override
	public String[] getPermissions() {
		return CSFComponent.getPermissions(getActivity());
	}

	
	/**
	 * Tells the base class which firewall list this screen loads and shows.
	 */
	protected FirewallFrame.Service getProviderService() {
		return FirewallFrame.Service.BlackList;
	}

	@Override
	public String getTrigger() {
		 
			return "Block Calls";
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// While a wipe is in progress, the empty-view text, page title and report are all skipped
		// and only the toast appears.
		if(StateManager.getInstance(getActivity()).isWipeInProgress()){
			ToastUtils.makeText(getActivity(),
					R.string.csf_disable_white_black_wipe_in_progress,
					Toast.LENGTH_SHORT).show();
		}else{
			setEmptyViewText(getString(R.string.csf_black_list_is_empty));
			TextView emptyView = (TextView) getView().findViewById(
					android.R.id.empty);
			getListView().setEmptyView(emptyView);

			final View pageTitle = getView().findViewById(R.id.pageTitle);
			// The layout may have no pageTitle view, or a non-text view under that id, so the
			// title is set only when a TextView is found.
			if (pageTitle != null && pageTitle instanceof TextView) {
				((TextView) pageTitle).setText(R.string.csf_black_list);
			}
			// report
			Context context = null ;

			if (getActivity() != null)
				context = getActivity().getApplicationContext();
			if( context != null){
				reportScreenPrivacyNoListReport(context);
			}
		}
	}

	/**
	 * Rows use the csf_bw_item layout and are filled by the base adapter's bindItemContent.
	 */
	protected class BlackListAdapter extends BWListAdapter {

		public BlackListAdapter(final Context context) {
			super(context);
		}

		protected void bindView(final int location, final View view) {
			// location indexes the base adapter's mDataArray directly, and each element is cast to
			// BWItem.
			bindItemContent(view, (BWItem) mDataArray[location]);
		}

		protected int getItemViewId() {
			return R.layout.csf_bw_item;
		}
	}
}
