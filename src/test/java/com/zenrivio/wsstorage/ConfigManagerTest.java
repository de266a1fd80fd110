package com.zenrivio.wsstorage;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.zenrivio.wsstorage.ConfigManager.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A setting written through ConfigManager lands in the name_value table of the QuaveVex database
 * and is read back after the storage is opened again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigManagerTest {

    @Test
    public void settingIsReadBackAfterTheStorageIsReopened() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConfigManager config = ConfigManager.getInstance(context);
        assertEquals("", config.getStringConfig(Configuration.ORIGIN_COUNTRY));

        config.setConfig(Configuration.ORIGIN_COUNTRY, "fr");

        // New StateManager, DBAdapter and ConfigManager over the same database file.
        StateManager.resetInstance(context);
        ConfigManager.resetInstance(context);
        assertEquals("fr", ConfigManager.getInstance(context)
                .getStringConfig(Configuration.ORIGIN_COUNTRY));
    }
}
