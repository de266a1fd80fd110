package com.zenrivio.mc;

import static com.zenrivio.batteryadvisor.BatteryDevice.find;
import static com.zenrivio.batteryadvisor.BatteryDevice.idle;
import static com.zenrivio.batteryadvisor.BatteryDevice.tap;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.zenrivio.app.InternalIntent;
import com.zenrivio.app.MainActivity;
import com.zenrivio.batteryadvisor.BatteryDevice;
import com.zenrivio.cleaner.memory.ProcessKiller;
import com.zenrivio.cleaner.memory.standin.ShadowDeviceActivityManager;
import com.zenrivio.mc.data.MCSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job: the memory cleaner (the optimise pane's memory entry) lists the apps running in the
 * background and stops them, and the memory they used is free again.
 */
@RunWith(RobolectricTestRunner.class)
public class MemoryCleanerTest {

    @Test
    public void cleanStopsTheRunningAppsAndFreesTheirMemory() throws Exception {
        final Application app = BatteryDevice.start(RuntimeEnvironment.getApplication());
        ShadowDeviceActivityManager.startProcess(app, "com.example.game", 300);
        ShadowDeviceActivityManager.startProcess(app, "com.example.chat", 120);
        final Activity main = Robolectric.buildActivity(MainActivity.class,
                InternalIntent.get(app, InternalIntent.ACTION_MAIN + ".sysoptimize")).setup().get();
        idle(1);
        tap(main, app.getString(com.zenrivio.resources.R.string.mc_title));
        idle(2);
        assertNotNull(find(main, "Game"));
        assertNotNull(find(main, "Chat"));
        // 1 GiB of the system and 420 MB of the apps, of 3 GiB
        assertNotNull(find(main, "Memory in use: 47%"));

        tap(main, "Clean memory");
        for (int i = 0; i < 50 && null != find(main, "Game"); i++) {
            idle(0.2);
            Thread.sleep(50);
        }
        assertNull(find(main, "Game"));
        assertNull(find(main, "Chat"));
        assertTrue(ProcessKiller.getInstance(app).getUsedMemPercent() == 33);
        assertTrue(0 < MCSettings.getLastMCTime(app));
    }
}
