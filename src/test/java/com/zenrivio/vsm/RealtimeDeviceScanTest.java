package com.zenrivio.vsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.zenrivio.capability.media.standin.MediaFilesProvider;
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
 * The realtime scans of what lands on the device's storage: a file the media scanner records (the
 * file scan, switched on in the settings) and a storage card mounted (the insertion scan of the
 * scan profile, MEDIA_MOUNTED through the manifest). Each finds the file holding a signature and
 * leaves the clean one alone; neither acts in the first two minutes after boot.
 */
@RunWith(RobolectricTestRunner.class)
public class RealtimeDeviceScanTest {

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
    public void aFileTheMediaScannerRecordsIsScanned() throws Exception {
        final Application app = VsmTry.licensed();
        VsmTry.signatures(app, "Test.Malw,Trojan,4d414c57\n");
        MediaFilesProvider.install();
        VsmConfig.getInstance(app).setValue("SETTINGS", "FilesScan", "true");
        afterBoot();
        final File bad = new File(Environment.getExternalStorageDirectory(), "Download/bad.apk");
        final File good = new File(Environment.getExternalStorageDirectory(), "Download/good.apk");
        VsmTry.write(bad, "xxMALWxx");
        VsmTry.write(good, "nothing here");
        MediaFilesProvider.scan(app, bad);
        MediaFilesProvider.scan(app, good);
        assertTrue(VsmTry.until(() -> threats(app).isInfected(file(bad))));
        assertEquals("Test.Malw", threats(app).getThreat(file(bad)).getName());
        assertFalse(threats(app).isInfected(file(good)));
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
