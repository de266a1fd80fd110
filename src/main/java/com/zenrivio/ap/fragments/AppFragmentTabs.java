/*
 * Builds a two-tab host for the risky-app and all-app lists. It opens on the risky tab when any
 * risky app exists and on the all tab otherwise. Each tab entered, at start or by a real switch,
 * sends a screen analytics report. While resumed with the feature enabled, status changes with bit
 * 2 set update the risky tab's title with the current risky count. Inflated child fragments that
 * are list observables get the parent fragment as their observer, and the tabs' loading state
 * comes from the list fragments' static flags.
 */
package com.zenrivio.ap.fragments;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.fragment.toolkit.TabFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;

import java.util.List;

public class AppFragmentTabs extends TabFragment implements
		TabHost.OnTabChangeListener, AppPrivacyManager.APStatusListener {
	private static final String RISKY_APP_TAB_TAG = "RiskyAppTab";
	private static final String ALL_APP_TAB_TAG = "AllAppTab";
	/**
	 * The ids also index mTabs, so onCreateTabsArray must keep this order.
	 */
	public static final int RISKY_APP_TAB_ID = 0;
	public static final int ALL_APP_TAB_ID = 1;

	/**
	 * Takes the application context from getActivity(), so it needs an attached activity.
	 */
	private void reportScreenPrivacyAlertListReport(Context context) {
		ReportManager reportManager = new ReportManagerDelegate(getActivity()
				.getApplicationContext());
		if (reportManager.isAvailable()) {
			Report report = ReportBuilder.build("screen");
			report.putField("screen",
					"Privacy - Data Exposure - Alerts");
			report.putField("feature", "Privacy");
			report.putField("userInitiated", "true");
			reportManager.report(report);
			Logger.debug("REPORT", "reportScreenPrivacyAlertListReport");
		}
	}

	private void reportScreenPrivacyAllListReport(Context context) {
		ReportManager reportManager = new ReportManagerDelegate(getActivity()
				.getApplicationContext());
		if (reportManager.isAvailable()) {
			Report report = ReportBuilder.build("screen");
			report.putField("screen",
					"Privacy - Data Exposure - All");
			report.putField("feature", "Privacy");
			report.putField("userInitiated", "true");
			reportManager.report(report);
			Logger.debug("REPORT", "reportScreenPrivacyAllListReport");
		}
	}

	@Override
	protected void onCreateTabsArray() {
		super.onCreateTabsArray();
		mTabs = new TabAttr[] {
				new TabAttr(RISKY_APP_TAB_ID, RISKY_APP_TAB_TAG,
						R.string.ap_tab_risky_app, R.id.tab_risky_app),
				new TabAttr(ALL_APP_TAB_ID, ALL_APP_TAB_TAG,
						R.string.ap_tab_all_app, R.id.tab_all_app), };
	}

	@Override
	protected void onFragmentInfalted(FragmentHolder fragment) {
		super.onFragmentInfalted(fragment);

		// Wires the child list to the parent only when the parent is an observer and the child is
		// observable; otherwise nothing is linked.
		FragmentHolder holder = getParentFragmentEx();
		if (holder != null
				&& (holder.get() instanceof ListChangeObservable.OnListChangeObserver)
				&& fragment != null
				&& (fragment.get() instanceof ListChangeObservable)) {
			ListChangeObservable observable = (ListChangeObservable) fragment
					.get();
			observable.setOnListChangeObserver((ListChangeObservable.OnListChangeObserver) holder
					.get());
		}

	}

	@Override
	protected void onInitCurrentTab(Context context) {
		super.onInitCurrentTab(context);
		int defSelectIndex;
		// A risky count above 0, for example 3, selects index 0 (the risky tab); a count of 0
		// selects the all tab. Either way, the opening screen is reported.
		if (AppPrivacyManager.getInstance(context).getRiskyAppCount() > 0) {
			defSelectIndex = RISKY_APP_TAB_ID;
			reportScreenPrivacyAlertListReport(context);
		} else {
			defSelectIndex = ALL_APP_TAB_ID;
			reportScreenPrivacyAllListReport(context);
		}
		mCurrentTab = mTabs[defSelectIndex].mTag;
	}

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		mAttrLayout = R.layout.ap_app_fragment_tabs;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (AppPrivacyManager.isAPEnable(getActivity())) {
			AppPrivacyManager.getInstance(getActivity()).regAPStatusListener(
					this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		AppPrivacyManager.getInstance(getActivity()).unregAPStatusListener(this);
	}

	/**
	 * Compares with the tab held before super switches it, so selecting the current tab again
	 * reports nothing.
	 */
	@Override
	public void onTabChanged(String tabId) {
		String previousTabId = mCurrentTab;
		super.onTabChanged(tabId);

		if (!previousTabId.equals(mCurrentTab)) {
			if (RISKY_APP_TAB_TAG.equals(mCurrentTab)) {
				reportScreenPrivacyAlertListReport(getContext());
			} else if (ALL_APP_TAB_TAG.equals(mCurrentTab)) {
				reportScreenPrivacyAllListReport(getContext());
			}
		}
	}

	/**
	 * Any tag other than the all-app tag maps to the risky id.
	 */
	public int getCurTabId() {
		return mCurrentTab.equals(ALL_APP_TAB_TAG) ? ALL_APP_TAB_ID
				: RISKY_APP_TAB_ID;
	}

	/**
	 * Returns false for a tag that matches neither list.
	 */
	public boolean isCurTabLoading() {
		return mCurrentTab.equals(RISKY_APP_TAB_TAG) ? RiskyAppListFragment
				.isLoading() : mCurrentTab.equals(ALL_APP_TAB_TAG) ? AllAppListFragment
				.isLoading() : false;
	}

	/**
	 * Inflates the risky tab's indicator on first use, then sets its title to the tab label with
	 * the count in parentheses, so a count of 3 adds " (3)". It needs getView() to be non-null.
	 */
	private void updateTabTitle() {
		final Activity activity = getActivity();
		if (activity != null) {
			for (TabAttr tab : mTabs) {
				if (tab.mId == RISKY_APP_TAB_ID) {
					if (tab.mIndicator == null) {
						LayoutInflater inflater = (LayoutInflater) activity
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						tab.mIndicator = inflater.inflate(
								getTabIndicator(),
								(ViewGroup) getView().findViewById(
										android.R.id.tabs), false);
					}
					tab.mTitle = (TextView) tab.mIndicator
							.findViewById(R.id.title);
					int badNum = AppPrivacyManager.getInstance(activity)
							.getRiskyAppCount();
					tab.mTitle.setText(activity.getString(tab.mTitleId) + " ("
							+ badNum + ")");
				}
			}
		}
	}

	public int getTabSize() {
		return mTabs.length;
	}

	@Override
	public void onAPStatusChanged(int status) {
		// Acts only when bit 2 of the status is set, and posts the change to the UI thread because
		// it updates views.
		if ((status & 2) != 0) {
			final Activity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						updateTabTitle();
					}
				});
			}
		}
	}

	/**
	 * No action; only onAPStatusChanged changes the tab title.
	 */
	@Override
	public void onAppPrivacyRemoved(List<String> removedPackageName) {
	}

	@Override
	public void onAppPrivacyKept(List<String> keptPackageName) {
	}
}
