/*
 * Activity that shows the threat list for a scan the user did not start, reusing ThreatListView
 * with the scan summary part hidden. When the threat list is empty, the banner title is replaced
 * with the no-threats text. tryLaunch starts the activity as a new task from any context. A static
 * flag, set by both tryLaunch and onCreate, stops later tryLaunch calls from starting it again.
 * Opening the screen also sends a screen report.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.config.Customization;

public class InfectionAlert extends ThreatListView
{

	/* For reporting */

	@Override
	protected String getReportScreenName()
	{
		// Matches the screen name that reportScreenInfectionAlert sends, so both report paths use
		// one label.
		return "Security Scan - Infection Alert";

	}

	private void reportScreenInfectionAlert(Context context)
	{

		ReportBuilder.reportScreen(context, "Security Scan - Infection Alert", "Security",
				null, Boolean.TRUE, null);
		Logger.d("REPORT", "reportScreenInfectionAlert");
	}

	private static final String TAG = "InfectionAlert";
	public static int ntyThreatsCount = 0;
	/**
	 * While true, tryLaunch does nothing; this class only ever sets it to true.
	 */
	private static boolean m_bWantToLaunch = false;

	static public void tryLaunch(Context ctxt)
	{
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.d(TAG, "InfectionAlert.tryLaunch " + m_bWantToLaunch);
		}

		// A null context is ignored. The application context is used, and FLAG_ACTIVITY_NEW_TASK
		// is required when an activity is started from a context that is not an activity.
		if (!m_bWantToLaunch && ctxt != null) {
			Intent intent = InternalIntent.get(ctxt.getApplicationContext(), InfectionAlert.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctxt.getApplicationContext().startActivity(intent);
			m_bWantToLaunch = true;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.d(TAG, "InfectionAlert.onCreate " + this);
		}

		// Also set here, so an alert opened by a path other than tryLaunch still blocks later
		// tryLaunch calls.
		m_bWantToLaunch = true;

		if (Customization.getInstance(this).isFeatureEnabled(
				Customization.CustomizedFeature.FEATURE_SHOW_SUB_TITLE)) {
			setTitle(this.getTitle() + " :: " + this.getString(R.string.vsm_str_infection_alert));
		}

		/* Hide the scan summary part */
		findViewById(R.id.id_ods_summary_part).setVisibility(View.GONE);

		// mContext comes from ThreatListView; the report is skipped while it is null.
		if (mContext != null) {
			reportScreenInfectionAlert(mContext);
		}

	}

	@Override
	protected boolean isUserInitiated()
	{
		// Tells ThreatListView that this screen is not showing a scan the user started.
		return false;
	}

	@Override
	protected void refreshBanner()
	{
		super.refreshBanner();

		// Runs after the parent has set the banner, so for an empty list the no-threats text
		// overrides whatever title the parent chose.
		if (mThreatList.size() == 0) {
			((TextView) findViewById(R.id.id_banner_title)).setText(getResources().getString(
					R.string.vsm_str_no_threats_found));
		}
	}
}
