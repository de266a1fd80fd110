package com.quavevex.suite.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;

import com.intel.android.service.ServiceManager;
import com.quavevex.suite.coachmark.CoachMarkDialog;
import com.zenrivio.activity.MainActivity;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The dashboard's coach marks (MonetizationConsentFragment): shown once where the branding enables
 * them; a tap goes through their pages and closes them, and they don't come again.
 */
@RunWith(RobolectricTestRunner.class)
public class MonetizationConsentJobTest {

    @Test
    public void theCoachMarksShowOnceWhereTheBrandingEnablesThem() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.COACH_MARK_ENABLED, "true");
        dashboard(app);
        final Dialog coachMarks = ShadowDialog.getLatestDialog();
        assertTrue(coachMarks instanceof CoachMarkDialog && coachMarks.isShowing());

        coachMarks.findViewById(android.R.id.content).performClick();
        assertTrue(coachMarks.isShowing());
        coachMarks.findViewById(android.R.id.content).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(coachMarks.isShowing());
        assertTrue(StateManager.getInstance(app).isCoachMarkShown());

        dashboard(app);
        assertTrue(coachMarks == ShadowDialog.getLatestDialog());
    }

    @Test
    public void theyDoNotShowWithoutTheBranding() {
        dashboard(RuntimeEnvironment.getApplication());
        assertFalse(ShadowDialog.getLatestDialog() instanceof CoachMarkDialog);
    }

    private static void dashboard(Application app) {
        ServiceManager.getInstance(app).waitInitialization();
        RegPolicyManager.getInstance(app).setEULAAcceptance(true);
        Robolectric.buildActivity(MainActivity.class,
                InternalIntent.get(app, "mcafee.intent.action.mainscreen")).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
