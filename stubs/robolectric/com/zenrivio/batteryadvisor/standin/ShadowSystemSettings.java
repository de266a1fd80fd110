// Stand-in for the device's display and sound settings (a Robolectric shadow of Settings.System, test sources only): a device always has them, Robolectric's settings have none.
package com.zenrivio.batteryadvisor.standin;

import android.content.ContentResolver;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric's system settings, where the screen brightness (manual, 204 of 255), the screen
 * timeout (one minute) and the vibration on ring and touch (on) read as this device's until a
 * value is put.
 */
@Implements(Settings.System.class)
public class ShadowSystemSettings extends ShadowSettings.ShadowSystem {
    private static final Map<String, String> DEVICE = new HashMap<String, String>();

    static {
        DEVICE.put(Settings.System.SCREEN_BRIGHTNESS_MODE,
                String.valueOf(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL));
        DEVICE.put(Settings.System.SCREEN_BRIGHTNESS, "204");
        DEVICE.put(Settings.System.SCREEN_OFF_TIMEOUT, "60000");
        DEVICE.put(Settings.System.VIBRATE_WHEN_RINGING, "1");
        DEVICE.put(Settings.System.HAPTIC_FEEDBACK_ENABLED, "1");
    }

    @Implementation
    protected static String getStringForUser(ContentResolver cr, String name, int userHandle) {
        final String value = ShadowSettings.ShadowSystem.getStringForUser(cr, name, userHandle);
        return null == value ? DEVICE.get(name) : value;
    }
}
