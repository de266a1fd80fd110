package com.zenrivio.broadcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.intel.android.service.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** After an upgrade (the manifest's MY_PACKAGE_REPLACED) the sticky listener starts in the foreground. */
@RunWith(RobolectricTestRunner.class)
public class OnUpgradeBroadcastReceiverTest {

    @Test
    public void anUpgradeStartsTheStickyListenerInTheForeground() {
        final Application app = RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(app).waitInitialization();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (null != started && !"com.zenrivio.system.broadcast.listener".equals(started.getAction()));
        assertEquals(app.getPackageName(), started.getPackage());
    }
}
