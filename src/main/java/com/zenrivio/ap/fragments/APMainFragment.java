/*
 * Shows the privacy detail pane with a risky-app reminder row and an auto-scan status row, plus
 * the dialogs that lead the user to turn auto-scan on. onResume fills both rows from the privacy
 * manager and registers for status changes, and onAPStatusChanged then redraws only the rows its
 * mask selects. Tapping the reminder opens the untrusted-app screen; tapping the status row opens
 * the settings dialog. On a fresh creation with auto-scan off and the settings reminder still
 * wanted, a non-cancelable settings dialog appears. Closing it with auto-scan still off leads to a
 * reminder dialog that can stop future reminders.
 */
package com.zenrivio.ap.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.List;

public class APMainFragment extends SubPaneFragment
                            implements View.OnClickListener,
                                       AppPrivacyManager.APStatusListener {

    /**
     * The dialog opened from the status row is cancelable; the one shown at creation is not, and
     * it chains to the reminder dialog, id 3.
     */
    private static final int DIALOG_AUTO_SETTING_OFF_FROM_LABEL = 1;
    private static final int DIALOG_AUTO_SETTING_OFF_FROM_CREATE = 2;
    private static final int DIALOG_AUTO_SETTING_OFF_REMINDER = 3;

    /**
     * Set in onCreateView; onDestroyView clears the reminder pair, which is why updateReminder
     * checks them for null.
     */
    private View mRemindPane = null;
    private TextView mRemindTextView = null;
    private View mStatusPane = null;
    private TextView mStatusTextView = null;

    @Override
    public void onAppPrivacyKept(List<String> result) {
    }

    @Override
    public void onAppPrivacyRemoved(List<String> result) {
    }

    private boolean isAPEnable(Context ctx) {
        return AppPrivacyManager.isAPEnable(ctx);
    }

    @Override
    public void onAPStatusChanged(final int statusMask) {
        Activity activity = APMainFragment.this.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The activity is fetched again inside the runnable because the fragment may
                    // have detached between posting and running.
                    Context context = APMainFragment.this.getActivity();
                    if (null != context) {
                        // Bit 1 redraws the auto-scan row; bits 2 and 4 both redraw the reminder
                        // with a freshly read count. Example: mask 5 updates both rows, mask 4
                        // only the reminder.
                        if ((statusMask & 1) != 0) {
                            updateAutoScanStatus(context);
                        }
                        if ((statusMask & 6) != 0) {
                            int appsToReview = AppPrivacyManager.getInstance(context).getRiskyAppCount();
                            updateReminder(context, appsToReview);
                        }
                    }
                }

            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppPrivacyManager appPrivacyManager = AppPrivacyManager.getInstance(this.getActivity());
        if (!appPrivacyManager.isAutoScanOn() && appPrivacyManager.showSettingsReminder()) {
            // A null bundle means a fresh creation, so the dialog is not shown again when the
            // fragment is restored from saved state.
            if (savedInstanceState == null) {
                if (isAPEnable(this.getActivity())) {
                    showDialog(DIALOG_AUTO_SETTING_OFF_FROM_CREATE);
                }
            }
        }
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        Activity activity = this.getActivity();
        // updateReminder and updateAutoScanStatus make these panes clickable only when apps need
        // review or auto-scan is off, so taps arrive only in those states.
        if (activity != null) {
            if (id == R.id.reminder_pane) {
                Intent intent = InternalIntent
                        .get(activity, "mcafee.intent.action.aa.untrustedapp");
                activity.startActivity(intent);
            } else if (id == R.id.autoscan_status_pane) {
                showDialog(DIALOG_AUTO_SETTING_OFF_FROM_LABEL);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Both settings ids share one builder that varies by id; any unknown id returns null.
        switch (id) {
            case DIALOG_AUTO_SETTING_OFF_FROM_LABEL:
            case DIALOG_AUTO_SETTING_OFF_FROM_CREATE:
                return createSettingsDialog(id);
            case DIALOG_AUTO_SETTING_OFF_REMINDER:
                return createReminderDialog();
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Results are used without null checks, so the ap_main layout must contain both panes and
        // their text views.
        mRemindPane = v.findViewById(R.id.reminder_pane);
        mRemindTextView = (TextView) mRemindPane.findViewById(R.id.reminder);
        mStatusPane = v.findViewById(R.id.autoscan_status_pane);
        mStatusTextView = (TextView) mStatusPane.findViewById(R.id.autoscan_status);

        Context context = getActivity() == null ? null : getActivity().getApplicationContext();
        if(context != null)
        {
            reportScreenApMain(context);
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mRemindPane = null;
        mRemindTextView = null;
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrFeature = context.getString(R.string.feature_privacy_mainpage);
        mAttrLayout = R.layout.ap_main;
    }

    @Override
    public void onPause() {
        super.onPause();
        Context ctx = this.getActivity().getApplicationContext();
        AppPrivacyManager.getInstance(ctx).unregAPStatusListener(this);
    }

    @Override
    public void onResume() {
        // Draws both rows from current data before registering, so the pane is correct even if no
        // status event follows.
        super.onResume();
        Context ctx = this.getActivity().getApplicationContext();
        int appsToReview = AppPrivacyManager.getInstance(ctx).getRiskyAppCount();
        updateReminder(ctx, appsToReview);
        updateAutoScanStatus(ctx);
        AppPrivacyManager.getInstance(ctx).regAPStatusListener(this);
    }

    /**
     * Picks the first matching state: never scanned (gray, no icons), risky apps present (reminder
     * colour, arrow, clickable), or initial scan at state 2 with none (safe colour and icon).
     * Example: state 1 with count 0 matches nothing, so the pane is hidden.
     */
    private void updateReminder(Context context, int appsToReview) {
        if ((null != mRemindPane) && (null != mRemindTextView)) {
            if (!isAPEnable(context)) {
                mRemindPane.setVisibility(View.GONE);
                return;
            }
            boolean clickable = false;
            int color = R.color.text_reminder;
            String msg = null;
            int iconLeft = 0;
            int iconRight = 0;
            int initScanState = AppPrivacyManager.getInstance(context).getInitScanState();
            if (initScanState == 0) {
                color = R.color.text_gray;
                msg = getString(R.string.ap_module_message_never);
            } else if (appsToReview > 0) {
                msg = getResources().getQuantityString(R.plurals.ap_module_message_post, appsToReview, appsToReview);
                iconLeft = R.drawable.ic_reminder;
                iconRight = R.drawable.ic_right_arrow;
                clickable = true;
            } else if (initScanState == 2) {
                color = R.color.text_safe;
                msg = getString(R.string.ap_module_message_none);
                iconLeft = R.drawable.ic_safe;
            }
            if (msg != null) {
                mRemindTextView.setText(msg + "  ");
                mRemindTextView.setTextColor(this.getResources().getColor(color));
                CommonPhoneUtils.setCompoundDrawables(mRemindTextView, iconLeft, 0, iconRight, 0);
                mRemindPane.setVisibility(View.VISIBLE);
                // The listener is set on every redraw, and clickability alone decides whether taps
                // reach onClick.
                mRemindPane.setOnClickListener(this);
                mRemindPane.setClickable(clickable);
                mRemindPane.setFocusable(clickable);
                mRemindPane.setFocusableInTouchMode(clickable);
            } else {
                mRemindPane.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses mStatusPane and mStatusTextView without null checks, so it needs onCreateView to have
     * run and the view to still exist.
     */
    private void updateAutoScanStatus(Context context) {
        if (!isAPEnable(context)) {
            mStatusPane.setVisibility(View.GONE);
            return;
        }
        mStatusPane.setVisibility(View.VISIBLE);
        boolean autoScan = AppPrivacyManager.getInstance(context).isAutoScanOn();
        int color = R.color.text_safe;
        int autoScanStatus = R.string.state_on;
        int iconLeft = R.drawable.ic_safe;
        int iconRight = 0;
        if (!autoScan) {
            color = R.color.text_reminder;
            autoScanStatus = R.string.state_off;
            iconLeft = R.drawable.ic_reminder;
            iconRight = R.drawable.ic_right_arrow;
        }
        // As in the tile, the alpha byte is masked off so the colour prints as six hex digits.
        int colorValue = 0xFFFFFF & (getResources().getColor(color));
        String autoScanLabel = getString(R.string.ap_module_autoscan_status);
        String autoScanStatusWording = getString(autoScanStatus);
        String text = String.format("<font>%s</font><font color=\"#%06X\"> %s  </font>",
                autoScanLabel, colorValue, autoScanStatusWording);
        mStatusTextView.setText(Html.fromHtml(text));
        CommonPhoneUtils.setCompoundDrawables(mStatusTextView, iconLeft, 0, iconRight, 0);
        mStatusPane.setOnClickListener(this);
        // The row is tappable only while auto-scan is off, where a tap opens the settings dialog.
        mStatusPane.setClickable(!autoScan);
        mStatusPane.setFocusable(!autoScan);
        mStatusPane.setFocusableInTouchMode(!autoScan);
    }

    /**
     * Non-cancelable, so the user must pick a button: later only closes it, while no also tells
     * the manager to stop the settings reminder that onActivityCreated checks.
     */
    private Dialog createReminderDialog() {
        Activity activity = this.getActivity();
        if( activity == null ) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setBtnPaneOrientation(0);
        builder.setTitle(R.string.ap_auto_security_reminder_dialog_msg);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.auto_security_reminder_dialog_btn_later,
                0,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                removeDialog(DIALOG_AUTO_SETTING_OFF_REMINDER);
            }
        });
        builder.setNegativeButton(R.string.auto_security_reminder_dialog_btn_no,
                1,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // activity is effectively final, which the anonymous listener needs in order to
                // capture it.
                AppPrivacyManager.getInstance(activity)
                        .disableSettingsReminder();
                removeDialog(DIALOG_AUTO_SETTING_OFF_REMINDER);
            }
        });
        return builder.create();
    }

    /**
     * Both variants share the title and the auto-preference layout as body, and differ in
     * cancelability and in what Done does. Each dismiss listener calls removeDialog for its own
     * id. Any other type returns null.
     */
    private Dialog createSettingsDialog(int type) {
        Activity activity = this.getActivity();
        if( activity == null ) {
            return null;
        }

        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.ap_popup_auto_preference, null);
        builder.setTitle(R.string.ap_popup_settings_title);
        builder.setView(v);
        if (type == DIALOG_AUTO_SETTING_OFF_FROM_CREATE) {
            builder.setCancelable(false);

            builder.setPositiveButton(R.string.btn_done, 1, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Checked after dismissal: if auto-scan is still off once the dialog closes,
                    // the reminder dialog follows.
                    if (!AppPrivacyManager.getInstance(activity).isAutoScanOn()) {
                        showDialog(DIALOG_AUTO_SETTING_OFF_REMINDER);
                    }
                }
            });
            dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    removeDialog(DIALOG_AUTO_SETTING_OFF_FROM_CREATE);
                }
            });
        } else if (type == DIALOG_AUTO_SETTING_OFF_FROM_LABEL){
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.btn_done, 1, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          dialog.dismiss();
                      }
                    });
            dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    removeDialog(DIALOG_AUTO_SETTING_OFF_FROM_LABEL);
                }
            });
        }
        return dialog;
    }

    /**
     * Sends a screen-view analytics event when reporting is available; onCreateView calls it only
     * when an activity is attached.
     */
    private void reportScreenApMain(Context context) {

        ReportManager reportManager = new ReportManagerDelegate(getActivity().getApplicationContext());
        if (reportManager.isAvailable()) {
            final Report report = ReportBuilder.build("screen");
            report.putField("screen", "Privacy - Main Screen");
            report.putField("feature", "Privacy");

                  report.putField("userInitiated", "true");
                  reportManager.report(report);
                  Logger.debug("REPORT", "reportScreenApMain");
               }

    }
}
