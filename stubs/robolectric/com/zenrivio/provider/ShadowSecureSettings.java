// Stand-in for the device's ANDROID_ID (a Robolectric shadow of Settings.Secure, test sources only): a device always has one, Robolectric's settings have none.
package com.zenrivio.provider;

import android.content.ContentResolver;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

/**
 * Robolectric's secure settings, where ANDROID_ID reads as this device's id until a value is put.
 */
@Implements(Settings.Secure.class)
public class ShadowSecureSettings extends ShadowSettings.ShadowSecure {
    /** The id of the device the app runs on. */
    public static final String ANDROID_ID = "5a3c9e07b1d24f68";

    @Implementation
    protected static String getString(ContentResolver cr, String name) {
        return getStringForUser(cr, name, 0);
    }

    @Implementation
    protected static String getStringForUser(ContentResolver cr, String name, int userHandle) {
        String value = ShadowSettings.ShadowSecure.getStringForUser(cr, name, userHandle);
        return (null == value && Settings.Secure.ANDROID_ID.equals(name)) ? ANDROID_ID : value;
    }
}
