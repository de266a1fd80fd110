/*
 * Backs the battery advisor settings screen: an auto-extend switch with its threshold list, a
 * battery-notification switch with threshold and reminder lists, and a sync-data threshold list.
 * onActivityCreated first loads stored values into the rows that already exist (initPreferences),
 * then refreshPreferences adds or removes the rows that depend on the two switches. User edits
 * arrive in onPreferenceChange, which forwards known keys to handlePreferenceChange; that writes
 * each changed value to the "ba.cfg" store through BaStorageAgent and updates the row summary.
 * Turning auto extend on or off also starts or stops OptimizationManager, and a new auto-extend
 * threshold is copied into the thresholds of the "auto" mode items.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;

import com.zenrivio.batteryadvisor.newmode.ModeAction;
import com.zenrivio.batteryadvisor.newmode.ModeItem;
import com.zenrivio.batteryadvisor.newmode.ModeManager;
import com.zenrivio.batteryadvisor.newmode.OptimizationManager;
import com.zenrivio.batteryadvisor.newmode.ThresholdTask;
import com.zenrivio.batteryadvisor.storage.BaStorageAgent;
import com.zenrivio.batteryadvisor.storage.BatterySettings;
import com.zenrivio.preference.ListPreference;
import com.zenrivio.preference.OnOffPreference;
import com.zenrivio.preference.PreferenceCategory;
import com.zenrivio.utils.PreferenceHelper;
import com.zenrivio.vsm_android_sbm.R;

import java.util.Collection;

/**
 * Class: SBMBASettingsFragment <br>
 * Description: <br>
 * Battery advisor settings page. <br>
 */
public class SBMBASettingsFragment extends BASettingsFragment {
    /**
     * Clears the list's own divider; separation between rows is left to the layout resources that
     * refreshPreferences gives each row.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getListView().setDivider(null);
    }
    
    /**
     * Returns true only when the new value differs from the stored one and was written, or when
     * the key is not one of the handled ones; an unchanged value returns false and writes nothing.
     * For example, with auto extend stored as true, a change to true returns false.
     * onPreferenceChange passes this result on, and under the Android listener contract false
     * keeps the preference from taking the new value.
     */
    @Override
    public boolean handlePreferenceChange(Context ctx, String preferenceKey, Preference preference, Object newValue) {
        boolean bRet = false;
        
        String strKey = preferenceKey;
        // Auto Extend Preference
        if ("pre_auto_extend".equals(strKey)) {
            // Switch rows deliver a Boolean; a null newValue would throw NullPointerException on
            // unboxing.
            boolean bChecked = (Boolean) newValue;
            if (BatterySettings.isAutoExtend(ctx) != bChecked) {
                bRet = true;
                // The flag is stored before refreshPreferences runs, because refreshPreferences
                // decides from BatterySettings.isAutoExtend whether the threshold row is added or
                // removed.
                BaStorageAgent.putBoolean(ctx, "ba.cfg",
                        "auto_extend", ((Boolean) newValue).booleanValue());
                if (bChecked) {
                    OptimizationManager.getInstance(ctx).start();
                } else {
                    OptimizationManager.getInstance(ctx).stop();
                }
                refreshPreferences();
            }
        } else if ("pre_auto_extend_threshold".equals(strKey)) {
            // List rows deliver their values as strings, for example "30" becomes 30; a
            // non-numeric string would throw NumberFormatException before anything is written.
            final int auto_extend_do_pro_threshold = Integer.parseInt((String) newValue);
            if (BatterySettings.getAutoExtendThreshold(ctx) != auto_extend_do_pro_threshold) {
                bRet = true;
                BaStorageAgent.putInt(ctx, "ba.cfg",
                        "auto_extend_threshold", auto_extend_do_pro_threshold);
                // The summary is rebuilt here so the row shows the newly chosen option at once;
                // the row may be absent when auto extend is off, hence the null check.
                ListPreference listPref = (ListPreference) findPreference("pre_auto_extend_threshold");
                if (null != listPref) {
                    listPref.setSummary(PreferenceHelper.formatSummary(
                            getString(R.string.auto_extend_threshold_summary),
                            PreferenceHelper.lookupLabel(getResources().getStringArray(R.array.auto_extend_threshold_labels),
                                    getResources().getStringArray(R.array.auto_extend_threshold_values),
                                    newValue),
                            getResources().getColor(R.color.green)));
                }
                // Each "auto" mode item whose action is a ThresholdTask takes the new value: a
                // "restoreSave" item replaces its first threshold, and an "optimizeSave" item
                // replaces its second. For example, with a new value of 30, a restoreSave task at
                // (20, 80) becomes (30, 80) and an optimizeSave task at (20, 80) becomes (20, 30).
                // Items of other types or with other action classes are left alone. Each changed
                // item is saved on its own through saveModeItem.
                ModeManager mm = ModeManager.getInstance(ctx);
                
                // 更改自动模式保护最佳模板中相应项值
                Collection<ModeItem> autoModeList = mm.getModeItems("auto");
                
                // A null collection means there are no "auto" items to update, so the loop is
                // skipped.
                if (null != autoModeList) {
                    for (ModeItem modeItem : autoModeList) {
                        String actionType = modeItem.getType();
                        if ("restoreSave".equals(actionType)) {
                            ModeAction modeAction = modeItem.getAction();
                            if (modeAction instanceof ThresholdTask) {
                                ThresholdTask thresholdTask = (ThresholdTask) modeAction;
                                thresholdTask.setThresholds(auto_extend_do_pro_threshold,
                                        thresholdTask.getSecondThreshold());
                                mm.saveModeItem(modeItem);
                            }
                        } else if ("optimizeSave".equals(actionType)) {
                            ModeAction modeAction = modeItem.getAction();
                            if (modeAction instanceof ThresholdTask) {
                                ThresholdTask thresholdTask = (ThresholdTask) modeAction;
                                thresholdTask.setThresholds(thresholdTask.getFirstThreshold(),
                                        auto_extend_do_pro_threshold);
                                mm.saveModeItem(modeItem);
                            }
                        }
                    }
                }
            }
        } else if ("pre_battery_notification".equals(strKey)) {
            // An absent stored flag counts as true, the same default that initPreferences and
            // refreshPreferences use, so all three agree on a fresh install.
            boolean checked = (Boolean) newValue;
            if (BaStorageAgent.getBoolean(ctx, "ba.cfg", "battery_notification", true) != checked) {
                BaStorageAgent.putBoolean(ctx, "ba.cfg", "battery_notification", ((Boolean) newValue).booleanValue());
                // Refreshing shows or hides the threshold and reminder rows together, since both
                // depend on this flag; no background component is started or stopped for this
                // switch.
                refreshPreferences();
                bRet = true;
            }
        } else if ("pre_battery_notification_threshold".equals(strKey)) {
            // The stored value is compared against a default of 10. If nothing is stored and the
            // user picks 10, the comparison finds no change, so nothing is written and false is
            // returned.
            final int battery_notification_threshold = Integer.parseInt((String) newValue);
            if (BaStorageAgent.getInt(ctx, "ba.cfg", "battery_notification_threshold", 10) != battery_notification_threshold) {
                bRet = true;
                BaStorageAgent.putInt(ctx, "ba.cfg", "battery_notification_threshold", battery_notification_threshold);
                ListPreference listPref = (ListPreference) findPreference("pre_battery_notification_threshold");
                if (null != listPref) {
                    listPref.setSummary(PreferenceHelper.formatSummary(
                            getString(R.string.battery_notification_threshold_summary),
                            PreferenceHelper.lookupLabel(getResources().getStringArray(R.array.battery_notification_threshold_labels),
                                    getResources().getStringArray(R.array.battery_notification_threshold_values),
                                    newValue),
                            getResources().getColor(R.color.green)));
                }
            }
        } else if ("pre_battery_notification_reminder".equals(strKey)) {
            // The same pattern applies here with a default of 2. Picking 2 before any value has
            // been stored leaves the store untouched and returns false.
            final int battery_notification_reminder = Integer.parseInt((String) newValue);
            if (BaStorageAgent.getInt(ctx, "ba.cfg", "battery_notification_reminder", 2) != battery_notification_reminder) {
                bRet = true;
                BaStorageAgent.putInt(ctx, "ba.cfg", "battery_notification_reminder", battery_notification_reminder);
                ListPreference listPref = (ListPreference) findPreference("pre_battery_notification_reminder");
                if (null != listPref) {
                    listPref.setSummary(PreferenceHelper.formatSummary(
                            getString(R.string.battery_notification_reminder_summary),
                            PreferenceHelper.lookupLabel(getResources().getStringArray(R.array.battery_notification_reminder_labels),
                                    getResources().getStringArray(R.array.battery_notification_reminder_values),
                                    newValue),
                            getResources().getColor(R.color.green)));
                }
            }
        } else if ("pre_sync_data_threshold".equals(strKey)) {
            final int sync_data_threshold = Integer.parseInt((String) newValue);
            // The stored value is read through BatterySettings rather than directly from
            // BaStorageAgent, but the write goes to the "sync_data_threshold" key in "ba.cfg".
            if (BatterySettings.getSyncDataThreshold(ctx) != sync_data_threshold) {
                bRet = true;
                BaStorageAgent.putInt(ctx, "ba.cfg",
                        "sync_data_threshold", sync_data_threshold);
                ListPreference listPref = (ListPreference) findPreference("pre_sync_data_threshold");
                if (null != listPref) {
                    listPref.setSummary(PreferenceHelper.formatSummary(
                            getString(R.string.sync_data_threshold_summary),
                            PreferenceHelper.lookupLabel(getResources().getStringArray(R.array.sync_data_threshold_labels),
                                    getResources().getStringArray(R.array.sync_data_threshold_values),
                                    newValue),
                            getResources().getColor(R.color.green)));
                }
            }
        } else {
            // onPreferenceChange forwards only the six keys above, so calls from there never reach
            // this branch; it runs only when this method is called directly with another key.
            bRet = true;
        }
        return bRet;
    }
    
    /**
     * initPreferences runs first so that existing rows get their stored values and listeners;
     * refreshPreferences then adds or removes the dependent rows.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        initPreferences();
        refreshPreferences();
    }
    
    /**
     * Only rows already present in the hierarchy are filled in here. Rows that are missing at this
     * point are created by refreshPreferences from the stored values. The method returns early
     * when the fragment has no activity, since every lookup needs a context.
     */
    private void initPreferences() {
        final Context ctx = getActivity();
        if (null == ctx)
            return;
        
        // Auto Extend Preference
        ListPreference listPref = (ListPreference) findPreference("pre_auto_extend_threshold");
        if (null != listPref) {
            int extend_threshold = BatterySettings.getAutoExtendThreshold(ctx);
            // ListPreference values are strings, so the stored int is turned into text; the row
            // then shows the stored option as selected.
            listPref.setValue("" + extend_threshold);
            listPref.setSummary(PreferenceHelper.formatSummary(
                    getString(R.string.auto_extend_threshold_summary),
                    PreferenceHelper.lookupLabel(getResources().getStringArray(R.array.auto_extend_threshold_labels),
                            getResources().getStringArray(R.array.auto_extend_threshold_values),
                            extend_threshold),
                    getResources().getColor(R.color.green)));
        }
        OnOffPreference checkPref = (OnOffPreference) findPreference("pre_battery_notification");
        if (null != checkPref) {
            // Registering this fragment as the listener routes switch changes through
            // onPreferenceChange and then to handlePreferenceChange.
            checkPref.setOnPreferenceChangeListener(this);
            checkPref.setChecked(BaStorageAgent.getBoolean(ctx, "ba.cfg", "battery_notification", true));
        }
        listPref = (ListPreference) findPreference("pre_battery_notification_threshold");
        if (null != listPref) {
            int battery_notification_threshold = BaStorageAgent.getInt(ctx, "ba.cfg", "battery_notification_threshold", 10);
            // The stored int is passed as the default value, and the listener is attached so that
            // later picks come back through onPreferenceChange.
            listPref.setDefaultValue(battery_notification_threshold);
            listPref.setOnPreferenceChangeListener(this);
            listPref.setSummary(PreferenceHelper.formatSummary(
                    getString(R.string.battery_notification_threshold_summary),
                    PreferenceHelper.lookupLabel(getResources().getStringArray(R.array.battery_notification_threshold_labels),
                            getResources().getStringArray(R.array.battery_notification_threshold_values),
                            battery_notification_threshold),
                    getResources().getColor(R.color.green)));
        }
        listPref = (ListPreference) findPreference("pre_battery_notification_reminder");
        if (null != listPref) {
            int battery_notification_reminder = BaStorageAgent.getInt(ctx, "ba.cfg", "battery_notification_reminder", 2);
            listPref.setDefaultValue(battery_notification_reminder);
            listPref.setOnPreferenceChangeListener(this);
            listPref.setSummary(PreferenceHelper.formatSummary(
                    getString(R.string.battery_notification_reminder_summary),
                    PreferenceHelper.lookupLabel(getResources().getStringArray(R.array.battery_notification_reminder_labels),
                            getResources().getStringArray(R.array.battery_notification_reminder_values),
                            battery_notification_reminder),
                    getResources().getColor(R.color.green)));
        }
        listPref = (ListPreference) findPreference("pre_sync_data_threshold");
        if (null != listPref) {
            // Only the summary of this row is set here; neither its selected value nor its
            // listener is assigned in this method.
            int sync_data_threshold = BatterySettings.getSyncDataThreshold(ctx);
            listPref.setSummary(PreferenceHelper.formatSummary(
                    getString(R.string.sync_data_threshold_summary),
                    PreferenceHelper.lookupLabel(getResources().getStringArray(R.array.sync_data_threshold_labels),
                            getResources().getStringArray(R.array.sync_data_threshold_values),
                            sync_data_threshold),
                    getResources().getColor(R.color.green)));
        }
    }
    
    /**
     * Keeps the dependent rows in step with the stored switch states. A dependent row is added to
     * the "ba_settings" category when it is absent and its switch is on, and it is removed when it
     * is present and its switch is off. The method also swaps the layout of each switch row: the
     * layout with a bottom divider when the switch is off, and the plain layout when it is on.
     */
    private void refreshPreferences(){
        
        final Context ctx = getActivity();
        if (null == ctx)
            return;
        
        PreferenceCategory baCateg = (PreferenceCategory) findPreference("ba_settings");
        boolean bAutoExtend = BatterySettings.isAutoExtend(ctx);
        boolean bBatteryNotification = BaStorageAgent.getBoolean(ctx, "ba.cfg", "battery_notification", true);
        
        OnOffPreference autoExtendPreference = (OnOffPreference) findPreference("pre_auto_extend");
        ListPreference autoExtendThresholdPreference =
                (ListPreference) findPreference("pre_auto_extend_threshold");
        OnOffPreference batteryNotificationPreference = (OnOffPreference) findPreference("pre_battery_notification");
        ListPreference batteryNotificationThresholdPreference = (ListPreference) findPreference("pre_battery_notification_threshold");
        ListPreference batteryNotificationReminderPreference = (ListPreference) findPreference("pre_battery_notification_reminder");
        
        if (null != autoExtendPreference) {
            // With auto extend off, no threshold row follows, so the switch row itself takes the
            // layout with the bottom divider.
            if (!bAutoExtend) {
                autoExtendPreference
                        .setLayoutResource(R.layout.preference_with_bottom_divider);
            } else {
                autoExtendPreference.setLayoutResource(R.layout.preference);
            }
        }
        if (null == autoExtendThresholdPreference) {
            if (bAutoExtend) {
                int extend_threshold = BatterySettings.getAutoExtendThreshold(ctx);
                // The new row is built from the stored threshold and has this fragment as its
                // listener, so later picks reach handlePreferenceChange, which updates its summary
                // and the mode items.
                baCateg.addPreference(PreferenceHelper.createListPreference(ctx,
                        Integer.valueOf(extend_threshold),
                        R.array.auto_extend_threshold_labels,
                        R.array.auto_extend_threshold_values,
                        "pre_auto_extend_threshold",
                        true,
                        PreferenceHelper.formatSummary(
                                getString(R.string.auto_extend_threshold_summary),
                                PreferenceHelper.lookupLabel(getResources().getStringArray(R.array.auto_extend_threshold_labels),
                                        getResources().getStringArray(R.array.auto_extend_threshold_values),
                                        extend_threshold),
                                getResources().getColor(R.color.green)),
                        "",
                        2,
                        getString(R.string.auto_extend_threshold_dialog_title),
                        this,
                        R.layout.preference_with_bottom_divider));
            }
        } else if (!bAutoExtend) {
            // Removing the row when the flag is off means handlePreferenceChange will find no
            // "pre_auto_extend_threshold" row and will skip its summary update.
            baCateg.removePreference(autoExtendThresholdPreference);
        } else {
            // When the row already exists and auto extend is on, the row is kept and only its
            // layout is changed to the one with the bottom divider.
            autoExtendThresholdPreference
                    .setLayoutResource(R.layout.preference_with_bottom_divider);
        }
        
        if (null != batteryNotificationPreference) {
            if (!bBatteryNotification) {
                batteryNotificationPreference
                        .setLayoutResource(R.layout.preference_with_bottom_divider);
            } else {
                batteryNotificationPreference.setLayoutResource(R.layout.preference);
            }
        }
        // The threshold and reminder rows both follow the battery_notification flag, so they
        // appear and disappear together; stored values default to 10 and 2, matching
        // handlePreferenceChange.
        if (null == batteryNotificationThresholdPreference) {
            if (bBatteryNotification) {
                int battery_notification_threshold = BaStorageAgent.getInt(ctx, "ba.cfg", "battery_notification_threshold", 10);
                // Unlike the reminder row, this row is created with -1 in the last argument rather
                // than the divider layout.
                baCateg.addPreference(PreferenceHelper.createListPreference(ctx,
                        Integer.valueOf(battery_notification_threshold),
                        R.array.battery_notification_threshold_labels,
                        R.array.battery_notification_threshold_values,
                        "pre_battery_notification_threshold",
                        true,
                        PreferenceHelper.formatSummary(
                                getString(R.string.battery_notification_threshold_summary),
                                PreferenceHelper.lookupLabel(getResources().getStringArray(R.array.battery_notification_threshold_labels),
                                        getResources().getStringArray(R.array.battery_notification_threshold_values),
                                        battery_notification_threshold),
                                getResources().getColor(R.color.green)),
                        "",
                        4,
                        getString(R.string.battery_notification_title),
                        this,
                        -1));
            }
        } else if (!bBatteryNotification) {
            baCateg.removePreference(batteryNotificationThresholdPreference);
        }
        
        // Created only while notifications are on. The layout with the bottom divider is passed,
        // and this fragment is the listener.
        if (null == batteryNotificationReminderPreference) {
            if (bBatteryNotification) {
                int battery_notification_reminder = BaStorageAgent.getInt(ctx, "ba.cfg", "battery_notification_reminder", 2);
                baCateg.addPreference(PreferenceHelper.createListPreference(ctx,
                        Integer.valueOf(battery_notification_reminder),
                        R.array.battery_notification_reminder_labels,
                        R.array.battery_notification_reminder_values,
                        "pre_battery_notification_reminder",
                        true,
                        PreferenceHelper.formatSummary(
                                getString(R.string.battery_notification_reminder_summary),
                                PreferenceHelper.lookupLabel(getResources().getStringArray(R.array.battery_notification_reminder_labels),
                                        getResources().getStringArray(R.array.battery_notification_reminder_values),
                                        battery_notification_reminder),
                                getResources().getColor(R.color.green)),
                        "",
                        5,
                        getString(R.string.battery_notification_reminder_dialog_title),
                        this,
                        R.layout.preference_with_bottom_divider));
            }
        } else if (!bBatteryNotification) {
            baCateg.removePreference(batteryNotificationReminderPreference);
        }
    }
    
    /**
     * Returns false when the fragment is detached or the key is not one of the six handled ones,
     * which rejects the change; otherwise it returns whatever handlePreferenceChange decides.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean bRet = false;
        
        String strKey = preference.getKey();
        Context ctx = getActivity();
        
        if (null == ctx)
            return bRet;
        
        if ("pre_auto_extend".equals(strKey) || "pre_auto_extend_threshold".equals(strKey)
                || "pre_battery_notification".equals(strKey)
                || "pre_battery_notification_threshold".equals(strKey)
                || "pre_battery_notification_reminder".equals(strKey)
                || "pre_sync_data_threshold".equals(strKey)) {
            return handlePreferenceChange(ctx, strKey, preference, newValue);
        }
        
        return bRet;
    }}
