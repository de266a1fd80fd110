package com.zenrivio.csf.app;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.zenrivio.csf.ext.invoker.PhoneNumberStandardizerInvoker;
import com.zenrivio.csf.frame.FirewallFrame;

public class CallLogModel extends AbsCallLogModel{
    private static final Uri URI_SMS_INBOX = Uri.parse("content://sms/inbox");
    
    public CallLogModel(Context context, FirewallFrame.Service providerService, int modelId) {
        super(context, providerService, modelId);
    }

    /**
     * Runs the restore on AsyncAction; only the first argument is used.
     */
    public void asyncRestoreToMessageBox(CallLogData logData){
        new AsyncAction<CallLogData>(){

            @Override
            protected void doAction(CallLogData... logDatas) {
                doRestoreToMessageBox(logDatas[0]);
            }
        }.execute(logData);
    }
    
    /**
     * The message is inserted into the inbox before the log entry is deleted. The delete runs
     * only when insert returns a uri; a null result or an exception from insert stops it.
     */
    protected void doRestoreToMessageBox(CallLogData logData){
        // Insert item to messagebox first.
        ContentValues values = new ContentValues();
        values.put("type", 1); // 1 - Inbox.
        values.put("date", logData.getLogData().mTime);
        String number = logData.getNumber();
        // A marked number is turned back into its plain form before being written, reversing the
        // mark added on import.
        values.put("address", (PhoneNumberStandardizerInvoker.isMarkNDPhoneNumber(number))?PhoneNumberStandardizerInvoker.getNDPhoneNumber(number):number);
        values.put("body", logData.getLogData().mArgs[1]);
        Uri inserted = mContext.getContentResolver().insert(URI_SMS_INBOX,values);
        if (inserted == null) {
            return;
        }
        
        doDeleteData(logData);
    }
}
