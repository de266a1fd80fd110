package com.zenrivio.ap.accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.zenrivio.ap.ApTestApp;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.asf.devicecontrol.ASFDeviceControlProvider;
import com.zenrivio.capability.CapabilityManagerDelegate;
import com.zenrivio.capability.devicecontrol.DeviceControlCapability;
import com.zenrivio.monitor.MMSAccessibilityService;
import com.zenrivio.notificationtray.Notification;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The first-run notice opens the accessibility guide; its button opens the system's accessibility
 * settings, and once the service is on the guide returns to the main screen. The device has no
 * ASF: its provider is unsupported and device control falls back to the app-ops provider.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityGuideTest {

    @Test
    public void theGuideLeadsToTheSettingsAndBackOnceTheServiceIsOn() throws Exception {
        final Application app = ApTestApp.start();
        Notification ftue = null;
        for (Notification notification : NotificationTray.getInstance(app).getNotifications()) {
            if (notification.mId == app.getResources().getInteger(R.integer.ap_ntf_id_as_ftue)) {
                ftue = notification;
            }
        }
        final Intent open = ApTestApp.tapNotice(app, ftue);
        assertEquals(InternalIntent.ACTION_AS_GUIDE, open.getAction());
        final AccessibilityGuideActivity guide = Robolectric.buildActivity(AccessibilityGuideActivity.class,
                open.setClassName(app, AccessibilityGuideActivity.class.getName())).setup().get();
        assertEquals(List.of("Turn on accessibility", "The accessibility service lets the app see which app is open.",
                "Open Accessibility settings and turn on Security.", "Turn on", "Not now"), ApTestApp.texts(guide));

        ApTestApp.tap(guide, "Turn on");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + MMSAccessibilityService.class.getName());
        ReflectionHelpers.callInstanceMethod(Robolectric.buildService(MMSAccessibilityService.class).create().get(),
                "onServiceConnected");
        ApTestApp.idle();
        final Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(InternalIntent.ACTION_MAIN, back.getAction());
        assertTrue(back.getBooleanExtra("accessibility:self_launch", false));

        assertFalse(new ASFDeviceControlProvider(app).isSupported());
        assertTrue(new CapabilityManagerDelegate(app).getCapability("mfe:DeviceControlCapability").isSupported());
        assertTrue(((DeviceControlCapability) new CapabilityManagerDelegate(app)
                .getCapability("mfe:DeviceControlCapability")).getControllableDevices().contains(1));
    }
}
