package com.zenrivio.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.StrictMode;

import com.intel.android.log.Logger;
import com.intel.android.service.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The debug receiver: only callers holding the app's signature permission reach it; it turns
 * strict mode on or off and sets the debug log flag again from the debug settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivilegedReceiverTest {

    @Test
    public void theDebugReceiverSetsStrictModeAndTheDebugFlag() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(app).waitInitialization();
        final ComponentName receiver = new ComponentName(app, PrivilegedReceiver.class);
        assertEquals(app.getPackageName() + ".permission.privileged",
                app.getPackageManager().getReceiverInfo(receiver, 0).permission);

        Logger.getConfig().setDebugEnabled(true);
        app.sendBroadcast(new Intent().setComponent(receiver).putExtra("mfe.debug.strictmode", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(StrictMode.VmPolicy.LAX.toString(), StrictMode.getVmPolicy().toString());
        for (int i = 0; i < 100 && Logger.getConfig().isDebugEnabled(); i++) {
            Thread.sleep(20);
        }
        assertFalse(Logger.getConfig().isDebugEnabled());

        app.sendBroadcast(new Intent().setComponent(receiver).putExtra("mfe.debug.strictmode", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StrictMode.VmPolicy.LAX.toString(), StrictMode.getVmPolicy().toString());
    }
}
