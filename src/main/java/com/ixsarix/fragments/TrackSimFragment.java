/*
 * Drives the Track SIM feature tile, which shows or hides itself and displays an on/off summary
 * for the user's SMS approval. On resume it registers a preference listener and refreshes
 * visibility; on pause it removes the listener, so the approval key can trigger a refresh only
 * while the fragment is resumed. A tap goes through onClick, which records the SEND_SMS state, and
 * then takeAction, which may open a non-cancelable dialog. That dialog's positive button flips the
 * stored approval and redraws the summary. Opening the dialog and turning approval on are each
 * sent as a report.
 */
package com.ixsarix.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.utils.TelephonyRestriction;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.dataStorage.WSConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;

public class TrackSimFragment extends FeatureFragment
{

    /**
     * The same id links showDialog in takeAction, onCreateDialog and the removeDialog calls in
     * both dialog buttons.
     */
    private static final int ID_ACTIVATE_TRACKSIM = 1;

    /**
     * Set in onClick from whether SEND_SMS was missing at tap time, and read by takeAction to
     * decide whether the dialog may open.
     */
    private boolean smsPermissionMissingOnClick = false;

    /**
     * Reacts only to the "sms_approved_by_user" key and ignores every other preference change.
     */
    class SmsApprovalListener implements SharedPreferences.OnSharedPreferenceChangeListener
    {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            if ("sms_approved_by_user".equals(key))
            {
                // Visibility changes touch views, so the refresh is run on the UI thread whatever
                // thread delivered the change.
                UiThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshVisibility();
                    }
                });
            }
        }
    }

    /**
     * A single instance is kept so that onPause unregisters exactly the listener onResume
     * registered.
     */
    private SmsApprovalListener preferenceListener = new SmsApprovalListener();

    /**
     * Track SIM is shown only when telephony is supported, SMS can be sent and SMS consent is required.
     */
    private void refreshVisibility()
    {
        FragmentActivity activity = getActivity();

        if (activity != null)
        {
            ConfigManager configManager = ConfigManager.getInstance(activity);
            TelephonyRestriction restriction = TelephonyRestriction.get(0, true);

            boolean telephonyAvailable = restriction.supports(activity);

            // Any one failed check hides the tile; for example, a device with telephony and SMS
            // but REQUIRE_SMS_CONSENT false gets GONE.
            if (!telephonyAvailable || !configManager.canSendSMS()
                    || !configManager.getBooleanConfig(ConfigManager.Configuration.REQUIRE_SMS_CONSENT))
            {
                setVisibility(View.GONE);
            }
            else
            {
                // The summary is rewritten first and the tile made visible after, so it appears
                // with the current state.
                updateSummary2(activity);
                setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Does nothing when the view is gone or the feature is disabled, leaving the summary text as
     * it was.
     */
    private void updateSummary2(Activity activity)
    {

        View view = getView();
        if (view == null)
        {
            return;
        }
        TextView textViewSummary = (TextView) view.findViewById(R.id.summary);
        textViewSummary.setGravity(Gravity.CENTER_VERTICAL);
        if (isFeatureEnable())
        {
            int summaryTextColorResId = R.color.text_safe;
            int onOffStringResId = R.string.state_on;
            int iconDrawableId = R.drawable.ic_safe;
            // The defaults describe the approved state; without user approval they switch to the
            // reminder colour, the off label and the reminder icon.
            if (!PolicyManager.sharedInstance(activity).isSMSAprovedByUser())
            {
                summaryTextColorResId = R.color.text_reminder;
                onOffStringResId = R.string.state_off;
                iconDrawableId = R.drawable.ic_reminder;
            }

            // The mask drops the alpha byte so %06X gives exactly six hex digits: a colour
            // 0xFF33AA00 becomes 0x33AA00 and prints as #33AA00.
            String fmtStr = String.format("<font>%s</font><font color=\"#%06X\">%s  </font>",
                    activity.getString(R.string.ws_dp_state_track_sim_prefix),
                    activity.getResources().getColor(summaryTextColorResId) & 0xffffff,
                    activity.getString(onOffStringResId));
            textViewSummary.setText(Html.fromHtml(fmtStr));
            CommonPhoneUtils.setCompoundDrawables(textViewSummary, iconDrawableId, 0, 0, 0);

            // Without SEND_SMS the whole summary line is hidden and mConfigFeaturePermission is
            // raised; with it, the flag is cleared.
            if (!PermissionUtil.hasSelfPermission(activity, Manifest.permission.SEND_SMS))
            {
                textViewSummary.setVisibility(View.GONE);
                mConfigFeaturePermission = true;
            }
            else
            {
                textViewSummary.setVisibility(View.VISIBLE);
                mConfigFeaturePermission = false;
            }
        }
    }

    /**
     * Only "event" (approval turned on) and "screen" (dialog opened) send anything; any other
     * value, a null activity or an unavailable report manager sends nothing.
     */
    private void reportTrackSim(String actionType)
    {
        FragmentActivity activity = getActivity();

        if (activity != null)
        {
            ReportManager reportManager = new ReportManagerDelegate(activity);
            if (reportManager.isAvailable())
            {
                if ("event".equals(actionType))
                {
                    Report report = ReportBuilder.build("event");
                    report.putField("event", "find_device_track_SIM_activate");
                    report.putField("category", "Find Device");
                    report.putField("action", "Activate Track SIM");
                    report.putField("feature", "Security");
                    report.putField("screen", "Find Device - Track SIM - Activate");
                    report.putField("interactive", "true");
                    report.putField("userInitiated", "true");
                    report.putField("desired", "true");
                    reportManager.report(report);
                    Logger.debug("REPORT", "reportEventTrackSIMActivate");
                }
                else if ("screen".equals(actionType))
                {
                    Report report = ReportBuilder.build("screen");
                    report.putField("feature", "Security");
                    report.putField("screen", "Find Device - Track SIM - Activate");
                    report.putField("userInitiated", "true");
                    reportManager.report(report);
                    Logger.debug("REPORT", "reportScreenTrackSIMActivate");
                }
            }
        }

    }

    /**
     * Returns null when detached, and onCreateDialog passes that null on unchanged.
     */
    private Dialog createActivateDialog()
    {
        final Activity activity = getActivity();

        if (null == activity)
        {
            return null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setBtnPaneOrientation(0);

        builder.setTitle(activity.getString(R.string.ws_track_sim));
        builder.setNegativeButton(R.string.ws_cancel, 1, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                removeDialog(ID_ACTIVATE_TRACKSIM);
            }
        });

        // The button label is fixed when the dialog is built: approved shows Deactivate, not
        // approved shows Activate.
        final boolean smsActivated = PolicyManager.sharedInstance(activity).isSMSAprovedByUser();
        final int btnLabel = smsActivated ? R.string.ws_deactivate : R.string.ws_activate;

        builder.setPositiveButton(btnLabel, 0, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // The dialog is removed first, then the approval is flipped from the value stored
                // now rather than the one captured for the label. Only a switch from off to on is
                // reported.
                removeDialog(ID_ACTIVATE_TRACKSIM);

                // Report the activation as an event.
                if (PolicyManager.sharedInstance(activity).isSMSAprovedByUser())
                {
                    PolicyManager.sharedInstance(activity).setSMSAprovedByUser(false);
                }
                else
                {
                    PolicyManager.sharedInstance(activity).setSMSAprovedByUser(true);
                    reportTrackSim("event");
                }

                // Redraws the summary at once instead of waiting for the next onResume.
                updateSummary2(activity);

            }
        });

        builder.setBtnPaneOrientation(0);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View content = inflater.inflate(R.layout.track_sim_view_relative, null);
        builder.setView(content);

        TextView desc = (TextView) content.findViewById(R.id.desc);

        // Restricted countries get a different description; the warning text is the same for both.
        if (WSConfigManager.isRestrictedCountry(activity))
        {
            desc.setText(R.string.ws_tracksim_activate_restrict_desc);
        }
        else
        {
            desc.setText(R.string.ws_tracksim_activate_desc);
        }

        TextView warning = (TextView) content.findViewById(R.id.warning);
        warning.setText(R.string.ws_tracksim_activate_warning);

        return builder.create();
    }

    @Override
    public String[] getPermissions()
    {
        // SEND_SMS is the only permission this feature declares.
        return new String[]
        {
            Manifest.permission.SEND_SMS
        };
    }

    @Override
    public void onClick(View v)
    {
        // Captured before super.onClick, so it reflects the permission at the moment of the tap.
        smsPermissionMissingOnClick = !PermissionUtil.hasSelfPermission(getActivity(), Manifest.permission.SEND_SMS);
        super.onClick(v);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
        case ID_ACTIVATE_TRACKSIM:
        {
            dialog = createActivateDialog();
            break;
        }
        }

        if (dialog != null)
        {
            // With back and outside touches both disabled, only the two buttons can close the
            // dialog.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }

        return dialog;
    }

    @Override
    protected void onInitializeAttributes(Context context)
    {
        super.onInitializeAttributes(context);

        mAttrFeature = context.getString(R.string.feature_track_sim);
        mAttrIcon = R.drawable.tracksim;
        mAttrDisabledIcon = R.drawable.tracksim_disabled;
        mAttrTitle = context.getText(R.string.ws_track_sim);
        // Starts true when the user has not approved SMS; updateSummary2 later resets it from the
        // SEND_SMS permission.
        mConfigFeaturePermission = !PolicyManager.sharedInstance(context).isSMSAprovedByUser();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        Activity activity = getActivity();
        activity.getSharedPreferences("QuaveVexAppConfig", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Activity activity = getActivity();
        activity.getSharedPreferences("QuaveVexAppConfig", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(preferenceListener);
        // Refreshing after registration picks up any approval or config change made while the
        // fragment was paused.
        refreshVisibility();
    }

    @Override
    public boolean takeAction()
    {
        FragmentActivity activity = getActivity();
        if (null == activity)
        {
            return false;
        }

        if (isFeatureEnable())
        {
            // The dialog is skipped when permission was missing at the tap and approval already
            // exists. For example, missing=true with approved=false still passes, but the dialog
            // then opens only if SEND_SMS is granted by now.
            if (!smsPermissionMissingOnClick || !PolicyManager.sharedInstance(getActivity()).isSMSAprovedByUser())
            {
                if (PermissionUtil.hasSelfPermission(getActivity(), Manifest.permission.SEND_SMS))
                {
                    showDialog(ID_ACTIVATE_TRACKSIM);
                    reportTrackSim("screen");
                }
            }
        }
        else
        {
            return super.takeAction();
        }

        // An enabled feature always returns true, even when no dialog was shown.
        return true;
    }
}
