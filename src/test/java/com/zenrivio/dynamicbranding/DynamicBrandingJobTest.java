package com.zenrivio.dynamicbranding;

import static org.junit.Assert.assertTrue;

import com.alvavo.csp.services.CloudPlatformJobTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: Google Play's install referrer stores the campaign, which is reported; the command server's
 * state query names a branding id, which starts the dynamic branding: the branding server (its
 * stand-in) answers with its content, whose configuration sets the help address the help screen
 * then opens.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicBrandingJobTest {

    @Test
    public void theReferrerIsStoredAndTheBrandingContentSetsTheHelpAddress() throws Exception {
        final String printed = CloudPlatformJobTest.run("serve:collector;serve:branding;"
                + "send:com.android.vending.INSTALL_REFERRER?referrer=utm_campaign%3DSpring%26utm_source%3Dmail;"
                + "activated:123456;server:sq -bid BRAND7;send:com.zenrivio.vsm_android_sbm.schedule_hb;"
                + "alarm:com.zenrivio.vsm_android_sbm.start_heart_beat;tap:Help");
        // the campaign stored is reported from the storage (which the new branding id clears)
        assertTrue(printed, printed.contains("\"campaign\":\"Spring\""));
        assertTrue(printed, printed.contains("branding server: /branding "));
        // stubs/data/branding/config_info.txt's help address, for the locale
        assertTrue(printed, printed.contains("page http://help.branded.example/mobile/en-US/help.aspx"));
    }
}
