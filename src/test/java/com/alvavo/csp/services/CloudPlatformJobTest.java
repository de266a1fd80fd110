package com.alvavo.csp.services;

import static org.junit.Assert.assertTrue;

import com.alvavo.policy.CSPPolicyManager;
import com.zenrivio.app.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Job: after the EULA, a connectivity change reaches CSPEventReceiver, which starts the cloud
 * platform's client; its scheduled tasks enrol the device with the CSP server (its stand-in) and
 * fetch the policy, and both are stored.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudPlatformJobTest {

    @Test
    public void connectivityEnrolsTheDeviceAndStoresThePolicy() throws Exception {
        final String printed = run("serve:csp;send:android.net.conn.CONNECTIVITY_CHANGE;wait:5;csp");
        final String clientId = CSPPolicyManager.getPolicyManager(RuntimeEnvironment.getApplication()).getClientId();
        // the stand-in's client id for the hardware id: "CSP-" and 12 hex digits
        assertTrue(printed, clientId.matches("CSP-[0-9a-f]{12}"));
        assertTrue(printed, printed.contains("csp client id: " + clientId));
        assertTrue(printed, printed.contains("csp policy for YOUR_INTERNAL_APP_ID: {\"policy_id\":\"MMS-DEFAULT\",\"policy_version\":\"3\""));
    }

    /** Runs the app from its start with the steps; returns what the runner printed. */
    public static String run(String steps) throws Exception {
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setProperty("steps", steps);
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            new StartApp().b_splash();
        } finally {
            System.setOut(out);
            System.clearProperty("steps");
        }
        return printed.toString("UTF-8");
    }
}
