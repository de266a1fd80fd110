/*
 * Base activity that, when constructed with allowPluginResources true, answers getResources,
 * getLayoutInflater, getMenuInflater and layout-inflater system-service requests with objects from
 * PluginManager. It falls back to the platform's own objects when plugins are off or PluginManager
 * returns null. Each plugin object is created lazily on first request and then cached in a
 * volatile field. The class loader comes from PluginManager whenever it offers one, regardless of
 * the flag. Configuration changes are pushed into the cached plugin Resources before the
 * superclass handles them.
 */
package com.zenrivio.plugin;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.MenuInflater;

import com.zenrivio.fragment.FragmentExActivity;

/**
 * This is a base activity which provides transparent plugin functionality, such as replacing the default resources by plugin resources.
 * 
 */
public class PluginActivity extends FragmentExActivity {

    private final boolean mAllowPluginResources;
    private volatile Resources mResources = null;
    private volatile LayoutInflater mLayoutInflater = null;
    private volatile MenuInflater mMenuInflater = null;

    /**
     * Construct this activity with allowing re-use of plugin resources.
     * 
     * @param allowPluginResources
     *            If true will use plugin resources.
     */
    public PluginActivity(boolean allowPluginResources) {
        mAllowPluginResources = allowPluginResources;
    }

    /*
     * Get plugin based LayoutInflater associated with this activity.
     */
    private final boolean preparePluginLayoutInflater() {
        // Wraps the inflater from super.getSystemService rather than this class's override, so
        // building the plugin inflater cannot recurse into itself; a null result is retried on the
        // next request.
        if (null == mLayoutInflater && mAllowPluginResources) {
            mLayoutInflater = PluginManager.getInstance(this).getLayoutInflater(this,
                    (LayoutInflater) super.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        }
        return (null != mLayoutInflater);
    }

    /*
     * Get plugin based MenuInflater associated with this activity.
     */
    private final boolean preparePluginMenuInflater() {
        if (null == mMenuInflater && mAllowPluginResources) {
            mMenuInflater = PluginManager.getInstance(this).getMenuInflater(this, super.getMenuInflater());
        }
        return (null != mMenuInflater);
    }

    /*
     * Get plugin based Resources associated with this activity.
     */
    private final boolean preparePluginResources() {
        if (null == mResources && mAllowPluginResources) {
            // Passes super.getResources() as the base so the call does not re-enter the
            // getResources override below.
            mResources = PluginManager.getInstance(this).getResources(super.getResources());
        }
        return (null != mResources);
    }

    @Override
    public ClassLoader getClassLoader() {
        final ClassLoader pl = PluginManager.getInstance(this).getClassLoader();
        return (null == pl) ? super.getClassLoader() : pl;
    }

    @Override
    public LayoutInflater getLayoutInflater() {
        // Returns the cached plugin inflater, building it on first use, and falls back to the
        // platform inflater when none can be obtained.
        return ((null == mLayoutInflater) && !preparePluginLayoutInflater()) ? super.getLayoutInflater() : mLayoutInflater;
    }

    @Override
    public MenuInflater getMenuInflater() {
        return ((null == mMenuInflater) && !preparePluginMenuInflater()) ? super.getMenuInflater() : mMenuInflater;
    }

    @Override
    public Resources getResources() {
        return ((null == mResources) && !preparePluginResources()) ? super.getResources() : mResources;
    }

    @Override
    public Object getSystemService(String name) {
        if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
            return (null == mLayoutInflater) && !preparePluginLayoutInflater() ? super.getSystemService(name) : mLayoutInflater;
        } else {
            return super.getSystemService(name);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Creates the plugin Resources if needed, then applies the new configuration with the
        // platform display metrics before the superclass sees the change.
        if (preparePluginResources()) {
            mResources.updateConfiguration(newConfig, super.getResources().getDisplayMetrics());
        }
        super.onConfigurationChanged(newConfig);
    }
}
