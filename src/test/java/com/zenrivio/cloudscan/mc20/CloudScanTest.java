package com.zenrivio.cloudscan.mc20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.intel.android.service.ServiceManager;
import com.sun.net.httpserver.HttpServer;
import com.zenrivio.network.NetworkManagerImpl;
import com.zenrivio.schedule.ScheduleCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A package's reputation is asked of the cloud reputation server (a server on this machine the
 * scan-server setting points at), stored, and then answered from the cache while it is fresh; the
 * user's actions on apps are uploaded to the action server by the scheduled cloud report.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudScanTest {

    private static final String PKG = "com.example.notable";

    private static final String RESPONSE = "<response><app name=\"" + PKG + "\" ver=\"3\">"
            + "<result>0</result><reputation>"
            + "<trust><score>10</score><rating>G</rating></trust>"
            + "<priv><score>60</score><rating>M</rating><notable>true</notable>"
            + "<summary>Reads your contacts</summary></priv>"
            + "</reputation></app></response>";

    private static class Observer implements CloudScanner.OnScanProgressObserver {
        final CountDownLatch finished = new CountDownLatch(1);
        final List<Integer> states = new ArrayList<Integer>();
        volatile AppReputation reputation;
        volatile int finishState = -1;

        @Override
        public void onScanResult(int state, String pkgName, AppReputation rep) {
            states.add(state);
            reputation = rep;
        }

        @Override
        public void onFinish(int state) {
            finishState = state;
            finished.countDown();
        }
    }

    @Test
    public void reputationIsFetchedFromTheServerThenAnsweredFromTheCache() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        installPackage(context);
        // The app's network service, which the HTTP client asks whether a network is up.
        ServiceManager.getInstance(context).addService(new NetworkManagerImpl(context));

        final AtomicInteger requests = new AtomicInteger();
        final AtomicReference<String> body = new AtomicReference<String>();
        final AtomicReference<String> apiName = new AtomicReference<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/aa", exchange -> {
            requests.incrementAndGet();
            body.set(read(exchange.getRequestBody()));
            for (java.util.Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                if (h.getKey().toLowerCase().endsWith("-aa-apiname")) {
                    apiName.set(h.getValue().get(0));
                }
            }
            byte[] out = RESPONSE.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        CloudScanManager manager = CloudScanManager.getInstance(context);
        // the settings of the process-wide manager, as the app set them
        CloudScanManager.CloudServerInfo scanServer = manager.getConfigMgr().getScanServer();
        CloudScanManager.CloudServerInfo actionServer = manager.getConfigMgr().getActionServer();
        try {
            CloudScanManager.CloudServerInfo info = new CloudScanManager.CloudServerInfo();
            info.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/aa";
            info.key = "test-key";
            manager.getConfigMgr().setScanServer(info);
            manager.enableTrustReputation();
            manager.enablePrivacyReputation();

            Observer first = new Observer();
            manager.getScanner().scan(PKG, first);
            assertTrue("no answer", first.finished.await(20, TimeUnit.SECONDS));
            assertEquals(CloudScanner.OnScanProgressObserver.SCAN_SUCCESS, first.finishState);
            assertEquals(1, requests.get());
            assertEquals("APP", apiName.get());
            assertTrue(body.get(), body.get().contains("<name>" + PKG + "</name>"));
            PrivacyReputation priv = first.reputation.privacyReputation;
            assertEquals(BaseReputation.RATING_MEDIUM, priv.rating);
            assertEquals(1, priv.notable);
            assertEquals("Reads your contacts", priv.summary);
            assertEquals(BaseReputation.RATING_GOOD, first.reputation.trustReputation.rating);

            // Stored: found by rating and among the notable apps.
            AppReputationMgr repMgr = manager.getAppReputationMgr();
            assertEquals(1, repMgr.getPrivacyCount(AppReputationMgr.GET_RATING_MEDIUM));
            assertEquals(0, repMgr.getPrivacyCount(AppReputationMgr.GET_RATING_HIGH));
            assertEquals(1, repMgr.getNotablePrivacyCount());

            // Fresh, so the second scan is answered without asking the server again.
            Observer second = new Observer();
            manager.getScanner().scan(PKG, second);
            assertTrue(second.finished.await(20, TimeUnit.SECONDS));
            assertEquals(CloudScanner.OnScanProgressObserver.SCAN_SUCCESS, second.finishState);
            assertEquals(1, requests.get());
            assertNotNull(second.reputation);
            assertEquals("Reads your contacts", second.reputation.privacyReputation.summary);

            // A package that is not installed fails without a request.
            Observer missing = new Observer();
            manager.getScanner().scan("com.example.absent", missing);
            assertTrue(missing.finished.await(20, TimeUnit.SECONDS));
            assertEquals(CloudScanner.OnScanProgressObserver.SCAN_FAIL_PKG_NON_EXIST, missing.finishState);
            assertEquals(1, requests.get());

            // Action reports for one app hash add up their action bits until sent.
            CloudReputationDB db = CloudReputationDB.getInstance(context);
            ActionReport keep = new ActionReport();
            keep.pkg = PKG;
            keep.appHash = "h1";
            keep.action = 1;
            ActionReport remove = new ActionReport();
            remove.pkg = PKG;
            remove.appHash = "h1";
            remove.action = 2;
            db.addActionReport(new ArrayList<ActionReport>(Arrays.asList(keep)));
            db.addActionReport(new ArrayList<ActionReport>(Arrays.asList(remove)));
            List<ActionReport> pending = db.getPendingActionReport();
            assertEquals(1, pending.size());
            assertEquals(3, pending.get(0).action);

            // The scheduled cloud report uploads them to the action server; a 200 drops them.
            final CountDownLatch uploaded = new CountDownLatch(1);
            final AtomicReference<String> report = new AtomicReference<String>();
            server.createContext("/ac", exchange -> {
                report.set(read(exchange.getRequestBody()));
                byte[] out = "<response/>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, out.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(out);
                }
                uploaded.countDown();
            });
            CloudScanManager.CloudServerInfo action = new CloudScanManager.CloudServerInfo();
            action.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ac";
            action.key = "test-key";
            manager.getConfigMgr().setActionServer(action);
            ActionReportManager.getInstace(context).enable(true);
            ActionReportManager.getInstace(context).enbaleReportOnlyByWifi(false);
            new ScheduleCloudReportReminder().fire(context, 1, new ScheduleCallback() {
                @Override
                public void onFinish() {
                }

                @Override
                public void onPostpone(long timeGap) {
                }
            });
            assertTrue("no upload", uploaded.await(20, TimeUnit.SECONDS));
            assertTrue(report.get(), report.get().contains("<hash>h1</hash>"));
            assertTrue(report.get(), report.get().contains(">keep</action>"));
            assertTrue(report.get(), report.get().contains(">uninstall</action>"));
            for (int i = 0; i < 100 && !db.getPendingActionReport().isEmpty(); i++) {
                Thread.sleep(50);
            }
            assertEquals(0, db.getPendingActionReport().size());
        } finally {
            server.stop(0);
            manager.getConfigMgr().setScanServer(scanServer);
            manager.getConfigMgr().setActionServer(actionServer);
        }
    }

    @Test
    public void aFailedRequestFailsOnlyItsOwnApps() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(context).addService(new NetworkManagerImpl(context));
        // 17 apps: a request carries 16, so a second request is queued behind the first
        List<String> pkgs = new ArrayList<String>();
        for (int i = 0; i < 17; i++) {
            pkgs.add("com.example.batch" + i);
            installPackage(context, pkgs.get(i));
        }
        final AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/aa", exchange -> {
            String answer = "<response>";
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("<name>([^<]+)</name>")
                    .matcher(read(exchange.getRequestBody()));
            while (m.find()) {
                answer += "<app name=\"" + m.group(1) + "\" ver=\"3\"><result>0</result><reputation>"
                        + "<trust><score>10</score><rating>G</rating></trust></reputation></app>";
            }
            byte[] out = (answer + "</response>").getBytes("UTF-8");
            if (requests.incrementAndGet() == 1) {
                try {
                    Thread.sleep(1000); // the second request is built meanwhile
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        CloudScanManager manager = CloudScanManager.getInstance(context);
        CloudScanManager.CloudServerInfo scanServer = manager.getConfigMgr().getScanServer();
        try {
            CloudScanManager.CloudServerInfo info = new CloudScanManager.CloudServerInfo();
            info.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/aa";
            info.key = "test-key";
            manager.getConfigMgr().setScanServer(info);
            manager.enableTrustReputation();

            Observer observer = new Observer();
            manager.getScanner().scan(pkgs, new CloudScanner.CloudScanConfig(), observer);
            assertTrue("no answer", observer.finished.await(20, TimeUnit.SECONDS));
            // the 16 apps of the failed request fail, the one of the second request is rated
            assertEquals(observer.states.toString(), 1,
                    java.util.Collections.frequency(observer.states, CloudScanner.OnScanProgressObserver.SCAN_SUCCESS));
            assertEquals(2, requests.get());
        } finally {
            server.stop(0);
            manager.getConfigMgr().setScanServer(scanServer);
        }
    }

    @Test
    public void synchronizerReasonsMapToScanStates() {
        assertEquals(CloudScanner.OnScanProgressObserver.SCAN_FAIL_NETWORK_UNAVAILABLE,
                ScanTaskDispatcher.toScanState(CloudSynchronizer.SCAN_FAIL_NETWORK_UNAVAILABLE));
        // The server's own error code rides in the high 16 bits.
        assertEquals(CloudScanner.OnScanProgressObserver.SCAN_FAIL_CLOUD_ERROR,
                ScanTaskDispatcher.toScanState(CloudSynchronizer.SCAN_FAIL_SERVER_ERR | (5 << 16)));
        assertEquals(CloudScanner.OnScanProgressObserver.SCAN_FAIL_HTTP_ERROR,
                ScanTaskDispatcher.toScanState(CloudSynchronizer.SCAN_FAIL_HTTP_ERR | (503 << 16)));
        assertEquals(CloudScanner.OnScanProgressObserver.SCAN_FAIL_PKG_NON_EXIST,
                ScanTaskDispatcher.toScanState(CloudSynchronizer.SCAN_FAIL_PKG_REMOVED));
        assertEquals(CloudScanner.OnScanProgressObserver.SCAN_FAIL_OTHERS,
                ScanTaskDispatcher.toScanState(CloudSynchronizer.SCAN_FAIL_REQUEST_CREATE_ERR));
    }

    @Test
    public void anAppsMalwareNameDoesNotPassToTheNextAppOfTheResponse() {
        ScanResponse rsp = new ResponseParser(RuntimeEnvironment.getApplication(), true).parse(
                "<response><app name=\"a\"><prop k=\"mwname\">Evil</prop></app>"
                + "<app name=\"b\"><prop k=\"mwtype\">3</prop></app></response>", "APP");
        assertEquals("b", rsp.apps.get(1).appInfo.pkgName);
        assertNull(rsp.apps.get(1).trustReputation.malware.name);
    }

    private static void installPackage(Context context) throws Exception {
        installPackage(context, PKG);
    }

    private static void installPackage(Context context, String pkg) throws Exception {
        File apk = File.createTempFile("notable", ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write("not really an apk".getBytes("UTF-8"));
        }
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = 3;
        pi.versionName = "3.0";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.sourceDir = apk.getAbsolutePath();
        pi.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        shadowOf(context.getPackageManager()).installPackage(pi);
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
