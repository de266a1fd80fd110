package com.zenrivio.so;

import static com.zenrivio.batteryadvisor.BatteryDevice.battery;
import static com.zenrivio.batteryadvisor.BatteryDevice.idle;
import static com.zenrivio.batteryadvisor.BatteryDevice.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.zenrivio.app.InternalIntent;
import com.zenrivio.app.MainActivity;
import com.zenrivio.batteryadvisor.BatteryDevice;
import com.zenrivio.batteryadvisor.storage.BaStorageAgent;
import com.zenrivio.cleaner.memory.ProcessKiller;
import com.zenrivio.cleaner.memory.standin.ShadowDeviceActivityManager;
import com.zenrivio.so.main.BatchOptimizeMgr;
import com.zenrivio.so.service.BAService;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.MSSComponentConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Job: the optimise pane's button starts the one-tap optimise service, which turns down the
 * "semi_manual" items, stops the apps running in the background and records the time.
 */
@RunWith(RobolectricTestRunner.class)
public class OneTapOptimizeTest {

    @Test
    public void optimizeTurnsDownTheSemiManualItemsAndFreesMemory() throws Exception {
        final Application app = BatteryDevice.start(RuntimeEnvironment.getApplication());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        battery(app, 42, 0);
        ShadowDeviceActivityManager.startProcess(app, "com.example.game", 300);
        ShadowDeviceActivityManager.startProcess(app, "com.example.chat", 120);
        ProcessKiller.getInstance(app).refreshUsedMemPercent();
        final int usedBefore = ProcessKiller.getInstance(app).getUsedMemPercent();

        final Activity main = Robolectric.buildActivity(MainActivity.class,
                InternalIntent.get(app, InternalIntent.ACTION_MAIN + ".sysoptimize")).setup().get();
        idle(1);
        shadowOf(app).clearStartedServices();
        tap(main, "Optimize");
        final Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BAService.class.getName(),
                app.getPackageManager().resolveService(service, 0).serviceInfo.name);
        // The service's worker thread runs the optimise.
        ReflectionHelpers.callInstanceMethod(Robolectric.buildService(BAService.class, service).create().get(),
                "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, service));
        // Its thread takes its time over each step (real seconds): wait until it is done.
        for (int i = 0; i < 300 && null == BaStorageAgent.getString(app, "ba.cfg", "so_last_batch_optimize", null); i++) {
            idle(0.1);
            Thread.sleep(100);
        }

        assertEquals(30, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(15000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        assertTrue(usedBefore + " -> " + ProcessKiller.getInstance(app).getUsedMemPercent(),
                ProcessKiller.getInstance(app).getUsedMemPercent() < usedBefore);
        assertNotNull(BaStorageAgent.getString(app, "ba.cfg", "so_last_batch_optimize", null));

        // Without the storage cleaner's feature the memory is still cleaned, the storage is not.
        final ConfigManager config = ConfigManager.getInstance(app);
        config.setConfig(ConfigManager.Configuration.MSS_TRIAL_ENUM,
                String.valueOf(config.getMSSEnum() & ~MSSComponentConfig.ESC.getId()));
        final BlockingQueue<BatchOptimizeMgr.BatchOptimizeRequest> ended = new LinkedBlockingQueue<>();
        BatchOptimizeMgr.getInstance(app).registerListener(new BatchOptimizeMgr.BatchOptimizeListener() {
            public void onOptimizeStart(BatchOptimizeMgr.BatchOptimizeRequest request) {
            }

            public void onOptimizeProgress(BatchOptimizeMgr.BatchOptimizeRequest request, String devicename) {
            }

            public void onOptimizeEnd(BatchOptimizeMgr.BatchOptimizeRequest request,
                    BatchOptimizeMgr.BatchOptimizeResult result) {
                ended.add(request);
            }
        });
        ReflectionHelpers.callInstanceMethod(Robolectric.buildService(BAService.class, service).create().get(),
                "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, service));
        for (int i = 0; i < 300 && ended.isEmpty(); i++) {
            idle(0.1);
            Thread.sleep(100);
        }
        assertTrue(ended.peek().mOptimizeMemory);
        assertFalse(ended.peek().mOptimizeStorage);
    }
}
