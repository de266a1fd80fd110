/*
 * Shows the firewall filter-rules preference screen and keeps its reminder checkbox in step with
 * the stored value. When the call rejector is enabled, the screen is bound to the csf.settings
 * preferences file and the fragment listens to it from onCreate to onDestroy. When the rejector is
 * disabled, the notifications category is removed and changes are ignored.
 */
package com.zenrivio.csf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.reminder.reject.RejectReporter;
import com.zenrivio.resources.R;

public class CSFSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private CheckBoxPreference mNotificationSwitch;
    private String KEY_NOTIFICATIONS = "csf_notifications";
    private static final String KEY_NOTIFICATION_SWITCH = "CSF_REMINDER_ME";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity != null && new RejectReporter(activity).isCallRejectorEnabled()) {
            // Points the screen at the csf.settings file that the listener registered below also
            // watches.
            getPreferenceManager().setSharedPreferencesName("csf.settings");
            getActivity().getSharedPreferences("csf.settings", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    protected void onCreatePreferences(Bundle savedInstanceState) {
        super.onCreatePreferences(savedInstanceState);
        // May be null if the screen has no CSF_REMINDER_ME preference; later uses check for null.
        mNotificationSwitch = (CheckBoxPreference) findPreference(KEY_NOTIFICATION_SWITCH);
        FragmentActivity activity = getActivity();
        if (activity != null && !new RejectReporter(activity).isCallRejectorEnabled()) {
            PreferenceCategory preference = (PreferenceCategory) findPreference(KEY_NOTIFICATIONS);
            if (preference != null) {
                getPreferenceScreen().removePreference(preference);
            }
            // Clearing the field makes any later change callback leave the removed checkbox alone.
            mNotificationSwitch = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FragmentActivity activity = getActivity();
        // Unregisters under the same rejector check used for registering in onCreate.
        if (activity != null && new RejectReporter(activity).isCallRejectorEnabled()) {
            getActivity().getSharedPreferences("csf.settings", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        mAttrName = "csf";
        mAttrPreferences = R.xml.csf_filter_rules;
        // Below KitKat the title names SMS filtering; from KitKat on, a title without SMS is used,
        // matching CSFComponent turning the SMS filters off there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mAttrTitle = context.getText(R.string.csf_module_name);
        } else {
            mAttrTitle = context.getText(R.string.csf_module_name_with_no_sms);
        }

    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the reminder switch key is acted on; every other key change is ignored.
                    if (TextUtils.equals(key, KEY_NOTIFICATION_SWITCH) && sharedPreferences != null) {
                        // A missing value reads as true, so the checkbox shows checked until
                        // something stores false.
                        boolean enable = sharedPreferences.getBoolean(KEY_NOTIFICATION_SWITCH, true);
                        if (null != mNotificationSwitch) {
                            mNotificationSwitch.setChecked(enable);
                        }
                    }
                }
            });
        }
    }
}
