package com.ixsarix.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.fragments.FindDeviceJobTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Manage space from the app's start (README steps): the data is cleared only after the PIN. A
 * class of its own: clearing ends the app's process, whose singletons a later test would keep.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageSpaceJobTest {

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void manageSpaceClearsTheDataOnlyAfterThePin() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final String wrong = FindDeviceJobTest.run("activated:123456;managespace;type:" + text(R.string.enter_pin)
                + "=111111;tap:" + text(R.string.ws_clear_data_button));
        assertTrue(StateManager.getInstance(app).isActivated());
        assertFalse(wrong, wrong.contains(text(R.string.ws_clearing_data).replace("{0}", "")));
        final String printed = FindDeviceJobTest.run("activated:123456;managespace;type:" + text(R.string.enter_pin)
                + "=123456;tap:" + text(R.string.ws_clear_data_button) + ";wait:2");
        // no command server answers: the data is cleared, the server could not be told
        assertTrue(printed, printed.contains("dialog shows: " + text(R.string.ws_reset_mms_server_fail_client_success)
                .replace("{0}", text(R.string.app_short_name))));
        assertFalse(StateManager.getInstance(app).isActivated());
    }
}
