package com.quavevex.suite.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.intel.android.service.ServiceManager;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.activity.MainActivity;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The dashboard's device-admin page: a registered user with a paid licence is asked once to make
 * the app a device administrator; the dashboard opened again does not ask.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAdminPageTest {

    @Test
    public void aRegisteredUserIsAskedOnceForTheDeviceAdministrator() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(app).waitInitialization();
        final ConfigManager config = ConfigManager.getInstance(app);
        config.setSubscriptionInformation(3, 365,
                System.currentTimeMillis() + 365 * 86400000L, System.currentTimeMillis(), false);
        config.setConfig(ConfigManager.Configuration.SHOW_DEVICE_ADMIN, "true");
        PolicyManager.sharedInstance(app).setActivated(true);

        assertEquals(1, asked(app));
        assertEquals(0, asked(app));
    }

    /** How many times the dashboard, opened, asks for the device administrator. */
    private static int asked(Application app) {
        Robolectric.buildActivity(MainActivity.class,
                InternalIntent.get(app, "mcafee.intent.action.mainscreen")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        final Intent admin = QuaveVexIntents.DEVICE_ADMIN_LAUNCHER.getIntent(app);
        int asked = 0;
        for (Intent started; null != (started = shadowOf(app).getNextStartedActivity()); ) {
            asked += admin.filterEquals(started) ? 1 : 0;
        }
        return asked;
    }
}
