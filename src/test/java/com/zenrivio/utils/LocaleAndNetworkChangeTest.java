package com.zenrivio.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.intel.android.service.ServiceManager;
import com.zenrivio.network.NetworkChangedObserver;
import com.zenrivio.network.NetworkChangedReceiver;
import com.zenrivio.network.NetworkManagerDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * System changes: LOCALE_CHANGED reaches LocaleChangedReceiver, which tells LocaleChangedManager's
 * observers; CONNECTIVITY_CHANGE reaches NetworkChangedReceiver, which the network manager
 * enables only while it has observers, and they are told.
 */
@RunWith(RobolectricTestRunner.class)
public class LocaleAndNetworkChangeTest {

    @Test
    public void aLocaleChangeReachesTheLocaleObservers() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(app).waitInitialization();
        final AtomicInteger changes = new AtomicInteger();
        LocaleChangedManager.getInstance(app).addObserver(changes::incrementAndGet);

        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        waitFor(changes, 1);
        assertEquals(1, changes.get());
    }

    @Test
    public void aConnectivityChangeReachesTheNetworkObserversWhileThereAreAny() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(app).waitInitialization();
        final ComponentName receiver = new ComponentName(app, NetworkChangedReceiver.class);
        final AtomicInteger changes = new AtomicInteger();
        final NetworkChangedObserver observer = changes::incrementAndGet;
        final NetworkManagerDelegate network = new NetworkManagerDelegate(app);

        network.registerNetworkChangedObserver(observer);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(receiver));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(changes, 1);
        assertEquals(1, changes.get());

        network.unregisterNetworkChangedObserver(observer);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(receiver));
    }

    private static void waitFor(AtomicInteger count, int expected) throws InterruptedException {
        for (int i = 0; i < 100 && count.get() < expected; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
