package com.zenrivio.report;

import static org.junit.Assert.assertTrue;

import com.alvavo.csp.services.CloudPlatformJobTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        final String[] printed = CloudPlatformJobTest.run(
                "serve:collector;tap:Virus scan;schedule:mfe.report.cdw.dispatch").split("-- step schedule:");
        assertTrue(printed[0], has(printed[0], "report collector: /analytics {", "\"screen\":\"Security Scan - Main Screen\""));
        // nothing of the history before the dispatch
        assertTrue(printed[0], !printed[0].contains("report collector: /cdw/"));
        assertTrue(printed[1], has(printed[1], "report collector: /cdw/history ", "screen=Security%20Scan%20-%20Main%20Screen"));
        assertTrue(printed[1], has(printed[1], "report collector: /cdw/instrumentation <?xml", "<instrumentation "));
        // the dispatch reports the heartbeat
        assertTrue(printed[1], has(printed[1], "report collector: /analytics {", "\"event\":\"heartbeat_app_on_device\""));
    }

    /** Whether a line printed starts with the text (after its indent) and holds the other. */
    private static boolean has(String printed, String start, String holds) {
        for (String line : printed.split("\n")) {
            if (line.trim().startsWith(start) && line.contains(holds)) {
                return true;
            }
        }
        return false;
    }
}
