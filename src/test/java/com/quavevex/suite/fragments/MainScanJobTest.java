package com.quavevex.suite.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.intel.android.service.ServiceManager;
import com.quavevex.suite.scan.ScanFinishHandler;
import com.zenrivio.activity.MainActivity;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The main scan screen of the dashboard: a tap on its card runs the deep scan through
 * ScanUIHandler over the engine; at its end ScanFinishHandler is started with the scan's type and
 * the card shows the result.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScanJobTest {

    @Test
    public void theCardRunsTheDeepScanToItsFinish() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(app).waitInitialization();
        RegPolicyManager.getInstance(app).setEULAAcceptance(true);
        ConfigManager.getInstance(app).setSubscriptionInformation(3, 365,
                System.currentTimeMillis() + 365 * 86400000L, System.currentTimeMillis(), false);
        new LicenseManagerDelegate(app).notifyLicenseChanged();
        // an app the user installed, which the scan's progress names
        final PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.versionName = "1.0";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        shadowOf(app.getPackageManager()).installPackage(notes);
        final MainActivity dashboard = Robolectric.buildActivity(MainActivity.class,
                InternalIntent.get(app, "mcafee.intent.action.mainscreen")).setup().get();

        dashboard.findViewById(R.id.img_main_scan_bg).performClick();
        Intent finish = null;
        for (int i = 0; i < 100 && null == finish; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started; null != (started = shadowOf(app).getNextStartedService()); ) {
                if (null != started.getComponent()
                        && ScanFinishHandler.class.getName().equals(started.getComponent().getClassName())) {
                    finish = started;
                }
            }
        }
        assertNotNull(finish);
        assertEquals("DeviceScanManual", finish.getStringExtra("scan_type"));
        assertNotNull(find(dashboard.getWindow().getDecorView(), "No threats found"));
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final View found = find(((ViewGroup) view).getChildAt(i), text);
            if (null != found) {
                return found;
            }
        }
        return null;
    }
}
