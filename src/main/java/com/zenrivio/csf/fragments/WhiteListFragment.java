/*
 * Shows the firewall whitelist entries as a list and lets the user choose whether contacts count
 * as whitelisted. That choice is a boolean kept in the csf.settings preferences under
 * CSF_WHITELIST_INCLUDE_CONTACTS. onViewCreated restores the checkbox from the preference and
 * registers the fragment as its click listener, and each click writes the checkbox state back
 * through onIncludeContactsChanged. While a wipe is in progress, the checkbox is disabled, a toast
 * is shown, and the rest of the view setup and the screen report are skipped.
 */
package com.zenrivio.csf.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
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

public final class WhiteListFragment extends AbsBWListFragment implements
		View.OnClickListener {
	protected class WhiteListAdapter extends AbsBWListFragment.BWListAdapter {
		public WhiteListAdapter(Context context) {
			super(context);
		}

		@Override
		protected void bindView(int position, View view) {

			// The cast requires every element of mDataArray to be a BWItem.
			BWItem item = (BWItem) mDataArray[position];
			bindItemContent(view, item);
		}

		@Override
		protected int getItemViewId() {
			return R.layout.csf_bw_item;
		}
	}

	Boolean getIncludeContacts() {
		Activity Act = getActivity();
		SharedPreferences mSharedPreference = Act.getSharedPreferences(
				"csf.settings", 0);
		// The initial value is overwritten. A missing preference reads as false, so contacts stay
		// off until the user checks the box.
		boolean checked = Boolean.valueOf(false);
		checked = mSharedPreference.getBoolean("CSF_WHITELIST_INCLUDE_CONTACTS",
				false);
		return checked;
	}

	private void reportScreenPrivacyYesListReport(Context context) {
		ReportManager reportManager = new ReportManagerDelegate(getActivity()
				.getApplicationContext());
		// Nothing is sent when the report manager is unavailable; the report marks the screen as
		// user-initiated.
		if (reportManager.isAvailable()) {
			Report report = ReportBuilder.build("screen");
			report.putField("screen", "Privacy - Call Blocking - Yes");
			report.putField("feature", "Privacy");
			report.putField("userInitiated", "true");
			reportManager.report(report);
			Logger.d("REPORT", "reportScreenPrivacyYesListReport");
		}
	}

	@Override
	protected AbsListModelFragment.ArrayListAdapter<BWItem> createAdapter() {
		return new WhiteListAdapter(getActivity());
	}

	@Override
	protected int getContentViewResourceId() {
		Logger.d("WhiteListFragment", "getContentViewResourceId () ========");
		return R.layout.csf_list_with_whitelist;
	}

	@Override
	protected int getModelId() {
		// String.hashCode is fixed by the Java specification, so this id is the same on every run.
		return "com.zenrivio.csf.fragments.WhiteListFragment".hashCode();
	}

	@Override
	public String[] getPermissions() {
		return CSFComponent.getPermissions(getActivity());
	}

	@Override
	protected FirewallFrame.Service getProviderService() {
		return FirewallFrame.Service.WhiteList;
	}

	@Override
	public String getTrigger() {
		return "Block Calls";
	}

	@Override
	public void onClick(View view) {
		// The parent handles its own clicks first; only the include-contacts checkbox is handled
		// here.
		super.onClick(view);
		if (R.id.csf_include_contacts == view.getId()) {
			onIncludeContactsChanged();
		}
	}

	void onIncludeContactsChanged() {
		// Load SharedPreference
		Activity activity = getActivity();
		SharedPreferences sharedPref = activity.getSharedPreferences(
				"csf.settings", 0);
		SharedPreferences.Editor editor = sharedPref.edit();
		// If the checkbox is absent, false is stored. The value is read after the click, so it is
		// the checkbox's new state.
		boolean checked = false;

		CheckBox checkBox = (CheckBox) getView().findViewById(
				R.id.csf_include_contacts);
		if (null != checkBox) {
			checked = checkBox.isChecked();
		}
		// update preference
		editor.putBoolean("CSF_WHITELIST_INCLUDE_CONTACTS", checked);
		// commit writes synchronously on the calling thread and returns once the value is stored.
		editor.commit();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Logger.d("WhiteListFragment", "onViewCreated ++++++++");
		if (StateManager.getInstance(
				getActivity().getApplicationContext()).isWipeInProgress()) {
			getView().findViewById(R.id.csf_include_contacts).setEnabled(false);
			ToastUtils.makeText(
					getActivity().getApplicationContext(),
					R.string.csf_disable_white_black_wipe_in_progress,
					Toast.LENGTH_SHORT).show();
		} else {
			setEmptyViewText(getString(R.string.csf_white_list_is_empty));
			TextView emptyView = (TextView) getView().findViewById(
					android.R.id.empty); // id="@android:id/empty"
			// Makes the list show the empty-text view whenever the adapter has no items.
			getListView().setEmptyView(emptyView);

			CheckBox checkBox = (CheckBox) getView().findViewById(
					R.id.csf_include_contacts);
			if (null != checkBox) {
				checkBox.setChecked(getIncludeContacts());
				checkBox.setEnabled(true);
				checkBox.setOnClickListener(this);
			}

			View pageTitle = getView().findViewById(R.id.pageTitle);
			if (null != pageTitle && pageTitle instanceof TextView) {
				TextView title = (TextView) pageTitle;
				title.setText(R.string.csf_white_list);
			}
			Logger.d("WhiteListFragment", "onViewCreated --------");
			// getActivity() can return null once the fragment is detached, so the report is sent
			// only while an activity is attached.
			Context appContext = getActivity() == null ? null : getActivity()
					.getApplicationContext();
			if (appContext != null) {
				reportScreenPrivacyYesListReport(appContext);
			}
		}
	}
}
