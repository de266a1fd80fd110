package com.zenrivio.cloudscan.mc20;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenrivio.cloudscan.standin.ReputationServer;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.vsm.VsmTry;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

/**
 * A new app is looked up on the reputation server the cloud scan setting names (the stand-in on
 * this machine): a rating above 0 raises the threat, none leaves the app clean. The engine's
 * detections are reported to the same server by the scheduled cloud report, then dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudReputationJobTest {

    @Test
    public void aNewAppRatedByTheServerIsAThreatAndItsInfectionIsReported() throws Exception {
        final Application app = VsmTry.licensed();
        final Application running = VsmTry.running(app);
        VsmTry.signatures(app, "Test.Malw,Trojan,4d414c57\n");
        final File data = new File(app.getCacheDir(), "reputation.txt");
        VsmTry.write(data, "com.example.fakebank,H,Android/FakeBank.A,6\ncom.example.notes,0\n");
        final ThreatMgr threats = (ThreatMgr) VirusScanMgr.getInstance(app).getVsmMgr("sdk:ThreatMgr");
        final ReputationServer server = ReputationServer.start(ReputationServer.PORT, data);
        try {
            VsmTry.install(app, "com.example.fakebank", "an app");
            VsmTry.install(app, "com.example.notes", "another app");
            assertTrue(VsmTry.until(() -> threats.isInfected(Threat.buildObjUri("app", "com.example.fakebank"))));
            assertTrue(VsmTry.until(() -> null != CloudReputationDB.getInstance(running).getReputation("com.example.notes", AppReputationMgr.GET_ALL)));
            assertFalse(threats.isInfected(Threat.buildObjUri("app", "com.example.notes")));

            // a detection of the engine is reported to the server (signature telemetry)
            VsmTry.install(app, "com.example.bad", "xxMALWxx");
            // the device is on Wi-Fi, where the reports go
            shadowOf((ConnectivityManager) running.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                            0, true, NetworkInfo.State.CONNECTED));
            final CloudReputationDB db = CloudReputationDB.getInstance(running);
            assertTrue(VsmTry.until(() -> !db.getPendingInfectionReport().isEmpty()));
            new ScheduleCloudReportReminder().fire(running, 1, new ScheduleCallback() {
                @Override public void onFinish() { }
                @Override public void onPostpone(long timeGap) { }
            });
            assertTrue(VsmTry.until(() -> !server.getReports().isEmpty()));
            assertTrue(server.getReports().get(0), server.getReports().get(0).contains("Test.Malw"));
            assertTrue(VsmTry.until(() -> db.getPendingInfectionReport().isEmpty()));
        } finally {
            server.stop();
        }
    }
}
