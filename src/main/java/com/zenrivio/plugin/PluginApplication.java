/*
 * Base application that switches its class loader, Resources and layout inflaters to
 * PluginManager's versions once onCreate has run; before that, every override returns the
 * platform's own object. Plugin Resources are cached after the first request, while each
 * layout-inflater request is wrapped anew.
 */
package com.zenrivio.plugin;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;

/**
 * This is a base application which provides transparent plugin functionality, such as providing classloader which load plugin packages.
 *
 */
public class PluginApplication extends Application {

    /**
     * Set in onCreate before PluginManager starts, so calls made during start already get plugin
     * objects.
     */
    private volatile boolean mInitialized = false;
    private volatile Resources mResources = null;

    private final boolean preparePluginResources() {
        if (null == mResources) {
            mResources = PluginManager.getInstance(this).getResources(super.getResources());
        }
        return (null != mResources);
    }

    @Override
    public ClassLoader getClassLoader() {
        final ClassLoader pl = mInitialized ? PluginManager.getInstance(this).getClassLoader() : null;
        return (null == pl) ? super.getClassLoader() : pl;
    }

    @Override
    public Resources getResources() {
        return mInitialized ? ((null == mResources) && !preparePluginResources()) ? super.getResources() : mResources : super.getResources();
    }

    @Override
    public Object getSystemService(String name) {
        final Object service = super.getSystemService(name);
        // Only a LAYOUT_INFLATER_SERVICE result that is a LayoutInflater gets wrapped; every other
        // service passes through unchanged.
        return mInitialized ? (Context.LAYOUT_INFLATER_SERVICE.equals(name) && (service instanceof LayoutInflater)) ? PluginManager
                .getInstance(this).getLayoutInflater(this, (LayoutInflater) service) : service : service;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Creates the plugin Resources on first use if none are cached, then applies the new
        // configuration to them.
        if (preparePluginResources()) {
            mResources.updateConfiguration(newConfig, super.getResources().getDisplayMetrics());
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInitialized = true;
        PluginManager.getInstance(this).start();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        PluginManager.getInstance(this).onLowMemory();
    }
}
