/*
 * Shows a report entry whose summary joins a status text from SOStatusManager with lines for the
 * last memory clean and the last battery extension. Each of those lines appears only when its
 * feature is enabled and visible. onStart starts and observes the status manager and registers for
 * "mc.cfg" changes and for mode and manual-extend events; onStop undoes these. Each event funnels
 * through onDataUpdated, which runs refreshFragment on the UI thread while the fragment is
 * attached and enabled. Tapping the entry opens the system optimization screen by intent action.
 */
package com.zenrivio.so.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.zenrivio.batteryadvisor.newmode.Mode;
import com.zenrivio.batteryadvisor.newmode.ModeManager;
import com.zenrivio.batteryadvisor.newmode.OptimizationManager;
import com.zenrivio.batteryadvisor.observer.ManualExtendTeller;
import com.zenrivio.batteryadvisor.storage.BaConfigSettings;
import com.zenrivio.fragment.toolkit.SecurityReportEntryFragment;
import com.zenrivio.license.FeaturesUri;
import com.zenrivio.mc.data.MCSettings;
import com.zenrivio.resources.R;
import com.ixsarix.utils.DateUtils2;
import com.ixsarix.utils.StringUtils2;

import java.util.Observable;
import java.util.Observer;

public class SOActivityReportFragment extends SecurityReportEntryFragment
		implements Storage.Listener, ModeManager.OnModeChange,
		ManualExtendTeller.ManualExtendListener, Observer {
	private final String TAG = "SOActivityReportFragment";
	private final String SYSTEM_OPTIMIZATION_INTENT = "mcafee.intent.action.main.sysoptimize";
	/**
	 * Background handler; onResume uses it to start a refresh, which then moves back to the UI
	 * thread through onDataUpdated.
	 */
	private final Handler mWorkerHandler = AsyncExecutor.getWorkerHandler();
	/**
	 * Day count that selects the "yesterday" wording.
	 */
	private static final int WARNING_YESTERDAY = 1;
	/**
	 * Any day count at or above this selects the over-six-months wording.
	 */
	private static final int WARNING_DAYS_FOR_OVER_SIX_MONTHS = 183;

	private ModeManager mModemanager;
	private ManualExtendTeller mTeller;
	/**
	 * Latest status; observer updates replace it, and each refresh reads it again.
	 */
	private SOStatusManager.SOStatus mStatus;

	/**
	 * Picks the wording by whole days first, and by hours only on day zero: 200 days gives the
	 * over-six-months text, 1 day the yesterday text, 10 days the days text with "10". On day
	 * zero, 0.5 hours gives the under-an-hour text and 3.7 hours gives the hours text; zero or
	 * negative hours gives the up-to-date text with no date.
	 */
	private String changeTimeFormat(Context context, long past) {
		String strDate = DateUtils2.formatDate(context, past);
		int days = DateUtils2.getDaysAgo(past);

		double hours = DateUtils2.getHoursAgo(past);
		StringBuffer formatTime = new StringBuffer();
		// if timer num of days >= 183
		if (days >= WARNING_DAYS_FOR_OVER_SIX_MONTHS) {
			formatTime.append(StringUtils2.formatPlaceholders(
					getString(R.string.report_state_over_six_months),
					new String[] { strDate }));
		} else if (days == 0) { // if timer num of days is 0
			if (hours > 0) { // 0 < hours <1
				if (hours < 1.0) {
					formatTime.append(StringUtils2.formatPlaceholders(
							getString(R.string.report_state_lessthan_an_hour_ago),
							new String[] { strDate }));
				}
				// hours >= 1
				else {
					formatTime.append(StringUtils2.formatPlaceholders(
							getString(R.string.report_state_hours_ago),
							new String[] { Integer.toString((int) hours),
									strDate }));
				}
			} else { // hours <= 0
				formatTime.append(getString(R.string.report_state_uptodate));
			}
		} else if (days == WARNING_YESTERDAY) { // if timer num of days is 1
			formatTime.append(StringUtils2
					.formatPlaceholders(getString(R.string.report_state_days_1),
							new String[] { strDate }));
		} else { // 1 < days < 183
			formatTime.append(StringUtils2
					.formatPlaceholders(getString(R.string.report_state_days_other),
							new String[] { Integer.toString(days), strDate }));
		}
		return formatTime.toString();
	}

	private String getLastClearDateTime(Context context) {
		String lastClearTime;
		long lastCleanTime = MCSettings.getLastMCTime(context);
		// A stored time of zero means no clean has happened, so the "uncompleted" text is kept.
		String lastCleanTimeDesc = getResources().getString(R.string.uncompleted);
		if (lastCleanTime != 0) {
			// If formatting throws, the literal "Exception" remains as the description.
			lastCleanTimeDesc = "Exception";
			try {
				lastCleanTimeDesc = changeTimeFormat(context, lastCleanTime);
			} catch (Exception e) {
				;
			}
		}
		lastClearTime = context.getString(R.string.last_date_memory_clear)
				+ lastCleanTimeDesc;
		return lastClearTime;
	}

	private String getLastExtendedDateTime(Context context) {
		long lastAutoExtendTime = BaConfigSettings.getExtendTime(context,
				"last extend auto");
		long lastManualExtendTime = BaConfigSettings.getExtendTime(context,
				"last extend manual");
		// Uses whichever extension, automatic or manual, happened later; e.g. auto 0 and manual
		// 5000 gives 5000. If both are zero, the uncompleted text stays.
		long lastExtendTime = lastAutoExtendTime > lastManualExtendTime ? lastAutoExtendTime
				: lastManualExtendTime;
		String lastExtendTimeDesc = getResources().getString(R.string.uncompleted);
		if (lastExtendTime != 0) {
			lastExtendTimeDesc = "Exception";
			try {
				lastExtendTimeDesc = changeTimeFormat(context, lastExtendTime);
			} catch (Exception e) {
				;
			}
		}
		String result = context.getString(
				R.string.so_acitivty_report_last_date_battery_extended,
				lastExtendTimeDesc);
		return result;
	}

	private void refreshFragment() {
		Activity context = getActivity();
		if (context != null) {
			String acitvityReportName = context.getString(R.string.so_title);
			// set title
			setTitle(Html.fromHtml(acitvityReportName));
			FeaturesUri memoryClearUri = new FeaturesUri(context,
					context.getString(R.string.feature_mc));
			FeaturesUri batteryOptimizeUri = new FeaturesUri(context,
					context.getString(R.string.feature_bo));
			String lastClearTimeStr = null;
			String lastBoostTimeStr = null;

			if (memoryClearUri.isEnable() && memoryClearUri.isVisible()) {
				lastClearTimeStr = getLastClearDateTime(context);
			}
			if (batteryOptimizeUri.isEnable() && batteryOptimizeUri.isVisible()) {
				lastBoostTimeStr = getLastExtendedDateTime(context);
			}
			// Each line that is present gets an HTML break before it, so it sits below the status
			// text.
			StringBuffer summery = new StringBuffer();
			if (lastClearTimeStr != null) {
				summery.append("<br/>");
				summery.append(lastClearTimeStr);
			}
			if (lastBoostTimeStr != null) {
				summery.append("<br/>");
				summery.append(lastBoostTimeStr);
			}
			mStatus = SOStatusManager.getInstance(getActivity()).getStatus();
			// An empty status summary clears the whole summary, which drops the time lines as
			// well.
			if (!TextUtils.isEmpty(mStatus.summary)) {
				setSummary(Html.fromHtml(mStatus.summary + summery));
			} else {
				setSummary(null);
			}

		}
	}

	protected void onDataUpdated() {
		final Activity context = getActivity();
		// runOnUiThread runs the refresh immediately when already on the UI thread and posts it
		// otherwise.
		if (context != null && isEnabled()) {
			context.runOnUiThread(mRefreshRunnable);
		}
	}

	/**
	 * One runnable is reused for every refresh request.
	 */
	protected final Runnable mRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			refreshFragment();
		}
	};

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		mAttrFeature = context.getString(R.string.feature_so);
	}

	@Override
	public void onManualExtend() {
		Logger.d(TAG, "Battery optimize: onManualExtend");
		if (getActivity() != null) {
			onDataUpdated();
		}
	}

	@Override
	public void onModeApply(int oriId, Mode modeParams, Mode curModeParams) {
		Logger.d(TAG, "Battery optimize: onModeApply");
		final Activity activity = getActivity();
		if (activity != null) {
			// Records an automatic extension time when a mode is applied, so the next refresh
			// shows it.
			BaConfigSettings.saveExtendTime(
					activity.getApplicationContext(),
					"last extend auto",
					System.currentTimeMillis());
			onDataUpdated();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Posted to the worker handler, then passed to the UI thread by onDataUpdated.
		mWorkerHandler.post(new Runnable() {
			@Override
			public void run() {
				onDataUpdated();
			}
		});
		Logger.d(TAG, "Activity Report onResume");
	}

	@Override
	public void onStart() {
		super.onStart();
		// The status manager is started and observed before its status is read.
		SOStatusManager.getInstance(getActivity()).start();
		SOStatusManager.getInstance(getActivity()).addObserver(this);
		mStatus = SOStatusManager.getInstance(getActivity()).getStatus();
		Activity ac = getActivity();
		if (ac != null) {
			FeaturesUri memoryCleanUri = new FeaturesUri(ac, ac.getString(R.string.feature_mc));
			if (memoryCleanUri.isEnable() && memoryCleanUri.isVisible()) {
				// Registers for "mc.cfg" only when memory clean is enabled and visible;
				// onStorageChanged filters the key.
				Storage MCStrage = new StorageManager(ac).getStorage("mc.cfg");
				MCStrage.registerOnStorageChangeListener(this);
			}

			FeaturesUri batteryOptimizeUri = new FeaturesUri(ac, ac.getString(R.string.feature_bo));
			if (batteryOptimizeUri.isEnable() && batteryOptimizeUri.isVisible()) {
				OptimizationManager om = OptimizationManager.getInstance(ac.getApplicationContext());
				mModemanager = om.getModemanager();
				if (mModemanager != null) {
					mModemanager.registerListener(this);
				}
				mTeller = ManualExtendTeller.getInstance(ac.getApplicationContext());
				if (mTeller != null) {
					mTeller.registerObserver(this);
				}
			}
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		SOStatusManager.getInstance(getActivity()).stop();
		SOStatusManager.getInstance(getActivity()).deleteObserver(this);
		// Unregisters through a new StorageManager lookup of "mc.cfg", not through a kept
		// reference.
		Storage MCStrage = new StorageManager(getActivity()).getStorage("mc.cfg");
		MCStrage.unregisterOnStorageChangeListener(this);
		if (mModemanager != null) {
			mModemanager.unregisterListener(this);
		}
		if (mTeller != null) {
			mTeller.unregisterObserver(this);
		}
	}

	@Override
	public void onStorageChanged(Storage validStorage, String key) {
		// Only the "last_mem_clean" key triggers a refresh.
		if (key.equals("last_mem_clean")) {
			onDataUpdated();
		}
	}

	@Override
	public boolean takeAction() {
		Activity activity = getActivity();
		if (activity != null) {
			Intent intent = new Intent(SYSTEM_OPTIMIZATION_INTENT);
			// SINGLE_TOP reuses the target activity when it is already on top; the method returns
			// true even when the fragment is detached.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activity.startActivity(intent);
		}
		return true;
	}

	@Override
	public void update(Observable observable, Object data) {
		// Notifications without an SOStatus payload are ignored; the refresh is posted to the UI
		// thread whichever thread notified.
		if (data instanceof SOStatusManager.SOStatus) {
			mStatus = (SOStatusManager.SOStatus) data;
			UiThreadUtils.runOnUiThread(mRefreshRunnable);
		}
	}
}
