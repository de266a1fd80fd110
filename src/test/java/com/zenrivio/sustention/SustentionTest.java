package com.zenrivio.sustention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.intel.android.service.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Sustention (mfe.sustention): a lock starts SustentionService and keeps it running; a service
 * started with no lock held stops itself; the last release stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class SustentionTest {

    @Test
    public void aLockKeepsTheServiceRunningUntilItIsReleased() {
        final Application app = RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(app).waitInitialization();
        final SustentionManagerDelegate sustention = new SustentionManagerDelegate(app);
        while (sustention.isSustentionLockHeld()) {
            // the start's own work (a scheduler check) may still hold one for a moment
            Thread.yield();
        }
        ServiceController<SustentionService> idle = Robolectric.buildService(SustentionService.class).create();
        assertTrue(shadowOf(idle.get()).isStoppedBySelf());

        final SustentionLock lock = sustention.acquireSustentionLock();
        assertTrue(sustention.isSustentionLockHeld());
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!SustentionService.class.getName().equals(started.getComponent().getClassName()));
        final ServiceController<SustentionService> running =
                Robolectric.buildService(SustentionService.class, started).create().startCommand(0, 1);
        assertFalse(shadowOf(running.get()).isStoppedBySelf());

        sustention.releaseSustentionLock(lock);
        assertFalse(sustention.isSustentionLockHeld());
        assertEquals(SustentionService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
