/*
 * Mirrors an activity's lifecycle into an ActivityStack: the activity is pushed on create and
 * popped on destroy, and it is marked visible between start and stop.
 */
package com.zenrivio.activityplugins;

import android.app.Activity;
import android.os.Bundle;

import com.zenrivio.activitystack.ActivityStack;
import com.zenrivio.activitystack.ActivityStackDelegate;
import com.zenrivio.app.BaseActivityPlugin;

/**
 * An activity plugin for use of ActivityStack
 */
public class ActivityStackPlugin extends BaseActivityPlugin {
    private ActivityStack mStack = null;

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        // A new delegate replaces the field on every onCreate; because the factory shares one
        // plugin instance, later callbacks go through the delegate made for the most recently
        // created activity.
        mStack = new ActivityStackDelegate(activity);
        mStack.pushActivity(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        mStack.popActivity(activity);
    }

    @Override
    public void onStart(Activity activity) {
        mStack.markActivityVisible(activity);
    }

    @Override
    public void onStop(Activity activity) {
        mStack.markActivityInvisible(activity);
    }
}
