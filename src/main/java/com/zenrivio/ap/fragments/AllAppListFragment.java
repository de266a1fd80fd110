/*
 * Shows the full app privacy list with a text filter, a sort spinner and an alphabetic scroll bar,
 * built on ExpandableAppListFragment's loading and adapter handling. Typed text goes to the
 * adapter's filterData. The filter task then calls back onPreExcecute and onPostExcecute, which
 * show a wait panel and later reinstall the filtered adapter on the UI thread. Spinner picks store
 * a sort code through AppPrivacyManager and resort the list. Full-scan finishes, privacy status
 * changes and removed or kept callbacks all go through updateAllAppList, which runs updateUI on
 * the UI thread. A static loading flag is set between onLoadStart and onLoadEnd; it blocks filter
 * results and resorting during a load, and the tab host reads it.
 */
package com.zenrivio.ap.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.SectionIndexer;
import android.widget.Spinner;

import com.intel.android.log.Logger;
import com.zenrivio.AppPrivacy.cloudscan.FullScanStatistics;
import com.zenrivio.AppPrivacy.cloudscan.PrivacyScanMgr;
import com.zenrivio.AppPrivacy.sdk.AppPrivacyMgr;
import com.zenrivio.ap.data.DataFilter;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.cloudscan.mc20.PrivacyReputation;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.widget.AlphaIndexerScrollBar;

import java.util.List;
import java.util.Locale;

public final class AllAppListFragment extends ExpandableAppListFragment
		implements TextWatcher, DataFilter.FilterTaskListener,
		AppListAdapter.OnSelectChangeListener, AppPrivacyManager.APStatusListener {
	private static final String TAG = "AllAppListFragment";
	/**
	 * Static, so AppFragmentTabs can read it through isLoading() without an instance; every
	 * instance of this fragment shares the one value.
	 */
	private static boolean sIsLoading = false;
	private EditText mAppFilter;
	private AlphaIndexerScrollBar mIndexerScrollBar;
	private Spinner mSpinner;
	/**
	 * Stored sort code, not a spinner position: position 0 sets 2 (rating), position 1 sets 1
	 * (A-Z) and position 2 sets 3 (category).
	 */
	private int mAppSortType;
	private APFullScanListener mAPFullScanListener = new APFullScanListener();
	/**
	 * Spinner labels in position order; the adapter takes both its count and its item text from
	 * this array.
	 */
	private final int[] appSortTypes = { R.string.ap_sort_app_by_rating,
			R.string.ap_sort_app_by_a_z, R.string.ap_sort_app_by_category };

	/**
	 * Maps spinner positions to stored sort codes and resorts only when the code changes, so
	 * picking the current order again does nothing.
	 */
	private class spinnerItemSelectListner implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			boolean resort = false;
			// Left empty when the code did not change, which skips the analytics event below.
			String label = "";

			switch (pos) {
			case 0:
				if (mAppSortType != 2) {
					mAppSortType = 2;
					AppPrivacyManager.getInstance(getActivity())
							.saveAppSortType(2);
					resort = true;
					label = "High-Low";
				}
				break;

			case 1:
				if (mAppSortType != 1) {
					mAppSortType = 1;
					AppPrivacyManager.getInstance(getActivity())
							.saveAppSortType(1);

					resort = true;
					label = "A-Z";
				}
				break;

			case 2:
				if (mAppSortType != 3) {
					mAppSortType = 3;
					AppPrivacyManager.getInstance(getActivity())
							.saveAppSortType(3);
					resort = true;
					label = "Category";
				}
				break;

			case 3:

				if (mAppSortType != 4) {
					mAppSortType = 4;
					AppPrivacyManager.getInstance(getActivity())
							.saveAppSortType(4);
					resort = true;
				}
				break;
			}

			if (resort) {
				resortAllAppList(getActivity());
			}

			final Activity activity = getActivity();
			// Reports only a real change, and only while the fragment still has an activity to
			// take the application context from.
			if (activity != null && !TextUtils.isEmpty(label)) {
				reportEventSortingReport(activity.getApplicationContext(),
						label);
			}

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	/**
	 * Builds an "event" report that carries the sort label and sends it only if the report manager
	 * says it is available; otherwise the choice is not reported.
	 */
	private void reportEventSortingReport(Context context, String sortLabel) {
		ReportManager reportManager = new ReportManagerDelegate(context);
		if (reportManager.isAvailable()) {
			Report report = ReportBuilder.build("event");
			report.putField("event", "privacy_data_exposure_sort");
			report.putField("feature", "Privacy");
			report.putField("screen", "Privacy - Data Exposure - All");
			report.putField("category", "Data Exposure");
			report.putField("action", "Sort");
			report.putField("label", sortLabel);
			reportManager.report(report);
			Logger.debug("REPORT", "reportEventSortingReport");
		}
	}

	/**
	 * Count and item text come from appSortTypes, not from the array passed to the constructor, so
	 * the two must hold the same entries in the same order.
	 */
	private class SortTypeAdapter extends ArrayAdapter<CharSequence> {

		private Context mContext;

		public SortTypeAdapter(Context context, int textViewResourceId,
				CharSequence[] objects) {
			super(context, textViewResourceId, objects);
			mContext = context;
		}

		@Override
		public int getCount() {
			return appSortTypes.length;
		}

		@Override
		public CharSequence getItem(int position) {
			return mContext.getText(appSortTypes[position]);
		}

		@Override
		public long getItemId(int position) {
			// Every row shares id 0; the selection listener works from the position.
			return 0;
		}
	}

	public static boolean isLoading() {
		return sIsLoading;
	}

	/**
	 * Each edit registers this fragment as the filter listener again and filters on the whole
	 * current text; edits made before the adapter exists are not filtered.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		Logger.debug(TAG, "afterTextChanged");
		if (mListAdapter != null) {
			mListAdapter.regFilterListener(this);
			mListAdapter.filterData(s.toString());
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
	}

	/**
	 * createAppAdapter and onLoadStart use mAppFilter and mIndexerScrollBar without null checks,
	 * so these lookups must stay ahead of super.onViewCreated.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mAppFilter = (EditText) view.findViewById(R.id.filter_app);
		mAppFilter.addTextChangedListener(this);
		mIndexerScrollBar = (AlphaIndexerScrollBar) view
				.findViewById(R.id.indexerScrollBar);

		CharSequence spinnerItems[] = new CharSequence[appSortTypes.length];
		for (int i = 0; i < appSortTypes.length; i++) {
			spinnerItems[i] = getString(appSortTypes[i]);
		}

		mSpinner = (Spinner) view.findViewById(R.id.spinner_sort_app);
		SortTypeAdapter adapter = new SortTypeAdapter(getActivity(),
				R.layout.spinner_light_item, spinnerItems);
		adapter.setDropDownViewResource(R.layout.spinner_light_dropdown_item);
		mSpinner.setAdapter(adapter);
		mSpinner.setOnItemSelectedListener(new spinnerItemSelectListner());
		// Stays disabled until a load ends; updateSearchPanel enables it only for a non-empty
		// list.
		mSpinner.setEnabled(false);
		// Resets the stored sort to rating order (code 2) each time the view is built, then reads
		// it back so mAppSortType matches spinner position 0.
		AppPrivacyManager.getInstance(getActivity()).saveAppSortType(2);
		mAppSortType = AppPrivacyManager.getInstance(getActivity())
				.getAppSortType();

		// Paired with the unregister call in onDestroy.
		AppPrivacyManager.getInstance(getActivity()).regAPStatusListener(this);
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		AppPrivacyManager.getInstance(getActivity()).unregAPStatusListener(this);
		if (mListAdapter != null) {
			mListAdapter.unregFilterListener(this);
		}
		super.onDestroy();
	}

	@Override
	protected ExpandableAppListAdapter createAppAdapter(Activity act) {
		AllAppListAdapter adapter = new AllAppListAdapter(act);
		// Gives the new adapter any text already in the filter box, so the list starts out
		// filtered.
		adapter.setInitFilterKeywords(mAppFilter.getText().toString());
		return adapter;
	}

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		mAttrLayout = R.layout.ap_all_app_list_fragment;
	}

	@Override
	protected void onLoadStart() {
		Logger.debug(TAG, "onLoadStart ++++++++");
		// Set before super.onLoadStart, so isLoading() is already true during the superclass's
		// start work.
		setLoading(true);

		super.onLoadStart();
		mIndexerScrollBar.setEnabled(false);
		Logger.debug(TAG, "onLoadStart --------");
	}

	@Override
	protected void onLoadEnd() {
		Logger.debug(TAG, "onLoadEnd ++++++++");
		setLoading(false);

		super.onLoadEnd();
		setExpandState();
		updateSearchPanel();
		updateIndexer();
		mListAdapter.registerOnSelectChangeListener(this);
		Logger.debug(TAG, "onLoadEnd --------");
	}

	@Override
	public void onSelectChange() {
	}

	/**
	 * Undoes onWaitStart: it enables the list and scroll bar again, hides the panel and puts back
	 * the normal loading text.
	 */
	private void onWaitEnd() {
		mListPanel.setEnabled(true);
		mIndexerScrollBar.setEnabled(true);
		mLoadingPanel.setVisibility(View.GONE);
		mLoadingText.setText(R.string.ap_loading);
	}

	private void onWaitStart() {
		mListPanel.setEnabled(false);
		mIndexerScrollBar.setEnabled(false);
		mLoadingPanel.setVisibility(View.VISIBLE);
		mLoadingText.setText(R.string.ap_process_wait);
	}

	@Override
	public void onProgressUpdate() {
	}

	@Override
	public void onPostExcecute() {
		Logger.debug(TAG, "onPostExcecute");
		if (isLoading()) {
			return;
		}

		if (mListAdapter == null) {
			return;
		}

		if (mListAdapter.hasPendingFilterRequest()) {
			mListAdapter.filterData(mAppFilter.getText().toString());
			return;
		}

		final Activity act = getActivity();
		if (act != null) {
			act.runOnUiThread(new Runnable() {
				public void run() {
					// this can be called from background, so need to double
					// check
					Activity activity = getActivity();
					if (activity != null) {
						onWaitEnd();

						mListAdapter.filterFinish();
						setListAdapter(mListAdapter);

						updateIndexer();
						updateSearchPanel();
						setExpandState();
					}
				}
			});
		}
	}

	@Override
	public void onPreExcecute() {
		Logger.debug(TAG, "onPreExcecute");
		final Activity act = getActivity();
		// Shows no wait panel during a full load; onLoadEnd refreshes the list when that load
		// ends.
		if (act != null && !isLoading()) {
			act.runOnUiThread(new Runnable() {
				public void run() {
					// this can be called from background, so need to double
					// check
					Activity activity = getActivity();
					if (activity != null) {
						onWaitStart();
					}
				}
			});
		}
	}

	/**
	 * Does nothing while loading. Otherwise it resorts the adapter in place, sets it on the list
	 * again, and refreshes the spinner, scroll bar and expanded groups.
	 */
	private void resortAllAppList(final Activity act) {
		if (isLoading()) {
			return;
		}
		if (mListAdapter != null) {
			mListAdapter.resortAppList();
			setListAdapter(mListAdapter);
		}
		updateSearchPanel();
		updateIndexer();
		setExpandState();
	}

	/**
	 * The scroll bar shows only for A-Z order (code 1) on a non-empty list, and never when the
	 * default locale's language is Japanese.
	 */
	private void updateIndexer() {
		if (mAppSortType != 1
				|| mListAdapter == null
				|| mListAdapter.isEmpty()
				|| Locale.getDefault().getLanguage()
						.equalsIgnoreCase("JA")) {
			showIndexerScrollBar(false);
		} else {
			showIndexerScrollBar(true);
		}
	}

	private void updateSearchPanel() {
		if (isLoading() || mListAdapter == null || mListAdapter.isEmpty()) {
			mSpinner.setEnabled(false);
		} else {
			mSpinner.setEnabled(true);
		}
	}

	/**
	 * When shown, binds the bar to the list's current adapter cast to SectionIndexer; an adapter
	 * that does not implement it throws ClassCastException.
	 */
	private void showIndexerScrollBar(boolean show) {
		if (mIndexerScrollBar != null) {
			mIndexerScrollBar.setVisibility(show ? View.VISIBLE : View.GONE);
			if (show) {
				ExpandableListView listView = getExpandableListView();
				if (listView != null) {

					mIndexerScrollBar.setEnabled(true);
					mIndexerScrollBar.setListView(listView,
							(SectionIndexer) listView
									.getExpandableListAdapter());

				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered under scanner id 1 here and removed in onPause, so the fragment only gets
		// full-scan results while it is resumed.
		AppPrivacyMgr.getInstance(getActivity()).registerFullScanListener(
				1, mAPFullScanListener);
	}

	/**
	 * Only onFinish acts; it refreshes the list once a full scan completes.
	 */
	private class APFullScanListener implements PrivacyScanMgr.PrivacyFullScanListener {

		@Override
		public void onStart() {

		}

		@Override
		public void onFinish(int scannerId, FullScanStatistics stats) {
			updateAllAppList();
		}

		@Override
		public void onReputationReceived(PrivacyReputation p, int curPos,
				int total) {
		}

	}

	/**
	 * Shared refresh path for scan finish, status changes, and removed or kept privacy callbacks.
	 */
	private void updateAllAppList() {

		final Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// this can be called from background, so need to double
					// check
					Activity activity = getActivity();
					if (activity != null) {
						updateUI();
					}
				}
			});
		}
	}

	@Override
	public void onAPStatusChanged(int status) {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		// Refreshes only when bit 0x20 of the status is set and no scan is running; for example,
		// status 0x21 during a scan is ignored.
		if (!AppPrivacyManager.getInstance(activity).isScanRunning()
				&& (status & 0x20) != 0) {
			Logger.debug(TAG, "onAPStatusChanged : AppPrivacyChange");
			updateAllAppList();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		AppPrivacyMgr.getInstance(getActivity()).unregisterFullScanListener(
				1, mAPFullScanListener);
	}

	@Override
	public void onDetach() {
		Logger.debug(TAG, "onDetach()");
		if (mListAdapter != null) {
			// Lets the adapter release its resources before the fragment leaves its activity.
			mListAdapter.recycle();
		}
		super.onDetach();
	}

	private static void setLoading(boolean isLoading) {
		sIsLoading = isLoading;
	}

	@Override
	public void onAppPrivacyRemoved(List<String> removedPackageName) {
		Logger.debug(TAG, "onAppPrivacyRemoved");
		updateAllAppList();
	}

	@Override
	public void onAppPrivacyKept(List<String> ignoredPackageName) {
		Logger.debug(TAG, "onAppPrivacyKept");		
		updateAllAppList();
	}

	/**
	 * Expands each group whose expand flag is set and never collapses any, skipping null groups;
	 * needs a non-null mListAdapter.
	 */
	private void setExpandState() {
		int count = mListAdapter.getGroupCount();
		for (int groupPos = 0; groupPos < count; groupPos++) {
			ExpandableAppListAdapter.Group group = mListAdapter
					.getGroup(groupPos);
			if (group == null) {
				continue;
			}
			if (group.expand) {
				mListPanel.expandGroup(groupPos);
			}
		}
	}
}
