/*
 * Reports whether six runtime permissions (camera, contacts, fine location, phone state, SMS and
 * external storage read) are granted, as "Yes" or "No". When the runtime permission model is not
 * in effect, all six are reported as "Not applicable". The map is built synchronously each time
 * prepareData is called.
 */
package com.zenrivio.analytics;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import com.elmetor.analytics.enrichment.datasets.DataSet;
import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.zenrivio.utils.PermissionUtils;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsPermissionStandardDataSet extends DataSet {
    private final String NOT_APPLICABLE = "Not applicable";
    private final String PERMISSION_NOT_GRANTED = "No";
    private final String PERMISSION_GRANTED = "Yes";
    private Context mContext;

    public AnalyticsPermissionStandardDataSet(Context context, IConfiguration configuration) {
        super(context, configuration);
        this.mContext = context;
    }

    private Map<String, String> getLatestPermissionStatus() {
        // Each key maps to one manifest permission: location is checked with fine location only,
        // and storage with read access only.
        Map<String, String> latestPermissionStatus = new HashMap<>();
        latestPermissionStatus.put("Product_Permission_Camera", getPermissionStatus(mContext, Manifest.permission.CAMERA));
        latestPermissionStatus.put("Product_Permission_Contacts", getPermissionStatus(mContext, Manifest.permission.READ_CONTACTS));
        latestPermissionStatus.put("Product_Permission_Location", getPermissionStatus(mContext, Manifest.permission.ACCESS_FINE_LOCATION));
        latestPermissionStatus.put("Product_Permission_Phone", getPermissionStatus(mContext, Manifest.permission.READ_PHONE_STATE));
        latestPermissionStatus.put("Product_Permission_SMS", getPermissionStatus(mContext, Manifest.permission.READ_SMS));
        latestPermissionStatus.put("Product_Permission_Storage", getPermissionStatus(mContext, Manifest.permission.READ_EXTERNAL_STORAGE));

        return latestPermissionStatus;
    }

    private String getPermissionStatus(Context context, String permissionName) {
        // Checks the permission for this app's own process and uid. When the runtime permission
        // model is off, the result is "Not applicable" and no check is made; otherwise any result
        // other than PERMISSION_GRANTED gives "No".
        String permission_status = PermissionUtils.isRuntimePermissionModel() ? (context.checkPermission(permissionName, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED)
                ? PERMISSION_NOT_GRANTED : PERMISSION_GRANTED : NOT_APPLICABLE;
        return permission_status;
    }

    @Override
    protected Map<String, String> prepareData() {
        Map<String, String> latestStatusPermissions = getLatestPermissionStatus();
        return latestStatusPermissions;
    }

}
