/*
 * Builds and runs the ODS settings screen: three radio preferences pick quick, full or custom
 * scan, and checkbox and path preferences hold the custom options, all backed by the "SETTINGS"
 * section of VsmConfig. createInstance runs initPreference at once, which reads stored values and
 * hides the message checkbox when the message-scan feature is off or the device looks like a
 * tablet. The owning fragment then passes preference changes to processPreferenceChange and
 * activity results to processActivityResult. Those write config, send change events and refresh
 * summaries and radio states. sMsgFeatureEnabled and sIsTablet are set in initPreference and read
 * by setEnabled, initCustomOds and setMsgScan, so they depend on it having run.
 */
package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.telephony.TelephonyManager;

import com.zenrivio.fragment.FragmentExActivity;
import com.zenrivio.resources.R;
import com.zenrivio.utils.JniHelper;
import com.zenrivio.utils.ScanUtils;
import com.zenrivio.vsm.config.Customization;
import com.zenrivio.vsm.config.VsmConfig;

public class ODSSettingsFragmentHelper implements Preference.OnPreferenceClickListener, SettingsHelper {

    /**
     * Values stored under "OdsType"; getOdsType and updateOdsTypeChecked both treat any other
     * stored number like ODS_FULL.
     */
    public static final int ODS_QUICK = 0;
    public static final int ODS_FULL = 1;
    public static final int ODS_CUSTOM = 2;

    /**
     * Indexes stored under "OdsScanPathIndex". setFileScan never writes INVALID, and BROWSE means
     * the shown path comes from "OdsScanPathReal" rather than from the title array.
     */
    public static final int SCAN_PATH_INDEX_INVALID = -1;
    public static final int SCAN_PATH_INDEX_NONE = 0;
    public static final int SCAN_PATH_INDEX_SDCARD = 1;
    public static final int SCAN_PATH_INDEX_MEDIA = 2;
    public static final int SCAN_PATH_INDEX_FULL = 3;
    public static final int SCAN_PATH_INDEX_BROWSE = 4;

    /**
     * Keys passed to mSettings.findPreference; they must match the preferences the fragment has
     * loaded.
     */
    private static final String KEY_CATEGORY = "pref_category_ods";
    private static final String KEY_QUICK = "pref_ods_quick_scan";
    private static final String KEY_FULL = "pref_ods_full_scan";
    private static final String KEY_CUSTOM = "pref_ods_custom_scan";
    private static final String KEY_APP = "pref_key_ods_app";
    private static final String KEY_PATH = "pref_key_ods_path";
    private static final String KEY_MSG = "pref_key_ods_msg";

    private Context mContext;
    private SettingsBaseFragment mSettings;
    private VsmConfig mConfigMgr = null;
    private Preference.OnPreferenceChangeListener mListener;
    /**
     * Filled by setCustomOdsCfg from stored values and passed to setManualScanType when the custom
     * type is chosen.
     */
    private VsmConfig.ScanConfig mScanCfg = null;

    private static final String SECTION = "SETTINGS";
    /**
     * Static, so the most recent initPreference call decides these for every instance; the
     * defaults apply only before any helper has been built.
     */
    private static boolean sMsgFeatureEnabled = true;
    private static boolean sIsTablet = false;

    /**
     * Calls initPreference at once, so the fragment must already be attached (mContext comes from
     * getActivity()) and hold its preferences.
     */
    private ODSSettingsFragmentHelper(SettingsBaseFragment settings, Preference.OnPreferenceChangeListener listener) {
        this.mContext = settings.getActivity();
        this.mConfigMgr = VsmConfig.getInstance(this.mContext);
        this.mScanCfg = this.mConfigMgr.new ScanConfig(this.mContext);
        this.mSettings = settings;
        this.mListener = listener;
        initPreference();
    }

    public static ODSSettingsFragmentHelper createInstance(SettingsBaseFragment settings,
            Preference.OnPreferenceChangeListener listener) {

        ODSSettingsFragmentHelper helper = new ODSSettingsFragmentHelper(settings, listener);

        return helper;
    }

    /**
     * Maps the stored "OdsType" to an abbreviation string: a stored 2 gives the custom
     * abbreviation, while an unknown value such as 7 hits default and keeps the preset full
     * abbreviation.
     */
    public static String getOdsType(Context context) {

        VsmConfig config = VsmConfig.getInstance(context);

        int type = config.getIntValue(SECTION, "OdsType", ODS_QUICK);

        int id = R.string.vsm_ods_full_scan_abbr;

        switch (type) {
        case ODS_QUICK:
            id = R.string.vsm_ods_quick_scan_abbr;
            break;
        case ODS_FULL:
            id = R.string.vsm_ods_full_scan_abbr;
            break;

        case ODS_CUSTOM:
            id = R.string.vsm_ods_custom_scan_abbr;
            break;

        default:

            break;
        }

        return context.getResources().getString(id);

    }

    /**
     * Returns the stored "OdsScanPathReal", or "/" when that item has no value.
     */
    private String getScanRealPath() {
        String curpath = "/";
        String temp = this.mConfigMgr.getValue(SECTION, "OdsScanPathReal");

        if (temp != null)
            curpath = temp;

        return curpath;
    }

    /**
     * A config item that is not stored counts as checked (default true). The key must resolve to a
     * CheckBoxPreference, because pref is used with no null check.
     */
    private void initCheckBoxPreference(String configItem, String key, boolean enable) {
        CheckBoxPreference pref = (CheckBoxPreference) mSettings.findPreference(key);

        boolean checked = this.mConfigMgr.getBoolValue(SECTION, configItem, true);

        pref.setOnPreferenceChangeListener(mListener);
        pref.setChecked(checked);
        pref.setEnabled(enable);
    }

    /**
     * The custom sub-options get the enable flag the caller passes. The message checkbox is
     * touched only under the same condition that kept it in initPreference. Registering this
     * helper as click listener makes each click re-read the stored path index, which defaults to
     * SCAN_PATH_INDEX_FULL.
     */
    private void initCustomOds(boolean enable) {
        initCheckBoxPreference("PackageScan", KEY_APP, enable);

        if (sMsgFeatureEnabled && !sIsTablet)
            initCheckBoxPreference("MessageScan", KEY_MSG, enable);

        int index = this.mConfigMgr.getIntValue(SECTION, "OdsScanPathIndex", SCAN_PATH_INDEX_FULL);
        CustomScanFilePreference pref = (CustomScanFilePreference) mSettings.findPreference(KEY_PATH);
        pref.setHolderFragment(mSettings);
        pref.setActivity((FragmentExActivity) mSettings.getActivity());
        pref.setOnPreferenceChangeListener(mListener);
        pref.setEnabled(enable);
        pref.setOnPreferenceClickListener(this);
        setScanPathSummary(pref, index);
    }

    private void initPreference() {

        PreferenceCategory pref = (PreferenceCategory) mSettings.findPreference(KEY_CATEGORY);

        sMsgFeatureEnabled = Customization.getInstance(null).isFeatureEnabled(
                Customization.CustomizedFeature.FEATURE_SUPPORT_MESSAGE_SCAN);

        // Counts as a tablet only when both checks see no telephony: the phone type is
        // PHONE_TYPE_NONE and FEATURE_TELEPHONY is absent.
        TelephonyManager telmgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        boolean phoneDevice = (telmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        boolean phoneFR = mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

        sIsTablet = !phoneDevice && !phoneFR;

        CheckBoxPreference quickScan = (CheckBoxPreference) mSettings.findPreference(KEY_QUICK);
        if (null != quickScan && sIsTablet)
            quickScan.setSummary(R.string.vsm_ods_quick_scan_summary_no_sim);

        // Because the message preference is removed here, every later access to KEY_MSG is guarded
        // by this same condition.
        if (!sMsgFeatureEnabled || sIsTablet)
            pref.removePreference(mSettings.findPreference(KEY_MSG));

        int type = this.mConfigMgr.getIntValue(SECTION, "OdsType", ODS_QUICK);

        updateOdsTypeChecked(type);
        // The enable pass below runs after this one and sets the same flag on the custom
        // sub-options, so its value replaces the one given here.
        this.initCustomOds(type == ODS_CUSTOM ? true : false);

        // check if readonlymode
        boolean isReadOnlyMode = VsmConfig.getInstance(this.mContext).isSettingsReadOnly();
        // Read-only mode disables everything whether or not a scan is running; otherwise a running
        // scan task disables the screen.
        if (isReadOnlyMode) {
            /* If readonlymode is set */
            setEnabled(false);
        } else {
            /* Disable the Preference if a scan task is running. */
            boolean hasRunningTask = ScanUtils.hasRunningScanTask(this.mContext);
            setEnabled(!hasRunningTask);
        }

    }

    /**
     * Stores "true" or "false" and sends change event 102 only when setValue reports that it
     * saved.
     */
    private void setAppScan(boolean scanApp) {
        boolean saved = false;

        String value = Boolean.valueOf(scanApp).toString();

        saved = this.mConfigMgr.setValue(SECTION, "PackageScan", value);

        if (saved) {
            SettingsBaseFragment.sendChangedEventWithoutBroadcast(this.mContext, 102);
        }
    }

    /**
     * Takes the custom options from stored config, not from the preferences. App and message
     * scanning default to true, compression is always set on, and the directory comes from
     * getScanRealPath.
     */
    private void setCustomOdsCfg() {

        boolean scanApp = this.mConfigMgr.getBoolValue(SECTION, "PackageScan", true);
        mScanCfg.mScanApp = scanApp;

        boolean scanMsg = this.mConfigMgr.getBoolValue(SECTION, "MessageScan", true);
        mScanCfg.mScanMsg = scanMsg;

        int scanFileIdx = this.mConfigMgr.getIntValue(SECTION, "OdsScanPathIndex",
                SCAN_PATH_INDEX_FULL);
        mScanCfg.mScanFileIndex = scanFileIdx;
        mScanCfg.mScanCompress = true;
        mScanCfg.mScanDirPath = getScanRealPath();
        this.mConfigMgr.setManualScanType(ODS_CUSTOM, mScanCfg);

    }

    /**
     * Each listed key must still exist; the message preference is skipped under the condition that
     * removed it.
     */
    private void setEnabled(boolean enabled) {
        mSettings.findPreference(KEY_QUICK).setEnabled(enabled);
        mSettings.findPreference(KEY_FULL).setEnabled(enabled);
        mSettings.findPreference(KEY_CUSTOM).setEnabled(enabled);
        mSettings.findPreference(KEY_PATH).setEnabled(enabled);
        mSettings.findPreference(KEY_APP).setEnabled(enabled);
        if (sMsgFeatureEnabled && !sIsTablet) {
            mSettings.findPreference(KEY_MSG).setEnabled(enabled);
        }
    }

    /**
     * An INVALID index is ignored, so the stored index is kept. Other values are stored as decimal
     * strings and raise event 106 when saved.
     */
    private void setFileScan(int fileScan) {

        if (fileScan == SCAN_PATH_INDEX_INVALID) {
            return;
        }
        boolean saved = false;

        String value = Integer.valueOf(fileScan).toString();

        saved = this.mConfigMgr.setValue(SECTION, "OdsScanPathIndex", value);
        if (saved) {
            SettingsBaseFragment.sendChangedEventWithoutBroadcast(this.mContext, 106);
        }

    }

    /**
     * Quick and full pass no scan config; only the custom type supplies one.
     */
    private void setFullOdsCfg() {
        VsmConfig.getInstance(this.mContext).setManualScanType(ODS_FULL, null);
    }

    /**
     * Does nothing when the message option is hidden, so "MessageScan" is not written then.
     */
    private void setMsgScan(boolean scanMsg) {

        if (sMsgFeatureEnabled && !sIsTablet) {
            boolean saved = false;

            String value = Boolean.valueOf(scanMsg).toString();

            saved = this.mConfigMgr.setValue(SECTION, "MessageScan", value);
            if (saved) {
                SettingsBaseFragment.sendChangedEventWithoutBroadcast(this.mContext, 101);
            }
        }

    }

    /**
     * The setValue result is ignored and no change event is sent, unlike in the option setters.
     */
    private void setOdsTypeCfg(int type) {

        this.mConfigMgr.setValue(SECTION, "OdsType", Integer.toString(type));
    }

    private void setQuickOdsCfg() {
        VsmConfig.getInstance(this.mContext).setManualScanType(ODS_QUICK, null);
    }

    /**
     * A BROWSE index shows the stored real path, and any other index shows the title array entry
     * at that index, so the array needs an entry for each such index. The preference value always
     * carries realPath, even when not browsing.
     */
    private void setScanPathSummary(CustomScanFilePreference pref, int index) {
        Resources res = this.mSettings.getResources();
        String[] paths = res.getStringArray(R.array.vsm_array_scan_pathes_title);

        String realPath = getScanRealPath();

        String strValue;
        if (index == SCAN_PATH_INDEX_BROWSE) {
            strValue = realPath;
        } else {
            strValue = paths[index];
        }

        pref.setValue(new ItemValue(index, realPath));
        String summary = res.getString(R.string.vsm_ods_file_scan_summary, strValue);
        pref.setSummary(summary);
    }

    /**
     * Listeners are attached the first time only, judged by quick_scan alone. The three states are
     * set by hand so that exactly one radio is checked; an unknown type checks full.
     */
    private void updateOdsTypeChecked(int type) {

        RadioButtonPreference quick_scan = (RadioButtonPreference) mSettings.findPreference(KEY_QUICK);
        RadioButtonPreference full_scan = (RadioButtonPreference) mSettings.findPreference(KEY_FULL);
        RadioButtonPreference custom_scan = (RadioButtonPreference) mSettings.findPreference(KEY_CUSTOM);

        if (quick_scan.getOnPreferenceChangeListener() == null) {

            quick_scan.setOnPreferenceChangeListener(mListener);
            full_scan.setOnPreferenceChangeListener(mListener);
            custom_scan.setOnPreferenceChangeListener(mListener);

        }

        if (type == ODS_QUICK) {

            quick_scan.setChecked(true);
            full_scan.setChecked(false);
            custom_scan.setChecked(false);

        } else if (type == ODS_FULL) {

            quick_scan.setChecked(false);
            full_scan.setChecked(true);
            custom_scan.setChecked(false);

        } else if (type == ODS_CUSTOM) {

            quick_scan.setChecked(false);
            full_scan.setChecked(false);
            custom_scan.setChecked(true);

        } else {

            quick_scan.setChecked(false);
            full_scan.setChecked(true);
            custom_scan.setChecked(false);

        }

    }

    /**
     * Refreshes the summary from the stored index before the click is handled; returning false
     * leaves normal click handling in place.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        int index = this.mConfigMgr.getIntValue(SECTION, "OdsScanPathIndex", SCAN_PATH_INDEX_FULL);
        CustomScanFilePreference pref = (CustomScanFilePreference) preference;

        setScanPathSummary(pref, index);

        return false;
    }

    /**
     * Handles only SCAN_PATH_REQUEST_CODE and returns false for any other code. The chosen path is
     * read from the "retValue" extra and passed through JniHelper.resolveSymLink. A null result, a
     * failed result or missing data leaves the preference as it was but still returns true.
     */
    @Override
    public boolean processActivityResult(int requestCode, int resultCode, Intent data) {
        boolean result = true;

        if (requestCode == CustomScanFilePreference.SCAN_PATH_REQUEST_CODE) {

            if (resultCode == Activity.RESULT_OK && data != null) {

                String uri = data.getStringExtra("retValue");

                String filePath = JniHelper.resolveSymLink(uri);

                if (filePath != null) {

                    CustomScanFilePreference pref = (CustomScanFilePreference) mSettings.findPreference(KEY_PATH);

                    pref.setValue(new ItemValue(SCAN_PATH_INDEX_BROWSE, filePath));

                    pref.onActivityResult();

                }

            }

        } else {

            result = false;
        }

        return result;
    }

    /**
     * For a radio key, the manual scan type is applied, then the radio states, then "OdsType" is
     * stored. Unknown keys return false.
     */
    @Override
    public boolean processPreferenceChange(Preference preference, Object newValue) {
        boolean result = true;

        String key = preference.getKey();

        if (key.equals(KEY_QUICK)) {
            setQuickOdsCfg();
            updateOdsTypeChecked(ODS_QUICK);
            setOdsTypeCfg(ODS_QUICK);
        } else if (key.equals(KEY_FULL)) {
            setFullOdsCfg();
            updateOdsTypeChecked(ODS_FULL);
            setOdsTypeCfg(ODS_FULL);
        } else if (key.equals(KEY_CUSTOM)) {
            setCustomOdsCfg();
            updateOdsTypeChecked(ODS_CUSTOM);
            setOdsTypeCfg(ODS_CUSTOM);
        } else if (key.equals(KEY_APP)) {
            setAppScan(((Boolean) newValue).booleanValue());
        } else if (key.equals(KEY_MSG)) {
            setMsgScan(((Boolean) newValue).booleanValue());
        } else if (key.equals(KEY_PATH)) {
            // Example: ItemValue(4, "/x") stores index 4, stores "/x" as the real path and shows
            // "/x". ItemValue(-1, …) stores nothing and builds the summary from the stored index.
            // Both path writes send event 106.
            ItemValue value = (ItemValue) newValue;
            int index = value.mId;
            setFileScan(index);
            if (index == SCAN_PATH_INDEX_BROWSE) {
                String path = value.mPath;
                if (this.mConfigMgr.setValue(SECTION, "OdsScanPathReal", path)) {
                    SettingsBaseFragment.sendChangedEventWithoutBroadcast(this.mContext, 106);
                }
            }

            if (index == SCAN_PATH_INDEX_INVALID) {
                index = this.mConfigMgr.getIntValue(SECTION, "OdsScanPathIndex", SCAN_PATH_INDEX_FULL);
            }
            setScanPathSummary((CustomScanFilePreference) preference, index);
        }

        else {
            result = false;
        }

        return result;
    }

    /**
     * Refreshes only the radio states; the checkboxes and path summary are not re-read here.
     */
    public void refreshPreference() {
        int type = this.mConfigMgr.getIntValue(SECTION, "OdsType", ODS_QUICK);
        updateOdsTypeChecked(type);
    }

}
