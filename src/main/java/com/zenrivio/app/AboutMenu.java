/*
 * Menu entry that, when chosen, records a report event and shows an About dialog built from string
 * and boolean resources plus the installed version name. takeAction triggers the report and asks
 * the fragment base to show dialog 1, which leads to onCreateDialog. The builder is filled only
 * once and cached in a field. The message is therefore computed on the first request and reused,
 * while each call still creates a fresh dialog from the builder. The show_full_version boolean
 * chooses between a template with four values and a simplified one that also adds the build
 * version.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.KeyEvent;

import com.intel.android.log.Logger;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.report.Report;
import com.zenrivio.resources.R;
import com.ixsarix.utils.StringUtils2;

/**
 * Menu Extension
 * Responds to showing AboutMessage
 */
public class AboutMenu extends MenuFragment {

    private static final String TAG = "AboutMenu";
    
    /**
     * Null until the first onCreateDialog call, and from then on the configured builder that every
     * later dialog is created from.
     */
    private AlertDialog.Builder mAboutDialogBuilder = null;

    private String getBuildVersion() {
        final String buildversion = getText(R.string.build_version).toString();
        return buildversion;
    }

    /**
     * Returns the versionName of this app's own package. If the package manager cannot find the
     * package, the failure is only logged and an empty string is returned.
     */
    private String getVersionInOS() {
        String ver = "";
        try {
            final Activity activity = getActivity();
            final String pkgname = activity.getPackageName();
            final PackageManager manager = activity.getPackageManager();
            final PackageInfo info = manager.getPackageInfo(pkgname, 0);
            ver = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn(TAG, "getVersion()", e);
        }
        return ver;

    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        if (null == mAboutDialogBuilder) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            mAboutDialogBuilder = builder;
            mAboutDialogBuilder.setTitle(R.string.menu_about);
            Resources resources = getActivity().getResources();
            boolean showFullVersion = resources.getBoolean(R.bool.show_full_version);
            String service_url = getString(R.string.about_feedback_url);
            String tempStr = getString(R.string.service_url);
            // The feedback URL template has its placeholders filled with the service URL before it
            // is passed into the message.
            service_url = StringUtils2.formatPlaceholders(service_url, new String[]{tempStr});
            String legal_url = getString(R.string.legal_url);
            String company_name = getString(R.string.company_name);
            if (showFullVersion) {
             String msg = getString(R.string.about_msg,
                        getString(R.string.app_short_name),
                        getVersionInOS(), service_url, legal_url);
                // After the positional arguments are applied, the company name fills the remaining
                // placeholders of the message.
                msg = StringUtils2.formatPlaceholders(msg, new String[]{company_name});
                mAboutDialogBuilder.setMessage(msg);
            } else {
                String msg = getString(R.string.about_msg_simplified_version,
                        getString(R.string.app_short_name),
                        getVersionInOS(), service_url, legal_url, getBuildVersion());
                msg = StringUtils2.formatPlaceholders(msg, new String[]{company_name});
                mAboutDialogBuilder.setMessage(msg);
            }
            mAboutDialogBuilder.setCancelable(true);
            mAboutDialogBuilder.setNeutralButton(R.string.ok_string,
 1, DISMISS_ON_CLICK);
        }
        AlertDialog.Builder builder = mAboutDialogBuilder;
        Dialog dialog = builder.create();
        // The key listener is attached to each newly created dialog, not to the cached builder.
        dialog.setOnKeyListener(DISABLE_SEARCH_KEY);
        return dialog;
    }

    @Override
    protected boolean onPrepareReport(final Report report) {
        report.putField("event", "application_header_context_menu");
        report.putField("feature", "General");
        report.putField("category", "Application");
        report.putField("action", "Header - Context Menu");
        report.putField("interactive", "true");
        report.putField("userInitiated", "true");
        report.putField("label", "About");
        return true;
    }

    @Override
    public boolean takeAction() {
        checkReportEvent();
        // The report check runs before the dialog is shown, and showDialog's result is returned
        // unchanged.
        return showDialog(1);
    }

    private static final DialogInterface.OnKeyListener DISABLE_SEARCH_KEY =
        new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returns true only for the search key, which consumes it so the dialog ignores
                // it. Every other key falls through to normal handling.
                return KeyEvent.KEYCODE_SEARCH == keyCode;
            }
        };

    private static final DialogInterface.OnClickListener DISMISS_ON_CLICK =
        new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
}
