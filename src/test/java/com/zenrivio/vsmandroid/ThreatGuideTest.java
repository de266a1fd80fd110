package com.zenrivio.vsmandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.zenrivio.ap.ApTestApp;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.vsm.VsmTry;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The guide for a threat the app cannot remove by itself (HandleReadOnlyThreatUtils, the
 * manifest's guide action): for a potentially unwanted program its OK keeps the app; for a
 * trojan it only offers to disable it, which without the quarantine opens the app's settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreatGuideTest {

    private static Threat found(ThreatMgr threats, String pkg) throws Exception {
        final String uri = Threat.buildObjUri("app", pkg);
        assertTrue(VsmTry.until(() -> threats.isInfected(uri)));
        return threats.getThreat(uri);
    }

    @Test
    public void theGuideKeepsAProgramAndDisablesATrojan() throws Exception {
        final Application app = VsmUiTry.start();
        final ThreatMgr threats = (ThreatMgr) VirusScanMgr.getInstance(app).getVsmMgr("sdk:ThreatMgr");
        VsmTry.install(app, "com.example.ads", "xxPUP!xx");
        HandleReadOnlyThreatUtils.showGuideDialog(app, found(threats, "com.example.ads"),
                HandleReadOnlyThreatUtils.GuideDialogContentSet.NO_PERMISSION);
        GuideDialog guide = VsmUiTry.opened(app, GuideDialog.class);
        List<String> shown = ApTestApp.texts(guide);
        assertTrue(shown.toString(), shown.containsAll(List.of("Disable this app", "com.example.ads", "Keep", "Disable")));
        ApTestApp.tap(guide, "Keep");
        assertTrue(VsmTry.until(() -> !threats.isInfected(Threat.buildObjUri("app", "com.example.ads"))));

        VsmTry.install(app, "com.example.bad", "xxMALWxx");
        HandleReadOnlyThreatUtils.showGuideDialog(app, found(threats, "com.example.bad"),
                HandleReadOnlyThreatUtils.GuideDialogContentSet.NO_PERMISSION);
        guide = VsmUiTry.opened(app, GuideDialog.class);
        shown = ApTestApp.texts(guide);
        assertTrue(shown.toString(), shown.contains("Disable") && !shown.contains("Keep"));
        ApTestApp.tap(guide, "Disable");
        final Intent[] settings = new Intent[1];
        assertTrue(VsmTry.until(() -> null != (settings[0] = VsmTry.nextStartedActivity(VsmTry.running(app)))
                && "android.settings.APPLICATION_DETAILS_SETTINGS".equals(settings[0].getAction())));
        assertEquals("package:com.example.bad", settings[0].getDataString());
        assertFalse(threats.getThreat(Threat.buildObjUri("app", "com.example.bad")) == null);
    }
}
