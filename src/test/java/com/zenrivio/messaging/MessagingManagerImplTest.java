package com.zenrivio.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;

import com.zenrivio.messaging.google.GoogleMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Push messaging: with Google Play services absent, registration fails and no id is given;
 * messages still reach every observer.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingManagerImplTest {

    @Test
    public void withoutPlayServicesRegistrationFailsAndObserversGetMessages() {
        final Context context = RuntimeEnvironment.getApplication();
        final MessagingManagerImpl manager = new MessagingManagerImpl(context);
        manager.addItem(new GoogleMessagingService(context, null));
        manager.initialize();

        assertFalse(manager.isAvailable());
        assertNull(manager.getRegistrationId());
        try {
            manager.register();
            fail();
        } catch (Exception e) {
            assertEquals("SERVICE_NOT_AVAILABLE", e.getMessage());
        }

        final List<String> got = new ArrayList<String>();
        final MessagingObserver observer = new MessagingObserver() {
            @Override
            public void onMessage(String id, Bundle data) {
                got.add(id + ":" + data.getString("cmd"));
            }

            @Override
            public void onRegistered(String id, String type) {
            }

            @Override
            public void onUnregistered(String id) {
            }
        };
        manager.registerMessagingObserver(observer);
        final Bundle data = new Bundle();
        data.putString("cmd", "lock");
        manager.onMessage("GCM", data);
        manager.unregisterMessagingObserver(observer);
        manager.onMessage("GCM", data);
        assertEquals("[GCM:lock]", got.toString());
    }
}
