/*
 * Wires a custom action bar's home icon and title views to one shared click listener. A click
 * sends a home menu item through the activity's onMenuItemSelected, but only if the user is
 * registered, registration is not forced, or silent activation is on. This class's
 * onMenuItemSelected answers that item by starting a cached clear-top home intent. Every click,
 * gated or not, also counts toward a debug-logging click sequence. onCreate must run before any
 * click, because the listener reads mActivity.
 */
package com.zenrivio.actionbar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.debug.FileLogger;
import com.intel.android.log.Logger;
import com.zenrivio.app.BaseActivityPlugin;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.provider.Product;
import com.zenrivio.provider.User;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.DebugLoggingUtils;

import java.lang.ref.WeakReference;

public abstract class ActionBarActivityPluginBase extends BaseActivityPlugin {
    private static final String TAG = "ActionBarActivityPlugin";

    /**
     * Set in onCreate and held weakly so the plugin does not keep a finished activity alive. The
     * listener and subclasses skip their work when get() returns null.
     */
    protected WeakReference<Activity> mActivity;

    /**
     * Static and built lazily on the first home selection, then shared by every plugin instance.
     */
    private static Intent HOME_INTENT = null;
    /**
     * Loaded from StateManager on the first click of a sequence. The toast appears only when the
     * click count equals it exactly.
     */
    private static long minClicksRequired = 0;

    private final View.OnClickListener mHomeClickListener = new View.OnClickListener() {
        @SuppressLint("InlinedApi")
        @Override
        public void onClick(View v) {
            final Activity activity = mActivity.get();
            if (null != activity) {
                // The home action is skipped for unregistered users only when forced registration
                // is on and silent activation is off.
                if (User.getBoolean(activity, "user_registered")
                        || !Product.getBoolean(activity, "force_registration")
                        || ConfigManager.getInstance(activity).isSilentActivationEnabled()) {
                    // Routes the click through the activity's own menu handling as a home item, so
                    // it reaches the same path as a real home menu selection.
                    activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new FakeMenuItem(activity, 0,
                            android.R.id.home, 0, ""));//android.R.id.home type is int only
                }
                // Runs whether or not the registration gate above passed, so every home or title
                // click counts toward debug logging.
                startDebugLoggingOpearion(activity);
            }
        }
    };

    /**
     * Synchronized so that concurrent first calls build a single intent. CLEAR_TOP with SINGLE_TOP
     * reuses an existing main activity and drops the activities above it.
     */
    private static synchronized void ensureHomeIntent(Context context) {
        if (HOME_INTENT == null) {
            HOME_INTENT = InternalIntent.get(context, "mcafee.intent.action.main").setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
    }

    /**
     * Counts clicks only while debug logging is enabled. At count 0, a new sequence loads the
     * threshold and schedules the click timer. For example, with a threshold of 5, the fifth click
     * shows the toast and later clicks no longer match. The message is the stop text if FileLogger
     * is already running, and the enable text otherwise.
     */
    private static void startDebugLoggingOpearion(final Context context) {
        if (StateManager.getInstance(context).isDebugLoggingEnabled()) {
            // Set the number of clicks required to enable / disable Debug Logging
            if (DebugLoggingUtils.getClickCount() == 0) {
                minClicksRequired = StateManager.getInstance(context).getNumberOfClicks();
                DebugLoggingUtils.scheduleClickTimer(context);
            }
            DebugLoggingUtils.incrementClickCount();

            if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.d(TAG, "DL, current click count = " + DebugLoggingUtils.getClickCount());

            if (DebugLoggingUtils.getClickCount() == minClicksRequired) {
                final int resId = FileLogger.isStarted() ? 
                /* Enabled case displays "Logging stopped!" */
                        R.string.toast_logging_stopped
                        : 
                        R.string.toast_logging_enabled;
                // The toast is posted to the UI thread because this method does not require the
                // caller to be on it.
                UiThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.makeText(context, resId, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        mActivity = new WeakReference<Activity>(activity);
    }

    @Override
    public boolean onMenuItemSelected(Activity activity, int featureId, MenuItem item) {
        // Handles only the home item. It returns false for every other item, and when the launch
        // throws, so the caller keeps processing.
        if (android.R.id.home == item.getItemId()) {
            ensureHomeIntent(activity);
            try {
                activity.startActivity(HOME_INTENT);
                return true;
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.d(TAG, "onMenuItemSelected", e);
            }
        }
        return false;
    }

    @Override
    public void onPostCreate(Activity activity, Bundle savedInstanceState) {
        View view = activity.findViewById(R.id.actionbar_home);
        if (null != view) {
            view.setOnClickListener(mHomeClickListener);
        }
        view = activity.findViewById(R.id.actionbar_title);
        if (null != view) {
            view.setOnClickListener(mHomeClickListener);
        }
        // Pushes the current title right after the views are wired, because the title may have
        // been set before the action bar views existed.
        onTitleChanged(activity, activity.getTitle(), activity.getTitleColor());
    }

    @Override
    public void onTitleChanged(Activity activity, CharSequence title, int color) {
        View view = activity.findViewById(R.id.actionbar_title);
        // The title view is updated only if it is a TextView.
        if (null != view && (view instanceof TextView)) {
            ((TextView) view).setText(title);
        }
    }
}
