package com.zenrivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.intel.android.service.ServiceManager;
import com.zenrivio.activation.WelcomeActivity;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.fragment.toolkit.EntryFragment;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.DateUtils2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    @Test
    public void aNewUserPassesTheWelcomeScreenAndReachesTheMainScreenWithTheFeatureEntries() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(app).waitInitialization();
        assertFalse(RegPolicyManager.getInstance(app).hasEULABeenAccepted());

        // The splash screen's first step sends a user who has not accepted the EULA to the
        // welcome screen.
        final ActivityController<SplashActivity> splash =
                Robolectric.buildActivity(SplashActivity.class).setup();
        final Intent welcome = nextStartedActivity(app);
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());

        // The user accepts: the welcome screen records it and answers the splash screen's step.
        final WelcomeActivity welcomeScreen =
                Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        welcomeScreen.findViewById(R.id.btn_next).performClick();
        assertTrue(RegPolicyManager.getInstance(app).hasEULABeenAccepted());
        shadowOf(splash.get()).receiveResult(welcome, shadowOf(welcomeScreen).getResultCode(),
                shadowOf(welcomeScreen).getResultIntent());

        // Then the splash screen opens the main screen by its action.
        final Intent main = nextStartedActivity(app);
        assertEquals(InternalIntent.ACTION_MAIN, main.getAction());
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(main, 0).activityInfo.name);
        final MainActivity mainScreen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Its main pane shows the entries of the features the licence shows, each with its
        // title; the wear entry stays hidden, as no watch is paired (WearableRestriction).
        int shown = 0;
        FragmentHolder entry;
        for (int i = 0; null != (entry = mainScreen.getMainEntryAt(i)); i++) {
            final EntryFragment fragment = (EntryFragment) entry.get();
            if (!entry.isHidden()) {
                final TextView title = (TextView) fragment.getView().findViewById(R.id.title);
                assertEquals(fragment.getName(), View.VISIBLE, title.getVisibility());
                assertTrue(fragment.getName(), 0 < title.getText().length());
                shown++;
            }
        }
        assertFalse(mainScreen.getMainEntryByName("vsm").isHidden());
        assertFalse(mainScreen.getMainEntryByName("csf").isHidden());
        assertTrue(mainScreen.getMainEntryByName("wear").isHidden());
        assertTrue(3 < shown);
    }

    @Test
    public void theSecurityReportMenuOpensTheReportPaneWhoseButtonLeadsToTheMainScreen() {
        final Application app = RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(app).waitInitialization();
        final MainActivity mainScreen = Robolectric.buildActivity(MainActivity.class,
                new Intent(InternalIntent.get(app, InternalIntent.ACTION_MAIN))).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(mainScreen).clickMenuItem(R.id.menu_security_report));
        shadowOf(Looper.getMainLooper()).idle();
        final TextView summary = (TextView) mainScreen.findViewById(R.id.pageSummary);
        // a new phone's report covers the time since the app's first start
        final long firstStart = StateManager.getInstance(app).getFirstRunTime();
        assertTrue(0 < firstStart && firstStart <= System.currentTimeMillis());
        assertEquals("Your security report covers the time since " + DateUtils2.formatDateTime(app, firstStart) + ".",
                summary.getText().toString());

        mainScreen.findViewById(R.id.btn_to_main_menu).performClick();
        final Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(InternalIntent.get(app, "mcafee.intent.action.mainscreen").getAction(), home.getAction());
        assertEquals("home_screen", home.getStringExtra("main_screen_action"));
    }

    /**
     * Lets the looper's clock run (the splash screen stays at least 3 s) and the background
     * threads its steps use (AsyncExecutor) until one starts.
     */
    private static Intent nextStartedActivity(Application app) throws InterruptedException {
        for (int step = 0; step < 300; step++) {
            final Intent next = shadowOf(app).getNextStartedActivity();
            if (null != next) {
                return next;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        throw new AssertionError("no activity started");
    }
}
