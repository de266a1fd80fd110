/*
 * Turns raw LogData records into CallLogData rows for the call log list. When the record's first
 * argument is empty, the row gets the anonymous-call label and 0. Otherwise the row is built with
 * the contacts storage, which the model fetches once in its constructor and reuses for every
 * record.
 */
package com.zenrivio.csf.app;

import android.content.Context;

import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.resources.R;
import com.zenrivio.utils.log.LogData;
import com.zenrivio.utils.phone.contacts.ContactsStorage;
import com.zenrivio.utils.phone.contacts.ContactsStorageFactory;

public class AbsCallLogModel extends AbsLogModel {

    private final ContactsStorage mContacts;

    public AbsCallLogModel(Context context, FirewallFrame.Service service, int modelId) {
        super(context, service, modelId);

        mContacts = ContactsStorageFactory.getContactsStorage(context);
    }

    @Override
    protected LogDataWrapper wrapperLogData(LogData source) {
        if (0 == source.mArgs[0].length()) {
            return new CallLogData(source, mContext.getString(R.string.csf_log_annoymous_call), 0);
        } else {
            return new CallLogData(source, mContacts);
        }
    }
}
