package com.zenrivio.vsmandroid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;

import com.zenrivio.activity.MainActivity;
import com.zenrivio.ap.ApTestApp;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.utils.phone.standin.PhoneProviders;
import com.zenrivio.vsm.VsmTry;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The threat guide from the main scan screen: Remove on a message the scan lists cannot delete it
 * (the app is not the SMS app), so the phone's SMS app opens and the guide tells the user to
 * delete the message there; the threat stays.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreatGuideJobTest {

    @Test
    public void removingAMessageOpensTheSmsAppThenTheGuide() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_SMS");
        PhoneProviders.install();
        final Application app = VsmUiTry.start();
        final ComponentName messages = new ComponentName("com.android.messaging", "com.android.messaging.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(messages);
        final IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(messages, launcher);
        Settings.Secure.putString(app.getContentResolver(), "sms_default_application", "com.android.messaging");
        final ContentValues sms = new ContentValues();
        sms.put("address", "5550100");
        sms.put("body", "see xxMALWxx");
        sms.put("date", System.currentTimeMillis());
        sms.put("read", 0);
        app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
        final ThreatMgr threats = (ThreatMgr) VirusScanMgr.getInstance(app).getVsmMgr("sdk:ThreatMgr");
        assertTrue(VsmTry.until(() -> !threats.getAllThreatList().isEmpty()));

        final MainActivity dashboard = Robolectric.buildActivity(MainActivity.class,
                InternalIntent.get(app, "mcafee.intent.action.mainscreen")).setup().get();
        ApTestApp.idle();
        ApTestApp.tap(dashboard, "View results");
        ApTestApp.idle();
        ApTestApp.tap(dashboard, "Remove");
        final Intent[] smsApp = new Intent[1];
        assertTrue(VsmTry.until(() -> null != (smsApp[0] = VsmTry.nextStartedActivity(VsmTry.running(app)))
                && "com.android.messaging".equals(smsApp[0].getComponent().getPackageName())));
        final GuideDialog guide = VsmUiTry.opened(app, GuideDialog.class);
        assertTrue(ApTestApp.texts(guide).toString(), ApTestApp.texts(guide).containsAll(
                List.of("Delete this message", "Delete this message in your messaging app.", "see xxMALWxx", "Got it")));
        assertFalse(threats.getAllThreatList().isEmpty());
    }
}
