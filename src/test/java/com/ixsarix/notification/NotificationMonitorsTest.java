package com.ixsarix.notification;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.provider.Settings;

import com.intel.android.service.ServiceManager;
import com.ixsarix.dataStorage.PolicyManager;
import com.quavevex.suite.core.WSDeviceReceiver;
import com.zenrivio.app.StartApp;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.notificationtray.Notification;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * The notification monitors WSComponent starts post their notifications while their conditions
 * hold and take them back when they no longer do.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationMonitorsTest {

    @Test
    public void theMonitorsNotifyAnActivatedPhoneOfWhatItLacks() throws Exception {
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setProperty("steps", "activated:123456;tap:Notifications;back;admin:on;tap:Notifications");
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            new StartApp().b_splash();
        } finally {
            System.setOut(out);
            System.clearProperty("steps");
        }
        final Application app = RuntimeEnvironment.getApplication();
        final String[] centre = printed.toString("UTF-8").split("-- step admin:on");
        final String adminOff = "shows: " + app.getString(R.string.ws_acenter_warning_device_admin_main);
        assertTrue(centre[0], centre[0].contains("Activity: com.zenrivio.app.NotificationsActivity"));
        assertTrue(centre[0], centre[0].contains(adminOff));
        assertTrue(centre[0], centre[0].contains("shows: " + app.getString(R.string.ws_acenter_warning_autobackup_main)));
        // the app became a device administrator: its reminder is gone
        assertTrue(centre[1], centre[1].contains("Activity: com.zenrivio.app.NotificationsActivity"));
        assertFalse(centre[1], centre[1].contains(adminOff));
    }

    @Test
    public void theGpsReminderShowsWhileGpsIsNotAnAllowedProvider() throws Exception {
        final Application app = registeredPhone();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "network");
        GpsNotification.startReminder(app);
        assertTrue(await(R.integer.ws_ntf_gps_id, true));

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "network,gps");
        app.getContentResolver().notifyChange(Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED), null);
        assertTrue(await(R.integer.ws_ntf_gps_id, false));
    }

    @Test
    public void theDebuggingReminderFollowsUsbDebugging() throws Exception {
        final Application app = registeredPhone();
        DisableDebuggingReminderNotification.startReminder(app);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        app.getContentResolver().notifyChange(Settings.Global.getUriFor(Settings.Global.ADB_ENABLED), null);
        assertTrue(await(R.integer.ws_ntf_disable_debugging_reminder_id, true));

        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        app.getContentResolver().notifyChange(Settings.Global.getUriFor(Settings.Global.ADB_ENABLED), null);
        assertTrue(await(R.integer.ws_ntf_disable_debugging_reminder_id, false));
    }

    @Test
    public void theBuddyReminderGoesOnceABuddyIsAdded() throws Exception {
        final Application app = registeredPhone();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        BuddyNotification.startIfAllowed(app);
        assertTrue(await(R.integer.ws_ntf_buddy_id, true));

        PolicyManager.sharedInstance(app).addBuddy("Ann", "+15550100", false);
        assertTrue(await(R.integer.ws_ntf_buddy_id, false));
    }

    @Test
    public void theScreenLockReminderNeedsAFrontCamera() throws Exception {
        final Application app = registeredPhone();
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, WSDeviceReceiver.class));
        ScreenLockMonitor.launch(app);
        assertFalse(await(R.integer.ws_ntf_lock_id, true));

        final CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("1", front);
        ScreenLockMonitor.launch(app);
        assertTrue(await(R.integer.ws_ntf_lock_id, true));
    }

    @Test
    public void theActivationReminderShowsUntilThePhoneIsActivatedWhereTheBrandingLetsItWait() throws Exception {
        final Application app = registeredPhone();
        final ConfigManager config = ConfigManager.getInstance(app);
        config.setConfig(ConfigManager.Configuration.FORCE_REGISTRATION, "false");
        config.setIntegerConfig(ConfigManager.Configuration.SHOW_NOT_ACTIVATED_NOTIFICATION_COUNT, 1);
        PolicyManager.sharedInstance(app).setActivated(false);
        ActivationReminder.startReminder(app);
        assertTrue(await(R.integer.ws_ntf_activate_id, true));

        PolicyManager.sharedInstance(app).setActivated(true);
        new LicenseManagerDelegate(app).notifyLicenseChanged();
        assertTrue(await(R.integer.ws_ntf_activate_id, false));
    }

    /** The app started, its licence paid for a year and the phone activated (user_registered). */
    private static Application registeredPhone() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(app).waitInitialization();
        ConfigManager.getInstance(app).setSubscriptionInformation(3, 365,
                System.currentTimeMillis() + 365 * 86400000L, System.currentTimeMillis(), false);
        PolicyManager.sharedInstance(app).setActivated(true);
        return app;
    }

    /** Waits up to 3 s for the notification to be in the tray (or gone); whether it got there. */
    private static boolean await(int id, boolean shown) throws InterruptedException {
        final Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (shown == inTray(app, app.getResources().getInteger(id))) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    private static boolean inTray(Application app, int id) {
        for (Notification notification : NotificationTray.getInstance(app).getNotifications()) {
            if (id == notification.mId) {
                return true;
            }
        }
        return false;
    }
}
