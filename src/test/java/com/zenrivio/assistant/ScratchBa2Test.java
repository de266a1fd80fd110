package com.zenrivio.assistant;

import android.app.Application;
import com.zenrivio.batteryadvisor.BatteryDevice;
import com.zenrivio.floatingwindow.StatusManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScratchBa2Test {
    @Test
    public void probe() throws Exception {
        Application app = BatteryDevice.start(RuntimeEnvironment.getApplication());
        com.zenrivio.sc.Screens.accessibilityOn(app);
        com.zenrivio.standin.HomeLauncher.install(app);
        org.robolectric.Robolectric.buildActivity(com.zenrivio.app.MainActivity.class,
                com.zenrivio.app.InternalIntent.get(app, com.zenrivio.app.InternalIntent.ACTION_MAIN)).setup().get();
        BatteryDevice.idle(30);
        System.out.println("vsm init " + com.zenrivio.utils.VsmInitScan.getInstance(app).getVsmInitScanStatus()
            + " ap init " + com.zenrivio.ap.managers.AppPrivacyManager.getInstance(app).getInitScanState());
        System.out.println("ap initEnable " + com.zenrivio.ap.managers.AppPrivacyManager.getInstance(app).isInitialScanEnable()
           + " aa lic " + new com.zenrivio.license.LicenseManagerDelegate(app).isFeatureEnabled(app.getString(com.zenrivio.resources.R.string.feature_aa)));
        System.out.println("start " + com.zenrivio.ap.managers.AppPrivacyManager.getInstance(app).startManualScan());
        BatteryDevice.idle(10);
        System.out.println("ap init " + com.zenrivio.ap.managers.AppPrivacyManager.getInstance(app).getInitScanState());
        AssistantManager m = AssistantManager.getInstance(app);
        System.out.println("featureEnabled " + m.isFeatureEnabled());
        System.out.println("turnedOn " + ReflectionHelpers.callInstanceMethod(m, "isTurnedOnbyUser"));
        System.out.println("removed " + ReflectionHelpers.callInstanceMethod(m, "isRemovedByUser"));
        System.out.println("status " + StatusManager.getInstance(app).getStatus());
        System.out.println("initscan " + m.isInitScanFinished());
        System.out.println("lost " + com.zenrivio.wsstorage.StateManager.getInstance(app).shouldHideAsDeviceLost());
        System.out.println("enabled " + m.isEnabled());
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        task.baseActivity = task.topActivity = new android.content.ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
        org.robolectric.Shadows.shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setTasks(java.util.Collections.singletonList(task));
        android.view.accessibility.AccessibilityEvent event = android.view.accessibility.AccessibilityEvent.obtain(android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.android.launcher3"); event.setClassName("com.android.launcher3.Launcher");
        com.zenrivio.monitor.MMSAccessibilityManager.getInstance(app).getClass();
        android.accessibilityservice.AccessibilityService acc = org.robolectric.Robolectric.buildService(com.zenrivio.monitor.MMSAccessibilityService.class).create().get();
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(acc, "onServiceConnected");
        acc.onAccessibilityEvent(event);
        m.updateVisibility();
        BatteryDevice.idle(3);
        System.out.println("home " + com.zenrivio.floatingwindow.HomeScreenDecider.getInstance(app).isHome() + " policy " + com.zenrivio.monitor.AppMonitorPolicy.getInstance(app).getCurrentPolicy());
        com.zenrivio.monitor.TopAppMonitor.TopAppInfo ti = com.zenrivio.monitor.TopAppMonitor.getInstance(app).getTopAppInfo();
        System.out.println("top " + ti.packageName + " " + ti.policy + " name " + com.zenrivio.monitor.TopAppUtils.getTopActivityName(app, ti, ti.packageName + ".topActivity"));
        System.out.println("homes " + org.robolectric.util.ReflectionHelpers.callInstanceMethod(com.zenrivio.floatingwindow.HomeScreenDecider.getInstance(app), "getHomeActivityNames"));
        System.out.println("fwm started " + org.robolectric.util.ReflectionHelpers.getField(com.zenrivio.assistant.ui.FloatingWindowManager.getInstance(app), "mStarted") + " visible " + org.robolectric.util.ReflectionHelpers.getField(m, "mVisible"));
        org.robolectric.shadows.ShadowWindowManagerImpl wm = org.robolectric.shadow.api.Shadow.extract(app.getSystemService(android.content.Context.WINDOW_SERVICE));
        for (android.view.View v : wm.getViews()) System.out.println("window " + v.getClass() + " " + v.getWidth() + "x" + v.getHeight());
        for (String f : new String[]{"vsm","aa","sc","mc","bo","vsm|aa|sc|mc|bo"}) System.out.println(f + " " + new com.zenrivio.license.FeaturesUri(app, f).isEnable());
    }
}
