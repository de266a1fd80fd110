/*
 * Builds one settings screen for the battery, storage-cleaner and data features from
 * R.xml.ba_preference_settings. onCreatePreferences runs one init method per feature. Each init
 * method first calls updateCategories, which removes, disables or enables that feature's category
 * according to FeaturesUri's visibility and enable flags, and only an enabled feature goes on to
 * bind listeners and fill summaries from stored values. onPreferenceChange then dispatches by key
 * to the matching per-feature handler. That handler writes the value to its store, rewrites the
 * summary and, for the battery threshold, updates the auto-mode rules.
 */
package com.zenrivio.so.fragments;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentActivity;

import com.zenrivio.batteryadvisor.newmode.BaCondition;
import com.zenrivio.batteryadvisor.newmode.Condition;
import com.zenrivio.batteryadvisor.newmode.OptimizationManager;
import com.zenrivio.batteryadvisor.newmode.RuleImpl;
import com.zenrivio.batteryadvisor.newmode.RuleManager;
import com.zenrivio.batteryadvisor.storage.BaConfigSettings;
import com.zenrivio.batteryadvisor.storage.BaStorageAgent;
import com.zenrivio.data.storage.DMConfigSettings;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.license.FeaturesUri;
import com.zenrivio.preference.ListPreference;
import com.zenrivio.preference.OnOffPreference;
import com.zenrivio.resources.R;

import java.util.Collection;

/**
 * Settings fragment for the battery, storage cleaner and data features
 */
public class SOSettingsFragment extends PreferenceFragment implements
        OnPreferenceChangeListener {
    private static final String TAG = "SOSettingsFragment";

    public static final String KEY_SO_SETTINGS_SCREEN = "so_settings_screen";
    
    public static final String KEY_SC_CATEGORY = "sc_settings";// cleaner
    /**
     * The default is kept as a string because getStorageLowThreshold reads this key with
     * getString.
     */
    public static final String KEY_STORAGE_LOW_THRESHOLD = "sc_storage_low_threshold";// cleaner
    public static final String DEFAULT_STORAGE_LOW_THRESHOLD = "30";// cleaner


    public static final String KEY_DM_CATEGORY = "dm_settings"; //data
    public static final String KEY_BO_CATEGORY = "bo_settings"; //battery
    public static final String PRE_AUTO_EXTEND = "pre_auto_extend";
    public static final String PRE_AUTO_EXTEND_THRESHOLD = "pre_auto_extend_threshold";
    public static final String PRE_SYNC_DATA_THRESHOLD = "pre_sync_data_threshold";
    
    /**
     * Gets storage low threshold.
     *
     * @param context The context
     * @return The storage low threshold.
     */
    public static int getStorageLowThreshold(Context context) {
        // Reads the value as a string from the default shared preferences and parses it. A missing
        // entry yields 30, and a non-numeric stored string throws NumberFormatException.
        String value = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_STORAGE_LOW_THRESHOLD,
                        DEFAULT_STORAGE_LOW_THRESHOLD);
        return Integer.parseInt(value);
    }

    
    private void initBAPref() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // A true result means the category was removed, disabled or not found, and then none
            // of the listeners below are attached.
            boolean hide = updateCategories(activity, getString(R.string.feature_bo), KEY_BO_CATEGORY);
            if (hide) {
                return;
            }
            OnOffPreference pref = (OnOffPreference) findPreference(PRE_AUTO_EXTEND);
            if (pref != null) {
                pref.setOnPreferenceChangeListener(this);
                pref.setChecked(BaConfigSettings.getAutoExtend(activity));
            }
    
            ListPreference lp = (ListPreference) findPreference(PRE_AUTO_EXTEND_THRESHOLD);
            if (lp != null) {
                lp.setDefaultValue(BaConfigSettings
                        .getAutoExtendThreshold(activity));
                lp.setOnPreferenceChangeListener(this);
                // The summary shows the list's current value followed by a fullwidth percent sign.
                lp.setSummary(getString(R.string.auto_extend_threshold_summary,
                        lp.getValue() + "\uff05"));
            }
    
            lp = (ListPreference) findPreference(PRE_SYNC_DATA_THRESHOLD);
            if (lp != null) {
                lp.setDefaultValue(BaConfigSettings.getSyncDataThreshold(activity));
                lp.setOnPreferenceChangeListener(this);
               // Maps the stored sync threshold to a label: Integer.MAX_VALUE selects
               // default_value, 120 two_hours, 60 one_hour and 30 thirty_mins. Any other value
               // leaves the summary unchanged.
               if (BaConfigSettings.getSyncDataThreshold(getActivity()) == Integer.MAX_VALUE) {
                   lp.setSummary(getString(R.string.sync_data_threshold_summary, getString(R.string.default_value)));
               }else if (BaConfigSettings.getSyncDataThreshold(getActivity()) == 120){
                   lp.setSummary(getString(R.string.sync_data_threshold_summary, getString(R.string.two_hours)));
               }else if (BaConfigSettings.getSyncDataThreshold(getActivity()) == 60){
                   lp.setSummary(getString(R.string.sync_data_threshold_summary, getString(R.string.one_hour)));
               }else if (BaConfigSettings.getSyncDataThreshold(getActivity()) == 30){
                   lp.setSummary(getString(R.string.sync_data_threshold_summary, getString(R.string.thirty_mins)));
               }
            }
        }
    }
    
    private void initDMPref() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            boolean hide = updateCategories(activity, getString(R.string.feature_dm), KEY_DM_CATEGORY);
            if (hide) {
                return;
            }

            ListPreference notifyPref = (ListPreference) findPreference("notify_threshold");
            if (notifyPref != null) {
                notifyPref.setOnPreferenceChangeListener(this);

                // An unset notify threshold reads as 0.
                int value = DMConfigSettings.getInt(activity, "notify_threshold", 0);
                int i = 3;
                // Converts the stored percentage into a list index: 70, 80 and 90 map to indexes
                // 0, 1 and 2. Zero and any unlisted value fall back to index 3.
                switch (value) {
                    case 0:
                        i = 3;
                        break;
                    case 70:
                        i = 0;
                        break;
                    case 80:
                        i = 1;
                        break;
                    case 90:
                        i = 2;
                        break;
                }

                notifyPref.setValueIndex(i);

                // A positive value is shown with a fullwidth percent sign and zero shows the never
                // string. A negative value leaves the summary untouched.
                if (value > 0) {
                    notifyPref.setSummary(getString(
                            R.string.dm_settings_notify_summary, value + "\uff05"));
                } else if (value == 0) {
                    notifyPref.setSummary(getString(
                            R.string.dm_settings_notify_summary,
                            getString(R.string.dm_settings_never)));
                }
            }

        }
    }
    
    private void initSCPref() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            boolean hide = updateCategories(activity, getString(R.string.feature_sc), KEY_SC_CATEGORY);
            if (hide) {
                return;
            }

            ListPreference lp = (ListPreference) findPreference(KEY_STORAGE_LOW_THRESHOLD);
            if (lp != null) {
                lp.setDefaultValue(Integer.valueOf(DEFAULT_STORAGE_LOW_THRESHOLD));
                lp.setOnPreferenceChangeListener(this);

                // The summary uses the stored value as parsed by getStorageLowThreshold, not the
                // list's own value.
                lp.setSummary(getString(
                        R.string.sc_settings_storage_low_summary, getStorageLowThreshold(activity)
                                + "\uff05"));
            }

        }
    }
    
    private boolean updateCategories(Context context, String feature, String categoryKey) {
        FeaturesUri featureUri = new FeaturesUri(context, feature);
        boolean hide = false;
        PreferenceScreen screen = null;
        Preference category = findPreference(categoryKey);
        screen = (PreferenceScreen)findPreference(KEY_SO_SETTINGS_SCREEN);
        // When either the category or the screen root is missing, the method returns true without
        // touching anything.
        if (category != null && screen != null) {
            // An invisible feature loses its category entirely, and a visible but disabled one
            // keeps it greyed out; both cases return true. A visible and enabled category is
            // re-enabled and returns false.
            if (!featureUri.isVisible()) {
                screen.removePreference(category);
                hide = true;
            } else if (!featureUri.isEnable()) {
                category.setEnabled(false);
                hide = true;
            } else {
                category.setEnabled(true);
            }

        } else {
            hide = true;
        }
        return hide;
    }
    
    /**
     * Handles the three battery keys. When the new value equals the stored one it returns false,
     * which rejects the change, so nothing is written or recomputed. Each branch casts newValue,
     * so it must be a Boolean for the auto-extend key and a numeric String for the two thresholds.
     */
    public boolean onBAPreferenceChange(Context context, final String key,
            Preference pref, Object newValue) {
        boolean changed = true;
        if (PRE_AUTO_EXTEND.equals(key)) {
            boolean bv = (Boolean) newValue;
            if(BaConfigSettings.getAutoExtend(context) == bv) {
                return false;
            }
            
            changed = true;
            // Writes the flag to the "ba.cfg" store and then switches OptimizationManager's auto
            // mode to match it.
            BaStorageAgent.setBoolean(context, "ba.cfg", "auto_extend",
                    (Boolean) newValue);
            if (bv){
                OptimizationManager.getInstance(context).enableAutoMode();
            } else {
                OptimizationManager.getInstance(context).disableAutoMode();
            }
            
        } else if (PRE_AUTO_EXTEND_THRESHOLD.equals(key)) {
            // parseInt throws for a non-numeric string.
            int v = Integer.parseInt((String) newValue);
            if(BaConfigSettings.getAutoExtendThreshold(context) == v) {
                return false;
            }           
            changed = true;
            
            BaStorageAgent.setInt(context, "ba.cfg", "auto_extend_threshold", v);

            ListPreference lp = (ListPreference) findPreference(PRE_AUTO_EXTEND_THRESHOLD);
            lp.setSummary(getString(R.string.auto_extend_threshold_summary,
                    newValue + "\uff05"));

            // The threshold becomes a boundary of two auto rules: restoreSave takes it as its
            // minimum level and optimizeSave as its maximum, and each keeps its other bound. With
            // v = 20, restoreSave covers 20 up to its old maximum and optimizeSave covers its old
            // minimum up to 20. Rules with other names, or with a condition that is not a
            // BaCondition, are left as they are.
            RuleManager manager = RuleManager.getInstance(context);
            Collection<RuleImpl> rules = manager.getRules("auto");

            if (rules != null) {
                for (RuleImpl rule : rules) {
                    if ("restoreSave".equals(rule.getName())) {
                        Condition cond = rule.getCondition();
                        if (cond instanceof BaCondition) {
                            BaCondition bcond = (BaCondition) cond;
                            bcond.setRange(v, bcond.getMaxLevel());
                            // update is called for each changed rule so the manager gets the new
                            // range.
                            manager.update(rule);
                        }
                    } else if ("optimizeSave".equals(rule.getName())) {
                        Condition cond = rule.getCondition();
                        if (cond instanceof BaCondition) {
                            BaCondition bcond = (BaCondition) cond;
                            bcond.setRange(bcond.getMinLevel(), v);
                            manager.update(rule);
                        }
                    }
                }
            }
        } else if (PRE_SYNC_DATA_THRESHOLD.equals(key)) {
            int v = Integer.parseInt((String) newValue);
            if(BaConfigSettings.getSyncDataThreshold(context) == v) {
                return false;
            }               
            changed = true;
            ListPreference lp = (ListPreference) findPreference(PRE_SYNC_DATA_THRESHOLD);
            BaStorageAgent.setInt(context, "ba.cfg", "sync_data_threshold", v);
            // The label is chosen by reading the threshold back after the store is written, using
            // the same mapping as initBAPref.
            if (BaConfigSettings.getSyncDataThreshold(getActivity()) == Integer.MAX_VALUE) {
                lp.setSummary(getString(R.string.sync_data_threshold_summary, getString(R.string.default_value)));
            }else if (BaConfigSettings.getSyncDataThreshold(getActivity()) == 120){
                lp.setSummary(getString(R.string.sync_data_threshold_summary, getString(R.string.two_hours)));
            }else if (BaConfigSettings.getSyncDataThreshold(getActivity()) == 60){
                lp.setSummary(getString(R.string.sync_data_threshold_summary, getString(R.string.one_hour)));
            }else if (BaConfigSettings.getSyncDataThreshold(getActivity()) == 30){
                lp.setSummary(getString(R.string.sync_data_threshold_summary, getString(R.string.thirty_mins)));
            }
        }
        
        // Reached only when the value changed or the key matched no branch, and true is returned
        // in both cases.
        return changed;
    }

    
    @Override
    protected void onCreatePreferences(Bundle savedInstanceState) {
        super.onCreatePreferences(savedInstanceState);
        // Battery, storage-cleaner and data preferences are bound in that order. Each init method
        // returns early when its category is hidden, disabled or absent.
        initBAPref();
        initSCPref();
        initDMPref();
    }
    
    public boolean onDMPreferenceChange(Context context, final String key,
            Preference pref, Object newValue) {
        // The value is applied only when it is a String for a list preference with this key.
        // Anything else still returns true but is not saved to DMConfigSettings.
        if ("notify_threshold".equals(key) && (pref instanceof ListPreference)
                && (newValue instanceof String)) {
            // Integer.valueOf throws for a non-numeric string, and a value of 0 is shown as the
            // never string.
            int value = Integer.valueOf((String) newValue);
            if(value == 0) {
                ((ListPreference) pref).setSummary(getString(
                        R.string.dm_settings_notify_summary,
                        getString(R.string.dm_settings_never)));
            } else {
                ((ListPreference) pref).setSummary(getString(
                        R.string.dm_settings_notify_summary, newValue + "\uff05"));
            }
            
            // The parsed number goes to DMConfigSettings, where initDMPref reads it back.
            DMConfigSettings.setInt(context, "notify_threshold", value);
        }
        return true;
    }
    
    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        
        mAttrName = "so";
        mAttrPreferences = R.xml.ba_preference_settings;
        mAttrTitle = context.getString(R.string.bo_settings_title);
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        // pref must be non-null, because getKey is called before any check.
        String key = pref.getKey();
        FragmentActivity activity = getActivity();
        // While the fragment is detached every change is rejected with false, and unknown keys are
        // rejected too.
        if(activity != null) {
            if (PRE_AUTO_EXTEND.equals(key) || PRE_AUTO_EXTEND_THRESHOLD.equals(key) 
                || PRE_SYNC_DATA_THRESHOLD.equals(key)) {
                return onBAPreferenceChange(activity, key, pref, newValue);
            } else if (KEY_STORAGE_LOW_THRESHOLD.equals(key)) {
                return onSCPreferenceChange(activity, key, pref, newValue);
            } else if ("notify_threshold".equals(key)) {
                return onDMPreferenceChange(activity, key, pref, newValue);
            }
        }
        return false;
    }
    
    public boolean onSCPreferenceChange(Context context, final String key,
            Preference pref, Object newValue) {
        // Nothing is written here. The method only refreshes the summary and returns true to
        // accept the change.
        if (KEY_STORAGE_LOW_THRESHOLD.equals(key)
                && (pref instanceof ListPreference) && (newValue instanceof String)) {
            ((ListPreference) pref).setSummary(getString(
                    R.string.sc_settings_storage_low_summary, newValue + "\uff05"));
        }
        return true;
    }
}
