/*
 * Keeps the assistant in step with license changes and device status changes. initialize registers
 * this object as a license observer, attaches a DeviceStatusMonitor to the "QuaveVexAppConfig"
 * preferences, and then runs updateComponent once so the current enable and visibility state is
 * applied at once. onLicenseChanged reapplies that state and pushes three share thresholds from
 * the assistant settings into the share manager. The monitor reacts only to the DEVICE_STATUS key,
 * and only while the state manager says device status should be watched. It then refreshes the
 * floating window and enables or disables the launcher activity on the async executor.
 */
package com.zenrivio.assistant;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.intel.android.storage.StorageItem;
import com.zenrivio.assistant.storage.AssistantSettings;
import com.zenrivio.component.Component;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.wsstorage.StateManager;

/**
 * On initialize, registers for license changes and watches device status in the
 * "QuaveVexAppConfig" preferences, then syncs the assistant's enable and visibility state.
 */
public class AssistantComponent implements Component, LicenseObserver {

    /**
     * Holds the application context, so this component keeps no activity alive.
     */
    private Context mContext;
    /**
     * Created lazily on the first start and then reused, so stopWatchingDeviceStatus unregisters
     * the same instance that was registered.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mDeviceStatusMonitor = null;

    public AssistantComponent(Context context, AttributeSet attributeSet) {
        mContext = context.getApplicationContext();
    }

    /**
     * SharedPreferences keeps registered listeners only weakly, so this field is what keeps the
     * monitor reachable while it is registered.
     */
    private final void startWatchingDeviceStatus() {
        if (mDeviceStatusMonitor == null) {
            mDeviceStatusMonitor = new DeviceStatusMonitor(mContext);
        }

        SharedPreferences settings = mContext.getSharedPreferences("QuaveVexAppConfig", Context.MODE_PRIVATE);
        settings.registerOnSharedPreferenceChangeListener(mDeviceStatusMonitor);
    }

    private final void stopWatchingDeviceStatus() {
        SharedPreferences settings = mContext.getSharedPreferences("QuaveVexAppConfig", Context.MODE_PRIVATE);
        settings.unregisterOnSharedPreferenceChangeListener(mDeviceStatusMonitor);
    }

    /**
     * The enable state is updated before visibility, and both re-read their conditions inside
     * AssistantManager instead of using cached values.
     */
    private void updateComponent() {
        AssistantManager.getInstance(mContext).updateEnableState();
        AssistantManager.getInstance(mContext).updateVisibility();
    }

    @Override
    public void clearUserData() {
        // Resets the assistant.cfg storage only when the storage manager returns a Storage; any
        // other item type is left untouched.
        StorageManager storageFactory = new StorageManager(mContext);
        StorageItem storageItem = storageFactory.getStorage("assistant.cfg");
        if (storageItem instanceof Storage) {
            ((Storage) storageItem).reset();
        }
    }

    @Override
    public void initialize() {
        LicenseManagerDelegate licenseManager = new LicenseManagerDelegate(mContext);
        licenseManager.registerLicenseObserver(this);

        startWatchingDeviceStatus();
        // Applies the current state right away instead of waiting for the first license or device
        // status change.
        updateComponent();
    }

    @Override
    public void onLicenseChanged() {
        updateComponent();

        // These defaults apply when a setting is absent: 10 for the memory share, 3 for the scan
        // share and 10 for the extended share.
        ShareManager.getInstance(mContext).setThreshold("widget_memory_share", AssistantSettings.getInt(mContext,
                "widget_share_memory_threshold", 10));
        ShareManager.getInstance(mContext).setThreshold("widget_scan_share", AssistantSettings.getInt(mContext,
                "widget_scan_threshold", 3));
        ShareManager.getInstance(mContext).setThreshold("widget_bo_extend_share", AssistantSettings.getInt(mContext,
                "widget_bo_extend_threshold", 10));
    }

    private static class DeviceStatusMonitor implements SharedPreferences.OnSharedPreferenceChangeListener {
        private static final String TAG = "DeviceStatusMonitor";
        private static final String LAUNCHER_ACTIVITY_CLASS_NAME = "com.zenrivio.app.LauncherDelegateActivity";
        private Context mAppCtx;

        public DeviceStatusMonitor(Context context) {
            this.mAppCtx = context.getApplicationContext();
        }

        /**
         * Resolves this package's own MAIN/LAUNCHER activity, and falls back to the fixed delegate
         * class name when nothing resolves.
         */
        private final String getBadgeActivity() {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setPackage(mAppCtx.getPackageName());

            PackageManager pm = mAppCtx.getPackageManager();
            ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
            String activityName = resolveInfo != null ? resolveInfo.activityInfo.name
                    : LAUNCHER_ACTIVITY_CLASS_NAME;

            return activityName;
        }

        private void updateFloatingWindowVisibility() {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "Device status changed, updateFloatingWindowVisibility");
            }

            AssistantManager.getInstance(mAppCtx).updateVisibility();
        }

        private void updateLauncherIconVisibility() {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "Device status changed, updateLauncherIconVisibility");
            }

            PackageManager packageManager = mAppCtx.getPackageManager();
            if (packageManager == null) {
                return;
            }

            String activityName = getBadgeActivity();
            // Stops before touching any component state when no launcher activity name is
            // available.
            if (TextUtils.isEmpty(activityName)) {
                return;
            }

            boolean isDeviceLost = StateManager.getInstance(mAppCtx).shouldHideAsDeviceLost();
            // A lost device hides the launcher icon: shouldHideAsDeviceLost true gives DISABLED,
            // and false gives ENABLED.
            int newState = isDeviceLost ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            // DONT_KILL_APP keeps the running process alive while the component state is switched.
            packageManager
                    .setComponentEnabledSetting(new ComponentName(mAppCtx, LAUNCHER_ACTIVITY_CLASS_NAME),
                            newState, PackageManager.DONT_KILL_APP);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            // Changes to other keys are ignored, and so is a DEVICE_STATUS change made while the
            // state manager says not to watch device status.
            if (StateManager.getInstance(mAppCtx).shouldWatchDeviceStatus()
                    && "DEVICE_STATUS".equals(key)) {
                // SharedPreferences delivers change callbacks on the main thread, so the
                // visibility and package manager work is moved onto the async executor.
                AsyncExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        updateFloatingWindowVisibility();
                        updateLauncherIconVisibility();
                    }
                });
            }
        }
    }
}
