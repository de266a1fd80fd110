/*
 * Shows the onboarding screen while a task fragment runs a branding step, then opens the main
 * screen and finishes. onCreate builds the progress view, sets or restores the start time, wires
 * the task fragment and registers a local broadcast receiver, and onPostCreate then starts the
 * task. When the step finishes, onStepFinished delays finishOnboarding so the screen stays up at
 * least three seconds in total. A branding failure broadcast swaps in a failure view with a retry
 * button, and retry reruns the task; without a task fragment the flow goes straight to
 * onStepFinished.
 */
package com.zenrivio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.actionbar.ActionBarHost;
import com.zenrivio.activityplugins.ActivityPluginHost;
import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.resources.R;
import com.zenrivio.widget.FrameLayout;
import com.ixsarix.utils.AppUtils;

import java.util.concurrent.TimeUnit;

public class OnBoardingActivity extends BaseActivity implements View.OnClickListener, ActionBarHost,
        ActivityPluginHost, TaskFragment.OnStepFinishedListener {
    private static final String TAG = OnBoardingActivity.class.getCanonicalName();
    public static String EXTRA_BRANDING_STATUS = "branding_call_status";
    private TextView titleView, descriptionView;
    private Button retryButton;
    private ImageView statusImage;
    private FrameLayout retryContainer;
    private TaskFragment taskFragment = null;
    private boolean postCreated = false;
    private boolean brandingEnabled = false;
    private long startTimeNanos;
    private static final String KEY_START_TIME_NANOS = "onboarding_start_time_nanos";
    /**
     * Receives the branding status on the local broadcast registered in onCreate. View changes are
     * posted to the UI thread, and a missing status extra reads as 0, which leaves the screen
     * unchanged.
     */
    private BroadcastReceiver brandingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int status = intent.getIntExtra(EXTRA_BRANDING_STATUS, 0);
            UiThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    // 9001 reports a failed branding call
                    if (status == 9001) {
                        showBrandingFailed();
                    }
                }
            });

        }
    };

    /**
     * Stops the animation first, while the animated background is still set, then clears the
     * background to 0 and shows the retry container and button.
     */
    private void showBrandingFailed() {
        stopStatusAnimation();
        titleView.setText(getString(R.string.dynamic_branding_failed_title));
        descriptionView.setText(getString(R.string.dynamic_branding_failed_desc));
        statusImage.setImageResource(R.drawable.ic_branding_fail);
        statusImage.setBackgroundResource(0);
        retryContainer.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
    }

    private void stopStatusAnimation() {
        // A null background, as after showBrandingFailed clears it, makes this a no-op.
        AnimationDrawable animation = ((AnimationDrawable) statusImage.getBackground());
        if (animation != null) {
            animation.stop();
        }
    }

    private void launchMainScreen() {
        stopStatusAnimation();
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing main screen in the task to the top by
        // removing the activities above it.
        Intent mainScreenIntent = InternalIntent.get(getApplicationContext(), "mcafee.intent.action.mainscreen").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainScreenIntent);
    }
    
    /**
     * Restores the progress state after a failure. The animation background must be set before
     * start() is called on it, and the image is cleared so the animation shows.
     */
    private void showBrandingProgress() {
        titleView.setText(getString(R.string.dynamic_branding_title));
        descriptionView.setText(getString(R.string.dynamic_branding_desc));
        statusImage.setBackgroundResource(R.drawable.dynamic_branding_animation);
        ((AnimationDrawable) statusImage.getBackground()).start();
        statusImage.setImageResource(0);
        retryContainer.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
    }

    @Override
    public void onStepFinished(FragmentHolder completed) {
        // Keep the onboarding screen up for at least three seconds after start
        long elapsed = startTimeNanos + TimeUnit.SECONDS.toNanos(3) - System.nanoTime();
        long millis = TimeUnit.NANOSECONDS.toMillis(elapsed);
        // millis is the time left in the window. Started at T and finished at T+1.2 s, that is 1.8
        // s, so finishOnboarding runs after 1800 ms. Finished at T+4 s, it is negative, and
        // finishOnboarding is posted to run on the next UI-thread pass.
        if (millis > 0) {
            UiThreadUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishOnboarding();
                }
            }, millis);
        } else {
            UiThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    finishOnboarding();
                }
            });
        }
    }

    protected void finishOnboarding() {
        // The isFinishing check keeps a second call, such as one from retry, from opening the main
        // screen twice. A failure is logged and leaves this activity open.
        if( !isFinishing() ) {
            try {
                launchMainScreen();
                finish();
            } catch (Exception e) {
                Logger.debug(TAG, "onStepFinished", e);
            }
        }
    }

    public boolean isPostCreated() {
        return postCreated;
    }

    /**
     * Returns null when no task fragment was found.
     */
    public TaskFragment getTaskFragment() {
        return taskFragment;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_try_again:
                // Retry resets the screen to progress and reruns the task; without a task fragment
                // it finishes onboarding as onPostCreate does.
                if (taskFragment != null) {
                    showBrandingProgress();
                    taskFragment.startTask();
                } else {
                    onStepFinished(null);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Honeycomb and later use the support action bar's custom view, and older releases set a
        // custom window title instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setCustomView(R.layout.actionbar);
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            }
        } else {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.actionbar);
        }

        setContentView(R.layout.onboarding_screen);
        titleView = (TextView) findViewById(R.id.onboarding_title);
        descriptionView = (TextView) findViewById(R.id.onboarding_description);
        statusImage = (ImageView) findViewById(R.id.img_status);
        retryContainer = (FrameLayout) findViewById(R.id.try_again_container);
        retryButton = (Button) findViewById(R.id.btn_try_again);
        retryButton.setOnClickListener(this);
        brandingEnabled = AppUtils.isBrandingEnabled(this);
        titleView.setText(getString(R.string.dynamic_branding_title));
        descriptionView.setText(getString(R.string.dynamic_branding_desc));
        statusImage.setBackgroundResource(R.drawable.dynamic_branding_animation);
        ((AnimationDrawable) statusImage.getBackground()).start();
        statusImage.setImageResource(0);
        retryContainer.setVisibility(View.GONE);

        // The start time is set only on a fresh start. A recreated activity restores it from saved state.
        if (savedInstanceState == null) {
            startTimeNanos = System.nanoTime();
        } else {
            startTimeNanos = savedInstanceState.getLong(KEY_START_TIME_NANOS, System.nanoTime());
        }
        // Only a TaskFragment found in the onboarding container is kept and told to report back
        // here; otherwise taskFragment stays null.
        FragmentHolder taskFrag = getFragmentManagerEx().findFragmentById(R.id.onboarding_taskFragment);
        if (taskFrag != null && taskFrag.get() instanceof TaskFragment) {
            taskFragment = (TaskFragment) taskFrag.get();
            taskFragment.setOnStepFinishedListener(this);
        }

        // Registered last, after the views the receiver updates have been assigned.
        LocalBroadcastManager.getInstance(this).registerReceiver(brandingReceiver, new IntentFilter("com.zenrivio.brandingcall_receiver"));
    }
    
    @Override
    protected void onDestroy() {
        // Unregisters the receiver added in onCreate before the base teardown.
        if (brandingReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(brandingReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The task starts here, after onCreate, so the listener and views are ready by the time
        // the step finishes.
        postCreated = true;
        super.onPostCreate(savedInstanceState);
        if (taskFragment != null) {
            taskFragment.startTask();
        } else {
            onStepFinished(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the start time keeps the three-second minimum measured from the first start
        // across recreation.
        outState.putLong(KEY_START_TIME_NANOS, startTimeNanos);
    }
}
