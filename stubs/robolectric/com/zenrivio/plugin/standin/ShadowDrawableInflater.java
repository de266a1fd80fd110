// Robolectric shadow (test sources only): a device's system class loader, which the app's own Resources (plugin.AbsResources, built with the platform's deprecated constructor) hand to the drawable inflater, holds the framework's drawable classes; Robolectric's JVM class loader holds them un-instrumented. Framework drawables named by class (the indeterminate progress spinner's AnimationScaleListDrawable) load as on a device.
package com.zenrivio.plugin.standin;

import android.graphics.drawable.Drawable;
import android.view.InflateException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A drawable named by its class in XML is created from the class the framework's own loader
 * (Robolectric's sandbox) gives for that name.
 */
@Implements(className = "android.graphics.drawable.DrawableInflater", isInAndroidSdk = false)
public class ShadowDrawableInflater {

    @Implementation
    protected Drawable inflateFromClass(String className) {
        try {
            return Class.forName(className, true, Drawable.class.getClassLoader())
                    .asSubclass(Drawable.class).getConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            final InflateException ie = new InflateException("Error inflating class " + className);
            ie.initCause(e);
            throw ie;
        }
    }
}
