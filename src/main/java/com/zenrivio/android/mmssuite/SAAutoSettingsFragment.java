/*
 * Shows a checkbox preference that switches SA protection on and off. The checkbox reads as
 * checked only when the stored "protection" flag is true and the runtime config no longer needs
 * the accessibility service opened. A click flips that combined state and writes the result as the
 * stored flag. When switching on while the accessibility service is still needed, the click also
 * launches a guide screen. Between onStart and onStop the fragment listens to the settings store,
 * so each stored change redraws the checkbox through updateSAPreference.
 */
package com.zenrivio.android.mmssuite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.intel.android.storage.Storage;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.resources.R;
import com.ixsarix.utils.StringUtils2;

public class SAAutoSettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener,
        Storage.Listener {

    @Override
    protected void onCreatePreferences(Bundle savedInstanceState) {
        super.onCreatePreferences(savedInstanceState);
        final int xx = R.xml.preference_sa_popup;
        try {
            // Any inflation failure is rethrown as IllegalStateException, so the fragment fails at
            // creation instead of running without its preferences.
            addPreferencesFromResource(xx);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to inflate preferences", e);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        // Accepts every change; the stored flag is written in onPreferenceClick, not here.
        return true;
    }

    private void startAccessibiltyService(Activity activity) {
        // Builds the guide intent with an icon, title, description, the activity to return to and
        // the app's short name, plus step text in which that name fills the placeholders.
        Intent intent = InternalIntent.get(
                activity, "mcafee.intent.action.accessibility_guide");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("icon",
                R.drawable.accessibility_icon_general);
        intent.putExtra("title",
                getString(R.string.sa_as_guide_title));
        intent.putExtra("desc",
                getString(R.string.sa_as_guide_description));
        intent.putExtra("base-activity",
                new Intent(
                        "mcafee.intent.action.main.sa"));
        String productName = activity.getString(R.string.app_short_name);
        intent.putExtra("product-name",
                productName);
        intent.putExtra("initiate-feature",
                "Web Protection");
        intent.putExtra("steps", StringUtils2.formatPlaceholders(
                getString(R.string.steps_enable_accessibility),
                new String[]{productName}));
        startActivity(intent);
    }

    private boolean isSAEnabled(Context activity) {
        // Both conditions must hold; a missing "protection" entry counts as false.
        return !SAComponent.getSARuntimeConfig(activity).needOpenAccessiblityService()
                && SAStorageAgent.getSettings(activity).getBoolean("protection", /* default == */ false);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Activity activity = getActivity();
        if (activity != null
                && "sa_pref_protection_settings_key".equals(preference.getKey())) {
            // The new value inverts the combined state, not the raw flag: if the flag is already
            // true but the service is still needed, isSAEnabled is false, so the click writes true
            // again and opens the guide.
            boolean newValue = !isSAEnabled(activity);

            SAStorageAgent.getSettings(activity).transaction()
                    .putBoolean("protection", newValue)
                    .commit();
            // Returns true only when the guide was launched; every other path returns false,
            // including a toggle when the service is already available.
            if (newValue && SAComponent.getSARuntimeConfig(activity).needOpenAccessiblityService()) {
                startAccessibiltyService(activity);
                return true;
            }
        }

        return false;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registers before the first refresh, so later writes trigger a redraw; these include the
        // one made by onPreferenceClick.
        SAStorageAgent.getSettings(getActivity()).registerOnStorageChangeListener(this);
        updateSAPreference();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so no storage callbacks reach the fragment while
        // it is stopped.
        SAStorageAgent.getSettings(getActivity()).unregisterOnStorageChangeListener(this);
    }

    @Override
    public void onStorageChanged(Storage storage, String key) {
        updateSAPreference();
    }

    private void updateSAPreference() {
        Activity activity = getActivity();
        boolean siteAdvisorEnabledAndAccessibilityRegistered;
        // Skipped while detached; otherwise it re-reads the combined state and re-attaches both
        // listeners on each refresh.
        if (activity != null) {
            CheckBoxPreference safePref = (CheckBoxPreference)
                    findPreference("sa_pref_protection_settings_key");
            siteAdvisorEnabledAndAccessibilityRegistered = isSAEnabled(activity);
            safePref.setChecked(siteAdvisorEnabledAndAccessibilityRegistered);
            safePref.setOnPreferenceChangeListener(this);
            safePref.setOnPreferenceClickListener(this);
        }
    }
}
