package com.zenrivio.csp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;
import com.zenrivio.csp.common.database.CspDbOpenHelper;
import com.zenrivio.csp.common.instrumentation.CspAPIInstruDataUploadTask;
import com.zenrivio.csp.common.instrumentation.CspAPIInstrumentationStore;
import com.zenrivio.csp.common.scheduler.ETaskStatus;
import com.zenrivio.csp.core.enrollment.CspDeviceIdSerializer;
import com.zenrivio.csp.core.enrollment.CspDeviceIdStore;
import com.zenrivio.csp.core.enrollment.CspEnrollmentDataStore;
import com.zenrivio.csp.core.enrollment.CspEnrollmentTask;
import com.zenrivio.csp.core.policy.CspPolicyStore;
import com.zenrivio.csp.core.reportevent.CspDAUploadTask;
import com.zenrivio.csp.core.reportevent.CspEventInfoSerializer;
import com.zenrivio.csp.core.reportevent.CspEventStore;
import com.zenrivio.csp.core.servicediscovery.CspServiceDiscoverySerializer;
import com.zenrivio.csp.core.servicediscovery.CspServiceDiscoveryStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Enrollment data given by an app is cached, and a second call merges into it; without a
 * network the enrollment task reports a network error. The instrumentation store reads and
 * deletes each API's timings on their own; the policy store returns no policy that does not load;
 * a server set by a new name is found by that name. The instrumentation upload fails, without
 * crashing, when the database does not open; events stay stored while an enabled channel has not
 * got them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class McCSPClientImplTest {

    @Test
    public void enrollmentDataIsStoredThenMerged() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        McCSPClientImpl client = McCSPClientImpl.getInstance(context);

        assertFalse(client.SetEnrollmentData("", "{}", false));
        assertTrue(client.SetEnrollmentData("app1", "{\"a\":\"1\",\"b\":\"1\"}", false));
        assertTrue(client.SetEnrollmentData("app1", "{\"b\":\"2\",\"additional_info\":{\"x\":\"y\"}}", false));

        JSONObject stored = new JSONObject(new CspEnrollmentDataStore(context).get("app1"));
        assertEquals("1", stored.getString("a"));
        assertEquals("y", stored.getJSONObject("additional_info").getString("x"));

        assertEquals(ETaskStatus.NetworkError, new CspEnrollmentTask(context).execute());
    }

    @Test
    public void instrumentationOfOneApiIsReadAndDeletedAlone() {
        CspAPIInstrumentationStore store = new CspAPIInstrumentationStore(RuntimeEnvironment.getApplication());
        store.store("apiA", "5");
        store.store("apiB", "5");
        store.store("apiB", "7");

        assertEquals("5", store.get("apiA").getAvg50PercentileTime());
        store.delete("apiA", "1");
        assertEquals("2", store.get("apiB").getTotalCallsMade());
    }

    @Test
    public void aServerSetByNameIsFoundAndUpdatedByName() {
        CspServiceDiscoverySerializer discovery = new CspServiceDiscoverySerializer();
        discovery.setServer("msg", true, "http://a/");
        discovery.setServer("msg", false, "http://b/");

        assertEquals(1, discovery.getServers().size());
        assertEquals("http://b/", discovery.getServerByName("msg").getSecondaryURL());
    }

    @Test
    public void aStoredPolicyThatDoesNotLoadIsNotReturned() {
        CspPolicyStore store = new CspPolicyStore(RuntimeEnvironment.getApplication());
        store.store("app1", "{}", "0");

        assertNull(store.get("app1"));
    }

    @Test
    public void instrumentationUploadFailsWhenTheDatabaseDoesNotOpen() {
        Context app = RuntimeEnvironment.getApplication();
        // the database path is a folder, which SQLite cannot open
        Context noDatabase = new ContextWrapper(app) {
            @Override
            public File getDatabasePath(String name) {
                return getFilesDir();
            }
        };
        CspDbOpenHelper.getInstance(app).reset();
        try {
            assertEquals(ETaskStatus.TaskFailed, new CspAPIInstruDataUploadTask(noDatabase).execute());
        } finally {
            CspDbOpenHelper.getInstance(app).reset();
        }
    }

    @Test
    public void eventsStayStoredWhileOneOfBothChannelsFailed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HttpServer msmq = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        msmq.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        msmq.start();
        try {
            CspDeviceIdSerializer device = new CspDeviceIdSerializer();
            device.setDeviceId("CSP-000000000001");
            device.setTTL("0");
            new CspDeviceIdStore(context).store(device);
            // MSMQ's server answers; Flume's address has no server
            new CspServiceDiscoveryStore(context).store("app1", "{\"application_id\":\"app1\",\"ttl\":\"0\","
                    + "\"profile_status\":\"active\",\"urls\":[{\"service_name\":\"dataanalytics\",\"primary_url\":"
                    + "\"http://127.0.0.1:" + msmq.getAddress().getPort() + "/\"},{\"service_name\":\"dataanalyticsflume\","
                    + "\"primary_url\":\"http://127.0.0.1:1/\"},{\"service_name\":\"policy\",\"primary_url\":\"http://127.0.0.1:1/\"}]}",
                    String.valueOf(Long.MAX_VALUE));
            new CspServiceDiscoveryStore(context).store("YOUR_CSP_APP_ID", "{\"application_id\":\"YOUR_CSP_APP_ID\",\"ttl\":\"0\","
                    + "\"profile_status\":\"active\",\"urls\":[{\"service_name\":\"policy\",\"primary_url\":\"http://127.0.0.1:1/\"}]}",
                    String.valueOf(Long.MAX_VALUE));
            new CspPolicyStore(context).store("app1", "{\"policy_id\":\"P\",\"policy_version\":\"1\",\"policy_general_settings\":"
                    + "{\"log_event_upload_interval\":\"3600\",\"event_data_collection\":\"1\",\"log_event_enabled\":\"1\","
                    + "\"reportevent_flume\":\"3\"}}", "0");
            CspEventInfoSerializer event = new CspEventInfoSerializer();
            assertTrue(event.loadJSON("{\"applicationid\":\"app1\",\"eventtype\":\"log\",\"timestamp\":\"1\",\"event_data\":{}}"));
            assertTrue(new CspEventStore(context).store(event));

            CspDAUploadTask task = new CspDAUploadTask(context);
            task.getFrequency();
            assertEquals(ETaskStatus.NetworkError, task.execute());
            assertEquals(1, new CspEventStore(context).get("app1", "log").size());
        } finally {
            msmq.stop(0);
        }
    }
}
