/*
 * Lets the user tick categories of data in a list and sends one wipe command for the ticked
 * categories. WipeAdapter holds the tick state of each row and the read permissions that the
 * ticked rows need. The wipe button starts disabled, and the handlers enable it only while at
 * least one row is ticked. Pressing it runs startWipeFlow, which goes either straight to the
 * backup options dialog or performWipe, or first through a PIN activity whose result is acted on
 * in onResume through pending flags. Dialog buttons set the static backupSelected and
 * noBackupSelected flags, which performWipe and sendWipeCommand read to build the command before
 * queuing it and starting the command service.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.intel.android.log.Logger;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commands.Commands;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.resources.R;
import com.zenrivio.utils.PermissionUtil;
import com.ixsarix.backup.BaseBackup;
import com.ixsarix.backup.FileBackup;
import com.ixsarix.commands.WipeCommand;
import com.ixsarix.core.services.CommandService2;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Pane fragment that is also the list's item click listener, so a tap anywhere on a row toggles
 * that row's tick rather than only a tap on its checkbox.
 */
public final class WipeFragment extends SubPaneFragment implements AdapterView.OnItemClickListener {
    // Dialog ids
    private static final int STATE_BACKUP_OPTIONS = 0;
    /**
     * Ids passed to showDialog and dismissDialog; onCreateDialog maps each one to its builder
     * method.
     */
    private static final int STATE_CONFIRM_WIPE_DIALOG = 1;
    private static final int STATE_NO_INTERNET = 2;
    private static final int STATE_BACKUP_RUNNING = 3;

    /**
     * Request code for the PIN activity; onActivityResult acts only when this code comes back
     * together with PIN_VALIDATION_SUCCESS, a custom result code rather than Activity.RESULT_OK.
     */
    private static final int PIN_REQUEST_CODE = 11;
    private static final int PIN_VALIDATION_SUCCESS = 999;

    /**
     * Bundle key under which onSaveInstanceState stores dialogShowing and onViewStateRestored
     * reads it back.
     */
    private final String dialogStateKey = "mfe:MD:WipeFragment:isAnyDialogDisplay";
    /**
     * True while one of this fragment's dialogs is up; onResume checks it so that a pending backup
     * options dialog is not shown over another dialog.
     */
    private boolean dialogShowing = false;
    /**
     * Extras given to the PIN activity: the confirm question built from the ticked rows, and the
     * label for its submit button.
     */
    private static String reasonExtraKey = "com.zenrivio.pinmanager.MainMenuPinActivity.reason";
    private static String submitExtraKey = "com.zenrivio.pinmanager.MainMenuPinActivity.submit";
    /**
     * Maps wipe keys to the read permission their data needs; the adapter uses it to collect
     * permissions for ticked rows. Three keys share READ_EXTERNAL_STORAGE, so unticking one row
     * must not drop a permission that another ticked row still needs. Keys not in the map need no
     * permission.
     */
    public static final HashMap<WipeCommand.Keys, String> permissionsByKey = new HashMap<WipeCommand.Keys, String>();

    static {
        permissionsByKey.put(WipeCommand.Keys.c, "android.permission.READ_CONTACTS");
        permissionsByKey.put(WipeCommand.Keys.cl, "android.permission.READ_CALL_LOG");
        permissionsByKey.put(WipeCommand.Keys.d, "android.permission.READ_SMS");
        permissionsByKey.put(WipeCommand.Keys.mc, "android.permission.READ_EXTERNAL_STORAGE");
        permissionsByKey.put(WipeCommand.Keys.p, "android.permission.READ_EXTERNAL_STORAGE");
        permissionsByKey.put(WipeCommand.Keys.v, "android.permission.READ_EXTERNAL_STORAGE");
    }


    /**
     * Created in onViewCreated; every method that reads ticks goes through it, so none of them may
     * run before the view exists.
     */
    WipeAdapter adapter = null;
    /**
     * Static, so these choices are shared by all instances and outlive a single screen.
     * sendWipeCommand sends backupSelected as "bu" and noBackupSelected as "wbf", and performWipe
     * uses both to decide whether an offline wipe may go ahead.
     */
    private static boolean backupSelected = false;
    private static boolean noBackupSelected = false;
    /**
     * Kept from onViewCreated so that performWipe, onResume and onViewStateRestored can update its
     * enabled state.
     */
    private Button wipeButton;



    /**
     * Sets the feature string and layout resource for this pane after the superclass call, so
     * these values are the ones left set.
     */
    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        this.mAttrFeature = context.getString(R.string.feature_wipe);
        this.mAttrLayout = R.layout.wipe_view;
    }

    /**
     * Builds a dialog for each of the four ids above; any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case STATE_BACKUP_OPTIONS:
                dialog = this.createBackupOptionsDialog();
                break;
            case STATE_CONFIRM_WIPE_DIALOG:
                dialog = this.createConfirmWipeDialog();
                break;
            case STATE_NO_INTERNET:
                dialog = this.createNoInternetDialog();
                break;
            case STATE_BACKUP_RUNNING:
                dialog = this.createBackupInProgressDialog();
                break;
            default:
        }
        return dialog;

    }

    /**
     * Its OK button only dismisses the dialog and clears dialogShowing.
     */
    private Dialog createNoInternetDialog() {
        Activity activity = this.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setBtnPaneOrientation(LinearLayout.HORIZONTAL);
        builder.setMessage(R.string.ws_error_no_internet);
        builder.setPositiveButton(R.string.ok_string, 0, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                dialogShowing = false;
            }
        });
        return builder.create();

    }

    /**
     * Shown by performWipe when a backup is still running. No wipe is sent and the ticks stay set,
     * so the user has to press wipe again later.
     */
    public
    Dialog createBackupInProgressDialog() {
        Activity activity = this.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setBtnPaneOrientation(LinearLayout.HORIZONTAL);
        builder.setMessage(R.string.ws_backup_in_progress_popup_text);
        builder.setPositiveButton(R.string.ok, 0, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissDialog(STATE_BACKUP_RUNNING);
                dialogShowing = false;
            }
        });

        return builder.create();

    }

    /**
     * Offers up to three choices. The positive button appears only when the backup feature is
     * enabled; it sets backupSelected and moves on to the confirm dialog instead of wiping. The
     * neutral button clears backupSelected and wipes at once. The negative button cancels with a
     * toast. Back or cancel only dismisses the dialog, with no toast.
     */
    public
    Dialog createBackupOptionsDialog() {
        final Context context = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setBtnPaneOrientation(LinearLayout.HORIZONTAL);
        builder.setTitle(R.string.ws_wipe_selected_data_question_main);
        builder.setMessage(R.string.ws_wipe_selected_data_question_sub, true);
        // Option 1
        if (WSFeatureConfig.EMainMenu_BackupData.isEnabled(getActivity().getApplicationContext())) {
            builder.setPositiveButton(R.string.ws_bkup_and_wipe, 0, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    Logger.debug("WipeFragment", "Option 1 is selected");
                    // dialogShowing is cleared and then set again because the confirm dialog takes
                    // this dialog's place.
                    dismissDialog(STATE_BACKUP_OPTIONS);
                    dialogShowing = false;
                    backupSelected = true;
                    showDialog(STATE_CONFIRM_WIPE_DIALOG);
                    dialogShowing = true;
                }
            });
        }

        // Option 2
        builder.setNeutralButton(R.string.ws_wipeall_no_bkup, 1, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Logger.debug("WipeFragment", "Option 2 is selected");
                // backupSelected is cleared before performWipe, so performWipe skips its offline
                // check and "bu" is sent as 0. noBackupSelected keeps whatever value the last
                // confirm dialog left.
                backupSelected = false;
                dismissDialog(STATE_BACKUP_OPTIONS);
                dialogShowing = false;
                performWipe();
            }
        });

        // Option 3
        builder.setNegativeButton(R.string.ws_cancel, 1, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Logger.debug("WipeFragment", "Option 3 is selected");
                backupSelected = false;
                dismissDialog(STATE_BACKUP_OPTIONS);
                dialogShowing = false;
                ToastUtils.makeText(context.getApplicationContext(), R.string.ws_wipe_cancelled, Toast.LENGTH_SHORT).show();
            }
        });

        // Back or a touch outside the dialog leaves backupSelected unchanged and shows no toast.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                dismissDialog(STATE_BACKUP_OPTIONS);
                dialogShowing = false;
            }
        });

        return builder.create();

    }

    /**
     * Fills the titles, wires both buttons and builds a new adapter with every row unticked.
     * attachAdapter and findListView reach the list through getView, which already returns this
     * view at this point.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.debug("WipeFragment", "Wipe in Fragment is clicked");
        TextView pageTitle = (TextView) view.findViewById(R.id.pageTitle);
        if (pageTitle != null) {
            pageTitle.setText(getString(R.string.ws_wipe_fragment_title));
        }
        TextView pageSummary = (TextView) view.findViewById(R.id.pageSummary);
        if (pageSummary != null) {
            pageSummary.setText(getString(R.string.ws_wipe_sub_text));
        }
        wipeButton = (Button) view.findViewById(R.id.ButtonWipe);
        wipeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Proceeds only when every permission needed by the ticked rows is held; otherwise
                // this handler does nothing more. For example, ticking contacts and photos needs
                // READ_CONTACTS and READ_EXTERNAL_STORAGE.
                final boolean hasPermission = PermissionUtil.hasSelfPermission(getActivity(), adapter.getSelectedPermissions());
                if (hasPermission) {
                    startWipeFlow();
                }
            }
        });
        // Disabled at first because no row is ticked yet; item clicks, onResume and
        // onViewStateRestored recompute it.
        wipeButton.setEnabled(false);

        Button cancelButton = (Button) view.findViewById(R.id.ButtonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        PolicyManager pm = PolicyManager.sharedInstance(getActivity().getApplicationContext());
        getActivity().setTitle(pm.getAppName());
        adapter = new WipeAdapter(getActivity());
        attachAdapter(adapter);
        ListView listView = findListView();
        if (listView != null) {
            listView.setOnItemClickListener(this);
        }
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Starts a wipe of the ticked rows. It returns early when there is no activity or when
     * WipeCommand reports a wipe already in progress, and it does nothing when no row is ticked.
     */
    private void startWipeFlow() {
        Activity activity = getActivity();
        if (activity == null) return;
        if(WipeCommand.wipeInProgress){
            ToastUtils.makeText(activity.getApplicationContext(), R.string.ws_menu_wipe_data_already_running, Toast.LENGTH_SHORT).show();
            return;
        }
        // Any exception in the flow is logged at debug level and swallowed, so the user gets no
        // message.
        try {
            int count = 0;
            for (int iter = 0; iter < adapter.getCount(); iter++) {
                if (Logger.isLoggable("WipeFragment", Log.DEBUG))
                    Logger.debug("WipeFragment", "mIsChecked[iter]" + adapter.isChecked(iter));

                if (adapter.isChecked(iter)) {
                    count++;
                }
            }
            if (count != 0) {

                // Without PIN features, a tick in any of the first three rows leads to the backup
                // options dialog; otherwise the wipe runs at once with no backup.
                if (!PolicyManager.sharedInstance(activity).arePINFeaturesEnabled()) {
                    if (hasCheckedPrimaryItems()) {
                        showDialog(STATE_BACKUP_OPTIONS);
                        dialogShowing = true;
                    } else {
                        backupSelected = false;
                        performWipe();
                    }
                } else {
                    // With PIN features, the choice waits for the PIN activity. onActivityResult
                    // then sets pendingDialog or pendingWipe, and onResume acts on them.
                    String reason = buildConfirmMessage(count);
                    Intent intent = QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.toIntent(activity);
                    intent.putExtra(reasonExtraKey, reason);
                    intent.putExtra(submitExtraKey, getString(R.string.ws_btn_continue_free));
                    startActivityForResult(intent, PIN_REQUEST_CODE);
                }
            }
        } catch (Exception e) {
            Logger.debug("WipeFragment", "Exception ", e);
        }
    }

    /**
     * Joins the labels of the ticked rows into one phrase and formats it into the question string.
     * count must equal the number of ticked rows, because it counts down to choose each separator.
     * With ticked labels A, B and C: count goes to 2 after A and adds ", ", goes to 1 after B and
     * adds the trimmed "and" word with a space on each side, and goes to 0 after C, which ends the
     * loop. The result is "A, B and C". With a single tick, count reaches 0 at once and no
     * separator is added.
     */
    private String buildConfirmMessage(int count) {
        String actualList = "";
        String label = "";

        for (int iter = 0; iter < adapter.getCount(); iter++) {
            if (adapter.isChecked(iter)) {
                label = getString(((WipeItem) adapter.getItem(iter)).getLabelRes());
                // The memory card row is shown with a separate display string; the label
                // comparison ignores case.
                if (label.compareToIgnoreCase(getString(R.string.ws_memory_card)) == 0) {
                    actualList += getString(R.string.ws_memory_card_display_msg);
                } else {
                    actualList += label;
                }

                count--;
                if (count == 1) {
                    String and = getString(R.string.ws_wipe_data_question_and);
                    and = and.trim();
                    actualList += " ";
                    actualList += and;
                    actualList += " ";
                } else if (count == 0) {
                    break;
                } else {
                    actualList += ", ";
                }

            }
        }
        // The question resource is a format string and takes the joined list as its only argument.
        label = String.format(getString(R.string.ws_menu_wipe_data_question), actualList);
        return label;


    }

    /**
     * Sends the wipe unless one of two checks stops it, then clears every tick. The first check
     * cancels with a toast when a backup was chosen, the device is offline, and noBackupSelected
     * is false. The second check shows the backup running dialog instead of wiping.
     */
    private void performWipe() {
        Activity activity = getActivity();
        if (activity == null) return;
        // Example: after the backup option, the confirm dialog's positive button sets
        // noBackupSelected to true, so the wipe still goes ahead offline. Its negative button sets
        // it to false, so offline this branch cancels with a toast.
        if (backupSelected && !CommonPhoneUtils.isNetworkAvailable(activity.getApplicationContext()) && !noBackupSelected) {
            ToastUtils.makeText(activity.getApplicationContext(), R.string.ws_menu_bkup_and_wipe_data_toast_msg_canceled, Toast.LENGTH_SHORT).show();
            return;
        } else if (BaseBackup.isBackupRunning() || FileBackup.isAnyBackupActive()) {
            showDialog(STATE_BACKUP_RUNNING);
            return;
        }
        sendWipeCommand(activity);
        // Ticks are cleared through setChecked so that the selected permissions are dropped as
        // well; with nothing ticked, the button check below always disables the button.
        for (int iter = 0; iter < adapter.getCount(); iter++) {
            adapter.setChecked(iter, false);
        }
        if (hasAnyChecked()) {
            wipeButton.setEnabled(true);
        } else {
            wipeButton.setEnabled(false);
        }
        // Makes the list rebuild its rows, so the checkboxes on screen show the cleared state.
        adapter.notifyDataSetInvalidated();
    }

    /**
     * Reached only from the backup option, so backupSelected is true here. Both buttons call
     * performWipe and differ only in noBackupSelected: the positive button sets it to true, which
     * lets an offline wipe proceed and sends "wbf" as 1. The negative button sets it to false.
     * Cancelling dismisses the dialog without wiping.
     */
    public
    Dialog createConfirmWipeDialog() {
        Activity activity = this.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setBtnPaneOrientation(LinearLayout.HORIZONTAL);
        builder.setMessage(R.string.ws_confirm_wipe_popup_text);
        builder.setPositiveButton(R.string.ws_wipe_no_bkup, 0, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissDialog(STATE_CONFIRM_WIPE_DIALOG);
                dialogShowing = false;
                WipeFragment.noBackupSelected = true;
                performWipe();
            }
        });

        builder.setNegativeButton(R.string.ws_cancel_wipe, 1, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                WipeFragment.noBackupSelected = false;
                dismissDialog(STATE_CONFIRM_WIPE_DIALOG);
                dialogShowing = false;
                performWipe();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dismissDialog(STATE_CONFIRM_WIPE_DIALOG);
                dialogShowing = false;
            }
        });

        return builder.create();
    }


    /**
     * Shows a toast chosen by backupSelected and network state, then builds a WipeCommand and sets
     * a "0" or "1" string for every key in WipeCommand.Keys. Keys with no adapter row get "0",
     * because isKeyChecked returns false for them. Finally it queues the command and starts the
     * service.
     */
    public void sendWipeCommand(Context context) {
        Logger.debug("WipeFragment", "wipeData ");
        int messageID = R.string.ws_menu_wipe_data_toast_msg;
        // Three toasts are possible: plain wipe, backup and wipe while online, and backup and wipe
        // while offline.
        if (backupSelected) {
            if (!CommonPhoneUtils.isNetworkAvailable(context.getApplicationContext())) {
                messageID = R.string.ws_menu_bkup_and_wipe_data_toast_msg_no_network;
            } else {
                messageID = R.string.ws_menu_bkup_and_wipe_data_toast_msg;
            }
        }
        ToastUtils.makeText(context.getApplicationContext(), messageID, Toast.LENGTH_SHORT).show();
        WipeCommand command = (WipeCommand) CommandManager.getInstance(context.getApplicationContext()).createCommand(Commands.WIPE.toString());
        int i = 0;
        for (WipeCommand.Keys key : WipeCommand.Keys.values()) {

            // These keys are fixed or come from the static flags rather than from ticks.
            if (key.toString().equals("a") || key.toString().equals("e")) {
                command.setParameter(key.toString(), "0");
            } else if (key.toString().equals("bu")) {
                command.setParameter(key.toString(), backupSelected ? "1" : "0");
            } else if (key.toString().equals("wbf")) {
                command.setParameter(key.toString(), noBackupSelected ? "1" : "0");
            } else if (key.toString().equals("frt")) {
                command.setParameter(key.toString(), "0");
            } else if (key.toString().equals("fr")) {
                command.setParameter(key.toString(), "0");
            } else {
                // Without telephony, "cl" and "m" are forced to 0; every other key follows its
                // row's tick.
                if (!CommonPhoneUtils.hasTelephony(
                        context.getApplicationContext())) {
                    if (key.toString().equals("cl") || key.toString().equals("m")) {
                        if (Logger.isLoggable("WipeFragment", Log.DEBUG))
                            Logger.debug("WipeFragment", "keys " + key.toString());
                        command.setParameter(key.toString(), "0");
                    } else {
                        if (Logger.isLoggable("WipeFragment", Log.DEBUG))
                            Logger.debug("WipeFragment", "keys " + key.toString());
                        command.setParameter(key.toString(),
                                adapter.isKeyChecked(key) ? "1" : "0");
                        i++;
                    }

                } else if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && key.toString().equals("m")){
                    if(Logger.isLoggable("WipeFragment", Log.DEBUG))
                        Logger.debug("WipeFragment","keys "+key.toString());
                    command.setParameter(key.toString(),"0");
                }
                else {
                    if (Logger.isLoggable("WipeFragment", Log.DEBUG))
                        Logger.debug("WipeFragment", "keys " + key.toString());
                    command.setParameter(key.toString(),
                            adapter.isKeyChecked(key) ? "1" : "0");
                    i++;
                }

            }
        }
        // The command is queued before the service is started, and the intent carries a count
        // extra of 1.
        CommandService2.addCommandToExecute(command);
        context.startService(QuaveVexIntents.HANDLE_NEW_REQ.toIntent(context)
                .putExtra(QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM.toString(), 1));

    }

    /**
     * Lists the permissions for every row that buildItems can show on this device, whatever is
     * ticked: READ_CONTACTS and READ_EXTERNAL_STORAGE always, READ_CALL_LOG with telephony, and
     * READ_SMS only with telephony before KitKat. The set removes duplicates. Returns null when
     * there is no activity.
     */
    @Override
    public String[] getPermissions() {
        if (getActivity() == null) return null;
        Set<String> permissions = new HashSet<>();
        permissions.add(permissionsByKey.get(WipeCommand.Keys.c));
        permissions.add(permissionsByKey.get(WipeCommand.Keys.mc));
        if (CommonPhoneUtils.hasTelephony(getActivity())) {
            permissions.add(permissionsByKey.get(WipeCommand.Keys.cl));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                permissions.add(permissionsByKey.get(WipeCommand.Keys.d));
            }
        }
        return permissions.toArray(new String[]{});
    }

    /**
     * One list row: its icon, its label resource and the wipe key it stands for.
     */
    private static class WipeItem {
        int iconRes;
        int labelRes;
        WipeCommand.Keys key;

        public WipeItem(int iconRes, int labelRes, WipeCommand.Keys key) {
            this.iconRes = iconRes;
            this.labelRes = labelRes;
            this.key = key;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getLabelRes() {
            return labelRes;
        }

        public WipeCommand.Keys getKey() {
            return key;
        }
    }

    /**
     * Does nothing when the view or the list is not there yet.
     */
    protected void attachAdapter(ListAdapter adapter) {
        ListView listView = findListView();
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    /**
     * Toggles the row's checkbox and the adapter state together, reading the current state from
     * the row's checkbox, which getView keeps in step with the adapter. Unticking recomputes the
     * button from all rows; ticking always enables it.
     */
    @Override
    public void onItemClick(AdapterView<?> position, View v, int pos, long id) {
        if (Logger.isLoggable("WipeFragment", Log.DEBUG))
            Logger.debug("WipeFragment",
                    "onListItemClick  position: " + pos);

        CheckBox cb = (CheckBox) v.findViewById(R.id.wipecheckbox);
        if (cb != null) {
            if (Logger.isLoggable("WipeFragment", Log.DEBUG))
                Logger.debug("WipeFragment",
                        "mIsChecked is checked? : " + cb.isChecked());
            // Looked up again from the fragment view; this is the same button as the wipeButton
            // field.
            Button wipeButton = (Button) WipeFragment.this.getView().findViewById(R.id.ButtonWipe);
            if (cb.isChecked()) {
                cb.setChecked(false);
                adapter.setChecked(pos, false);
                if (hasAnyChecked()) {
                    wipeButton.setEnabled(true);
                } else {
                    wipeButton.setEnabled(false);
                }
            } else {
                cb.setChecked(true);
                adapter.setChecked(pos, true);
                wipeButton.setEnabled(true);

            }
        }
    }

    /**
     * Returns the list with id android.R.id.list, or null before the view exists.
     */
    protected ListView findListView() {
        View root = getView();
        return root != null ? (ListView) root.findViewById(android.R.id.list)
                : null;
    }

    /**
     * Rows are built once in the constructor. checkedStates runs parallel to items by position,
     * and setChecked keeps selectedPermissions in step with the ticks.
     */
    public static class WipeAdapter extends BaseAdapter {
        private ArrayList<WipeItem> items;
        private LayoutInflater inflater;
        private boolean[] checkedStates;
        private Set<String> selectedPermissions = new HashSet<>();

        public WipeAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            buildItems(context);
        }

        /**
         * Row order is contacts, then call logs with telephony, SMS only with telephony before
         * KitKat, then memory card, photos and videos, so there are four to six rows. For example,
         * position 2 is memory card with telephony on KitKat or later, but photos without
         * telephony.
         */
        private void buildItems(Context context) {
            items = new ArrayList<WipeItem>();
            items.add(new WipeItem(R.drawable.ws_contacts, R.string.ws_contacts,
                    WipeCommand.Keys.c));
            if (CommonPhoneUtils.hasTelephony(
                    context)) {
                items.add(new WipeItem(R.drawable.ws_call_logs,
                        R.string.ws_call_logs, WipeCommand.Keys.cl));
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    items.add(new WipeItem(R.drawable.ws_sms, R.string.ws_sms,
                            WipeCommand.Keys.d));
                }
            }
            items.add(new WipeItem(R.drawable.ws_memory_card, R.string.ws_memory_card,
                    WipeCommand.Keys.mc));
            items.add(new WipeItem(R.drawable.ws_photos, R.string.ws_photos,
                    WipeCommand.Keys.p));
            items.add(new WipeItem(R.drawable.ws_videos, R.string.ws_videos,
                    WipeCommand.Keys.v));
            // Java already fills new boolean arrays with false; the loop spells out that every row
            // starts unticked.
            checkedStates = new boolean[items.size()];
            for (int i = 0; i < checkedStates.length; i++)
                checkedStates[i] = false;
        }

        /**
         * The array is updated before the scan, so the row being unticked does not count as still
         * needing the permission. Example: with photos and videos ticked, both map to
         * READ_EXTERNAL_STORAGE; unticking photos keeps it because videos is still ticked. A
         * position outside the rows throws.
         */
        public void setChecked(int position, boolean checked) {
            checkedStates[position] = checked;
            WipeItem wipeItem = items.get(position);
            String permission = permissionsByKey.get(wipeItem.getKey());
            if(!TextUtils.isEmpty(permission)) {
                if (checked) {
                    this.selectedPermissions.add(permission);
                } else {
                    boolean stillNeeded = false;
                    for (int i = 0; i < items.size(); i++) {
                        if (checkedStates[i] && permission.equals(permissionsByKey.get(items.get(i).getKey()))) {
                            stillNeeded = true;
                        }
                    }
                    if (!stillNeeded) {
                        this.selectedPermissions.remove(permission);
                    }
                }
            }
        }

        public boolean isChecked(int position) {
            return checkedStates[position];
        }

        /**
         * Uses the first row with this key, and returns false when the device has no such row (for
         * example, key d on KitKat or later).
         */
        public boolean isKeyChecked(WipeCommand.Keys key) {
            boolean result = false;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getKey().equals(key)) {
                    result = checkedStates[i];
                    break;
                }
            }
            return result;
        }

        /**
         * Returns a new array on each call; it is empty when nothing is ticked.
         */
        public String[] getSelectedPermissions() {
            return this.selectedPermissions.toArray(new String[]{});
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row through its ViewHolder tag, and always sets the icon, label,
         * background and tick, so a recycled row never keeps the previous row's state. With five
         * rows, position 0 gets the first background, position 4 the last, and positions 1 to 3
         * the middle one.
         */
        @Override
        public View getView(int position, View view, ViewGroup group) {
            ViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.wipe_list_item, null);
                holder = new ViewHolder();
                holder.iconView = (ImageView) view.findViewById(R.id.wipeimage);
                holder.labelView = (TextView) view.findViewById(R.id.wipetxt);
                holder.checkBox = (CheckBox) view.findViewById(R.id.wipecheckbox);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.iconView.setImageResource(items.get(position).getIconRes());
            holder.labelView.setText(items.get(position).getLabelRes());
            if (position == 0) {
                view.setBackgroundResource(R.drawable.bg_entry_first);
            } else if (position == getCount() - 1) {
                view.setBackgroundResource(R.drawable.bg_entry_last);
            } else {
                view.setBackgroundResource(R.drawable.bg_entry_mid);
            }
            if (checkedStates[position]) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            return view;
        }

        static class ViewHolder {
            ImageView iconView;
            TextView labelView;
            CheckBox checkBox;
        }
    }

    @Override
    public String getTrigger() {
        return "Wipe";
    }

    /**
     * Acts only through flags that onResume reads, because Android delivers the result before the
     * fragment resumes. Any other result, including a PIN that was not validated, goes to the
     * superclass and starts no wipe.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == PIN_REQUEST_CODE && resultCode == PIN_VALIDATION_SUCCESS) {
            if (hasCheckedPrimaryItems()) {
                pendingDialog = true;
            } else {
                backupSelected = false;
                pendingWipe = true;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    private boolean pendingDialog;
    private boolean pendingWipe;

    @Override
    public void onResume() {
        super.onResume();
        // When another dialog is already showing, pendingDialog stays set and the options dialog
        // waits for a later resume.
        if(pendingDialog && !dialogShowing){
            pendingDialog = false;
            showDialog(STATE_BACKUP_OPTIONS);
            dialogShowing = true;
        }
        if(pendingWipe){
            pendingWipe = false;
            performWipe();
        }
        // The button is recomputed on every resume so that it matches the adapter's ticks.
        if (hasAnyChecked()) {
            wipeButton.setEnabled(true);
        } else {
            wipeButton.setEnabled(false);
        }
    }

    /**
     * True when any row at positions 0, 1 or 2 is ticked. Which data those positions hold depends
     * on the device (see buildItems); there are always at least four rows.
     */
    private boolean hasCheckedPrimaryItems() {
        boolean checked = false;
        for (int iter = 0; iter < adapter.getCount(); iter++) {
            if (iter == 0 || iter == 1 || iter == 2) {
                if (adapter.isChecked(iter)) {
                    checked = true;
                }
            }
        }
        return checked;
    }

    /**
     * Stops at the first ticked row.
     */
    private boolean hasAnyChecked() {
        boolean checked = false;
        for (int iter = 0; iter < adapter.getCount(); iter++) {
            if (adapter.isChecked(iter)) {
                checked = true;
                break;
            }
        }
        return checked;
    }

    /**
     * Saves only dialogShowing; tick states are not saved here, and a recreated view builds a new,
     * unticked adapter.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean(dialogStateKey, dialogShowing);
        }
    }

    /**
     * Restores dialogShowing, then sets the button from the adapter's current ticks.
     */
    @Override  
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            dialogShowing = savedInstanceState.getBoolean(dialogStateKey);
        }
        if (hasAnyChecked()) {
            wipeButton.setEnabled(true);
        } else {
            wipeButton.setEnabled(false);
        }
    }
}
