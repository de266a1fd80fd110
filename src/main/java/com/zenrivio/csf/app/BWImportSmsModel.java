package com.zenrivio.csf.app;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.intel.android.log.Logger;
import com.zenrivio.csf.ext.invoker.PhoneNumberStandardizerInvoker;
import com.zenrivio.csf.frame.CallLogService;
import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.utils.phone.contacts.ContactsStorage;
import com.zenrivio.utils.phone.contacts.ContactsStorageFactory;
import com.zenrivio.utils.ref.Reference;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BWImportSmsModel extends AbsBWImportModel<InboxSms> {
    private static final String TAG = "BWImportSmsModel";

    private static final Uri URI_SMS_INBOX = Uri.parse("content://sms/inbox");
    private static final String COLUMN_SMS_ID = "_id";
    private static final String COLUMN_SMS_ADDRESS = "address";
    private static final String COLUMN_SMS_BODY = "body";
    private static final String COLUMN_SMS_DATE = "date";
    /**
     * Newest first. The order of mData follows this sort, and doImportCL treats the selection keys
     * as indexes into that order.
     */
    private static final String SMS_ORDER = "date DESC";
    private static final String[] SMS_COLUMNS = {
        COLUMN_SMS_ID, COLUMN_SMS_ADDRESS, COLUMN_SMS_BODY, COLUMN_SMS_DATE
    };
    /**
     * This is the threshold between one contacts lookup per message and a single batched lookup.
     */
    private static final int START_BATCH_SIZE = 50;

    private static class SmsReader implements DataReader<InboxSms> {
        @Override
        public String getNote(InboxSms item) {
            return item.mPerson;
        }

        @Override
        public String getNumber(InboxSms item) {
            return item.mAddress;
        }
    }

    public BWImportSmsModel(Context context, FirewallFrame.Service providerService, int modelId) {
        super(context, providerService, modelId);
    }

    @Override
    protected void doLoadData() {
        final ContentResolver contentResolver = mContext.getContentResolver();
        Cursor smsCursor = contentResolver.query(URI_SMS_INBOX, SMS_COLUMNS, null, null, SMS_ORDER);
        if (smsCursor != null) {
            try {
                // The column indexes are resolved once, before the row loop.
                final int indexId = smsCursor.getColumnIndex(COLUMN_SMS_ID);
                final int indexAddress = smsCursor.getColumnIndex(COLUMN_SMS_ADDRESS);
                final int indexBody = smsCursor.getColumnIndex(COLUMN_SMS_BODY);
                final int indexTime = smsCursor.getColumnIndex(COLUMN_SMS_DATE);

                List<InboxSms> result = new ArrayList<InboxSms>();
                while (smsCursor.moveToNext()) {
                    final InboxSms sms = new InboxSms();
                    sms.mId = smsCursor.getString(indexId);
                    sms.mAddress = smsCursor.getString(indexAddress);
                    // Addresses that pass isNDPhoneNumber are stored in marked form. Every later
                    // lookup applies getNDPhoneNumber to the address to get the contact key.
                    if(PhoneNumberStandardizerInvoker.isNDPhoneNumber(sms.mAddress)){
                        sms.mAddress = PhoneNumberStandardizerInvoker.markNDPhoneNumber(sms.mAddress);
                    }
                    sms.mBody = smsCursor.getString(indexBody);
                    sms.mTime = smsCursor.getLong(indexTime);
                    result.add(sms);
                }
                
                final ContactsStorage contentReader = ContactsStorageFactory.getContactsStorage(mContext);
                
                final int smsLogsSize = result.size();
                // Below 50 messages there is one lookup per message; at 50 or more, all numbers go
                // into one batched call that returns a name per number. For example, 49 messages
                // make 49 lookups, while 50 make one.
                if(smsLogsSize < START_BATCH_SIZE){
                    for (final InboxSms sms : result) {
                        final ContactsStorage.Contact contact = contentReader.lookup(PhoneNumberStandardizerInvoker.getNDPhoneNumber(sms.mAddress));
                        if (contact != null) {
                            sms.mPerson = contact.mName;
                        }
                    }
                }else{
                    List<String> numberList = new LinkedList<String>();
                    for (final InboxSms sms : result) {
                        numberList.add(PhoneNumberStandardizerInvoker.getNDPhoneNumber(sms.mAddress));
                    }
                    Map<String, String> smsLogInfo = contentReader.lookup(numberList);
                    for(int i = 0; i < smsLogsSize; ++i){
                        final String name = smsLogInfo.get(PhoneNumberStandardizerInvoker.getNDPhoneNumber(result.get(i).mAddress));
                        // An empty name from the batch map is stored as null. mPerson therefore
                        // ends up either null or non-empty in both branches.
                        result.get(i).mPerson = TextUtils.isEmpty(name)?null:name;
                    }
                }

                synchronized(SYNC_DATA) {
                    mData = result;
                }
            } catch(Exception e) {
                Logger.d(TAG, "getLogs()", e);
            }
            smsCursor.close();
        }
    }

    @Override
    protected void doImportCL(SparseBooleanArray items) {
        System.out.println("BWImportSmsModel::doImportCL");
        // Nothing is imported when no data is loaded or nothing is selected.
        if (mData != null && !mData.isEmpty() && items != null && items.size() > 0) {
            // The selection keys index this array directly, so each key must be below the size of
            // mData.
            final Object[] dataArray = mData.toArray();
            // When no frame instance exists, nothing is imported. The reference obtained here is
            // released after the loop.
            Reference frameRef = FirewallFrame.getExistInstance();
            if (frameRef != null) {
                CallLogService logService =
                        (CallLogService) ((FirewallFrame) frameRef.get()).getService(mService);
                if (logService != null) {
                    // Walks the selection from the last entry back and skips entries whose value
                    // is false.
                    for (int i = items.size()-1; i >= 0; --i) {
                        if (items.valueAt(i)) {
                            InboxSms sms = (InboxSms) dataArray[items.keyAt(i)];
                            try {
                                // The message is added to the log before it is deleted from the
                                // system store by its _id. If add throws, the delete is skipped
                                // and the message stays in the inbox. Each failure is logged, and
                                // the loop continues with the next message.
                                logService.add(sms);
                                // Delete from system sms inbox.
                                mContext.getContentResolver()
                                        .delete(Uri.parse("content://sms/" + sms.mId), null, null);
                                System.out.println("AbsBWImportModel::sms:"+sms.mAddress);
                            } catch (Exception e) {
                                if (Logger.isLoggable(TAG, Log.INFO)) {
                                    Logger.i(TAG, mService + ".doImportCL("+sms.toString()+")", e);
                                }
                            }
                        }
                    }
                }
                frameRef.release();
            }
        }
    }

    @Override
    protected DataReader<InboxSms> getDataReader() {
        return new SmsReader();
    }
}
