/*
 * Shows the splash screen while an optional task fragment runs, then moves on to the welcome
 * screen, a buy page or the main screen. onCreate records the creation time in nanoseconds, finds
 * a CapabilityExecutable in taskFragment, registers itself as its finish observer and sends a
 * launch report. onPostCreate starts that task, or with none calls onFinished directly. onFinished
 * delays performFinish until MIN_SHOW_TIME has passed since creation. The creation time is saved
 * across recreation, so the minimum is measured from the first launch.
 */
package com.zenrivio.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.actionbar.ActionBarPluginExclusion;
import com.zenrivio.activityplugins.NotificationsMenuPluginExclusion;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.fragment.toolkit.CapabilityExecutable;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.campaign.BuyIntentHandler;
import com.ixsarix.utils.QuaveVexIntents;

import org.apache.http.impl.client.DefaultHttpClient;

public class SplashActivity extends BaseActivity implements ActionBarPluginExclusion,
        NotificationsMenuPluginExclusion, CapabilityExecutable.OnFinishedObserver {
    private static final String TAG = "SplashActivity";
    private static final String SAVED_CREATION_TIME = "mfe:splash:savedCreationTime";

    /**
     * Minimum display time in nanoseconds: 3,000,000,000 ns is 3 seconds.
     */
    private static final long MIN_SHOW_TIME = 3000000000L;

    private long mCreationTime;
    private CapabilityExecutable mTask = null;

    private void reportEvent() {
        ReportManager report = new ReportManagerDelegate(this.getApplicationContext());
        if (report.isAvailable()) {
            int nRecommendationCount = NotificationTray.getInstance(getApplicationContext())
                    .getNotificationCount();
            // The reported value is clamped to 0..5, e.g. a count of 8 is sent as "5" and -1 as
            // "0".
            if (nRecommendationCount < 0) {
                nRecommendationCount = 0;
            } else if (nRecommendationCount > 5) {
                nRecommendationCount = 5;
            }
            Report report_event = ReportBuilder.build("event");
            report_event.putField("event", "application_launch_launcher");
            report_event.putField("category", "Application");
            report_event.putField("action", "Launched");
            report_event.putField("value", String.valueOf(nRecommendationCount));
            report_event.putField("feature", "General");
            report_event.putField("screen", "Application - Main Screen");
            report_event.putField("trigger", "Splash");
            report_event.putField("interactive", "true");
            report_event.putField("userInitiated", "true");
            report.report(report_event);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        new DefaultHttpClient();
        // Only a fresh start sets the clock; a recreated activity takes the saved value from
        // onRestoreInstanceState.
        if (savedInstanceState == null) {
            mCreationTime = System.nanoTime();
        }

        FragmentHolder task = getFragmentManagerEx().findFragmentById(R.id.taskFragment);
        if (task != null && task.get() instanceof CapabilityExecutable) {
            mTask = (CapabilityExecutable) task.get();
            mTask.setOnFinishedObserver(this);
        }
        reportEvent();
    }

    @Override
    public void onFinished(final FragmentHolder task) {
        // Remaining time converted from nanoseconds to milliseconds; e.g. a task finishing 1.2 s
        // after creation gives (3e9 - 1.2e9) / 1e6 = 1800 ms of extra wait, and a late finish
        // gives a negative delay and proceeds at once.
        long delay = (mCreationTime + MIN_SHOW_TIME - System.nanoTime()) / 1000000L;
        if (delay > 0) {
            UiThreadUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    performFinish();
                }
            }, delay);
        } else {
            performFinish();
        }
    }

    /**
     * Empty body, so nothing is done at this hook for the splash screen.
     */
    @Override
    protected void onFrameworkInitializing() {
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (mTask != null) {
            mTask.execute();
        } else {
            onFinished(null);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        mCreationTime = savedInstanceState.getLong(SAVED_CREATION_TIME);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(SAVED_CREATION_TIME, mCreationTime);
    }

    protected void performFinish() {
        // Skips everything when the activity is already finishing, so a second call, such as a
        // late delayed runnable, does not launch another screen.
        if (!isFinishing()) {
            try {

                // Order of precedence: the welcome screen first, then a buy page if launchBuyPage
                // handles the launching intent, otherwise the main screen with SINGLE_TOP so an
                // instance already on top is reused.
                if (StateManager.getInstance(this).isWelcomeScreenShown()) {
                    Logger.debug(TAG, " show welcome screen after oobe ");
                    Intent showWelcome = QuaveVexIntents.SHOW_WELCOME.getIntent(this)
                            .putExtra(QuaveVexIntents.SHOW_WELCOME_PIN_EXTRA.toString(), "");
                    startActivity(showWelcome);
                } else if (!BuyIntentHandler.launchBuyPage(this, getIntent())) {
                    startActivity(InternalIntent.get(this, "mcafee.intent.action.main")
                            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                }
            } catch (Exception e) {
                // Launch failures are only logged; the splash still finishes below.
                Logger.debug(TAG, "onStepFinished", e);
            }

            finish();
        }
    }
}
