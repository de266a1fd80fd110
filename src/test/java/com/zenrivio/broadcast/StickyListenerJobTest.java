package com.zenrivio.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.intel.android.service.ServiceManager;
import com.zenrivio.activity.MainActivity;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.network.NetworkChangedReceiver;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The sticky listener: the blueprint's BroadcastListenerComponent and the dashboard's start task
 * (StickyNotificationTaskFragment) start it for a paid licence (type 4) of an activated phone; it stays in the foreground with its notification and registers
 * ReceiverFactory's receivers. Any other licence stops it at once.
 */
@RunWith(RobolectricTestRunner.class)
public class StickyListenerJobTest {

    @Test
    public void aPaidLicenceKeepsTheListenerInTheForegroundWithItsReceivers() throws Exception {
        final Application app = activatedPhone(4);
        new LicenseManagerDelegate(app).notifyLicenseChanged();
        final MMSSystemBroadcastListencerService service = run(awaitStart(app));

        assertFalse(shadowOf(service).isStoppedBySelf());
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Security is on", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        boolean network = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            network |= wrapper.broadcastReceiver instanceof NetworkChangedReceiver
                    && wrapper.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }
        assertTrue(network);
    }

    @Test
    public void theDashboardsTaskStartsTheListenerOfAPaidLicence() throws Exception {
        final Application app = activatedPhone(4);
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        while (null != shadowOf(app).getNextStartedService()) {
            // the starts before the dashboard opens
        }
        Robolectric.buildActivity(MainActivity.class,
                InternalIntent.get(app, "mcafee.intent.action.mainscreen")).setup();
        assertNotNull(awaitStart(app));
    }

    @Test
    public void anyOtherLicenceStopsTheListener() throws Exception {
        final Application app = activatedPhone(2);
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        final MMSSystemBroadcastListencerService service = run(awaitStart(app));

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    private static Application activatedPhone(int licenceType) {
        final Application app = RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(app).waitInitialization();
        StateManager.getInstance(app).setActivated(true);
        ConfigManager.getInstance(app).setSubscriptionInformation(licenceType, 365,
                System.currentTimeMillis() + 365 * 86400000L, System.currentTimeMillis(), false);
        return app;
    }

    /** The start of the sticky listener, waited for up to 5 s. */
    private static Intent awaitStart(Application app) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started; null != (started = shadowOf(app).getNextStartedService()); ) {
                if ("com.zenrivio.system.broadcast.listener".equals(started.getAction())) {
                    return started;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the sticky listener was not started");
    }

    /** Creates and starts the service the intent resolves to, as Android does. */
    private static MMSSystemBroadcastListencerService run(Intent intent) {
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0));
        return Robolectric.buildService(MMSSystemBroadcastListencerService.class, intent)
                .create().startCommand(0, 1).get();
    }
}
