package com.zenrivio.app.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.intel.android.service.ServiceManager;
import com.zenrivio.dynamicbranding.DynamicBrandingManager;
import com.zenrivio.dynamicbranding.DynamicBrandingManagerDelegate;
import com.zenrivio.dynamicbranding.standin.BrandingServer;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The blueprint's branding component: at the start, with a network there, it asks the branding
 * server (its stand-in) for the phone's branding, whose configuration then sets the help address;
 * nothing else asks for it.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicBrandingComponentJobTest {

    @Test
    public void theStartFetchesTheBranding() throws Exception {
        final BrandingServer server = BrandingServer.start(BrandingServer.PORT, new File("stubs/data/branding"));
        try {
            final Application app = RuntimeEnvironment.getApplication();
            ServiceManager.getInstance(app).waitInitialization();
            final DynamicBrandingManager branding = new DynamicBrandingManagerDelegate(app);
            for (int i = 0; i < 300 && (0 != branding.getDynamicBrandingState() || server.getRequests().isEmpty()); i++) {
                Thread.sleep(100);
            }
            assertFalse(server.getRequests().isEmpty());
            assertEquals(0, branding.getDynamicBrandingState());
            assertEquals("http://help.branded.example/mobile/{0}/help.aspx",
                    ConfigManager.getInstance(app).getStringConfig(ConfigManager.Configuration.MMS_HELP_URL));
        } finally {
            server.stop();
        }
    }
}
