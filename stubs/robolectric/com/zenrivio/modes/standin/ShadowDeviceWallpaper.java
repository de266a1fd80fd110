// Stand-in for the device's wallpaper (a Robolectric shadow of WallpaperManager, test sources only): a device always has one; Robolectric's own WallpaperManager shadow names a class of a later Android and can't load on this SDK.
package com.zenrivio.modes.standin;

import android.app.WallpaperManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The wallpaper manager of a device whose wallpaper is a plain colour.
 */
@Implements(WallpaperManager.class)
public class ShadowDeviceWallpaper {
    /** The device's wallpaper: a plain dark blue. */
    @Implementation
    protected Drawable getDrawable() {
        return new ColorDrawable(0xFF1A237E);
    }
}
