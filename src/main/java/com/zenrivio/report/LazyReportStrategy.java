package com.zenrivio.report;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Collection;

/**
 * 
 * A basic implementation of ReportStrategy
 * <p>
 * It is an lazy report strategy which just report to all available channels.
 * 
 * @see ReportStrategy
 * 
 */
public class LazyReportStrategy implements ReportStrategy {
	protected final Context mContext;

	/**
	 * Public constructor
	 * 
	 * @param context
	 */
	public LazyReportStrategy(Context context) {
		mContext = context.getApplicationContext(); // lifecycle -> process
	}

	/**
	 * Public constructor for generating this class from Inflater system.
	 * 
	 * @param context
	 * @param attrs
	 */
	public LazyReportStrategy(Context context, AttributeSet attrs) {
		mContext = context.getApplicationContext(); // lifecycle -> process
	}

	/**
	 * Every channel is initialized, whether or not it becomes available.
	 */
	public void initialize(Collection<ReportChannel> channels) {
		for (ReportChannel channel : channels) {
			channel.initialize();
		}
	}

	/**
	 * True if at least one channel is available, and false for an empty collection.
	 */
	public boolean isAvailable(Collection<ReportChannel> channels) {
		for (ReportChannel channel : channels) {
			if (channel.isAvailable()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Every available channel gets the same report instance. From ReportManagerImpl it is already
	 * read only, so channels that adapt it work on clones.
	 */
	public void report(Collection<ReportChannel> channels, Report report) {
		for (ReportChannel channel : channels) {
			if (channel.isAvailable()) {
				channel.report(report);
			}
		}
	}

}
