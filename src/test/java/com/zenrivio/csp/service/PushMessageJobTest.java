package com.zenrivio.csp.service;

import static org.junit.Assert.assertTrue;

import com.alvavo.csp.services.CloudPlatformJobTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: a push message as Play services delivers it reaches both of the manifest's receivers; the
 * cloud platform's GcmIntentService acknowledges it to the CSP command tracker (its stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageJobTest {

    @Test
    public void aPushMessageIsAcknowledgedToTheCommandTracker() throws Exception {
        final String printed = CloudPlatformJobTest.run("serve:csp;send:android.net.conn.CONNECTIVITY_CHANGE;wait:5;"
                + "push:Message={\"command_unique_id\":\"77\",\"command_string\":\"scan\"}");
        assertTrue(printed, printed.contains("push message to com.zenrivio.csp.service.GcmBroadcastReceiver: result -1"));
        assertTrue(printed, printed.contains("push message to com.zenrivio.messaging.google.GoogleMessageReceiver: result -1"));
        // status 3: received
        assertTrue(printed, printed.contains("CSP server: /commandtracker//commands/updatecommandstatus: "
                + "{\"command_unique_id\":\"77\",\"command_status\":\"3\""));
    }
}
