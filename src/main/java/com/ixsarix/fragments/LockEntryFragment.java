/*
 * Sets up the "lock device" feature entry: confirming its dialog locks the phone through
 * CommandWrapper. takeAction shows the confirm dialog only when the feature is enabled and
 * TopAppMonitor is supported; otherwise it opens an accessibility guide or the disabled action.
 * Missing permissions go through a permission-guide activity started with request code 123, and
 * onActivityResult calls requestPermission only after that guide returns OK. A description line
 * shows permission or policy problems. It is refreshed on resume, when the enabled state changes,
 * and through a policy listener registered in onCreate and removed in onDestroy.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.intel.android.debug.Tracer;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.monitor.AppMonitorPolicy;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.utils.PermissionUtil;
import com.ixsarix.commands.CommandWrapper;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringUtils2;

public class LockEntryFragment extends FeatureFragment {
    /**
     * Found in onCreateView and null before that, which is why setDescriptionText checks it before
     * any use.
     */
    private TextView descriptionView;
    /**
     * Set in onInitializeAttributes; getPermissions, updatePolicyMessage and
     * showAccessibilityGuide all depend on that having run first.
     */
    private Context appContext;

    /**
     * The "steps" text has the short app name filled in, and "base-activity" carries an intent for
     * the lock action, alongside the fixed icon, title and description.
     */
    private void showAccessibilityGuide(){
        Intent asIntent = InternalIntent.get(appContext, "mcafee.intent.action.accessibility_guide");
        asIntent.putExtra("icon", R.drawable.accessibility_icon_applock);
        asIntent.putExtra("title", appContext.getString(R.string.lockdevice_as_guide_title));
        asIntent.putExtra("desc", appContext.getString(R.string.lockdevice_as_guide_description));
        String pname = appContext.getString(R.string.app_short_name);
        asIntent.putExtra("steps",
                StringUtils2.formatPlaceholders(appContext.getString(R.string.steps_enable_accessibility), new String[]{pname}));
        asIntent.putExtra("product-name", pname);
        asIntent.putExtra("initiate-feature", "Device Lock");
        asIntent.putExtra("base-activity", new Intent("mcafee.intent.action.main.lock"));
        asIntent.putExtra("accessibility:self_launch", true);

        startActivity(asIntent);
    }
    /**
     * Sends a "screen" event only when reporting is available; each time dialog 1 is prepared, one
     * event goes out.
     */
    private void reportFindDeviceLockScreen(final Context context) {
        ReportManager reportManager = new ReportManagerDelegate(context);
        if (reportManager.isAvailable()) {
            Report event = ReportBuilder.build("screen");
            event.putField("screen", "Find Device - Lock");
            event.putField("feature", "Security");
            event.putField("userInitiated", "true");
            reportManager.report(event);

            Tracer.debug("REPORT", "reportScreenFindDeviceLock");
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (1 == id) {
        	final Activity activity = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.ws_lock_device_confirm_title);
            builder.setMessage(R.string.ws_lock_device_confirm_subtitle);
            builder.setBtnPaneOrientation(LinearLayout.HORIZONTAL);
            builder.setPositiveButton(R.string.ws_lock, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int whichButton) {
                	// Locks using the application context, so the call does not depend on the
                	// dialog's activity, then closes the dialog.
                	CommandWrapper.lockPhone(activity.getApplicationContext(), true);
                    dismissDialog(1);
                }
            });
            builder.setNegativeButton(R.string.ws_cancel, 1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    dismissDialog(1);
                }
            });
            dialog = builder.create();
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        // The custom layout must contain R.id.description, which onCreateView looks up.
        mAttrLayout = R.layout.entry_fragment_custom;
        mAttrFeature = context.getString(R.string.feature_lock);
        mAttrIcon = R.drawable.ws_lock;
        mAttrDisabledIcon = R.drawable.ws_lock_disabled;
        mAttrTitle = context.getText(R.string.ws_lock_entry_title);
        mNeedDrawOverApps = true;
        mConfigFeaturePermission = true;
        appContext = context.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        descriptionView = (TextView) view.findViewById(R.id.description);
        return view;
    }

    /**
     * Returns false when nothing is missing, so the caller asks for permissions directly;
     * otherwise it opens the guide and returns true. Size counts the ungranted permissions plus
     * one for each settings page needed. Example: CALL_PHONE ungranted and overlay needed gives 1
     * + 1 = 2, so the plural description is used; CALL_PHONE alone gives 1 and the singular one.
     */
    private boolean showPermissionGuide(final Activity activity, final String[] permissions) {
        boolean openSystemSettingsPage = shouldOpenSystemSettings(activity);
        boolean openDrawOverlayPage = shouldOpenDrawOverlays(activity);
        if (!openSystemSettingsPage && !openDrawOverlayPage && (permissions == null || permissions.length == 0)) {
            return false;
        }

        int size = permissions == null ? 0 : permissions.length;
        if (openSystemSettingsPage) ++size;
        if (openDrawOverlayPage) ++size;

        Bundle args = new Bundle();
        args.putString("title", getString(R.string.ws_lock_device_permission_title));
        if (size > 1) args.putString("description", getString(R.string.ws_lock_device_permission_desc));
        else args.putString("description", getString(R.string.ws_lock_device_permission_desc_one));
        // Permissions may be null here when only a settings page is needed; the array is stored as
        // passed.
        args.putStringArray("permissions", permissions);
        args.putBoolean("draw_over_other_apps", openDrawOverlayPage);
        args.putBoolean("modify_system_settings", openSystemSettingsPage);
        args.putString("Trigger", "Lock device");
        Intent pgIntent = new Intent("mcafee.intent.action.permission_guide");
        pgIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pgIntent.putExtras(args);
        // Request code 123 must match the check in onActivityResult, or the follow-up permission
        // request is never made.
        startActivityForResult(pgIntent, 123);
        return true;
    }

    @Override
    public String[] getPermissions() {
        // Asks for CALL_PHONE only on devices with telephony; on other devices it falls back to
        // whatever the base class requests.
        return CommonPhoneUtils.isTelephonySupported(appContext.getApplicationContext()) ? new String[]{android.Manifest.permission.CALL_PHONE} : super.getPermissions();
    }

    @Override
    protected void onRequestPermission() {
        final String[] permissions = getPermissions();
        final FragmentActivity activity = getActivity();
        if (activity != null) {           
            // Only ungranted permissions go to the guide, so granted ones are never listed again.
            final String[] ungranted = PermissionUtil.getUngrantedPermissions(activity, permissions);
            if (showPermissionGuide(activity, ungranted)) return;
            // Reached only when the guide was not shown, that is, when nothing at all was missing.
            requestPermission();
        }
    }


    @Override
    protected void onEnabledChanged(boolean isEnabled) {
        super.onEnabledChanged(isEnabled);
        // Enabling or disabling changes whether any message applies, so the description is
        // recomputed right away.
        updatePolicyMessage(AppMonitorPolicy.getInstance(getActivity()).getCurrentPolicy());
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (1 == id) {
            reportFindDeviceLockScreen(getActivity());
        }
    }

    @Override
    public boolean takeAction() {
        if (isFeatureEnable()) {
            if (TopAppMonitor.getInstance(getActivity()).isSupported()) {
                showDialog(1);
            } else {
                showAccessibilityGuide();
            }
        } else {
            this.startActivity(mAttrDisabledAction);
        }

        return true;
    }

    /**
     * Kept in a field so the same instance registered in onCreate can be unregistered in
     * onDestroy.
     */
    private TopAppMonitor.OnMonitorPolicyChangedListener policyListener = new TopAppMonitor.OnMonitorPolicyChangedListener() {
        @Override
        public void onMonitorPolicyChanged(AppMonitorPolicy.MonitorPolicy policy) {
            updatePolicyMessage(policy);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TopAppMonitor.getInstance(getActivity()).registerPolicyListener(policyListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TopAppMonitor.getInstance(getActivity()).unregisterPolicyListener(policyListener);
        policyListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        updatePolicyMessage(AppMonitorPolicy.getInstance(getActivity()).getCurrentPolicy());
    }

    /**
     * Order matters: a disabled feature shows nothing, and a missing permission or settings page
     * wins over an unavailable policy. Example: enabled, everything granted and POLICY_UNAVAILABLE
     * gives the "enable access" text; enabled with all granted and any other policy gives an empty
     * string, which hides the view.
     */
    private void updatePolicyMessage(AppMonitorPolicy.MonitorPolicy p) {
        String msg = "";
        if (isFeatureEnable()) {
            if (!PermissionUtil.hasSelfPermission(getActivity(), this)
                    || shouldOpenSystemSettings(appContext)
                    || shouldOpenDrawOverlays(appContext)) {
                msg = getString(R.string.missing_permission);
            } else if (AppMonitorPolicy.MonitorPolicy.POLICY_UNAVAILABLE.equals(p)) {
                msg = getString(R.string.enable_access_to_this_feature);
            }
        }
        setDescriptionText(msg);
    }

    private void setDescriptionText(CharSequence text) {
        if (null != descriptionView) {
            // Null or empty text hides the line instead of leaving a blank gap.
            if (text == null || TextUtils.isEmpty(text))
                descriptionView.setVisibility(View.GONE);
            else {
                descriptionView.setText(text);
                descriptionView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Acts only on the guide's own request code with RESULT_OK; any exception from
        // requestPermission is logged at debug level and swallowed, so the fragment keeps running.
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            try {
                requestPermission();
            } catch (Exception e) {
                Tracer.debug("LockEntryFragment", "request permission failed", e);
            }
        }
    }

    @Override
    public String getTrigger() {
        // Same value as the "Trigger" extra passed to the permission guide.
        return "Lock device";
    }
}
