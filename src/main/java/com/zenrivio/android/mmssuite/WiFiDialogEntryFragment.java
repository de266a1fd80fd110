/*
 * Entry tile for Wi-Fi protection. onResume fills the tile summary from the detected-issue count
 * and the protected-traffic total. takeAction either shows a non-cancelable help dialog, sending a
 * screen report while building it, or starts the disabled action when the feature is off. The
 * dialog message is HTML from a string resource, parsed with Html.fromHtml.
 */
package com.zenrivio.android.mmssuite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.intel.android.log.Logger;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.wifiprotection.TrafficCounter;
import com.zenrivio.wsstorage.StateManager;

public class WiFiDialogEntryFragment extends FeatureFragment {
	public static final String STACKNAME_SA_ENTRY_WP = "sa_entry_wp";

	/**
	 * Dialog id shared by takeAction and onCreateDialog; any other id produces no dialog.
	 */
	private static final int DIALOG_WP_INTRO = 1;

	private Dialog createWiFiDialog() {
		Context context = (getActivity() == null) ? null : getActivity()
				.getApplicationContext();
		// The screen report is sent only while an activity is attached, and it marks the view as
		// interactive.
		if (context != null)
			reportScreenWiFiDialogReport(context);
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		adb.setCancelable(false);
		adb.setPositiveButton(R.string.btn_close, 1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		adb.setTitle(R.string.mms_wifi_main_title);
		adb.setMessage(Html.fromHtml(getString(R.string.mms_wp_dialog_help)));
		return adb.create();
	}

	private void reportScreenWiFiDialogReport(final Context context) {
		ReportManager _reportMng = new ReportManagerDelegate(getActivity()
				.getApplicationContext());
		if (_reportMng.isAvailable()) {
			Report report = ReportBuilder
					.build("screen");
			report.putField("screen", "Web Security - Wi-Fi Security");
			report.putField("feature", "Security");
			report.putField("interactive", "true");
			_reportMng.report(report);
			Logger.debug("REPORT", "reportScreenWiFiDialogReport");
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_WP_INTRO:
			dialog = createWiFiDialog();
			break;
		}
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		hideRightIconForever();

		return view;
	}

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);

		mAttrFeature = context.getString(R.string.feature_wifi_protection);
		mAttrIcon = R.drawable.ic_wifi_protect;
		mAttrTitle = context.getText(R.string.mms_wifi_main_title);

		mAttrDisabledIcon = R.drawable.ic_wifi_protect_disabled;
	}

	@Override
	public void onResume() {
		super.onResume();

		Activity activity = getActivity();
		// The issue count comes from StateManager and the traffic from the TrafficCounter
		// singleton. protectedBytes is the raw count tested against the thresholds, and
		// protectedTraffic is the preformatted text shown.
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

		if (protectedBytes >= 1) {
			byteSummary = activity.getString(
					R.string.mms_wifi_protectedByte, protectedTraffic);
		}

		// The plural and singular strings differ. For example, 3 issues use
		// mms_wifi_substring_plural, exactly 1 uses the singular form, and 0 leaves the issue line
		// null.
		if (issueDetected > 1) {
			wiFiIssueSummary = activity.getString(
					R.string.mms_wifi_substring_plural, issueDetected);
		} else if (issueDetected == 1) {
			wiFiIssueSummary = activity.getString(
					R.string.mms_wifi_substring_singular, issueDetected);
		}

		// Both lines go inside one font tag, separated by a line break. For example, 2 issues and
		// 4096 protected bytes show the issue line above the traffic line.
		if (issueDetected >= 1 && protectedBytes >= 1) {
			// Masking with 0x00FFFFFF drops the alpha byte, so %06X prints exactly six RGB hex
			// digits. For example, a color int of 0xFF4CAF50 becomes 4CAF50.
			finalSummary = Html
					.fromHtml(String
							.format("<font color=\"#%06X\">%s<br/>%s</font>",
									(0x00FFFFFF & activity.getResources()
											.getColor(R.color.renewal_green)),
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

		// With no issues and no protected bytes, the summary is left as it was, not cleared.
		if (isSummaryPrepared) {
			setSummary(finalSummary);
		}
	}

	@Override
	public boolean takeAction() {
		if (isFeatureEnable()) {
			showDialog(DIALOG_WP_INTRO);
		} else {
			startActivity(mAttrDisabledAction);
		}
		return true;
	}
}
