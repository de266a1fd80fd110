/*
 * Shows a main-screen entry for web and Wi-Fi protection that sets a Safe or Reminding status and
 * a colored on/off summary from the shared SASettings and WiFiSettings stores.
 * onInitializeAttributes must run first because it fetches both stores. onStart registers this
 * fragment as a listener on both and refreshes, and onStop unregisters. A change to a protection
 * or accessibility key re-runs the refresh on the UI thread. A click also sends an analytics event
 * tagged with the current status color.
 */
package com.zenrivio.android.mmssuite;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.View;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.storage.Storage;
import com.zenrivio.fragment.toolkit.StatusFeatureFragment;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.wsstorage.MSSComponentConfig;

/**
 * An entry becomes Reminding when any protection it is licensed to show is off or still needs
 * setup; otherwise it stays Safe.
 */
public class SAMainEntryFragment extends StatusFeatureFragment
    implements Storage.Listener
{
    public static final String STACKNAME_SA_ENTRY_SAMENU = "sa_entry_samenu";
    
    /**
     * Both stores are assigned in onInitializeAttributes and stay null until then, so onStart,
     * onStop and refreshFragment all depend on that call having run.
     */
    private SASettings  mWebSettings    = null;
    private WiFiSettings  mWiFiSettings    = null;
    private String      mSummaryPrefix;

    /**
     * Starts from Safe, the safe color and the "on" string, and downgrades all three together when
     * any check fails. It returns early without touching the UI when the fragment is detached or
     * the feature is disabled.
     */
    private void refreshFragment()
    {
        Activity activity = getActivity();
        if(activity == null)
            return;
            
        if(!isFeatureEnable())
            return;
        
        
        RiskLevel appAdvisorStatus = RiskLevel.Safe;
        int status_color_id = R.color.text_safe;
        int status_string_id = R.string.state_on;
        boolean isWebProtectionOff = false, isWiFiProtectionOff = false;
        
        // A protection whose feature the license hides is never counted as off, so it cannot
        // downgrade the status.
        LicenseManager licenseManager = new LicenseManagerDelegate(activity);
        /*Checking Web/Wi-Fi Protection against device web/wifi protection license type*/
        //WebProtection
        if(licenseManager.isFeatureVisible(activity.getString(R.string.feature_sa)))
        {
            if(!mWebSettings.getBoolean(SASettings.KEY_PROTECTION, false))
            {
                isWebProtectionOff = true;
            }
        }

        //Wi-Fi Protection
        if(licenseManager.isFeatureVisible(activity.getString(R.string.feature_wifi_protection)))
        {
            // The literal "WiFiprotection" key must match the one onStorageChanged watches and the
            // one the settings fragment writes.
            if(!mWiFiSettings.getBoolean("WiFiprotection", false))
            {
                isWiFiProtectionOff = true;
                if(!MSSComponentConfig.EWiFiProtection.isEnabled(activity.getApplicationContext()))
                {//Wi-Fi protection component disabled, so it is not reported as off.
                    isWiFiProtectionOff = false;
                }
            }
        }

        // Any one of four conditions downgrades the status. The accessibility-service check and
        // the Wi-Fi permission check apply even when the matching license feature is hidden.
        if (isWebProtectionOff
                || isWiFiProtectionOff
                || SAComponent.getSARuntimeConfig(activity).needOpenAccessiblityService()
                || !PermissionUtil.hasSelfPermission(activity,SAComponent.getRuntimePermissionForWIFI())) 
        {
            appAdvisorStatus = RiskLevel.Reminding;
            status_color_id = R.color.text_reminder;
            status_string_id = R.string.state_off;
        }

        // Masking with 0xFFFFFF drops the alpha byte so that %06X prints exactly six hex digits.
        // For example, an opaque color 0xFF4CAF50 becomes 4CAF50 in the font tag.
        String summary = String.format("<font>%s</font><font color=\"#%06X\">%s</font>", 
                                       mSummaryPrefix,
                                       activity.getResources().getColor(status_color_id) & 0xFFFFFF,
                                       activity.getString(status_string_id));
        // A selected entry shows no summary. setSelected calls this method, so toggling the
        // selection swaps the summary in and out.
        if(isSelected())
        {
            setSummary(null);
        }else
        {
            setSummary(Html.fromHtml(summary));
        }
        setStatus(appAdvisorStatus);
        
    }

    /**
     * Sends a click event only when the fragment is attached and reporting is available. The
     * current status is mapped to a color label: Safe to Green, Risk to Red, Reminding to Orange.
     * Any other status leaves the &cd11 field unset.
     */
    private void reportEventSA()
    {
        Activity activity = getActivity();
        Context context = null;
        if (activity != null) {
            context = activity.getApplicationContext();
        }
        if (context != null) {
            ReportManager reportManager = new ReportManagerDelegate(context);
            if (reportManager.isAvailable()) {
                Report report = ReportBuilder.build("event");
                report.putField("event", "application_menu_web");
                report.putField("category", "Application");
                report.putField("action", "Menu - Web Security");
                report.putField("feature", "General");
                report.putField("screen", "Application - Main Screen");
                
                report.putField("interactive", String.valueOf(true));
                report.putField("userInitiated", String.valueOf(true));
				RiskLevel status = getStatus();
				if(status == RiskLevel.Safe) {
					report.putField("&cd11", "Green");
				}else if(status == RiskLevel.Risk) {
					report.putField("&cd11", "Red");
				}else if(status == RiskLevel.Reminding) {
					report.putField("&cd11", "Orange");
				}
                reportManager.report(report);
            }
        }
    }

	@Override
	public void onClick(View view) {
		// The base click handling runs before the analytics event is sent.
		super.onClick(view);
        reportEventSA();
	}
    @Override
    protected void onEnabledChanged(boolean enabled)
    {
        super.onEnabledChanged(enabled);
        
        // The enabled flag gates refreshFragment, so the status is recomputed whenever that flag
        // flips.
        refreshFragment();
    }

    @Override
    protected void onInitializeAttributes(Context context)
    {
        super.onInitializeAttributes(context);
        
        mAttrFeature       = context.getString(R.string.feature_sa_mainpage);
        mAttrIcon          = R.drawable.ic_web_watermark;
        mAttrTitle         = context.getString(R.string.mms_sa_main_title);
        mSummaryPrefix     = context.getString(R.string.mms_entry_summary);
        mAttrFragmentClass = SAMMSMainFragment.class.getName();
        
        // SAStorageAgent returns one shared SASettings instance, so this entry and the settings
        // screen read and notify through the same object.
        mWebSettings = SAStorageAgent.getSettings(context); 
        mWiFiSettings = WiFiStorageAgent.getSettings(context); 
    }

    @Override
    public void onStart()
    {
        super.onStart();
        
        // The listeners are registered before the refresh so that no change is missed between
        // reading the state and listening for changes.
        mWebSettings.registerOnStorageChangeListener(this);
        mWiFiSettings.registerOnStorageChangeListener(this);
        refreshFragment();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        
        // Unregistering mirrors onStart, so a stopped fragment receives no storage callbacks.
        mWebSettings.unregisterOnStorageChangeListener(this);
        mWiFiSettings.unregisterOnStorageChangeListener(this);
    }
   

   @Override
   public void setSelected(boolean selected) {
       super.setSelected(selected);
       refreshFragment();      
   }

    @Override
    public void onStorageChanged(Storage storage, final String key)
    {
        // Only keys that can change the status trigger a refresh; a change to the toast setting is
        // ignored.
        if(key.equals(SASettings.KEY_PROTECTION) || key.equals("WiFiprotection") || key.equals(SASettings.KEY_ACCESIBILITY_ENABLED))
        {
            // refreshFragment updates the summary and status views, so it is posted to the UI
            // thread instead of running on the callback's thread.
            UiThreadUtils.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    refreshFragment();
                }
            });
        }
    }
    

}
