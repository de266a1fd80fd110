/*
 * Entry tile for the web security feature. When the feature is enabled, tapping it opens a
 * non-cancelable help dialog and sends a screen-view report; otherwise it starts the intent held
 * in mAttrDisabledAction. takeAction calls showDialog, which reaches createWebDialog through
 * onCreateDialog.
 */
package com.zenrivio.android.mmssuite;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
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

public class WebDialogEntryFragment extends FeatureFragment {
	public static final String STACKNAME_SA_ENTRY_WEB = "sa_entry_web";

	private static final String TAG = "WebDialogEntryFragment";
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_SA_INTRO = 1;

	private Dialog createWebDialog() {
		Context context = (getActivity() == null) ? null : getActivity()
				.getApplicationContext();
		// The screen report is sent only while an activity is attached.
		if (context != null)
			reportScreenWebSecDialogReport(context);

		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		// Not cancelable, so back and outside touches are ignored and the Close button dismisses
		// the dialog.
		adb.setCancelable(false);
		adb.setPositiveButton(R.string.btn_close, 1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		adb.setTitle(R.string.mms_sa_main_title);
		adb.setMessage(R.string.mms_sa_dialog_help);
		return adb.create();
	}

	private void reportScreenWebSecDialogReport(final Context context) {
		ReportManager _reportMng = new ReportManagerDelegate(getActivity()
				.getApplicationContext());
		// Reporting is skipped without any notice when the report manager is unavailable.
		if (_reportMng.isAvailable()) {
			Report report = ReportBuilder
					.build("screen");
			report.putField("screen", "Web Security - Web Security");
			report.putField("feature", "Security");
			report.putField("userInitiated", "true");
			_reportMng.report(report);
			Logger.debug("REPORT", "reportScreenWebSecDialogReport");
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Any id other than DIALOG_SA_INTRO yields null.
		switch (id) {
		case DIALOG_SA_INTRO:
			dialog = createWebDialog();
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

		// Ties this tile to the feature_sa license string, alongside its enabled and disabled
		// icons.
		mAttrFeature = context.getString(R.string.feature_sa);

		mAttrIcon = R.drawable.ic_web_protect;
		mAttrTitle = context.getText(R.string.mms_sa_main_title);
		mAttrDisabledIcon = R.drawable.ic_web_protect_disabled;
	}

	@Override
	public boolean takeAction() {
		// Returns true whether the dialog is shown or the disabled action is started.
		if (isFeatureEnable()) {
			showDialog(DIALOG_SA_INTRO);
		} else {
			startActivity(mAttrDisabledAction);
		}

		return true;
	}
}
