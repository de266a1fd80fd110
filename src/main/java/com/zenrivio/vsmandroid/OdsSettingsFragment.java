/*
 * Hosts the ODS settings preferences and hands building and change handling to
 * ODSSettingsFragmentHelper. While resumed it is registered as a VsmConfig observer. A change to
 * any ODS config item, or a settings-changed intent naming one, refreshes the radio states on the
 * UI thread.
 */
package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.zenrivio.vsm.config.VsmConfig;

public class OdsSettingsFragment extends SettingsBaseFragment implements Preference.OnPreferenceChangeListener,
        VsmConfig.ConfigChangeObserver {

    private SettingsHelper mOdsSettingsHelper;
    private VsmConfig mConfigMgr;

    /**
     * Stays null until onCreate, so config access before then would fail.
     */
    public OdsSettingsFragment() {
        super();

        this.mConfigMgr = null;
    }

    /**
     * runOnUiThread lets this be called from any thread. It does nothing while detached, and the
     * helper null check covers calls before onCreate.
     */
    private void reloadSettings() {

        Activity activity = this.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mOdsSettingsHelper != null)
                        ((ODSSettingsFragmentHelper) mOdsSettingsHelper).refreshPreference();
                }
            });
        }
    }

    /**
     * Needs onCreate to have run; the helper's handled flag is ignored and super is not called.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mOdsSettingsHelper.processActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAppWillClose() {

    }

    // This function update UI status according configCenter status only.
    @Override
    public void onConfigChanged(String type, String value) {
        // Same item list as onSettingsChanged; value is ignored, and other types leave the screen
        // unchanged.
        if (type.equals("OdsType")
                || type.equals("PackageScan")
                || type.equals("MessageScan")
                || type.equals("OdsScanPathIndex")
                || type.equals("OdsScanPathReal")
                || type.equals("OdsScanCompress")
                || type.equals("OdsCloudScan")) {

            this.reloadSettings();
        }

    }

    /**
     * The helper reads preferences as it is built, so they must be present once super.onCreate
     * returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mOdsSettingsHelper = ODSSettingsFragmentHelper.createInstance(this, this);

        this.mConfigMgr = VsmConfig.getInstance(this.getActivity());

        this.setSubTitle();

    }

    @Override
    public void onDestroy() {
        mConfigMgr.getBoolValue("SETTINGS", "PackageScan", false);

        super.onDestroy();
    }

    /**
     * Paired with registration in onResume, so config callbacks arrive only while the fragment is
     * resumed.
     */
    @Override
    public void onPause() {
        this.mConfigMgr.unregisterConfigChangeObserver(this);
        super.onPause();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return mOdsSettingsHelper.processPreferenceChange(preference, newValue);
    }

    /**
     * Reloads before registering so that changes made while paused are shown.
     */
    @Override
    public void onResume() {
        super.onResume();

        this.reloadSettings();
        this.mConfigMgr.registerConfigChangeObserver(this);
    }

    /**
     * The "settingsItem" extra must be present, since item is used without a null check.
     */
    public void onSettingsChanged(Intent intent) {
        String item = intent.getStringExtra("settingsItem");

        if (item.equals("OdsType")
                || item.equals("PackageScan")
                || item.equals("MessageScan")
                || item.equals("OdsScanPathIndex")
                || item.equals("OdsScanPathReal")
                || item.equals("OdsScanCompress")
                || item.equals("OdsCloudScan")) {
            this.reloadSettings();
        }
    }

    /**
     * Empty hook called once from onCreate; subclasses can override it.
     */
    protected void setSubTitle() {
    }

}
