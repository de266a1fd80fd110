/*
 * Shows the restore screen: one row per restorable data type (SMS with id 0, only where supported,
 * and contacts with id 1), and starts, tracks and cancels restores through RestoreManager.
 * onViewCreated builds the feature list, registers this fragment as the manager's callback and
 * inflates the rows, and each row's view id is its feature id. A click confirms through a dialog
 * or, when PIN features are on, a PIN screen, after a Wi-Fi check if policy requires one. Contacts
 * may then go through an account picker. Manager callbacks redraw the matching row on the UI
 * thread through its stored RowHolder.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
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

import com.intel.android.log.Logger;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.network.NetworkRestriction;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.NameValue;
import com.ixsarix.activities.AccountPickerActivity;
import com.ixsarix.activities.BackupCallback;
import com.ixsarix.activities.FeatureEntry;
import com.ixsarix.activities.FeatureList;
import com.ixsarix.backup.BackupAccounts;
import com.ixsarix.backup.DataTypes;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.restore.BaseRestore;
import com.ixsarix.restore.RestoreManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.PhoneUtils;
import com.ixsarix.utils.StringUtils2;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

public final class RestoreMenuFragment extends SubPaneFragment implements
        View.OnClickListener, BackupCallback {

    /**
     * Views of one inflated row, kept so callbacks can update its icon, texts, progress and cancel
     * button without searching the view tree again.
     */
    private class RowHolder {
        ImageView icon;
        TextView label;
        TextView subLabel;
        LinearLayout progressLayout;
        ProgressBar progressBar;
        ImageButton cancelButton;
        ImageView menuRightIcon;
        TextView premiumLabel;
    }

    /**
     * Row id waiting for the Wi-Fi popup to return; -1 means none. Because it is static, every
     * instance in the process shares it.
     */
    private static int pendingActionId = -1;

    /**
     * Holds only rows that have a data type, keyed by that type. createRow fills it, and the
     * progress and completion callbacks read it. Header rows without a data type are not stored.
     */
    Hashtable<DataTypes, RowHolder> rowHolders = new Hashtable<DataTypes, RowHolder>(2);
    ConfigManager configManager;
    PolicyManager appSettings;

    FeatureList menuRows;
    /**
     * Ids of the displayed feature entries in row order: entry i is row i, and each value is also
     * that row's view id and its cancel button's id.
     */
    int[] menuRowIds;
    RestoreManager restoreManager;

    /**
     * Parallel arrays built for the account picker. accountIds[i] is i + 1, so a picked id maps
     * back to index id - 1. They are saved in the instance state so a pick result can still be
     * resolved after the fragment is recreated.
     */
    private int[] accountIds;
    private String[] accountNames;
    private String[] accountTypes;
    private final String accountNamesKey = "BUNDLE_CONTACT_ACC_NAMES";
    private final String accountTypesKey = "BUNDLE_CONTACT_ACC_TYPES";
    private final String accountIdsKey = "BUNDLE_CONTACT_ACC_IDS";
    /**
     * Request code for the account picker. wifiRequest is the code for the data connectivity
     * popup, and 11 is used for the PIN screen.
     */
    private final int accountPickRequest = 2;
    private final int wifiRequest = 15;
    /**
     * Row id of the last row clicked on the PIN path, read back when the PIN screen returns.
     */
    private int pendingType = 0;
    private static String pinSubmitKey = "com.zenrivio.pinmanager.MainMenuPinActivity.submit";
    private static String pinReasonKey = "com.zenrivio.pinmanager.MainMenuPinActivity.reason";

    /**
     * Builds a display name from the second dot-separated part of an account type and capitalises
     * its first letter: "com.example.sync" gives "Example" and "com.x" gives "X". Returns null
     * when the type has no dot.
     */
    private String formatAccountType(String type) {
        String ret = null;
        String[] split = type.split("\\.");
        if (split.length > 1) {
            String typeStr = split[1];
            if (typeStr.length() > 1)
                ret = typeStr.substring(0, 1).toUpperCase() + typeStr.substring(1);
            else
                ret = typeStr.toUpperCase();
        }
        return ret;
    }

    /**
     * Adds one clickable row per displayed id to content_list, and does nothing if that layout is
     * absent. menuRows, menuRowIds and restoreManager must be set first, since createRow reads
     * them.
     */
    private void addRows() {
        LinearLayout parent = (LinearLayout) getView().findViewById(R.id.content_list);
        if (parent != null) {
            for (int i = 0; i < menuRowIds.length; i++) {
                View row = createRow(i, parent);
                row.setOnClickListener(this);
                parent.addView(row);
            }
        }
    }

    /**
     * For contacts (type 1) on API levels above 4, opens AccountPickerActivity listing each
     * account with a readable type and waits for accountPickRequest. In every other case it
     * restores at once with no account.
     */
    private void restoreOrPickAccount(int type, DataTypes dtype) {
        if (type == 1 && CommonPhoneUtils.getApiLevel(getActivity()) > 4) {
            Intent intent = QuaveVexIntents.SHOW_POP_UP_MENU.getIntent(getActivity());
            intent.putExtra("header", getString(R.string.ws_contact2_select_account_title));
            Vector<NameValue> list;
            list = BackupAccounts.getAccounts(getActivity());
            accountIds = new int[list.size()];
            accountNames = new String[list.size()];
            accountTypes = new String[list.size()];
            String[] accountTypesDisplay = new String[list.size()];
            int i = 0;
            for (NameValue pair : list) {
                // Ids start at 1, so onActivityResult can map the picker's result code back to
                // index id - 1.
                accountIds[i] = i + 1;
                accountNames[i] = pair.getValue();
                accountTypes[i] = pair.getKey();
                // Known account types get localized names. Other types starting with "com." are
                // formatted and given a suffix, and any other type is shown as it is.
                if (pair.getKey().equalsIgnoreCase("com.google")) {
                    accountTypesDisplay[i] = getString(R.string.ws_contact2_google_account_type);
                } else if (pair.getKey().equalsIgnoreCase("com.android.exchange")) {
                    accountTypesDisplay[i] = getString(R.string.ws_contact2_exchange_account_type);
                } else if (pair.getKey().startsWith("com.")) {
                    accountTypesDisplay[i] = formatAccountType(pair.getKey()) + " "
                            + getString(R.string.ws_contact2_suffix);
                } else
                    accountTypesDisplay[i] = pair.getKey();
                i++;
            }
            intent.putExtra("ids", accountIds);
            intent.putExtra("main_text", accountNames);
            intent.putExtra("sub_text", accountTypesDisplay);
            intent.setClass(getActivity(), AccountPickerActivity.class);
            startActivityForResult(intent, accountPickRequest);
        } else {
            restoreManager.startRestore(dtype, null, null);
        }
    }

    /**
     * Maps a data type to its row id: CONTACTS to 1 and anything else, SMS included, to 0. For
     * those two types it is the inverse of indexToDataType.
     */
    private int dataTypeIndex(DataTypes type) {
        int ret = 0; // default to SMS.
        switch (type) {
            case CONTACTS:
                ret = 1;
                break;
            case SMS:
            default:
                ret = 0;
                break;
        }

        return ret;
    }

    /**
     * Maps a row or feature id back to a data type. Ids other than 0 and 1 give null, which
     * callers treat as a row with no restore behind it.
     */
    private DataTypes indexToDataType(int index) {
        DataTypes ret = null;
        switch (index) {
            case 0:
                ret = DataTypes.SMS;
                break;
            case 1:
                ret = DataTypes.CONTACTS;
                break;
            default:
                ret = null;
                break;
        }
        return ret;
    }

    /**
     * Starts the PIN path for ids 0 and 1: opens the PIN screen under request code 11, with a
     * prompt naming the data type and a continue label. onActivityResult resumes the restore when
     * that screen returns 999. Other ids do nothing.
     */
    private void startRestoreFor(int type) {
        switch (type) {
            case 0:
            case 1: {
                Logger.debug("RestoreMenuFragment", "Starting to Restore");
                DataTypes dtype = indexToDataType(type);
                String reason = StringUtils2.formatPlaceholders(
                        getString(R.string.ws_restore_duplicate_prompt),
                        new String[]{dtype.getLabel(getActivity())});
                Intent intent = QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.getIntent(getActivity());
                intent.putExtra(pinReasonKey, reason);
                intent.putExtra(pinSubmitKey, getString(R.string.ws_btn_continue_free));
                startActivityForResult(intent, 11);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds the confirmation dialog that showDialog displays when PIN features are off. OK runs
     * restoreOrPickAccount and Cancel dismisses the dialog. Returns null for ids other than 0 and
     * 1.
     */
    private Dialog createRestoreDialog(final int type) {
        AlertDialog ret = null;
        final DataTypes dtype = indexToDataType(type);

        switch (type) {
            case 0: // restore sms.
            case 1: { // restore contacts.
                String reason = StringUtils2.formatPlaceholders(
                        getString(R.string.ws_restore_duplicate_prompt),
                        new String[]{dtype.getLabel(getActivity())});
                ret = new AlertDialog.Builder(getActivity()).setTitle(R.string.ws_note)
                        .setMessage(reason)
                        .setPositiveButton(R.string.ok_string, 1,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        restoreOrPickAccount(type, dtype);
                                    }
                                })
                        .setNegativeButton(R.string.ws_cancel, 1,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dismissDialog(type);
                                    }
                                }).create();
                break;
            }
            default:
                break;
        }

        return ret;
    }

    /**
     * Inflates and fills the row for menuRowIds[index]. A row whose id maps to a data type keeps
     * its holder in rowHolders and is drawn through onCompleted, while any other row is reduced to
     * a padded label. The method then sets the view id, the background level by position, and the
     * premium marker.
     */
    public View createRow(int index, ViewGroup rootView) {
        FeatureEntry restore = menuRows.findById(menuRowIds[index]);
        View ret = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.main_menu_list_row, rootView, false);

        RowHolder holder = new RowHolder();
        holder.premiumLabel = (TextView) ret.findViewById(R.id.premium_label);
        holder.menuRightIcon = (ImageView) ret.findViewById(R.id.MenuRightIcon);
        holder.icon = (ImageView) ret.findViewById(R.id.icon);
        holder.label = (TextView) ret.findViewById(R.id.label);
        holder.subLabel = (TextView) ret.findViewById(R.id.subLabel);
        holder.progressLayout = (LinearLayout) ret.findViewById(R.id.ProgressLayout);
        holder.progressBar = (ProgressBar) ret.findViewById(R.id.MenuProgressBar);
        holder.cancelButton = (ImageButton) ret.findViewById(R.id.CancelButton);
        holder.menuRightIcon.setVisibility(View.GONE);

        // The listener reads the button's own id, which is set to the row id below, to know which
        // restore to cancel.
        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                DataTypes t = indexToDataType(id);
                restoreManager.cancel(t);
            }
        });
        ret.setTag(holder);

        final DataTypes dtype = indexToDataType(restore.id);

        if (dtype != null) {
            // Set an ID for the cancel button.
            holder.cancelButton.setId(menuRowIds[index]);

            // Keep the row holder for later updates.
            rowHolders.put(dtype, holder);
            // Draws the icon, label, status and progress visibility from the current
            // RestoreManager state.
            onCompleted(dtype);

        } else {
            holder.label.setText(restore.getSlotValue());
            holder.label.setPadding(holder.icon.getPaddingLeft(), 10, 0, 10);
            holder.menuRightIcon.setVisibility(View.GONE);
            holder.icon.setVisibility(View.GONE);
            holder.subLabel.setVisibility(View.GONE);
            holder.progressLayout.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.cancelButton.setVisibility(View.GONE);
        }

        ret.setId(menuRowIds[index]);

        View entry = ret.findViewById(R.id.entry);
        if (entry != null) {
            Drawable d = entry.getBackground();
            if (d != null) {
                // The background level marks position: the first row gets 1, or 3 when it is the
                // only row, the last row gets 2, and middle rows keep the default. With two rows
                // the levels are 1 and 2.
                if (index == 0) {
                    d.setLevel(1 == menuRowIds.length ? 3 : 1);
                } else if (index == menuRowIds.length - 1) {
                    d.setLevel(2);
                }
            }
        }

        // The premium marker appears only when freemium display is on, the subscription type is
        // neither 3 nor 4, the entry is premium and this fragment's feature is not. With
        // subscription type 2 the subtitle also shows the expired text.
        if (ConfigManager.getInstance(getActivity()).showFreemiumFeature(1)) {
            LicenseManager manager = new LicenseManagerDelegate(getActivity());
            if (manager.getSubscriptionType() != 3
                    && manager.getSubscriptionType() != 4
                    && restore.isPremium(getActivity()) && !isFeaturePremium()) {
                if (manager.getSubscriptionType() == 2) {
                    int color = getActivity().getResources().getColor(R.color.subtext_disabled_feature);
                    // Drops the alpha byte so %06X prints exactly six hex digits; for example,
                    // 0xFF808080 becomes "808080".
                    color = (color & 0x00ffffff);
                    String subText = String.format("<font color=\"#%06X\">%s</font>", color,
                            getActivity().getString(R.string.feature_expired_subtext));
                    holder.subLabel.setText(Html.fromHtml(subText));
                }
                holder.premiumLabel.setVisibility(View.VISIBLE);
            } else {
                holder.premiumLabel.setVisibility(View.GONE);
            }
        } else {
            holder.premiumLabel.setVisibility(View.GONE);
        }

        return ret;
    }

    /**
     * Started restores are reported by row id. Converting it lets onCompleted redraw the row with
     * its running state.
     */
    @Override
    public void onStarted(int type) {
        onCompleted(indexToDataType(type));
    }

    @Override
    public void onProgress(int type, int so_far, int total) {
    }

    /**
     * Redraws the row of the given type from RestoreManager: icon, label and status text, with the
     * progress and cancel controls shown only while a restore of that type runs. A null type or a
     * detached fragment does nothing. The work goes through runOnUiThread, so this can be called
     * from any thread.
     */
    @Override
    public void onCompleted(final DataTypes type) {
        if (type == null) {
            return;
        }

        final Activity act = getActivity();

        if (act != null) {
            Runnable r = new Runnable() {

                @Override
                public void run() {
                    if (rowHolders != null) {
                        RowHolder rHolder = rowHolders.get(type);

                        if (rHolder != null) {
                            int type0 = dataTypeIndex(type);

                            // Row ids equal feature ids, so the type's row id finds its
                            // FeatureEntry.
                            FeatureEntry restore = menuRows.findById(type0);

                            rHolder.icon.setImageResource(restore.activeValue);
                            rHolder.label.setText(restore.getSlotValue());
                            rHolder.subLabel.setText(restoreManager.getStatusText(type));

                            // If the restore has stopped, hide the progress
                            // bar.
                            if (!restoreManager.isRunning(type)) {
                                rHolder.progressBar.setVisibility(View.GONE);
                                rHolder.cancelButton.setVisibility(View.GONE);
                                rHolder.progressLayout.setVisibility(View.GONE);
                            } else {
                                rHolder.progressBar.setVisibility(View.VISIBLE);
                                rHolder.cancelButton.setVisibility(View.VISIBLE);
                                rHolder.progressLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            };

            act.runOnUiThread(r);
        }

    }

    /**
     * Updates only the bar's range and position and the row's status text; visibility is left to
     * onCompleted.
     */
    @Override
    public void onDataTypeProgress(final DataTypes type, final int progress, final int max) {
        Activity act = getActivity();
        if (act != null) {
            Runnable r = new Runnable() {

                @Override
                public void run() {
                    if (rowHolders != null) {
                        RowHolder rHolder = rowHolders.get(type);

                        if (rHolder != null) {
                            rHolder.progressBar.setMax(max);
                            rHolder.progressBar.setProgress(progress);
                            rHolder.subLabel.setText(restoreManager.getStatusText(type));
                        }
                    }
                }
            };

            act.runOnUiThread(r);
        }
    }

    /**
     * Lists permissions for the displayed rows: READ_CONTACTS when at least one row shows, plus
     * READ_SMS when SMS is supported and two rows show. Returns null when not attached.
     */
    @Override
    public String[] getPermissions() {
        String ret[] = null;
        if (getActivity() != null) {

            Set<String> permissions = new HashSet<String>();

            int[] ids = menuRows.getDisplayedIds(getActivity());

            if (ids.length >= 1) {
                permissions.add("android.permission.READ_CONTACTS");
                if (CommonPhoneUtils.isSmsSupported(getActivity()) && ids.length >= 2)
                    permissions.add("android.permission.READ_SMS");
            }
            ret = permissions.toArray(new String[0]);
        }
        return ret;
    }

    @Override
    public String getTrigger() {
        return "Restore";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The account arrays are read back only when onSaveInstanceState marked the bundle, so on
        // a first start they stay null.
        if (savedInstanceState != null
                && savedInstanceState.getBoolean(QuaveVexIntents.SHOW_MENU_SAVE_INSTANCE
                .toString(), false)) {
            accountNames = savedInstanceState.getStringArray(accountNamesKey);
            accountTypes = savedInstanceState.getStringArray(accountTypesKey);
            accountIds = savedInstanceState.getIntArray(accountIdsKey);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK (-1) code returns here unhandled. The account picker instead reports the
        // chosen entry's 1-based id as its code, and the PIN screen's go-ahead is 999.
        if (resultCode == Activity.RESULT_OK)
            return;
        switch (requestCode) {
            case accountPickRequest:
                if (resultCode != 0) {
                    // With accounts A and B, a code of 2 reads accountIds[1], which is 2, so index
                    // 1 selects B. A code of 0 starts nothing.
                    String aName = accountNames[accountIds[resultCode - 1] - 1];
                    String aType = accountTypes[accountIds[resultCode - 1] - 1];
                    // The local phone account, listed under its localized name, is replaced by
                    // BackupAccounts' phone account name and type before restoring.
                    if (aName.equalsIgnoreCase(getActivity()
                            .getString(R.string.ws_contact2_phone_account_name))) {
                        aName = BackupAccounts.phoneAccountName;
                        aType = BackupAccounts.phoneAccountType;
                    }
                    if (Logger.isLoggable("RestoreMenuFragment", android.util.Log.DEBUG)) {
                        Logger.debug("RestoreMenuFragment",
                                "Contact Account selected for restore. Name - " + aName);
                        Logger.debug("RestoreMenuFragment",
                                "Contact Account selected for restore. Type - " + aType);
                    }
                    restoreManager.startRestore(DataTypes.CONTACTS, aName, aType);
                }
                break;
            case wifiRequest:
                if (Logger.isLoggable("RestoreMenuFragment", android.util.Log.DEBUG))
                    Logger.debug("RestoreMenuFragment", "saved action id is. " + pendingActionId);
                // Whatever its code, the Wi-Fi popup's result resumes the click saved in
                // pendingActionId and then clears it.
                startRestoreFor(pendingActionId);
                pendingActionId = -1;
                break;
            case 11:
                // Only 999 continues. pendingType still holds the row id set in onClick.
                if (resultCode == 999) {
                    DataTypes dtype = indexToDataType(pendingType);
                    if (dtype != null) {
                        restoreOrPickAccount(pendingType, dtype);
                    }
                }
                break;

            default:
                break;

        }

    }

    /**
     * Ignores a click while a restore of that row's type runs. Otherwise a disabled feature opens
     * the feature-disabled screen. With PIN features on, it asks for the PIN, first checking Wi-Fi
     * if the Wi-Fi-only policy is set; when Wi-Fi is missing, it saves the id and shows the
     * connectivity popup. With PIN features off, it shows the confirmation dialog keyed by the row
     * id.
     */
    @Override
    public void onClick(View v) {

        boolean allow = true;

        DataTypes dtype = indexToDataType(v.getId());

        if (dtype != null) {
            BaseRestore restoreTask = restoreManager.getRestoreTask(dtype);

            if (restoreTask != null && restoreTask.isRunning()) {
                allow = false;
                Logger.debug("RestoreMenuFragment", "There is an restore task already running");
            }
        }

        if (allow) {
            FeatureEntry restore = menuRows.findById(v.getId());
            if (!restore.isEnabled(getActivity())) {
                Intent intent = CommonPhoneUtils.getFeatureDisabledIntent(getActivity()
                        .getApplicationContext());
                startActivity(intent);
            } else if (PolicyManager.sharedInstance(getActivity())
                    .arePINFeaturesEnabled()) {
                pendingType = v.getId();
                if (!appSettings.getWiFiOnPolicy())
                    startRestoreFor(pendingType);
                else if (NetworkRestriction.WiFi.isFulfilled(getActivity())) {
                    startRestoreFor(pendingType);
                } else {
                    pendingActionId = v.getId();
                    PhoneUtils.showDataConnectivityPopup(this, wifiRequest);
                }
            } else {
                showDialog(v.getId());
            }
        }
    }

    /**
     * Dialog ids are row ids, so showDialog(v.getId()) in onClick builds the matching
     * confirmation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog ret = createRestoreDialog(id);
        return ret;
    }

    /**
     * Adds a refresh item with id 0, which onOptionsItemSelected handles.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Refresh item.
        menu.add(0, 0, 0, R.string.refresh_string);
    }

    /**
     * Gives the base pane its feature name and layout; addRows fills that layout's content_list.
     */
    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);

        mAttrFeature = context.getString(R.string.feature_restore);
        mAttrLayout = R.layout.restore_list_layout;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {

            // Asks RestoreManager to refresh every row that has a data type and redraws each one;
            // other rows are skipped.
            case 0: {

                int[] ids = menuRowIds;
                for (int type : ids) {
                    DataTypes t = indexToDataType(type);
                    if (t != null) {
                        restoreManager.refresh(t);
                        onCompleted(t);
                    }

                }
                ret = true;
                break;
            }

            default:
                break;
        }

        return ret;
    }

    /**
     * Marks the bundle and saves the account arrays, which are null if the picker was never
     * opened, for onActivityCreated.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean(QuaveVexIntents.SHOW_MENU_SAVE_INSTANCE.toString(), true);
        savedInstanceState.putStringArray(accountNamesKey, accountNames);
        savedInstanceState.putStringArray(accountTypesKey, accountTypes);
        savedInstanceState.putIntArray(accountIdsKey, accountIds);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.debug("RestoreMenuFragment", "Easy Tracker Added for click event of Restore");

        TextView headerTitle = (TextView) view.findViewById(R.id.pageTitle);
        if (headerTitle != null)
            headerTitle.setText(getString(R.string.ws_restore_fragment_title));

        TextView headerSummary = (TextView) view.findViewById(R.id.pageSummary);
        if (headerSummary != null)
            headerSummary.setText(getString(R.string.ws_restore_detail_page_content));

        configManager = ConfigManager.getInstance(getActivity());

        appSettings = PolicyManager.sharedInstance(getActivity());

        String prefTitle = appSettings.getAppName();

        getActivity().setTitle(prefTitle);
        // Build our initial list of rows.
        menuRows = new FeatureList(configManager);

        // If the device has SMS capabilities enable the restore SMS
        if (CommonPhoneUtils.isSmsSupported(getActivity()))
            menuRows
                    .add(new FeatureEntry(getActivity(), WSFeatureConfig.ERestore_Sms,
                            0, R.drawable.ws_sms, R.drawable.ws_sms_disabled,
                            R.string.ws_menu_restore_sms, -1));

        // Add restore contacts.
        menuRows.add(new FeatureEntry(getActivity(), WSFeatureConfig.ERestore_Contacts,
                1, R.drawable.ws_contacts, R.drawable.ws_contacts_disabled,
                R.string.ws_menu_restore_contacts, -1));

        // Store the list of menu row ids.
        menuRowIds = menuRows.getDisplayedIds(getActivity());

        // Makes this fragment the manager's callback. reset runs before addRows, so the rows read
        // the state after it.
        restoreManager = RestoreManager.getInstance(getActivity(), this);
        restoreManager.reset();
        setHasOptionsMenu(true);

        // Must come after menuRows, menuRowIds and restoreManager are set, since createRow uses
        // all three.
        addRows();

        super.onViewCreated(view, savedInstanceState);

    }

}
