/*
 * Shows the virus-scan feature as a status entry with a title, an HTML summary and a risk level.
 * The summary is built from the initial-scan state, the SDK's infected-object count and three
 * switch settings. Three sources rebuild the text: threat add or remove events (posted to a worker
 * handler), a content observer on the last-scan URI, and config changes to the three switch keys.
 * The worker-side update methods write volatile strings and counters, then refreshFragment reads
 * them on the UI thread through runOnUiThread. onStart relies on the URI and threat manager
 * fetched in onActivityCreated, and it registers the observers that onStop unregisters.
 */
package com.zenrivio.vsm;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.fragment.toolkit.StatusFeatureFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.utils.VsmInitScan;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.config.VsmGlobal;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

import java.util.List;

public class VSMMainEntryFragment extends StatusFeatureFragment
		implements VsmConfig.ConfigChangeObserver, ThreatMgr.ThreatObserver
{
	/**
	 * Tag for Logger
	 */
	private static final String TAG = "VSMMainEntryFragment";

	private Uri mLastScanUri = null;
	/**
	 * Written by update methods on worker or config threads and read by refreshFragment on the UI
	 * thread, so volatile keeps the latest count visible.
	 */
	private volatile int mThreatsNumber = 0;
	private volatile boolean mAutoScan = false;

	/**
	 * Static, so every instance of this fragment shares the last status read from VsmInitScan;
	 * refreshFragment treats 3 as the finished state.
	 */
	private static volatile int mInitScanStatus = 0;
	/**
	 * These HTML pieces are composed away from the UI thread and only turned into spans in
	 * refreshFragment.
	 */
	private volatile String mHtmlTitle = "";
	private volatile String mHtmlThreatsFound = "";
	private volatile String mHtmlScanStatus = "";

	private ThreatMgr mSdkThreatMgr = null;

	/**
	 * Threat callbacks post here instead of rebuilding text on the calling thread.
	 */
	private final Handler mWorkerHandler = AsyncExecutor.getHandler();
	/**
	 * Rebuilds only the threat summary, since adding or removing a threat does not touch the
	 * switch settings.
	 */
	private final Runnable mThreatsNumberChangedRunnable = new Runnable() {
		public void run() {
			final Activity a = VSMMainEntryFragment.this.getActivity();
			if (a != null) {
				VSMMainEntryFragment.this.updateThreatsFoundDescription(a);
				a.runOnUiThread(mRefreshRunnable);
			}
		}
	};

	/**
	 * Registered in onStart with descendants included; because it is built with mWorkerHandler,
	 * onChange runs on that handler and rebuilds both parts before the UI refresh.
	 */
	private final ContentObserver mContentObserver = new ContentObserver(mWorkerHandler) {
		public void onChange(boolean selfChange) {
			final Activity a = VSMMainEntryFragment.this.getActivity();
			if (a != null) {
				VSMMainEntryFragment.this.updateStatusDescription(a);
				VSMMainEntryFragment.this.updateThreatsFoundDescription(a);
				a.runOnUiThread(mRefreshRunnable);
			}
		}
	};

	private final Runnable mRefreshRunnable = new Runnable() {
		public void run() {
			VSMMainEntryFragment.this.refreshFragment();
		}
	};

	/**
	 * Does nothing when detached. While selected, the scan-status part is replaced by a
	 * non-breaking space. Risk precedence: any threat gives Risk, otherwise auto scan off gives
	 * Reminding, otherwise an unfinished initial scan gives Info, else Safe. Example: 0 threats,
	 * all switches on, init status 1 gives Info.
	 */
	private void refreshFragment() {
		final FragmentActivity f = getActivity();
		if (f != null) {
			setTitle(Html.fromHtml(mHtmlTitle));

			if (isFeatureEnable()) {
				if (isSelected()) {
					setSummary(Html.fromHtml(mHtmlThreatsFound + "<font>&nbsp;</font>"));
				} else {
					setSummary(Html.fromHtml(mHtmlThreatsFound + mHtmlScanStatus));
				}

				// 3 means the initial scan has finished
				setStatus(mThreatsNumber != 0 ? RiskLevel.Risk
						: !mAutoScan ? RiskLevel.Reminding :
								mInitScanStatus != 3 ? RiskLevel.Info : RiskLevel.Safe);
			}
		}
	}

	/**
	 * An empty or missing switch value counts as off. All three on gives "on" in the safe color,
	 * all off gives "off", and any mix gives "limited". mAutoScan ends true only when all three
	 * are on. Example: Oas on, Oss off, Osu on gives limited and mAutoScan false.
	 */
	private void updateStatusDescription(Activity activity) {
		if (activity != null) {
			mHtmlTitle = activity.getString(R.string.securityscan_string);

			if (isFeatureEnable()) {
				String val = VsmConfig.getInstance(activity).getValue("SETTINGS", "OasSwitch");
				mAutoScan = !TextUtils.isEmpty(val) && Boolean.valueOf(val);

				int iState = R.string.state_on;
				int iStateColor = R.color.text_safe;
				boolean a = false, b = false, c = false;

				val = VsmConfig.getInstance(activity).getValue("SETTINGS", "OasSwitch");
				a = !TextUtils.isEmpty(val) && Boolean.valueOf(val);

				val = VsmConfig.getInstance(activity).getValue("SETTINGS", "OssSwitch");
				b = !TextUtils.isEmpty(val) && Boolean.valueOf(val);

				val = VsmConfig.getInstance(activity).getValue("SETTINGS", "OsuSwitch");
				c = !TextUtils.isEmpty(val) && Boolean.valueOf(val);

				if (a && b && c) {
					iState = R.string.state_on;
					iStateColor = R.color.text_safe;
					mAutoScan = true;
				} else if (!a && !b && !c) {
					iState = R.string.state_off;
					iStateColor = R.color.text_reminder;
					mAutoScan = false;
				} else {
					iState = R.string.vsm_state_limited;
					iStateColor = R.color.text_reminder;
					mAutoScan = false;
				}

				int color = activity.getResources().getColor(iStateColor);
				// Masking the alpha byte lets %06X print exactly six hex digits, so an opaque
				// 0xFF4CAF50 becomes "#4CAF50".
				mHtmlScanStatus = String.format("<font>%s</font><font color=\"#%06X\">%s</font>",
						activity.getString(R.string.vsm_auto_scan_status), color & ~0xFF000000,
						activity.getString(iState));
			}
		}
	}

	/**
	 * Builds up to two lines: an initial-scan state line (statuses 0, 1, 2, -1) and a threat-count
	 * line. The count is 0 when no threat manager was obtained. Example: status 1 with 2 threats
	 * yields the in-progress line followed by the threats-found line showing "2".
	 */
	private void updateThreatsFoundDescription(Activity activity) {
		String description = null;
		int colorRid = R.color.text_risk;

		if (activity != null) {
			if (isFeatureEnable()) {

				String html = "";

				// Also refreshes the shared static status that refreshFragment uses for the risk
				// level.
				mInitScanStatus = VsmInitScan.getInstance(activity).getVsmInitScanStatus();
				switch (mInitScanStatus) {
				case 0:
					description = activity.getString(R.string.vsm_str_init_update_in_progress);
					colorRid = R.color.text_normal;
					break;

				case 1:
					description = activity.getString(R.string.vsm_str_init_scan_in_progress_apps);
					colorRid = R.color.text_normal;
					break;

				case 2:
					description = activity.getString(R.string.vsm_str_scan_status_canceled);
					colorRid = R.color.text_normal;
					break;

				case -1:
					description = activity.getString(R.string.vsm_str_scan_status_never_safe);
					colorRid = R.color.text_normal;
					break;

				// Finished and unrecognized statuses add no state line.
				case 3:
				default:
					description = null;
					colorRid = R.color.text_safe;
					break;
				}

				if (description != null) {
					html = String.format("<font color=\"#%06X\">%s</font><br/>",
							activity.getResources().getColor(colorRid) & ~0xFF000000, description);
				}

				if (mSdkThreatMgr != null) {
					mThreatsNumber = mSdkThreatMgr.getInfectedObjCount();
				} else {
					mThreatsNumber = 0;
				}
				switch (mThreatsNumber) {
				case 0:
					// With no threats, "no threats found" appears only after the initial scan
					// finishes; before that the threat line is omitted.
					if (mInitScanStatus == 3) {
						description = activity.getString(R.string.vsm_str_no_threats_found);
						colorRid = R.color.text_safe;
					} else {
						description = null;
					}
					break;

				case 1:
					description = activity.getString(R.string.vsm_str_1_threat_found);
					colorRid = R.color.text_risk;
					break;

				default:
					description = activity.getString(R.string.vsm_str_threats_found,
							Integer.toString(mThreatsNumber));
					colorRid = R.color.text_risk;
					break;
				}

				if (description != null) {
					int color = activity.getResources().getColor(colorRid);
					html += String.format("<font color=\"#%06X\">%s</font><br/>",
							color & ~0xFF000000, description);
				}
				mHtmlThreatsFound = html;
			}
		}
	}

	/**
	 * Posting to the worker handler defers the recount and rebuild; removed does the same.
	 */
	@Override
	public void added(Threat threat) {
		mWorkerHandler.post(mThreatsNumberChangedRunnable);
	}

	/**
	 * A changed threat leaves the count unchanged, so nothing is rebuilt.
	 */
	@Override
	public void changed(Threat threat1, Threat threat2) {
		// Ignored
	}

	@Override
	public void removed(Threat threat) {
		mWorkerHandler.post(mThreatsNumberChangedRunnable);
	}

	@Override
	public List<String> getCaredContentTypes() {
		return null;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mLastScanUri = VsmGlobal.getVsmScanStatusdUri(getActivity());
		// The threat manager can be null; every use below checks it.
		mSdkThreatMgr = (ThreatMgr) VirusScanMgr.getInstance(this.getActivity())
				.getVsmMgr("sdk:ThreatMgr");
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		// Sends the menu-click event only when reporting is available. The status colour maps
		// Safe, Risk and Reminding to a &cd11 value; Info adds no such field.
		ReportManager mgr = new ReportManagerDelegate(getContext());
		if (mgr.isAvailable()) {
			Report report = ReportBuilder.build("event");
			report.putField("event", "application_menu_security");
			report.putField("category", "Application");
			report.putField("action", "Menu - Security");
			report.putField("feature", "General");
			report.putField("screen", "Application - Main Screen");
			report.putField("interactive", "true");
			report.putField("userInitiated", "true");
			
			RiskLevel level = getStatus();
			
			if (level == RiskLevel.Safe) {
				report.putField("&cd11", "Green");
			} else if (level == RiskLevel.Risk) {
				report.putField("&cd11", "Red");
			}
			else if (level == RiskLevel.Reminding) {
				report.putField("&cd11", "Orange");
			}
			
			mgr.report(report);
		}	
	}

	@Override
	public void onConfigChanged(String key, String value) {
		// Only the three switch keys affect the status line; the threat summary is left as is. The
		// UI update is sent to the UI thread because this callback's thread is not fixed.
		if (key.equals("OasSwitch") || key.equals("OssSwitch") || key.equals("OsuSwitch")) {
			Activity a = getActivity();
			if (a != null) {
				updateStatusDescription(a);
				a.runOnUiThread(mRefreshRunnable);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Rebuilds both parts here, since the enabled state decides whether the update methods build
	 * anything at all.
	 */
	@Override
	protected void onEnabledChanged(boolean enable) {
		super.onEnabledChanged(enable);

		updateThreatsFoundDescription(getActivity());
		updateStatusDescription(getActivity());
		refreshFragment();
	}

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		mAttrFeature = context.getString(R.string.feature_vsm_mainpage);
		mAttrIcon = R.drawable.ic_scan_watermark;
		mAttrFragmentClass = "com.zenrivio.main.MainFragment";
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();

		Logger.info(TAG, "onStart.");

		// Observers are registered before the first rebuild, so a change arriving in between still
		// triggers a refresh.
		if (mSdkThreatMgr != null) {
			mSdkThreatMgr.registerThreatChangeObserver(this);
		}
		final FragmentActivity f = getActivity();
		if (f != null) {
			VsmConfig.getInstance(f).registerConfigChangeObserver(this);
			mInitScanStatus = VsmInitScan.getInstance(getActivity()).getVsmInitScanStatus();

			getActivity().getContentResolver().registerContentObserver(mLastScanUri,
					true, mContentObserver);
			updateThreatsFoundDescription(f);
			updateStatusDescription(f);
			refreshFragment();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Mirrors onStart so no callbacks reach this fragment once it is stopped.
		if (mSdkThreatMgr != null) {
			mSdkThreatMgr.unregisterThreatChangeObserver(this);
		}
		final Activity a = getActivity();
		if (a != null) {
			a.getContentResolver().unregisterContentObserver(mContentObserver);
			VsmConfig.getInstance(a).unregisterConfigChangeObserver(this);
		}
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// Selection changes which summary variant refreshFragment shows.
		refreshFragment();
	}
}
