package com.zenrivio.dsf.scan.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.impl.FileScanObj;
import com.zenrivio.dsf.scan.impl.McsObjectScanner;
import com.zenrivio.engine.standin.ShadowMCSEngineBase;
import com.zenrivio.mcs.engine.McsScanEngine;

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
public class DeviceScanTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void write(File file, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    private static class Observer implements DeviceScan.ScanObserver {
        final CountDownLatch done = new CountDownLatch(1);
        final List<String> clean = Collections.synchronizedList(new ArrayList<String>());
        volatile DeviceScan.DoneState state;
        volatile List<InfectedObj> results;

        @Override public void clean(ScanObj item, int scores) { clean.add(item.getID()); }
        @Override public void detected(InfectedObj result) { }
        @Override public void report(ObjectScanner scanner, ScanObj item) { }
        @Override public void started() { }

        @Override
        public void finished(DeviceScan.DoneState state, List<InfectedObj> results) {
            this.state = state;
            this.results = results;
            done.countDown();
        }
    }

    @Test
    public void fileScanReportsOnlyTheFileHoldingASignature() throws Exception {
        // FileEnumerator needs the native helper library (JniHelper) to stat files, so the files
        // are handed over through a passive enumerator.
        Context context = RuntimeEnvironment.getApplication();
        File dir = folder.newFolder("sdcard");
        File bad = new File(dir, "bad.bin");
        File good = new File(dir, "good.txt");
        write(bad, new byte[] { 1, 2, 0x4d, 0x41, 0x4c, 0x57, 3 });
        write(good, "nothing to see".getBytes("UTF-8"));

        // the engine's signature list: "MALW" as hex
        write(new File(context.getFilesDir(), ShadowMCSEngineBase.SIGNATURE_FILE),
                "Test.Malw,Trojan,4d414c57\n".getBytes("UTF-8"));
        McsScanEngine.initEnv(context);

        DeviceScan scan = new DeviceScan(context);
        Observer observer = new Observer();
        scan.addObserver(observer);
        scan.setDefaultScanPolicy(new DefaultScanPolicy());
        PassiveContentEnumerator files = new PassiveContentEnumerator(ContentType.FILE.getTypeString());
        files.add(new FileScanObj(bad.getPath()));
        files.add(new FileScanObj(good.getPath()));
        scan.registerContentEnumerator(files);
        scan.registerScanner(new McsObjectScanner(10, 0));
        assertTrue(scan.scanAll());

        assertTrue(observer.done.await(30, TimeUnit.SECONDS));
        assertEquals(1, observer.results.size());
        InfectedObj infected = observer.results.get(0);
        assertEquals(bad.getPath(), infected.getScanObj().getID());
        assertEquals("Test.Malw", infected.getThreats()[0].getName());
        assertEquals(Threat.Type.Trojan, infected.getThreats()[0].getType());
        assertTrue(observer.clean.contains(good.getPath()));
    }
}
