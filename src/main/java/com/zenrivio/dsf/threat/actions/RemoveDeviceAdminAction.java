/*
 * Deals with an infected app that holds device administrator rights. It finds every active admin
 * component in the threat's package and asks the system Settings screen to deactivate each one.
 * doAction drives the removal through the overridable removeDeviceAdmin. postAction rechecks the
 * active admin list and reports failure while any admin of the package is still active. preAction
 * requires canStartActivity() and an APP content type.
 */
package com.zenrivio.dsf.threat.actions;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.Action;

import java.util.ArrayList;
import java.util.List;

/**
 * Remove device administrator privilege from infected application.
 */
@TargetApi(8)
public class RemoveDeviceAdminAction extends Action {
    private final static String DESC = "Remove Device Admin";
    private List<String> mSupportedContentTypes = null;

    /**
     * Construction of RemoveDeviceAdminAction.
     *
     * @param context The given context.
     */
    public RemoveDeviceAdminAction(Context context) {
        super(context);
    }

    @Override
    @SuppressLint("InlinedApi")
    protected boolean doAction(Threat threat) {
        boolean retVal = true;

        // Device policy APIs exist only from API level 8, so on older releases there is nothing to
        // remove and the action reports success.
        if (Build.VERSION.SDK_INT < 8)
            return retVal;

        String pkgName = threat.getInfectedObjID();

        try {
            DevicePolicyManager devicePolicysm = (DevicePolicyManager) getContext()
                    .getSystemService(
                            Context.DEVICE_POLICY_SERVICE);
            // getActiveAdmins can return null when no admin is active; that case skips the loop
            // and the method returns true.
            List<ComponentName> deviceAdmins = devicePolicysm.getActiveAdmins();

            if (deviceAdmins != null) {
                // Every matching component is attempted even after one fails, so an app with two
                // admin receivers gets two removal requests, and a single failure makes the whole
                // result false.
                for (ComponentName admin : deviceAdmins) {
                    if (pkgName.equals(admin.getPackageName())) {
                        if (!removeDeviceAdmin(admin)) {
                            retVal = false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as an unavailable policy service, marks the action as failed.
            retVal = false;
        }

        return retVal;
    }

    @Override
    public String getActionType() {
        return "remove da";
    }

    @Override
    public String getDependedActionType(Threat threat) {
        return null;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    @Override
    public List<String> getSupportedContentTypes() {
        // Built lazily on the first call and then reused, so the same list instance is returned
        // every time.
        if (null == mSupportedContentTypes) {
            mSupportedContentTypes = new ArrayList<String>(1);
            mSupportedContentTypes.add(ContentType.APP.getTypeString());
        }
        return mSupportedContentTypes;
    }

    @Override
    public boolean isDestructive() {
        return false;
    }

    @Override
    @SuppressLint("InlinedApi")
    protected boolean postAction(Threat threat) {
        if (Build.VERSION.SDK_INT < 8)
            return true;

        String pkgName = threat.getInfectedObjID();
        List<ComponentName> deviceAdmins = null;

        try {
            DevicePolicyManager devicePolicySM = (DevicePolicyManager) getContext()
                    .getSystemService(
                            Context.DEVICE_POLICY_SERVICE);
            deviceAdmins = devicePolicySM.getActiveAdmins();
            if (deviceAdmins == null)
                return true;

            // Success here means no admin of the package is still active; one still-active
            // component makes postAction return false.
            for (ComponentName admin : deviceAdmins) {
                if (pkgName.equals(admin.getPackageName())) {
                    if (devicePolicySM.isAdminActive(admin))
                        return false;
                }
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    @Override
    protected boolean preAction(Threat threat) {
        // Both conditions must hold; the content type check uses this class's list, so only APP
        // threats pass.
        return canStartActivity()
                && getSupportedContentTypes().contains(
                threat.getInfectedObjType());
    }

    @SuppressLint("InlinedApi")
    protected boolean removeDeviceAdmin(ComponentName admin) {
        boolean retVal = false;

        try {
            Intent intent = new Intent();
            // Targets the Settings app's DeviceAdminAdd activity by explicit class name and passes
            // the admin component as EXTRA_DEVICE_ADMIN; the result is whatever
            // startActivityForResult returns, and any exception while building or starting the
            // intent yields false. Subclasses can replace this method to remove admins without
            // that screen.
            intent.setClassName("com.android.settings",
                    "com.android.settings.DeviceAdminAdd");
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin);
            retVal = startActivityForResult(intent);
        } catch (Exception e) {
            retVal = false;
        }

        return retVal;
    }
}
