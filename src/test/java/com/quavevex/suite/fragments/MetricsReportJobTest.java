package com.quavevex.suite.fragments;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import com.intel.android.service.ServiceManager;
import com.zenrivio.app.ActivityReportActivity;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The activity report's totals (MetricsReportFragment): the threats removed and the memory freed
 * (stored in megabytes), or "0 MB" while none was freed.
 */
@RunWith(RobolectricTestRunner.class)
public class MetricsReportJobTest {

    @Test
    public void theReportShowsTheThreatsRemovedAndNoMemoryFreed() {
        StateManager.getInstance(RuntimeEnvironment.getApplication()).addThreatsRemoved(2);
        final ActivityReportActivity report = report();
        assertEquals("2", text(report, R.id.txt_total_threats_removed));
        assertEquals("0 MB", text(report, R.id.txt_total_memory_freed));
    }

    @Test
    public void theMemoryFreedIsShownFromMegabytes() {
        StateManager.getInstance(RuntimeEnvironment.getApplication()).setLongPolicy("TotalMemoryFreed", 5);
        assertEquals("5.0 MB", text(report(), R.id.txt_total_memory_freed));
    }

    private static ActivityReportActivity report() {
        final Application app = RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(app).waitInitialization();
        return Robolectric.buildActivity(ActivityReportActivity.class,
                InternalIntent.get(app, "mcafee.intent.action.actr")).setup().get();
    }

    private static String text(ActivityReportActivity report, int id) {
        return ((TextView) report.findViewById(id)).getText().toString();
    }
}
