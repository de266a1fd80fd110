package com.zenrivio.wifiprotection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.intel.android.storage.StorageManager;
import com.zenrivio.android.WebTry;
import com.zenrivio.android.mmssuite.WiFiSettings;
import com.zenrivio.android.mmssuite.WiFiStorageAgent;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.app.MainActivity;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.File;
import java.io.FileWriter;

/**
 * Wi-Fi protection: the question on an open network, remembered or not, and the one on a gateway
 * whose MAC changes in the ARP table, as the connectivity changes and the scan alarms reach the
 * app through its manifest; its setting offered on the pane and its entry's traffic figure.
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiProtectionJobTest {

    /** The next question the app opened (its intent), or null when it opened none. */
    private static Intent asked(Application app, Class<?> question) throws Exception {
        final Intent[] found = {null};
        WebTry.until(app, () -> {
            for (Intent next; null != (next = WebTry.nextStartedActivity(app)); ) {
                found[0] = question.getName().equals(next.getComponent().getClassName()) ? next : found[0];
            }
            return null != found[0];
        });
        return found[0];
    }

    private static boolean saved(Application app, String ssid) {
        for (WifiConfiguration network : ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks()) {
            if (network.SSID.equals("\"" + ssid + "\"")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void anOpenNetworkAsksARememberedOneDoesNotAndALeftOneIsDisconnected() throws Exception {
        final Application app = WebTry.licensed();
        StateManager.getInstance(app).setWiFiProtectionOn(true);
        WebTry.wifi(app, "CafeFree", "02:00:00:00:00:01", false);
        final ActivityController<OpenWifiQueryActivity> cafe =
                WebTry.open(OpenWifiQueryActivity.class, asked(app, OpenWifiQueryActivity.class));
        cafe.get().findViewById(R.id.ws_remember_choice).performClick();
        cafe.get().findViewById(R.id.button_connect).performClick();
        assertTrue(cafe.get().isFinishing());
        cafe.pause().stop().destroy();

        // Remembered: the next time on that network nothing asks; a secured network is not asked
        // about either.
        WebTry.wifi(app, null, null, false);
        WebTry.wifi(app, "CafeFree", "02:00:00:00:00:01", false);
        WebTry.wifi(app, "HomeNet", "02:00:00:00:00:02", true);
        assertNull(asked(app, OpenWifiQueryActivity.class));

        // Disconnect leaves the network (it is removed from the saved networks).
        WebTry.wifi(app, "Airport", "02:00:00:00:00:03", false);
        final ActivityController<OpenWifiQueryActivity> airport =
                WebTry.open(OpenWifiQueryActivity.class, asked(app, OpenWifiQueryActivity.class));
        airport.get().findViewById(R.id.button_disconnect).performClick();
        airport.pause().stop().destroy();
        assertFalse(saved(app, "Airport"));
        assertTrue(saved(app, "CafeFree"));
    }

    @Test
    public void aGatewayWhoseMacChangesIsReportedFromTheSecondScanThatSeesIt() throws Exception {
        final Application app = WebTry.licensed();
        StateManager.getInstance(app).setWiFiProtectionOn(true);
        final File table = new File(app.getFilesDir(), "arp_table");
        new StorageManager(app).getStorage(WiFiStorage.STORAGE_NAME).transaction()
                .putString("arp_table", table.getPath()).commit();
        WebTry.gateway(app, 0x0101a8c0); // 192.168.1.1
        arp(table, "aa:aa:aa:aa:aa:01");
        WebTry.wifi(app, "Office", "02:00:00:00:00:04", true);
        WebTry.until(app, () -> WebTry.isRunning(OpenWiFiIdentifier.class));

        scan(app);
        arp(table, "bb:bb:bb:bb:bb:02");
        scan(app);
        // the first report of a change (counter 0) opens nothing; the next one asks
        assertNull(asked(app, ARPDetectionQueryActivity.class));
        scan(app);
        final Intent question = asked(app, ARPDetectionQueryActivity.class);
        assertNotNull(question);
        assertEquals("bb:bb:bb:bb:bb:02", question.getStringExtra("connect_AP"));
        assertEquals("aa:aa:aa:aa:aa:01", question.getStringExtra("clashed_AP"));
    }

    @Test
    public void thePaneOffersWiFiProtectionWhenItIsOffAndItsEntryCountsTheTrafficProtected() throws Exception {
        final Application app = WebTry.licensed();
        WebTry.accessibilityOn(app);
        WiFiStorageAgent.getSettings(app).transaction().putBoolean(WiFiSettings.KEY_PROTECTION, false).commit();
        final ActivityController<MainActivity> main =
                WebTry.open(MainActivity.class, InternalIntent.get(app, InternalIntent.ACTION_MAIN + ".sa"));
        // On entry the pane offers the setting of the protection that is off; its box turns it on.
        final Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing());
        View row = settings.getWindow().getDecorView().findViewById(android.R.id.checkbox);
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        final AdapterView<?> list = (AdapterView<?>) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        assertTrue(StateManager.getInstance(app).getWiFiProtectionOn());

        // On a Wi-Fi network (no mobile data), with protection on, the traffic received counts as
        // protected.
        ShadowTrafficStats.setMobileRxBytes(0);
        ShadowTrafficStats.setMobileTxBytes(0);
        ShadowTrafficStats.setTotalTxBytes(0);
        ShadowTrafficStats.setTotalRxBytes(0);
        WebTry.wifi(app, "Lobby", "02:00:00:00:00:05", true);
        WebTry.until(app, () -> WebTry.isRunning(OpenWiFiIdentifier.class));
        final long before = TrafficCounter.getInstance().ProtectedTraffic();
        ShadowTrafficStats.setTotalRxBytes(5000);
        assertEquals(before + 5000, TrafficCounter.getInstance().ProtectedTraffic());
        main.pause().resume();
        final TextView summary = (TextView) main.get().findViewById(R.id.sa_entry_wp).findViewById(R.id.summary);
        assertEquals(app.getString(R.string.mms_wifi_protectedByte, TrafficCounter.getInstance().getProtectedTraffic()),
                summary.getText().toString());
    }

    @Test
    public void theProtectedTrafficShowsItsFractionOfAKilobyte() {
        ShadowTrafficStats.setMobileRxBytes(0);
        ShadowTrafficStats.setMobileTxBytes(0);
        ShadowTrafficStats.setTotalTxBytes(0);
        ShadowTrafficStats.setTotalRxBytes(0);
        TrafficCounter.getInstance().protectionStarts();
        // 5000 bytes protected, whatever an earlier test counted
        ShadowTrafficStats.setTotalRxBytes((int) (5000 - TrafficCounter.getInstance().ProtectedTraffic()));
        assertEquals("4.9 KB", TrafficCounter.getInstance().getProtectedTraffic());
    }

    private static void arp(File table, String mac) throws Exception {
        try (FileWriter out = new FileWriter(table)) {
            out.write("IP address       HW type     Flags       HW address            Mask     Device\n"
                    + "192.168.1.1      0x1         0x2         " + mac + "     *        wlan0\n");
        }
    }

    /** The scan alarm the app set goes off, and the scan it starts runs. */
    private static void scan(Application app) throws Exception {
        final ShadowAlarmManager.ScheduledAlarm[] scan = {null};
        final AlarmManager[] set = {null};
        WebTry.until(app, () -> {
            for (Application in : WebTry.apps(app)) {
                final AlarmManager alarms = (AlarmManager) in.getSystemService(Context.ALARM_SERVICE);
                for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                    if (MonitorNetwork.class.getName().equals(component(alarm))) {
                        scan[0] = alarm;
                        set[0] = alarms;
                    }
                }
            }
            return null != scan[0];
        });
        shadowOf(set[0]).fireAlarm(scan[0]);
        // the scan ends by setting the next one
        WebTry.until(app, () -> {
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(set[0]).getScheduledAlarms()) {
                if (alarm != scan[0] && MonitorNetwork.class.getName().equals(component(alarm))) {
                    return true;
                }
            }
            return false;
        });
    }

    private static String component(ShadowAlarmManager.ScheduledAlarm alarm) {
        final Intent intent = null == alarm.operation ? null : shadowOf(alarm.operation).getSavedIntent();
        return null == intent || null == intent.getComponent() ? null : intent.getComponent().getClassName();
    }
}
