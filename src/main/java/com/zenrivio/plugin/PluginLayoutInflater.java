/*
 * Gives a LayoutInflater a factory that can build views from classes found through the inflating
 * context's class loader. get returns the inflater unchanged when its factory is already a plugin
 * one, detected directly or by asking the factory to build a private Marker view. Otherwise it
 * returns a clone carrying a new PluginLayoutFactory. The factory resolves unqualified tag names
 * against com.zenrivio.widget, caches each constructor it finds, and otherwise defers to the
 * activity's onCreateView.
 */
package com.zenrivio.plugin;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.intel.android.log.Logger;

import java.lang.reflect.Constructor;
import java.util.HashMap;

final class PluginLayoutInflater {

    private static final String TAG = "PluginLayoutInflater";

    private PluginLayoutInflater() {
    }

    public static final LayoutInflater get(final Context context, final LayoutInflater baseInflater) {
        if (!isPluginLayoutInflater(context, baseInflater)) {
            // Sets the factory on a clone so the caller's inflater is left untouched; the second
            // clone inherits the factory from the first.
            final LayoutInflater pluginInflater = baseInflater.cloneInContext(context);
            pluginInflater.setFactory(new PluginLayoutFactory());
            return pluginInflater.cloneInContext(context);
        } else {
            return baseInflater;
        }
    }

    private static final boolean isPluginLayoutInflater(final Context context, final LayoutInflater layoutInflater) {
        final LayoutInflater.Factory factory = layoutInflater.getFactory();
        if (null == factory) {
            return false;
        }
        if (factory instanceof PluginLayoutFactory) {
            return true;
        }
        boolean isSpecial = false;
        try {
            // Probes an unknown factory with the marker name; Marker is private to this class, so
            // a Marker result means the factory passes requests on to a PluginLayoutFactory. An
            // exception from the probe counts as no.
            final View view = factory.onCreateView(Marker.NAME, context, null);
            isSpecial = (null != view && (view instanceof Marker));
        } catch (final Exception e) {
            Logger.debug(TAG, "isPluginLayoutInflater()", e);
        }
        return isSpecial;
    }

    private static class PluginLayoutFactory implements LayoutInflater.Factory {

        /**
         * Static across all contexts and keyed by the short tag name alone, so a constructor found
         * once is reused for every later inflation of that name.
         */
        private static final HashMap<String, Constructor<? extends View>> sConstructorMap = new HashMap<String, Constructor<? extends View>>();
        private static final Class<?>[] sConstructorSignature = new Class<?>[] { Context.class, AttributeSet.class };

        @Override
        public View onCreateView(String name, final Context context, final AttributeSet attrs) {
            View view = null;
            if (Marker.NAME.equals(name)) {
                view = new Marker(context);
            } else {
                // Names without a dot are tried first as com.zenrivio.widget classes from the
                // context's class loader. Any failure, such as a missing class, a non-View class
                // or no (Context, AttributeSet) constructor, falls through.
                if (-1 == name.indexOf('.')) {
                    // Check if name exists in default package
                    Constructor<? extends View> lastConstructor = sConstructorMap.get(name);
                    try {
                        if (null == lastConstructor) {
                            // Load the class into context's classloader
                            final ClassLoader cl = context.getClassLoader();
                            final Class<? extends View> clazz = cl.loadClass("com.zenrivio.widget." + name).asSubclass(View.class);

                            // Get the constructor
                            lastConstructor = clazz.getConstructor(sConstructorSignature);
                            sConstructorMap.put(name, lastConstructor);
                        }
                        // Create the view instance
                        view = lastConstructor.newInstance(context, attrs);
                        if (null != view) {
                            return view; // Return to accept this widget
                        }
                    } catch (final Exception e) {
                    }
                }
                // For names with a dot, or after the widget lookup fails, the activity's own
                // onCreateView gets a chance; a null result leaves creation to LayoutInflater's
                // default path.
                if (context instanceof Activity) {
                    view = ((Activity) context).onCreateView(name, context, attrs);
                }
            }
            return view;
        }

    }

    private static class Marker extends View {

        /**
         * Tag name used only by the probe in isPluginLayoutInflater.
         */
        public static final String NAME = "~00900~";

        public Marker(Context context) {
            super(context);
        }

    }
}
