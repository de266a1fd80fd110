package com.zenrivio.report.cdw;

import com.zenrivio.report.Report;

/**
 * Supplies a Report, the type InstrumentationReportMaker.addReport accepts.
 */
public interface InstrumentationReportProvider {
    /**
     * @return the instrumentation report.
     */
    Report getInstrumentationReport();
}
