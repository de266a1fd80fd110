package com.jalmelio.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixsarix.fragments.FindDeviceJobTest;
import com.jalmelio.standin.CatalogServer;
import com.jalmelio.update.SbmUpdateController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The carrier licence's 68-hour re-check from the app's start (README steps), and the carrier
 * update check that runs once a licence check passes.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceRecheckJobTest {

    @Test
    public void theRefusedRecheckExpiresTheProduct() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final String printed = FindDeviceJobTest.run("alarm:" + SbmAuthCheckReceiver.class.getName() + ";wait:2");
        // no licence server answers: the refusal is stored and the app ends its process
        assertTrue(printed, printed.contains("the app's process ends (exit 0)"));
        assertEquals(-1073741568, app.getSharedPreferences("sbm_license_file", 0).getInt("sbm_license_value", 0));
    }

    /** The dialog the update check behind a passed licence check asks SbmExpiryAlert to show. */
    private static int updateDialog(Application app) throws Exception {
        SbmUpdateController.getInstance().setShouldShowDialog(true, 4);
        SbmUpdateController.getInstance().startUpdateCheck(app, false, 4);
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            final Intent started = shadowOf(app).getNextStartedActivity();
            if (null != started) {
                return started.getIntExtra("dialogId", -1);
            }
            Thread.sleep(50);
        }
        return -1;
    }

    @Test
    public void theUpdateCheckComparesTheCatalogsVersion() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final File catalog = File.createTempFile("catalog", ".properties");
        Files.write(catalog.toPath(), "VERSION=2\nURL=http://localhost:8086/app.apk\n".getBytes("UTF-8"));
        final CatalogServer server = CatalogServer.start(CatalogServer.PORT, catalog);
        try {
            assertEquals(SbmExpiryAlert.UPDATE_ALERT_DIALOG_ID, updateDialog(app));
            Files.write(catalog.toPath(), "VERSION=1\n".getBytes("UTF-8"));
            assertEquals(SbmExpiryAlert.NO_UPDATE_AVAILABLE_ALERT_DIALOG_ID, updateDialog(app));
        } finally {
            server.stop();
        }
        assertEquals(SbmExpiryAlert.ERROR_ALERT_DIALOG_ID, updateDialog(app));
    }
}
