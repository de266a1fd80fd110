/*
 * Routes every channel call to the single process-wide CDWReportManager, which holds the real
 * state and does the work. It passes the application context, so the manager never holds on to the
 * context that created this channel.
 */
package com.zenrivio.report.cdw;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.inflater.Inflater;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportChannel;

public class CDWReportChannel implements Inflater.ItemContainer<Object>, ReportChannel {
	private final Context mContext;
	
	public CDWReportChannel(Context context, AttributeSet attrs) {
		mContext = context.getApplicationContext();
	}

	@Override
	public void addItem(Object item) {
		CDWReportManager.getInstance(mContext).addItem(item);
	}

	@Override
	public void initialize() {
		CDWReportManager.getInstance(mContext).initialize();
	}

	@Override
	public boolean isAvailable() {
		return CDWReportManager.getInstance(mContext).isAvailable();
	}

	@Override
	public void onFinishInflate() {
		CDWReportManager.getInstance(mContext).onFinishInflate();
	}

	@Override
	public void report(Report report) {
		CDWReportManager.getInstance(mContext).report(report);
	}

}
