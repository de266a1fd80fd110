package com.zenrivio.report;

/**
 * ReportChannel is an end point of a channel which the report going through.
 * 
 * @see LooseReport
 * @see StrictReport
 * @see Report
 * @see ReportManager
 * @see ReportStrategy
 */
public interface ReportChannel {
	/**
	 * Called by the strategy for every configured channel, including ones that never become
	 * available.
	 */
	void initialize();

	/**
	 * to detect whether the report channel is available
	 * 
	 * @return
	 */
	boolean isAvailable();

	/**
	 * Actual report of the msgInfo
	 * 
	 * @param report
	 */
	void report(Report report);
}
