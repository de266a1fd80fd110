/*
 * Drives the app-lock entry on a feature screen. It picks the entry layout, decides what tapping
 * the entry does, and keeps the summary line and the accessibility prompt in step with
 * registration, subscription and top-app monitoring support. A tap sends an unregistered user to
 * phone activation. A registered user on a device without monitoring support goes to an
 * accessibility guide, and everyone else gets the base fragment's action. setActivateNowReminder
 * runs when the view is created and on each license change, and posts the summary update to the UI
 * thread.
 */
package com.zenrivio.applock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.provider.User;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringUtils2;
import com.ixsarix.utils.QuaveVexIntents;

public class AppLockFeatureFragment extends FeatureFragment {
    
    private static final String TAG = "AppLockFeatureFragment";
    private Context mContext = null;
    /**
     * Null until onViewCreated; setAccessStatus uses it and is reached only through
     * updateAppLockSummary, which requires the view.
     */
    private TextView accessStatus = null;
    
    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrLayout = R.layout.applock_entry_fragment;
        mContext = context.getApplicationContext();
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //add for access status
        accessStatus = (TextView) view.findViewById(R.id.applock_as_prompt);
        
        setActivateNowReminder();
    }
    
    @Override
    protected void onEnabledChanged(boolean isEnabled) {
        super.onEnabledChanged(isEnabled);
        // Unregistered users get the default icon back, whatever enabled state the base class
        // applied.
        if (!User.getBoolean(getActivity(), "user_registered")) {
            setIcon(mAttrIcon);
        }
    }
    
    @Override
    public boolean takeAction() {
        boolean ret;
        if (User.getBoolean(getActivity(), "user_registered")) {

            // When monitoring is unsupported, the user is sent to the accessibility guide and the
            // tap counts as handled.
            boolean supported = TopAppMonitor.getInstance(getActivity()).isSupported();
            if(supported) {
                ret = super.takeAction();
            } else {
                ret = true;
                startAccessibilityActivity();
            }
        } else {
            // The activation request carries trigger id 3 and the privacy action to open
            // afterwards, placed in the base-class extras field before it is started.
            Bundle extras = new Bundle();
            extras.putInt("trigger_id", 3);
            extras.putString("action_after_activation",
                    "mcafee.intent.action.main.privacy");
            mAttrExtras = extras;
            ret = startActivity(QuaveVexIntents.ACTIVATE_PHONE.toString());
        }
        return ret;
    }

    /**
     * Hides the prompt whenever top-app monitoring is supported; otherwise shows it with the
     * status icon only when isOff is true. isOff is true only on the branch of
     * updateAppLockSummary that shows the normal summary.
     */
    private void setAccessStatus(boolean isOff) {

        boolean supported = TopAppMonitor.getInstance(mContext).isSupported();
        if (supported) {
            Logger.log(TAG, "supported, hide and return.");
            accessStatus.setVisibility(View.GONE);
            return;
        }
        CommonPhoneUtils.setDrawable(accessStatus, R.drawable.ic_as_status, 0, 0, 0);
        if (isOff) {
            Logger.log(TAG, "show status.");
            accessStatus.setVisibility(View.VISIBLE);
        } else {
            Logger.log(TAG, "hide status.");
            accessStatus.setVisibility(View.GONE);
        }
    }
    
    private void startAccessibilityActivity() {
        
        Logger.log(TAG, "startAccessibilityActivity");
        
        // The guide receives an icon, title, description, steps with the app's short name filled
        // in, and an intent for the screen to return to.
        Intent i = InternalIntent.get(mContext, "mcafee.intent.action.accessibility_guide");
        i.putExtra("icon", R.drawable.accessibility_icon_applock );
        i.putExtra("title", mContext.getString(R.string.applock_as_guide_title) );
        i.putExtra("desc", mContext.getString(R.string.applock_as_guide_description) );
        
        String app_short_name = mContext.getString(R.string.app_short_name);
        String enable_service_steps = mContext.getString( R.string.steps_enable_accessibility );
        String final_steps = StringUtils2.formatPlaceholders(enable_service_steps,  new String[]{
                app_short_name});
        i.putExtra("steps", final_steps );
        i.putExtra("product-name", app_short_name);
        i.putExtra("initiate-feature", "App Lock");
        Intent base_activity = new Intent("mcafee.intent.action.main.privacy"); 
        i.putExtra("base-activity", base_activity);
        
        startActivity(i);
    }
    
    @Override
    protected void setActivateNowReminder() {
        
        // Returns early when detached, since there is no activity to post to.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view is checked again on the UI thread because it can be destroyed between
                // posting and running.
                if(getView() != null) {
                    updateAppLockSummary();                    
                }
            }
        });
    }

    /**
     * Unregistered users see an activate-now reminder in the reminder colour with a reminder icon.
     * Registered users with subscription type 2 and the feature disabled see either no summary or
     * the disabled summary, depending on the config. Everyone else sees the normal summary, plus
     * the accessibility prompt when monitoring is unsupported.
     */
    private void updateAppLockSummary() {
        final Activity activity = getActivity();
        View view = getView();
        if (activity == null || view == null) {
            return;
        }
        
        TextView mTxtReminder = (TextView) view.findViewById(R.id.summary);
        if (!User.getBoolean(getActivity(), "user_registered")) {
            int rv = activity.getResources().getColor(R.color.text_reminder);
            // Keeps only the RGB part of the colour for the six-digit font tag: 0xFF336699 becomes
            // 336699; &nbsp; adds a leading space.
            setSummary(Html.fromHtml(String.format("<font color=\"#%06X\">&nbsp;%s</font>",
                    (0xFFFFFF & rv), activity.getString(R.string.activate_now))));

            CommonPhoneUtils.setDrawable(mTxtReminder, R.drawable.ic_reminder_square, 0, 0, 0);
            mTxtReminder.setVisibility(View.VISIBLE);

            setAccessStatus(false);
        } else {
            mTxtReminder.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            LicenseManagerDelegate licenseMgr = new LicenseManagerDelegate(
                    getActivity());
            if (2 == licenseMgr
                    .getSubscriptionType()
                    && !isEnabled()) {

                LicenseManager licenseManagerDelegate = new LicenseManagerDelegate(getActivity());
                ConfigManager cfgMgr = ConfigManager.getInstance(getActivity());                
                boolean isMSSB = cfgMgr.isMSSBOn();

                // The subscription test repeats the outer one, so within this branch the condition
                // comes down to isMSSBOn being true or getMSSEnum returning 0.
                if (isMSSB || ((licenseManagerDelegate.getSubscriptionType() == 2)
                                && (cfgMgr.getMSSEnum() == 0L))) {
                    setSummary(null);
                } else {
                    setSummary(mAttrDisabledSummary);
                }

                setAccessStatus(false);

            } else {
                setSummary(mAttrSummary);
                setAccessStatus(true);
            }
        }
    }
    
    @Override
    public void onLicenseChanged() {
        super.onLicenseChanged();
        setActivateNowReminder();
    }
}
