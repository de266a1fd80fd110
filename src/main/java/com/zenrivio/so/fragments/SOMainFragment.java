/*
 * Hosts the performance sub-pane and, while permissions or system-settings write access are still
 * needed, walks the user through granting them. onActivityCreated checks needShowTutorial and
 * launches a permission-guide activity with request code 10007. onActivityResult routes that code
 * to onRequestPermissionTutorialResult, which on RESULT_OK reports the ungranted permissions, asks
 * BaseActivity to request them, and moves on to the write-settings screen from the request
 * callback. mContext, the application context captured in onCreate, feeds the event reports along
 * the way.
 */
package com.zenrivio.so.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.intel.android.debug.Tracer;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.utils.PermissionUtil;

/**
 * Performance sub-pane fragment.
 */
public class SOMainFragment extends SubPaneFragment {
    public static final String TAG = "SOMainFragment";
    private Context mContext = null;

    /**
     * True when the inherited check returns at least one permission or when writing system
     * settings is needed. A null or empty array on its own gives false.
     */
    private boolean needShowTutorial() {
        String[] permissions = getPermissions2Check();
        return (permissions != null && permissions.length > 0)
                || needWriteSystemSettings();
    }

    /**
     * Any result other than RESULT_OK ends the flow without a permission request. The cast assumes
     * the host is a BaseActivity, and a failure here is caught and logged by onActivityResult.
     */
    private void onRequestPermissionTutorialResult(int resultCode) {
        if (resultCode == Activity.RESULT_OK) {
            Activity activity = getActivity();
            PermissionUtil.sendEventReport(mContext, "Storage Cleanup",
                    PermissionUtil.getUngrantedPermissions(mContext,
                            getPermissions2Check()), null);
            ((BaseActivity) activity).requestPermissions(
                    getPermissions2Check(), new BaseActivity.PermissionResult() {
                        @Override
                        public void onRequestPermissionsResult(
                                String[] permissions, boolean[] permGranted,
                                String[] deniedPermissions, boolean[] grantResult) {
                            // Runs once the runtime request completes, whether or not anything was
                            // granted, so the settings step follows in both cases.
                            PermissionUtil.sendEventReport(mContext,
                                    "Storage Cleanup", deniedPermissions,
                                    grantResult);
                            // guide user to change system settings
                            requestModifySystemSettingPermission();
                        }
                    });
        }
    }

    private void requestModifySystemSettingPermission() {
        // getActivity is dereferenced before the check, so this must run while the fragment is
        // attached.
        String packageName = getActivity().getPackageName();
        if (needWriteSystemSettings()) {
            boolean ok = true;
            try {
                Intent writeSettingsIntent = new Intent();
                writeSettingsIntent
                        .setAction("android.settings.action.MANAGE_WRITE_SETTINGS");
                // The package URI makes the system screen open on this app's own write-settings
                // toggle.
                writeSettingsIntent.setData(Uri.parse("package:"
                        + packageName));
                startActivity(writeSettingsIntent);
            } catch (Exception e) {
                ok = false;
            }

            // The toast explaining the settings change appears only when the settings activity was
            // started without an exception.
            if (ok) {
                ToastUtils.makeText(getActivity(),
                        R.string.permission_toast_write_setting,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected String[] getFeatures() {
        Activity activity = getActivity();
        // Returns an empty array while detached, because the feature strings need an activity to
        // resolve.
        if (activity == null) {
            return new String[] {};
        }
        return new String[] { activity.getString(R.string.feature_bo),
                activity.getString(R.string.feature_mc),
                activity.getString(R.string.feature_sc),
                activity.getString(R.string.feature_dm) };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (needShowTutorial()) {
            showTutorial(getPermissions2Check(), needWriteSystemSettings());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the request code passed by showTutorial is handled. Exceptions from the permission
        // flow are logged instead of propagating.
        if (requestCode == 10007) {
            try {
                onRequestPermissionTutorialResult(resultCode);
            } catch (Exception e) {
                Tracer.d(TAG, "error", e);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            // mContext stays null when no activity is attached at creation.
            mContext = getActivity().getApplicationContext();
        }
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);

        mAttrLayout = R.layout.so_main;

        mAttrFeature = context.getString(R.string.feature_so);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        if(getActivity() != null) {
            // Logs a screen view for the performance main screen each time the view is created.
            ReportBuilder.reportScreen(getActivity().getApplicationContext(),
                    "Performance - Main Screen", "Performance", null, true,
                    null);
        }
    }

    public void showTutorial(String[] permissions, boolean writeSystemName) {
        // Nothing is launched when permissions is null and no settings access is needed.
        if (writeSystemName || permissions != null) {
            // count is the number of items to grant, with settings access counting as one. For
            // example, two permissions plus settings access give 3 and pick the combined title,
            // while settings access alone gives 1 and picks the battery strings.
            int count = permissions != null ? permissions.length : 0;
            if (writeSystemName) {
                count += 1;
            }
            Bundle bundle = new Bundle();
            if (count > 1) {
                bundle.putString("title",
                        getString(R.string.permission_tutorial_title_ba));
                bundle.putString(
                        "description",
                        getString(R.string.permission_tutorial_description_optimize));
            } else if (writeSystemName) {
                bundle.putString("title",
                        getString(R.string.permission_tutorial_title_battery));
                bundle.putString(
                        "description",
                        getString(R.string.permission_tutorial_description_battery_one));
            } else {
                // Reached with exactly one permission and no settings access, or with an empty
                // array and no settings access.
                bundle.putString("title",
                        getString(R.string.permission_tutorial_title_optimize));
                bundle.putString(
                        "description",
                        getString(R.string.permission_tutorial_description_ba_one));
            }

            bundle.putStringArray("permissions", permissions);
            bundle.putBoolean("modify_system_settings", writeSystemName);
            bundle.putString("Trigger", "Optimize");
            Intent intent = new Intent(
                    "mcafee.intent.action.permission_guide");
            // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing instance of the
            // guide in the task instead of stacking on top of them.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtras(bundle);
            // The result comes back through onActivityResult with this same request code.
            startActivityForResult(intent, 10007);
        }
    }
}
