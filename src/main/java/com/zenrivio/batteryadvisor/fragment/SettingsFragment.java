/*
 * Builds a settings screen with three preferences: auto extend on/off, an auto-extend battery
 * threshold and a sync-data threshold. onInitializeAttributes runs first and supplies the
 * preference resource, title and application context. onCreatePreferences then binds the
 * preferences to their stored values from BaConfigSettings and sets their summaries.
 * onPreferenceChange writes each new value to the "ba.cfg" store through BaStorageAgent. A
 * threshold change also moves the range of two rules in the "auto" rule group, and returning false
 * keeps a preference at its old value.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;

import com.intel.android.log.Logger;
import com.zenrivio.batteryadvisor.newmode.BaCondition;
import com.zenrivio.batteryadvisor.newmode.Condition;
import com.zenrivio.batteryadvisor.newmode.OptimizationManager;
import com.zenrivio.batteryadvisor.newmode.RuleImpl;
import com.zenrivio.batteryadvisor.newmode.RuleManager;
import com.zenrivio.batteryadvisor.storage.BaConfigSettings;
import com.zenrivio.batteryadvisor.storage.BaStorageAgent;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.preference.ListPreference;
import com.zenrivio.preference.OnOffPreference;
import com.zenrivio.resources.R;

import java.util.Collection;

/**
 * Settings
 * 
 */
public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    /**
     * These keys are passed to findPreference and compared in onPreferenceChange, so they must
     * match the keys in the preference resource.
     */
    public static final String PRE_AUTO_EXTEND = "pre_auto_extend";
    public static final String PRE_AUTO_EXTEND_THRESHOLD = "pre_auto_extend_threshold";
    public static final String PRE_SYNC_DATA_THRESHOLD = "pre_sync_data_threshold";
    private final static String TAG = "SettingsFragment";
    /**
     * Application context set in onInitializeAttributes and used for config reads and for the
     * OptimizationManager and RuleManager singletons.
     */
    private Context mContext = null;
    private OnOffPreference mAutoExtend;
    private ListPreference mAutoExtendThreshold;
    private ListPreference mSyncDataThreshold;

    /**
     * Needs an attached activity, since current values are read from BaConfigSettings through it.
     */
    private void initializePreferences() {
        FragmentActivity act = getActivity();

        mAutoExtend = (OnOffPreference) findPreference(PRE_AUTO_EXTEND);
        mAutoExtend.setOnPreferenceChangeListener(this);
        mAutoExtend.setChecked(BaConfigSettings.getAutoExtend(act));

        mAutoExtendThreshold = (ListPreference) findPreference(PRE_AUTO_EXTEND_THRESHOLD);
        // The summary shows the current list value followed by a full-width percent sign, e.g.
        // "20" is inserted into the template and then "％" is appended.
        mAutoExtendThreshold.setDefaultValue(BaConfigSettings.getAutoExtendThreshold(act));
        if (mAutoExtendThreshold != null) {
            mAutoExtendThreshold.setOnPreferenceChangeListener(this);
            mAutoExtendThreshold.setSummary(getString(R.string.auto_extend_threshold_summary,
                    mAutoExtendThreshold.getValue()) + "\uff05");
        }

        mSyncDataThreshold = (ListPreference) findPreference(PRE_SYNC_DATA_THRESHOLD);
        mSyncDataThreshold.setDefaultValue(BaConfigSettings.getSyncDataThreshold(act));
        if (mSyncDataThreshold != null) {
            mSyncDataThreshold.setOnPreferenceChangeListener(this);
            // Maps the stored sync value to text: Integer.MAX_VALUE to the default label, 120 to
            // two hours, 60 to one hour and 30 to thirty minutes. Any other value leaves the
            // summary as it is.
            if (BaConfigSettings.getSyncDataThreshold(getActivity()) == Integer.MAX_VALUE) {
                mSyncDataThreshold.setSummary(getString(R.string.sync_data_threshold_summary,
                        getString(R.string.default_value)));
            } else if (BaConfigSettings.getSyncDataThreshold(getActivity()) == 120) {
                mSyncDataThreshold.setSummary(getString(R.string.sync_data_threshold_summary,
                        getString(R.string.two_hours)));
            } else if (BaConfigSettings.getSyncDataThreshold(getActivity()) == 60) {
                mSyncDataThreshold.setSummary(getString(R.string.sync_data_threshold_summary,
                        getString(R.string.one_hour)));
            } else if (BaConfigSettings.getSyncDataThreshold(getActivity()) == 30) {
                mSyncDataThreshold.setSummary(getString(R.string.sync_data_threshold_summary,
                        getString(R.string.thirty_mins)));
            }
        }

    }

    @Override
    protected void onCreatePreferences(Bundle savedInstanceState) {
        super.onCreatePreferences(savedInstanceState);
        initializePreferences();
    }

    @Override
    protected void onInitializeAttributes(Context ctx) {
        super.onInitializeAttributes(ctx);
        // Stores the preference resource and title in inherited fields and keeps the application
        // context for later reads.
        mAttrPreferences = R.xml.ba_preference_settings;
        mAttrTitle = ctx.getString(R.string.bo_settings_title);
        this.mContext = ctx.getApplicationContext();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        // Returning false rejects the new value. With no activity attached every change is
        // rejected, and within each branch an unchanged value is rejected too.
        boolean result = false;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            result = true;
            if (PRE_AUTO_EXTEND.equals(key)) {
                Logger.debug(TAG, "----badebug----onPreferenceChange----auto extend----value=" + newValue);
                // Toggling auto extend persists the flag and switches the OptimizationManager's
                // auto mode to match; choosing the value already stored does neither.
                boolean value = (Boolean) newValue;
                if (value != BaConfigSettings.getAutoExtend(mContext)) {
                    BaStorageAgent.setBoolean(activity, "ba.cfg", "auto_extend",
                            (Boolean) newValue);
                    if (value) {
                        OptimizationManager.getInstance(mContext).enableAutoMode();
                        result = true;
                    } else {
                        OptimizationManager.getInstance(mContext).disableAutoMode();
                        result = true;
                    }
                } else {
                    result = false;
                }
            } else if (PRE_AUTO_EXTEND_THRESHOLD.equals(key)) {
                Logger.debug(TAG, "----badebug----onPreferenceChange----auto extend threshold----value=" + newValue);
                // ListPreference hands over the entry as a String, so each entry must be an
                // integer string for parseInt to succeed.
                int value = Integer.parseInt((String) newValue);
                if (value != BaConfigSettings.getAutoExtendThreshold(mContext)) {
                    BaStorageAgent.setInt(activity, "ba.cfg", "auto_extend_threshold", value);
                    mAutoExtendThreshold.setSummary(getString(R.string.auto_extend_threshold_summary, newValue) + "\uff05");

                    // The new threshold becomes the lower bound of the "restoreSave" rule and the
                    // upper bound of "optimizeSave". For example, with a threshold of 20, a range
                    // of 30–100 becomes 20–100 and a range of 0–30 becomes 0–20. Each changed rule
                    // is saved with update.
                    RuleManager manager = RuleManager.getInstance(mContext);
                    Collection<RuleImpl> rules = manager.getRules("auto");
                    Condition condition;
                    if (rules != null) {
                        for (RuleImpl rule : rules) {
                            if ("restoreSave".equals(rule.getName())) {
                                condition = rule.getCondition();
                                // Rules whose condition is not a BaCondition keep their range and
                                // are not updated.
                                if (condition instanceof BaCondition) {
                                    BaCondition baCondition = (BaCondition) condition;
                                    baCondition.setRange(value, baCondition.getMaxLevel());
                                    manager.update(rule);
                                }
                            } else if ("optimizeSave".equals(rule.getName())) {
                                condition = rule.getCondition();
                                if (condition instanceof BaCondition) {
                                    BaCondition baCondition = (BaCondition) condition;
                                    baCondition.setRange(baCondition.getMinLevel(), value);
                                    manager.update(rule);
                                }
                            }
                        }
                    }
                } else {
                    result = false;
                }
            } else if (PRE_SYNC_DATA_THRESHOLD.equals(key)) {
                Logger.debug(TAG, "----badebug----onPreferenceChange----sync data threshold----value=" + newValue);
                int value = Integer.parseInt((String) newValue);
                if (value != BaConfigSettings.getSyncDataThreshold(mContext)) {
                    BaStorageAgent.setInt(activity, "ba.cfg", "sync_data_threshold", value);
                    Logger.debug(TAG,
                            "----badebug----onPreferenceChange----sync data threshold----getvalue="
                                    + BaConfigSettings.getSyncDataThreshold(getActivity()));
                    // The summary is rebuilt from the value read back from storage, with the same
                    // four-way mapping as initializePreferences.
                    if (BaConfigSettings.getSyncDataThreshold(getActivity()) == Integer.MAX_VALUE) {
                        mSyncDataThreshold.setSummary(getString(R.string.sync_data_threshold_summary,
                                getString(R.string.default_value)));
                    } else if (BaConfigSettings.getSyncDataThreshold(getActivity()) == 120) {
                        mSyncDataThreshold.setSummary(getString(R.string.sync_data_threshold_summary,
                                getString(R.string.two_hours)));
                    } else if (BaConfigSettings.getSyncDataThreshold(getActivity()) == 60) {
                        mSyncDataThreshold.setSummary(getString(R.string.sync_data_threshold_summary,
                                getString(R.string.one_hour)));
                    } else if (BaConfigSettings.getSyncDataThreshold(getActivity()) == 30) {
                        mSyncDataThreshold.setSummary(getString(R.string.sync_data_threshold_summary,
                                getString(R.string.thirty_mins)));
                    }
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returns false so clicks are not consumed and default preference handling continues.
        return false;
    }
}
