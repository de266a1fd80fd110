/*
 * Shows a memory entry whose summary gives the percent of memory in use and whose description
 * briefly shows how much a clean-up freed. The percent is read from the ProcessKiller singleton at
 * attribute setup, on resume, after memory updates and after a batch optimization ends. Listeners
 * for these events are registered in onResume and removed in onPause, in both cases only when the
 * feature is enabled. Callbacks post their view changes through the handler created in
 * onCreateView. Every tap sends an analytics event, whether or not the action runs.
 */
package com.zenrivio.so.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.zenrivio.cleaner.memory.ProcessKiller;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.so.main.BatchOptimizeMgr;

public class MCMainEntryFragment extends FeatureFragment
		implements ProcessKiller.CleanUpListener, ProcessKiller.MemUpdateListener,
		BatchOptimizeMgr.BatchOptimizeListener {

	private static final String TAG = "MCMainEntryFragment";
	/**
	 * How long, in milliseconds, the freed-memory description stays visible after the latest
	 * result (3000 ms).
	 */
	private static final long sDescTTL = 3 * 1000;
	private Context mContext = null;
	private TextView mSummary = null;
	private TextView mDesc = null;
	private Handler mUiHandler = null;
	/**
	 * Last percent read from ProcessKiller; callbacks write it, and updateSummary shows it on the
	 * UI thread.
	 */
	private int mUsedMemPercent = 0;
	/**
	 * Pending hide task, kept so that a new result can cancel it before scheduling a fresh one.
	 */
	private Runnable mHideDescRunnable = null;

	private void hideDesc() {
		mDesc.setVisibility(View.GONE);
	}

	private void sendEventReport() {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		Context appContext = activity.getApplicationContext();

		ReportManager reportManager = new ReportManagerDelegate(appContext);
		if (!reportManager.isAvailable()) {
			return;
		}

		// Integer division rounds the percent down to a multiple of ten before it is reported,
		// e.g. 57 becomes 50.
		int percent = ProcessKiller.getInstance(mContext).getUsedMemPercent() / 10 * 10;
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.d(TAG, "memory percent: " + percent);
		}

		Report event = ReportBuilder.build("event");
		event.putField("event", "peformance_menu_memory");
		event.putField("category", "Performance");
		event.putField("action", "Menu - Memory");
		event.putField("feature", "Performance");
		event.putField("screen", "Performance - Main Screen");
		event.putField("interactive", String.valueOf(true));
		event.putField("&cd18",
				String.valueOf(percent));

		reportManager.report(event);
	}

	/**
	 * update description layout after clean up ends
	 */
	private void updateDesc(long freedSize) {
		if (getActivity() == null) {
			return;
		}

		// A freed size of zero or less shows nothing and leaves any current description and its
		// timer alone.
		if (freedSize <= 0) {
			return;
		}

		mDesc.setText(mContext.getString(R.string.mc_memory_clean_result,
				freedSize));
		mDesc.setVisibility(View.VISIBLE);
		// Each call replaces the pending hide, so the message stays 3 seconds after the latest
		// result.
		if (mHideDescRunnable != null) {
			mUiHandler.removeCallbacks(mHideDescRunnable);
		}
		mHideDescRunnable = new Runnable() {

			@Override
			public void run() {
				hideDesc();
			}
		};
		mUiHandler.postDelayed(mHideDescRunnable, sDescTTL);
	}
	
	/**
	 * Update memory summary percent
	 */
	private void updateSummary() {
		mSummary.setText(mContext.getString(R.string.so_memory_in_use, mUsedMemPercent));
		mSummary.setVisibility(View.VISIBLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Created during view creation, so its posts run on the UI thread; it exists before
		// onResume registers the listeners that post to it.
		mUiHandler = new Handler();
		mSummary = (TextView) view.findViewById(R.id.summary);
		mDesc = (TextView) view.findViewById(R.id.description);
		// The description stays hidden until a clean-up result arrives.
		mDesc.setVisibility(View.GONE);
		return view;
	}
	
	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		mAttrLayout = R.layout.so_mc_entry;
		mContext = context.getApplicationContext();
		// Refreshes before reading so the first summary is current; no view exists yet, so only
		// the field is set here.
		ProcessKiller.getInstance(mContext).refreshUsedMemPercent();
		mUsedMemPercent = ProcessKiller.getInstance(mContext).getUsedMemPercent();
		
		mAttrFeature = context.getString(R.string.feature_mc);
		mAttrDisabledIcon = R.drawable.mc_entry_icon_disabled;
		mAttrTitle = context.getString(R.string.mc_title);
		mAttrIcon = R.drawable.mc_entry_icon;
	}

	@Override
	public void onOptimizeEnd(BatchOptimizeMgr.BatchOptimizeRequest request,
			BatchOptimizeMgr.BatchOptimizeResult result) {
		Logger.d(TAG, "onOptimizeEnd");
		// Refreshes and then reads, because the optimization may have changed memory use; the text
		// change itself is posted to the UI thread.
		ProcessKiller.getInstance(mContext).refreshUsedMemPercent();
		mUsedMemPercent = ProcessKiller.getInstance(mContext).getUsedMemPercent();
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				updateSummary();
			}
		});
	}

	@Override
	public void onOptimizeProgress(BatchOptimizeMgr.BatchOptimizeRequest request, String progress) {
		
	}

	@Override
	public void onOptimizeStart(BatchOptimizeMgr.BatchOptimizeRequest request) {
		
	}

	@Override
	public void onPause() {
		// Uses the same enabled check as onResume before removing the listeners.
		if (isFeatureEnable()) {
			ProcessKiller.getInstance(getActivity()).unregMemUpdateListener(this);
			BatchOptimizeMgr.getInstance(mContext).unregisterListener(this);
			ProcessKiller.getInstance(getActivity()).unregCleanUpListener(this);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isFeatureEnable()) {
			// Refreshes the percent before reading it, then registers the listeners and draws the
			// summary.
			ProcessKiller.getInstance(mContext).refreshUsedMemPercent();
			mUsedMemPercent = ProcessKiller.getInstance(mContext).getUsedMemPercent();
			ProcessKiller.getInstance(mContext).regMemUpdateListener(this);
			BatchOptimizeMgr.getInstance(mContext).registerListener(this);
			ProcessKiller.getInstance(getActivity()).regCleanUpListener(this);
			updateSummary();
		}
	}

	@Override
	public void onStateChange(ProcessKiller.CleanMemState state, ProcessKiller.StateParam params) {
		// Without params there is no freed size to show.
		if (params == null) {
			return;
		}
		final long freedSize = params.freedSize;
		// Only the CleanFinishPre state with a positive freed size posts a description; every
		// other state is ignored.
		if (ProcessKiller.CleanMemState.CleanFinishPre == state) {
			if (freedSize > 0) {
				mUiHandler.post(new Runnable() {
					@Override
					public void run() {
						updateDesc(freedSize);
					}
				});
			}
		}
	}

	@Override
	public void onUsedMemoryUpdate() {
		Logger.d(TAG, "onUsedMemoryUpdate");
		// Reads the current percent without calling refresh, unlike onResume and onOptimizeEnd.
		mUsedMemPercent = ProcessKiller.getInstance(mContext).getUsedMemPercent();
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				updateSummary();
			}
		});
	}
	
	@Override
	public boolean takeAction() {
		boolean actionResult = !BatchOptimizeMgr.getInstance(mContext)
				.isOptimizeInProgress()
				? super.takeAction()
				: false;
		// Sent on every tap, including taps refused because an optimization is in progress.
		sendEventReport();
		return actionResult;
	}

}
