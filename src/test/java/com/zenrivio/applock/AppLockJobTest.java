package com.zenrivio.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.intel.android.concurrent.AsyncExecutor;
import com.zenrivio.app.MainActivity;
import com.zenrivio.applock.app.AppLocked;
import com.zenrivio.pinmanager.MainMenuPinActivity;
import com.zenrivio.resources.R;
import com.zenrivio.sc.Screens;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * App lock from its entry in the privacy pane (ap_main_entries), behind the PIN: the app chosen is
 * locked; when it comes to the front AppLocked covers it until the PIN is entered; a removed app
 * leaves the locked apps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AppLockJobTest {

    @Test
    public void aLockedAppInFrontAsksThePinWhichLetsItThroughAndAWrongOneIsRefused() throws Exception {
        final Application app = Screens.started();
        // Activated with its PIN, as the activation wizard leaves the app.
        StateManager.getInstance(app).setUserPIN("123456");
        StateManager.getInstance(app).setActivated(true);
        final AccessibilityService service = Screens.accessibilityOn(app);
        Screens.install(app, "com.example.game", 1000);
        final MainActivity main = Screens.open(app, "mcafee.intent.action.main.privacy");
        Screens.tap(main, "App Lock");
        // The pane asks the PIN first (MainMenuPinActivity by its action).
        final Intent askPin = shadowOf(main).getNextStartedActivityForResult().intent;
        final MainMenuPinActivity pin = Robolectric.buildActivity(MainMenuPinActivity.class,
                new Intent(askPin).setClassName(app, MainMenuPinActivity.class.getName())).setup().get();
        enterPin(pin, "123456");
        assertTrue(pin.isFinishing());
        shadowOf(main).receiveResult(askPin, shadowOf(pin).getResultCode(), null);
        Screens.run(2);
        Screens.tap(main, "com.example.game");
        Screens.tap(main, "Lock");
        assertTrue(AppLockDataSet.getInstance(app).contains("com.example.game"));
        // The app lock watches the apps in front once the app's worker (AsyncExecutor's looper)
        // hands it the locked app; the initial scans hold that worker a second or two of real time,
        // which the looper's clock passes in a fraction: the worker catches up, as on a phone.
        shadowOf(AsyncExecutor.getHandler().getLooper()).idle();

        // The app comes to the front: after the lock delay, AppLocked covers it.
        Screens.front(service, "com.example.game", "com.example.game.MainActivity");
        Intent lock = null;
        for (int i = 0; i < 20 && null == lock; i++) {
            Screens.run(2);
            for (Intent next; null == lock && null != (next = shadowOf(app).getNextStartedActivity()); ) {
                lock = isLockScreen(next) ? next : null;
            }
        }
        assertEquals("com.example.game", lock.getStringExtra(AppLocked.INTENT_EXTRA_PKG_NAME));
        final AppLocked locked = Robolectric.buildActivity(AppLocked.class, lock).setup().get();
        Screens.front(service, app.getPackageName(), AppLocked.class.getName());
        assertTrue(Screens.texts(locked).contains("com.example.game is locked"));
        enterPin(locked, "111111");
        assertFalse(locked.isFinishing());
        assertTrue(Screens.texts(locked).contains("Incorrect PIN"));
        Screens.tap(locked, "OK");
        enterPin(locked, "123456");
        assertTrue(locked.isFinishing());

        // Back in front within the unlock time, the app is let through.
        while (null != shadowOf(app).getNextStartedActivity()) {
            // the screens started before
        }
        Screens.front(service, "com.example.game", "com.example.game.MainActivity");
        Screens.run(0.5);
        for (Intent next; null != (next = shadowOf(app).getNextStartedActivity()); ) {
            assertTrue(!isLockScreen(next));
        }

        // A removed app leaves the locked apps.
        assertEquals(1, AppLockDataSet.getInstance(app).size());
        Screens.uninstall(app, "com.example.game");
        assertEquals(0, AppLockDataSet.getInstance(app).size());

        // With the accessibility service turned off, the pane closes when the screen comes back.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        Screens.run(1);
        assertFalse(Screens.texts(main).contains("No locked apps"));
        assertTrue(Screens.texts(main).contains("Lock apps behind your PIN"));
    }

    /** A lock screen: AppLocked, or the kind of it the app's lock helper starts (the profiles'). */
    private static boolean isLockScreen(Intent intent) {
        try {
            return null != intent.getComponent()
                    && AppLocked.class.isAssignableFrom(Class.forName(intent.getComponent().getClassName()));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static void enterPin(Activity screen, String pin) throws Exception {
        ((EditText) screen.findViewById(R.id.EditTextPIN)).setText(pin);
        screen.findViewById(R.id.ButtonSubmit).performClick();
        Screens.run(1);
    }
}
