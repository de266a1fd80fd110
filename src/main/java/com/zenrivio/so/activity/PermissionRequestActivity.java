/*
 * Sends the user to one of three system settings screens, chosen by the launching intent's action:
 * usage access, modify system settings, or draw over other apps. Each request starts the settings
 * screen for a result and registers an AppOps listener on the matching op. Three events bring the
 * flow back through relaunchWithExtra: the listener seeing the op allowed, the settings screen
 * returning with request code 115, 116 or 117, or the screen failing to start. The listener
 * registered last is kept in opChangedListener so onDestroy can stop watching if no change ever
 * arrived.
 */
package com.zenrivio.so.activity;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.zenrivio.analytics.PermissionAnalytics;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.utils.UsageAccessHint;
import com.zenrivio.resources.R;
import com.ixsarix.utils.QuaveVexIntents;

public class PermissionRequestActivity extends BaseActivity {

    /**
     * Read from the launching intent in handleIntent and compared, ignoring case, against three
     * QuaveVexIntents values.
     */
    private String action = null;
    /**
     * Comes from the "permissionFeature" extra; when it is null or empty, the overlay and usage
     * watchers skip the grant analytics.
     */
    private String featureName;
    /**
     * Set from each anonymous listener's instance initializer, so it always holds the listener
     * most recently registered by any watch method.
     */
    private AppOpsManager.OnOpChangedListener opChangedListener;

    /**
     * The listener stops watching on its first callback whatever the new mode is, so a change that
     * is not an allow ends the watch without a relaunch; the activity-result path still
     * relaunches.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void watchOverlayPermission(final Context context) {

        final AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context
                .APP_OPS_SERVICE);

        // Relaunch this activity once the permission has been granted
        appOpsManager.startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, context
                .getPackageName(), new AppOpsManager.OnOpChangedListener() {
            { opChangedListener = this; }

            @Override
            public void onOpChanged(String op, String packageName) {
                // onOpChanged reports only which op and package changed, not the new mode, so the
                // mode for this app's uid is read again here.
                int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                        android.os.Process.myUid(), context.getPackageName());
                appOpsManager.stopWatchingMode(this);
                if (mode == AppOpsManager.MODE_ALLOWED) {

                    if (!TextUtils.isEmpty(featureName)) {
                        PermissionAnalytics analytics = new PermissionAnalytics();
                        analytics.reportPermissionGranted(context, "Draw Over Apps", featureName);
                    }
                    relaunchWithExtra("");
                }
            }
        });
    }

    /**
     * Every caller passes an empty name, so the extra is a true boolean under the key "". If the
     * relaunch recreates this activity, the new intent has no action, and handleIntent sets
     * RESULT_OK and finishes.
     */
    private void relaunchWithExtra(String extraName) {
        Intent i = new Intent(getApplicationContext(), PermissionRequestActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra(extraName, true);
        startActivity(i);
    }

    /**
     * Follows the same pattern as the overlay watcher, but reports no analytics when the
     * permission is granted.
     */
    private void watchWriteSettings(final Context context) {
        final AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        appOpsManager.startWatchingMode(AppOpsManager.OPSTR_WRITE_SETTINGS, context.getPackageName()
                , new AppOpsManager.OnOpChangedListener() {
            { opChangedListener = this; }
            @Override
            public void onOpChanged(String op, String packageName) {

                int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                        context.getPackageName());
                appOpsManager.stopWatchingMode(this);

                if (mode == AppOpsManager.MODE_ALLOWED) {
                    relaunchWithExtra("");
                }
            }
        });
    }

    private void watchUsageStats(final Context context) {

        final AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context
                .APP_OPS_SERVICE);

        // Relaunch this activity once the permission has been granted
        appOpsManager.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, context
                .getPackageName(), new AppOpsManager.OnOpChangedListener() {
            { opChangedListener = this; }

            @Override
            public void onOpChanged(String op, String packageName) {
                int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(), context.getPackageName());
                appOpsManager.stopWatchingMode(this);
                if (mode == AppOpsManager.MODE_ALLOWED) {

                    if (!TextUtils.isEmpty(featureName)) {
                        PermissionAnalytics analytics = new PermissionAnalytics();
                        analytics.reportPermissionGranted(context, "App usage", featureName);
                    }

                    relaunchWithExtra("");
                }
            }
        });
    }

    /**
     * Runs once per creation from onCreate, and reads the action and feature name into fields that
     * the watchers use later.
     */
    private void handleIntent() {

        action = getIntent().getAction();
        featureName = getIntent().getStringExtra("permissionFeature");

        if (TextUtils.isEmpty(action)) {
            // The "" boolean extra marks a relaunch by this class, so only a launch that has
            // neither an action nor this extra is reported as a missing action.
            if (!getIntent().getBooleanExtra("", false)) {
                PermissionAnalytics.reportMissingAction(this);
            }
            setResult(RESULT_OK);
            finish();
        } else if (action.equalsIgnoreCase(QuaveVexIntents.APP_USAGE_PERMISSION_REQUEST_ACTIVITY
                .toString())) {
            requestUsageAccess();
        } else if (action.equalsIgnoreCase(QuaveVexIntents.MODIFY_SYSTEM_SETTINGS_PERMISSION_REQUEST
                .toString())) {
            requestWriteSettings();
        } else if (action.equalsIgnoreCase(QuaveVexIntents.DRAW_OVER_OTHER_APPS_REQUEST_ACTION
                .toString())) {
            requestOverlayPermission();
        }
    }

    /**
     * Unlike the other two requests, this one does not first check whether the permission is
     * already held, and its settings intent carries no package URI; request code 117 is routed by
     * onCustomActivityResult.
     */
    private void requestOverlayPermission() {
        boolean showToast = true;
        try {
            startActivityForResult((new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION)),
                    117);
            watchOverlayPermission(this);
        } catch (Exception ignore) {
            showToast = false;
            relaunchWithExtra("");
        }

        // Show a hint while the settings screen is open
        if (showToast) {
            ToastUtils.makeText(this, R.string.ws_missing_device_permission_draw_over_apps_tip, Toast.LENGTH_LONG)
                    .show();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void requestWriteSettings() {
        String packageName = getPackageName();

        // When the permission is already held, no settings screen is opened and the activity
        // relaunches at once.
        if (!PermissionUtils.canWriteSettings(this)) {
            boolean showToast = true;
            try {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The "package:" data narrows the settings screen to this app's own entry.
                intent.setData(Uri.parse("package:" + packageName));

                startActivityForResult(intent, 115);
                watchWriteSettings(this);
            } catch (Exception ignore) {
                // As in the other requests, a failure here relaunches at once.
                showToast = false;
                relaunchWithExtra("");
            }
            if (showToast) {
                ToastUtils.makeText(this, R.string.permission_toast_write_setting, Toast.LENGTH_LONG).show();
            }
        } else {
            relaunchWithExtra("");
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void requestUsageAccess() {
        // Uses the same flow as requestWriteSettings with request code 116, but the hint comes
        // from UsageAccessHint rather than a toast.
        if (!PermissionUtils.hasUsageAccess(this)) {
            boolean showToast = true;
            try {
                startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS),
                        116);
                watchUsageStats(this);
            } catch (Exception ignore) {
                showToast = false;
                relaunchWithExtra("");
            }
            if (showToast) {
                UsageAccessHint.show(this);
            }
        } else {
            relaunchWithExtra("");
        }
    }

    /**
     * Codes 115, 116 and 117 match the three settings requests. Returning from any of those
     * screens relaunches whatever the resultCode, so this path and a watcher can each start a
     * relaunch.
     */
    @Override
    protected void onCustomActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 116:
        case 115:
        case 117:
            relaunchWithExtra("");
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent();
    }

    @Override
    protected void onDestroy() {
        // Stops a watch that never fired, so the listener, which captures this activity as its
        // context, is not left registered after the activity is gone.
        if (opChangedListener != null) {
            ((AppOpsManager) getSystemService(Context.APP_OPS_SERVICE)).stopWatchingMode(opChangedListener);
        }
        super.onDestroy();
    }
}
