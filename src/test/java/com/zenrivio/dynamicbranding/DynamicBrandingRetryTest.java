package com.zenrivio.dynamicbranding;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.intel.android.service.ServiceManager;
import com.zenrivio.dynamicbranding.standin.BrandingServer;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * A branding server that has no content for the phone fails the branding, which tries again
 * after its retry interval (ten hours by default) and then applies the content.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicBrandingRetryTest {

    @Test
    public void aFailedBrandingIsRetriedAfterTenHours() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final File data = Files.createTempDirectory("branding").toFile();
        final BrandingServer server = BrandingServer.start(BrandingServer.PORT, data);
        try {
            ServiceManager.getInstance(app).waitInitialization();
            final DynamicBrandingManager branding = new DynamicBrandingManagerDelegate(app);
            branding.startDynamicBranding(null);
            await(branding, server, 1);
            // no content: ErrorCode 6, nothing applied, not done
            assertEquals(-2, branding.getDynamicBrandingState());
            final String help = ConfigManager.getInstance(app).getStringConfig(ConfigManager.Configuration.MMS_HELP_URL);

            Files.copy(Paths.get("stubs/data/branding/config_info.txt"), new File(data, "config_info.txt").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(9));
            Thread.sleep(500);
            assertEquals(1, server.getRequests().size());
            assertEquals(help, ConfigManager.getInstance(app).getStringConfig(ConfigManager.Configuration.MMS_HELP_URL));

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
            await(branding, server, 2);
            assertEquals("http://help.branded.example/mobile/{0}/help.aspx",
                    ConfigManager.getInstance(app).getStringConfig(ConfigManager.Configuration.MMS_HELP_URL));
        } finally {
            server.stop();
        }
    }

    /** Waits (bounded) until the server got that many requests and the run ended. */
    private static void await(DynamicBrandingManager branding, BrandingServer server, int requests)
            throws InterruptedException {
        for (int i = 0; i < 300 && (-1 == branding.getDynamicBrandingState() || server.getRequests().size() < requests); i++) {
            Thread.sleep(100);
        }
    }
}
