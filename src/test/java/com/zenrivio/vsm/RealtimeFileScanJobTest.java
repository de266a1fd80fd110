package com.zenrivio.vsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.zenrivio.capability.media.standin.MediaFilesProvider;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

/**
 * A file written to shared storage, which the media scanner records, is scanned by the realtime
 * file scan (switched on in the settings): the file holding a signature is a threat, the clean one
 * is left alone. New files count from two minutes after boot.
 */
@RunWith(RobolectricTestRunner.class)
public class RealtimeFileScanJobTest {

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
}
