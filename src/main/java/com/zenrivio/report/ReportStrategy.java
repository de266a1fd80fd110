package com.zenrivio.report;

import java.util.Collection;

/**
 * The interface for report strategy.
 * <p>
 * This is used for integrated report decision at application level. The basic
 * rules are as following the interface definition.
 * 
 * @see ReportChannel
 * 
 */
public interface ReportStrategy {
	/**
	 * initialize the strategy with its channels.
	 * 
	 * @param channels
	 */
	void initialize(Collection<ReportChannel> channels);

	/**
	 * detect whether the report strategy is available.
	 * 
	 * @param channels
	 * @return
	 */
	boolean isAvailable(Collection<ReportChannel> channels);

	/**
	 * The begining point for a report.
	 * 
	 * @param report
	 * @param channels
	 */
	void report(Collection<ReportChannel> channels, Report report);
}
