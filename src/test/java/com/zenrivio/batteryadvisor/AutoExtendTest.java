package com.zenrivio.batteryadvisor;

import static com.zenrivio.batteryadvisor.BatteryDevice.battery;
import static com.zenrivio.batteryadvisor.BatteryDevice.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;

import com.zenrivio.batteryadvisor.storage.BaStorageAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job: with auto-extend on, a battery change below the threshold applies the "auto" rules' mode
 * (real setting changes), and charging above the threshold puts the settings back.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoExtendTest {

    @Test
    public void belowTheThresholdTheSaveModeIsAppliedAndChargingRestoresIt() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        battery(app, 60, 0);
        BaStorageAgent.setBoolean(app, "ba.cfg", "auto_extend", true);
        BatteryDevice.start(app);
        final ContentResolver cr = app.getContentResolver();
        final WifiManager wifi = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
        assertEquals(204, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS));
        assertTrue(wifi.isWifiEnabled());

        battery(app, 35, 0);
        idle(3);
        assertEquals(30, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(15000, Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT));
        assertFalse(wifi.isWifiEnabled());

        // Still below the threshold: the mode is applied once, not again.
        battery(app, 30, 0);
        idle(2);
        assertEquals(30, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS));

        battery(app, 45, BatteryManager.BATTERY_PLUGGED_USB);
        idle(3);
        assertEquals(204, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(60000, Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT));
        assertTrue(wifi.isWifiEnabled());
    }
}
