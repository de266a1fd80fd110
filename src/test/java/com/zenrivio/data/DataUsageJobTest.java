package com.zenrivio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.TrafficStats;
import android.widget.EditText;
import android.widget.Spinner;

import com.zenrivio.app.MainActivity;
import com.zenrivio.data.storage.DMConfigSettings;
import com.zenrivio.data.view.DmEditorPreference;
import com.zenrivio.notificationtray.Notification;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.resources.R;
import com.zenrivio.sc.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.List;

/**
 * The data usage pane from the optimise pane's entry (so_main): the limit, billing day and alert
 * set there; the mobile data the phone's counters show is recorded (MonitorEventProcessor) and
 * shown against the limit; crossing the alert level puts the alert in the notification tray.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class DataUsageJobTest {

    @Test
    public void theLimitIsSetUsageIsShownAgainstItAndCrossingTheAlertLevelAlerts() throws Exception {
        final Application app = Screens.started();
        final MainActivity main = Screens.open(app, "mcafee.intent.action.main.sysoptimize");
        Screens.tap(main, "Data usage");
        assertTrue(Screens.texts(main).contains("No mobile data used"));
        Screens.tap(main, "Set limit");
        final android.view.View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.editorLimitation)).setText("100");
        ((Spinner) dialog.findViewById(R.id.settings_day)).setSelection(14);
        ((Spinner) dialog.findViewById(R.id.settings_thresHold)).setSelection(1);
        Screens.tap(main, "OK");
        assertEquals(100L << 20, DMConfigSettings.getLong(app, "monthly_bandwidth", -1));
        assertEquals(15, DMConfigSettings.getInt(app, "start_day", 1));
        assertEquals(80, DMConfigSettings.getInt(app, "notify_threshold", 0));
        assertTrue(Screens.texts(main).contains("My limit"));

        // The phone receives 90 MB over mobile data; the shutdown makes the monitor save it.
        ShadowTrafficStats.setTotalRxBytes((int) (Math.max(0, TrafficStats.getTotalRxBytes()) + 90000000));
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        Screens.run(30);
        final List<String> shown = Screens.texts(main);
        assertTrue(shown.toString(), shown.contains("85.83MB - 86%"));
        boolean alerted = false;
        for (Notification n : NotificationTray.getInstance(app).getNotifications()) {
            alerted |= app.getResources().getInteger(R.integer.dm_ntf_id_data_used) == n.mId;
        }
        assertTrue(alerted);
    }

    @Test
    public void aLimitInMBAbove1GBStaysWhenTheDialogIsConfirmedUnchanged() throws Exception {
        final Application app = Screens.started();
        DMConfigSettings.setLong(app, "monthly_bandwidth", 1536L << 20);
        final MainActivity main = Screens.open(app, "mcafee.intent.action.main.sysoptimize");
        Screens.tap(main, "Data usage");
        Screens.tap(main, "My limit");
        Screens.tap(main, "OK");
        final long limit = DMConfigSettings.getLong(app, "monthly_bandwidth", -1);
        // Unset again (the storage outlives the test), as the other case starts without a limit.
        DMConfigSettings.setLong(app, "monthly_bandwidth", -1);
        Screens.run(1);
        assertEquals(1536L << 20, limit);
    }

    @Test
    public void aLimitInMBAbove1GBIsSummarizedInMB() throws Exception {
        final Application app = Screens.started();
        DMConfigSettings.setLong(app, "monthly_bandwidth", 1536L << 20);
        final DmEditorPreference preference = new DmEditorPreference(app);
        preference.setKey("monthly_bandwidth");
        final String summary = preference.getSummary().toString();
        DMConfigSettings.setLong(app, "monthly_bandwidth", -1);
        assertEquals("1536 MB a month", summary);
    }
}
