package com.alvavo.csp.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.alvavo.policy.CSPPolicyManager;
import com.zenrivio.csp.service.CSPClientService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The cloud platform's client starts at boot only once the EULA is accepted. */
@RunWith(RobolectricTestRunner.class)
public class CSPEventReceiverTest {

    @Test
    public void bootStartsTheClientOnlyAfterTheEula() {
        final Application app = RuntimeEnvironment.getApplication();
        CSPPolicyManager.getPolicyManager(app).setEULAAcceptance(false);
        assertEquals(0, bootStarts(app));
        CSPPolicyManager.getPolicyManager(app).setEULAAcceptance(true);
        assertEquals(1, bootStarts(app));
    }

    /** Delivers BOOT_COMPLETED to CSPEventReceiver; returns how often it started the client. */
    private static int bootStarts(Application app) {
        new CSPEventReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        final List<Intent> started = new ArrayList<Intent>();
        for (Intent intent; null != (intent = shadowOf(app).getNextStartedService()); ) {
            if (null != intent.getComponent() && CSPClientService.class.getName().equals(intent.getComponent().getClassName())) {
                started.add(intent);
            }
        }
        return started.size();
    }
}
