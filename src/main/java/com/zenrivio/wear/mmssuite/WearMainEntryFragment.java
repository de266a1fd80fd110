/*
 * Acts as the menu entry for the wearable feature. It sets the entry's icon and title and records
 * WearMMSMainFragment's class name as its fragment attribute. Its summary and status follow the
 * watch connection state held in StateManager. refreshFragment recomputes them on start, on enable
 * changes, on selection changes, and on each local connectivity broadcast received between onStart
 * and onStop. When the entry is acted on, it records a menu event tagged with a color for the
 * current status before handing off to the base action.
 */
package com.zenrivio.wear.mmssuite;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.fragment.toolkit.StatusFeatureFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.wsstorage.StateManager;

public class WearMainEntryFragment extends StatusFeatureFragment {

	public static final String STACKNAME_WEAR_ENTRY_WEARMENU = "wear_entry_wearmenu";
    private static final String TAG = WearMainEntryFragment.class.getSimpleName(); 
    
    @Override
    protected void onEnabledChanged(boolean enabled) {
        super.onEnabledChanged(enabled);
        // Summary and status depend on the enabled state, so both are recomputed.
        refreshFragment();
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        
        mAttrFeature = context.getString(R.string.feature_wear_mainpage);
        mAttrIcon = R.drawable.ic_wear_watermark;
        mAttrTitle = context.getString(R.string.wear_main_title);
        mAttrFragmentClass = WearMMSMainFragment.class.getName();
        
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        // listen for wear connectivity changes
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mWearConnectivityChanged,
                new IntentFilter("com.zenrivio.wear.Connectivity_Changed"));
        
        // Broadcasts sent while the fragment was stopped were not received, so the state is
        // re-read as soon as listening resumes.
        refreshFragment();
    }

    @Override
    public void onStop() {
        // stop listening for local broadcasts
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mWearConnectivityChanged);
        // Unregistering here balances the registration in onStart.
        super.onStop();
    }
    
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // refreshFragment clears the summary while selected and restores it otherwise, so every
        // selection change needs a refresh.
        refreshFragment();
    }
    

    @Override
    public boolean takeAction() {
        // The event is recorded before the base action runs, using the status as it currently
        // stands.
        reportEventWearableSelected();
        
        return super.takeAction();
    }

    /*
     *  private methods
     */

    /*
     * Updates the summary and status from the watch connection state.
     */
    private void refreshFragment( ) {
        final Activity activity = getActivity();
        // Nothing is updated while detached; a disabled feature also leaves the summary and status
        // as they were.
        if(activity == null) {
        	return;
        }
        
        if (!isFeatureEnable()) {
        	return;
        }
        
        final StateManager stateManager = StateManager.getInstance(getActivity());
        
        // Defaults describe a disconnected watch; a connected watch switches all three to the safe
        // values.
        RiskLevel risk = RiskLevel.Reminding;
        int resTextColor = R.color.text_reminder;
        int resStringConnect = R.string.state_disconnected;
        boolean state = stateManager.isWearConnected();
        if (state) {
        	risk = RiskLevel.Safe;
        	resTextColor = R.color.text_safe;
        	resStringConnect = R.string.state_connected;
        }
        // Masks off the alpha byte so %06X prints exactly six hex digits for the HTML color, e.g.
        // 0xFF12AB34 becomes "#12AB34".
        final int colorText = (activity.getResources().getColor(resTextColor) & 0x00FFFFFF);
        // The wearable name is HTML-escaped because Html.fromHtml parses the result;
        // String.valueOf turns a null name into the text "null".
        final String summary = String.format("<font>%s: </font><font color=\"#%06X\">%s</font>", 
                TextUtils.htmlEncode(String.valueOf(stateManager.getWearableName())), colorText, activity.getString(resStringConnect));

        // no summary while selected
        if(isSelected()) {
            setSummary(null);
        }
        else {
            setSummary(Html.fromHtml(summary) );
        }
        setStatus(risk);
    }
    


    /*
     * Reports that the wearable menu entry was selected.
     */
    private void reportEventWearableSelected() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        
        final ReportManager reportManager = new ReportManagerDelegate(activity.getApplicationContext());
        if (reportManager.isAvailable()) {
            // Create a report.
            Report report = ReportBuilder.build("event");
            report.putField("event", "application_menu_wearable");
            report.putField("feature", "General");
            report.putField("screen", "Application - Main Screen");
            report.putField("category", "Application");
            report.putField("action", "Menu - Wearables");
            report.putField("interactive", "true");
            report.putField("userInitiated", "true");
            
            RiskLevel status = getStatus();
            // Only Safe, Risk and Reminding add the &cd11 field; any other status sends the report
            // without it.
            if (status == RiskLevel.Safe) {
                report.putField("&cd11", "Green");
            } else if (status == RiskLevel.Risk) {
                report.putField("&cd11", "Red");
            } else if (status == RiskLevel.Reminding) {
                report.putField("&cd11", "Orange");
            }
            
            reportManager.report(report);
        }
    }


    // for wear connectivity intent
    private final BroadcastReceiver mWearConnectivityChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "Intent recieved [" + intent.getAction().toString() + "]");
            }
            // Any broadcast matching the filter triggers a full refresh; the intent is used only
            // for logging.
            refreshFragment();
        }
    };


}
