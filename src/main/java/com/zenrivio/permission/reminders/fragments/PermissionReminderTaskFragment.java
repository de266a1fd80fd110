package com.zenrivio.permission.reminders.fragments;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.zenrivio.app.InternalIntent;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.monitor.AppMonitorPolicy;
import com.zenrivio.monitor.MonitorPermission;
import com.zenrivio.notificationtray.NotificationChannelHelper;
import com.zenrivio.utils.PermissionUtil;

/**
 * Checks the permissions needed on each Android version and starts the onboarding activity if needed.
 *
 */
public class PermissionReminderTaskFragment extends TaskFragment {

    /**
     * Callback from within the fragment when onActivityResult has been called for the fragment.
     *
     * @param requestCode passed in requestCode from onActivityResult() super method.
     * @param resultCode passed in resultCode from onActivityResult() super method.
     * @param data passed in data from onActivityResult() super method.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1051 is the request code passed with the onboarding intent below. Any result from that
        // screen ends the task, whatever the resultCode.
        if (requestCode == 1051) {
            finish();
        }
    }

    /**
     * Common entry point used to check the permissions state: the task's run.
     */
    @Override
    public void execute() {
        // Starts true, so monitor permission can only block finishing while the app monitor needs
        // the accessibility policy.
        boolean bMonitorEnabled = true;
        /** check Monitor Permissions only if the app monitor needs the accessibility policy
         */
        if (AppMonitorPolicy.getInstance(getContext()).needAccessibilityPolicy()) {
            bMonitorEnabled = MonitorPermission.getInstance(getContext()).isGranted();
        }

        boolean bPermissionEnabled = PermissionUtil.hasRuntimePermissions(getActivity());

        // Checks that do not exist on the running SDK default to true, so they never force
        // onboarding there.
        boolean bOverlayPermissionEnabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bOverlayPermissionEnabled = Settings.canDrawOverlays(getActivity());
        }

        boolean bDND = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            bDND = NotificationChannelHelper.isChannelEnabled(getActivity(), "sticky");
        }

        boolean bLocPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            bLocPermission = PermissionUtil.hasSelfPermission(getActivity(), new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
        }

        if (bMonitorEnabled && bPermissionEnabled && bOverlayPermissionEnabled && bDND && bLocPermission) {
            finish();
        }

        // API 26 and up needs all five checks. API 22–25 ignores the sticky channel and location.
        // API 21 looks only at runtime permissions. Below 21 the task always finishes.
        if (Build.VERSION.SDK_INT >= 26) {
            if (bMonitorEnabled && bPermissionEnabled && bOverlayPermissionEnabled && bDND && bLocPermission) {
                finish();
            } else {
                // CLEAR_TOP brings an existing onboarding activity forward instead of stacking a
                // new one. Its result comes back through onActivityResult with 1051.
                startActivityForResult(InternalIntent.get(getActivity(), "mcafee.intent.action.onboarding_permissions").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 1051);
            }
        } else if (Build.VERSION.SDK_INT >= 22) {
            if (bMonitorEnabled && bPermissionEnabled && bOverlayPermissionEnabled) {
                finish();
            } else {
                startActivityForResult(InternalIntent.get(getActivity(), "mcafee.intent.action.onboarding_permissions").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 1051);
            }
        } else if (Build.VERSION.SDK_INT == 21) {
            if (!bPermissionEnabled) {
                startActivityForResult(InternalIntent.get(getActivity(), "mcafee.intent.action.onboarding_permissions").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 1051);
            } else {
                finish();
            }
        } else {
            finish();
        }
    }
}
