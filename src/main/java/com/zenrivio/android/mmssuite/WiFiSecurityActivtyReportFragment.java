/*
 * Security report tile that shows the Wi-Fi protection title and a summary of detected issues and
 * protected traffic. A refresh is triggered on resume and when the protection preference key
 * changes. Each trigger goes through onDataUpdated, which runs refreshFragment on the UI thread
 * only while an activity is attached and the tile is enabled.
 */
package com.zenrivio.android.mmssuite;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.fragment.toolkit.SecurityReportEntryFragment;
import com.zenrivio.resources.R;
import com.zenrivio.wifiprotection.TrafficCounter;
import com.zenrivio.wsstorage.StateManager;

public class WiFiSecurityActivtyReportFragment extends SecurityReportEntryFragment
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	private final String TAG = WiFiSecurityActivtyReportFragment.class.getSimpleName();
	/**
	 * Handler from AsyncExecutor.getWorkerHandler; onResume posts its update check here instead of
	 * refreshing inline.
	 */
	private final Handler mWorkerHandler = AsyncExecutor.getWorkerHandler();

	/**
	 * Same value as WiFiSettings.KEY_PROTECTION; only changes to this key trigger a refresh.
	 */
	public static final String KEY_PROTECTION = "WiFiprotection";

	/**
	 * One reusable runnable, so every update posts the same refresh to the UI thread.
	 */
	protected final Runnable mRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			refreshFragment();
		}
	};

	private void refreshFragment() {
		Activity activity = getActivity();
		if (activity != null) {
			setTitle(Html.fromHtml(activity
					.getString(R.string.mms_wifi_main_title)));

			long issueDetected = StateManager
					.getInstance(activity).getIssueDetected();
			long protectedBytes = TrafficCounter.getInstance()
					.ProtectedTraffic();
			String protectedTraffic = TrafficCounter.getInstance()
					.getProtectedTraffic();
			boolean isSummaryPrepared = false;
			String byteSummary = null;
			String wiFiIssueSummary = null;
			Spanned finalSummary = null;

			// Same summary rules as WiFiDialogEntryFragment.onResume. A traffic line appears when
			// at least 1 byte is protected, and a singular or plural issue line appears for 1 or
			// more issues. Both are joined by a line break when present, and the summary is not
			// changed when both counts are 0.
			if (protectedBytes >= 1) {
				byteSummary = activity.getString(
						R.string.mms_wifi_protectedByte, protectedTraffic);
			}

			if (issueDetected > 1) {
				wiFiIssueSummary = activity.getString(
						R.string.mms_wifi_substring_plural, issueDetected);
			} else if (issueDetected == 1) {
				wiFiIssueSummary = activity.getString(
						R.string.mms_wifi_substring_singular, issueDetected);
			}

			if (issueDetected >= 1 && protectedBytes >= 1) {
				finalSummary = Html
						.fromHtml(String
								.format("<font color=\"#%06X\">%s<br/>%s</font>",
										(0x00FFFFFF & activity
												.getResources()
												.getColor(
														R.color.renewal_green)),
										wiFiIssueSummary, byteSummary));
				isSummaryPrepared = true;
			} else if (protectedBytes >= 1) {
				finalSummary = Html.fromHtml(String.format(
						"<font color=\"#%06X\">%s</font>",
						(0x00FFFFFF & activity.getResources().getColor(
								R.color.renewal_green)), byteSummary));
				isSummaryPrepared = true;
			} else if (issueDetected >= 1) {
				finalSummary = Html.fromHtml(String.format(
						"<font color=\"#%06X\">%s</font>",
						(0x00FFFFFF & activity.getResources().getColor(
								R.color.renewal_green)), wiFiIssueSummary));
				isSummaryPrepared = true;
			}

			if (isSummaryPrepared) {
				setSummary(finalSummary);
			}
		}
	}

	protected void onDataUpdated() {
		Activity activity = getActivity();
		// The activity and enabled state are both checked here, because this runs from the worker
		// handler after onResume and the fragment may have detached by then.
		if (activity != null && this.isEnabled()) {
			activity.runOnUiThread(mRefreshRunnable);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mWorkerHandler.post(new Runnable() {
			@Override
			public void run() {
				onDataUpdated();
			}
		});
		Logger.debug(TAG, "Activity Report onResume");
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			final String key) {
		if (getActivity() != null) {
			if (KEY_PROTECTION.equals(key)) {
				onDataUpdated();
			}
		}
	}

	@Override
	public boolean takeAction() {
		Activity activity = getActivity();
		if (activity != null) {
			if (isFeatureEnable()) {
				// Opens the main screen by intent action with FLAG_ACTIVITY_SINGLE_TOP, so an
				// instance already on top is reused. Nothing happens when the feature is disabled,
				// and true is returned either way.
				Intent intent = new Intent("mcafee.intent.action.main.sa");
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				activity.startActivity(intent);
			}
		}

		return true;
	}

}
