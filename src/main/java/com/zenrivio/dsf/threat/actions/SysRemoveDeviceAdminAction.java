/*
 * Variant of device admin removal that deactivates admins directly through
 * DevicePolicyManager.removeActiveAdmin instead of opening the Settings screen. It reuses the
 * parent's search over active admins and its postAction recheck, and replaces only the permission
 * gate and the per-component removal.
 */
package com.zenrivio.dsf.threat.actions;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import com.zenrivio.dsf.scan.core.Threat;

/**
 * Automatically remove device administrator privilege from infected
 * application.
 */
@TargetApi(8)
public class SysRemoveDeviceAdminAction extends RemoveDeviceAdminAction {
    private final static String DESC = "Sys Remove Device Admin";

    /**
     * Construction of SysRemoveDeviceAdminAction.
     *
     * @param context The given context.
     */
    public SysRemoveDeviceAdminAction(Context context) {
        super(context);
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    @Override
    protected boolean preAction(Threat threat) {
        // Requires BIND_DEVICE_ADMIN for this process in place of the parent's canStartActivity
        // check; the content type rule is the inherited APP-only list.
        if (PackageManager.PERMISSION_GRANTED == getContext().checkPermission(
                "android.permission.BIND_DEVICE_ADMIN", Process.myPid(),
                Process.myUid())) {
            return super.getSupportedContentTypes().contains(threat.getInfectedObjType());
        }

        return false;
    }

    @Override
    protected boolean removeDeviceAdmin(ComponentName admin) {
        boolean retVal = false;

        try {
            DevicePolicyManager devicePolicysm = (DevicePolicyManager) getContext()
                    .getSystemService(
                            Context.DEVICE_POLICY_SERVICE);
            // Only an exception from the service lookup or the removal call yields false.
            if (devicePolicysm != null)
                devicePolicysm.removeActiveAdmin(admin);
            retVal = true;
        } catch (Exception e) {
            retVal = false;
        }

        return retVal;
    }
}
