package com.zenrivio.modes;

import static com.zenrivio.batteryadvisor.BatteryDevice.find;
import static com.zenrivio.batteryadvisor.BatteryDevice.idle;
import static com.zenrivio.batteryadvisor.BatteryDevice.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.zenrivio.app.InternalIntent;
import com.zenrivio.app.MainActivity;
import com.zenrivio.batteryadvisor.BatteryDevice;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.modes.adapt.ModesLockActivity;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Job: the Kids profile, given an app in its editor and switched on, is the home screen with that
 * app; another app in front is blocked by the profiles' lock; leaving the profile asks the PIN.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileHomeScreenTest {

    @Test
    public void aProfileIsTheHomeScreenWithItsAppsBlocksTheOthersAndIsLeftWithThePin() throws Exception {
        final Application app = BatteryDevice.start(RuntimeEnvironment.getApplication());
        StateManager.getInstance(app).setUserPIN("123456");
        StateManager.getInstance(app).setActivated(true);
        // the activated user's licence reaches the features (as the activation screens tell it)
        new LicenseManagerDelegate(app).notifyLicenseChanged();
        final AccessibilityService service = Screens.accessibilityOn(app);
        Screens.install(app, "com.example.game", 1000);
        Screens.install(app, "com.example.chat", 1000);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                InternalIntent.get(app, InternalIntent.ACTION_MAIN + ".privacy")).setup().get();
        idle(1);
        tap(main, app.getString(R.string.label_setmode));
        pin(main);

        // Kids's editor: the game ticked and saved
        View row = find(main, "Kids");
        while (null == row.findViewById(R.id.next)) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.next).performClick();
        idle(2);
        tap(main, "com.example.game");
        tap(main, app.getString(R.string.modes_save));
        idle(2);
        tap(main, "Kids");
        tap(main, app.getString(R.string.label_btn_activate));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, app.getPackageName() + ".AliasForHomeActivity")));
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        idle(2);
        assertNotNull(find(home, "Kids"));
        assertNotNull(find(home, "com.example.game"));
        assertNull(find(home, "com.example.chat"));

        // the chat app in front: the profiles' lock screen covers it
        Screens.front(service, "com.example.chat", "com.example.chat.MainActivity");
        idle(4);
        assertNotNull(started(app, ModesLockActivity.class));

        // leaving for Main asks the PIN, then Main is on and the profile's home screen is off
        tap(home, app.getString(R.string.label_change_mode));
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.mode_main));
        final Intent ask = started(app, AskMmsPinActivity.class);
        final AskMmsPinActivity asking = Robolectric.buildActivity(AskMmsPinActivity.class, ask).setup().get();
        assertEquals("Kids", CredentialManager.getCurrModeName(app));
        pin(asking);
        assertEquals("", CredentialManager.getCurrModeName(app));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, app.getPackageName() + ".AliasForHomeActivity")));
    }

    @Test
    public void anAppPinnedToTheLastButtonShowsThere() throws Exception {
        final Application app = BatteryDevice.start(RuntimeEnvironment.getApplication());
        Screens.accessibilityOn(app);
        final ArrayList<String> kids = new ArrayList<String>(
                Arrays.asList("com.example.a", "com.example.b", "com.example.c"));
        for (String pkg : kids) {
            Screens.install(app, pkg, 1000);
        }
        final AccessManager apps = new AccessManager(app);
        CredentialManager.setListGrid(apps.getBuiltListGrid(apps.buildAllList(), new ArrayList<String>()));
        CredentialManager.setProtectedListGrid(kids, app, "Kids", "Kids", 0);
        CredentialManager.setCurrModeName("Kids", app);
        // com.example.c pinned to the fifth button only
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefFavoriteApps", "{\"Kids\":[null,null,null,null,"
                + "{\"PACKAGE_NAME\":\"com.example.c\",\"CLASS_NAME\":\"com.example.c.MainActivity\"}]}").commit();
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle(2);
        assertEquals(View.VISIBLE, home.findViewById(R.id.imageButton5).getVisibility());
    }

    /** The first screen of the class started since the last look, or null. */
    private static Intent started(Application app, Class<?> screen) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (null != intent && (null == intent.getComponent()
                || !screen.getName().equals(intent.getComponent().getClassName()))) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        return intent;
    }

    /** The PIN screen the activity asks for its result, given the right PIN. */
    private static void pin(Activity activity) throws Exception {
        final Intent askPin = shadowOf(activity).getNextStartedActivityForResult().intent;
        final MainMenuPinActivity pin = Robolectric.buildActivity(MainMenuPinActivity.class,
                new Intent(askPin).setClassName(activity, MainMenuPinActivity.class.getName())).setup().get();
        ((EditText) pin.findViewById(R.id.EditTextPIN)).setText("123456");
        pin.findViewById(R.id.ButtonSubmit).performClick();
        shadowOf(activity).receiveResult(askPin, shadowOf(pin).getResultCode(), null);
        idle(2);
    }
}
