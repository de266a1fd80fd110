package com.quavevex.suite.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.intel.android.service.ServiceManager;
import com.zenrivio.activity.MainActivity;
import com.zenrivio.ap.ApTestApp;
import com.zenrivio.app.ActivityReportActivity;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.resources.R;
import com.zenrivio.standin.ManifestBroadcasts;
import com.zenrivio.utils.VsmInitScan;
import com.zenrivio.vsm.VsmTry;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The activity report's totals (MetricsReportFragment): the threats removed (a threat the
 * dashboard's Remove uninstalls) and the memory freed (stored in megabytes), or "0 MB" while none
 * was freed.
 */
@RunWith(RobolectricTestRunner.class)
public class MetricsReportJobTest {

    @Test
    public void aThreatRemovedOnTheDashboardCountsAndNoMemoryFreed() throws Exception {
        final Application app = VsmTry.licensed();
        VsmTry.signatures(app, "Test.Malw,Trojan,4d414c57\n");
        Robolectric.buildActivity(com.zenrivio.app.MainActivity.class, InternalIntent.get(app, InternalIntent.ACTION_MAIN)).setup();
        VsmTry.until(() -> 3 == VsmInitScan.getInstance(app).getVsmInitScanStatus());
        final ThreatMgr threats = (ThreatMgr) VirusScanMgr.getInstance(app).getVsmMgr("sdk:ThreatMgr");
        VsmTry.install(app, "com.example.bad", "xxMALWxx");
        assertTrue(VsmTry.until(() -> !threats.getAllThreatList().isEmpty()));
        // the dashboard's Remove starts the system's uninstaller and waits for its answer
        final MainActivity dashboard = Robolectric.buildActivity(MainActivity.class,
                InternalIntent.get(app, "mcafee.intent.action.mainscreen")).setup().get();
        ApTestApp.idle();
        ApTestApp.tap(dashboard, "View results");
        ApTestApp.idle();
        ApTestApp.tap(dashboard, "Remove");
        final ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        assertTrue(VsmTry.until(() -> null != (asked[0] = shadowOf(dashboard).peekNextStartedActivityForResult())));
        assertEquals(Intent.ACTION_DELETE, asked[0].intent.getAction());
        // the user confirms it
        shadowOf(app.getPackageManager()).removePackage("com.example.bad");
        ManifestBroadcasts.send(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", "com.example.bad", null)));
        shadowOf(dashboard).receiveResult(asked[0].intent, Activity.RESULT_OK, null);
        assertTrue(VsmTry.until(() -> 1 == StateManager.getInstance(app).getTotalThreatsRemoved()));
        final ActivityReportActivity report = report();
        assertEquals("1", text(report, R.id.txt_total_threats_removed));
        assertEquals("0 MB", text(report, R.id.txt_total_memory_freed));
    }

    @Test
    public void theMemoryFreedIsShownFromMegabytes() {
        StateManager.getInstance(RuntimeEnvironment.getApplication()).setLongPolicy("TotalMemoryFreed", 5);
        assertEquals("5.0 MB", text(report(), R.id.txt_total_memory_freed));
    }

    private static ActivityReportActivity report() {
        final Application app = RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(app).waitInitialization();
        return Robolectric.buildActivity(ActivityReportActivity.class,
                InternalIntent.get(app, "mcafee.intent.action.actr")).setup().get();
    }

    private static String text(ActivityReportActivity report, int id) {
        return ((TextView) report.findViewById(id)).getText().toString();
    }
}
