package com.zenrivio.securityscancontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.engine.standin.UpdateServer;
import com.zenrivio.mdm.auth.MdmAuthService;
import com.zenrivio.mdm.connmgr.IMdmConnMgr;
import com.zenrivio.mdm.connmgr.MdmConnMgrService;
import com.zenrivio.mdm.crypto.SymmetricCrypto;
import com.zenrivio.vsm.VsmTry;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;

/**
 * A device-management agent binds the manifest's MDM service and gets a session; a vendor key
 * that is not certified gets no commands, and the blacklist refresh is set on its alarm. The
 * commands of a logged-in agent run through SecurityScanControl: a remote scan finds the file
 * holding a signature, an update asks the update server, and the threats and logs are read back.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlJobTest {

    @Test
    public void anAgentGetsASessionAndTheCommandsScanUpdateAndReadThreats() throws Exception {
        final Application app = VsmTry.licensed();
        VsmTry.signatures(app, "Test.Malw,Trojan,4d414c57\n");

        final Intent bind = new Intent().setComponent(new ComponentName(app, MdmConnMgrService.class));
        assertNotNull(app.getPackageManager().resolveService(bind, 0));
        final MdmConnMgrService service = Robolectric.buildService(MdmConnMgrService.class, bind).create().get();
        final IMdmConnMgr conn = IMdmConnMgr.Stub.asInterface(service.onBind(bind));
        final String session = conn.getSessionKey();
        assertNotNull(session);
        assertNull(conn.login(SymmetricCrypto.encrypt("not a certified vendor key", session)));
        final Intent refresh = new Intent(MdmAuthService.MDM_AUTH_SERVICE_ACTION).setPackage(app.getPackageName());
        assertEquals(MdmAuthService.class.getName(),
                app.getPackageManager().resolveService(refresh, 0).serviceInfo.name);
        boolean set = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(
                Context.ALARM_SERVICE)).getScheduledAlarms()) {
            set |= null != alarm.operation && refresh.filterEquals(shadowOf(alarm.operation).getSavedIntent());
        }
        assertTrue(set);

        // with realtime protection off, an app holding a signature is found by the remote scan
        final SecurityScanControl control = SecurityScanControl.getInstance(VsmTry.running(app));
        final VsmConfig config = VsmConfig.getInstance(app);
        config.setValue("SETTINGS", "OasSwitch", "false");
        try {
            final ThreatMgr threats = (ThreatMgr) VirusScanMgr.getInstance(app).getVsmMgr("sdk:ThreatMgr");
            final String remote = com.zenrivio.dsf.scan.core.Threat.buildObjUri("app", "com.example.remote");
            VsmTry.install(app, "com.example.remote", "xxMALWxx");
            assertFalse(VsmTry.until(() -> threats.isInfected(remote)));
            control.RunOnDemandScan();
            assertTrue(VsmTry.until(() -> threats.isInfected(remote)));
            assertFalse(control.getAllThreats().isEmpty());
        } finally {
            config.setValue("SETTINGS", "OasSwitch", "true");
        }

        final File served = new File(app.getCacheDir(), "sdb_update.txt");
        VsmTry.write(served, "Test.Malw,Trojan,4d414c57\nTest.Spyer,Malware,5350594552\n");
        final McsUpdateMgr updates = (McsUpdateMgr) VirusScanMgr.getInstance(app).getVsmMgr("sdk:McsUpdateMgr");
        assertTrue(VsmTry.until(() -> null == updates.getRunningMcsUpdate()));
        final UpdateServer server = UpdateServer.start(UpdateServer.PORT, served);
        try {
            control.RunUpdate();
            assertTrue(VsmTry.until(() -> control.getSignatureVersion().endsWith(".2")));
        } finally {
            server.stop();
        }
        assertFalse(control.getSecurityLogs().isEmpty());
    }
}
