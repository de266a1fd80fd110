/*
 * Builds the web protection settings screen from a preference XML and keeps three checkboxes (web
 * protection, web alert toast and Wi-Fi protection) in step with SASettings and WiFiSettings.
 * onCreate fetches both stores and the runtime config. onCreatePreferences hides or disables each
 * checkbox according to the license and wires the change listener. onResume re-derives the checked
 * states. Turning a protection on writes the setting at once, but the checkbox change can be
 * declined while the accessibility guide or a permission request runs. Turning a protection off
 * goes through a confirmation dialog that does the write itself.
 */
package com.zenrivio.android.mmssuite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.v4.app.FragmentActivity;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.intel.android.log.Logger;
import com.zenrivio.android.configuration.Configuration;
import com.zenrivio.android.siteadvisor.service.SiteAdvisorManager;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.utils.PermissionUtil;
import com.ixsarix.utils.StringUtils2;

public class SASettingsFragment extends PreferenceFragment
    implements Preference.OnPreferenceChangeListener
{
    /**
     * The stores and the runtime config are set in onCreate and then dereferenced by the change
     * listener, the dialogs and onResume.
     */
    private SASettings  mWebSettings    = null;
    private WiFiSettings  mWiFiSettings    = null;
    /**
     * A checkbox reference is null when its preference is absent from the XML or was removed for
     * licensing; every use checks for null.
     */
    private CheckBoxPreference mWebProtectionPref;
    private CheckBoxPreference mWiFiProtectionPref;
    private CheckBoxPreference mWebAlertPref;
    private Configuration.Runtime mRuntime;
    
    /**
     * These ids are passed to showDialog. onCreateDialog compares against the literals 1 and 2,
     * which must stay equal to these constants.
     */
    private static final int  DIALOG_SA_OFF = 1;
    private static final int  DIALOG_WIFI_OFF = 2;
    
    /**
     * Web protection is shown as on only when the stored flag is true and the accessibility
     * service no longer needs opening. The box therefore stays unchecked until the user finishes
     * the guide.
     */
    private boolean isSAEnabled(){
        return !mRuntime.needOpenAccessiblityService() &&
                mWebSettings.getBoolean(SASettings.KEY_PROTECTION, false);
    }
    
    /**
     * Wi-Fi protection is shown as on only when the stored flag is true and no runtime permission
     * is still missing.
     */
    private boolean isWifiEnabled(Context context){
        return  !SAComponent.needRuntimePermissionForWIFI(context) && 
                mWiFiSettings.getBoolean("WiFiprotection", false);
    }
    
    /*
     *  Opens the guide screen for enabling the accessibility service
     */
    private void startAccessibiltyService(Activity activity) {
        // The extras describe the guide screen's content and carry this screen's launching intent
        // under "base-activity".
        Intent intent = InternalIntent.get(activity, "mcafee.intent.action.accessibility_guide");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("icon", R.drawable.accessibility_icon_general);
        intent.putExtra("title", getString(R.string.sa_as_guide_title));
        intent.putExtra("desc", getString(R.string.sa_as_guide_description));
        intent.putExtra("base-activity", getActivity().getIntent());    
        String productNameKey = activity.getString(R.string.app_short_name);
        intent.putExtra("product-name", productNameKey);
        intent.putExtra("initiate-feature","Web Protection");
        String strSteps = getString(R.string.steps_enable_accessibility);
        // The steps text has its placeholders filled with the app's short name.
        strSteps = StringUtils2.formatPlaceholders(strSteps, new String[] { productNameKey });
        intent.putExtra("steps", strSteps);
        startActivity(intent);
    }
    
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        
        mWebSettings = SAStorageAgent.getSettings(getActivity());
        mWiFiSettings = WiFiStorageAgent.getSettings(getActivity());
        mRuntime = SAComponent.getSARuntimeConfig(getActivity());
    }
    
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        
        // In both dialogs, "let on" does nothing, and the box keeps its checked state because
        // onPreferenceChange declined the uncheck. Only "turn off" performs the write.
        if ((1 == id)) 
        {
            FragmentActivity activity = getActivity();
            dialog = new AlertDialog.Builder(activity)
                .setBtnPaneOrientation(LinearLayout.HORIZONTAL)
                .setTitle(getString(R.string.sa_popup_disabled))
                .setPositiveButton(R.string.btn_let_on, 
                                   0,
                                   new DialogInterface.OnClickListener() 
                                   {
                                        public void onClick(DialogInterface dialog, int which) 
                                        {

                                        }
                                   })
                .setNegativeButton(R.string.btn_turn_off, 
                                   1,
                                   new DialogInterface.OnClickListener() 
                                   {
                                        public void onClick(DialogInterface dialog, int which) 
                                        {
                                            // The write goes through the shared store, so
                                            // listeners such as the main entry refresh. The box is
                                            // then unchecked by hand, since the original change
                                            // was declined.
                                            mWebSettings.transaction()
                                                        .putBoolean(SASettings.KEY_PROTECTION, false)
                                                        .commit();
                                            mWebProtectionPref.setChecked(false);
                                            
                                            // The event is reported only while the fragment is
                                            // still attached when the button is pressed.
                                            if (getActivity() != null) {
                                                ReportManager reportManager = new ReportManagerDelegate(getActivity().getApplicationContext());
                                                if (reportManager.isAvailable()) {
                                                    Report report = ReportBuilder.build("event");
                                                    report.putField("event", "settings_web_security_disabled");
                                                    report.putField("category", "Settings");
                                                    report.putField("action", "Web Security Disabled");
                                                    report.putField("feature", "General");
                                                    report.putField("screen", "Settings - Web Security");
                                                    report.putField("interactive", String.valueOf(true));
                                                    report.putField("desired", String.valueOf(false));
                                                    reportManager.report(report);
                                                }
                                            }
                                       }
                                    })
                 .create();
        }
        else if((2 == id)) 
        {
            // Mirrors the web dialog for Wi-Fi, reporting a separate event name.
            FragmentActivity activity = getActivity();
            dialog = new AlertDialog.Builder(activity)
                .setBtnPaneOrientation(LinearLayout.HORIZONTAL)
                .setTitle(getString(R.string.wifi_popup_disabled))
                .setPositiveButton(R.string.btn_let_on, 
                                   0,
                                   new DialogInterface.OnClickListener() 
                                   {
                                        public void onClick(DialogInterface dialog, int which) 
                                        {

                                        }
                                   })
                .setNegativeButton(R.string.btn_turn_off, 
                                   1,
                                   new DialogInterface.OnClickListener() 
                                   {
                                        public void onClick(DialogInterface dialog, int which) 
                                        {
                                            mWiFiSettings.transaction()
                                                        .putBoolean("WiFiprotection", false)
                                                        .commit();
                                            mWiFiProtectionPref.setChecked(false);
                                            
                                            if (getActivity() != null) {
                                                ReportManager reportManager = new ReportManagerDelegate(getActivity().getApplicationContext());
                                                if (reportManager.isAvailable()) {
                                                    Report report = ReportBuilder.build("event");
                                                    report.putField("event", "settings_web_security_wifi_disabled");
                                                    report.putField("category", "Settings");
                                                    report.putField("action", "Wi-Fi Security Disabled");
                                                    report.putField("feature", "General");
                                                    report.putField("screen", "Settings - Web Security");
                                                    
                                                    report.putField("interactive", String.valueOf(true));
                                                    report.putField("desired", String.valueOf(false));
                                                    reportManager.report(report);
                                                }
                                            }
                                       }
                                    })
                 .create();
        }
        else
        {
            dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }

    @Override
    protected void onCreatePreferences(Bundle savedInstanceState)
    {
        super.onCreatePreferences(savedInstanceState);
        
        // Each protection checkbox gets one of three treatments by license. If the feature is not
        // visible, the checkbox is removed and its reference cleared. If it is visible but not
        // enabled, the checkbox is shown disabled with no listener. Otherwise it gets this
        // fragment as its change listener.
        Context context = getActivity().getApplicationContext();
        LicenseManager licenseManager = new LicenseManagerDelegate(context);
        
        PreferenceCategory SAProtectionCategory = (PreferenceCategory)findPreference("sa_pref_protection_settings_key");
        mWebProtectionPref = (CheckBoxPreference)findPreference("sa_pref_protection_on_key");
        boolean SA_pref_enabled = licenseManager.isFeatureEnabled(context.getString(R.string.feature_sa));
        boolean SA_pref_visible = licenseManager.isFeatureVisible(context.getString(R.string.feature_sa));
        if(mWebProtectionPref != null){
            if (!SA_pref_visible) {
                if(SAProtectionCategory != null) {
                    SAProtectionCategory.removePreference(mWebProtectionPref);
                    mWebProtectionPref = null;
                }
            } else if (!SA_pref_enabled) {
                if(SAProtectionCategory != null) {
                    mWebProtectionPref.setEnabled(false);
                }
            } else {
                mWebProtectionPref.setOnPreferenceChangeListener(this);
            }
        }

        // The alert checkbox follows only the web feature's enabled flag and is never removed.
        mWebAlertPref = (CheckBoxPreference)findPreference("sa_pref_protection_alert_on_key");
        if(mWebAlertPref != null){
            if (!SA_pref_enabled) {
                mWebAlertPref.setEnabled(false);
            }else {
                mWebAlertPref.setOnPreferenceChangeListener(this);
            }
        }
        
        mWiFiProtectionPref = (CheckBoxPreference)findPreference("wifi_pref_protection_on_key");
        boolean WiFi_pref_enabled = licenseManager.isFeatureEnabled(context.getString(R.string.feature_wifi_protection));
        boolean WiFi_pref_visible = licenseManager.isFeatureVisible(context.getString(R.string.feature_wifi_protection));
        if(mWiFiProtectionPref != null){
            if (!WiFi_pref_visible) {
                if(SAProtectionCategory != null) {
                    SAProtectionCategory.removePreference(mWiFiProtectionPref);
                }
                mWiFiProtectionPref = null;
            } else if (!WiFi_pref_enabled) {
                if(SAProtectionCategory != null) {
                    mWiFiProtectionPref.setEnabled(false);
                }
            } else {
                mWiFiProtectionPref.setOnPreferenceChangeListener(this);
            }
        }
    }

    @Override
    protected void onInitializeAttributes(Context context)
    {
        mAttrName = "sa|wp";
        // Supplies the preference XML and the title that the base fragment uses to build the
        // screen.
        mAttrPreferences   = R.xml.sa_mms_pref_settings;
        mAttrTitle         = context.getText(R.string.mms_sa_main_title);
    }

    /**
     * Returning false tells the preference framework to keep the checkbox's old state. For
     * example, turning web protection on while the accessibility service still needs opening
     * stores true, opens the guide and returns false. The box stays unchecked until onResume finds
     * the service enabled.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        boolean result=true;
        
        if (preference == mWebProtectionPref) 
        {
            // The instanceof test alone already rejects null.
            if ((newValue != null) && (newValue instanceof Boolean)) 
            {
                if (((Boolean)newValue).booleanValue()) 
                {
                    mWebSettings.transaction()
                                .putBoolean(SASettings.KEY_PROTECTION, true)
                                .commit();

                    if (mRuntime.needOpenAccessiblityService()) {
                        FragmentActivity context = getActivity();
                        if (context != null) {
                            startAccessibiltyService(context);
                        }
                        result = false;
                    }
                }
                else 
                {
                    // The write is deferred to the dialog's "turn off" button, so the box stays
                    // checked for now.
                    showDialog(DIALOG_SA_OFF);
                    result = false;
                }
            }
        }
        else if (preference == mWebAlertPref) 
        {
            if ((newValue != null) && (newValue instanceof Boolean)) 
            {
                // The toast setting takes effect at once with no dialog. The new value is also
                // passed to the navigation manager singleton.
                mWebSettings.transaction()
                            .putBoolean(SASettings.KEY_TOAST, (Boolean)newValue)
                            .commit();
                SiteAdvisorManager.getInstance().setLaunchToastOnNextNavigation((Boolean)newValue);
                result = true;
            }

        }
        else if (preference == mWiFiProtectionPref) 
        {
            if ((newValue != null) && (newValue instanceof Boolean)) 
            {
                if (((Boolean)newValue).booleanValue()) 
                {
                    mWiFiSettings.transaction()
                    .putBoolean("WiFiprotection", true)
                    .commit();
            
                    FragmentActivity activity = getActivity();
                    // When a runtime permission is missing, it is requested and the box stays
                    // unchecked. The permission callback writes true again only if every valid
                    // permission is granted.
                    if (activity != null && SAComponent.needRuntimePermissionForWIFI(activity)) {
                        requestPermission();
                        result = false;
                    }

                }
                else 
                {
                    showDialog(DIALOG_WIFI_OFF);
                    result = false;
                }
            }
        }
        return result;
    }
    
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        // The states are recomputed on each resume because the guide screen, permission dialogs or
        // the dialogs above may have changed them while this screen was away.
        FragmentActivity activity = getActivity();
        if(activity == null)
            return;
        
        if(mWebProtectionPref != null)
        {
           mWebProtectionPref.setChecked(isSAEnabled());
        }
        
        if(mWebAlertPref != null)
            mWebAlertPref.setChecked(mWebSettings.getBoolean(SASettings.KEY_TOAST, false));
        
        if(mWiFiProtectionPref != null)
        {
           mWiFiProtectionPref.setChecked(isWifiEnabled(activity));
        }
    }

    /**
     * Reports the ungranted permissions before the request and the invalid results after it. The
     * host activity must be a BaseActivity, because it is cast to one unconditionally.
     */
    protected void requestPermission()
    {
            final Activity activity = getActivity();
            if (activity != null) {
                PermissionUtil.sendEventReport(activity, "Wi-Fi Security",
                        PermissionUtil.getUngrantedPermissions(activity, SAComponent.getRuntimePermissionForWIFI()), null);
                BaseActivity baseActivity = (BaseActivity) activity;
                baseActivity.requestPermissions(SAComponent.getRuntimePermissionForWIFI(), new BaseActivity.PermissionResult() {
                    @Override
                    public void onRequestPermissionsResult(String[] validPermissions, boolean[] validGrantResults,
                            String[] invalidPermissions, boolean[] invalidGrantResults) {

                        PermissionUtil.sendEventReport(activity.getApplicationContext(), "Wi-Fi Security", invalidPermissions,
                                invalidGrantResults);
                        // Re-committing true notifies store listeners. This callback leaves the
                        // checkbox unchanged; onResume re-derives it from the permission and the
                        // stored flag the next time it runs.
                        if (PermissionUtil.isAllTrue(validGrantResults)) {
                            mWiFiSettings
                                    .transaction()
                                    .putBoolean("WiFiprotection", true)
                                    .commit();
                            return;
                        }
                        // show toast
                        Logger.info("EntryFragment", "show no permission toast.");
                        // If any valid permission was denied, a toast explains this and the stored
                        // value is left as it was.
                        ToastUtils.makeText(activity.getApplicationContext(), R.string.ws_no_permissions_tips, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
}
