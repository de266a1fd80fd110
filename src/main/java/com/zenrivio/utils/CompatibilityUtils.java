/*
 * Static helpers that choose between a platform call and a fallback based on the running API
 * level, so callers need no version checks. Honeycomb (API 11) is the dividing line both for the
 * configuration-change query and for moving a task to the front; the padding helper works the same
 * on every version.
 */
package com.zenrivio.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.intel.android.log.Logger;
import com.zenrivio.app.ActivityCompatibility;
import com.zenrivio.fragment.FragmentExActivity;

/**
 * Helpers for behaviour that differs between platform versions
 */
public class CompatibilityUtils
{

    /**
     * Default constructor
     */
    private CompatibilityUtils()
    {

    }

    /**
     * Invalidate the options menu of {@code Activity} if it is a
     * {@code FragmentExActivity}.
     * 
     * @param activity
     *            The {@code Activity} instance.
     */
    public static void invalidateOptionsMenu(Activity activity)
    {
        if (activity instanceof FragmentExActivity)
        {
            ((FragmentExActivity) activity).supportInvalidateOptionsMenu();
        }
    }

    @SuppressLint("NewApi")
    public static boolean isChangingConfigurations(Activity activity)
    {
        // From API 11 the platform answers; below it only activities implementing
        // ActivityCompatibility can tell, and any other activity reports false.
        if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT)
        {
            return activity.isChangingConfigurations();
        }
        else if (activity instanceof ActivityCompatibility)
        {
            return ((ActivityCompatibility) activity).isChangingConfigurations();
        }
        else
        {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    @SuppressLint("NewApi")
    public static void moveTaskToFront(Context context, int taskId)
    {
        try
        {
            if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT)
            {
                ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
                activityManager.moveTaskToFront(taskId, 0);
            }
            else
            {
                // Below API 11 moveTaskToFront is not public, so the hidden
                // ActivityManagerNative.getDefault() proxy is looked up by reflection and its
                // moveTaskToFront taking one int is invoked.
                Class activityManagerNativeClass = Class.forName("android.app.ActivityManagerNative");
                Class iActivityManagerClass = Class.forName("android.app.IActivityManager");
                Object iActivityManager = iActivityManagerClass.cast(activityManagerNativeClass.getMethod("getDefault").invoke(null));
                iActivityManager.getClass().getMethod("moveTaskToFront", Integer.TYPE).invoke(iActivityManager, taskId);
            }
        }
        catch (Exception e)
        {
            // Any failure, such as a missing hidden class or a security exception, is swallowed
            // and only logged at debug level, so the call can end without moving anything.
            if (Logger.isLoggable(TAG, Log.DEBUG))
            {
                Logger.debug(TAG, "moveTaskToFront(" + taskId + ")", e);
            }
        }
    }
    
    public static void setBackgroundResource(View view, int backgroundId)
    {
        // setBackgroundResource can replace the view's padding with the padding of the new
        // drawable, such as a nine-patch, so the current padding is saved first and restored
        // afterwards.
        int pddingTop = view.getPaddingTop();
        int pddingBottom = view.getPaddingBottom();
        int pddingLeft = view.getPaddingLeft();
        int pddingRight = view.getPaddingRight();
        view.setBackgroundResource(backgroundId);
        view.setPadding(pddingLeft, pddingTop, pddingRight, pddingBottom);
    }

    /** The tag for logging. */
    private static final String TAG = "CompatibilityUtils";
}
