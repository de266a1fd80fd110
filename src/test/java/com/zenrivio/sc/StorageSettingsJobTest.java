package com.zenrivio.sc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.zenrivio.app.InternalIntent;
import com.zenrivio.app.SettingsActivity;
import com.zenrivio.sc.utils.SCUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * The storage settings on the settings screen's optimise page (settings_entries, so): the low
 * storage threshold the storage cleaner reads; and the auto clean (one-tap optimise runs it): the
 * app caches, the thumbnails only while checked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StorageSettingsJobTest {

    @Test
    public void theThresholdChosenIsStoredAndTheAutoCleanCleansTheAppCachesAndTheCheckedThumbnails() throws Exception {
        final Application app = Screens.started();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(30, StorageCleanManager.getStorageLowThreshold(app));
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                InternalIntent.get(app, InternalIntent.ACTION_SETTINGS + ".so")).setup().get();
        Screens.run(1);
        Screens.tap(settings, "Warn when free storage is below");
        Screens.tap(settings, "20%");
        assertEquals(20, StorageCleanManager.getStorageLowThreshold(app));
        assertTrue(Screens.texts(settings).contains("Warn when free storage is at or below 20\uff05"));

        final File cache = StorageCleanerJobTest.file("Android/data/com.example.game/cache/a.dat", 50000);
        final File thumbnail = StorageCleanerJobTest.file("DCIM/.thumbnails/t.jpg", 30000);
        final File apk = StorageCleanerJobTest.file("Download/old.apk", 20000);
        SCUtils.setThumnailCategoryCheckState(app, false);
        SCManager.getInstance(app).getManualMCManager().startAutoClean();
        for (int i = 0; i < 100 && cache.exists(); i++) {
            Screens.run(1);
        }
        assertFalse(cache.exists());
        assertTrue(thumbnail.exists() && apk.exists());
    }
}
