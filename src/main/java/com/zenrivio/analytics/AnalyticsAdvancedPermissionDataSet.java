/*
 * Collects the on/off state of eight special device settings and permissions for an analytics data
 * set, each as "Yes", "No" or "Not applicable". prepareData runs the collection on an AsyncTask
 * and blocks on its result, falling back to an empty map if the wait is interrupted or the task
 * throws. Most checks report "Not applicable" below the API level where the setting exists. Device
 * admin and the ad-tracking flag are checked on every level.
 */
package com.zenrivio.analytics;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.elmetor.analytics.enrichment.datasets.DataSet;
import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.zenrivio.monitor.AppMonitorPolicy;
import com.zenrivio.notificationtray.NotificationChannelUtils;
import com.zenrivio.utils.PermissionUtils;
import com.ixsarix.managers.DeviceManager2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class AnalyticsAdvancedPermissionDataSet extends DataSet {
    private final String PERMISSION_NOT_APPLICABLE = "Not applicable";
    private final String PERMISSION_NOT_GRANTED = "No";
    private final String PERMISSION_GRANTED = "Yes";
    /**
     * Context shared by all the checks, which read it from the background task.
     */
    private Context mContext;

    public AnalyticsAdvancedPermissionDataSet(Context context, IConfiguration configuration) {
        super(context, configuration);
        this.mContext = context;
    }

    private String getAcessbilityPermissionStatus() {
        AppMonitorPolicy.MonitorPolicy deviceMonitorPolicy = AppMonitorPolicy.getInstance(mContext).getCurrentPolicy();
        // API 22 and below gives "Not applicable". From API 23, the result is "Yes" only when the
        // current monitor policy is the accessibility service; for example, API 23 with any other
        // policy gives "No".
        return (Build.VERSION.SDK_INT <= 22)
                ? PERMISSION_NOT_APPLICABLE
                : (deviceMonitorPolicy == AppMonitorPolicy.MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE)
                ? PERMISSION_GRANTED : PERMISSION_NOT_GRANTED;
    }

    private String getDeviceAdminStatus() {
        return (DeviceManager2.getInstance(mContext).isAdminActive()) ? PERMISSION_GRANTED : PERMISSION_NOT_GRANTED;
    }

    private String getDrawOverAppsPermissionStatus() {
        return Build.VERSION.SDK_INT < 23 ? PERMISSION_NOT_APPLICABLE :
                (PermissionUtils.canDrawOverlays(mContext)) ? PERMISSION_GRANTED : PERMISSION_NOT_GRANTED;
    }

    /**
     * "Yes" means limit-ad-tracking is on, that is, the user opted out. An I/O error or Google
     * Play services being unavailable or repairable is reported as "No". AdvertisingIdClient must
     * not be called on the main thread, which is why this runs inside LoadPermissionsTask.
     */
    private String getGAIDOptOutStatus() {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
            return (adInfo.isLimitAdTrackingEnabled()) ? PERMISSION_GRANTED : PERMISSION_NOT_GRANTED;
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException exception) {
            return PERMISSION_NOT_GRANTED;
        }
    }

    private String getIgnoreOptimizationStatus() {
        return Build.VERSION.SDK_INT < 23 ? PERMISSION_NOT_APPLICABLE :
                (PermissionUtils.isIgnoringBatteryOptimizations(mContext)) ? PERMISSION_GRANTED : PERMISSION_NOT_GRANTED;
    }

    private Map<String, String> getLatestPermissionStatus() {
        // Always holds the same eight keys, and each value is computed fresh on every call.
        Map<String, String> latestPermissionStatus = new HashMap<>();
        latestPermissionStatus.put("Product_Permission_StickyNotification", getStickyNotificationStatus());
        latestPermissionStatus.put("Product_Permission_ModifySystemSettings", getModifySystemSettingPermissionStatus());
        latestPermissionStatus.put("Product_Permission_DrawOverOtherApps", getDrawOverAppsPermissionStatus());
        latestPermissionStatus.put("Product_Permission_UsageAccess", getUsageAccessPermissionStatus(mContext));
        latestPermissionStatus.put("Product_Permission_IgnoreOptimizations", getIgnoreOptimizationStatus());
        latestPermissionStatus.put("Product_Permission_Accessibility", getAcessbilityPermissionStatus());
        latestPermissionStatus.put("Product_Permission_DeviceAdmin", getDeviceAdminStatus());
        latestPermissionStatus.put("Device_GAID_OptOutFlag", getGAIDOptOutStatus());

        return latestPermissionStatus;
    }

    private String getModifySystemSettingPermissionStatus() {
        return Build.VERSION.SDK_INT < 23 ? PERMISSION_NOT_APPLICABLE
                : (PermissionUtils.canWriteSettings(mContext)) ? PERMISSION_GRANTED : PERMISSION_NOT_GRANTED;
    }

    private String getStickyNotificationStatus() {

        if (Build.VERSION.SDK_INT < 26) {
            return PERMISSION_NOT_APPLICABLE;
        }
        return (NotificationChannelUtils.isChannelEnabled(mContext, "sticky")) ? PERMISSION_GRANTED : PERMISSION_NOT_GRANTED;
    }

    /**
     * The parameter hides the field of the same name; the caller passes that field.
     */
    private String getUsageAccessPermissionStatus(Context mContext) {
        return Build.VERSION.SDK_INT < 21 ? PERMISSION_NOT_APPLICABLE : (PermissionUtils.hasUsageAccess(mContext)) ? PERMISSION_GRANTED : PERMISSION_NOT_GRANTED;
    }

    @Override
    protected Map<String, String> prepareData() {
        Map<String, String> latestStatusPermissions;
        try {
            // get() blocks the calling thread until doInBackground returns. A RuntimeException
            // thrown by any check arrives as ExecutionException, and the whole result then becomes
            // an empty map.
            latestStatusPermissions = new LoadPermissionsTask().execute().get();
        } catch (InterruptedException | ExecutionException e) {
            latestStatusPermissions = new HashMap<>();
        }
        return latestStatusPermissions;
    }

    /**
     * Moves the checks, including the advertising ID lookup, off the calling thread.
     */
    private class LoadPermissionsTask extends AsyncTask<Void, Void, Map<String, String>> {

        @Override
        protected Map<String, String> doInBackground(Void... voids) {
            return loadPermissionMap();
        }

        protected Map<String, String> loadPermissionMap(Void... voids) {
            return getLatestPermissionStatus();
        }
    }
}
