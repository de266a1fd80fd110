package com.zenrivio.vsm;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;

import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.utils.phone.standin.PhoneProviders;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The realtime message scan the user turned off stays off: a later permission change (which
 * restarts the message scan) does not turn it on, so a new SMS is not scanned. A class of its own,
 * since the framework of a JVM keeps the first test's application.
 */
@RunWith(RobolectricTestRunner.class)
public class RealtimeMessageScanSettingJobTest {

    /** Lets the looper's clock and the background threads run for the given 100 ms steps. */
    private static void idle(int steps) throws InterruptedException {
        for (int step = 0; step < steps; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    @Test
    public void aPermissionChangeLeavesTheMessageScanTheUserTurnedOffOff() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_SMS");
        PhoneProviders.install();
        final Application app = VsmTry.licensed();
        VsmTry.signatures(app, "Test.Malw,Trojan,4d414c57\n");
        VsmConfig.getInstance(app).setValue("SETTINGS", "MessageScan", "false");
        PermissionUtil.notifyChange();
        idle(20);

        final ContentValues sms = new ContentValues();
        sms.put("address", "5550100");
        sms.put("body", "see xxMALWxx");
        sms.put("date", System.currentTimeMillis());
        sms.put("read", 0);
        final long bad = android.content.ContentUris.parseId(
                app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms));
        idle(40);
        for (Threat threat : ((ThreatMgr) VirusScanMgr.getInstance(app).getVsmMgr("sdk:ThreatMgr")).getAllThreatList()) {
            assertFalse(threat.getInfectedObjID().startsWith(bad + ":"));
        }
    }
}
