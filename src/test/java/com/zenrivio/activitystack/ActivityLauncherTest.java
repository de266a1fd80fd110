package com.zenrivio.activitystack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.intel.android.service.ServiceManager;
import com.zenrivio.app.InternalIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The trampoline: the PendingIntent of ActivityLauncherService runs the service, which starts the
 * packed intent through the activity stack; with no task of the app, through
 * ActivityLauncherActivity, which starts it and finishes.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityLauncherTest {

    @Test
    public void thePendingIntentStartsThePackedIntentThroughTheTrampoline() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(app).waitInitialization();
        final Intent packed = InternalIntent.get(app, InternalIntent.ACTION_NOTIFICATIONS);
        final PendingIntent pending = ActivityLauncherService.getPendingActivityIntent(app, packed, true,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final Intent service = shadowOf(pending).getSavedIntent();
        assertEquals(ActivityLauncherService.class.getName(), service.getComponent().getClassName());

        Robolectric.buildService(ActivityLauncherService.class, service).create().startCommand(0, 1);
        final Intent trampoline = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityLauncherActivity.class.getName(), trampoline.getComponent().getClassName());
        final ActivityLauncherActivity activity =
                Robolectric.buildActivity(ActivityLauncherActivity.class, trampoline).setup().get();
        assertTrue(packed.filterEquals(shadowOf(app).getNextStartedActivity()));
        assertTrue(activity.isFinishing());
    }
}
