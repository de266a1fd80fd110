package com.zenrivio.vsm.cdw;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import com.zenrivio.app.SplashActivity;
import com.zenrivio.utils.ScanUtils;
import com.zenrivio.vsm.VsmTry;
import com.zenrivio.vsm.config.VsmConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The scan report goes out only after a full scan, and a manual scan is full only where it covers
 * the messages: on a phone, the splash screen's message check (its flow's step) finds telephony,
 * and the manual scan the pane starts then counts as full.
 */
@RunWith(RobolectricTestRunner.class)
public class FullScanOfMessagesTest {

    @Test
    public void theSplashScreensMessageCheckMakesTheManualScanFull() throws Exception {
        final Application app = VsmTry.licensed();
        assertFalse(ScanUtils.isFullScan(app, VsmConfig.getInstance(app).getManualScanConfig()));

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(VsmTry.until(() -> ScanUtils.isFullScan(app, VsmConfig.getInstance(app).getManualScanConfig())));
    }
}
