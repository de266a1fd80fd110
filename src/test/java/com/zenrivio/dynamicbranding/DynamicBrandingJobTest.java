package com.zenrivio.dynamicbranding;

import static com.alvavo.csp.services.CloudPlatformJobTest.await;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alvavo.csp.services.CloudPlatformJobTest;
import com.zenrivio.dynamicbranding.standin.BrandingServer;
import com.zenrivio.report.standin.ReportCollector;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Job: Google Play's install referrer stores the campaign, which is reported; the command server's
 * state query names a branding id, which starts the dynamic branding: the branding server (its
 * stand-in) answers with its content, whose configuration sets the help address.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicBrandingJobTest {

    @Test
    public void theReferrerIsReportedAndTheBrandingContentSetsTheHelpAddress() throws Exception {
        final ReportCollector collector = ReportCollector.start(ReportCollector.PORT);
        final BrandingServer branding = BrandingServer.start(BrandingServer.PORT, new File("stubs/data/branding"));
        try {
            final String printed = CloudPlatformJobTest.run(
                    "send:com.android.vending.INSTALL_REFERRER?referrer=utm_campaign%3DSpring%26utm_source%3Dmail;"
                    + "activated:123456;server:sq -bid BRAND7;send:com.zenrivio.vsm_android_sbm.schedule_hb;"
                    + "alarm:com.zenrivio.vsm_android_sbm.start_heart_beat");
            // the campaign stored is reported from the storage (which the new branding id clears)
            assertNotNull(printed, collector.await("\"campaign\":\"Spring\"", 60000));
            // stubs/data/branding/config_info.txt's help address
            final ConfigManager config = ConfigManager.getInstance(RuntimeEnvironment.getApplication());
            assertTrue(printed, await(() -> "http://help.branded.example/mobile/{0}/help.aspx".equals(
                    config.getStringConfig(ConfigManager.Configuration.MMS_HELP_URL))));
        } finally {
            branding.stop();
            collector.stop();
        }
    }
}
