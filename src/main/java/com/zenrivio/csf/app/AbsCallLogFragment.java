/*
 * Shows call log entries and a context menu for a long-pressed entry, with items to add its number
 * to the white or black list, call it, text it or remove the entry. AbsCallLogAdapter fetches the
 * black and white list services once, when it is built, and labels each row with a list note, a
 * contact name or the bare number. onCreateContextMenu decides which items to offer from the
 * entry's number. onContextItemSelected then sends the chosen id to a private handler, which reads
 * the same adapter position again. Menu ids and orders start after AbsLogFragment's, so the
 * clear-log item keeps its own id and sorts first.
 */
package com.zenrivio.csf.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zenrivio.csf.ext.invoker.PhoneNumberStandardizerInvoker;
import com.zenrivio.csf.frame.FirewallBWList;
import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.csf.frame.OutCallFilterService;
import com.zenrivio.resources.R;
import com.zenrivio.utils.feature.FeatureManager;
import com.zenrivio.utils.ref.Reference;

public abstract class AbsCallLogFragment extends AbsLogFragment {

    // call type filter
    public final static int CATALOG_INCOMING_CALL = 1 << 0;
    /**
     * The call-type values are single bits, so they can be ORed together: incoming is 1, outgoing
     * is 2, and both together are 3.
     */
    public final static int CATALOG_OUTGOING_CALL = 1 << 1;

    // menu identifiers
    protected final static int MENU_ID_ADD_TO_WHITE_LIST = AbsLogFragment.MENU_ID_MAX_USAGE + 1;
    protected final static int MENU_ID_ADD_TO_BLACK_LIST = MENU_ID_ADD_TO_WHITE_LIST + 1;
    protected final static int MENU_ID_CALL = MENU_ID_ADD_TO_BLACK_LIST + 1;
    protected final static int MENU_ID_SEND_MESSAGE = MENU_ID_CALL + 1;
    protected final static int MENU_ID_REMOVE_FROM_LOG = MENU_ID_SEND_MESSAGE + 1;
    protected final static int MENU_ID_MAX_USAGE = MENU_ID_REMOVE_FROM_LOG;

    // menu items' order
    protected final static int MENU_ORDER_ADD_TO_WHITE_LIST = MENU_ORDER_CLEAR_LOG + 1000;
    protected final static int MENU_ORDER_BLACK_LIST = MENU_ORDER_ADD_TO_WHITE_LIST + 1000;
    protected final static int MENU_ORDER_CALL = MENU_ORDER_BLACK_LIST + 1000;
    protected final static int MENU_ORDER_SEND_MESSAGE = MENU_ORDER_CALL + 1000;
    protected final static int MENU_ORDER_REMOVE_FROM_LOG = MENU_ORDER_SEND_MESSAGE + 1000;

    protected static class AbsCallLogAdapter extends LogAdapter {

        /**
         * Both lists stay null when the firewall frame has no instance at construction. bindView
         * then skips the note lookups.
         */
        FirewallBWList mBlackList = null;
        FirewallBWList mWhiteList = null;
        
        public AbsCallLogAdapter(Context context, int resId) {
            super(context, resId);
            // The reference is released as soon as both services are fetched, but the list objects
            // stay in use for the adapter's lifetime.
            Reference b = FirewallFrame.getExistInstance();
            if( b != null ) {
                mBlackList = (FirewallBWList) ((FirewallFrame)b.get()).getService(FirewallFrame.Service.BlackList);
                mWhiteList = (FirewallBWList) ((FirewallFrame)b.get()).getService(FirewallFrame.Service.WhiteList);
                b.release();
            }
        }

        /**
         * Both helpers ignore a null view, so row layouts without a given view still bind.
         */
        protected static void setViewText(TextView view, CharSequence text) {
            if (null != view) {
                view.setText(text);
            }
        }

        protected static void setViewVisibility(View view, int visibility) {
            if (null != view) {
                view.setVisibility(visibility);
            }
        }

        /**
         * The name is taken from the first source that is not null: black-list note, then
         * white-list note, then contact name, then the number itself. For example, a number with
         * no notes and no contact shows as the number.
         */
        protected void bindView(int position, View view) {
            super.bindView(position, view);
            TextView nameView = (TextView) view.findViewById(R.id.csf_name);
            CallLogData data = (CallLogData) getItem(position);
            String number = data.getNumber();
            String name = null;
            if( mBlackList != null ) {
                name = mBlackList.getNote(number);                
            }
            if (null == name && mWhiteList != null ){
                name = mWhiteList.getNote(number);
            }
            if ( null == name ){
                name = data.getContactName();
            }
            
            if(null == name){
                setViewText(nameView, number);
            } else {
                setViewText(nameView, name);
            }
        }

        /**
         * May return null or empty for an anonymous entry; onCreateContextMenu treats both cases
         * as anonymous.
         */
        public String getItemPhoneNumber(int position) {
            LogDataWrapper item = (LogDataWrapper) getItem(position);
            CallLogData callLogData = (CallLogData) item;
            return callLogData.getNumber();
        }
    }

    @Override
    protected ArrayListAdapter<LogDataWrapper> createAdapter() {
        return new AbsCallLogAdapter(getActivity(), R.layout.csf_call_log_item);
    }

    @Override
    protected AbsListModel<LogDataWrapper> createModel() {
        return new AbsCallLogModel(getActivity(), getProviderService(), getModelId());
    }

    /**
     * Set by willBeBlocked each time the firewall frame exists, and kept between calls.
     */
    OutCallFilterService outGoingService = null;
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        String number;
        // The cast relies on the menu coming from the list view, which AbsLogFragment registers
        // for context menus.
        int id = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        number = ((AbsCallLogAdapter) getListAdapter()).getItemPhoneNumber(id);
        // An anonymous entry gets only the anonymous header and, unless the model is read-only,
        // the remove item.
        if( number == null || number.length() == 0) {
            menu.setHeaderTitle(getString(R.string.csf_log_annoymous_call));
        } else {
            menu.setHeaderTitle(number);
            
            // Each list item appears only when that list's feature is configurable.
            if( FeatureManager.getInstance().isFeatureConfigurable(FirewallFrame.Service.WhiteList.getUri())) {
                menu.add(Menu.NONE, MENU_ID_ADD_TO_WHITE_LIST, MENU_ORDER_ADD_TO_WHITE_LIST,
                        R.string.csf_menu_add_to_white_list);
            }
            if( FeatureManager.getInstance().isFeatureConfigurable(FirewallFrame.Service.BlackList.getUri())) {
                menu.add(Menu.NONE, MENU_ID_ADD_TO_BLACK_LIST, MENU_ORDER_BLACK_LIST,
                        R.string.csf_menu_add_to_black_list);
            }
            
            // When isNDPhoneNumber is true, the call and send-message items are left out; the list
            // items stay.
            if(!PhoneNumberStandardizerInvoker.isNDPhoneNumber(number)) {
                // The call item is hidden when the outgoing-call filter would block this number.
                // Its title is the call label followed directly by the number.
                if( !willBeBlocked(number) ) {
                    menu.add(Menu.NONE, MENU_ID_CALL, MENU_ORDER_CALL, getString(R.string.csf_menu_call)
                            + number);
                }
                menu.add(Menu.NONE, MENU_ID_SEND_MESSAGE, MENU_ORDER_SEND_MESSAGE,
                        R.string.csf_menu_send_text_message);
            }
        }
        
        // Remove is offered even for anonymous entries, as long as the model is not read-only.
        if (!mModel.isReadOnly()) {
            menu.add(Menu.NONE, MENU_ID_REMOVE_FROM_LOG, MENU_ORDER_REMOVE_FROM_LOG,
                    R.string.csf_menu_remove_from_log);
        }
    }

    /**
     * Returns false when no OutCallFilterService has ever been obtained. If the frame has no
     * instance on this call, the service fetched by an earlier call is reused.
     */
    boolean willBeBlocked(String number) {
        Reference b = FirewallFrame.getExistInstance();
        if( b != null ) {
            outGoingService = (OutCallFilterService) ((FirewallFrame)b.get()).getService(FirewallFrame.Service.OutCallFilter);
            b.release();
        }
        
        if(outGoingService != null ){
            if( outGoingService.shallBlock(number)){
                return true;
            }
        }
        return false;
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Each handled id consumes the event; any other id falls through to the parent.
        switch (item.getItemId()) {
            case MENU_ID_ADD_TO_WHITE_LIST:
                onAddToWhiteList(info.position);
                return true;
            case MENU_ID_ADD_TO_BLACK_LIST:
                onAddToBlackList(info.position);
                return true;
            case MENU_ID_CALL:
                onDialCall(info.position);
                return true;
            case MENU_ID_SEND_MESSAGE:
                onSendSms(info.position);
                return true;
            case MENU_ID_REMOVE_FROM_LOG:
                onRmoveLog(info.position);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    private void onAddToBlackList(int id) {
        String number = ((AbsCallLogAdapter) getListAdapter()).getItemPhoneNumber(id);
        // Numbers flagged by isNDPhoneNumber are passed through markNDPhoneNumber before reaching
        // the editor, as in onAddToWhiteList.
        if (PhoneNumberStandardizerInvoker.isNDPhoneNumber(number)) {
            number = PhoneNumberStandardizerInvoker.markNDPhoneNumber(number);
        }

        BWListEditor.newBlackList(getActivity(), number, "");
    }

    private void onAddToWhiteList(int id) {
        String number = ((AbsCallLogAdapter) getListAdapter()).getItemPhoneNumber(id);
        if (PhoneNumberStandardizerInvoker.isNDPhoneNumber(number)) {
            number = PhoneNumberStandardizerInvoker.markNDPhoneNumber(number);
        }

        BWListEditor.newWhiteList(getActivity(), number, "");
    }

    private void onDialCall(int id) {
        String number = ((AbsCallLogAdapter) getListAdapter()).getItemPhoneNumber(id);
        // ACTION_CALL places the call directly, with no dialer step for the user to confirm.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        startActivity(intent);
    }

    private void onSendSms(int id) {
        String number = ((AbsCallLogAdapter) getListAdapter()).getItemPhoneNumber(id);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        startActivity(intent);
    }

    private void onRmoveLog(int id) {
        // Deletion runs asynchronously through the model; this method returns before the entry is
        // gone.
        CallLogData data = (CallLogData) ((AbsCallLogAdapter) getListAdapter()).getItem(id);
        mModel.asyncDeleteData(data);
    }
}
