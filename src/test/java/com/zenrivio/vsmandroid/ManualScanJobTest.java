package com.zenrivio.vsmandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zenrivio.ap.ApTestApp;
import com.zenrivio.app.MainActivity;
import com.zenrivio.vsm.VsmTry;
import com.zenrivio.vsm.config.VsmConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Scan now runs the device scan over the apps installed (the realtime scan is off, so only the
 * manual scan sees them); its summary lists what it found with the counts, as does the list the
 * pane's banner opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualScanJobTest {

    @Test
    public void scanNowFindsTheInfectedAppAndSummarisesTheScan() throws Exception {
        final Application app = VsmUiTry.start();
        VsmConfig.getInstance(app).setValue("SETTINGS", "OasSwitch", "false");
        VsmTry.install(app, "com.example.bad", "xxMALWxx");
        VsmTry.install(app, "com.example.notes", "nothing here");
        final MainActivity main = VsmUiTry.pane(app);
        assertTrue(ApTestApp.texts(main).contains("No threats found"));

        ApTestApp.tap(main, "Scan now");
        final OdsSummary summary = VsmUiTry.opened(app, OdsSummary.class);
        assertTrue(VsmTry.until(() -> ApTestApp.texts(summary).contains("com.example.bad")));
        final List<String> shown = ApTestApp.texts(summary);
        assertTrue(shown.toString(), shown.containsAll(List.of("1 threat detected", "com.example.bad", "Threat: a trojan")));
        // threats found 1, items scanned 2 (the two apps installed)
        final int found = shown.indexOf("Threats found");
        assertEquals(List.of("1", "2"), shown.subList(found + 1, found + 3));
        assertTrue(ApTestApp.texts(main).contains("1 threat found"));
        // the pane's banner opens the list of the threats found
        ApTestApp.tap(main, "1 threat detected");
        final InfectionAlert threats = VsmUiTry.opened(app, InfectionAlert.class);
        assertTrue(VsmTry.until(() -> ApTestApp.texts(threats).containsAll(List.of("com.example.bad", "Threat: a trojan"))));
    }
}
