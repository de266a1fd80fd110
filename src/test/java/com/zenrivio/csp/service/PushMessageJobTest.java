package com.zenrivio.csp.service;

import static com.alvavo.csp.services.CloudPlatformJobTest.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvavo.csp.services.CloudPlatformJobTest;
import com.zenrivio.csp.core.messaging.CommandStatus;
import com.zenrivio.csp.core.messaging.CspUpdateMessageSender;
import com.zenrivio.csp.standin.CloudPlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Job: a push message as Play services delivers it reaches both of the manifest's receivers; the
 * cloud platform's GcmIntentService acknowledges it to the CSP command tracker (its stand-in),
 * and a logging command's completion too.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageJobTest {

    @Test
    public void aPushMessageIsAcknowledgedToTheCommandTracker() throws Exception {
        final CloudPlatformServer server = CloudPlatformServer.start(0, new File("stubs/data/csp_policy.json"));
        try {
            final String printed = CloudPlatformJobTest.run("send:android.net.conn.CONNECTIVITY_CHANGE;csp;"
                    + "push:Message={\"command_unique_id\":\"77\",\"command_string\":\"scan\"};"
                    + "push:Message={\"command_unique_id\":\"78\",\"command_string\":\"enable_logging\"}");
            assertTrue(printed, printed.contains("push message to com.zenrivio.csp.service.GcmBroadcastReceiver: result -1"));
            assertTrue(printed, printed.contains("push message to com.zenrivio.messaging.google.GoogleMessageReceiver: result -1"));
            // status 3: received; a logging command is applied, and its completion acknowledged (7)
            assertTrue(printed, await(() -> acked(server, "77", "3") && acked(server, "78", "3") && acked(server, "78", "7")));
            assertFalse(printed, acked(server, "77", "7"));
            // the status overload sends its command id too
            assertTrue(new CspUpdateMessageSender(RuntimeEnvironment.getApplication()).send("79", CommandStatus.Acknowledged));
            assertTrue(printed, acked(server, "79", "Acknowledged"));
        } finally {
            server.stop();
        }
    }

    private static boolean acked(CloudPlatformServer server, String id, String status) {
        for (String request : server.getReceived()) {
            if (request.startsWith("/commandtracker/") && request.contains(
                    "{\"command_unique_id\":\"" + id + "\",\"command_status\":\"" + status + "\"")) {
                return true;
            }
        }
        return false;
    }
}
