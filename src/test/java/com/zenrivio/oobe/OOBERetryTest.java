package com.zenrivio.oobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.telephony.TelephonyManager;

import com.zenrivio.oobe.BackgroundRegistrationError.ResultCode;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.sc.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/**
 * A partner's background registration that gets no answer from the activation server is retried:
 * OOBERegManager sets the retry alarm, which reaches the manifest's receiver, and that tries the
 * stored registration again, one retry fewer each time.
 */
@RunWith(RobolectricTestRunner.class)
public class OOBERetryTest {

    private static Intent retryAlarm(Application app) {
        final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            final Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if ("com.zenrivio.oobe.registration.retry".equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void aRegistrationWithoutAnswerIsRetriedByItsAlarm() throws Exception {
        final Application app = Screens.started();
        // a phone on a mobile network
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("310260");
        final OOBERegManager manager = OOBERegManager.getInstance(app);
        manager.resetRetryData();
        manager.saveCredentialsToPreferenceFile(new Credential("ann@example.com", "Secret123", "+14155550123", "123456", null, null));
        final long retries = RegPolicyManager.getInstance(app).getLongPolicy("OOBE_RETRY_COUNT", 0L);
        assertTrue(1 < retries);

        assertEquals(ResultCode.ERROR_NETWORK, manager.doBackgroundRegistration(manager.getStoredUserData()));
        assertEquals(retries - 1, RegPolicyManager.getInstance(app).getLongPolicy("OOBE_RETRY_COUNT", 0L));
        final Intent alarm = retryAlarm(app);
        final List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(alarm, 0);
        assertEquals(OOBERetryReceiver.class.getName(), receivers.get(0).activityInfo.name);

        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().clear();
        app.sendBroadcast(alarm);
        for (int i = 0; i < 100 && retries - 2 != RegPolicyManager.getInstance(app).getLongPolicy("OOBE_RETRY_COUNT", 0L); i++) {
            Screens.run(0.2);
        }
        assertEquals(retries - 2, RegPolicyManager.getInstance(app).getLongPolicy("OOBE_RETRY_COUNT", 0L));
        assertTrue(manager.isUIRetryDone());
    }
}
