package com.zenrivio.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.alvavo.csp.services.CloudPlatformJobTest;
import com.zenrivio.instrumentation.HistoryReportDB;
import com.zenrivio.instrumentation.InstrumentationInfo;
import com.zenrivio.report.standin.ReportCollector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job: a screen shown is reported through the report manager to its channels: the analytics
 * tracker posts the hit to the collector (its stand-in) at once; the CDW channel keeps it in its
 * history until its daily dispatch reminder goes off, then posts the history and the
 * instrumentation report.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsJobTest {

    @Test
    public void aScreenShownReachesTheCollectorThroughTheAnalyticsAndCdwChannels() throws Exception {
        final ReportCollector collector = ReportCollector.start(ReportCollector.PORT);
        try {
            final String printed = CloudPlatformJobTest.run("tap:Virus scan;schedule:mfe.report.cdw.dispatch");
            assertNotNull(printed, collector.await("\"screen\":\"Security Scan - Main Screen\"", 60000));
            assertNotNull(printed, collector.await("screen=Security%20Scan%20-%20Main%20Screen", 60000));
            assertNotNull(printed, collector.await("/cdw/instrumentation <?xml", 60000));
            // the dispatch reports the heartbeat
            assertNotNull(printed, collector.await("\"event\":\"heartbeat_app_on_device\"", 60000));
            // nothing of the history before the dispatch
            assertFalse(printed, printed.split("-- step schedule:")[0].contains("report collector: /cdw/"));
        } finally {
            collector.stop();
        }
    }

    @Test
    public void aHistoryLimitKeepsThatManyReports() {
        final HistoryReportDB history = new HistoryReportDB(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 5; i++) {
            history.add(new InstrumentationInfo());
        }
        history.setLimit(3);
        assertEquals(3, history.getCount());
    }
}
