/*
 * Drives the privacy settings screen. It loads preference_ap, copies the real-time scan flag and
 * the scheduled-scan interval from AppPrivacyMgr into a checkbox and a list, and writes user
 * changes back. Turning real-time scanning on applies at once. Turning it off goes through a
 * confirmation dialog, whose turn-off button clears the flag, unchecks the box and sends an
 * analytics event when reporting is available. The interval is stored 1-based and shown through
 * the list's 0-based index.
 */
package com.zenrivio.ap.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;

import com.zenrivio.AppPrivacy.config.PrivacyConfigMgr;
import com.zenrivio.AppPrivacy.config.PrivacyOssConfig;
import com.zenrivio.AppPrivacy.sdk.AppPrivacyMgr;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;

public class APSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    /**
     * Dialog id passed to showDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_AA_AUTO_OFF = 1;

    /**
     * Runs after the preference XML is loaded; without an activity or manager it returns early and
     * leaves the preferences at their XML defaults.
     */
    private void initializePreferences() {
        Activity activity = getActivity();
        if (activity == null) return;

        AppPrivacyMgr mgr = AppPrivacyMgr.getInstance(activity);
        if (mgr == null) return;

        boolean isOasEnabled =  mgr.isOasEnabled();
        CheckBoxPreference realtimeScan = (CheckBoxPreference) findPreference(
                "ap_pref_key_realtimescan");
        if (realtimeScan != null) {
            realtimeScan.setChecked(isOasEnabled);
            realtimeScan.setOnPreferenceChangeListener(this);
        }

        PrivacyOssConfig config = mgr.getOssConfig();
        ListPreference interval = ((ListPreference) findPreference("ap_pref_key_oss_interval"));
        if (interval != null) {
            interval.setOnPreferenceChangeListener(this);
            if (config != null) {
                // The stored interval is 1-based while list indexes start at 0, e.g. interval 3
                // selects index 2; this assumes the list entries are in interval order.
                interval.setValueIndex(config.interval - 1);
                // The summary shows the label of the selected entry.
                interval.setSummary(getString(R.string.ap_settings_oss_interval_summary, interval.getEntry()));
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Activity activity = getActivity();
         // Only the auto-off id builds a dialog here; other ids, or a missing activity, defer to
         // the base class.
         if (activity != null && DIALOG_AA_AUTO_OFF == id) {
            return  new AlertDialog.Builder(activity)
                    .setBtnPaneOrientation(0)
                    .setTitle(getString(R.string.ap_popup_disabled))
                    .setPositiveButton(R.string.btn_let_on,
                            0, new DialogInterface.OnClickListener() {
                                // Keep-on does nothing, leaving real-time scanning and the
                                // checkbox on.
                                @Override
                                public void onClick (DialogInterface dialog, int which) {

                                }
                            }).setNegativeButton(R.string.btn_turn_off,
                    1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Clears the flag through PrivacyConfigMgr and unchecks the box by
                            // hand, because onPreferenceChange rejected the uncheck.
                            PrivacyConfigMgr.getInstance(activity).setOasEnable(false);
                            CheckBoxPreference realtimeScan = (CheckBoxPreference) getPreferenceManager()
                                    .findPreference("ap_pref_key_realtimescan");
                            realtimeScan.setChecked(false);

                            //send event for app privacy
                            if (getActivity() != null) {
                                // The event is sent only when reporting is available and the
                                // fragment still has an activity at click time; its string fields
                                // describe a user-initiated disable.
                                ReportManager reportingMgr = new ReportManagerDelegate(
                                        getActivity().getApplicationContext());
                                if (reportingMgr.isAvailable()) {
                                    Report report = ReportBuilder.build("event");
                                    report.putField("event",
                                            "settings_privacy_auto_privacy_scan_disabled");
                                    report.putField("category",
                                            "Settings");
                                    report.putField("action",
                                            "Auto Privacy Scan Disabled");
                                    report.putField("feature",
                                            "General");
                                    report.putField("screen",
                                            "Settings - Privacy");
                                    report.putField("interactive",
                                            String.valueOf(true));
                                    report.putField("desired",
                                            String.valueOf(false));
                                    report.putField("userInitiated",
                                            String.valueOf(true));
                                    reportingMgr.report(report);
                                }
                            }
                        }
                    }).create();
        }
        return super.onCreateDialog(id);

    }


    @Override
    protected void onCreatePreferences(Bundle savedInstanceState) {
        super.onCreatePreferences(savedInstanceState);
        initializePreferences();
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        // Fills base-class fields that name the screen, its preference XML and its title.
        mAttrName = "ap";
        mAttrPreferences = R.xml.preference_ap;
        mAttrTitle = context.getText(R.string.privacy_string);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false rejects the new value, so the preference keeps its old state.
        boolean rv = false;
        String key = preference.getKey();
        FragmentActivity activity = getActivity();
        if (activity == null) return rv;
        AppPrivacyMgr mgr = AppPrivacyMgr.getInstance(activity);
        if (mgr == null) return rv;

        if ("ap_pref_key_realtimescan".equals(key)) {
            //shows alert dialog if disabling the option
            boolean isChecked = (Boolean) newValue;
            // Checking applies immediately. Unchecking returns false, so the box stays checked
            // until the dialog's turn-off button unchecks it.
            if (isChecked) {
                mgr.setOasEnable(true);
                rv = true;
            } else {
                showDialog(DIALOG_AA_AUTO_OFF);
            }
        } else if ("ap_pref_key_oss_interval".equals(key)) {
            // List values are numeric strings. The new interval is written into the current OSS
            // config and saved, then the selection and summary are set from it; value "2" stores
            // interval 2 and selects index 1.
            int interval = Integer.parseInt((String)newValue);
            PrivacyOssConfig ossConfig = mgr.getOssConfig();
            ossConfig.interval = interval;
            mgr.setOssConfig(ossConfig);

            ListPreference intervalPrefs = (ListPreference) preference;
            intervalPrefs.setValueIndex(interval - 1);
            intervalPrefs.setSummary(getString(R.string.ap_settings_oss_interval_summary, intervalPrefs.getEntry()));
            rv = true;
        } else {
            // Keys not handled here are accepted unchanged.
            rv = true;
        }

        return rv;
    }
}
