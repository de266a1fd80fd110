package com.zenrivio.so;

import static com.zenrivio.batteryadvisor.BatteryDevice.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.zenrivio.app.InternalIntent;
import com.zenrivio.app.SettingsActivity;
import com.zenrivio.batteryadvisor.BatteryDevice;
import com.zenrivio.batteryadvisor.newmode.BaCondition;
import com.zenrivio.batteryadvisor.newmode.RuleImpl;
import com.zenrivio.batteryadvisor.newmode.RuleManager;
import com.zenrivio.batteryadvisor.storage.BaConfigSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job: the battery settings (settings screen, Performance) store auto-extend, its threshold
 * (which moves the "auto" rules' battery ranges) and the data sync interval.
 */
@RunWith(RobolectricTestRunner.class)
public class BatterySettingsTest {

    @Test
    public void settingsAreStoredAndTheThresholdMovesTheAutoRules() throws Exception {
        final Application app = BatteryDevice.start(RuntimeEnvironment.getApplication());
        final Activity settings = Robolectric.buildActivity(SettingsActivity.class,
                InternalIntent.get(app, InternalIntent.ACTION_SETTINGS + ".so")).setup().get();
        BatteryDevice.idle(1);

        tap(settings, "Auto extend battery");
        assertTrue(BaConfigSettings.getAutoExtend(app));

        tap(settings, "Auto extend when battery is below");
        tapInDialog("30%");
        assertEquals(30, BaConfigSettings.getAutoExtendThreshold(app));
        for (RuleImpl rule : RuleManager.getInstance(app).getRules("auto")) {
            final BaCondition range = (BaCondition) rule.getCondition();
            assertEquals(rule.getName(), 30, "optimizeSave".equals(rule.getName())
                    ? range.getMaxLevel() : range.getMinLevel());
        }

        tap(settings, "Sync data every");
        tapInDialog("Every 30 minutes");
        assertEquals(30, BaConfigSettings.getSyncDataThreshold(app));
    }

    private static void tapInDialog(String text) throws Exception {
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }
}
