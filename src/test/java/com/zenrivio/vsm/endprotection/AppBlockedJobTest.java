package com.zenrivio.vsm.endprotection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.monitor.MMSAccessibilityService;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.VsmTry;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.vsmandroid.AlertDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * While the scan action is "ask", a flagged app brought to the front (as the app's accessibility
 * service sees it) is blocked by VSMAppBlocked; its details button shows the threat and skip lets
 * the app be.
 */
@RunWith(RobolectricTestRunner.class)
public class AppBlockedJobTest {

    @Test
    public void aFlaggedAppComingToTheFrontIsBlocked() throws Exception {
        final Application app = VsmTry.licensed();
        final Application running = VsmTry.running(app);
        VsmTry.signatures(app, "Test.Malw,Trojan,4d414c57\n");
        final ThreatMgr threats = (ThreatMgr) VirusScanMgr.getInstance(app).getVsmMgr("sdk:ThreatMgr");
        VsmTry.install(app, "com.example.bad", "xxMALWxx");
        assertTrue(VsmTry.until(() -> threats.isInfected(Threat.buildObjUri("app", "com.example.bad"))));
        VsmTry.until(() -> null != VsmTry.nextStartedActivity(running));
        while (null != VsmTry.nextStartedActivity(running)) {
            // the threat details of the detection, and what earlier tests started
        }

        // the user turns the app's accessibility service on
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + MMSAccessibilityService.class.getName());
        final MMSAccessibilityService service = Robolectric.buildService(MMSAccessibilityService.class).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        final AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.example.bad");
        event.setClassName("com.example.bad.MainActivity");
        service.onAccessibilityEvent(event);

        final Intent[] blocked = new Intent[1];
        assertTrue(VsmTry.until(() -> null != (blocked[0] = VsmTry.nextStartedActivity(running))));
        assertEquals("mcafee.intent.action.vsm.VSMAppBlocked", blocked[0].getAction());
        final VSMAppBlocked screen = Robolectric.buildActivity(VSMAppBlocked.class,
                new Intent(blocked[0]).setClass(app, VSMAppBlocked.class)).setup().get();
        screen.findViewById(R.id.btn_details).performClick();
        final Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(AlertDetails.class.getName(), details.getComponent().getClassName());
        screen.findViewById(R.id.btn_skip).performClick();
        assertTrue(screen.isFinishing());
    }
}
