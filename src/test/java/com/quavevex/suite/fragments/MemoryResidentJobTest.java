package com.quavevex.suite.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.CheckBoxPreference;

import com.intel.android.service.ServiceManager;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.app.SettingsActivity;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The memory-resident settings page (MemoryResidentFragment) from the settings screen's entry:
 * its check box stores the memory-resident state.
 */
@RunWith(RobolectricTestRunner.class)
public class MemoryResidentJobTest {

    @Test
    public void theSettingsEntryOpensThePageWhoseCheckBoxStoresTheState() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(app).waitInitialization();
        RegPolicyManager.getInstance(app).setEULAAcceptance(true);
        ConfigManager.getInstance(app).setSubscriptionInformation(3, 365,
                System.currentTimeMillis() + 365 * 86400000L, System.currentTimeMillis(), false);
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                InternalIntent.get(app, InternalIntent.ACTION_SETTINGS + ".memoryresident")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        final MemoryResidentFragment page = (MemoryResidentFragment)
                settings.getFragmentManagerEx().findFragmentById(R.id.subPane).get();
        final CheckBoxPreference box = (CheckBoxPreference)
                page.findPreference("pref_key_enable_oas_switch_memory_resident");
        assertFalse(box.isChecked());
        assertTrue(box.getOnPreferenceChangeListener().onPreferenceChange(box, true));
        assertTrue(box.isChecked());
        assertTrue(StateManager.getInstance(app).isMemoryResident());
    }
}
