package com.zenrivio.devicecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.ap.ApTestApp;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.app.MainActivity;
import com.zenrivio.devicecontrol.fragments.DeviceControlFeatureFragment;
import com.zenrivio.devicecontrol.sdk.DeviceControlMgr;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.fragment.toolkit.GroupFragment;
import com.zenrivio.monitor.MMSAccessibilityService;
import com.zenrivio.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Device control from its entry in the privacy pane (hidden from Android 6 on, as its code says:
 * the entry is clicked as the pane would): the device groups with the apps that use each; blocking
 * an app's camera sets its app-op, a toast tells when that app comes to the front, and reset
 * allows it again.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {

    private static int camera(Application app) {
        return ((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_CAMERA, 0, "com.example.camera");
    }

    @Test
    public void blockingAnAppsCameraSetsItsAppOpUntilReset() throws Exception {
        final Application app = ApTestApp.start();
        ApTestApp.install(app, "com.example.camera", "CAMERA", "READ_CONTACTS");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                InternalIntent.get(app, InternalIntent.ACTION_MAIN + ".privacy")).setup().get();
        ApTestApp.idle();
        final GroupFragment entries = (GroupFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.subPane).getChildFragmentManager().findFragmentById(R.id.ap_main_entries);
        final FragmentHolder entry = entries.getChildByName("devicecontrol");
        assertTrue(entry.isHidden());
        ((DeviceControlFeatureFragment) entry.get()).takeAction();
        ApTestApp.idle();
        ApTestApp.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Got it");
        final List<String> groups = ApTestApp.texts(main);
        assertTrue(groups.toString(), groups.containsAll(List.of("Device control", "app can use Camera",
                "app can use Contacts", "0 app blocked", "1")));

        ApTestApp.tap(main, "app can use Camera");
        assertTrue(ApTestApp.texts(main).containsAll(List.of("1 app can use Camera", "com.example.camera")));
        ApTestApp.tap(main, "Allowed");
        assertTrue(ApTestApp.texts(main).contains("1 app blocked"));
        assertEquals(AppOpsManager.MODE_IGNORED, camera(app));

        // the user turns the app's accessibility service on: it sees the app that comes to the front
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + MMSAccessibilityService.class.getName());
        final MMSAccessibilityService service = Robolectric.buildService(MMSAccessibilityService.class).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        final AccessibilityEvent front = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        front.setPackageName("com.example.camera");
        front.setClassName("com.example.camera.MainActivity");
        service.onAccessibilityEvent(front);
        ApTestApp.idle();
        // the app's toasts show their text in their own view
        final Toast toast = ShadowToast.getLatestToast();
        assertEquals("This app is blocked from using: Camera",
                ((TextView) ((ViewGroup) toast.getView()).getChildAt(0)).getText().toString());

        main.onBackPressed();
        ApTestApp.idle();
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(1));
        ApTestApp.idle();
        assertEquals(AppOpsManager.MODE_ALLOWED, camera(app));

        // the user's data is cleared while the camera's page shows: no app is left to list
        ApTestApp.tap(main, "app can use Camera");
        final DeviceControlMgr dc = DeviceControlMgr.getInstance(app);
        dc.clearData();
        dc.notifyAppsChanged(dc.getSupportedDevices());
        ApTestApp.idle();
        assertTrue(ApTestApp.texts(main).toString(),
                ApTestApp.texts(main).containsAll(List.of("0 app can use Camera", "0 app blocked")));
    }
}
