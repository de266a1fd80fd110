package com.ixsarix.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zenrivio.app.StartApp;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.commands.WipeCommand;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.managers.DeviceManager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * The find-device jobs from the app's start (README steps): the main pane's entry opens the pane,
 * whose walk asks for GPS and whose tiles lock, turn uninstall protection and SIM tracking on and
 * wipe after the PIN.
 */
@RunWith(RobolectricTestRunner.class)
public class FindDeviceJobTest {

    /** An activated phone whose user allowed what the pane asks for. */
    public static final String READY = "activated:123456;grant:READ_CONTACTS,WRITE_CONTACTS,READ_EXTERNAL_STORAGE,"
            + "WRITE_EXTERNAL_STORAGE,ACCESS_FINE_LOCATION,ACCESS_COARSE_LOCATION,SEND_SMS,READ_SMS,"
            + "RECEIVE_SMS,READ_PHONE_STATE,CALL_PHONE,CAMERA,READ_CALL_LOG,WRITE_CALL_LOG,SYSTEM_ALERT_WINDOW;";

    /**
     * Runs the start with the steps; what the runner prints. The app's stores outlive an earlier
     * test in this JVM: each start begins with a phone not activated, without device admin.
     */
    public static String run(String steps) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        PolicyManager.sharedInstance(app).setActivated(false);
        PolicyManager.sharedInstance(app).setDeviceLocked(false, false);
        DeviceManager2.getInstance(app).disableAdmin();
        // a PIN screen an earlier test left open is closed (the splash screen shows it again)
        final java.lang.ref.WeakReference<android.app.Activity> pinScreen = ReflectionHelpers.getStaticField(
                com.zenrivio.pinmanager.MainMenuPinActivity.class, "sActivityRef");
        if (null != pinScreen.get()) {
            pinScreen.get().finish();
        }
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setProperty("steps", steps);
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            new StartApp().b_splash();
        } finally {
            System.setOut(out);
            System.clearProperty("steps");
        }
        return printed.toString("UTF-8");
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void theWalkAsksForGpsAndUninstallProtectionMakesTheAppAnAdmin() throws Exception {
        final String printed = run(READY + "gps:off;tap:Find Device;tap:Location settings;gps:on;"
                + "tap:Uninstall protection;tap:Turn on;admin:on");
        // before activation the entry asks to activate; then it tells what is off
        assertTrue(printed, printed.contains("shows: Find Device\n    shows: " + text(R.string.activate_now)));
        assertTrue(printed, printed.contains("dialog shows: " + text(R.string.ws_dp_warn_title_turn_on_gps)));
        assertTrue(printed, printed.contains("act=android.settings.LOCATION_SOURCE_SETTINGS"));
        assertTrue(printed, printed.contains("shows: GPS: On"));
        assertTrue(printed, printed.contains("com.ixsarix.activities.DeviceAdminLauncher"));
        assertTrue(printed, printed.substring(printed.lastIndexOf("-- step admin:on")).contains("shows: Protection: On"));
        assertTrue(DeviceManager2.getInstance(RuntimeEnvironment.getApplication()).isAdminActive());
    }

    @Test
    public void lockConfirmsThenLocksTheScreen() throws Exception {
        final String printed = run(READY + "accessibility:on;tap:Find Device;tap:Lock;tap:Lock");
        assertTrue(printed, printed.contains("dialog shows: " + text(R.string.ws_lock_device_confirm_title)));
        // a phone without a front camera: the pane leaves CaptureCam out
        assertFalse(printed, printed.contains("shows: " + text(R.string.ws_mugshot_entry_title)));
        assertTrue(printed, printed.contains("Activity: com.ixsarix.activities.LockPhone"));
    }

    @Test
    public void wipeAllAsksThePinThenQueuesTheWipe() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final String wrong = run(READY + "tap:Find Device;tap:Wipe;"
                + "type:" + text(R.string.ws_wipe_all_entry_enter_pin) + "=111111;tap:Continue");
        assertFalse(wrong, wrong.contains(text(R.string.ws_wipe_all_data_confirm_popup_title)));
        final String printed = run(READY + "tap:Find Device;tap:Wipe;"
                + "type:" + text(R.string.ws_wipe_all_entry_enter_pin) + "=123456;tap:Continue;tap:"
                + text(R.string.ws_wipeall_no_bkup));
        // the PIN screen asks the wipe question with what is wiped
        assertTrue(printed, printed.contains("shows: " + text(R.string.ws_menu_wipe_data_question).split("%s")[0]
                + text(R.string.ws_contacts) + ", "));
        assertTrue(printed, printed.contains("dialog shows: " + text(R.string.ws_wipe_all_data_confirm_popup_title)));
        assertTrue(printed, printed.contains("toast: [" + app.getString(R.string.ws_wipe_all_data_completed)));
        assertFalse(WipeCommand.wipeRunning);
    }

    @Test
    public void trackSimTurnsOnAndOff() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final String printed = run(READY + "sms:+15551234567:hello;tap:Find Device;tap:"
                + text(R.string.ws_track_sim) + ";tap:" + text(R.string.ws_activate));
        assertTrue(printed, printed.contains("SIM tracking: On"));
        assertTrue(StateManager.getInstance(app).isSMSAprovedByUser());
        run(READY + "sms:+15551234567:hello;tap:Find Device;tap:" + text(R.string.ws_track_sim) + ";tap:"
                + text(R.string.ws_deactivate));
        assertFalse(StateManager.getInstance(app).isSMSAprovedByUser());
    }
}
