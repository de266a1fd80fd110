package com.zenrivio.vsmandroid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.zenrivio.ap.ApTestApp;
import com.zenrivio.app.MainActivity;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.VsmTry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The pane's menu opens the activity log, which lists the initial scan and the threat the
 * realtime scan just found, newest first; its menu clears it.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityLogJobTest {

    @Test
    public void theLogListsWhatHappenedAndItsMenuClearsIt() throws Exception {
        final Application app = VsmUiTry.start();
        VsmTry.install(app, "com.example.bad", "xxMALWxx");
        final MainActivity main = VsmUiTry.pane(app);
        assertTrue(shadowOf(main).clickMenuItem(R.id.vsm_menu_log));
        ApTestApp.idle();
        final List<String> log = ApTestApp.texts(main);
        final int found = log.indexOf("Threat found in app com.example.bad: Test.Malw");
        assertTrue(log.toString(), 0 < found && found < log.indexOf("Initial scan completed"));

        assertTrue(shadowOf(main).clickMenuItem(1));
        ApTestApp.idle();
        assertFalse(ApTestApp.texts(main).toString(), ApTestApp.texts(main).contains("Initial scan completed"));
    }
}
