package com.zenrivio.csf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zenrivio.utils.INIParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;

/**
 * A fresh CSF settings store is seeded from the raw INI defaults with their types; a value the
 * user already stored is kept.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CSFSettingsTest {

    @Test
    public void freshStoreIsSeededFromDefaultsWithoutOverwriting() {
        CSFSettings settings = new CSFSettings(RuntimeEnvironment.getApplication(), "csf.settings.test");
        settings.transaction().putString("CSF_SMS_MMS_RULES", "0").commit();

        settings.upgrade(0, 1);

        assertEquals("3", settings.getString("CSF_INCOMING_CALLS_RULES", ""));
        assertEquals("0", settings.getString("CSF_SMS_MMS_RULES", ""));
        assertFalse(settings.getBoolean("CFW_INCOMING_CALL_ANONYMOUS", true));
        assertTrue(settings.getBoolean("CSF_WHITELIST_INCLUDE_CONTACTS", false));
        assertEquals("100", settings.getString("CFW_BLOCKED_LOG_LIMIT", ""));
    }

    @Test
    public void aValueEndingInEqualsSignsIsKeptWhole() throws Exception {
        INIParser parser = new INIParser();
        parser.load(new ByteArrayInputStream("[settings]\nTOKEN=YWJj==\n".getBytes("UTF-8")));
        assertEquals("YWJj==", parser.getValue("settings", "TOKEN"));
    }
}
