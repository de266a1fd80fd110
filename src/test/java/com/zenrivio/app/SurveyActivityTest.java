package com.zenrivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.intel.android.service.ServiceManager;
import com.zenrivio.monitor.MMSAccessibilityService;
import com.zenrivio.provider.Device;
import com.zenrivio.resources.R;
import com.zenrivio.utils.SurveyUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.UUID;

/**
 * The survey: offered once, from the third launch counted on, by its action; accepting opens the
 * browser at the survey address with the device's parameters, and the screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyActivityTest {

    @Test
    public void theSurveyIsOfferedFromTheThirdLaunchAndAcceptingOpensTheBrowser() {
        final Application app = RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(app).waitInitialization();
        // The user has turned on the app's accessibility service (the top-app monitor needs it).
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + MMSAccessibilityService.class.getName());
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        SurveyUtils.check(app, 2);
        assertNull(shadowOf(app).getNextStartedActivity());
        SurveyUtils.check(app, 3);
        final Intent survey = shadowOf(app).getNextStartedActivity();
        assertEquals(InternalIntent.ACTION_SURVEY, survey.getAction());
        assertTrue(SurveyUtils.isLaunched(app));

        final ActivityController<SurveyActivity> controller =
                Robolectric.buildActivity(SurveyActivity.class, survey).setup();
        assertEquals(SurveyActivity.class.getName(),
                app.getPackageManager().resolveActivity(survey, 0).activityInfo.name);
        controller.get().findViewById(R.id.accept_survey_centerBtn).performClick();
        final Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        final Uri uri = browser.getData();
        assertEquals("s2.userzoom.com", uri.getHost());
        assertEquals(Build.MODEL.replaceAll("\\s", "-"), uri.getQueryParameter("device_model"));
        assertEquals(Build.VERSION.RELEASE, uri.getQueryParameter("os_version"));
        assertEquals("false", uri.getQueryParameter("registered"));
        assertEquals(UUID.nameUUIDFromBytes(Device.getString(app, "device_id").getBytes()).toString(),
                uri.getQueryParameter("uuid"));

        // The screen closes when its hide animation ends; back alone does not close it.
        assertFalse(controller.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(controller.get().isFinishing());
    }
}
