package com.zenrivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.intel.android.service.ServiceManager;
import com.quavevex.suite.activities.OnBoardingPermissionsActivity;
import com.zenrivio.monitor.MMSAccessibilityService;
import com.zenrivio.resources.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

/**
 * Onboarding: the branding progress shows while its task, the permission reminder, runs; with a
 * permission missing the task opens the onboarding permissions for their result, and once that
 * comes back (and three seconds are up) the tile dashboard follows. With everything held the task
 * asks for nothing. A failed branding call (status 9001) offers Try again, which runs the task again.
 */
@RunWith(RobolectricTestRunner.class)
public class OnBoardingJobTest {
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(mApp).waitInitialization();
    }

    private String activityOf(Intent intent) {
        return mApp.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }

    @Test
    public void theTaskAsksForTheMissingPermissionsThenTheDashboardFollows() {
        final Intent onboarding = InternalIntent.get(mApp, mApp.getPackageName() + ".onboarding");
        assertEquals(OnBoardingActivity.class.getName(), activityOf(onboarding));
        final Activity screen = Robolectric.buildActivity(OnBoardingActivity.class, onboarding).setup().get();
        assertEquals(mApp.getString(R.string.dynamic_branding_title),
                ((TextView) screen.findViewById(R.id.onboarding_title)).getText().toString());

        final ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(OnBoardingPermissionsActivity.class.getName(), activityOf(asked.intent));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(screen.isFinishing());

        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(screen.isFinishing());
        assertEquals(com.zenrivio.activity.MainActivity.class.getName(),
                activityOf(shadowOf(screen).getNextStartedActivity()));
    }

    @Test
    public void withEveryPermissionHeldTheTaskAsksForNothing() {
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putInt(mApp.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                mApp.getPackageName() + "/" + MMSAccessibilityService.class.getName());

        final Activity screen = Robolectric.buildActivity(OnBoardingActivity.class,
                InternalIntent.get(mApp, mApp.getPackageName() + ".onboarding")).setup().get();
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(screen.isFinishing());
        assertEquals(com.zenrivio.activity.MainActivity.class.getName(),
                activityOf(shadowOf(screen).getNextStartedActivity()));
    }

    @Test
    public void aFailedBrandingCallOffersTryAgain() {
        final Activity screen = Robolectric.buildActivity(OnBoardingActivity.class,
                InternalIntent.get(mApp, mApp.getPackageName() + ".onboarding")).setup().get();
        shadowOf(screen).getNextStartedActivityForResult();
        LocalBroadcastManager.getInstance(mApp).sendBroadcast(new Intent("com.zenrivio.brandingcall_receiver")
                .putExtra(OnBoardingActivity.EXTRA_BRANDING_STATUS, 9001));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mApp.getString(R.string.dynamic_branding_failed_title),
                ((TextView) screen.findViewById(R.id.onboarding_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.try_again_container).getVisibility());

        screen.findViewById(R.id.btn_try_again).performClick();
        assertEquals(mApp.getString(R.string.dynamic_branding_title),
                ((TextView) screen.findViewById(R.id.onboarding_title)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.try_again_container).getVisibility());
        assertEquals(OnBoardingPermissionsActivity.class.getName(),
                activityOf(shadowOf(screen).getNextStartedActivityForResult().intent));
    }
}
