// Stand-in for the device's home screen app, which a phone always has and Robolectric lacks: a system package whose activity takes MAIN/HOME (test sources only).
package com.zenrivio.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

/**
 * {@link #install(Context)} installs the launcher in Robolectric's package manager, so that the
 * home intent resolves to it as it does on a device.
 */
public final class HomeLauncher {
    public static final String PACKAGE = "com.android.launcher3";

    private HomeLauncher() {
    }

    public static void install(Context context) throws Exception {
        final PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(context.getPackageManager()).installPackage(info);
        final ComponentName home = new ComponentName(PACKAGE, PACKAGE + ".Launcher");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(home);
        final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(home, filter);
    }
}
