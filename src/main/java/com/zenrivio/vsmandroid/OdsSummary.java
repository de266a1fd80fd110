/*
 * Shows the summary screen for a finished on-demand scan: a banner, a result table and the threat
 * list from the superclass. The static tryLaunch method writes the infected object URIs, the scan
 * statistics and the scan status into two private SharedPreferences files, then starts this
 * activity. onCreate reads those values back through initScanResult. updateUI then fills in the
 * deleted count once and posts refreshSummary to the UI thread. The static writer and the instance
 * reader use the same lock object, so the three values are written and read together.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ProgressReport;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.VSMGlobalObserver;
import com.zenrivio.vsm.config.Customization;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OdsSummary extends ThreatListView {

	private static final String TAG = "OdsSummary";
	private static final String FILE_SCAN_RESULT_STATIS = "com.zenrivio.vsmandroid.OdsSummary.scan.result.statis";
	private static final String KEY_STATISTICS_NAME = "com.zenrivio.vsmandroid.OdsSummary.statistics.result";
	private static final String KEY_SCAN_DONE_STATUS ="com.zenrivio.vsmandroid.OdsSummary.scan.done.status";
	private static final String STATISTICS_SEPARATOR = ":";
	private static final String FILE_SCAN_RESULT_INFECTED_OBJ_URI = "com.zenrivio.vsmandroid.OdsSummary.infected.object.uri";
	/**
	 * Guards the preference writes in tryLaunch and the reads in initScanResult, so a reader never
	 * sees the URIs of one scan next to the statistics of another.
	 */
	private static Object SYNC_SCAN_RESULTS = new Object();

	/**
	 * -1 marks the count as not yet fetched. updateUI replaces it once with the observer's ODS
	 * deleted count, clamped to at least 0.
	 */
	private long mThreatsDeleted = -1;
	private long mElapsedTime = 0;
	private long mThreatsFound = 0;
	private long mItemsScanned = 0;
	private View mSummary = null;

	@Override
	protected void onBack() {
		super.onBack();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.debug(TAG, ".onCreate()");
		mContext = getApplicationContext();

		// Runs before super.onCreate, so mInfectedObjsUri and mScanStatus are already set when the
		// inherited onCreate runs.
		initScanResult();
		
		super.onCreate(savedInstanceState);

		if (canCreate(savedInstanceState)) {
			mSummary = findViewById(R.id.id_ods_summary_part);
			// show (summary) subheading if needed
			Customization customization = Customization.getInstance(this);
			if (customization.isFeatureEnabled(Customization.CustomizedFeature.FEATURE_SHOW_SUB_TITLE))
				setTitle(getTitle() + " :: " 
					   + getString(R.string.vsm_str_title_ods_summary));			
		}
	}

	/**
	 * Converts milliseconds to HH:MM:SS. Anything under one second is shown as one second, so 500
	 * gives "00:00:01". For example, 3725000 ms becomes 3725 s, so h=1, m=2, s=5 and the result is
	 * "01:02:05". Hours are not wrapped at 24.
	 */
	private String formatTime(long time) {
		if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.debug(TAG, "elapsed time "+time);
		int sec = (int) (time/1000);
		if(sec == 0) sec = 1;
		int h=sec/3600;
		int m=sec%3600/60;
		int s=sec%60;
		String timeStr = String.format("%02d",h)+":"+String.format("%02d",m)+":"+String.format("%02d",s);
		return timeStr;
	}

	@Override
	protected void refreshBanner() {
		ImageView image = (ImageView) findViewById(R.id.id_banner_image);
		View bannerView = findViewById(R.id.id_infection_banner);
		TextView title = (TextView) findViewById(R.id.id_banner_title);
		TextView summary = (TextView) findViewById(R.id.id_banner_summary);
		View reportView = findViewById(R.id.id_ods_summary_part);
		View closeBannerView = findViewById(R.id.id_summary_close_banner);
		View placeHolderView = findViewById(R.id.id_summary_page_bottom);
		View deletedCountView = reportView.findViewById(R.id.vsm_ods_summary_deleted_row);

		int imageId, bannerId;

		// With no threats left, the banner shows either the canceled or the safe state, hides the
		// deleted-count row, and shows the close banner and the bottom placeholder. Any remaining
		// threat switches the banner to the risk state and swaps those visibilities.
		if (mThreatList.size() == 0) {
			// scan status 4: scan was canceled
			if (mScanStatus == 4){
				title.setText(R.string.vsm_str_scan_result_canceled);
				summary.setVisibility(View.GONE);
				imageId = R.drawable.ic_reminder_hl;
				bannerId = R.drawable.bg_banner_reminder;
			} else {
				title.setText(getResources().getString(R.string.vsm_str_scan_summary_title_safe));
				summary.setVisibility(View.GONE);
				imageId = R.drawable.ic_safe_hl;
				bannerId = R.drawable.bg_banner_safe;
			}

			deletedCountView.setVisibility(View.GONE);
			closeBannerView.setVisibility(View.VISIBLE);
			placeHolderView.setVisibility(View.VISIBLE);
		} else {
			// One threat uses a singular string. Larger counts pass the list size into a format
			// string.
			if (mThreatList.size() == 1) {
				title.setText(getResources().getString(
						R.string.vsm_str_detected_one_threat));
			} else {
				title.setText(getResources().getString(
						R.string.vsm_str_detected_threats, mThreatList.size()));
			}
			summary.setText(getResources().getString(
					R.string.vsm_str_detected_threats_description));
			summary.setVisibility(View.VISIBLE);
			imageId = R.drawable.ic_risk_hl;
			bannerId = R.drawable.bg_banner_risk;

			deletedCountView.setVisibility(View.VISIBLE);
			closeBannerView.setVisibility(View.GONE);
			placeHolderView.setVisibility(View.GONE);
		}

		image.setImageResource(imageId);
        bannerView.setBackgroundResource(bannerId);
	}

	private void refreshSummary() {
		int stateImageId = R.drawable.ic_safe;
		int stateColorId = R.color.text_safe;

		TextView detectedtitle = (TextView) findViewById(R.id.id_scan_file_detected_title);
		TextView deletedTitle = (TextView) findViewById(R.id.id_scan_file_deleted_title);
		ImageView statusIcon = (ImageView) findViewById(R.id.threat_status_icon);

		// Wraps text in a font tag. The color is masked with 0x00FFFFFF to drop the alpha byte, so
		// %06X prints exactly six hex digits: 0xFFD32F2F prints as "D32F2F".
		String descFormat = "<font color=\"#%06X\">%s</font>";
		int uiColor;
		String description;
		String detected;
		String deleted;

		if (mThreatList.size() > 0) {
			stateImageId = R.drawable.ic_risk;
			stateColorId = R.color.text_risk;
			uiColor = this.getResources().getColor(stateColorId);
			if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.debug(TAG, "refreshSummary mThreatsDeleted = "+mThreatsDeleted+", mThreatList.size() = "+mThreatList.size()+", progress report mThreatsFound = "+mThreatsFound);
			//make sure #true threats equals the count of threat list
			mThreatsFound = mThreatsDeleted + mThreatList.size();
			if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.debug(TAG, "real count of threats found = "+mThreatsFound);
			description = String.format(descFormat, uiColor & 0x00FFFFFF, getString(R.string.vsm_str_scan_summary_detected));
			detected = String.format(descFormat, uiColor & 0x00FFFFFF, mThreatsFound);
		} else {
			// With no threats, detected stays null, which hides the detected-count view below.
			if (mScanStatus == 4) {
				stateImageId = R.drawable.ic_reminder;
				uiColor = this.getResources().getColor(R.color.text_reminder);
				description = String.format(descFormat, uiColor & 0x00FFFFFF, getString(R.string.vsm_str_scan_result_canceled));
				detected = null;
			} else {
				uiColor = this.getResources().getColor(stateColorId);
				description = String.format(descFormat, uiColor & 0x00FFFFFF, getString(R.string.vsm_str_no_threats_found));
				detected = null;
			}
		}

		// The deleted count and its title always use stateColorId. In the canceled case that is
		// still text_safe, even though the description uses the reminder color.
		uiColor = this.getResources().getColor(stateColorId);
		deleted = String.format(descFormat, uiColor & 0x00FFFFFF, Long.toString(mThreatsDeleted));
		int res = uiColor & 0x00FFFFFF;
		String titledeleted = String.format("<font color=\"#%06X\">%s</font>", res, getString(R.string.vsm_str_scan_summary_deleted));
		detectedtitle.setText(Html.fromHtml(description));
		deletedTitle.setText(Html.fromHtml(titledeleted));
		statusIcon.setImageResource(stateImageId);
		((TextView) findViewById(R.id.id_scan_file_scanned)).setText(Long.toString(mItemsScanned));

		// The numbered view is shown only when a detected count was built above, which happens
		// only when threats remain.
		TextView detectedView = (TextView) findViewById(R.id.id_scan_file_dected);
		if (detected != null) {
			detectedView.setText(Html.fromHtml(detected));
			detectedView.setVisibility(View.VISIBLE);
		} else {
			detectedView.setVisibility(View.GONE);
		}

		((TextView) findViewById(R.id.id_scan_file_deleted)).setText(Html.fromHtml(deleted));
		((TextView) findViewById(R.id.id_scan_elapsed_time)).setText(formatTime(mElapsedTime));
	}

	@Override
	protected void updateUI() {
		super.updateUI();

		if (mSummary != null) {
			if (mIsLoadingThreats) {
				mSummary.setVisibility(View.GONE);
			} else {
				// The deleted count is fetched only on the first non-loading update. Later updates
				// reuse the stored value.
				if (mThreatsDeleted == -1) {
					VSMGlobalObserver vsmObserver = VSMGlobalObserver.getInstance(mContext);
					mThreatsDeleted = vsmObserver.getOdsDeletedCount();
					mThreatsDeleted = mThreatsDeleted > 0 ? mThreatsDeleted : 0;
				}
				// The view work is posted with runOnUiThread, so it runs on the main thread
				// wherever updateUI is called from.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mSummary.setVisibility(View.VISIBLE);
						refreshSummary();
					}
				});
			}
		}
	}

	/**
	 * Additions and changes are ignored. Only removals refresh the summary.
	 */
	@Override
	public void added(Threat threat) {
	}

	@Override
	public void removed(Threat threat) {
		super.removed(threat);
		// Refreshes the counts after the superclass has taken the threat out of mThreatList.
		updateUI();
	}

	@Override
	public void changed(Threat currentThreat, Threat newThreat) {
	}
	
	/**
	 * The file is cleared before anything is written, so URIs from an earlier scan never remain. A
	 * null list leaves the file empty. Each URI is a key with the value "true", so duplicate URIs
	 * collapse into one entry.
	 */
	private static void PreserveOdsInfected(Context context,List<InfectedObj> infectedObjs) {
		SharedPreferences f = context.getSharedPreferences(
				FILE_SCAN_RESULT_INFECTED_OBJ_URI, Context.MODE_PRIVATE);
		if (f != null) {
			f.edit().clear().commit();
			if (infectedObjs == null) return;
			final SharedPreferences.Editor editor = f
					.edit();
			for (InfectedObj threat : infectedObjs) {
				editor.putString(threat.getScanObj().getScanObjectUri(), "true");
			}
			editor.commit();
		}
	}

	/**
	 * The status is stored as a string and parsed back by getOdsScanStatus.
	 */
	private static void PreserveOdsScanStatus(Context context,int status){
		SharedPreferences f = context.getSharedPreferences(
				FILE_SCAN_RESULT_STATIS, Context.MODE_PRIVATE);
		if (f != null) {
			f.edit()
			.putString(KEY_SCAN_DONE_STATUS,String.valueOf(status))
			.commit();
		}
	}

	/**
	 * Stores a record of the form "scanned:threats:elapsed:", ending with a separator. A null
	 * progress stores "0:0:0:".
	 */
	private static void PreserveOdsStatistics(Context context,
			ProgressReport progress) {
		SharedPreferences f = context.getSharedPreferences(
				FILE_SCAN_RESULT_STATIS, Context.MODE_PRIVATE);
		if (f != null) {
			if (progress != null) {
				f.edit()
						.putString(
								KEY_STATISTICS_NAME,
								String.valueOf(
														progress.subItemsScanned)
										+ STATISTICS_SEPARATOR
										+ String.valueOf(progress.threatsFound)
										+ STATISTICS_SEPARATOR
										+ String.valueOf(progress.elapsedTime)
										+ STATISTICS_SEPARATOR).commit();
			} else {
				f.edit()
						.putString(
								KEY_STATISTICS_NAME,
								String.valueOf((Integer) 0)
										+ STATISTICS_SEPARATOR
										+ String.valueOf((Integer) 0)
										+ STATISTICS_SEPARATOR
										+ String.valueOf((Integer) 0)
										+ STATISTICS_SEPARATOR).commit();
			}
		}
	}

	/**
	 * Does nothing for a null context. The activity is started from the application context, which
	 * is not an Activity, so FLAG_ACTIVITY_NEW_TASK is set. The activity starts after the lock is
	 * released.
	 */
	public static void tryLaunch(Context context,List<InfectedObj> infectedObjs,
			ProgressReport progress,int status) {
		if (context != null) {
			synchronized (SYNC_SCAN_RESULTS) {
				PreserveOdsInfected(context,infectedObjs);
				PreserveOdsStatistics(context, progress);
				PreserveOdsScanStatus(context,status);
			}
			Intent intent = InternalIntent.get(context.getApplicationContext(),
					OdsSummary.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.getApplicationContext().startActivity(intent);
		}
	}

	/**
	 * Returns only the keys, in the map's iteration order. Any exception is logged and whatever
	 * has been collected so far is returned.
	 */
	private List<String> getOdsInfectedObjsUri(Context context){
		List<String> objs = new LinkedList<String>();
		SharedPreferences f = context.getSharedPreferences(
				FILE_SCAN_RESULT_INFECTED_OBJ_URI, Context.MODE_PRIVATE);
		if (f != null) {
			try {
				Map<String, ?> map = f.getAll();
				Set<String> set = map.keySet();
				for (String s : set) {
					objs.add(s);
				}
			} catch (Exception e) {
				Logger.debug(TAG, "", e);
			}
		}
		return objs;		
	}
	
	/**
	 * A missing key yields "", and Integer.valueOf throws on it. The exception is caught and the
	 * method returns 0.
	 */
	private int getOdsScanStatus(Context context){
		int status = 0;
		SharedPreferences f = context.getSharedPreferences(
				FILE_SCAN_RESULT_STATIS, Context.MODE_PRIVATE);
		if (f != null) {
			try {
				String statusStr = f.getString(KEY_SCAN_DONE_STATUS, "");
				status = Integer.valueOf(statusStr);
			} catch (Exception e) {
				Logger.debug(TAG, "", e);
			}
		}
		return status;	
	}
	
	/**
	 * Only the first three split fields are parsed. A short or empty record leaves the fields at
	 * their defaults. A non-numeric field throws and is logged, but fields already parsed before
	 * it keep their new values.
	 */
	private void initOdsStatistics(Context context){
		SharedPreferences f = context.getSharedPreferences(
				FILE_SCAN_RESULT_STATIS, Context.MODE_PRIVATE);
		if (f != null) {
			try {
				String statistics = f.getString(KEY_STATISTICS_NAME, "");
				String[] statis = TextUtils.split(statistics, STATISTICS_SEPARATOR);
				if (statis != null && statis.length >= 3) {
					mItemsScanned = Long.valueOf(statis[0]);
					mThreatsFound = Long.valueOf(statis[1]);
					mElapsedTime = Long.valueOf(statis[2]);
				}
			} catch (Exception e) {
				Logger.debug(TAG, "", e);
			}
		}
	}

	private void initScanResult() {
		synchronized (SYNC_SCAN_RESULTS) {
			mInfectedObjsUri = getOdsInfectedObjsUri(mContext);
			initOdsStatistics(mContext);
			mScanStatus = getOdsScanStatus(mContext);
		}
	}

}
