package com.ixsarix.fragments;

import static org.junit.Assert.assertTrue;

import com.zenrivio.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The find-device pane's CaptureCam tile from the app's start (README steps): on a phone with a
 * front camera it shows, and its tap opens the dialog that tells what CaptureCam does. A class of
 * its own: the app keeps the first answer about the front camera for the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureCamJobTest {

    @Test
    public void theTileOpensItsInfoDialog() throws Exception {
        final String title = RuntimeEnvironment.getApplication().getString(R.string.ws_mugshot_entry_title);
        final String printed = FindDeviceJobTest.run(FindDeviceJobTest.READY
                + "camera:front;tap:Find Device;tap:" + title);
        final String tapped = printed.substring(printed.lastIndexOf("-- step tap:" + title));
        assertTrue(printed, tapped.contains("dialog shows: " + title));
        assertTrue(printed, tapped.contains("dialog shows: After wrong PINs on the lock screen, the front camera"
                + " takes a photo of whoever holds the phone; see it in your web account."));
    }
}
