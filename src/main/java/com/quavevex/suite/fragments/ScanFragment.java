/*
 * Provides the base for fragments that start scans. It resolves the intent action and an optional
 * sub-action, checks license and settings state to decide whether a scan may run, and offers a
 * dialog for a scan that is already running. During attribute initialisation the action already
 * held, for example from inflation attributes, is kept; otherwise the app's default intent
 * supplies it. Every feature check creates a new LicenseRegistrar, and canStartScan combines three
 * of them. Further helpers test whether there are user apps or configured content to scan.
 */
package com.quavevex.suite.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;

import com.zenrivio.app.AlertDialog;
import com.zenrivio.fragment.toolkit.ActionFragment;
import com.zenrivio.fragment.toolkit.ActionHelper;
import com.zenrivio.license.LicenseRegistrar;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.wsstorage.StateManager;

/**
 * Base class for fragments that start scans.
 */
public abstract class ScanFragment extends ActionFragment {
    private static String TAG = ScanFragment.class.getSimpleName();
    protected String subAction = null;
    protected String action = null;
    private ActionHelper actionHelper;


    /**
     * Convenience for returning a {@link Dialog} to show to the user
     * when a system scan is running.
     *
     * @return The newly created {@link Dialog}. The dialog will be cancelable.
     */
    public Dialog createRunningDialog() {
        // The only button is OK, whose listener just dismisses; because the dialog is cancelable,
        // the back key also closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                };
        builder.setMessage(getActivity().getString(R.string.quick_scan_running_desc));
        builder.setPositiveButton(R.string.ok_string, 0, listener);
        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        return dialog;
    }

    public ActionHelper getOrCreateActionHelper() {
        // Created lazily, so onInitializeAttributes and subclasses share one instance.
        if (actionHelper == null) {
            actionHelper = new ActionHelper();
        }
        return actionHelper;
    }

    /**
     * Convenience for determining if a given VSM scan can be run
     *
     * @return <code>true</code> if you can scan, <code>false</code> otherwise
     */
    public boolean canStartScan() {
        // A scan is allowed only when neither the vsm nor the aa feature is license-disabled and
        // isWpEnabled returns false.
        return (!isVsmFeatureOff(getContext()) && !isAaFeatureOff(getContext()) && !isWpEnabled(getContext()));
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        action = resolveAction(context);
        actionHelper = getOrCreateActionHelper();

    }

    @Override
    public void onInflate2(Context context, AttributeSet attrs, final Bundle args) {
        super.onInflate2(context, attrs, args);

        TypedArray array = android.content.wrapper.TypedArrayWrapper.wrap(context.obtainStyledAttributes(attrs,
                R.styleable.FeatureFragment));
        final int N = array.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = array.getIndex(i);
            // 1: action, 2: sub action
            switch (attr) {
                case 1:
                    action = array.getString(attr);
                    break;
                case 2:
                    subAction = array.getString(attr);
                    break;
            }
        }
        // A TypedArray must be recycled after use, and no values may be read from it afterwards.
        array.recycle();
    }

    /**
     * Apps a scan would look at: installed apps that are not system apps, other than this one.
     */
    protected boolean hasAppsToScan(Context context) {
        // Returns true at the first non-system app other than this one, so an empty or system-only
        // list gives false.
        for (ApplicationInfo app : context.getPackageManager().getInstalledApplications(0)) {
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && !app.packageName.equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The manual scan's settings scan messages or files.
     */
    protected boolean hasContentToScan(Context context) {
        VsmConfig.ScanConfig config = VsmConfig.getInstance(context).getManualScanConfig();
        // A null config means there is nothing to scan. Otherwise, messages enabled or a file
        // index other than -1 and 0 counts as content: index 2 with messages off gives true, and
        // index 0 with messages off gives false.
        return config != null && (config.mScanMsg || (config.mScanFileIndex != -1 && config.mScanFileIndex != 0));
    }

    protected String resolveAction(Context context) {
        // An action that is already set wins over the app's default intent.
        String action = this.action;
        if (action == null) {
            action = com.ixsarix.utils.IntentUtils.getDefaultIntent(context).getAction();
        }
        return action;
    }

    /**
     * Method to determine if the virus scan feature is enabled or not.
     */
    public boolean isVsmEnabled(Context context) {
        LicenseRegistrar lr = new LicenseRegistrar(context);
        return lr.isFeatureEnabled("vsm");
    }

    public boolean isAaFeatureEnabled(Context context) {
        String featureId = context.getResources().getString(R.string.feature_aa);
        LicenseRegistrar lr = new LicenseRegistrar(context);
        return lr.isFeatureEnabled(featureId);
    }

    public boolean isVsmFeatureOff(Context context) {
        LicenseRegistrar lr = new LicenseRegistrar(context);
        return lr.isFeatureDisabled("vsm");
    }

    public boolean isAaFeatureOff(Context context) {
        String featureId = context.getResources().getString(R.string.feature_aa);
        LicenseRegistrar lr = new LicenseRegistrar(getActivity());
        return lr.isFeatureDisabled(featureId);
    }

    public boolean isWpEnabled(Context context) {
        LicenseRegistrar lr = new LicenseRegistrar(context);
        // True only when the license reports wp as disabled and the wp setting is on in
        // StateManager.
        return (lr.isFeatureDisabled("wp") && StateManager.getInstance(getContext()).isWpSettingEnabled());
    }

}
