/*
 * Supplies the default behaviour for a foreground app, judged by its top activity name. It decides
 * whether the screen is one of a fixed set that must never be covered, whether the lock screen is
 * already showing, and how to launch the lock screen. The lock intent opens the AppLocked activity
 * in a new task, carrying the locked package name and, when found, that package's launcher entry.
 * The locked-app set it returns is the shared AppLockDataSet instance.
 */
package com.zenrivio.applock;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.AttributeSet;

import com.intel.android.log.Logger;
import com.zenrivio.applock.app.AppLocked;
import com.zenrivio.applock.core.LockedAppSet;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.monitor.TopAppUtils;

import java.util.HashSet;
import java.util.List;

public class AppLockDefaultHelper implements AppLockHelper {

    private static final String TAG = "AppLockDefaultHelper";

    /**
     * Fully qualified activity names compared with the top activity; including the lock screen
     * itself keeps it from being locked again.
     */
    private static final HashSet<String> BYPASS_SCREENS = new HashSet<String>();

    static {
        BYPASS_SCREENS.add("com.zenrivio.applock.app.AppLocked"); // mine
        BYPASS_SCREENS.add("com.ixsarix.activities.LockPhone");
        BYPASS_SCREENS.add("com.ixsarix.activities.StopAlarm");
        BYPASS_SCREENS.add("com.zenrivio.pinmanager.MainMenuPinActivity");
        BYPASS_SCREENS.add("com.zenrivio.android.ui.BrowserToastNotification");
        BYPASS_SCREENS.add("com.android.phone.InCallScreen"); // call screen
        BYPASS_SCREENS.add("com.ixsarix.activities.MugshotDialog");
        BYPASS_SCREENS.add("com.ixsarix.activities.DummyActivity");
        BYPASS_SCREENS.add("com.zenrivio.wifiprotection.OpenWifiQueryActivity");
    }

    protected final Context mContext;

    public AppLockDefaultHelper(Context context, AttributeSet attrs) {
        mContext = context.getApplicationContext();
    }

    @Override
    public boolean bypasses(TopAppMonitor.TopAppInfo target) {
        String currentActivity = TopAppUtils.getTopActivityName(mContext, target,
                target.packageName + ".topActivity");
        return (BYPASS_SCREENS.contains(currentActivity));
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the intent is started from the application
     * context, not from an activity.
     */
    protected Intent getLockIntent(TopAppMonitor.TopAppInfo target) {
        String packageName = target.packageName;
        String currentActivity = TopAppUtils.getTopActivityName(mContext, target,
                target.packageName + ".topActivity");
        String baseActivity = TopAppUtils.getBaseActivityName(mContext, target,
                target.packageName + ".baseActivity");

        Intent lockIntent = new Intent(mContext, AppLocked.class);
        lockIntent.putExtra("com.zenrivio.pinmanager.MainMenuPinActivity.pkgName", packageName);
        lockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            // Attach the launcher entry of the locked app if it matches the top or base activity
            PackageManager pm = mContext.getPackageManager();

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Lists every launcher activity on the device and keeps the first one from the locked
            // package whose class is the current top or base activity; if none match, the extra is
            // simply absent.
            List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
            for (ResolveInfo info : infos) {
                if (info.activityInfo.packageName.equals(packageName)) {
                    String name = info.activityInfo.name;

                    if (name.equals(currentActivity) || name.equals(baseActivity)) {
                        lockIntent.putExtra("com.zenrivio.applock.resolveinfo", info);
                        break;
                    }
                }
            }

        } catch (Exception ignored) {
            Logger.logException(TAG, "getLockIntent()", ignored);
        }

        return (lockIntent);
    }

    @Override
    public LockedAppSet getLockedAppSet() {
        return (AppLockDataSet.getInstance(mContext));
    }

    @Override
    public boolean isLocking(TopAppMonitor.TopAppInfo target) {
        String currentActivity = TopAppUtils.getTopActivityName(mContext, target,
                target.packageName + ".topActivity");
        // True only when the top activity is the AppLocked screen.
        return AppLocked.class.getName().equals(currentActivity);
    }

    @Override
    public boolean lock(TopAppMonitor.TopAppInfo target) {
        final Intent intent = getLockIntent(target);
        mContext.startActivity(intent);
        // Always reports success; a failure in startActivity shows up as an exception rather than
        // as false.
        return (true);
    }

}
