package com.zenrivio.vsm.cdw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;

import com.intel.android.service.ServiceManager;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.app.MainActivity;
import com.zenrivio.batteryadvisor.BatteryDevice;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.PassiveContentEnumerator;
import com.zenrivio.dsf.scan.impl.FileScanObj;
import com.zenrivio.dsf.scan.impl.McsObjectScanner;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportChannel;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerImpl;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.VsmTry;
import com.zenrivio.vsm.core.scan.VsmScanRequest;
import com.zenrivio.vsm.sdk.DeviceScanMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * After a full scan the scan report (one "scan" report with the counts and the threat names) goes
 * to the report manager, and the separate detection log, when the settings keep one, records the
 * detection on shared storage.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanReportJobTest {

    @Test
    public void aFullScanIsReportedAndItsDetectionLogged() throws Exception {
        final Application app = VsmTry.licensed();
        VsmTry.signatures(app, "Test.Malw,Trojan,4d414c57\n");
        // the report channels of the running report manager, and one that keeps what it gets
        final List<Report> reports = new CopyOnWriteArrayList<Report>();
        ((ReportManagerImpl) ServiceManager.getInstance(app).getService(ReportManager.NAME)).addItem(new ReportChannel() {
            @Override public void initialize() { }
            @Override public boolean isAvailable() { return true; }
            @Override public void report(Report report) { reports.add(report); }
        });
        // the device's shared storage is mounted; seven taps on the activity log's title turn the
        // separate detection log on there (SETTINGS/SeparateLog)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final Activity main = Robolectric.buildActivity(MainActivity.class,
                InternalIntent.get(app, InternalIntent.ACTION_MAIN + ".vsm")).setup().get();
        shadowOf(main).clickMenuItem(R.id.vsm_menu_log);
        final String title = app.getString(R.string.vsm_str_menu_item_log);
        assertTrue(VsmTry.until(() -> null != BatteryDevice.find(main, title)));
        // the user taps quickly: a menu made again between taps starts the count over
        for (int tap = 0; tap < 7; tap++) {
            BatteryDevice.find(main, title).performClick();
        }

        final File bad = new File(app.getCacheDir(), "scan/bad.bin");
        final File good = new File(app.getCacheDir(), "scan/good.txt");
        VsmTry.write(bad, "xxMALWxx");
        VsmTry.write(good, "nothing here");
        final PassiveContentEnumerator files = new PassiveContentEnumerator(ContentType.FILE.getTypeString());
        files.add(new FileScanObj(bad.getPath()));
        files.add(new FileScanObj(good.getPath()));
        ((DeviceScanMgr) VirusScanMgr.getInstance(app).getVsmMgr("sdk:DeviceScanMgr")).startDeviceScan(
                new VsmScanRequest("DeviceScanManual", null,
                        Collections.<ObjectScanner>singletonList(new McsObjectScanner(app)),
                        Collections.<ContentEnumerator>singletonList(files), true), null);

        assertTrue(VsmTry.until(() -> {
            for (Report report : reports) {
                if ("scan".equals(report.getName())) {
                    return true;
                }
            }
            return false;
        }));
        Report scan = null;
        for (Report report : reports) {
            scan = "scan".equals(report.getName()) ? report : scan;
        }
        assertEquals("2", scan.getField(ScanReportBuilder.FIELD_FILECOUNT));
        assertEquals("Test.Malw", scan.getField(ScanReportBuilder.FIELD_MALWARENAME));
        final File log = new File(Environment.getExternalStorageDirectory(), "SeparateDetectionLog.txt");
        assertTrue(VsmTry.until(() -> log.exists() && new String(Files.readAllBytes(log.toPath())).contains("Test.Malw")));
    }
}
