/*
 * Keeps the launcher badge count in step with the notification tray and, separately, re-posts or
 * hides tray notifications when the stored device status changes. initialize empties the tray and
 * looks up the app's launcher activity. If the badge capability is supported, it listens to the
 * global storage and schedules a refresh, and it then always starts the device-status listener.
 * Storage, license and tray changes all go through postRefreshEvent, which runs run() on the
 * AsyncExecutor handler. run() registers or drops the license and tray observers according to the
 * badge setting, then writes the badge count.
 */
package com.zenrivio.notificationtray;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.intel.android.storage.StorageItem;
import com.zenrivio.capability.Capability;
import com.zenrivio.capability.CapabilityManagerDelegate;
import com.zenrivio.capability.badge.BadgeCapability;
import com.zenrivio.component.Component;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.wsstorage.StateManager;

import java.util.Observable;
import java.util.Observer;

/**
 * Keeps the launcher badge in sync with the notification tray and watches
 * the device status to show or hide notifications.
 */

public class NotificationComponent implements Storage.Listener, Component,
        LicenseObserver, Runnable, Observer {
    /**
     * Storage holding the badge on/off setting under PROPERTY_NOTIFICATION_BADGE; initialize
     * listens to it for changes.
     */
    private static final String STORAGE_NAME = "global.misc";

    private static final String PROPERTY_NOTIFICATION_BADGE = "ntf_badge";

    private static final boolean DEFAULT_NOTIFICATION_BADGE = true;

    private final Context mContext;

    /**
     * Launcher activity class passed to setBadge; while it is null, initialize never schedules any
     * badge work.
     */
    private String mBadgeActivity = null;

    private boolean mHasBadgeCapability = false;

    /**
     * Makes startMonitoringBadgeNumber and stopMonitoringBadgeNumber idempotent, so observers are
     * added at most once and removed only when added.
     */
    private boolean mMonitoringBadgeNumber = false;

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; with no
     * strong reference the monitor could be collected and stop hearing changes.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mDeviceStatusMonitor = null;

    /**
     * Every refresh goes through this one handler, which lets postRefreshEvent drop a
     * still-pending run before posting a new one.
     */
    private final Handler mBadgeEventHandler;

    public NotificationComponent(final Context context,
            @SuppressWarnings("unused") final AttributeSet atts) {
        mContext = context.getApplicationContext();
        mBadgeEventHandler = AsyncExecutor.getHandler();
    }

    /**
     * Resolves the ACTION_MAIN/CATEGORY_LAUNCHER activity restricted to this package and returns
     * its class name, or null when the package has no launcher entry.
     */
    private final String getBadgeActivity() {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(mContext.getPackageName());
        final PackageManager packageManager = mContext.getPackageManager();
        ResolveInfo info = packageManager.resolveActivity(intent, 0);
        if (info != null)
            return info.activityInfo.name;
        return null;
    }

    /**
     * Returns the stored setting, or true when the key was never written. Returns false when the
     * storage is absent or is not a Storage.
     */
    public static final boolean isBadgeEnabled(final Context context) {
        boolean isEnabled = false;

        final StorageManager storageFactory = new StorageManager(context);

        StorageItem passcodeRequirementStorage = storageFactory
                .getStorage(STORAGE_NAME);

        if ((passcodeRequirementStorage != null)
                && (passcodeRequirementStorage instanceof Storage)) {
            isEnabled = ((Storage) passcodeRequirementStorage)
                    .getBoolean(PROPERTY_NOTIFICATION_BADGE,
                            DEFAULT_NOTIFICATION_BADGE);
        }

        return isEnabled;
    }

    /**
     * Removing before posting merges bursts: three changes arriving before the handler gets to
     * this Runnable cause one run() call, which reads the latest state.
     */
    private final void postRefreshEvent() {
        mBadgeEventHandler.removeCallbacks(this);
        mBadgeEventHandler.post(this);
    }

    /**
     * Both subscriptions lead to postRefreshEvent, so the badge follows subscription changes and
     * the tray's notification count.
     */
    private final void startMonitoringBadgeNumber() {
        if (!mMonitoringBadgeNumber) {
            mMonitoringBadgeNumber = true;
            // Register observer of license changed to monitor subscription
            // changes
            final LicenseManagerDelegate licenseManager = new LicenseManagerDelegate(
                    mContext);
            licenseManager.registerLicenseObserver(this);

            // Register observer of notification content changes
            final NotificationTray notificationTray = NotificationTray
                    .getInstance(mContext);
            notificationTray.addObserver(this);
        }
    }

    /**
     * The monitor is created once and reused, so stopWatchingDeviceStatus unregisters the same
     * instance that was registered.
     */
    private final void startWatchingDeviceStatus() {
        if (mDeviceStatusMonitor == null) {
            mDeviceStatusMonitor = new DeviceStatusMonitor(mContext);
        }

        final SharedPreferences pref = mContext.getSharedPreferences(
                "QuaveVexAppConfig",
                Context.MODE_PRIVATE);
        pref.registerOnSharedPreferenceChangeListener(mDeviceStatusMonitor);
    }

    private final void stopMonitoringBadgeNumber() {
        if (mMonitoringBadgeNumber) {
            mMonitoringBadgeNumber = false;
            // Unregister observer of license changed
            final LicenseManagerDelegate licenseManager = new LicenseManagerDelegate(
                    mContext);
            licenseManager.unregisterLicenseObserver(this);

            // Unregister observer of notification content change
            final NotificationTray notificationTray = NotificationTray
                    .getInstance(mContext);
            notificationTray.deleteObserver(this);
        }
    }

    private final void stopWatchingDeviceStatus() {
        final SharedPreferences pref = mContext.getSharedPreferences(
                "QuaveVexAppConfig",
                Context.MODE_PRIVATE);
        pref.unregisterOnSharedPreferenceChangeListener(mDeviceStatusMonitor);
    }

    // *************************************************************************
    // Component interface

    @Override
    public void clearUserData() {
        // cancel all notifications
        final NotificationTray notificationTray = NotificationTray
                .getInstance(mContext);
        // Wiping user data also removes every notification the tray holds.
        notificationTray.cancelAll();
    }

    /**
     * Steps run in this order: the tray is emptied first, the badge path is set up only when a
     * launcher activity exists and the capability reports supported, and device-status watching
     * starts in every case.
     */
    @Override
    public void initialize() {
        final NotificationTray notificationTray = NotificationTray
                .getInstance(mContext);

        // cancel all history notifications before sending new notifications
        notificationTray.cancelAll();

        mBadgeActivity = getBadgeActivity();
        if (mBadgeActivity != null) {
            final CapabilityManagerDelegate capabilityManager = new CapabilityManagerDelegate(
                    mContext);

            final Capability womCapability = capabilityManager
                    .getCapability("mfe:badge");
            if (womCapability != null
                    && womCapability instanceof BadgeCapability) {
                mHasBadgeCapability = womCapability.isSupported();
                if (mHasBadgeCapability) {
                    final StorageManager storageFactory = new StorageManager(mContext);

                    final StorageItem globalSettings = storageFactory
                            .getStorage(STORAGE_NAME);

                    if ((globalSettings != null)
                            && (globalSettings instanceof Storage)) {
                        ((Storage) globalSettings)
                                .registerOnStorageChangeListener(this);
                    }

                    // Schedules the first badge computation. No license or tray observer exists
                    // until run() starts monitoring.
                    postRefreshEvent();
                }
            }
        }
        startWatchingDeviceStatus();
    }

    // *************************************************************************
    // LicenseObserver interface

    @Override
    public void onLicenseChanged() {
        postRefreshEvent();
    }

    @Override
    public void onStorageChanged(final Storage storage,
            @SuppressWarnings("unused") final String key) {
        postRefreshEvent();
    }

    /**
     * If the badge is enabled, it ensures observers are registered and shows the tray's
     * notification count, or 0 when getSubscriptionType() is 0. If disabled, it unregisters them
     * and writes 0. Example: enabled, subscription type 2 and four tray notifications give
     * setBadge(activity, 4).
     */
    @Override
    public void run() {
        final CapabilityManagerDelegate capabilityManager = new CapabilityManagerDelegate(
                mContext);
        final Capability womCapability = capabilityManager
                .getCapability("mfe:badge");
        if ((womCapability != null)
                && (womCapability instanceof BadgeCapability)) {
            int badgeNum = 0;
            boolean canShowBadge = isBadgeEnabled(mContext);
            if (canShowBadge) {
                startMonitoringBadgeNumber();
                final LicenseManagerDelegate licenseManager = new LicenseManagerDelegate(
                        mContext);
                if (licenseManager.getSubscriptionType() != 0) {
                    final NotificationTray notificationTray = NotificationTray
                            .getInstance(mContext);
                    badgeNum = notificationTray.getNotificationCount();
                }
            } else {
                // After this, license and tray changes no longer reach this object, so only a
                // storage change can trigger the next run.
                stopMonitoringBadgeNumber();
            }
            ((BadgeCapability) womCapability).setBadge(mBadgeActivity, badgeNum);
        }
    }

    /**
     * This method gets called when the notification content is changed.
     */
    @Override
    public void update(@SuppressWarnings("unused") Observable observable,
            @SuppressWarnings("unused") Object data) {
        // Observable and data are ignored because run() rereads the count from the tray itself.
        postRefreshEvent();
    }

    // *************************************************************************
    // Static interface

    /**
     * Monitor changes on device status to add or remove notification(s) from
     * drawer panel.
     */
    private static class DeviceStatusMonitor implements
            SharedPreferences.OnSharedPreferenceChangeListener {

        private static final String TAG = "DeviceStatusMonitor";

        private Context mAppCtx;

        public DeviceStatusMonitor(Context ctx) {
            mAppCtx = ctx.getApplicationContext();
        }

        /**
         * When the device is not to be hidden as lost, it re-posts each listed notification whose
         * priority is at least the tray's minimum. Example: with a minimum of PRIORITY_HIGH,
         * NORMAL entries are skipped and HIGH and URGENT ones are re-posted. Otherwise it cancels
         * the critical notifications.
         */
        private void updateNotificationsVisibility() {
            if (Logger.isLoggable(TAG, Log.DEBUG))
                Logger.debug(TAG,
                        "Device status changed, updateNotificationsVisibility");

            final StateManager _stateManager = StateManager.getInstance(mAppCtx);
            // Checks device status.
            boolean hideNotification = _stateManager.shouldHideAsDeviceLost();
            final NotificationTray tray = NotificationTray.getInstance(mAppCtx);
            if (!hideNotification) {
                // Shows notifications which are previous canceled.
                int priority = tray.getMinNotificationPriority();
                for (Notification ntf : tray.getNotifications()) {
                    if (ntf.mPriority < priority) {
                        continue;
                    }
                    tray.notify(ntf);
                }
            } else {
                // Cancels all critical notifications.
                tray.cancelAllCriticalNotification();
            }
        }

        @Override
        public void onSharedPreferenceChanged(
                SharedPreferences sharedPreferences, String key) {
            // Only the DEVICE_STATUS key reacts, and only while StateManager says to watch. Other
            // QuaveVexAppConfig keys are ignored.
            if (StateManager.getInstance(mAppCtx).shouldWatchDeviceStatus()) {
                if ("DEVICE_STATUS".equals(key)) {

                    // SharedPreferences delivers this callback on the main thread, so the tray
                    // work is handed to AsyncExecutor instead of running inline.
                    AsyncExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            updateNotificationsVisibility();
                        }
                    });
                }
            }
        }

    }
}
