package com.zenrivio.report;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.inflater.Inflater;
import com.intel.android.log.Logger;
import com.intel.android.service.GenericDelegable;
import com.intel.android.util.SnapshotList;

/**
 * Report Manager (under service environment)
 * <p>
 * Note: the channels and the strategy should be configured through the
 * Inflater mechanism. If no strategy is configured, a
 * {@link LazyReportStrategy} is used. Every report is locked (read only)
 * before it is handed to the strategy.
 * 
 * @see Report
 * @see ReportManager
 * @see ReportStrategy
 * @see ReportChannel
 */
public class ReportManagerImpl extends GenericDelegable implements
		Inflater.ItemContainer<Object>, ReportManager {
	private static final String TAG = "ReportManagerImpl";
	private final SnapshotList<ReportChannel> mChannels = new SnapshotList<ReportChannel>();
	private ReportStrategy mStrategy;

	/**
	 * Public constructor
	 * 
	 * @param context
	 */
	public ReportManagerImpl(Context context) {
		this(context, null);
	}

	/**
	 * Public constructor for Inflater system.
	 * 
	 * @param context
	 * @param attrs
	 * @see GenericDelegable
	 */
	public ReportManagerImpl(Context context, AttributeSet attrs) {
		super(context);
		// The default strategy, which any strategy inflated through addItem() replaces.
		mStrategy = new LazyReportStrategy(context);
	}

	/**
	 * Channels accumulate in the order they are added. For strategies, the last one added replaces
	 * the earlier one.
	 */
	public void addItem(Object o) {
		// -- the strategy will override if you are specify multiple of those.
		if (o instanceof ReportChannel) {
			mChannels.add((ReportChannel) o);
		} else if (o instanceof ReportStrategy) {
			mStrategy = (ReportStrategy) o;
		} else {
			if (Logger.isLoggable(TAG, Log.WARN)) {
				Logger.warn(TAG, "addItem() doens't support " + o.getClass());
			}
		}
	}

	public String getName() {
		return ReportManager.NAME;
	}

	/**
	 * Channels are initialized through the current strategy, so a strategy must be added before
	 * this runs to take part in initialization.
	 */
	public void initialize() {
		mStrategy.initialize(mChannels.getAll());
		super.initialize();
	}

	public boolean isAvailable() {
		initializationCheck(); // check if it is necessary
		return mStrategy.isAvailable(mChannels.getAll());
	}

	public void onFinishInflate() {
	}

	public void report(Report report) {
		initializationCheck(); // check if it is necessary
		// Locked before delivery, so no channel can change the fields or name that later channels
		// see, and adapters must clone it. The lock is permanent, so the caller cannot edit this
		// report afterwards.
		report.setReadOnly();
		mStrategy.report(mChannels.getAll(), report);
	}

}
