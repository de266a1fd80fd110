package com.zenrivio.vsmandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zenrivio.ap.ApTestApp;
import com.zenrivio.app.MainActivity;
import com.zenrivio.engine.standin.UpdateServer;
import com.zenrivio.vsm.VsmTry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

/**
 * Update now asks the update server (the stand-in) for the signatures; the pane then shows the
 * engine's new signature version and that it was updated, and the update's dates where a new
 * phone shows "Never" twice.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateNowJobTest {

    private static String version(MainActivity main) {
        return ApTestApp.texts(main).stream().filter(text -> text.matches("\\d+(\\.\\d+)+")).findFirst().orElse("");
    }

    @Test
    public void updateNowShowsTheNewSignatureVersion() throws Exception {
        final Application app = VsmUiTry.start();
        final File served = new File(app.getCacheDir(), "sdb_update.txt");
        VsmTry.write(served, "Test.Malw,Trojan,4d414c57\nTest.Spyer,Malware,5350594552\n");
        final MainActivity main = VsmUiTry.pane(app);
        final String before = version(main);
        assertEquals(2, Collections.frequency(ApTestApp.texts(main), "Never"));

        final UpdateServer server = UpdateServer.start(UpdateServer.PORT, served);
        try {
            ApTestApp.tap(main, "Update now");
            // the signature database's version counts its signatures: the two the engine had and
            // the one new
            final String after = before.substring(0, before.lastIndexOf('.') + 1) + 3;
            assertTrue(ApTestApp.texts(main).toString(), VsmTry.until(() -> after.equals(version(main))
                    && ApTestApp.texts(main).contains("Updated to version " + after)
                    && !ApTestApp.texts(main).contains("Never")));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFailedUpdateShowsTheFailure() throws Exception {
        final Application app = VsmUiTry.start();
        final MainActivity main = VsmUiTry.pane(app);
        final String before = version(main);

        // the server has no signature list to serve (404): the engine's download stage fails
        final UpdateServer server = UpdateServer.start(UpdateServer.PORT, new File(app.getCacheDir(), "none.txt"));
        try {
            ApTestApp.tap(main, "Update now");
            assertTrue(ApTestApp.texts(main).toString(), VsmTry.until(() -> ApTestApp.texts(main).contains("Update failed")));
            assertTrue(before.equals(version(main)));
        } finally {
            server.stop();
        }
    }
}
