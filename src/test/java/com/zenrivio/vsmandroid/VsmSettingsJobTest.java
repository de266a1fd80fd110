package com.zenrivio.vsmandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.ListView;

import com.zenrivio.ap.ApTestApp;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.app.SettingsActivity;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.VsmTry;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The virus scan's settings page (settings.vsm): turning "Scan apps" off is stored in VsmConfig,
 * after which a new app is not scanned as it is installed and the manual scan leaves the apps out.
 */
@RunWith(RobolectricTestRunner.class)
public class VsmSettingsJobTest {

    @Test
    public void scanAppsOffStopsTheAppScans() throws Exception {
        final Application app = VsmUiTry.start();
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                InternalIntent.get(app, InternalIntent.ACTION_SETTINGS + ".vsm")).setup().get();
        ApTestApp.idle();
        assertTrue(ApTestApp.texts(settings).toString(), ApTestApp.texts(settings).containsAll(
                List.of("Real-time scan", "Scan apps", "Scan potentially unwanted programs", "Scan files")));
        assertTrue(VsmConfig.getInstance(app).getManualScanConfig().mScanApp);

        ApTestApp.tap(settings, "Scan apps");
        assertFalse(VsmConfig.getInstance(app).getBoolValue("SETTINGS", "PackageScan", true));
        assertFalse(VsmConfig.getInstance(app).getManualScanConfig().mScanApp);
        final ThreatMgr threats = (ThreatMgr) VirusScanMgr.getInstance(app).getVsmMgr("sdk:ThreatMgr");
        VsmTry.install(app, "com.example.bad", "xxMALWxx");
        VsmTry.install(app, "com.example.ads", "xxPUP!xx");
        assertFalse(VsmTry.until(() -> threats.isInfected(Threat.buildObjUri("app", "com.example.ads"))));
        assertFalse(threats.isInfected(Threat.buildObjUri("app", "com.example.bad")));
    }

    @Test
    public void aScheduleTypeItsListenerRefusesIsNotStored() throws Exception {
        final Application app = VsmUiTry.start();
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                InternalIntent.get(app, InternalIntent.ACTION_SETTINGS + ".vsm")).setup().get();
        ApTestApp.idle();
        ListView list = settings.findViewById(android.R.id.list);
        list.setSelection(list.getCount() - 1);
        ApTestApp.idle();
        ApTestApp.tap(settings, "Scheduled scan (On)");
        final ScheduleTypePreference type = (ScheduleTypePreference) ((ScheduledScanSettingsFragment) settings
                .getFragmentManagerEx().findFragmentById(R.id.subPane).get()).findPreference("pref_key_scheduled_scan_type");
        type.setOnPreferenceChangeListener((preference, value) -> false);
        ApTestApp.tap(settings, "Schedule");
        ApTestApp.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Custom");
        assertEquals("1", type.getValue());
    }

    @Test
    public void aReadOnlyPolicyKeepsScanAppsOn() throws Exception {
        final Application app = VsmUiTry.start();
        VsmConfig.getInstance(app).setValue("SETTINGS", "SettingsReadonly", "true");
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                InternalIntent.get(app, InternalIntent.ACTION_SETTINGS + ".vsm")).setup().get();
        ApTestApp.idle();
        try {
            ApTestApp.tap(settings, "Scan apps");
            assertTrue(VsmConfig.getInstance(app).getBoolValue("SETTINGS", "PackageScan", true));
        } finally {
            VsmConfig.getInstance(app).setValue("SETTINGS", "SettingsReadonly", "false");
        }
    }
}
