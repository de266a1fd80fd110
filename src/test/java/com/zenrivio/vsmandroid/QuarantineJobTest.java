package com.zenrivio.vsmandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.zenrivio.ap.ApTestApp;
import com.zenrivio.app.MainActivity;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.quarantine.QuarantineManager;
import com.zenrivio.standin.ManifestBroadcasts;
import com.zenrivio.vsm.VsmTry;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Where the app may disable other apps (a build the phone's maker installs holds
 * CHANGE_COMPONENT_ENABLED_STATE), the threat's details offer Quarantine: the app is disabled and
 * listed in the pane's quarantine, from which Restore enables it again and scans it again.
 */
@RunWith(RobolectricTestRunner.class)
public class QuarantineJobTest {

    @Test
    public void aQuarantinedAppIsRestoredAndScannedAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CHANGE_COMPONENT_ENABLED_STATE");
        final Application app = VsmUiTry.start();
        assertTrue(QuarantineManager.getInstance(app).isAvailable());
        // the settings' "Quarantine threats", off by default
        VsmConfig.getInstance(app).setValue("SETTINGS", "Quarantine", "true");
        final ThreatMgr threats = (ThreatMgr) VirusScanMgr.getInstance(app).getVsmMgr("sdk:ThreatMgr");
        VsmTry.install(app, "com.example.bad", "xxMALWxx");
        final AlertDetails alert = VsmUiTry.opened(app, AlertDetails.class);
        ApTestApp.tap(alert, "Quarantine");
        assertTrue(VsmTry.until(() -> QuarantineManager.getInstance(app).isQuarantined("com.example.bad")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getApplicationEnabledSetting("com.example.bad"));

        // an update of the app (PACKAGE_REMOVED with EXTRA_REPLACING) leaves it quarantined
        ManifestBroadcasts.send(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", "com.example.bad", null))
                .putExtra(Intent.EXTRA_REPLACING, true));
        final MainActivity main = VsmUiTry.pane(app);
        ApTestApp.tap(main, "Quarantine");
        assertTrue(ApTestApp.texts(main).toString(), ApTestApp.texts(main).contains("com.example.bad"));
        ApTestApp.tap(main, "Select all");
        ApTestApp.tap(main, "Restore");
        assertTrue(VsmTry.until(() -> !QuarantineManager.getInstance(app).isQuarantined("com.example.bad")));
        assertTrue(VsmTry.until(() -> threats.isInfected(Threat.buildObjUri("app", "com.example.bad"))));
    }
}
