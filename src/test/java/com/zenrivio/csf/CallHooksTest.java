package com.zenrivio.csf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.csf.frame.FirewallLog;
import com.zenrivio.reminder.reject.RejectCallDB;
import com.zenrivio.reminder.reject.RejectPopupWindow;
import com.zenrivio.resources.R;
import com.zenrivio.utils.feature.FeatureManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Calls reach the filter the way the phone delivers them: a ringing call through the call-state
 * listener of IncomingCallHook, a dialled one through the manifest's OutgoingCallReceiver. The
 * rules are the ones stored in csf.settings.
 */
@RunWith(RobolectricTestRunner.class)
public class CallHooksTest {

    private static FirewallLog log() {
        return (FirewallLog) FirewallFrame.getExistInstance().get().getService(FirewallFrame.Service.CallLog);
    }

    /** The final result data of NEW_OUTGOING_CALL: the number called, null when cancelled. */
    private static String dial(Application app, String number) {
        final String[] placed = {"none"};
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
                .putExtra(Intent.EXTRA_PHONE_NUMBER, number), null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        placed[0] = getResultData();
                    }
                }, null, Activity.RESULT_OK, number, null);
        shadowOf(Looper.getMainLooper()).idle();
        return placed[0];
    }

    @Test
    public void aBlockedCallerIsEndedAndLoggedOthersAndContactsRing() throws Exception {
        final Application app = CsfTestApp.start(false);
        CsfTestApp.block("5550100");
        CsfTestApp.contact(app, "Ann", "5550123");

        assertTrue(CsfTestApp.ring(app, "+1 555 0100"));
        assertEquals("Blocked a call from +1 555 0100", CsfTestApp.toast());
        assertEquals(1, log().getCount());
        assertEquals(FirewallLog.CATALOG_INCOMING_CALL, log().getLogs().get(0).mCatalog);
        assertFalse(CsfTestApp.ring(app, "5550199"));

        // "Allow only the allowed list", whose callers include the contacts by default: a contact
        // rings, any other caller is ended.
        app.getSharedPreferences("csf.settings", 0).edit().putString("CSF_INCOMING_CALLS_RULES", "2").commit();
        assertFalse(CsfTestApp.ring(app, "5550123"));
        assertTrue(CsfTestApp.ring(app, "5550199"));
        assertEquals(2, log().getCount());
    }

    @Test
    public void theOutgoingRuleCancelsACallToABlockedNumberButNeverAnEmergencyCall() throws Exception {
        final Application app = CsfTestApp.start(false);
        CsfTestApp.block("5550100");
        // The default outgoing rule allows every call.
        assertEquals("5550100", dial(app, "5550100"));

        app.getSharedPreferences("csf.settings", 0).edit().putString("CSF_OUTGOING_CALLS_RULES", "3").commit();
        assertNull(dial(app, "5550100"));
        assertEquals("5550111", dial(app, "5550111"));
        assertEquals(FirewallLog.CATALOG_OUTGOING_CALL, log().getLogs().get(0).mCatalog);

        app.getSharedPreferences("csf.settings", 0).edit().putString("CSF_OUTGOING_CALLS_RULES", "4").commit();
        assertNull(dial(app, "5550111"));
        assertEquals("112", dial(app, "112"));
    }

    @Test
    public void aStrangerUnansweredThreeTimesIsOfferedForTheBlockedListButNotAContact() throws Exception {
        final Application app = CsfTestApp.start(false);
        CsfTestApp.contact(app, "Ann", "5550123");
        for (int i = 0; i < 3; i++) {
            assertFalse(CsfTestApp.ring(app, "5550123"));
            assertFalse(CsfTestApp.ring(app, "5550177"));
            // The reminder counts each unanswered call on an executor thread of its own; on a
            // phone the calls come minutes apart.
            for (int j = 0; j < 100 && RejectCallDB.getInstance(app).getCallLog("5550177", 3).size() <= i; j++) {
                CsfTestApp.idle();
            }
        }
        Intent popup = shadowOf(app).getNextStartedActivity();
        for (int i = 0; i < 10 && null == popup; i++) {
            CsfTestApp.idle();
            popup = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(RejectPopupWindow.class.getName(), popup.getComponent().getClassName());
        assertEquals("5550177", popup.getStringExtra(RejectPopupWindow.NUMBER));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Yes adds the caller to the blocked list, whose next call is ended.
        final RejectPopupWindow window = Robolectric.buildActivity(RejectPopupWindow.class, popup).setup().get();
        CsfTestApp.idle();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.yes).performClick();
        assertTrue(window.isFinishing());
        assertEquals("5550177 was added to the blocked list", CsfTestApp.toast());
        assertTrue(CsfTestApp.ring(app, "5550177"));
    }

    @Test
    public void messagesAreNotFilteredOnThisAndLaterAndroidVersions() {
        CsfTestApp.start(false);
        final FeatureManager features = FeatureManager.getInstance();
        assertTrue(features.isFeatureEnabled(FirewallFrame.Service.InCallFilter.getUri()));
        assertTrue(features.isFeatureEnabled(FirewallFrame.Service.OutCallFilter.getUri()));
        assertFalse(features.isFeatureEnabled(FirewallFrame.Service.InSmsFilter.getUri()));
        assertFalse(features.isFeatureEnabled(FirewallFrame.Service.InMMSFilter.getUri()));
    }
}
