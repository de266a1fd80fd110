package com.zenrivio.vsm.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import com.zenrivio.capability.media.standin.MediaFilesProvider;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.scan.impl.MediaFileEnumerator;
import com.zenrivio.engine.standin.ShadowMCSEngineBase;
import com.zenrivio.vsm.DefaultVSMComponentBuilder;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.utils.ScanUtils;
import com.zenrivio.vsm.sdk.impl.DeviceScanMgrImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ManualScanTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void write(File file, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void manualScanOfAFolderFindsTheFileHoldingASignature() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the engine's signature list: "MALW" as hex
        write(new File(context.getFilesDir(), ShadowMCSEngineBase.SIGNATURE_FILE),
                "Test.Malw,Trojan,4d414c57\n");
        // as VirusScanMgr.init does: the builder sets up the engine's environment
        new DefaultVSMComponentBuilder(context, null).onInitializationBegin();
        DeviceScanMgr dsm = DeviceScanMgrImpl.getInstance(context);
        ((VsmMgrBase) dsm).setMgrEnable(true);

        File dir = folder.newFolder("sdcard");
        File bad = new File(dir, "bad.bin");
        write(bad, "xxMALWxx");
        write(new File(dir, "good.txt"), "MAL W");
        VsmConfig.ScanConfig config = VsmConfig.getInstance(context).new ScanConfig(context);
        config.mCloudScan = false;
        config.mScanFileIndex = 4;
        config.mScanDirPath = dir.getPath();
        DeviceScanMgr.DeviceScanRequest request = ScanUtils.genScanRequest(context, "DeviceScanManual", config);

        final CountDownLatch done = new CountDownLatch(1);
        final List<InfectedObj> found = Collections.synchronizedList(new ArrayList<InfectedObj>());
        dsm.startDeviceScan(request, new DeviceScanMgr.DeviceScanMgrObserver() {
            @Override public void onStart(DeviceScanMgr.DeviceScanTask task) { }
            @Override public void onReport(DeviceScanMgr.DeviceScanTask task, ScanObj obj) { }
            @Override public void onThreatDetected(DeviceScanMgr.DeviceScanTask task, InfectedObj obj) { }
            @Override public void onClean(DeviceScanMgr.DeviceScanTask task, ScanObj obj, int cleaned) { }
            @Override public void onFail(DeviceScanMgr.DeviceScanTask task) { done.countDown(); }
            @Override public void onFinish(DeviceScanMgr.DeviceScanTask task, int count, List<InfectedObj> list) {
                found.addAll(list);
                done.countDown();
            }
        });

        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertEquals(1, found.size());
        assertEquals(bad.getCanonicalPath(), found.get(0).getScanObj().getID());
        Threat threat = found.get(0).getThreats()[0];
        assertEquals("Test.Malw", threat.getName());
        assertEquals(Threat.Type.Trojan, threat.getType());
    }

    @Test
    public void mediaScanGoesOnPastARowWithoutAPath() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MediaFilesProvider.install();
        ContentValues noPath = new ContentValues();
        noPath.put("_data", "");
        context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), noPath);
        File song = folder.newFile("song.mp3");
        MediaFilesProvider.scan(context, song);
        MediaFileEnumerator media = new MediaFileEnumerator(context);
        assertTrue(media.hasNext());
        assertEquals(song.getAbsolutePath(), media.next().getID());
    }
}
