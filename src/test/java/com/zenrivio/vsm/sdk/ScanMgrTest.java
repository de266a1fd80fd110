package com.zenrivio.vsm.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.PassiveContentEnumerator;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.impl.FileScanObj;
import com.zenrivio.dsf.scan.impl.SingleObjectEnumerator;
import com.zenrivio.dsf.scan.impl.McsObjectScanner;
import com.zenrivio.dsf.threat.actions.TrustAction;
import com.zenrivio.engine.standin.ShadowMCSEngineBase;
import com.zenrivio.vsm.DefaultVSMComponentBuilder;
import com.zenrivio.vsm.core.scan.VsmScanRequest;
import com.zenrivio.vsm.sdk.impl.DeviceScanMgrImpl;
import com.zenrivio.vsm.sdk.impl.RealtimeScanMgrImpl;
import com.zenrivio.vsm.sdk.impl.ThreatMgrImpl;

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
public class ScanMgrTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void write(File file, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /**
     * The managers are set up the way VirusScanMgr.init does with the default builder. (init itself
     * needs the native MCS engine: McsUpdateMgrImpl asks McsScanEngine for its instance.)
     */
    private VsmMgrBase setUp(Context context, String name, VsmMgrBase mgr) throws Exception {
        // the stand-in engine reads its signature list from the files dir ("MALW" as hex)
        write(new File(context.getFilesDir(), ShadowMCSEngineBase.SIGNATURE_FILE),
                "# name,type,hex\nTest.Malw,Trojan,4d414c57\n");
        DefaultVSMComponentBuilder builder = new DefaultVSMComponentBuilder(context, null);
        builder.onInitializationBegin();
        builder.onVsmMgrCreated(name, mgr);
        mgr.setMgrEnable(true);
        return mgr;
    }

    @Test
    public void realtimeScanThroughTheDefaultStrategyFindsTheSignature() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RealtimeScanMgr rts = (RealtimeScanMgr) setUp(context, SdkConstants.REALTIME_SCAN_MGR,
                RealtimeScanMgrImpl.getInstance(context));
        assertNotNull(rts.getScanStrategy());

        File bad = folder.newFile("new.apk");
        write(bad, "xxMALWxx");
        final CountDownLatch done = new CountDownLatch(1);
        final List<InfectedObj> found = Collections.synchronizedList(new ArrayList<InfectedObj>());
        rts.registerRealtimeScanObserver(new RealtimeScanMgr.RealtimeScanObserver() {
            @Override public void onScanStart(String type, String enumName) { }
            @Override public void onScanClean(ScanObj obj, int weight) { }
            @Override public void onScanDetect(InfectedObj obj) { }
            @Override public void onScanFinish(String type, String enumName, List<InfectedObj> infected) {
                found.addAll(infected);
                done.countDown();
            }
        });
        rts.scan("OasScanFile", new SingleObjectEnumerator(new FileScanObj(bad.getPath())));

        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertEquals(1, found.size());
        assertEquals("Test.Malw", found.get(0).getThreats()[0].getName());
    }

    @Test
    public void deviceScanTaskReportsInfectedObjectsWhenFinished() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceScanMgr dsm = (DeviceScanMgr) setUp(context, SdkConstants.DEVICE_SCAN_MGR,
                DeviceScanMgrImpl.getInstance(context));

        File bad = folder.newFile("a.bin");
        File good = folder.newFile("b.txt");
        write(bad, "MALW");
        write(good, "MAL W");
        PassiveContentEnumerator files = new PassiveContentEnumerator(ContentType.FILE.getTypeString());
        files.add(new FileScanObj(bad.getPath()));
        files.add(new FileScanObj(good.getPath()));
        VsmScanRequest request = new VsmScanRequest("DeviceScanManual", null,
                Collections.<ObjectScanner>singletonList(new McsObjectScanner(context)),
                Collections.<ContentEnumerator>singletonList(files), false);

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
        assertEquals(bad.getPath(), found.get(0).getScanObj().getID());
    }

    @Test
    public void aRemovedActionNoLongerProcessesThreats() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ThreatMgr tm = ThreatMgrImpl.getInstance(context);
        ThreatMgr.ActionHolder trust = new ThreatMgr.ActionHolder(new TrustAction(), 12);
        tm.addAction(trust);
        tm.removeAction(trust);
        String uri = new FileScanObj(folder.newFile("c.apk").getPath()).getScanObjectUri();
        assertFalse(tm.processExternalObj(ActionType.Trust.getTypeString(), uri, null));
    }
}
