package com.zenrivio.sequentialevent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.intel.android.service.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sequential broadcasts (mfe.sequential-receiver): registering on the manifest's port enables it;
 * a broadcast to the port goes through SequentialBroadcastService to the receivers one by one, the
 * highest priority first, and a receiver that aborts stops it for those below.
 */
@RunWith(RobolectricTestRunner.class)
public class SequentialBroadcastTest {
    private final List<String> mReceived = new CopyOnWriteArrayList<>();

    /** A receiver that records the broadcasts it gets, and aborts those that ask for it. */
    private final class Recorder extends SequentialBroadcastReceiver {
        private final String mName;

        Recorder(String name) {
            mName = name;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            mReceived.add(mName + ":" + intent.getAction());
            if (intent.getBooleanExtra("abort", false)) {
                setAborted();
            }
        }
    }

    @Test
    public void aBroadcastReachesThePortsReceiversByPriorityUntilOneAborts() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(app).waitInitialization();
        final SequentialReceiverManagerDelegate manager = new SequentialReceiverManagerDelegate(app);
        manager.registerReceiver(new Recorder("low"), filter(1), SequentialBroadcastPort.class);
        manager.registerReceiver(new Recorder("high"), filter(10), SequentialBroadcastPort.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, SequentialBroadcastPort.class)));

        deliver(app, new Intent("test.sequential"));
        assertEquals("[high:test.sequential, low:test.sequential]", mReceived.toString());

        mReceived.clear();
        deliver(app, new Intent("test.sequential").putExtra("abort", true));
        assertEquals("[high:test.sequential]", mReceived.toString());
    }

    private static IntentFilter filter(int priority) {
        final IntentFilter filter = new IntentFilter("test.sequential");
        filter.setPriority(priority);
        return filter;
    }

    /** Android delivers the broadcast to the port, which starts the service that dispatches it. */
    private void deliver(Application app, Intent intent) throws Exception {
        app.sendBroadcast(new Intent(intent).setClass(app, SequentialBroadcastPort.class));
        shadowOf(Looper.getMainLooper()).idle();
        Intent service;
        do {
            service = shadowOf(app).getNextStartedService();
        } while (service.getComponent() == null
                || !SequentialBroadcastService.class.getName().equals(service.getComponent().getClassName()));
        final int before = mReceived.size();
        Robolectric.buildService(SequentialBroadcastService.class, service).create().startCommand(0, 1);
        for (int i = 0; i < 100 && mReceived.size() == before; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
    }
}
