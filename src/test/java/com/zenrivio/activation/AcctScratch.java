package com.zenrivio.activation;

import com.zenrivio.oobe.BackgroundActivationState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AcctScratch {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        android.app.Application app = RuntimeEnvironment.getApplication();
        com.intel.android.service.ServiceManager.getInstance(app).waitInitialization();
        com.ixsarix.standin.CommandServer s = com.ixsarix.standin.CommandServer.start(8080, new java.io.File(app.getCacheDir(), "cs"), "#WS#", "01", "3C4F8A21D09B6E57A1F2C3D4E5F60718");
        s.setAccounts(new java.io.File("stubs/data/activation.txt"));
        System.out.println("RESULT " + new BackgroundActivationState(app).populateDataAndExecute(null));
        com.ixsarix.standin.CommandServer.stop();
    }
}
