/*
 * Supplies an activity plugin that records the status bar height on the shared floating window
 * manager once, after an activity resumes. createPlugin returns a new AssistantActivityPlugin for
 * each activity. Its onResume posts a task to the UI thread handler, and that task reads the top
 * of the decor view's visible display frame and stores it only while the stored height is still
 * zero.
 */
package com.zenrivio.assistant;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.app.ActivityPlugin;
import com.zenrivio.app.ActivityPluginFactory;
import com.zenrivio.app.BaseActivityPlugin;
import com.zenrivio.assistant.ui.FloatingWindowManager;

public class ActivityLifeCycleTrackPluginFactory implements ActivityPluginFactory {

    private static final String TAG = "AssistantActivityPlugin";

    public ActivityLifeCycleTrackPluginFactory(Context context, AttributeSet attrs){

    }

    public static class AssistantActivityPlugin extends BaseActivityPlugin {

        @Override
        public void onResume(final Activity activity) {
            super.onResume(activity);
            // Posting runs the measurement on a later UI-thread turn, after onResume has returned,
            // instead of inside the resume callback.
            UiThreadUtils.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    trySetStatusBarHeight(activity);
                }
            });
        }
    }

    /**
     * Takes the status bar height from the top of the activity's visible display frame
     * if it has not been set yet.
     * @param activity
     */
    private static void trySetStatusBarHeight(Activity activity) {
        if (activity == null)
            return;

        if (FloatingWindowManager.getInstance(activity).getStatusBarHeight() != 0) {
            return;
        }

        Window window = activity.getWindow();
        if (window == null)
            return;

        View view = window.getDecorView();
        if (view == null)
            return;

        Rect r = new Rect();
        view.getWindowVisibleDisplayFrame(r);
        // A top of 0 leaves the height unset, so a later resume can try again. For example, a top
        // of 63 is stored on the first resume, and every later call returns at the zero check.
        if (r.top > 0) {
            FloatingWindowManager.getInstance(activity).setStatusBarHeight(r.top);
        }
    }

    @Override
    public ActivityPlugin createPlugin(Activity activity) {
        Logger.debug(TAG, "createPlugin..");
        return new AssistantActivityPlugin();
    }
}
