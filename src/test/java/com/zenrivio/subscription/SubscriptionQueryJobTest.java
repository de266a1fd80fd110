package com.zenrivio.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.intel.android.service.ServiceManager;
import com.zenrivio.registration.storage.RegPolicyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The subscription query: the app's validation request (SubscriptionQueryIntentBuilder) is a
 * trigger the configured strategy accepts, so the trigger receiver hands it to the query service.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionQueryJobTest {

    @Test
    public void theAppsRequestReachesTheQueryService() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(app).waitInitialization();
        RegPolicyManager.getInstance(app).setEULAAcceptance(true);
        SubscriptionManagerImpl.sendSubscriptionForcedQueryIntent(app, SubscriptionQueryTriggerType.APPLICATION_BROADCAST);
        Intent started = null;
        for (int i = 0; i < 200 && started == null; i++) {
            Thread.sleep(50);
            for (Intent next; started == null && (next = shadowOf(app).getNextStartedService()) != null; ) {
                if (next.getComponent() != null && SubscriptionQueryIntentService.class.getName().equals(next.getComponent().getClassName())) {
                    started = next;
                }
            }
        }
        assertNotNull(started);
        assertEquals(SubscriptionQueryIntent.ACTION_VALIDATE_SUBSCRIPTION, started.getAction());
    }
}
