/*
 * Returns one shared static PermissionChangeMonitorPlugin for every activity when
 * PermissionUtil.isMNCAndAbove() is true, and null otherwise; the constructor arguments are
 * ignored.
 */
package com.zenrivio.activityplugins;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.app.ActivityPlugin;
import com.zenrivio.app.ActivityPluginFactory;
import com.zenrivio.utils.PermissionUtil;

/**
 * An activity plugin factory for using PermissionChangeMonitorPlugin
 */
public class PermissionChangeMonitorPluginFactory implements ActivityPluginFactory {
    private static final PermissionChangeMonitorPlugin sPlugin = new PermissionChangeMonitorPlugin();

    public PermissionChangeMonitorPluginFactory (Context context, AttributeSet attributeSet) {
    }

    @Override
    public ActivityPlugin createPlugin(Activity activity) {
        return PermissionUtil.isMNCAndAbove() ? sPlugin : null;
    }

}
