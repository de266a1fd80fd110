package com.zenrivio.remaintimelib;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.zenrivio.remaintimelib.listener.BatteryLowListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The battery broadcasts reach BatteryRemainTime through BatteryInfoReceiver: the level and status
 * are taken over, and battery low and okay are passed on to the low-battery listeners.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BatteryRemainTimeTest {

    @Test
    public void batteryBroadcastsUpdateLevelAndLowState() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BatteryRemainTime remainTime = BatteryRemainTime.getInstance(context);
        final List<Boolean> lowStates = new ArrayList<Boolean>();
        remainTime.addBatteryLowListener(new BatteryLowListener() {
            @Override
            public void onBatteryLowChanged(boolean batteryLow) {
                lowStates.add(batteryLow);
            }
        });

        BatteryInfoReceiver receiver = new BatteryInfoReceiver();
        receiver.onReceive(context, new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // The reading is taken over on a thread of its own.
        for (int i = 0; i < 100 && remainTime.getBatteryLevel() != 42; i++) {
            Thread.sleep(20);
        }
        assertEquals(42, remainTime.getBatteryLevel());
        assertEquals(BatteryManager.BATTERY_STATUS_DISCHARGING, remainTime.getBatteryStatus());

        receiver.onReceive(context, new Intent(Intent.ACTION_BATTERY_LOW));
        receiver.onReceive(context, new Intent(Intent.ACTION_BATTERY_OKAY));
        assertEquals(2, lowStates.size());
        assertEquals(Boolean.TRUE, lowStates.get(0));
        assertEquals(Boolean.FALSE, lowStates.get(1));
    }
}
