/*
 * Runs the app's main screen. On creation it may start another screen or flag a survey from a
 * messaging launch intent, then loads the layout, records the first-run time and a capped launch
 * count, reports a screen event and puts itself back on top of the activity stack. Fragments that
 * attach later supply the task fragment, which restarts after creation and on every new intent,
 * and the back handler. Back presses first close a right-edge drawer panel whose first child is
 * showing, then go to the fragment's handler, then to the base class. finish() can be held back so
 * that a rating dialog shows instead.
 */
package com.zenrivio.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.actionbar.ActionBarProvider;
import com.zenrivio.activityplugins.ActivityPluginHost;
import com.zenrivio.activitystack.ActivityStackDelegate;
import com.intel.android.log.Logger;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.drawer.NavigationDrawerHost;
import com.zenrivio.app.navigation.BackPressHandler;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.report.analytics.EventReporter;
import com.zenrivio.resources.R;
import com.zenrivio.config.ConfigReader;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.apprating.RateTheApp;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.ArrayList;
import java.util.StringTokenizer;

public final class MainActivity extends BaseActivity implements ActionBarProvider, ActivityPluginHost, BackPressHandler,
        TaskFragment.Listener, NavigationDrawerHost {
    private static String TAG = "MainActivity";
    /**
     * Set by handleMessagingIntent during onCreate and read by sendSurveyLaunchBroadcast in
     * onPostCreate, so the flag is always settled before the broadcast is sent.
     */
    private boolean surveyRequested = false;
    private TaskFragment taskFragment = null;

    /**
     * The last attached fragment that implements BackPressHandler. It stays null until one
     * attaches, and until then back presses fall through to the base class.
     */
    BackPressHandler backNavigator = null;

    /**
     *
     * Creates a MainActivity Class Object
     */
    public MainActivity() {
        super(2147483631);
    }

    /**
     * Sends one event with cloud reporting on, no label and no tracking ID.
     */
    private void reportMainScreen(Context context) {

        String category = "General";
        String action = "Application - Main Screen";
        Boolean report_cloud = true;
        String trackingID = null;

        EventReporter.report(context, action, category,// category
                null, report_cloud, trackingID);

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug("REPORT", "reportScreenMain");
        }
    }

    /**
     * Acts only when TRIGGER equals MESSAGING, ignoring case. An ACTION extra wins over SCREEN,
     * and with neither extra nothing is started.
     */
    private void handleMessagingIntent() {
        Intent intent = getIntent();
        String trigger = intent.getStringExtra("TRIGGER");
        if (trigger != null && trigger.equalsIgnoreCase("MESSAGING")) {
            Intent action = null;
            if (intent.hasExtra("ACTION")) {
                String actionstr = intent.getStringExtra("ACTION");
                // A survey action starts nothing here. It only sets the flag that the broadcast in
                // onPostCreate carries.
                if (actionstr.equals("mcafee.intent.action.survey")) {
                    surveyRequested = true;
                } else {
                    action = new Intent(actionstr);
                    action.putExtra("launched from messaging", true);
                }
            } else if (intent.hasExtra("SCREEN")) {
                String screenstr = intent.getStringExtra("SCREEN");
                // SCREEN is the class name followed by ';'-separated key=value extras. For example
                // "a.b.Foo;x=1;y" opens a.b.Foo with x="1", and y is dropped because it has no
                // '='. StringTokenizer skips empty tokens, so ";;" adds no extras.
                StringTokenizer st = new StringTokenizer(screenstr, ";");
                String screen_class = "";
                ArrayList<String> extras = new ArrayList<String>();
                int i = 0;
                while (st.hasMoreElements()) {
                    if (i == 0) {
                        screen_class = (String) st.nextElement();
                    } else {
                        extras.add((String) st.nextElement());
                    }
                    i++;
                }
                // An empty or unknown class name throws here and leaves action null, so no screen
                // is started and the extras are ignored.
                try {
                    Class<?> c = Class.forName(screen_class);
                    action = new Intent(this, c);
                } catch (Exception e) {

                }
                if (action != null && extras.size() > 0) {
                    for (String extra : extras) {
                        // Only the text between the first and second '=' becomes the value:
                        // "k=v=w" puts k="v".
                        String parts[] = extra.split("=");
                        if (parts.length > 1) {
                            action.putExtra(parts[0], parts[1]);
                        }
                    }
                }
            }
            if (action != null) {
                action.putExtra("launched from messaging", true);
                this.startActivity(action);
            }
        }

    }

    /**
     * A stored value of zero means no run has been recorded yet, so the first recorded time is
     * kept on every later launch.
     */
    private void recordFirstRunTime() {
        StateManager appState = StateManager.getInstance(this);
        if (appState.getFirstRunTime() == 0) {
            appState.setFirstRunTime(System.currentTimeMillis());
        }
    }

    /**
     * Sent on every onPostCreate. The messaging extra is added only when a survey was requested.
     */
    private void sendSurveyLaunchBroadcast() {
        Context context = getApplicationContext();
        final Intent launchSurvey = QuaveVexIntents.SURVEY_LAUNCH.createIntent(context);
        if (surveyRequested) {
            launchSurvey.putExtra("launched from messaging", surveyRequested);
        }
        context.sendBroadcast(launchSurvey);
    }

    /**
     * Does nothing until onAttachFragment has captured the task fragment.
     */
    private void refreshTaskFragment() {
        if (taskFragment != null) {
            taskFragment.startTask();
        }
    }

    @Override
    public void onAttachFragment(final FragmentHolder task) {
        super.onAttachFragment(task);
        // Only a holder with the mainTask id becomes the task fragment. Registering as listener is
        // what routes onFragmentFinished here.
        if ((task.getId() == R.id.mainTask) && (task.get() instanceof TaskFragment)) {
            taskFragment = (TaskFragment) task.get();
            taskFragment.setListener(this);
        }
        // Any attached fragment that implements BackPressHandler replaces the previous one, so the
        // most recent one wins.
        if (task.get() instanceof BackPressHandler) {
            backNavigator = (BackPressHandler) task.get();
        }
    }

    @Override
    public void onFragmentFinished(final FragmentHolder task) {
        Logger.debug(TAG, "Task is finished");
    }

    @Override
    public void finish() {
        // On the first call, while the activity is not yet finishing, a shown rating dialog takes
        // the place of finishing and the activity stays open. Once isFinishing() is true, the call
        // always finishes.
        if (!isFinishing()) {
            boolean finished = showFeedbackPopupIfNeeded();
            if (!finished) {
                super.finish();
            }
        } else {
            super.finish();
        }
    }

    @Override
    public boolean onCustomBackPressed() {
        // RIGHT is an absolute edge. getDrawerView resolves both sides to absolute gravity, so a
        // panel declared as END also matches in left-to-right layouts.
        final View v = getDrawerView(Gravity.RIGHT);
        if (getDrawerChildCount(Gravity.RIGHT) > 0 && v != null && v instanceof ViewGroup) {
            // Whenever the right panel has children, a hidden action bar is shown again on API 11
            // and up, even if the back press is handled further down.
            if (Build.VERSION.SDK_INT >= 11) {
                if (getActionBarController() != null && !getActionBarController().isShowing()) {
                    getActionBarController().show();
                }
            }
            // Only the panel's first child is checked. Hiding it and closing the drawer uses up
            // the back press.
            final View c = ((ViewGroup) v).getChildAt(0);
            if (c != null && c.isShown()) {
                c.setVisibility(View.GONE);
                closeDrawer(Gravity.RIGHT);
                return true;
            }
        }
        if (backNavigator != null && backNavigator.canHandleBack()) {
            backNavigator.handleBack();
            return true;
        } else {
            return super.onCustomBackPressed();
        }
    }

    @SuppressWarnings("deprecation")
    public boolean showFeedbackPopupIfNeeded() {
        boolean opened = false;
        if (ConfigReader.getBoolean(MainActivity.this, "user_registered") && RateTheApp
                .showFeedbackPopup(MainActivity.this)) {
            RateTheApp.showFeedbackPopup(false);
            RateTheApp.showRatingDialog(MainActivity.this);
            opened = true;
        }
        return opened;
    }

    @Override
    public void handleBack() {
        // Does nothing when no fragment back handler has attached.
        if (backNavigator != null) {
            backNavigator.handleBack();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, so a requested screen is started before this layout loads,
        // and surveyRequested is ready for onPostCreate.
        handleMessagingIntent();

        setContentView(R.layout.main_activity);

        recordFirstRunTime();

        /*
            Increase launchCount when onCreate is called.
            Skip it if launchCount is greater than 2.
         */
        StateManager appState = StateManager.getInstance(this);
        // The count goes up only while it is at most 2, so it stops at 3. For example 0 becomes 1,
        // 2 becomes 3, and 3 stays 3.
        int launchCount = appState.getLaunchCount();
        if (launchCount <= 2) {
            launchCount++;
            appState.setLaunchCount(launchCount);
        }

        reportMainScreen(getApplicationContext());

        // The activity stack plugin may have pushed this activity already; popping first keeps
        // one entry for it, on top of its task.
        ActivityStackDelegate stack = new ActivityStackDelegate(this);
        stack.popActivity(this);
        stack.pushActivity(this);

    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent() returns the new one. handleMessagingIntent is
        // not run again for it; only the task fragment is restarted.
        setIntent(intent);
        refreshTaskFragment();
        // The activity stack plugin may have pushed this activity already; popping first keeps
        // one entry for it, on top of its task.
        ActivityStackDelegate stack = new ActivityStackDelegate(this);
        stack.popActivity(this);
        stack.pushActivity(this);
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        // Runs after onCreate's setContentView has attached the layout's fragments, so the task
        // fragment can be found here.
        super.onPostCreate(savedInstanceState);
        refreshTaskFragment();
        sendSurveyLaunchBroadcast();
    }

    @Override
    public ActionBar getActionBarController() {
        // getActionBar() returns null when the window has no action bar, which is why callers
        // check for null.
        return getActionBar();
    }

    /**
     * The drawer layout of the screen, or null when the layout has none.
     */
    private DrawerLayout getDrawerLayout() {
        View view = findViewById(R.id.drawer_layout);
        // Null when the layout has no drawer_layout view or that view is not a DrawerLayout. Every
        // drawer helper treats that case as "no drawer".
        return (view instanceof DrawerLayout) ? (DrawerLayout) view : null;
    }

    /**
     * The panel of the drawer that slides in from the given edge, or null.
     */
    private View getDrawerView(int gravity) {
        DrawerLayout layout = getDrawerLayout();
        if (layout != null) {
            // Both the requested gravity and each child's gravity are turned into absolute left or
            // right using the layout direction, so START and END compare correctly. The first
            // child whose edge matches is returned, and children without DrawerLayout params are
            // skipped.
            int edge = GravityCompat.getAbsoluteGravity(gravity, layout.getLayoutDirection());
            for (int i = 0; i < layout.getChildCount(); i++) {
                View child = layout.getChildAt(i);
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                if (lp instanceof DrawerLayout.LayoutParams && GravityCompat.getAbsoluteGravity(
                        ((DrawerLayout.LayoutParams) lp).gravity, layout.getLayoutDirection()) == edge) {
                    return child;
                }
            }
        }
        return null;
    }

    private int getDrawerChildCount(int gravity) {
        View panel = getDrawerView(gravity);
        // Returns 0 when there is no panel or the panel is not a ViewGroup.
        return (panel instanceof ViewGroup) ? ((ViewGroup) panel).getChildCount() : 0;
    }

    private void closeDrawer(int gravity) {
        DrawerLayout layout = getDrawerLayout();
        // DrawerLayout.closeDrawer throws when no drawer has that gravity, so it is called only
        // after a panel has been found.
        if (layout != null && getDrawerView(gravity) != null) {
            layout.closeDrawer(gravity);
        }
    }

    @Override
    public boolean isDrawerOpen() {
        DrawerLayout layout = getDrawerLayout();
        // END is the right edge in left-to-right layouts and the left edge in right-to-left ones.
        return layout != null && getDrawerView(GravityCompat.END) != null
                && layout.isDrawerOpen(GravityCompat.END);
    }

    @Override
    public void closeDrawer() {
        closeDrawer(GravityCompat.END);
    }

    @Override
    public boolean canHandleBack() {
        // Returns false when no back handler has attached.
        return (backNavigator != null) ? backNavigator.canHandleBack() : false;
    }
}
