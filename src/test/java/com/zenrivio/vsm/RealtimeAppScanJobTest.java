package com.zenrivio.vsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.vsm.sdk.RealtimeScanMgr;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.vsmandroid.AlertDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A new app reaches the realtime scan through the manifest's package receiver: one whose APK holds
 * a signature of the engine's list is a threat (notification, threat details); a clean one is not.
 */
@RunWith(RobolectricTestRunner.class)
public class RealtimeAppScanJobTest {

    @Test
    public void aNewAppHoldingASignatureRaisesTheThreatAndACleanOneDoesNot() throws Exception {
        final Application app = VsmTry.licensed();
        VsmTry.signatures(app, "Test.Malw,Trojan,4d414c57\n");
        final ThreatMgr threats = (ThreatMgr) VirusScanMgr.getInstance(app).getVsmMgr("sdk:ThreatMgr");
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final Application running = VsmTry.running(app);
        while (null != VsmTry.nextStartedActivity(running)) {
            // what earlier tests started
        }

        VsmTry.install(app, "com.example.bad", "xxMALWxx");
        assertTrue(VsmTry.until(() -> threats.isInfected(Threat.buildObjUri("app", "com.example.bad"))));
        final Threat threat = threats.getThreat(Threat.buildObjUri("app", "com.example.bad"));
        assertEquals("Test.Malw", threat.getName());
        assertTrue(VsmTry.until(() -> !shadowOf(nm).getAllNotifications().isEmpty()));
        final Intent[] details = new Intent[1];
        assertTrue(VsmTry.until(() -> null != (details[0] = VsmTry.nextStartedActivity(running))));
        assertEquals(AlertDetails.class.getName(), details[0].getComponent().getClassName());

        final List<String> finished = new CopyOnWriteArrayList<String>();
        ((RealtimeScanMgr) VirusScanMgr.getInstance(app).getVsmMgr("sdk:RealtimeScanMgr"))
                .registerRealtimeScanObserver(new RealtimeScanMgr.RealtimeScanObserver() {
                    @Override public void onScanStart(String type, String enumName) { }
                    @Override public void onScanClean(ScanObj obj, int weight) { }
                    @Override public void onScanDetect(InfectedObj obj) { }
                    @Override public void onScanFinish(String type, String enumName, List<InfectedObj> infected) {
                        finished.add(enumName);
                    }
                });
        VsmTry.install(app, "com.example.good", "nothing here");
        assertTrue(VsmTry.until(() -> finished.contains("com.example.good")));
        assertFalse(threats.isInfected(Threat.buildObjUri("app", "com.example.good")));
        assertNull(VsmTry.nextStartedActivity(running));
    }

    @Test
    public void theShownThreatIsQueuedOnceWhenNewThreatsArrive() throws Exception {
        final Application app = VsmTry.licensed();
        VsmTry.signatures(app, "Test.Malw,Trojan,4d414c57\n");
        final ThreatMgr threats = (ThreatMgr) VirusScanMgr.getInstance(app).getVsmMgr("sdk:ThreatMgr");
        VsmTry.install(app, "com.example.bad1", "xxMALWxx");
        assertTrue(VsmTry.until(() -> threats.isInfected(Threat.buildObjUri("app", "com.example.bad1"))));
        VsmTry.install(app, "com.example.bad2", "xxMALWxx");
        assertTrue(VsmTry.until(() -> threats.isInfected(Threat.buildObjUri("app", "com.example.bad2"))));
        // the first alert is not up yet while its launcher passes again (every 5 seconds)
        Thread.sleep(11000);
        final List<Threat> queued = ReflectionHelpers.getStaticField(AlertDetails.class, "sThreatList");
        synchronized (ReflectionHelpers.getStaticField(AlertDetails.class, "OBJ_LIST_SYNC")) {
            assertEquals(queued.toString(), new HashSet<Threat>(queued).size(), queued.size());
        }
    }
}
