package com.zenrivio.report;

/**
 * This is application level report manager.
 * <p>
 * With this API, we can report any message to the report channels.
 * 
 * @see LooseReport
 * @see StrictReport
 * @see Report
 * @see ReportChannel
 * @see ReportStrategy
 */
public interface ReportManager {
	/**
	 * The service name for getting the service through the service manager.
	 */
	static final String NAME = "mfe.reporting";

	/**
	 * To check whether the report manager is available
	 * 
	 * @return
	 */
	boolean isAvailable();

	/**
	 * Make a report by specified report entity.
	 * 
	 * @param report
	 */
	void report(Report report);
}
