/*
 * Shows the profile feature entry and decides what tapping it does, based on whether the user is
 * registered, the subscription type, and whether top-app monitoring is supported. View creation
 * and license changes both call setActivateNowReminder, which runs updateSetProfileSummary on the
 * UI thread. That method picks the summary text and icon and, through setAccessStatus, shows or
 * hides the accessibility prompt. takeAction sends unregistered users to activation, shows an
 * accessibility guide when monitoring is unsupported, and otherwise hands off to the base class.
 */
package com.zenrivio.modes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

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

public class AppProfileFeatureFragment extends FeatureFragment {
    private TextView mAccessibilityPrompt;

    /**
     * Hides the accessibility prompt whenever top-app monitoring is supported. Otherwise the
     * prompt gets its status icon and is shown only when enabled is true. mAccessibilityPrompt
     * must already be bound, which onViewCreated does.
     */
    private void setAccessStatus(boolean enabled) {
        if (getActivity() != null) {
            if (TopAppMonitor.getInstance(getActivity().getApplicationContext())
                    .isSupported()) {
                mAccessibilityPrompt.setVisibility(View.GONE);
            } else {
                CommonPhoneUtils.setCompoundDrawables(mAccessibilityPrompt,
                        R.drawable.ic_as_status, 0, 0, 0);
                if (enabled) {
                    mAccessibilityPrompt.setVisibility(View.VISIBLE);
                } else {
                    mAccessibilityPrompt.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Opens the accessibility guide as a new task. It passes the icon, title, description and
     * product short name, the enabling steps with that name put in for the placeholder, and an
     * intent for the guide to go back to.
     */
    private void startPopup(Context context) {
        Intent intent = InternalIntent.get(context.getApplicationContext(),
                "mcafee.intent.action.accessibility_guide");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("icon", R.drawable.accessibility_icon_profile);
        intent.putExtra("title", getString(R.string.profile_as_guide_title));
        intent.putExtra("desc",
                getString(R.string.profile_as_guide_description));
        String productName = context.getString(R.string.app_short_name);
        intent.putExtra("product-name", productName);
        intent.putExtra("initiate-feature", "Set Profile");
        intent.putExtra(
                "steps",
                StringUtils2.formatPlaceholders(
                        getString(R.string.steps_enable_accessibility),
                        new String[] { productName }));
        intent.putExtra("base-activity", new Intent(
                "mcafee.intent.action.main.privacy"));
        startActivity(intent);
    }

    private void updateSetProfileSummary() {
        Activity activity = getActivity();
        View view = getView();
        if (activity != null && view != null) {
            TextView sumTv = (TextView) view.findViewById(R.id.summary);
            if (!User.getBoolean(getActivity(), "user_registered")) {
                // Masking the colour with 0x00FFFFFF drops the alpha byte, so %06X yields exactly
                // six hex digits; for example, 0xFFE65100 becomes "E65100" in the font tag. A
                // non-breaking space and the activate-now text follow it.
                setSummary(Html.fromHtml(String.format("<font color=\"#%06X\">"
                        + "&nbsp;" + "%s</font>",
                        activity.getResources()
                                .getColor(R.color.text_reminder) & 0x00FFFFFF,
                        activity.getString(R.string.activate_now))));
                CommonPhoneUtils.setCompoundDrawables(sumTv, R.drawable.ic_reminder_square, 0, 0,
                        0);
                sumTv.setVisibility(TextView.VISIBLE);
                setAccessStatus(false);
            } else {
                // Registered users lose the reminder icon; the summary then depends on the
                // subscription type and whether the feature is enabled.
                sumTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                if (2 == (new LicenseManagerDelegate(
                        getActivity()).getSubscriptionType())) {
                    if (!isEnabled()) {
                        LicenseManager mLicMgr = new LicenseManagerDelegate(
                                getActivity());
                        ConfigManager mConfig = ConfigManager
                                .getInstance(getActivity());
                        // With the feature disabled, the summary is removed when isMSSBOn() is
                        // true or when getMSSEnum() is 0 under subscription type 2; otherwise the
                        // disabled summary is shown.
                        if (mConfig.isMSSBOn()
                                || ((mLicMgr.getSubscriptionType() == 2) && (mConfig
                                        .getMSSEnum() == 0L))) {
                            setSummary(null);
                        } else {
                            setSummary(mAttrDisabledSummary);
                        }
                        setAccessStatus(false);
                    } else {
                        setSummary(mAttrSummary);
                        setAccessStatus(true);
                    }
                } else {
                    setSummary(mAttrSummary);
                    setAccessStatus(true);
                }
            }
        }
    }

    @Override
    protected void onEnabledChanged(boolean enabled) {
        // Runs after the base class has handled the change, so that unregistered users end with
        // mAttrIcon as the entry icon whatever the base class set.
        super.onEnabledChanged(enabled);
        if (!User.getBoolean(getActivity(), "user_registered")) {
            setIcon(mAttrIcon);
        }
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        mAttrLayout = R.layout.profile_entry_fragment;
    }

    @Override
    public void onLicenseChanged() {
        super.onLicenseChanged();
        setActivateNowReminder();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAccessibilityPrompt = (TextView) view
                .findViewById(R.id.accessibility_prompt);
        setActivateNowReminder();
    }

    @Override
    protected void setActivateNowReminder() {
        final Activity activity = getActivity();
        if (activity != null) {
            // The update runs on the UI thread and is skipped when the fragment has no view at
            // that moment.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View view = getView();
                    if (view != null) {
                        updateSetProfileSummary();
                    }
                }
            });
        }
    }

    @Override
    public boolean takeAction() {
        boolean result = false;
        // For an unregistered user, the extras name the trigger and the action to open after
        // activation. The result is whatever starting the activation screen returns.
        if (!User.getBoolean(getActivity(), "user_registered")) {
            // Needs activation, send him to activation page.
            mAttrExtras = new Bundle();
            mAttrExtras.putInt("trigger_id", 3);
            mAttrExtras.putString("action_after_activation",
                    "mcafee.intent.action.main.privacy");
            result = startActivity(QuaveVexIntents.ACTIVATE_PHONE.toString());
        } else {
            // Registered users always get true, whether the guide popup opened (monitoring
            // unsupported and an activity present) or the base action ran.
            if (!TopAppMonitor.getInstance(getActivity()).isSupported()) {
                if (getActivity() != null) {
                    startPopup(getActivity());
                }
            } else {
                super.takeAction();
            }
            result = true;
        }
        return result;
    }
}
