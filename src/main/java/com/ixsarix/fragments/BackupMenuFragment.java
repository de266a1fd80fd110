/*
 * Builds and drives a backup menu screen: rows for SMS and call logs (only on devices with
 * telephony), contacts and media upload, each started, cancelled or deferred from a tap.
 * onViewCreated fills a FeatureList, takes the ids it reports as displayed, registers this
 * fragment as the BackupManager callback and inflates one row per id through createRow. Taps go
 * through onClick, which checks permissions, feature availability and the Wi-Fi policy before
 * calling performMenuAction, or saves the id in the static pendingActionId and replays it from
 * onActivityResult or onResume. BackupManager callbacks redraw rows on the UI thread through
 * viewHolders, which is keyed by data type.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.intel.android.debug.Tracer;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.fragment.FragmentExActivity;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.network.NetworkRestriction;
import com.zenrivio.resources.R;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.activities.FeatureEntry;
import com.ixsarix.activities.FeatureList;
import com.ixsarix.activities.BackupCallback;
import com.ixsarix.backup.BaseBackup;
import com.ixsarix.backup.BackupManager;
import com.ixsarix.backup.DataTypes;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.PhoneUtils;

import java.util.Hashtable;

public class BackupMenuFragment extends SubPaneFragment implements
        View.OnClickListener, View.OnKeyListener, BackupCallback {
    /**
     * Assigned in onViewCreated before addMenuRows runs, because createRow reads it for the
     * auto-backup subtitle.
     */
    PolicyManager appStorage;

    /**
     * Row ids double as FeatureEntry ids and view ids, so onClick can take the action straight
     * from v.getId(); id 3 (media upload) is always written as idSms + 3.
     */
    private final int idSms = 0;
    private final int idContacts = 1;
    private final int idCallLogs = 2;
    private final int idAutoBackup = 4;
    private final int idManageData = 5;
    /**
     * Request code passed to the data-connectivity popup; only results with this code replay a
     * pending action.
     */
    private final int requestCodePermission = 11;

    /**
     * Static, so a saved action survives the fragment being recreated while the popup is shown; -1
     * means nothing is pending.
     */
    public static int pendingActionId = -1;
    /**
     * Set only when the popup returns for the media-upload row; onResume consumes it, and
     * launchFragment and onClick clear it.
     */
    public static boolean uploadMediaPending = false;

    ConfigManager configManager;
    StateManager stateManager;

    FeatureList menuList;
    /**
     * Order of these ids sets the row order and, through createRow, which rows get the first and
     * last background levels.
     */
    int[] menuIds;

    protected Context context;
    /**
     * Holds only rows that map to a DataTypes value (SMS, contacts, call logs), so backup
     * callbacks can find their row; other rows never enter it.
     */
    Hashtable<DataTypes, RowHolder> viewHolders = new Hashtable<DataTypes, RowHolder>(3);

    BackupManager backupManager;

    /**
     * Options-menu item ids, a separate id space from the row ids above, so the shared value 0
     * does not clash.
     */
    private final int idMenuRefresh = 0;
    private final int idMenuDeleteIndex = 1;

    /**
     * Walks the back stack from top to bottom and keeps overwriting the match, so the id kept is
     * the lowest "md_entry_managedatamenu" entry. Flag 0 pops only the entries above it and leaves
     * that entry showing; with no match it pops by name instead.
     */
    private void popManageDataMenu() {
        FragmentManagerEx fmt = getFragmentManagerEx();
        int id_stack_mdmenu = -1;

        for (int index = fmt.getBackStackEntryCount() - 1; index >= 0; index--) {
            if ("md_entry_managedatamenu".equals(fmt.getBackStackEntryAt(index)
                    .getName())) {
                id_stack_mdmenu = fmt.getBackStackEntryAt(index).getId();
                if (Tracer.isLoggable("BackupMenuFragment", Log.DEBUG)) {
                    Tracer.d("BackupMenuFragment", "find one id_stack_mdmenu : "
                            + id_stack_mdmenu);
                }
            }
        }
        if (id_stack_mdmenu != -1) {
            fmt.popBackStackImmediate(id_stack_mdmenu, 0);
        } else {
            fmt.popBackStackImmediate("md_entry_managedatamenu", 0);
        }
        if (Tracer.isLoggable("BackupMenuFragment", Log.DEBUG)) {
            Tracer.d("BackupMenuFragment", "final id_stack_mdmenu : " + id_stack_mdmenu
                    + " latest entryCount: " + fmt.getBackStackEntryCount());
        }
    }

    /**
     * Reverse of idToType; a type not listed keeps the default 0, which is the same as idSms.
     */
    private int typeToId(DataTypes dt) {
        int typeId = 0;
        switch (dt) {
            case SMS:
                typeId = idSms;
                break;
            case CONTACTS:
                typeId = idContacts;
                break;
            case CALL_LOGS:
                typeId = idCallLogs;
                break;
        }
        return typeId;
    }

    /**
     * Needs menuIds and the fragment view to exist already; if the layout has no content_list, no
     * rows are added and no error is raised.
     */
    private void addMenuRows() {
        LinearLayout ll = (LinearLayout) getView()
                .findViewById(R.id.content_list);
        if (ll != null) {
            for (int i = 0; i < menuIds.length; i++) {
                View rowView = createRow(i, ll);
                rowView.setOnClickListener(this);
                ll.addView(rowView);
            }
        }
    }

    /**
     * Returns null for the media-upload, auto-backup and manage-data ids; callers read null as
     * "not a backup row".
     */
    private DataTypes idToType(int id) {
        DataTypes dt = null;
        switch (id) {
            case idSms:
                dt = DataTypes.SMS;
                break;
            case idContacts:
                dt = DataTypes.CONTACTS;
                break;
            case idCallLogs:
                dt = DataTypes.CALL_LOGS;
                break;
        }
        return dt;
    }

    /**
     * Cached view references for one row, kept as the row's tag and, for backup rows, in
     * viewHolders for later redraws.
     */
    public class RowHolder {
        ImageView icon;
        TextView label;
        TextView subLabel;
        ImageView rightIcon;
        LinearLayout progressLayout;
        ProgressBar progressBar;
        ImageButton cancelButton;
        View rowView;
        TextView premiumLabel;
    }


    // Creates a view for each option in list
    public View createRow(int position, ViewGroup root) {
        FeatureEntry fe = menuList.findById(menuIds[position]);
        View view;
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        view = inflater.inflate(R.layout.main_menu_list_row, root, false);
        RowHolder holder = new RowHolder();
        // The inner entry view receives key events; onKey forwards them to its parent, the row,
        // whose id carries the action.
        view.findViewById(R.id.entry).setOnKeyListener(this);
        holder.premiumLabel = (TextView) view.findViewById(R.id.premium_label);
        holder.rightIcon = (ImageView) view.findViewById(R.id.MenuRightIcon);
        holder.icon = (ImageView) view.findViewById(R.id.icon);
        holder.label = (TextView) view.findViewById(R.id.label);
        holder.subLabel = (TextView) view.findViewById(R.id.subLabel);
        holder.progressLayout = (LinearLayout) view
                .findViewById(R.id.ProgressLayout);
        holder.progressBar = (ProgressBar) view
                .findViewById(R.id.MenuProgressBar);
        holder.cancelButton = (ImageButton) view
                .findViewById(R.id.CancelButton);
        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int actionId = v.getId();
                backupManager.cancelBackup(idToType(actionId));
            }
        });
        view.setTag(holder);
        // A null type means a plain navigation row with no progress widgets; a non-null type is a
        // backup row whose state comes from BackupManager.
        DataTypes dt = idToType(fe.id);
        if (dt == null) {
            holder.rightIcon.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);
            holder.cancelButton.setVisibility(View.GONE);
            holder.progressLayout.setVisibility(View.GONE);
            holder.label.setText(fe.getSlotValue());
            if (fe.id == idAutoBackup) {
                if (appStorage.isAutoBackupEnabled())
                    holder.subLabel.setText(R.string.ws_auto_backup_enabled);
                else
                    holder.subLabel.setText(R.string.ws_auto_backup_disabled);
            } else if (fe.id == idManageData) {
                // The manage-data row shows only its label, padded to line up with where the icon
                // would start.
                holder.label.setPadding(holder.icon.getPaddingLeft(), 10, 0, 10);
                holder.rightIcon.setVisibility(View.GONE);
                holder.icon.setVisibility(View.GONE);
                holder.subLabel.setVisibility(View.GONE);
            } else {
                // Covers rows such as media upload: the right arrow shows only while the feature
                // is enabled.
                holder.icon.setImageResource(fe.activeValue);
                holder.subLabel.setText("");
                holder.rightIcon.setVisibility(fe.isEnabled(getActivity())
                        ? View.VISIBLE
                        : View.GONE);
            }
        } else {
            // A backup row is registered before onCompleted runs, because onCompleted finds the
            // row through viewHolders; createRow runs on the UI thread, so runOnUiThread paints
            // the initial state at once.
            holder.rightIcon.setVisibility(View.GONE);
            holder.cancelButton.setId(menuIds[position]);
            holder.rowView = view;
            viewHolders.put(dt, holder);
            onCompleted(dt);
        }
        view.setId(menuIds[position]);

        View v = view.findViewById(R.id.entry);
        if (v != null) {
            Drawable background = v.getBackground();
            if(background != null)
            {
            // The first row gets level 1, or 3 when it is the only row; the last row gets 2;
            // middle rows keep their default. With three rows that gives 1, default, 2.
            if (position == 0) {

                background.setLevel((1 == menuIds.length) ? 3 : 1);

            } else if (position == menuIds.length - 1)
                background.setLevel(2);
            }
        }

        // The premium label shows only when this config is on, the subscription type is neither 3
        // nor 4, the entry is premium and isFeaturePremium() is false; otherwise every branch
        // hides it.
        boolean freemiumAppConfig = ConfigManager.getInstance(getActivity()).showFreemiumFeature(1);

        if (freemiumAppConfig) {
            LicenseManager lic = new LicenseManagerDelegate(getActivity());
            if (lic.getSubscriptionType() != 3
                    && lic.getSubscriptionType() != 4) {

                if ((fe.isPremium(getActivity())) && (!isFeaturePremium())) {
                    // Subscription type 2 also replaces the subtitle with the expired-feature text
                    // in the disabled colour.
                    if (lic.getSubscriptionType() == 2) {

                        int offColor = getActivity().getResources().getColor(
                                R.color.subtext_disabled_feature);
                        // Drops the alpha byte so %06X prints exactly six RGB digits, e.g.
                        // 0xFF808080 becomes "808080".
                        offColor = offColor & 0x00FFFFFF;
                        String str = String.format("<font color=\"#%06X\">%s</font>", offColor,
                                getActivity().getString(R.string.feature_expired_subtext));
                        holder.subLabel.setText(Html.fromHtml(str));

                    }
                    holder.premiumLabel.setVisibility(View.VISIBLE);
                } else {
                    holder.premiumLabel.setVisibility(View.GONE);
                }

            } else {
                holder.premiumLabel.setVisibility(View.GONE);
            }

        } else {
            holder.premiumLabel.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Backup managers report an int id; non-backup ids map to null, which onCompleted ignores.
     */
    @Override
    public void onStarted(int dataType) {
        onCompleted(idToType(dataType));
    }

    /**
     * Left empty; row progress is drawn by onDataTypeProgress instead.
     */
    @Override
    public void onProgress(int dataType, int progress, int total) {
    }

    /**
     * Redraws a row from BackupManager's current state, so it serves both completion and refresh.
     * A row with no running backup shows slot 0 and becomes tappable again, undoing the click lock
     * set in onClick; a running backup shows progress, the cancel button and slot 1. The icon,
     * label and status text then follow the selected slot. Nothing happens once the fragment is
     * detached.
     */
    @Override
    public void onCompleted(final DataTypes dataType) {
        if (dataType != null) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (viewHolders != null) {
                            RowHolder holder = viewHolders.get(dataType);
                            if (holder != null) {
                                int menuId = typeToId(dataType);
                                FeatureEntry fe = menuList.findById(menuId);
                                if (!backupManager.isBackupRunning(dataType)) {
                                    holder.progressBar.setVisibility(View.GONE);
                                    holder.cancelButton
                                            .setVisibility(View.GONE);
                                    holder.progressLayout
                                            .setVisibility(View.GONE);
                                    fe.selectSlot(0);
                                    if (holder.rowView != null) {
                                        holder.rowView
                                                .setOnClickListener(BackupMenuFragment.this);
                                        holder.rowView.setClickable(true);
                                    }
                                } else {
                                    holder.progressBar
                                            .setVisibility(View.VISIBLE);
                                    holder.cancelButton
                                            .setVisibility(View.VISIBLE);
                                    holder.progressLayout
                                            .setVisibility(View.VISIBLE);
                                    fe.selectSlot(1);
                                }
                                holder.icon.setImageResource(fe.activeValue);
                                holder.label.setText(fe.getSlotValue());
                                holder.subLabel.setText(backupManager
                                        .getStatusText(dataType));
                            }
                        }
                    }
                });
            }
        }

    }

    /**
     * May be called off the UI thread, so the update is posted to it; it does nothing when no
     * activity is attached or the row is not a backup row.
     */
    @Override
    public void onDataTypeProgress(final DataTypes dataType,
            final int progress, final int total) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (viewHolders != null) {
                        RowHolder holder = viewHolders.get(dataType);
                        if (holder != null) {
                            // Max is set before progress because ProgressBar clamps progress to
                            // the current max: with an old max of 100, a progress of 150 out of
                            // 200 would show as 100.
                            holder.progressBar.setMax(total);
                            holder.progressBar.setProgress(progress);
                            holder.subLabel.setText(backupManager
                                    .getStatusText(dataType));
                        }
                    }
                }
            });
        }
    }

    /**
     * Clears the media-upload flag, then returns true only when startFragment returns without
     * throwing; a null class name or any exception gives false, and the exception is only logged.
     */
    protected boolean launchFragment(String klass, int containerId,
            String title, String tag) {
        uploadMediaPending = false;
        if (Tracer.isLoggable("BackupMenuFragment", Log.DEBUG)) {
            Tracer.d("BackupMenuFragment", "startFragment : " + klass + " :" + containerId
                    + " :" + title);
        }

        if (klass != null) {
            try {
                startFragment(((FragmentExActivity) getActivity())
                        .getFragmentManagerEx(), klass, containerId,
                        title, null, tag);
                return true;

            } catch (Exception e) {
                if (Tracer.isLoggable("BackupMenuFragment", Log.DEBUG)) {
                    Tracer.d("BackupMenuFragment", "startFragment(" + klass + ")", e);
                }
            }
        }
        return false;
    }


    /**
     * For backup rows the "in progress" slot is selected before the enabled check, and the backup
     * starts only if the entry is enabled. Unknown ids, including -1, fall through to the default
     * case and do nothing.
     */
    public void performMenuAction(int actionId) {

        switch (actionId) {
            case idSms:
                menuList.selectSlot(idSms, 1);
                if (menuList.findById(actionId).isEnabled(context)) {
                    backupManager.startBackup(idToType(actionId));
                }
                break;
            case idContacts:
                menuList.selectSlot(idContacts, 1);
                if (menuList.findById(actionId).isEnabled(context)) {
                    backupManager.startBackup(idToType(actionId));
                }
                break;
            case idCallLogs:
                menuList.selectSlot(idCallLogs, 1);
                if (menuList.findById(actionId).isEnabled(context)) {
                    backupManager.startBackup(idToType(actionId));
                }
                break;
            // Media upload (id 3) opens the upload sub-fragment and clears any pending action, or
            // shows the upgrade screen when the feature is disabled.
            case idSms + 3: {
                if (menuList.findById(actionId).isEnabled(context)) {
                    launchFragment("com.ixsarix.fragments.UploadMediaMenuFragment", R.id.subPane, null , "backup_entry_uploadmedia");
                    pendingActionId = -1;
                } else {

                    startActivity(CommonPhoneUtils.getUpgradeIntent(getActivity().getApplicationContext()));
                }
            }
            break;

            case idAutoBackup: { // AutoBackup
                // Reorder-to-front brings an existing auto-backup preference activity forward
                // instead of stacking a second copy.
                startActivity(QuaveVexIntents.EDIT_PREF_AUTOBACKUP
                        .getIntent(context).addFlags(
                                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            }
            break;
            case idManageData: {
                popManageDataMenu();
            }
            break;

            default:
                break;


        }
    }

    /**
     * onClick finishes the fragment whenever any of these permissions is missing.
     */
    @Override
    public String[] getPermissions() {
        return BackupManager.getRequiredPermissions(context);
    }

    @Override
    public String getTrigger() {
        return "Backup";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only non-OK results reach the switch, so a RESULT_OK from the connectivity popup replays
        // nothing.
        if (resultCode == Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case requestCodePermission:
                if (Tracer.isLoggable("BackupMenuFragment", Log.DEBUG))
                    Tracer.d("BackupMenuFragment", "saved action id is. " + pendingActionId);

                // Media upload is deferred to onResume through the flag, and pendingActionId is
                // kept for that check; any other saved action runs now and is cleared.
                if (pendingActionId == idSms + 3)
                    uploadMediaPending = true;
                else {
                    uploadMediaPending = false;
                    performMenuAction(pendingActionId);
                    pendingActionId = -1;
                }
                break;
            default:
                break;

        }
    }

    /**
     * Checks in order: permissions (finishes the fragment if missing), feature enabled (otherwise
     * shows upgrade), cancel if this backup is already running, then start. Media upload skips the
     * Wi-Fi check; other rows under the Wi-Fi-only policy need Wi-Fi or are saved and shown the
     * connectivity popup.
     */
    @Override
    public void onClick(View v) {
        if (Tracer.isLoggable("BackupMenuFragment", Log.DEBUG)) {
            Tracer.d("BackupMenuFragment", "View id = " + v.getId());
        }
        if (!PermissionUtil.hasSelfPermission(context, getPermissions())) {
            this.finish();
            return;
        }
        FeatureEntry fe = menuList.findById(v.getId());
        if (!fe.isEnabled(getActivity())) {
            startActivity(CommonPhoneUtils.getUpgradeIntent(getActivity().getApplicationContext()));
            return;
        }


        int action = v.getId();
        if (action == idSms || action == idCallLogs || action == idContacts) {
            BaseBackup backup = backupManager.getBackup(idToType(action));
            BaseBackup.BackupState state = backup.getState();
            // A tap on a backup that is sending data or gathering stats cancels it, so the row
            // acts as a start/stop toggle.
            if (state == BaseBackup.BackupState.SENDING_DATA || state == BaseBackup.BackupState.GETTING_STATS) {
                backupManager.cancelBackup(idToType(action));
                Tracer.d("BackupMenuFragment", "onClick cancel - " + action);
                return;
            }
        }

        uploadMediaPending = false;
        if (v.getId() == idSms + 3) {
            performMenuAction(v.getId());
        } else {
            // A detached fragment is treated like the Wi-Fi-only policy and must pass the Wi-Fi
            // check.
            if (this.getActivity() == null || stateManager.getWiFiOnPolicy()) {
                if (NetworkRestriction.WiFi.isFulfilled(context)) {
                    performMenuAction(v.getId());
                    // we are doing this so that duplicate actions wont occur for same view
                    v.setClickable(false);
                    v.setOnClickListener(null);
                } else {
                    // Saved for onActivityResult, which replays it when the popup returns with
                    // request code 11.
                    pendingActionId = v.getId();
                    if (Tracer.isLoggable("BackupMenuFragment", Log.DEBUG))
                        Tracer.d("BackupMenuFragment", "actionid saved is " + pendingActionId);

                    PhoneUtils.showDataConnectivityPopup(this, requestCodePermission);
                }
            } else {
                performMenuAction(v.getId());
                // Row stays untappable until onCompleted sees the backup stopped and restores the
                // listener.
                v.setClickable(false);
                v.setOnClickListener(null);

            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(0, idMenuRefresh, 0, R.string.refresh_string);
        menu.add(0, idMenuDeleteIndex, 0, R.string.ws_delete_index);
    }

    /**
     * Sets the feature name and layout this sub-pane uses, and keeps the application context for
     * BackupManager, permission and preference calls.
     */
    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrFeature = context.getString(R.string.feature_backup);
        mAttrLayout = R.layout.bkup_list_layout;
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean processed = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (KeyEvent.ACTION_UP == event.getAction()) {
                    View parent = (View) v.getParent();
                    onClick((ViewGroup) parent);
                    processed = true;
                }
                break;
        }
        return processed;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        // The super call's return value is ignored; whether the item was handled depends only on
        // the switch below.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case idMenuRefresh:
                // Refreshes every backup row and repaints it through onStarted; rows without a
                // data type are skipped.
                for (int actionId : menuIds) {
                    DataTypes dt = idToType(actionId);
                    if (dt != null) {
                        backupManager.refresh(dt);
                        onStarted(actionId);
                    }
                }
                break;
            case idMenuDeleteIndex:
                // Indexes are reset and rows repainted only when syncIndex succeeds; otherwise
                // only the error toast is shown.
                if (backupManager.syncIndex()) {
                    for (int actionId : menuIds) {
                        DataTypes dt = idToType(actionId);
                        if (dt != null) {
                            backupManager.resetIndex(dt);
                            onStarted(actionId);
                        }
                    }
                    ToastUtils.makeText(getActivity(), R.string.ws_delete_index_success, Toast.LENGTH_LONG).show();
                } else {
                    ToastUtils.makeText(getActivity(), R.string.ws_delete_index_error, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                processed = false;
                break;
        }
        return processed;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs media upload deferred by onActivityResult, now that the fragment is resumed and can
        // start a sub-fragment.
        if (uploadMediaPending) {
            if (pendingActionId == idSms + 3) {
                performMenuAction(idSms + 3);
                uploadMediaPending = false;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Order matters: the managers must exist before the FeatureList is built, entries must be
     * added before getDisplayedIds, and backupManager must exist before addMenuRows, since
     * createRow calls onCompleted, which queries it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TextView title = (TextView) view.findViewById(R.id.pageTitle);
        if (title != null) {
            title.setText(getString(R.string.ws_backup_fragment_title));
        }

        TextView pageSummary = (TextView) view.findViewById(R.id.pageSummary);
        if (pageSummary != null) {
            pageSummary.setText(getString(R.string.ws_backup_detail_page_content));
        }
        configManager = ConfigManager.getInstance(context);
        appStorage = PolicyManager.sharedInstance(context);
        stateManager = StateManager.getInstance(context);
        String appname = appStorage.getAppName();
        getActivity().setTitle(appname);

        menuList = new FeatureList(configManager);

        // SMS and call-log rows are offered only on devices that support telephony; contacts and
        // media upload are always added.
        if (CommonPhoneUtils.isTelephonySupported(getActivity())) {
            menuList.add(new FeatureEntry(getActivity(),
                    WSFeatureConfig.EBackup_Sms,
                    idSms,
                    R.drawable.ws_sms,
                    R.drawable.ws_sms_disabled,
                    R.string.ws_menu_backup_sms,
                    R.string.ws_menu_backup_sms_in_progress, -1));
            menuList.add(new FeatureEntry(getActivity(),
                    WSFeatureConfig.EBackup_CallLogs,
                    idCallLogs,
                    R.drawable.ws_call_logs,
                    R.drawable.ws_call_logs_disabled,
                    R.string.ws_menu_backup_call_logs,
                    R.string.ws_menu_backup_call_logs_in_progress, -1));
        }

        menuList.add(new FeatureEntry(
                getActivity(),
                WSFeatureConfig.EBackup_Contacts,
                idContacts,
                R.drawable.ws_contacts,
                R.drawable.ws_contacts_disabled,
                R.string.ws_menu_backup_contacts,
                R.string.ws_menu_backup_contacts_in_progress, -1));
        menuList.add(new FeatureEntry(
                getActivity(),
                WSFeatureConfig.EMainMenu_UploadMedia,
                idSms + 3,
                R.drawable.ws_upload_media,
                R.drawable.ws_upload_media_disabled,
                R.string.ws_menu_backup_media, -1));

        // Only ids the FeatureList reports as displayed get rows, so an added entry can still be
        // absent from the screen.
        menuIds = menuList.getDisplayedIds(getActivity());

        // Registers this fragment as the callback that receives start, progress and completion
        // events for each data type.
        backupManager = BackupManager.getInstance(context, this);
        backupManager.syncIndex();
        setHasOptionsMenu(true);
        addMenuRows();
        // Called last, after the rows and options menu are set up.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }
}
