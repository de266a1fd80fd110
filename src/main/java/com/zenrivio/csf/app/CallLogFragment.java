/*
 * Lists logged calls and messages for the CallLog service and lets the user move a logged SMS back
 * to the system inbox. CallLogAdapter extends the shared row binding with an icon and message body
 * chosen by each entry's log catalog. The fragment adds a restore item to the context menu only
 * for SMS entries and only when the model is not read-only. Choosing that item passes the
 * CallLogData at that position to CallLogModel.asyncRestoreToMessageBox. Each time the view is
 * created, the fragment also stores the current time under last_call_log_browse_time in the
 * csf.settings storage.
 */
package com.zenrivio.csf.app;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.zenrivio.csf.CSFComponent;
import com.zenrivio.csf.fragments.AbsListModelFragment;
import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.resources.R;

public final class CallLogFragment extends AbsCallLogFragment{
    private static final String COLUMN_SMS_ID = "_id";
    private static final Uri URI_SMS_INBOX = Uri.parse("content://sms/inbox");
    public static final String LAST_CALL_LOG_BROWSE_TIME = "last_call_log_browse_time";
    
    /**
     * Queries only the _id column of the inbox. A null cursor counts as empty, and the cursor is
     * closed before the result is returned.
     */
    private boolean isSMSInboxEmpty(){
        Cursor smsCursor = getActivity().getContentResolver().query(URI_SMS_INBOX, new String[]{COLUMN_SMS_ID}, null, null, null);
        boolean ret = smsCursor == null || smsCursor.getCount() <= 0;
        if (smsCursor != null) {
            smsCursor.close();
        }
        return ret; 
    }
    
    @Override
    protected AbsListModelFragment.ArrayListAdapter<LogDataWrapper> createAdapter() {
        return new CallLogAdapter(getActivity(), R.layout.csf_call_log_item);
    }

    @Override
    protected AbsListModel<LogDataWrapper> createModel() {
        return new CallLogModel(getActivity(), getProviderService(), getModelId());
    }

    @Override
    public String[] getPermissions() {
        return CSFComponent.getPermissions(getActivity());
    }

    @Override
    public String getTrigger() {
        return "Block Calls";
    }

    @Override
    protected int getModelId() {
        // The class name hash gives the same model id on every call.
        return (CallLogFragment.class.getName().hashCode());
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.csf_list_with_loglist;
    }

    @Override
    protected FirewallFrame.Service getProviderService() {
        return FirewallFrame.Service.CallLog;
    }

    protected static final int MENU_ORDER_MOVE_SMS_LOG = 2000;
    protected static final int MENU_ORDER_RESTORE   = 5500;
    protected static final int MENU_ID_MAX_USAGE = 7;
    /**
     * The restore id takes the value of MENU_ID_MAX_USAGE, 7. onContextItemSelected checks for it
     * before passing any other id to the base class.
     */
    protected static final int MENU_ID_RESTORE   = MENU_ID_MAX_USAGE;

    /**
     * Check if the call log item is sms type message.
     * @param pos The position in CallLog list.
     * @return true if the item at pos is sms type, false if the item is not sms type.
     */
    public boolean isSMSMessage(int pos){
        // Delegates to the adapter, which reports true only when the entry's log catalog is 2.
        return ((CallLogAdapter)super.getListAdapter()).isSMSMessage(pos);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret = true;
        int itemId = item.getItemId();
        
        if (MENU_ID_RESTORE == itemId) {
            // Move the logged message back to the system SMS inbox.
            int index = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
            // The context menu position indexes the adapter directly, and the item there is cast
            // to CallLogData.
            CallLogData logData = (CallLogData) ((CallLogAdapter)super.getListAdapter()).getItem(index);
            
            CallLogModel callLogModel = ((CallLogModel)mModel);
            // The restore runs in an AsyncAction, so this returns before the message is back in
            // the inbox or the log entry is removed.
            callLogModel.asyncRestoreToMessageBox(logData);
        } else {
            ret = super.onContextItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
        // Restore is offered only for SMS rows of a writable model; every other row gets only the
        // base class's menu items.
        if(isSMSMessage(position)){
            if (!mModel.isReadOnly()) {
                menu.add(Menu.NONE, MENU_ID_RESTORE, MENU_ORDER_RESTORE, R.string.csf_menu_restore_message);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // pageTitle may be missing from the layout. The log title is set only when the view exists
        // and is a TextView.
        View v = getView().findViewById(R.id.pageTitle);
        if (v != null && v instanceof TextView) {
            ((TextView)v).setText(R.string.csf_log);
        }
        
        FragmentActivity activity = getActivity();
        // When no activity is attached, the browse time is not recorded.
        if(activity != null){
            StorageManager pre = new StorageManager(activity);
            Storage settings = pre.getStorage("csf.settings");
            // The current time is written and committed in a storage transaction each time the
            // view is created, overwriting the previous value.
            Long now = Long.valueOf(System.currentTimeMillis());
            if (Logger.isLoggable("CSFAssistantView", Log.DEBUG)) {
                Logger.d("CSFAssistantView", "last viewed time is " + now);
            }
            settings.transaction().putLong(LAST_CALL_LOG_BROWSE_TIME, now).commit();
        }
    }
    
    protected static class CallLogAdapter extends AbsCallLogAdapter {
        public CallLogAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        protected void bindView(int position, View view){
            super.bindView(position, view);

            // Part 1 : handle action icon.
            ImageView iconCalllog = (ImageView) view.findViewById(R.id.csf_icon_calllog);
            // Catalogs 0 and 1 show the call icon and hide the body. Any other catalog shows the
            // SMS icon and the body, and an empty body falls back to csf_sms_no_subject.
            int logCatalog = getLogCatalog(position);
            LinearLayout phoneNumber = (LinearLayout) view.findViewById(R.id.csf_log_phone_layout);
            TextView msgbody = (TextView) view.findViewById(R.id.csf_msg);
            if(logCatalog == 0){
                iconCalllog.setImageResource(R.drawable.csf_call);
                setViewVisibility(msgbody, View.GONE);
            }else if(logCatalog == 1){
                iconCalllog.setImageResource(R.drawable.csf_call);
                setViewVisibility(msgbody, View.GONE);
            }else{
                iconCalllog.setImageResource(R.drawable.csf_sms);
                if(msgbody != null){
                    setViewVisibility(msgbody, View.VISIBLE);
                    String body = getItemMessage(position);
                    if(body != null && body.length() > 0){
                        msgbody.setText(body);
                    }else{
                        msgbody.setText(R.string.csf_sms_no_subject);
                    }
                }
            }
        }
        

        /**
         * Get hidden SMS body messages.
         * @param pos The position in CallLog list.
         * @return the hidden sms logged body messages.
         */
        public String getItemMessage(int pos){
            // The body is the second argument of the wrapped log data; CallLogData reads the
            // number from the first.
            return ((CallLogData)getItem(pos)).getLogData().mArgs[1];
        }

        /**
         * Get the log catalog of the item at pos.
         * @param pos the position in CallLog list.
         * @return the catalog of the logged item at pos.
         */
        public int getLogCatalog(int pos){
            return ((CallLogData)getItem(pos)).getLogData().mCatalog;
        }

        /**
         * Check if the call log item is sms type message.
         * @param pos The position in CallLog list.
         * @return true if the item at pos is sms type, false if the item is not sms type.
         */
        public Boolean isSMSMessage(int pos){
            // Only catalog 2 counts as SMS for the restore menu, while bindView shows the SMS
            // layout for any catalog other than 0 or 1.
            return (getLogCatalog(pos) == 2) ? true : false;
        }
    }
}
