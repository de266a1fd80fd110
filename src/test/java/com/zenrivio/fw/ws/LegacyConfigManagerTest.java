package com.zenrivio.fw.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.intel.android.storage.Storage;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ConfigManager.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The "legacy.config_manager" storage over ConfigManager: branding writes any name through it,
 * Configuration names land in the Configuration, other names are kept as rows and can be removed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LegacyConfigManagerTest {

    @Test
    public void writesConfigurationAndFreeNamesAndRemovesThem() {
        Context context = RuntimeEnvironment.getApplication();
        Storage storage = new LegacyConfigManager(context);
        assertEquals("legacy.config_manager", storage.getName());
        assertFalse(storage.contains("BANNER_BLACK_BG_IMAGE"));

        assertTrue(storage.transaction()
                .putString("BANNER_BLACK_BG_IMAGE", "banner.png")
                .putString(Configuration.ORIGIN_COUNTRY.name(), "de")
                .putInt("SOME_COUNT", 7)
                .commit());

        assertEquals("banner.png", storage.getString("BANNER_BLACK_BG_IMAGE", null));
        assertEquals("de", ConfigManager.getInstance(context).getStringConfig(Configuration.ORIGIN_COUNTRY));
        assertEquals(7, storage.getInt("SOME_COUNT", 0));
        assertEquals(3, storage.getInt("BANNER_BLACK_BG_IMAGE", 3));

        storage.transaction().remove("BANNER_BLACK_BG_IMAGE").commit();
        assertNull(storage.getString("BANNER_BLACK_BG_IMAGE", null));
    }
}
