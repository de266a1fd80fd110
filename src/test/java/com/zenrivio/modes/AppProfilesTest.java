package com.zenrivio.modes;

import static com.zenrivio.batteryadvisor.BatteryDevice.find;
import static com.zenrivio.batteryadvisor.BatteryDevice.idle;
import static com.zenrivio.batteryadvisor.BatteryDevice.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.EditText;

import com.zenrivio.app.InternalIntent;
import com.zenrivio.app.MainActivity;
import com.zenrivio.batteryadvisor.BatteryDevice;
import com.zenrivio.modes.managers.AccessManager;
import com.zenrivio.modes.managers.CredentialManager;
import com.zenrivio.pinmanager.MainMenuPinActivity;
import com.zenrivio.resources.R;
import com.zenrivio.sc.Screens;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Job: the profiles' entry of the privacy pane, behind the PIN, lists Main, Office, Kids and Guest;
 * a profile without apps is not switched to; one with apps becomes the current profile and its
 * launcher the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppProfilesTest {

    @Test
    public void theProfilesAreListedBehindThePinAndAProfileWithAppsBecomesTheHomeScreen() throws Exception {
        final Application app = BatteryDevice.start(RuntimeEnvironment.getApplication());
        StateManager.getInstance(app).setUserPIN("123456");
        StateManager.getInstance(app).setActivated(true);
        Screens.accessibilityOn(app);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                InternalIntent.get(app, InternalIntent.ACTION_MAIN + ".privacy")).setup().get();
        idle(1);
        tap(main, app.getString(R.string.label_setmode));
        final Intent askPin = shadowOf(main).getNextStartedActivityForResult().intent;
        final MainMenuPinActivity pin = Robolectric.buildActivity(MainMenuPinActivity.class,
                new Intent(askPin).setClassName(app, MainMenuPinActivity.class.getName())).setup().get();
        ((EditText) pin.findViewById(R.id.EditTextPIN)).setText("123456");
        pin.findViewById(R.id.ButtonSubmit).performClick();
        shadowOf(main).receiveResult(askPin, shadowOf(pin).getResultCode(), null);
        idle(2);
        for (String profile : new String[] {"Office", "Kids", "Guest"}) {
            assertNotNull(profile, find(main, profile));
        }

        tap(main, "Kids");
        tap(main, app.getString(R.string.label_btn_activate));
        assertEquals("Kids Profile is off", toast());
        assertEquals("", CredentialManager.getCurrModeName(app));

        // The user gives Kids an app of the phone's launcher apps (EditModeFragment saves it so).
        Screens.install(app, "com.example.game", 1000);
        final AccessManager apps = new AccessManager(app);
        CredentialManager.setListGrid(apps.getBuiltListGrid(apps.buildAllList(), new ArrayList<String>()));
        CredentialManager.setProtectedListGrid(new ArrayList<String>(Arrays.asList("com.example.game")),
                app, "Kids", "Kids", 0);
        tap(main, app.getString(R.string.label_btn_activate));
        assertEquals("Kids Profile is on", toast());
        assertEquals("Kids", CredentialManager.getCurrModeName(app));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, app.getPackageName() + ".AliasForHomeActivity")));
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theProfilesPaneClosesWhenResumedWithoutTopAppMonitoring() throws Exception {
        final Application app = BatteryDevice.start(RuntimeEnvironment.getApplication());
        StateManager.getInstance(app).setUserPIN("123456");
        StateManager.getInstance(app).setActivated(true);
        Screens.accessibilityOn(app);
        final ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                InternalIntent.get(app, InternalIntent.ACTION_MAIN + ".privacy")).setup();
        final MainActivity main = screen.get();
        idle(1);
        tap(main, app.getString(R.string.label_setmode));
        final Intent askPin = shadowOf(main).getNextStartedActivityForResult().intent;
        final MainMenuPinActivity pin = Robolectric.buildActivity(MainMenuPinActivity.class,
                new Intent(askPin).setClassName(app, MainMenuPinActivity.class.getName())).setup().get();
        ((EditText) pin.findViewById(R.id.EditTextPIN)).setText("123456");
        pin.findViewById(R.id.ButtonSubmit).performClick();
        shadowOf(main).receiveResult(askPin, shadowOf(pin).getResultCode(), null);
        idle(2);
        assertNotNull(find(main, "Kids"));

        // The user turns the app's accessibility service off in the system's settings and comes back.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0);
        screen.pause().resume();
        idle(1);
        assertNull(find(main, "Kids"));
    }

    /** The text of the last toast (the app's toasts show their text in a view of their own). */
    private static String toast() {
        return ((android.widget.TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.toast_text)).getText().toString();
    }
}
