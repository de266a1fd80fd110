package com.zenrivio.android.salive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

/**
 * Web protection's URL rating SDK refuses a configuration file that lacks the partner key (the
 * SDK, process-wide, keeps the configuration it had).
 */
@RunWith(RobolectricTestRunner.class)
public class SDKClientTest {

    @Test
    public void configWithoutSecretIsRefused() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final FileWriter w = new FileWriter(new File(context.getFilesDir(), "sa_sdk.txt"));
        w.write("SALiveSPID=partner\n");
        w.close();
        try {
            SDKClient.initialize(context, "sa_sdk.txt");
            fail();
        } catch (SDKException e) {
            assertEquals(SDKException.SDKFault.INVALID_PARAMETER, e.getFault());
        }
    }
}
