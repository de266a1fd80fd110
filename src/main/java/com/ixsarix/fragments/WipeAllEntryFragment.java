/*
 * Lets the user wipe the device's personal data, with an optional backup first, through a chain of
 * managed dialogs. takeAction starts the flow: it shows the PIN prompt activity if PIN features
 * are on or a dialog was already marked open, and that activity's result (request 11, result 999)
 * leads to the wipe confirmation dialog. Otherwise takeAction shows the confirmation dialog
 * directly. The dialog buttons call executeWipe, which either shows a no-network or
 * backup-in-progress dialog or queues a WIPE command and starts the service that handles it. The
 * dialogDisplayed flag is shared by all these steps and is saved and restored with the instance
 * state.
 */
package com.ixsarix.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.intel.android.log.Logger;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.BaseWSService;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.commands.Commands;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.ixsarix.backup.BaseBackup;
import com.ixsarix.backup.FileBackup;
import com.ixsarix.commands.WipeCommand;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.ArrayList;

public class WipeAllEntryFragment extends FeatureFragment {

    /**
     * Bundle key for dialogDisplayed, so the flag survives the fragment being recreated.
     */
    private final String dialogStateKey="mfe:DP:WipeAllEntryFragment:isAnyDialogDisplay";
    /**
     * Set to true after each showDialog call and cleared in each dialog button handler; while
     * true, takeAction sends the user through the PIN prompt instead of opening dialog 1 directly.
     */
    private boolean dialogDisplayed= false;

    /**
     * The three extras below are put on the PIN prompt intent by showPinPrompt: the reason text,
     * the label for the PIN entry and the label for the submit button.
     */
    private static String reasonExtra =
        "com.zenrivio.pinmanager.MainMenuPinActivity.reason"; //$NON-NLS-1$
    private static String enterPinExtra =
        "com.zenrivio.pinmanager.MainMenuPinActivity.enterPin"; //$NON-NLS-1$;
    private static String submitExtra =
        "com.zenrivio.pinmanager.MainMenuPinActivity.submit"; //$NON-NLS-1$;

    @Override
    @SuppressLint("InlinedApi")
    public String[] getPermissions() {
        String[] perm = null;
        final Activity activity = getActivity();
        // Without an attached activity no permissions are asked for, and an empty array is
        // returned rather than null.
        if (activity == null) {
            perm = new String[0];
        } else {
            final ArrayList<String> list = new ArrayList<String>();

            // Storage and contacts permissions are always requested, so the array has at least
            // three entries.
            list.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

            list.add(android.Manifest.permission.WRITE_CONTACTS);
            list.add(android.Manifest.permission.READ_CONTACTS);

            // Call log and SMS permissions are added only on phone-capable devices: 6 permissions
            // on a phone, 3 on a device without phone capability.
            if (CommonPhoneUtils.isPhoneCapable(activity)) {
                list.add(android.Manifest.permission.READ_CALL_LOG);
                list.add(android.Manifest.permission.WRITE_CALL_LOG);
                list.add(android.Manifest.permission.READ_SMS);
            }

            perm = list.toArray(new String[0]);
        }
        return perm;
    }

    /**
     * Sends one "screen" report for the wipe screen and logs it; if the report manager is not
     * available, nothing is sent or logged.
     */
    private void reportScreen(final Context context) {
        final ReportManager rm = new ReportManagerDelegate(context);
        if (rm.isAvailable()) {
            Report r = ReportBuilder.build("screen");
            r.putField("screen", "Find Device - Wipe");
            r.putField("feature",
                    "Security");
            r.putField("userInitiated",
                    String.valueOf(true));
            rm.report(r);
            String screenReport = "Find Device - Wipe";
            Logger.log("REPORT", screenReport);
        }
    }

    @Override
    public String getTrigger() {
        return "Wipe";
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setBackgroundResource(R.drawable.bg_entry_last);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        // Request code 11 is the one showPinPrompt uses, and result code 999 is the only outcome
        // that opens the confirmation dialog; any other request/result pair goes to the
        // superclass, so a PIN prompt that ends differently shows nothing here.
        if (requestCode == 11
                && resultCode == 999) {
            this.showDialog(1);
            dialogDisplayed =true;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Dialog ids: 1 wipe confirmation, 2 backup choice, 3 no network, 4 backup in progress
    @Override
    protected Dialog onCreateDialog(final int id) {
        // Builds the dialog for a managed-dialog id; ids this method does not handle are passed to
        // the superclass.
        Dialog dialog = null;
        final Activity activity = this.getActivity();

        switch (id) {
            case 1:
                AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
                builder1.setBtnPaneOrientation(LinearLayout.HORIZONTAL);
                builder1.setTitle(R.string.ws_wipe_all_data_confirm_popup_title);
                builder1.setMessage(R.string.ws_wipe_all_data_confirm_subtitle);

                // The backup-and-wipe button is added only when the backup feature is enabled;
                // without it, dialog 1 offers only a wipe without backup, or cancel.
                if (WSFeatureConfig.EMainMenu_BackupData.
                        isEnabled(getActivity().getApplicationContext())) {
                    builder1.setPositiveButton(R.string.ws_bkup_and_wipe,
                            0,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        final DialogInterface dialog,
                                        final int which) {
                                    dialog.dismiss();
                                    // The flag is cleared and then set again because dialog 2
                                    // replaces dialog 1, so one dialog is still open after this
                                    // handler.
                                    dialogDisplayed=false;
                                    showDialog(2);
                                    dialogDisplayed = true;
                                }
                            });
                }
                builder1.setNeutralButton(R.string.ws_wipeall_no_bkup,
                        1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    final DialogInterface dialog,
                                    final int which) {
                                // No backup is requested (bkup false), so executeWipe never shows
                                // the no-network dialog here, but it can still show dialog 4 if a
                                // backup is running.
                                executeWipe(activity, false, true);
                                dialog.dismiss();
                                dialogDisplayed=false;
                            }
                        });
                builder1.setNegativeButton(R.string.ws_cancel,
                        1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    final DialogInterface dialog,
                                    final int which) {
                                dialog.dismiss();
                                dialogDisplayed=false;
                                ToastUtils.makeText(activity,
                                                        R.string.ws_wipe_cancelled,
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                            }
                        });
                dialog = builder1.create();
                break;
            case 2:
                AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
                builder2.setBtnPaneOrientation(LinearLayout.HORIZONTAL);
                builder2.setMessage(R.string.ws_confirm_wipe_popup_text);
                // Both buttons of dialog 2 request a backup and differ only in bWipeBkup: this one
                // passes true, so executeWipe goes ahead even without network.
                builder2.setPositiveButton(R.string.ws_wipe_no_bkup,
                        0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    final DialogInterface dialog,
                                    final int which) {
                                executeWipe(activity, true, true);
                                dialog.dismiss();
                                dialogDisplayed=false;
                            }
                        });
                builder2.setNegativeButton(R.string.ws_cancel_wipe,
                        1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    final DialogInterface dialog,
                                    final int which) {
                                // With bWipeBkup false and no network, executeWipe shows dialog 3
                                // and queues no command.
                                executeWipe(activity, true, false);
                                dialog.dismiss();
                                dialogDisplayed=false;
                            }
                        });
                dialog = builder2.create();
                break;
            case 3:
                // Shown by executeWipe when a backup was requested without bWipeBkup and no
                // network is available; OK only closes it.
                AlertDialog.Builder builder3 = new AlertDialog.Builder(activity);
                builder3.setBtnPaneOrientation(LinearLayout.HORIZONTAL);
                builder3.setMessage(R.string.ws_error_no_internet);
                builder3.setPositiveButton(R.string.ok_string,
                        0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    final DialogInterface dialog,
                                    final int which) {
                                dialog.dismiss();
                                dialogDisplayed=false;
                            }
                        });
                dialog = builder3.create();
                break;
            case 4:
                // Shown by executeWipe while a backup is running; OK only closes it, and the user
                // has to start the wipe again later.
                final AlertDialog.Builder builder = new AlertDialog.Builder(
                        activity);
                builder.setBtnPaneOrientation(LinearLayout.HORIZONTAL);
                builder.setMessage(R.string.ws_backup_in_progress_popup_text);
                builder.setPositiveButton(R.string.ok, 0,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    final DialogInterface dialog,
                                    final int which) {
                                dialog.dismiss();
                                dialogDisplayed=false;
                            }
                        });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Checks run in a fixed order: first the network, then any running backup, and only then is
     * the command issued. Each of the first two checks ends the call with a dialog. For example,
     * bkup=true and bWipeBkup=false while offline shows dialog 3; bkup=true and bWipeBkup=true
     * while offline passes the first check.
     */
    protected void executeWipe(final Activity activity, final boolean bkup,
            final boolean bWipeBkup) {
        final boolean nwConnected = CommonPhoneUtils
                .isNetworkAvailable(activity.getApplicationContext());

        if (bkup && !bWipeBkup && !nwConnected) {
            this.showDialog(3);
            dialogDisplayed=true;
        } else if (BaseBackup.isBackupRunning() || FileBackup.isAnyBackupActive()) {
            this.showDialog(4);
            dialogDisplayed=true;
        } else {
            // The toast text depends on the flags: no backup gives the plain wipe message. A
            // backup while online gives the backup-and-wipe message, and a backup while offline
            // gives its no-network variant; the offline case is reachable only when bWipeBkup is
            // true.
            int msgid = R.string.ws_menu_wipe_data_toast_msg;
            if (bkup) {
                if(nwConnected) {
                msgid = R.string.ws_menu_bkup_and_wipe_data_toast_msg;
                } else {
                    msgid = R.string.ws_menu_bkup_and_wipe_data_toast_msg_no_network;
                }
            }

            ToastUtils.makeText(activity, msgid, Toast.LENGTH_SHORT).show();
            final CommandManager cmgr = CommandManager
                    .getInstance(this.getActivity().getApplicationContext());
            // The two flags go into the WIPE command as "1"/"0" strings under the bu and wbf keys.
            // For example, dialog 2's positive button produces bu=1, wbf=1.
            final Command c = cmgr.createCommand(Commands.WIPE.toString());

            c.putField(WipeCommand.Keys.bu.toString(), bkup ? "1" : "0");
            c.putField(WipeCommand.Keys.wbf.toString(), bWipeBkup ? "1" : "0");
            // The command is queued before the service is started, so the request the service
            // receives (with a count extra of 1) has a command to execute.
            BaseWSService.addCommandToExecute(c);

            this.getActivity().startService(
                    QuaveVexIntents.HANDLE_NEW_REQ
                            .toIntent(this.getActivity().getApplicationContext())
                            .putExtra(
                                    QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM
                                            .toString(), 1));
        }

    }

    @Override
    protected void onInitializeAttributes(final Context context) {
        super.onInitializeAttributes(context);
        // Feature name, icons and title for the entry; mConfigFeaturePermission is set to true for
        // this feature.
        mAttrFeature = context.getString(R.string.feature_wipe);
        mAttrIcon = R.drawable.ws_wipe_now;
        mAttrDisabledIcon = R.drawable.ws_wipe_disabled;
        mAttrTitle = context.getText(R.string.ws_wipe_all_entry_title);
        mConfigFeaturePermission = true;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Reports the wipe screen each time dialog 1 is prepared, including when it is reached
        // through the PIN prompt.
        switch (id) {
            case 1:
                this.reportScreen(this.getActivity());
                break;
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves whether a dialog was open, so that after recreation takeAction still goes through
        // the PIN prompt.
        if (outState != null)
            outState.putBoolean(dialogStateKey, dialogDisplayed);

    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // getBoolean gives false when the key is absent, so a bundle without this key resets the
        // flag.
        if (savedInstanceState != null)
            dialogDisplayed = savedInstanceState
                    .getBoolean(dialogStateKey);

    }



    /**
     * Starts the PIN prompt with request code 11, which onActivityResult matches to open dialog 1.
     */
    private void showPinPrompt(final String reason) {
        final Intent intent = QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN
                .toIntent(getActivity());
        intent.putExtra(reasonExtra, reason);
        intent.putExtra(enterPinExtra,
                getString(R.string.ws_wipe_all_entry_enter_pin));
        intent.putExtra(submitExtra,
                getString(R.string.ws_btn_continue_free));
        startActivityForResult(intent, 11);
    }

    @Override
    public boolean takeAction() {
        // takeAction returns true on every path.
        final boolean retVal = true;

        if (isEnabled()) {
            // While a wipe is already running, the user only gets a toast, and no dialog or PIN
            // prompt is shown.
            if (WipeCommand.wipeRunning) {
                ToastUtils.makeText(this.getActivity(),
                        R.string.ws_menu_wipe_data_already_running,
                        Toast.LENGTH_SHORT).show();
            } else {
                // Builds the list of data that will be wiped, for the prompt text. With the
                // resource strings A to F and "and", it reads "A, B, C, D, E, and F".
                String inAllList = "";
                String etAnd;
                inAllList = inAllList + getString(R.string.ws_contacts);
                inAllList += ", ";
                inAllList = inAllList + getString(R.string.ws_sms);
                inAllList += ", ";
                inAllList = inAllList + getString(R.string.ws_call_logs);
                inAllList += ", ";
                inAllList = inAllList + getString(R.string.ws_photos);
                inAllList += ", ";
                inAllList = inAllList + getString(R.string.ws_videos);
                inAllList += ", ";
                etAnd = getString(R.string.ws_wipe_data_question_and);
                inAllList = inAllList + etAnd;
                inAllList += " ";
                inAllList = inAllList + getString(R.string.ws_memory_card);

                final PolicyManager pmgr = PolicyManager.sharedInstance(this
                        .getActivity());

                // The PIN prompt is used when PIN features are on or a dialog was recorded as
                // open, for example after the fragment was recreated.
                if (pmgr.arePINFeaturesEnabled() || dialogDisplayed) {
                    showPinPrompt(String.format(
                            this.getString(R.string.ws_menu_wipe_data_question),
                            inAllList));
                } else {
                    this.showDialog(1);
                    dialogDisplayed =true;
                }
            }
        } else {
            // When the feature is disabled, the entry opens mAttrDisabledAction instead of
            // starting a wipe.
            startActivity(mAttrDisabledAction);
        }

        return retVal;
    }
}
