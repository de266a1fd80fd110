/*
 * Delivers reports to a subclass only after initialize() has run and the "user_accepted_eula" user
 * flag reads true. Each report is routed through the adapter registered for its name, or the "*"
 * adapter if there is none. Adapters come in through addItem(), and with no adapters at all a
 * report passes through unchanged. onAvailabilitychanged() fires when the flag is found true.
 */
package com.zenrivio.report;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.inflater.Inflater;
import com.intel.android.log.Logger;
import com.zenrivio.provider.User;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * @see ReportChannel
 */
public abstract class AdaptableReportChannel implements Inflater.ItemContainer<Object>,
		ReportChannel {
	private final static String TAG = "AdaptableReportChannel";

	/**
	 * Both flags are volatile so a change made in one thread is seen by callers of isAvailable()
	 * in other threads.
	 */
	private volatile boolean mInitialized = false;
	private volatile boolean mIsLegal = false;
	private final Map<String, ReportAdapter> mAdapters = new HashMap<String, ReportAdapter>();
	protected final Context mContext;

	public AdaptableReportChannel(Context context, AttributeSet attrs) {
		mContext = context.getApplicationContext();
	}

	public void addItem(Object o) {
		if (o instanceof ReportAdapter) {
			// Adapters are keyed by from name, so a later adapter with the same from name replaces
			// the earlier one.
			mAdapters.put(((ReportAdapter) o).getFromName(), (ReportAdapter) o);
		} else {
			if (Logger.isLoggable(TAG, Log.WARN)) {
				Logger.warn(TAG, "addItem() doens't support " + o.getClass());
			}
		}
	}

	protected final ReportAdapter getAdapter(Report report) {
		ReportAdapter adapter = mAdapters.get(report.getName());
		// fall back to the wildcard adapter
		adapter = adapter == null ? mAdapters.get("*")
				: adapter;
		return adapter;
	}

	/**
	 * initialize from the Inflater system.
	 */
	public void initialize() {
		// currently just check the legal status
		mIsLegal = User.getBoolean(mContext,
				"user_accepted_eula");
		mInitialized = true;
		onAvailabilitychanged();
	}

	/**
	 * check whether current channel is available.
	 */
	public boolean isAvailable() {
		// The && stops legalCheck() from running, and re-reading the flag, before initialize() has
		// been called.
		return mInitialized && legalCheck();
	}

	final protected boolean legalCheck() {
		if (!mIsLegal) {
			// While the flag is false it is re-read on every call, so acceptance after
			// initialize() takes effect on the next check. Once true it is kept and never re-read.
			mIsLegal = User.getBoolean(mContext,
					"user_accepted_eula");
			if (mIsLegal) {
				onAvailabilitychanged();
			}
		}
		return mIsLegal;
	}

	/**
	 * This callback will be called upon the availability changes
	 */
	protected void onAvailabilitychanged() {

	}

	public void onFinishInflate() {
	}

	/**
	 * the callback for this channel.
	 * 
	 * @param report
	 */
	protected abstract void onReport(Report report);

	final public void report(Report report) {
		if (!isAvailable()) {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, getClass().getCanonicalName()
						+ " is not available yet, aborted " + report);
			}
			return;
		}

		// With adapters present, a report is dropped if neither its name nor "*" has an adapter,
		// or if the adapter returns null (for example toname "!").
		if (mAdapters.isEmpty()) {
			onReport(report);
		} else {
			ReportAdapter adapter = getAdapter(report);
			if (adapter != null) {
				Report out = adapter.adapt(report);
				if (out != null) {
					onReport(out);
				}
			}
		}
	}
}
