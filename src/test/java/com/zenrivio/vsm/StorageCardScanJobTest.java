package com.zenrivio.vsm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.standin.ManifestBroadcasts;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.vsm.storage.VSMConfigSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

/**
 * A storage card mounted (MEDIA_MOUNTED through the manifest) is scanned by the insertion scan of
 * the scan profile: the file holding a signature is a threat, the clean one is left alone. Mounts
 * count from two minutes after boot.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageCardScanJobTest {

    private static ThreatMgr threats(Application app) {
        return (ThreatMgr) VirusScanMgr.getInstance(app).getVsmMgr("sdk:ThreatMgr");
    }

    private static String file(File f) throws Exception {
        return Threat.buildObjUri("file", f.getCanonicalPath());
    }

    /** Two minutes after boot, when the storage events count. */
    private static void afterBoot() {
        final long left = 125000 - android.os.SystemClock.elapsedRealtime();
        if (0 < left) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(left));
        }
    }

    @Test
    public void aMountedStorageCardIsScanned() throws Exception {
        final Application app = VsmTry.licensed();
        VsmTry.signatures(app, "Test.Malw,Trojan,4d414c57\n");
        // the scan profile turns the insertion scan on; switching realtime protection off and on
        // applies it
        VSMConfigSettings.setString(app, "enable_removeable_devices_on_mount_profile", "true");
        VsmConfig.getInstance(app).setValue("SETTINGS", "OasSwitch", "false");
        VsmConfig.getInstance(app).setValue("SETTINGS", "OasSwitch", "true");
        final File card = new File(app.getCacheDir(), "sdcard1");
        final File bad = new File(card, "DCIM/bad.bin");
        final File good = new File(card, "DCIM/good.jpg");
        VsmTry.write(bad, "xxMALWxx");
        VsmTry.write(good, "nothing here");
        afterBoot();
        ManifestBroadcasts.send(app, new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + card.getPath())));
        assertTrue(VsmTry.until(() -> threats(app).isInfected(file(bad))));
        assertFalse(threats(app).isInfected(file(good)));
    }
}
