package com.zenrivio.vsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.engine.standin.UpdateServer;
import com.zenrivio.utils.UpdateUtils;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * An update asks the update server that res/raw/vsm_mcscfg names (the stand-in on this machine)
 * for the signatures; the engine's database grows by the new one, which then detects.
 */
@RunWith(RobolectricTestRunner.class)
public class SignatureUpdateJobTest {

    @Test
    public void anUpdateFromTheServerAddsASignatureThatThenDetects() throws Exception {
        final Application app = VsmTry.licensed();
        VsmTry.signatures(app, "Test.Malw,Trojan,4d414c57\n");
        final File served = new File(app.getCacheDir(), "sdb_update.txt");
        VsmTry.write(served, "Test.Malw,Trojan,4d414c57\nTest.Spyer,Malware,5350594552\n");
        final McsUpdateMgr updates = (McsUpdateMgr) VirusScanMgr.getInstance(app).getVsmMgr("sdk:McsUpdateMgr");
        final VsmConfig config = VsmConfig.getInstance(app);
        assertTrue(VsmTry.until(() -> null == updates.getRunningMcsUpdate()));
        final String before = updates.getMcsVersion();

        final UpdateServer server = UpdateServer.start(UpdateServer.PORT, served);
        try {
            final McsUpdateMgr.McsUpdateTask task = updates.startMcsUpdate(new UpdateUtils.UpdateRequest(
                    "UpdateManual", 2, config.getSDBUpdateURL(), config.getMCSUpdateURL(), null), null);
            assertTrue(VsmTry.until(() -> task.getUpdateStatus() == McsUpdateMgr.Status.Succeeded));
            assertTrue(task.isUpdated());
        } finally {
            server.stop();
        }
        assertTrue(before, updates.getMcsVersion().endsWith(".2"));

        final ThreatMgr threats = (ThreatMgr) VirusScanMgr.getInstance(app).getVsmMgr("sdk:ThreatMgr");
        VsmTry.install(app, "com.example.spy", "..SPYER..");
        assertTrue(VsmTry.until(() -> threats.isInfected(Threat.buildObjUri("app", "com.example.spy"))));
        assertEquals("Test.Spyer", threats.getThreat(Threat.buildObjUri("app", "com.example.spy")).getName());
    }
}
