package com.zenrivio.batteryadvisor;

import static com.zenrivio.batteryadvisor.BatteryDevice.battery;
import static com.zenrivio.batteryadvisor.BatteryDevice.find;
import static com.zenrivio.batteryadvisor.BatteryDevice.idle;
import static com.zenrivio.batteryadvisor.BatteryDevice.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.zenrivio.app.InternalIntent;
import com.zenrivio.app.MainActivity;
import com.zenrivio.batteryadvisor.rank.utils.DeviceManagement;
import com.zenrivio.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job: the battery entry of the optimise pane opens the battery pane with the time left at the
 * battery's level; its extend dialog offers the "manual" mode's items, turns off the ones left
 * ticked, and the time left grows.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryPaneTest {

    @Test
    public void extendTurnsOffTheTickedItemsAndTheTimeLeftGrows() throws Exception {
        final Application app = BatteryDevice.start(RuntimeEnvironment.getApplication());
        battery(app, 42, 0);
        final Activity main = Robolectric.buildActivity(MainActivity.class,
                InternalIntent.get(app, InternalIntent.ACTION_MAIN + ".sysoptimize")).setup().get();
        idle(1);
        tap(main, app.getString(R.string.bo_page_title));
        assertNotNull(find(main, "42%"));
        final TextView timeLeft = (TextView) main.findViewById(R.id.txv_battery_time);
        final String before = timeLeft.getText().toString();
        assertTrue(before, before.endsWith("mins"));

        main.findViewById(R.id.btn_battery_extend).performClick();
        final Intent extend = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.zenrivio.batteryadvisor.activity.OptimizationDialogActivity",
                app.getPackageManager().resolveActivity(extend, 0).activityInfo.name);
        final Activity dialog = Robolectric.buildActivity(
                com.zenrivio.batteryadvisor.activity.OptimizationDialogActivity.class, extend).setup().get();
        idle(1);
        assertNotNull(find(dialog, app.getString(R.string.turn_off_brightness)));
        // Wi-Fi is left on: its row is unticked.
        tap(dialog, app.getString(R.string.turn_off_wifi));
        dialog.findViewById(R.id.extend).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals(30, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(15000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        assertTrue(((android.net.wifi.WifiManager) app.getSystemService(Application.WIFI_SERVICE)).isWifiEnabled());

        battery(app, 42, 0);
        idle(2);
        final String after = timeLeft.getText().toString();
        assertTrue(before + " -> " + after, minutes(after) > minutes(before));

        // Extended again with Wi-Fi alone: the phone tells the app's receivers Wi-Fi went off,
        // and the time left grows by what the dialog shows (each rounded down to the minute).
        main.findViewById(R.id.btn_battery_extend).performClick();
        final Activity again = Robolectric.buildActivity(
                com.zenrivio.batteryadvisor.activity.OptimizationDialogActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        idle(1);
        final String gain = ((TextView) again.findViewById(R.id.title_time)).getText().toString();
        again.findViewById(R.id.extend).performClick();
        // Wi-Fi going off reaches the time calculator after the extend, later on a loaded machine
        for (int i = 0; i < 30 && after.equals(timeLeft.getText().toString()); i++) {
            battery(app, 42, 0);
            idle(2);
        }
        assertEquals(after + " + " + gain, minutes(after) + minutes(gain), minutes(timeLeft.getText().toString()), 1);
    }

    @Test
    public void gpsCountsOnlyWhenTheGpsProviderIsOn() {
        final Application app = RuntimeEnvironment.getApplication();
        final android.location.LocationManager lm = (android.location.LocationManager) app
                .getSystemService(Application.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        assertFalse(DeviceManagement.isGpsEnabled(app));
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        assertTrue(DeviceManagement.isGpsEnabled(app));
    }

    private static int minutes(String time) {
        final String[] words = time.split(" ");
        int minutes = 0;
        for (int i = 0; i + 1 < words.length; i += 2) {
            minutes += Integer.parseInt(words[i]) * (words[i + 1].startsWith("hour") ? 60 : 1);
        }
        return minutes;
    }
}
