package com.zenrivio.vsmandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;

import com.zenrivio.ap.ApTestApp;
import com.zenrivio.app.MainActivity;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.vsm.VsmTry;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.TrustedThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The realtime scan's alert for a potentially unwanted program offers Keep besides Remove; kept,
 * after the user confirms, the app is trusted, no longer a threat, and the pane shows the trusted
 * list with it.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreatKeepJobTest {

    @Test
    public void aKeptProgramMovesToTheTrustedList() throws Exception {
        final Application app = VsmUiTry.start();
        final ThreatMgr threats = (ThreatMgr) VirusScanMgr.getInstance(app).getVsmMgr("sdk:ThreatMgr");
        VsmTry.install(app, "com.example.ads", "xxPUP!xx");
        final AlertDetails alert = VsmUiTry.opened(app, AlertDetails.class);
        assertTrue(ApTestApp.texts(alert).toString(), ApTestApp.texts(alert).containsAll(List.of("Detected as: Test.Pup", "Remove", "Keep")));
        ApTestApp.tap(alert, "Keep");
        final Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(ApTestApp.texts(confirm.getWindow().getDecorView()).contains("com.example.ads is a threat. Keep it anyway?"));
        ApTestApp.tap(confirm.getWindow().getDecorView(), "Yes");
        final String ads = Threat.buildObjUri("app", "com.example.ads");
        assertTrue(VsmTry.until(() -> !threats.isInfected(ads)));
        assertTrue(alert.isFinishing());

        final TrustedThreatMgr trusted = (TrustedThreatMgr) VirusScanMgr.getInstance(app).getVsmMgr("sdk:TrustedThreatMgr");
        assertEquals("com.example.ads", trusted.getAllTrusted().get(0).pkg);
        final MainActivity main = VsmUiTry.pane(app);
        assertTrue(ApTestApp.texts(main).containsAll(List.of("No threats found", "Trusted list")));
        ApTestApp.tap(main, "Trusted list");
        assertTrue(ApTestApp.texts(main).contains("com.example.ads"));
    }
}
