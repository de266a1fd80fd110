/*
 * Shows a phone-number block or allow list whose rows come from an AbsBWListModel built for the
 * subclass's provider service, and routes user actions to the editor or to sub-fragments. The
 * add-number button sets a flag and opens the list view's context menu, so onCreateContextMenu
 * builds the import menu instead of the per-row edit/delete menu, then resets the flag. Import,
 * bulk-delete and new-item entries are enabled only when the model is writable and, for imports,
 * the source (contacts, call log, SMS inbox) has data. Sub-fragments receive the provider service
 * and subtitle through createBundle and are placed in the subPane container.
 */
package com.zenrivio.csf.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.zenrivio.csf.app.AbsBWListModel;
import com.zenrivio.csf.app.AbsListModel;
import com.zenrivio.csf.app.BWListEditor;
import com.zenrivio.csf.ext.invoker.PhoneNumberStandardizerInvoker;
import com.zenrivio.csf.frame.BWItem;
import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.fragment.FragmentExActivity;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.resources.R;
import com.zenrivio.utils.phone.calllog.CallLogStorage;
import com.zenrivio.utils.phone.contacts.ContactsStorage;
import com.zenrivio.utils.phone.contacts.ContactsStorageFactory;
import com.zenrivio.wsstorage.StateManager;

public abstract class AbsBWListFragment extends AbsListModelFragment<BWItem> implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "AbsBWListFragment";

    /**
     * Menu ids pair with the MENU_ORDER values below; the order values place "add new number"
     * (7000) after the three import entries (2000 to 4000) in the import menu.
     */
    protected static final int MENU_ID_NEW_ITEM = 1;
    protected static final int MENU_ID_MAX_USAGE = 7;

    protected static final int MENU_ID_DELETE_MULT = 2;
    protected static final int MENU_ID_IMPORT_FROM_CONTACTS = 3;
    protected static final int MENU_ID_IMPORT_FROM_CALL_LOG = 4;
    protected static final int MENU_ID_IMPORT_FROM_SMS_INBOX = 5;
    protected static final int MENU_ID_EDIT_ITEM = 6;
    protected static final int MENU_ID_DELETE_ITEM = 7;

    protected static final int MENU_ORDER_DELETE_ITEM = 6000;
    protected static final int MENU_ORDER_EDIT_ITEM = 5000;
    protected static final int MENU_ORDER_IMPORT_FROM_SMS_INBOX = 4000;
    protected static final int MENU_ORDER_IMPORT_FROM_CALL_LOG = 3000;
    protected static final int MENU_ORDER_IMPORT_FROM_CONTACTS = 2000;
    protected static final int MENU_ORDER_DELETE_MULT = 1000;
    protected static final int MENU_ORDER_NEW_ITEM = 7000;

    /**
     * Back-stack names passed to startFragment for each sub-fragment launched from the menus.
     */
    public static final String STACKNAME_CSF_MENU_NEWITEM = "csf_menu_newitem";
    public static final String STACKNAME_CSF_MENU_IMPORTCONTACTS = "csf_menu_importcontacts";
    public static final String STACKNAME_CSF_MENU_IMPORTCALL = "csf_menu_importcall";
    public static final String STACKNAME_CSF_MENU_IMPORTSMS = "csf_menu_importsms";
    public static final String STACKNAME_CSF_MENU_EDITITEM = "csf_menu_edititem";
    public static final String STACKNAME_CSF_MENU_DELETEMULTI = "csf_menu_deletemulti";

    public static final String SETTINGS_LAUNCH_ACTION = "mcafee.intent.action.settings.csf";

    private static final String COLUMN_SMS_ID = "_id";
    private static final Uri URI_SMS_INBOX = Uri.parse("content://sms/inbox");

    private static final int CONTEXT_MENU_TYPE_ITEM = 0;
    private static final int CONTEXT_MENU_TYPE_IMPORT = 1;

    /**
     * Set to the import type only by openImportMenu and put back to the item type at the end of
     * every onCreateContextMenu, so a later long press on a row shows the edit/delete menu again.
     */
    private int typeContextMenu = CONTEXT_MENU_TYPE_ITEM;

    /**
     * Returns true when there is no activity, when the query returns a null cursor or when reading
     * throws, so the SMS import entry stays disabled in all these cases; only a cursor with at
     * least one row gives false. Only the id column is requested because just the row count is
     * used.
     */
    private boolean isSMSInboxEmpty() {
        Cursor smsCount = null;
        boolean ret = true;

        try {
            Activity activity = getActivity();
            if (activity == null)
                return ret;

            smsCount = activity.getApplicationContext().getContentResolver().query(URI_SMS_INBOX, new String[] {
                    COLUMN_SMS_ID
            }, null, null, null);

            if (smsCount != null) {
                ret = (smsCount.getCount() <= 0);
            }
        } catch (Exception e) {
            Logger.warn(TAG, "exception happenned when read SMS", e);
        } finally {
            // The cursor is closed in finally so it is released even when getCount throws.
            if (smsCount != null)
                smsCount.close();
        }
        return ret;
    }

    /**
     * True when the string holds at least one digit or '*', anywhere in it; other characters are
     * ignored. For example "+1-800" gives true at '1', "*#" gives true at '*', and "abc#", "" or
     * null give false.
     */
    public static boolean isValidNumber(String number) {

        boolean result = false;

        if ((number != null)) {
            int len = number.length();
            for (int i = 0; i < len; i++) {
                char ch = number.charAt(i);

                if (((ch >= '0') && (ch <= '9')) || (ch == '*')) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Row adapter for BWItem lists; subclasses supply the row layout and the binding, usually
     * through bindItemContent.
     */
    protected abstract class BWListAdapter extends ArrayListAdapter<BWItem> {
        private final LayoutInflater mInflater;

        public BWListAdapter(Context context) {
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public long getItemId(int position) {
            // Uses the item's own mId rather than the position that the base adapter returns.
            return ((BWItem)mDataArray[position]).mId;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            if (view == null) {
                view = mInflater.inflate(getItemViewId(), parent, false);
            }

            // Background level encodes the row's place in the list: a single row gets 3, the first
            // of several gets 1, the last gets 2 and any other row gets 0. With three rows the
            // levels are 1, 0, 2. Position 0 is tested first, so a lone row gets 3, not 2. The
            // layout's background must be a level-aware drawable, since getBackground is used
            // without a null check.
            Drawable backgroup = view.getBackground();
            if (position == 0) {
                backgroup.setLevel(mDataArray.length <= 1 ? 3 : 1);
            } else if (position == mDataArray.length - 1) {
                backgroup.setLevel(2);
            } else {
                backgroup.setLevel(0);
            }

            bindView(position, view);

            return view;
        }

        protected abstract int getItemViewId();

        protected abstract void bindView(int position, View view);

        protected void bindTextView(View view, int resId, CharSequence text) {
            TextView textView = (TextView)view.findViewById(resId);
            if (textView != null) {
                textView.setText(text);
            }
        }

        /**
         * The button is made non-focusable because a focusable child in a ListView row keeps the
         * row itself from receiving item clicks. A tap deletes only while the model is idle;
         * during a load or another change the tap is ignored.
         */
        protected void bindDeleteButton(View view, int resId, final BWItem item) {
            ImageButton button = (ImageButton)view.findViewById(resId);
            if (button != null) {
                button.setFocusable(false);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mModel.isIdle()) {
                            mModel.asyncDeleteData(item);
                        }
                    }
                });
            }
        }

        /**
         * An empty or null note is replaced by a "note missed" string so the note field never
         * shows blank.
         */
        protected void bindItemContent(View view, BWItem item) {
            bindTextView(view, R.id.csf_number, PhoneNumberStandardizerInvoker.getNDPhoneNumber(item.mNumber));
            String description = item.mNote;
            if (item.mNote == null || item.mNote.length() == 0) {
                description = getString(R.string.csf_bwlist_note_missed);
            }
            bindTextView(view, R.id.csf_note, description);
            bindDeleteButton(view, R.id.csf_delete_item, item);
            bindPhoneType(view, item.mMask);
        }

        /**
         * Example: mask 5 has a call bit (5 & 3 = 1) and the message bit (5 & 4 = 4), so both
         * icons show below API 19 and only the phone icon shows from 19 on; mask 4 hides the phone
         * icon.
         */
        protected void bindPhoneType(View view, int mask) {
            ImageView phoneView = (ImageView)view.findViewById(R.id.csf_bw_item_phone);
            ImageView msgView = (ImageView)view.findViewById(R.id.csf_bw_item_msg);

            // call bits
            if ((mask & 3) != 0) {
                phoneView.setVisibility(View.VISIBLE);
            } else {
                phoneView.setVisibility(View.GONE);
            }

            // message bit, only shown below API level 19
            if (Build.VERSION.SDK_INT < 19 && (mask & 4) != 0) {
                msgView.setVisibility(View.VISIBLE);
            } else {
                msgView.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onClick(View v) {
        // Taps are ignored while the StateManager reports a wipe in progress.
        if(R.id.csf_add_number == v.getId()) {
            if (StateManager.getInstance(getActivity().getApplicationContext()).isWipeInProgress()) {
                return;
            }
            openImportMenu();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setOnItemClickListener(this);
        // Registering the list view for context menus is also what lets openImportMenu open a
        // context menu on it.
        registerForContextMenu(getListView());
        setHasOptionsMenu(true);
        View addNumber = view.findViewById(R.id.csf_add_number);
        if(null != addNumber) {
            addNumber.setOnClickListener(this);
        }
    }

    @Override
    protected AbsListModel<BWItem> createModel() {
        return new AbsBWListModel(getActivity(), getProviderService(), getModelId());
    }

    protected abstract FirewallFrame.Service getProviderService();

    /**
     * Each handled id returns true; any other id goes to the superclass. Edit and delete read the
     * row from the AdapterContextMenuInfo position; edit passes the model's read-only flag on to
     * the editor.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ID_NEW_ITEM:
                BWListEditor.newBWList(getActivity(), getProviderService(), "", "");
                break;
            case MENU_ID_DELETE_ITEM: {
                AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
                BWItem selectedItem = (BWItem)getListAdapter().getItem(menuInfo.position);
                mModel.asyncDeleteData(selectedItem);
            }
                break;
            case MENU_ID_EDIT_ITEM: {
                AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
                BWItem selectedItem = (BWItem)getListAdapter().getItem(menuInfo.position);
                BWListEditor.editBWList(getActivity(), getProviderService(), selectedItem,
                        mModel.isReadOnly());
            }
                break;
            case MENU_ID_IMPORT_FROM_CONTACTS:
                startFragment("com.zenrivio.csf.app.BWImportContactsFragment", R.id.subPane, null,
                        AbsBWListFragment.STACKNAME_CSF_MENU_IMPORTCONTACTS, createBundle());
                break;
            case MENU_ID_IMPORT_FROM_CALL_LOG:
                startFragment("com.zenrivio.csf.app.BWImportCallFragment", R.id.subPane, null,
                        AbsBWListFragment.STACKNAME_CSF_MENU_IMPORTCALL, createBundle());
                break;
            case MENU_ID_IMPORT_FROM_SMS_INBOX:
                startFragment("com.zenrivio.csf.app.BWImportSmsFragment", R.id.subPane, null,
                        AbsBWListFragment.STACKNAME_CSF_MENU_IMPORTSMS, createBundle());
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Import branch: the header and entries are added, then setMenuItemEnabled disables those
        // that can't be used right now. Row branch: nothing is added when the model is read-only,
        // and the header shows the row's raw number.
        if (typeContextMenu == CONTEXT_MENU_TYPE_IMPORT) {
            menu.setHeaderTitle(R.string.csf_btn_add_number);
            menu.add(Menu.NONE, MENU_ID_IMPORT_FROM_CONTACTS, MENU_ORDER_IMPORT_FROM_CONTACTS,
                    R.string.csf_menu_import_from_contacts);
            menu.add(Menu.NONE, MENU_ID_IMPORT_FROM_CALL_LOG, MENU_ORDER_IMPORT_FROM_CALL_LOG,
                    R.string.csf_menu_import_from_call_log);
            menu.add(Menu.NONE, MENU_ID_IMPORT_FROM_SMS_INBOX, MENU_ORDER_IMPORT_FROM_SMS_INBOX,
                    R.string.csf_menu_import_from_sms_inbox);
            menu.add(Menu.NONE, MENU_ID_NEW_ITEM, MENU_ORDER_NEW_ITEM,
                    R.string.csf_menu_add_new_number);
            setMenuItemEnabled(menu);
        } else if(!mModel.isReadOnly()) {
            AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
            BWItem item = (BWItem)getListAdapter().getItem(adapterMenuInfo.position);
            menu.setHeaderTitle(item.mNumber);
            menu.add(Menu.NONE, MENU_ID_EDIT_ITEM, MENU_ORDER_EDIT_ITEM, R.string.csf_menu_edit_item);
            menu.add(Menu.NONE, MENU_ID_DELETE_ITEM, MENU_ORDER_DELETE_ITEM, R.string.csf_menu_delete_item);
        }
        typeContextMenu = CONTEXT_MENU_TYPE_ITEM;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // The delete-multiple entry is added once here; onPrepareOptionsMenu decides whether
            // it is enabled each time the menu is shown.
            MenuItem itemDelMul = menu.add(Menu.NONE, MENU_ID_DELETE_MULT, MENU_ORDER_DELETE_MULT,
                    R.string.csf_menu_delete_items);
            itemDelMul.setIcon(R.drawable.ic_clear);
            super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * A row tap opens the editor for that item, read-only when the model is read-only.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BWItem item = (BWItem)getListAdapter().getItem(position);
        BWListEditor.editBWList(getActivity(), getProviderService(), item, mModel.isReadOnly());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case MENU_ID_DELETE_MULT:
                startFragment("com.zenrivio.csf.app.BWDeleteFragment", R.id.subPane, null,
                        AbsBWListFragment.STACKNAME_CSF_MENU_DELETEMULTI, createBundle());
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        boolean isReadOnly = mModel.isReadOnly();
        MenuItem itemDelMulti = menu.findItem(MENU_ID_DELETE_MULT);
        if (itemDelMulti != null) {
            // Enabled only when the model is idle, writable and the adapter has at least one row;
            // for example an idle writable model with zero rows leaves it disabled.
            if (mModel.isIdle()) {
                itemDelMulti.setEnabled(!isReadOnly && getListAdapter().getCount() != 0);
            } else {
                itemDelMulti.setEnabled(false);
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The flag must be set before openContextMenu, because the menu is built synchronously from it
     * in onCreateContextMenu; if there is no activity or list view, the flag stays set until the
     * next context menu is created.
     */
    public void openImportMenu() {
        typeContextMenu = CONTEXT_MENU_TYPE_IMPORT;
        Activity activity = getActivity();
        ListView listView = getListView();

        if (activity != null && listView != null) {
            activity.openContextMenu(listView);
        }
    }

    /**
     * Each storage is queried every time the import menu is built, so the entries follow the
     * current contents of contacts, call log and SMS inbox. Returns without changes when the
     * fragment has no activity, leaving every entry enabled.
     */
    protected void setMenuItemEnabled(Menu menu) {
        Logger.debug(TAG, "setMenuItemEnabled() ++++++");
        Activity activity = getActivity();
        if (activity == null)
            return;

        boolean isReadOnly = mModel.isReadOnly();
        MenuItem item = menu.findItem(MENU_ID_NEW_ITEM);
        if (item != null) {
            item.setEnabled(!isReadOnly);
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "MENU_ID_NEW_ITEM : " + item.isEnabled());
            }
        }

        item = menu.findItem(MENU_ID_IMPORT_FROM_CONTACTS);
        if (item != null) {
            ContactsStorage contactsStorage = ContactsStorageFactory.getContactsStorage(activity);
            item.setEnabled(!isReadOnly && !contactsStorage.isEmpty());
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "MENU_ID_IMPORT_FROM_CONTACTS : " + item.isEnabled());
            }
        }

        item = menu.findItem(MENU_ID_IMPORT_FROM_CALL_LOG);
        if (item != null) {
            CallLogStorage callLogStorage = new CallLogStorage(activity);
            item.setEnabled(!isReadOnly && !callLogStorage.isEmpty());
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "MENU_ID_IMPORT_FROM_CALL_LOG : " + item.isEnabled());
            }
        }

        item = menu.findItem(MENU_ID_IMPORT_FROM_SMS_INBOX);
        if (item != null) {
            item.setEnabled(!isReadOnly && !isSMSInboxEmpty());
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "MENU_ID_IMPORT_FROM_SMS_INBOX : " + item.isEnabled());
            }
        }
        Logger.debug(TAG, "setMenuItemEnabled() ------");
    }

    // arguments passed to the sub fragments
    private Bundle createBundle() {
        // The provider service is put as a Serializable under "provider", and "subTitle" is copied
        // only when this fragment has arguments.
        Bundle args = new Bundle();
        args.putSerializable("provider", getProviderService());
        if (getArguments() != null) {
            args.putString("subTitle", getArguments().getString("subTitle"));
        }

        return args;
    }

    /**
     * Returns true once the transaction has been run; false for a null class name, for no
     * activity, or when anything throws, including a ClassCastException when the activity is not a
     * FragmentExActivity. Delegates to the overload that takes the fragment manager (note its
     * different argument order), then executePendingTransactions runs the transaction at once
     * instead of later on the main loop.
     */
    protected boolean startFragment(String className, int refActivity, String title,
            String stackName, Bundle args) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "startFragment : " + className + " :" + refActivity + " :" + title);
        }

        if (className != null) {
            try {
                Activity activity = getActivity();
                if (activity == null) {
                    return false;
                }

                FragmentExActivity fea = (FragmentExActivity) activity;
                FragmentManagerEx fm = fea.getFragmentManagerEx();
                startFragment(fm, className, refActivity, title, args, stackName);
                fm.executePendingTransactions();
                return true;

            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "startFragment(" + className + ")", e);
                }
            }
        }
        return false;
    }
}
