package com.zenrivio.report.analytics;

import com.zenrivio.report.Report;

/**
 * Report handler interface. Destination for report field adapters.
 */
interface ReportHandler {
    /**
     * Handles the input report.
     * @param report the report to handle.
     */
    void onReport(Report report);
}
