package com.alvavo.csp.services;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.alvavo.policy.CSPPolicyManager;
import com.zenrivio.app.StartApp;
import com.zenrivio.csp.standin.CloudPlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.Callable;

/**
 * Job: after the EULA, a connectivity change reaches CSPEventReceiver, which starts the cloud
 * platform's client; its scheduled tasks enrol the device with the CSP server (its stand-in) and
 * fetch the policy, and both are stored.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudPlatformJobTest {

    @Test
    public void connectivityEnrolsTheDeviceAndStoresThePolicy() throws Exception {
        final CloudPlatformServer server = CloudPlatformServer.start(0, new File("stubs/data/csp_policy.json"));
        try {
            final String printed = run("send:android.net.conn.CONNECTIVITY_CHANGE");
            final Application app = RuntimeEnvironment.getApplication();
            final CSPPolicyManager policy = CSPPolicyManager.getPolicyManager(app);
            // the stand-in's client id for the hardware id: "CSP-" and 12 hex digits
            assertTrue(printed, await(() -> policy.getClientId().matches("CSP-[0-9a-f]{12}")));
            assertTrue(printed, await(() -> {
                try (Cursor stored = app.openOrCreateDatabase("csp.db", 0, null).rawQuery(
                        "SELECT config FROM tb_policy WHERE appId = ?", new String[] {"YOUR_INTERNAL_APP_ID"})) {
                    return stored.moveToFirst() && stored.getString(0).startsWith("{\"policy_id\":\"MMS-DEFAULT\"");
                }
            }));
        } finally {
            server.stop();
        }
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

    /** Waits up to a minute for the condition, which the app's background threads bring about. */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (condition.call()) {
                return true;
            }
        }
        return condition.call();
    }
}
