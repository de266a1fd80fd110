package com.zenrivio.android.salive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import com.zenrivio.wp.sdk.WPReputation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

/**
 * Web protection's URL rating SDK: set-up from the SDK configuration file, and a URL on the
 * configured good list, which is rated safe without a lookup.
 */
@RunWith(RobolectricTestRunner.class)
public class SDKClientTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        SDKClient.tearDown();
    }

    private void writeConfig(String text) throws Exception {
        final FileWriter w = new FileWriter(new File(mContext.getFilesDir(), "sa_sdk.txt"));
        w.write(text);
        w.close();
    }

    @Test
    public void goodListHostIsSafeWithoutLookup() throws Exception {
        writeConfig("SALiveSPID=partner\nSALiveSecretKey=secret\nSALiveHost=127.0.0.1\n"
                + "SALiveGList=good.example, other.example\n");
        SDKClient.initialize(mContext, "sa_sdk.txt");
        assertEquals("partner", SDKClient.mConfiguration.get().spid);

        final SDKQueryResponse response = SDKClient.singleURLQuery("http://Good.example/page");
        assertNotNull(response);
        assertEquals(WPReputation.Risk.Minimal, response.urlRisk);
        // no block page for a safe site
        assertEquals("", response.redirectUrl);
    }

    @Test
    public void configWithoutSecretIsRefused() throws Exception {
        writeConfig("SALiveSPID=partner\n");
        try {
            SDKClient.initialize(mContext, "sa_sdk.txt");
            fail();
        } catch (SDKException e) {
            assertEquals(SDKException.SDKFault.INVALID_PARAMETER, e.getFault());
        }
        assertNull(SDKClient.mConfiguration.get());
        try {
            SDKClient.singleURLQuery("http://good.example/");
            fail();
        } catch (SDKException e) {
            assertEquals(SDKException.SDKFault.UNEXPECTED_EXCEPTION, e.getFault());
        }
    }
}
