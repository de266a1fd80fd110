/*
 * Screen fragment for scheduled scan settings. Preference edits go to a
 * ScheduleScanSettingsFragmentHelper created in onCreate. While the fragment is resumed it
 * observes VsmConfig, so changes to the scan schedule items refresh the preferences on the UI
 * thread. It also builds the confirmation shown before scheduled scan is switched off, passing the
 * choice to the helper and sending a usage report when the user turns it off.
 */
package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;

import com.zenrivio.app.AlertDialog;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.config.VsmConfig;

public class ScheduledScanSettingsFragment extends SettingsBaseFragment
    implements Preference.OnPreferenceChangeListener, VsmConfig.ConfigChangeObserver {
    /**
     * Typed as SettingsHelper but always created as ScheduleScanSettingsFragmentHelper in
     * onCreate, which the casts below depend on.
     */
    private SettingsHelper mScheduleScanSettingsHelper;
    /**
     * Set in onCreate; onPause, onResume and onDestroy use it and rely on onCreate having run
     * first.
     */
    private VsmConfig mConfigMgr = null;

    /**
     * Posts the refresh with runOnUiThread so preferences are touched on the UI thread whatever
     * thread delivers the change; it does nothing once the fragment has no activity.
     */
    private void reloadSettings() {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mScheduleScanSettingsHelper != null) {
                        ((ScheduleScanSettingsFragmentHelper)mScheduleScanSettingsHelper).refreshPreference();
                    }
                }
            });
        }
    }

    @Override
    public void onAppWillClose() {
    }

    @Override
    public void onConfigChanged(String name, String value) {
        // Only the scan schedule items refresh the screen; other config changes are ignored.
        if (name.equals("OssSwitch")
                || name.equals("OssType")
                || name.equals("OssInterval")
                || name.equals("OssTriggerDate")
                || name.equals("OssTriggerTime")) {
            reloadSettings();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mScheduleScanSettingsHelper =
                ScheduleScanSettingsFragmentHelper.createInstance(this, this);

        mConfigMgr = VsmConfig.getInstance(getActivity());
        setSubTitle();
    }

    /**
     * Builds the same dialog whatever id is asked for; querySwitchOff shows it as id 0, and each
     * handler removes id 0.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.vsm_query_oss_off_dialog_msg);
        builder.setCancelable(false);
        builder.setBtnPaneOrientation(0);

        // Keeping the schedule on reports true to the helper.
        builder.setPositiveButton(R.string.btn_let_on,
            0,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) {
                    ((ScheduleScanSettingsFragmentHelper)
                            mScheduleScanSettingsHelper).onQueryDialogResult(true);
                    removeDialog(0);
                }
            });

        // Turning it off reports false to the helper, then sends the usage event only if the
        // fragment is still attached and reporting is available.
        builder.setNegativeButton(R.string.btn_turn_off,
            1,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) {
                    ((ScheduleScanSettingsFragmentHelper)
                        mScheduleScanSettingsHelper).onQueryDialogResult(false);
                    removeDialog(0);
                    if (getActivity() != null) {
                        ReportManager repMgr = new ReportManagerDelegate(getActivity().getApplicationContext());
                        if (repMgr.isAvailable()) {
                            Report report = ReportBuilder.build("event");

                            report.putField("event", "settings_security_scheduled_scan_enabled");
                            report.putField("category", "Settings");
                            report.putField("action", "Scheduled Scan Disabled");
                            report.putField("feature", "General");

                            report.putField("screen", "Settings - Security Scan");

                            // Marks the event as a user action whose desired state is off.
                            report.putField("interactive", String.valueOf(true));
                            report.putField("desired", String.valueOf(false));

                            repMgr.report(report);
                        }
                    }
                }
            });

        // Dismissal by cancel is treated the same as keeping the schedule on.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                ((ScheduleScanSettingsFragmentHelper)
                        mScheduleScanSettingsHelper).onQueryDialogResult(true);
                removeDialog(0);
            }
        });

        Dialog alertDlg = builder.create();
        alertDlg.setCanceledOnTouchOutside(false);
        return alertDlg;
    }

    @Override
    public void onDestroy() {
        mConfigMgr.getBoolValue("SETTINGS","MessageScan", false);
        mConfigMgr.getBoolValue("SETTINGS","PackageScan", false);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The observer is registered only while resumed, paired with onResume.
        mConfigMgr.unregisterConfigChangeObserver(this);
        super.onPause();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        // The helper's return value decides whether the preference keeps the new value.
        return mScheduleScanSettingsHelper.processPreferenceChange(preference, value);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads before registering, since changes made while paused were not observed.
        reloadSettings();
        mConfigMgr.registerConfigChangeObserver(this);
    }

    public void querySwitchOff() {
       showDialog(0);
    }

    protected void setSubTitle() {
    }
}
