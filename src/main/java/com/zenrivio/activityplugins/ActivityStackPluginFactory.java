/*
 * Hands every activity the same static ActivityStackPlugin, so all activities share one plugin and
 * its stack field; the constructor arguments are ignored.
 */
package com.zenrivio.activityplugins;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.app.ActivityPlugin;
import com.zenrivio.app.ActivityPluginFactory;

/**
 * An activity plugin factory for using ActivityStack
 */
public class ActivityStackPluginFactory implements ActivityPluginFactory {
    private static final ActivityStackPlugin sPlugin = new ActivityStackPlugin();

    public ActivityStackPluginFactory (Context context, AttributeSet attributeSet) {
    }

    @Override
    public ActivityPlugin createPlugin(Activity activity) {
        return sPlugin;
    }

}
