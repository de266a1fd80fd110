package com.zenrivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.intel.android.service.ServiceManager;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The activity report (action actr): the parts' report rows; the first run is recorded once; back
 * with nothing on the back stack goes to the main screen's home view.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityReportActivityTest {

    @Test
    public void theReportShowsThePartsRowsAndBackGoesToTheHomeScreen() {
        final Application app = RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(app).waitInitialization();
        final Intent actr = InternalIntent.get(app, "mcafee.intent.action.actr");
        assertEquals(ActivityReportActivity.class.getName(),
                app.getPackageManager().resolveActivity(actr, 0).activityInfo.name);
        final ActivityReportActivity report =
                Robolectric.buildActivity(ActivityReportActivity.class, actr).setup().get();
        assertNotNull(report.getFragmentManagerEx().findFragmentById(R.id.vsm_report));
        assertNotNull(report.getFragmentManagerEx().findFragmentById(R.id.wifi_report));
        final long firstRun = StateManager.getInstance(app).getFirstRunTime();
        assertTrue(0 < firstRun);
        Robolectric.buildActivity(ActivityReportActivity.class, actr).setup();
        assertEquals(firstRun, StateManager.getInstance(app).getFirstRunTime());

        report.onBackPressed();
        final Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals("mcafee.intent.action.mainscreen", home.getAction());
        assertEquals("home_screen", home.getStringExtra("main_screen_action"));
        assertTrue(report.isFinishing());
    }
}
